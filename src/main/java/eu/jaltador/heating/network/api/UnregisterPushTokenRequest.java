/*
 * Sends a DELETE whose JSON body names a push token and the configured push provider, and reports
 * the outcome to a listener. unregisterPushToken builds and starts the request. onResponseReceived
 * turns the reply into an UnregisterPushTokenResp or an ErrorResp. onPostExecute uses the response
 * object's own isSuccessful to choose the listener method. Only the listener is kept in a field
 * between these stages.
 */
package eu.jaltador.heating.network.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.BaseRequest;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.UnregisterPushTokenResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes a push token from a controller. Sent at logout, so the session token is passed in
 * rather than read from the preferences. The reply is judged by its status alone.
 */
public class UnregisterPushTokenRequest extends BaseRequest {

    public interface UnregisterPushTokenListener {
        void onSuccess(UnregisterPushTokenResp response);
        void onError(ErrorResp errorResp);
    }

    private UnregisterPushTokenListener callback;

    public UnregisterPushTokenRequest(Context context) {
        super(context);
    }

    public void setCallback(UnregisterPushTokenListener callback) {
        this.callback = callback;
    }

    /**
     * If building the body fails, the method returns before setCallback and execute. No request is
     * sent and the listener is never called.
     */
    public void unregisterPushToken(String cid, String pushToken, String sessionToken, UnregisterPushTokenListener callback) {
        HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + String.format("/controllers/%1$s/push-token", cid));
        req.setMethod("DELETE");
        req.setFollowRedirects(false);

        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips a null value, so a null pushToken leaves the key out of the body rather
            // than failing.
            jsonObject.putOpt("PushToken", pushToken);
            jsonObject.putOpt("PushTokenType", AppConfig.pushProvider);
        } catch (JSONException e) {
            Logger.error("Unable to create json object", e);
            return;
        }
        req.setBody(jsonObject.toString());
        addSessionHeader(sessionToken, req);
        setCallback(callback);

        super.execute(req);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse resp) throws IOException {
        super.onResponseReceived(resp);
        Logger.debug("UnregisterPushTokenRequest onResponseReceived");

        if (NetUtils.isSuccessful(resp)) {
            NetUtils.readString(resp.getBodyStream());
            // The status code and message are stored so that isSuccessful on this object can judge
            // them later. The body content is discarded.
            resp.setParsedData(new UnregisterPushTokenResp(resp.getStatusCode(), resp.getStatusMessage()));
        } else if (resp.getErrorStream() != null) {
            resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
        } else {
            // Without an error stream the status is still recorded in an UnregisterPushTokenResp.
            // The outcome then rests on that object's isSuccessful, not on its class alone.
            resp.setParsedData(new UnregisterPushTokenResp(resp.getStatusCode(), resp.getStatusMessage()));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);
        Logger.debug("onPostExecute");

        if (callback != null) {
            // Checked first, so after a network failure the parsed data is never consulted.
            if (NetUtils.isNetworkFailure(result))
                callback.onError(new ErrorResp("Unknown error"));
            else if (NetUtils.isSameClass(result.getParsedData(), UnregisterPushTokenResp.class) &&
                    ((UnregisterPushTokenResp) result.getParsedData()).isSuccessful()) {
                // No exact status of 200 is required here. The response's own isSuccessful
                // decides, unlike the controller, relay and eco schedule requests in this package.
                callback.onSuccess((UnregisterPushTokenResp) result.getParsedData());
            } else callback.onError(toErrorResp(result.getParsedData()));
        }
    }
}
