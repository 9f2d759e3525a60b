/*
 * Registers a new account through a social network. register maps the tag to an endpoint, posts
 * the token, terms flag and invitation code as JSON with the default headers, and starts the
 * request. onResponseReceived parses the reply into a SocialNetworkRegisterResp or ErrorResp, and
 * onPostExecute hands it to the stored listener as one onSuccess or onError call.
 */
package eu.jaltador.heating.network.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.BaseRequest;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SocialNetworkRegisterResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account from a Facebook access token or a Google auth code; the tag picks the
 * network, as in SocialNetworkLoginRequest.
 */
public class SocialNetworkRegisterRequest extends BaseRequest {

    /**
     * Set only by register once the body is built; stays null if register never got that far.
     */
    private SocialNetworkRegisterListener listener;

    public SocialNetworkRegisterRequest(Context context) {
        super(context);
    }

    private void setListener(SocialNetworkRegisterListener listener) {
        this.listener = listener;
    }

    public void register(final String token, boolean terms, String invitationCode, String tag, SocialNetworkRegisterListener listener) {
        HttpRequest request;
        // Tags are matched exactly: only the two register tags pick an endpoint.
        if ("eu.jaltador.heating.TAG_FB_REGISTER".equals(tag)) {
            request = new HttpRequest(AppConfig.apiBaseUrl + "/auth/facebook/register");
        } else if ("eu.jaltador.heating.TAG_GOOGLE_REGISTER".equals(tag)) {
            request = new HttpRequest(AppConfig.apiBaseUrl + "/auth/google/register");
        } else {
            Logger.debug("Unknown social network tag: " + tag);
            // An unknown tag reports through the listener passed in, at once and without a
            // request; the stored listener is left unchanged.
            listener.onError(new ErrorResp("Unknown error"));
            return;
        }

        request.setMethod("POST");
        request.setFollowRedirects(false);
        // Like the social login, this sends the default headers and no session header.
        addDefaultHeaders(request);
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.putOpt("token", token);
            bodyJson.putOpt("terms", terms);
            // putOpt leaves out null values, so a null invitation code sends no invitation_code
            // key; terms is always present.
            bodyJson.putOpt("invitation_code", invitationCode);
        } catch (JSONException ex) {
            Logger.debug("Failed to make json string");
            // A JSON failure ends the call with only a debug line: no request is sent and neither
            // listener method is called.
            return;
        }

        request.setBody(bodyJson.toString());
        // the body holds the access token, so it is not logged
        Logger.debug("SocialNetworkRegister body set");
        setListener(listener);
        executeAsync(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse result) throws IOException {
        super.onResponseReceived(result);
        Logger.debug("onResponseReceived");
        if (NetUtils.isSuccessful(result)) {
            result.setParsedData(SocialNetworkRegisterResp.fromJson(NetUtils.readString(result.getBodyStream())));
        } else if (result.getErrorStream() != null) {
            result.setParsedData(ErrorResp.fromJson(NetUtils.readString(result.getErrorStream())));
        } else {
            // An empty reply becomes a SocialNetworkRegisterResp marked ERROR_REQUEST_FAILED.
            result.setParsedData(new SocialNetworkRegisterResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Server replied with an empty response"));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);
        Logger.debug("onPostExecute");
        if (listener != null) {
            // Network failure comes first; success needs the SocialNetworkRegisterResp type and
            // status 200, and every other reply goes through toErrorResp.
            if (NetUtils.isNetworkFailure(result)) {
                listener.onError(new ErrorResp("Unknown error"));
            } else if (NetUtils.isSameClass(result.getParsedData(), SocialNetworkRegisterResp.class) &&
                    result.getStatusCode() == 200) {
                listener.onSuccess((SocialNetworkRegisterResp) result.getParsedData());
            } else {
                listener.onError(toErrorResp(result.getParsedData()));
            }
        }
    }

    /**
     * onError also serves the unknown-tag case in register, which reports before any request is
     * made.
     */
    public interface SocialNetworkRegisterListener {
        void onSuccess(SocialNetworkRegisterResp response);
        void onError(ErrorResp errorResponse);
    }
}
