/*
 * Joins the session's user to a controller by an invitation code and reports the result through a
 * JoinAccountCallback. joinAccount POSTs the code as JSON to a fixed join path with the session
 * header, stores the callback and executes the request. onResponseReceived turns the reply into a
 * JoinAccountResp or an ErrorResp stored on the HttpResponse. onPostExecute reads that object back
 * and, with the success check on the reply, picks onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.JoinAccountResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinAccountRequest extends BaseRequest {

    private JoinAccountCallback callback;

    public JoinAccountRequest(Context context) {super(context);}

    /**
     * Private, so only joinAccount can store the callback, which it does after the body is built.
     */
    private void setCallback(JoinAccountCallback callback) {
        this.callback = callback;
    }

    /**
     * No controller id is taken: the path is always "/controllers/join" and the invitation code is
     * the only body field.
     */
    public void joinAccount(String invitation_code, JoinAccountCallback callback) {

        HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + "/controllers/join");
        req.setMethod("POST");
        req.setFollowRedirects(false);
        addSessionHeader(SharedPrefsHelper.getSessionToken(context), req);

        JSONObject jsonObject = new JSONObject();

        try {
            // putOpt leaves out a null value, so a null code sends the body {} rather than failing
            // here.
            jsonObject.putOpt("invitation_code", invitation_code);
        } catch (JSONException e) {
            Logger.debug("Failed to make json string");
            return;
        }

        req.setBody(jsonObject.toString());
        Logger.debug("JoinAccount body: " + jsonObject.toString());
        // Set only once the JSON step has passed; an early return keeps whatever callback this
        // instance held before.
        setCallback(callback);

        super.execute(req);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse resp) throws IOException {
        super.onResponseReceived(resp);
        Logger.debug("onResponseReceived");

        if (NetUtils.isSuccessful(resp)) {
            resp.setParsedData(JoinAccountResp.fromJson(NetUtils.readString(resp.getBodyStream())));
        } else if (resp.getErrorStream() != null) {
            resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
        } else {
            // No error stream: the failure is recorded as a JoinAccountResp with the
            // request-failed code, and onPostExecute routes it to onError because
            // NetUtils.isSuccessful was false.
            resp.setParsedData(new JoinAccountResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Unknown error"));
        }

        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);

        Logger.debug("onPostExecute");

        // onSuccess needs both: the parsed type is JoinAccountResp, and a 2xx reply with a body.
        if (callback != null) {

            // Pass the result to the callback

            if (NetUtils.isNetworkFailure(result))
                callback.onError(new ErrorResp("Unknown error"));
            else if (NetUtils.isSameClass(result.getParsedData(), JoinAccountResp.class) && NetUtils.isSuccessful(result)) {
                callback.onSuccess((JoinAccountResp) result.getParsedData());
            } else callback.onError(toErrorResp(result.getParsedData()));

        }
    }

    public interface JoinAccountCallback {
        void onSuccess(JoinAccountResp response);

        void onError(ErrorResp error);
    }

}
