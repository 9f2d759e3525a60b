/*
 * Asks the API to send a password-reset email for an address and reports the result to a listener.
 * requestPasswordReset POSTs {"email": ...} to /password/email with the session token attached.
 * onResponseReceived parses the reply into the response's parsed data, and onPostExecute chooses
 * onSuccess or onError from its class and the status code.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.ForgotPasswordResponse;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordRequest extends BaseRequest {
    public interface ForgotPasswordListener {
        void onSuccess(ForgotPasswordResponse data);
        void onError(ErrorResp data);
    }

    private ForgotPasswordListener callback;

    public ForgotPasswordRequest(Context context) {
        super(context);
    }

    public void setCallback(ForgotPasswordListener callback) {
        this.callback = callback;
    }

    public void requestPasswordReset(String userEmail, ForgotPasswordListener callback) {

        String url = AppConfig.apiBaseUrl + "/password/email";
        HttpRequest request = new HttpRequest(url);

        request.setMethod("POST");

        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);

        // The listener is stored before the body is built, so if JSON building fails below it
        // stays set, but the method returns without sending and it is never called.
        setCallback(callback);

        JSONObject json = new JSONObject();
        try {
            // putOpt skips the key when userEmail is null, leaving a body of {}.
            json.putOpt("email", userEmail);
        }
        catch (JSONException e) {
            Logger.error("Failed to make JSON string", e);
            return;
        }

        Logger.debug("ForgotPasswordRequest setting body: " + json.toString());
        request.setBody(json.toString());
        sendRequest(request);
    }


    @Override
    protected boolean onResponseReceived(HttpResponse response) throws IOException {
        super.onResponseReceived(response);


        Logger.debug("onResponseReceived");
        if(NetUtils.isSuccessful(response)) {
            String responseData = NetUtils.readString(response.getBodyStream());
            ForgotPasswordResponse parsedData = ForgotPasswordResponse.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else if(response.getErrorStream() != null) {
            String responseData = NetUtils.readString(response.getErrorStream());
            ErrorResp parsedData = ErrorResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else {
            // With no success body and no error stream a plain ErrorResp is stored, so
            // onPostExecute's class check routes it to onError.
            ErrorResp parsedData = new ErrorResp("Unknown error");
            response.setParsedData(parsedData);
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);

        Logger.debug("onPostExecute");
        if(callback != null) {
            if (NetUtils.isNetworkFailure(response)) {
                // A network failure always reports a generic "Unknown error".
                callback.onError(new ErrorResp("Unknown error"));
            } else {

                // Success requires parsed data of class ForgotPasswordResponse and a status equal
                // to BaseErrorResp.STATUS_CODE_SUCCESSFUL; every other case goes to onError
                // through toErrorResp.
                if (!NetUtils.isSameClass(response.getParsedData(), ForgotPasswordResponse.class) ||
                        response.getStatusCode() != BaseErrorResp.STATUS_CODE_SUCCESSFUL) {
                    callback.onError(toErrorResp(response.getParsedData()));

                } else {
                    callback.onSuccess(((ForgotPasswordResponse) response.getParsedData()));

                }
            }
        }

    }
}
