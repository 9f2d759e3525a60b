/*
 * Sends a PUT carrying a new name for one relay of a controller, and reports a parsed
 * ControllerUpdatedResponse or an ErrorResp to a listener. updateRelay builds the path from the
 * controller id and the relay's index, sets the session header and listener, and starts the call
 * with executeAsync. onResponseReceived chooses the parsed data by outcome, and onPostExecute
 * chooses the listener method. The listener field carries the caller from the first stage to the
 * last.
 */
package eu.jaltador.heating.network.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.BaseRequest;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ControllerUpdatedResponse;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renames one relay (1..3) of a controller.
 */
public class UpdateControllerRelayRequest extends BaseRequest {

    public interface UpdateControllerRelayListener {
        void onSuccess(ControllerUpdatedResponse response);
        void onError(ErrorResp errorResponse);
    }

    /**
     * Two slots, controller id then relay index; for example, "C7" and index 2 give
     * "/controllers/C7/relays/2".
     */
    private String pathTemplate = "/controllers/%1$s/relays/%2$s";
    private UpdateControllerRelayListener listener;

    public UpdateControllerRelayRequest(Context context) {
        super(context);
    }

    public void setListener(UpdateControllerRelayListener listener) {
        this.listener = listener;
    }

    public void updateRelay(String controllerId, Relay relay, UpdateControllerRelayListener listener) {
        // getIndex is formatted by %2$s in its string form.
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + String.format(pathTemplate, controllerId, relay.getIndex()));
        request.setMethod("PUT");
        request.setFollowRedirects(false);
        addSessionHeader(SharedPrefsHelper.getSessionToken(context), request);
        // Set before the body is built, so a body failure leaves the listener stored but uncalled.
        setListener(listener);

        JSONObject bodyJson = new JSONObject();
        try {
            // Only the name is sent: the body is {"name": ...}, or {} when the name is null, since
            // putOpt drops null values.
            bodyJson.putOpt("name", relay.getRelayName());
        } catch (JSONException ex) {
            Logger.debug("Failed to make json string");
            // Returns without executing, so no reply and no listener call follow.
            return;
        }
        request.setBody(bodyJson.toString());
        Logger.debug("UpdateControllerRelayRequest: setting body: " + bodyJson.toString());
        executeAsync(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse result) throws IOException {
        super.onResponseReceived(result);
        Logger.debug("onResponseReceived()");
        if (NetUtils.isSuccessful(result)) {
            // A successful reply body is parsed; the same response class also arrives in the
            // empty-reply branch below.
            result.setParsedData(ControllerUpdatedResponse.fromJson(NetUtils.readString(result.getBodyStream())));
        }
        else if (result.getErrorStream() != null) {
            result.setParsedData(ErrorResp.fromJson(NetUtils.readString(result.getErrorStream())));
        }
        else {
            // This error-coded ControllerUpdatedResponse has the success class. It is sent to
            // onError only because its status is not 200.
            result.setParsedData(new ControllerUpdatedResponse(BaseErrorResp.ERROR_REQUEST_FAILED, "Server replied with an empty response"));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);
        Logger.debug("onPostExecute called: " + result);
        if (listener != null) {
            if (NetUtils.isNetworkFailure(result)) {
                listener.onError(new ErrorResp("Unknown error"));
            }
            else if (NetUtils.isSameClass(result.getParsedData(), ControllerUpdatedResponse.class) &&
                    result.getStatusCode() == 200) {
                // Needs both the ControllerUpdatedResponse class and the exact status 200.
                listener.onSuccess((ControllerUpdatedResponse) result.getParsedData());
            }
            else {
                listener.onError(toErrorResp(result.getParsedData()));
            }
        }
    }
}
