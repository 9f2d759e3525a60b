/*
 * Reply to deleting a timer, holding only the inherited status code and message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DeleteTimerResp extends BaseErrorResp {

    private static final long serialVersionUID = 5092143112749339661L;

    public DeleteTimerResp() {
    }

    public DeleteTimerResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * When Gson yields null, as it does for null or empty text, the result has code 1000 and the
     * empty-response message; malformed JSON throws JsonSyntaxException to the caller.
     */
    public static DeleteTimerResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        DeleteTimerResp resp = gson.fromJson(json, DeleteTimerResp.class);
        if (resp == null) {
            resp = new DeleteTimerResp();
            resp.setStatusCode(ERROR_REQUEST_FAILED);
            resp.setMsg(EMPTY_RESPONSE_MSG);
        }
        return resp;
    }
}
