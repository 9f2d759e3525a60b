/*
 * Reply to a password-reset request, carrying an optional user object plus the inherited status
 * and message; tag can be set but is not read here.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.User;

public class ForgotPasswordResponse extends BaseErrorResp {

    private static final long serialVersionUID = 3805495614968210171L;

    private String tag;

    private User user;

    public ForgotPasswordResponse(int statusCode, String msg) {
        setStatusCode(statusCode);
        setMsg(msg);
    }

    /**
     * Null Gson results, from null or empty text, become code 1000 with the empty-response
     * message.
     */
    public static ForgotPasswordResponse fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        ForgotPasswordResponse resp = gson.fromJson(json, ForgotPasswordResponse.class);
        if (resp == null) {
            resp = new ForgotPasswordResponse(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Prints only the user, not the status or the message.
     */
    @Override
    public String toString() {
        return "ForgotPasswordResponse{" +
                "user=" + user +
                '}';
    }
}
