/*
 * Reply to deleting the current user, carrying only the inherited status code and message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DeleteCurrentUserResp extends BaseErrorResp {

    private static final long serialVersionUID = 2401944308670741267L;

    public DeleteCurrentUserResp() {
    }

    public DeleteCurrentUserResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * A null Gson result, from null or empty text, becomes a reply with code 1000 and the
     * empty-response message, built through the no-argument constructor and the setters.
     */
    public static DeleteCurrentUserResp fromJson(String data) {
        Gson gson = new GsonBuilder().create();
        DeleteCurrentUserResp resp = gson.fromJson(data, DeleteCurrentUserResp.class);
        if (resp == null) {
            resp = new DeleteCurrentUserResp();
            resp.setStatusCode(ERROR_REQUEST_FAILED);
            resp.setMsg(EMPTY_RESPONSE_MSG);
        }
        return resp;
    }
}
