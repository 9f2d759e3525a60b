/*
 * Reply describing the current user: id, email, first and last name, and the email-notification
 * setting.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class GetCurrentUserResp extends BaseErrorResp {

    private static final long serialVersionUID = 5954241397856249201L;
    private int id;
    private String email;
    private String firstname;
    private String lastname;

    /**
     * The JSON key differs from the field name, so this annotation tells Gson which key to read.
     */
    @SerializedName("notification_emails")
    private int notificationEmail;

    public GetCurrentUserResp(int statusCode, String msg) {
        this.statusCode = statusCode;
        this.msg = msg;
    }

    /**
     * Null or empty text gives code 1000 and the empty-response message, leaving id at 0 and the
     * strings null.
     */
    public static GetCurrentUserResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        GetCurrentUserResp resp = gson.fromJson(json, GetCurrentUserResp.class);
        if (resp == null) {
            resp = new GetCurrentUserResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    /**
     * Any non-zero value counts as enabled: 1 gives true, while 0 or a missing key gives false.
     */
    public boolean isNotificationEmail() {
        return notificationEmail != 0;
    }
}
