/*
 * Exchanges an access token from a social network for an API login by POSTing the token as JSON to
 * an auth endpoint chosen per provider, and reports the outcome to a listener. login picks the
 * endpoint from a tag string, builds the body and starts the request through executeAsync.
 * onResponseReceived parses the reply into a SocialNetworkLoginResp or ErrorResp, and
 * onPostExecute routes it. The request and listener fields carry state from login to the
 * callbacks.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SocialNetworkLoginResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworkLoginRequest extends BaseRequest {

    private SocialNetworkLoginListener listener;
    /**
     * Held as a field and assigned only when the tag matches in login.
     */
    private HttpRequest request;

    public SocialNetworkLoginRequest(Context context) {
        super(context);
    }

    private void setListener(SocialNetworkLoginListener listener) {
        this.listener = listener;
    }

    public void login(final String token, String tag, SocialNetworkLoginListener listener) {

        // The tag picks the endpoint: the Facebook tag leads to "/auth/facebook" and the Google
        // tag to "/auth/google". Both are exact, case-sensitive string comparisons.
        if (tag.equals("eu.jaltador.heating.TAG_FB_LOGIN")) {
            request = new HttpRequest(AppConfig.apiBaseUrl+"/auth/facebook");
        } else if (tag.equals("eu.jaltador.heating.TAG_GOOGLE_LOGIN")) {
            request = new HttpRequest(AppConfig.apiBaseUrl+"/auth/google");
        }

        request.setMethod("POST");
        request.setFollowRedirects(false);
        // Only the default headers are used here; no session token is added.
        addDefaultHeaders(request);
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.putOpt("token", token);
        } catch (JSONException ex) {
            Logger.debug("Failed to make json string");
            // This returns before setListener and executeAsync, so nothing is sent and no callback
            // fires.
            return;
        }

        request.setBody(bodyJson.toString());
        // the body holds the access token, so it is not logged
        Logger.debug("AuthenticateUser body set");
        setListener(listener);
        executeAsync(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse result) throws IOException {
        super.onResponseReceived(result);
        Logger.debug("onResponseReceived");
        // The parsed object is a SocialNetworkLoginResp from a success body, or an ErrorResp from
        // an error body. When neither exists, it is a SocialNetworkLoginResp carrying
        // ERROR_REQUEST_FAILED and a message about an empty reply.
        if (NetUtils.isSuccessful(result)) {
            result.setParsedData(SocialNetworkLoginResp.fromJson(NetUtils.readString(result.getBodyStream())));
        } else if (result.getErrorStream() != null) {
            result.setParsedData(ErrorResp.fromJson(NetUtils.readString(result.getErrorStream())));
        } else {
            result.setParsedData(new SocialNetworkLoginResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Server replied with an empty response"));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);
        Logger.debug("onPostExecute");
        if (listener != null) {
            // A network failure gives a generic ErrorResp. Unlike the controller requests, success
            // here uses NetUtils.isSuccessful instead of an exact 200 check, together with the
            // class and non-null checks.
            if (NetUtils.isNetworkFailure(result)) {
                listener.onError(new ErrorResp("Unknown error"));
            } else if (NetUtils.isSameClass(result.getParsedData(), SocialNetworkLoginResp.class) &&
                    result.getParsedData() != null && NetUtils.isSuccessful(result)) {
                listener.onSuccess((SocialNetworkLoginResp) result.getParsedData());
            } else {
                listener.onError(toErrorResp(result.getParsedData()));
            }
        }
    }

    public interface SocialNetworkLoginListener {
        void onSuccess(SocialNetworkLoginResp accessTokenResponse);
        void onError(ErrorResp errorResponse);
    }
}
