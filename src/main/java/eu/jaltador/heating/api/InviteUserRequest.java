/*
 * Sends an invitation for an email address to join a controller and reports the result through an
 * InviteUserCallback. inviteUser POSTs a JSON body holding the email to the controller's invite
 * path with the session header, stores the callback, then executes the request. onResponseReceived
 * parses the reply into an InviteUserResp or an ErrorResp on the HttpResponse, and onPostExecute
 * reads that parsed data to choose onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.InviteUserResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteUserRequest extends BaseRequest {

    private InviteUserCallback callback;

    public InviteUserRequest(Context context) {super(context);}

    /**
     * Private, so the callback can be stored only through inviteUser.
     */
    private void setCallback(InviteUserCallback callback) {
        this.callback = callback;
    }

    public void inviteUser(String email, String cid, InviteUserCallback callback) {

        // cid fills the path: "C1" gives "/controllers/C1/invite".
        HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + String.format("/controllers/%1$s/invite", cid));
        req.setMethod("POST");
        req.setFollowRedirects(false);
        addSessionHeader(SharedPrefsHelper.getSessionToken(context), req);

        JSONObject jsonObject = new JSONObject();

        try {
            // org.json's putOpt skips a null value, so a null email produces the body {}.
            jsonObject.putOpt("email", email);
        } catch (JSONException e) {
            Logger.debug("Failed to make json string");
            return;
        }

        req.setBody(jsonObject.toString());
        Logger.debug("InviteUser body: " + jsonObject.toString());
        // Stored only after the JSON step succeeds, so an early return leaves any callback from an
        // earlier call on this instance in place.
        setCallback(callback);

        super.execute(req);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse resp) throws IOException {
        super.onResponseReceived(resp);
        Logger.debug("onResponseReceived");

        if (NetUtils.isSuccessful(resp)) {
            resp.setParsedData(InviteUserResp.fromJson(NetUtils.readString(resp.getBodyStream())));
        } else if (resp.getErrorStream() != null) {
            resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
        } else {
            // With no error stream the failure is kept as an InviteUserResp with the
            // request-failed code; since NetUtils.isSuccessful was false for this reply,
            // onPostExecute sends it to onError.
            resp.setParsedData(new InviteUserResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Unknown error"));
        }

        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);

        Logger.debug("onPostExecute");

        // onSuccess needs both: the parsed type is InviteUserResp, and a 2xx reply with a body.
        if (callback != null) {

            // Pass the result to the callback

            if (NetUtils.isNetworkFailure(result))
                callback.onError(new ErrorResp("Unknown error"));
            else if (NetUtils.isSameClass(result.getParsedData(), InviteUserResp.class) && NetUtils.isSuccessful(result))
                callback.onSuccess((InviteUserResp) result.getParsedData());
            else callback.onError(toErrorResp(result.getParsedData()));

        }
    }

    public interface InviteUserCallback {
        void onSuccess(InviteUserResp response);

        void onError(ErrorResp error);
    }

}
