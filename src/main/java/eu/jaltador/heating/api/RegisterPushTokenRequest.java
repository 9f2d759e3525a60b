package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.RegisterPushTokenResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register push token request
 * <p/>
 * Start the request:
 * <blockquote><pre>
 *  RegisterPushTokenRequest registerPushTokenRequest = new RegisterPushTokenRequest(context);
 *  registerPushTokenRequest.registerPushToken("controller_id", "push_token", new RegisterPushTokenRequest.RegisterPushTokenCallback() {
 *
 *      public void onSuccess(RegisterPushTokenResp response) {
 *          Handle success
 *      }
 *
 *      public void onError(ErrorResp error) {
 *          Handle error
 *      }
 *
 *  });
 *</pre></blockquote>
 */
public class RegisterPushTokenRequest extends BaseRequest {

    private RegisterPushTokenCallback callback;

    public RegisterPushTokenRequest(Context context) {
        super(context);
    }

    public void setCallback(RegisterPushTokenCallback callback) {
        this.callback = callback;
    }

    /**
     * cid fills the controllers path. For example, "C1" gives "/controllers/C1/push-token".
     * This request leaves the redirect setting at the HttpRequest default.
     */
    public void registerPushToken(String cid, String pushToken, RegisterPushTokenCallback callback) {

        HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + String.format("/controllers/%1$s/push-token", cid));

        req.setMethod("POST");

        JSONObject jsonObject = new JSONObject();
        // putOpt skips null values, so a null pushToken sends a body without a "PushToken" key. A
        // JSONException is only logged, and the request is still sent with whatever keys were
        // added.
        try {
            jsonObject.putOpt("PushToken", pushToken);
            jsonObject.putOpt("PushTokenType", AppConfig.pushProvider);
        } catch (JSONException e) {
            // Should not fail
            Logger.error("Unable to create json object", e);
        }

        req.setBody(jsonObject.toString());
        Logger.debug("CreateNewAccount request body: " + jsonObject.toString());

        addSessionHeader(SharedPrefsHelper.getSessionToken(context), req);

        setCallback(callback);
        super.execute(req);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse resp) throws IOException {
        // The base handler runs first. Its return value is ignored, and this method always returns
        // true.
        super.onResponseReceived(resp);
        Logger.debug("RegisterPushTokenRequest onResponseReceived");

        if (NetUtils.isSuccessful(resp)) {
            resp.setParsedData(RegisterPushTokenResp.fromJson(NetUtils.readString(resp.getBodyStream())));
        } else if (resp.getErrorStream() != null) {
            resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
        } else {
            // Without an error stream, the reply becomes a RegisterPushTokenResp with code 1000.
            // onPostExecute reports it through onError.
            resp.setParsedData(new RegisterPushTokenResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Register push token failed"));
        }

        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);

        Logger.debug("onPostExecute");

        // A network failure is reported before the type check. Otherwise, a RegisterPushTokenResp
        // from a 2xx reply with a body counts as success.
        if (callback != null) {

            // Pass the result to the callback

            if (NetUtils.isNetworkFailure(result))
                callback.onError(new ErrorResp("Unknown error"));
            else if (NetUtils.isSameClass(result.getParsedData(), RegisterPushTokenResp.class) && result.getParsedData() != null && NetUtils.isSuccessful(result)) {
                callback.onSuccess((RegisterPushTokenResp) result.getParsedData());
            } else callback.onError(toErrorResp(result.getParsedData()));
        }
    }

    public interface RegisterPushTokenCallback {

        void onSuccess(RegisterPushTokenResp response);

        void onError(ErrorResp errorResp);
    }
}
