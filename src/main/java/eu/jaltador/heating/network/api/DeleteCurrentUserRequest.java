/*
 * Deletes the signed-in account with a DELETE that carries the session token and a JSON body
 * holding the password. deleteCurrentUser builds and sends the request; onResponseReceived parses
 * the reply into a DeleteCurrentUserResp or ErrorResp and stores it on the response; onPostExecute
 * reads it back and calls exactly one listener method.
 */
package eu.jaltador.heating.network.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.BaseRequest;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.DeleteCurrentUserResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes the logged-in user's account; the password typed by the user confirms it.
 */
public class DeleteCurrentUserRequest extends BaseRequest {

    public interface DeleteCurrentUserListener {
        void onSuccess(DeleteCurrentUserResp data);
        void onError(ErrorResp data);
    }

    /**
     * Replaced on each deleteCurrentUser call that gets as far as sending.
     */
    private DeleteCurrentUserListener callback;

    public DeleteCurrentUserRequest(Context context) {
        super(context);
    }

    public void setCallback(DeleteCurrentUserListener callback) {
        this.callback = callback;
    }

    public void deleteCurrentUser(String password, DeleteCurrentUserListener callback) {
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + "/users/me");

        request.setMethod("DELETE");
        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);

        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null value, so a null password sends an empty object.
            json.putOpt("password", password);
        }
        catch (JSONException e) {
            Logger.error("Failed to make json string", e);
            // A JSON failure returns before the listener is set or the request sent, so no
            // callback fires for this call.
            return;
        }
        // The body holds the password, so it is not logged
        request.setBody(json.toString());
        setCallback(callback);

        sendRequest(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse response) throws IOException {
        // The base handling runs before this class parses the body.
        super.onResponseReceived(response);

        Logger.debug("DeleteCurrentUser onResponseReceived");
        if (NetUtils.isSuccessful(response)) {
            response.setParsedData(DeleteCurrentUserResp.fromJson(NetUtils.readString(response.getBodyStream())));
        }
        else if (response.getErrorStream() != null) {
            response.setParsedData(ErrorResp.fromJson(NetUtils.readString(response.getErrorStream())));
        }
        else {
            // With no body and no error stream, a DeleteCurrentUserResp marked
            // ERROR_REQUEST_FAILED is stored, so onPostExecute decides on the status code alone.
            response.setParsedData(new DeleteCurrentUserResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Server replied with an empty response"));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);

        Logger.debug("onPostExecute called: " + response);
        if (callback != null) {
            // A network failure wins over any parsed data; otherwise success needs both the
            // DeleteCurrentUserResp type and status 200, so a 204 goes to onError.
            if (NetUtils.isNetworkFailure(response)) {
                callback.onError(new ErrorResp("Unknown error"));
            } else if (NetUtils.isSameClass(response.getParsedData(), DeleteCurrentUserResp.class) &&
                    response.getStatusCode() == 200) {
                callback.onSuccess((DeleteCurrentUserResp) response.getParsedData());
            } else {
                callback.onError(toErrorResp(response.getParsedData()));
            }
        }
    }
}
