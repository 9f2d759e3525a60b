/*
 * Reply to deleting an eco schedule; it carries only the inherited status code and message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DeleteEcoScheduleResp extends BaseErrorResp {

    private static final long serialVersionUID = -4815171694427431804L;

    public DeleteEcoScheduleResp() {}

    public DeleteEcoScheduleResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * Returns Object rather than the concrete type; for null or empty text Gson yields null, which
     * gives code 1000 with the empty-response message.
     */
    public static Object fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        DeleteEcoScheduleResp resp = gson.fromJson(json, DeleteEcoScheduleResp.class);
        if (resp == null) {
            resp = new DeleteEcoScheduleResp();
            resp.setStatusCode(ERROR_REQUEST_FAILED);
            resp.setMsg(EMPTY_RESPONSE_MSG);
        }
        return resp;
    }
}
