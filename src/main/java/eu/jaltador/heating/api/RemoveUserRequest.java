/*
 * Removes one user from a controller and reports the result through a RemoveUserCallback.
 * removeUserFromController sends a DELETE to a path built from the controller and user ids, with
 * the session header and no body, after storing the callback. onResponseReceived parses the reply
 * into a RemoveUserFromControllerResp or an ErrorResp stored on the HttpResponse. onPostExecute
 * reads that object and the status code to choose onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.RemoveUserFromControllerResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

public class RemoveUserRequest extends BaseRequest {

    /**
     * Only onPostExecute reads this; with no callback the result is dropped after logging.
     */
    private RemoveUserCallback callback;

    public RemoveUserRequest(Context context) {
        super(context);
    }

    public void setCallback(RemoveUserCallback callback) {
        this.callback = callback;
    }

    public void removeUserFromController(String cid, String userId, RemoveUserCallback callback) {

        // Both ids fill the path in order: "C1" and "U7" give "/controllers/C1/users/U7".
        HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + String.format("/controllers/%1$s/users/%2$s", cid, userId));
        req.setMethod("DELETE");
        req.setFollowRedirects(false);
        addSessionHeader(SharedPrefsHelper.getSessionToken(context), req);
        // No body is built, so there is no early return: the callback is always stored before
        // execute.
        setCallback(callback);

        super.execute(req);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse resp) throws IOException {
        super.onResponseReceived(resp);

        Logger.debug("onResponseReceived()");

        if (NetUtils.isSuccessful(resp)) {
            resp.setParsedData(RemoveUserFromControllerResp.fromJson(NetUtils.readString(resp.getBodyStream())));
        } else if (resp.getErrorStream() != null) {
            resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
        } else {
            // With no error stream, a RemoveUserFromControllerResp with the request-failed code
            // and an empty message is stored as the parsed data.
            resp.setParsedData(new RemoveUserFromControllerResp(BaseErrorResp.ERROR_REQUEST_FAILED, ""));
        }

        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);

        Logger.debug("onPostExecute called: " + result);

        // Success needs a status code of exactly 200, so a 204 reply goes to onError through
        // toErrorResp even when the parsed object is a RemoveUserFromControllerResp.
        if (callback != null) {

            // Pass the result to the callback
            if (NetUtils.isNetworkFailure(result))
                callback.onError(new ErrorResp("Unknown error"));
            else if (NetUtils.isSameClass(result.getParsedData(), RemoveUserFromControllerResp.class) && result.getParsedData() != null &&
                    result.getStatusCode() == 200) {
                callback.onSuccess((RemoveUserFromControllerResp) result.getParsedData());
            } else callback.onError(toErrorResp(result.getParsedData()));
        }
    }

    public interface RemoveUserCallback {
        void onSuccess(RemoveUserFromControllerResp response);

        void onError(ErrorResp error);
    }
}
