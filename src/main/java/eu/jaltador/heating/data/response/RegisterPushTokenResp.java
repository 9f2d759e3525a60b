/*
 * Reply to registering a push token, with only the inherited status code and message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class RegisterPushTokenResp extends BaseErrorResp {

    private static final long serialVersionUID = -5213799173979574273L;


    public RegisterPushTokenResp() {
    }

    public RegisterPushTokenResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * When Gson yields null, the result gets code 1000 with the push-token failure message rather
     * than the empty-response one.
     */
    public static RegisterPushTokenResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        RegisterPushTokenResp resp = gson.fromJson(json, RegisterPushTokenResp.class);
        if (resp == null) {
            resp = new RegisterPushTokenResp();
            resp.setStatusCode(ERROR_REQUEST_FAILED);
            resp.setMsg(REGISTER_PUSH_TOKEN_FAILED);
        }
        return resp;
    }
}
