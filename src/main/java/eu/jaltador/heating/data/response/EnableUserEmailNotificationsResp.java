/*
 * Reply to switching user email notifications, with only the inherited status and message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class EnableUserEmailNotificationsResp extends BaseErrorResp {

    public EnableUserEmailNotificationsResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * Unlike most fallbacks here, a null Gson result gets code 5 (ERROR_PAIRING_FAILED) together
     * with the empty-response message.
     */
    public static EnableUserEmailNotificationsResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        EnableUserEmailNotificationsResp resp = gson.fromJson(json, EnableUserEmailNotificationsResp.class);
        if (resp == null) {
            resp = new EnableUserEmailNotificationsResp(ERROR_PAIRING_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }
}
