/*
 * Switches the current user's notification emails on or off with a PUT to
 * /users/me/notification-emails and reports the result to a listener. enableEmailNotifications
 * builds a JSON body, attaches the session token, stores the listener and sends.
 * onResponseReceived parses the reply into the response's parsed data, and onPostExecute uses that
 * data plus the response status to call onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.EnableUserEmailNotificationsResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EnableUserEmailNotificationsRequest extends BaseRequest {

    ////////////////////////////////////
    // Inner classes
    ////////////////////////////////////
    public interface EnableUserEmailNotificationsListener {
        void onSuccess(EnableUserEmailNotificationsResp data);
        void onError(ErrorResp data);
    }

    ////////////////////////////////////
    // Members
    ////////////////////////////////////
    private EnableUserEmailNotificationsListener callback;


    ////////////////////////////////////
    // Constructor
    ////////////////////////////////////
    public EnableUserEmailNotificationsRequest(Context context) {
        super(context);
    }



    ////////////////////////////////////
    // Public methods
    ////////////////////////////////////
    private void setCallback(EnableUserEmailNotificationsListener callback) {
        this.callback = callback;
    }

    public void enableEmailNotifications(boolean enabled, EnableUserEmailNotificationsListener callback) {
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + "/users/me/notification-emails");

        request.setMethod("PUT");
        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
        JSONObject json = new JSONObject();
        try {
            // For enabled = true the body becomes {"notification_emails":true}.
            json.putOpt("notification_emails", enabled);
        }
        catch (JSONException e) {
            Logger.error("Failed to make json string " + e.getMessage());
            // Returning here skips setCallback and sendRequest, so no request goes out and the
            // listener is never called.
            return;
        }
        request.setBody(json.toString());
        Logger.debug("EnableUserEmailNotificationsRequest body: "+json.toString());

        // Set after the body is ready and before sending, so onPostExecute sees this call's
        // listener.
        setCallback(callback);

        sendRequest(request);
    }

    ////////////////////////////////////
    // Base class overrides
    ////////////////////////////////////
    @Override
    protected boolean onResponseReceived(HttpResponse response) throws IOException {
        super.onResponseReceived(response);

        Logger.debug("onResponseReceived");
        if(NetUtils.isSuccessful(response)) {
            String responseData = NetUtils.readString(response.getBodyStream());
            EnableUserEmailNotificationsResp parsedData = EnableUserEmailNotificationsResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else if(response.getErrorStream() != null) {
            String responseData = NetUtils.readString(response.getErrorStream());
            ErrorResp parsedData = ErrorResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else {
            // Used when neither a success body nor an error stream exists; it carries
            // ERROR_REQUEST_FAILED and the text "Unknown error".
            EnableUserEmailNotificationsResp parsedData = new EnableUserEmailNotificationsResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Unknown error");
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
                // A network failure gives a generic ErrorResp, whatever was parsed.
                callback.onError(new ErrorResp("Unknown error"));
            } else {

                // Success needs parsed data of class EnableUserEmailNotificationsResp and a
                // successful response per NetUtils.isSuccessful. The ERROR_REQUEST_FAILED fallback
                // has the right class, so only the isSuccessful test keeps it from onSuccess,
                // while a parsed ErrorResp fails the class test.
                if (NetUtils.isSameClass(response.getParsedData(), EnableUserEmailNotificationsResp.class) && NetUtils.isSuccessful(response)) {
                    callback.onSuccess(((EnableUserEmailNotificationsResp) response.getParsedData()));
                } else {
                    callback.onError(toErrorResp(response.getParsedData()));

                }
            }
        }

    }

}
