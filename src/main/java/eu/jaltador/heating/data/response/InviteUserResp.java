/*
 * Reply to inviting a user, holding only the inherited status code and message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class InviteUserResp extends BaseErrorResp {

    private static final long serialVersionUID = 8964689836719738737L;

    public InviteUserResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * Gson yields null for null or empty text, which becomes code 1000 with the empty-response
     * message.
     */
    public static InviteUserResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        InviteUserResp resp = gson.fromJson(json, InviteUserResp.class);
        if (resp == null) {
            resp = new InviteUserResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }
}
