/*
 * Registers a device, identified by its hardware id, with the server and reports the outcome
 * through a PairCallback. pairDevice POSTs a JSON body holding the HWID to the controllers path
 * with the session header, stores the callback and executes the request. onResponseReceived stores
 * a PairResp or an ErrorResp as the response's parsed data. onPostExecute counts a PairResp that
 * carries a controller id as success, whatever the status code.
 */
package eu.jaltador.heating.api;

import android.content.Context;
import android.text.TextUtils;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.PairResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for pair a device request
 *
 * Start the request:
 *<blockquote><pre>
 *  PairRequest pairRequest = new PairRequest(context);
 *  pairRequest.pairDevice("HWID", new PairRequest.PairCallback() {
 *
 *      public void onSuccess(PairResp response){
 *          Handle success
 *      }
 *
 *      public void onError(ErrorResp error){
 *          Handle error
 *      }
 *
 *  });
 *</pre></blockquote>
 */
public class PairRequest extends BaseRequest {

    /**
     * Read by onPostExecute; null means the outcome is only logged.
     */
    private PairCallback callback;

    public PairRequest(Context context) {
        super(context);
    }

    public void setCallback(PairCallback callback) {
        this.callback = callback;
    }

    public void pairDevice(String hwid, PairCallback callback) {

        // No id goes into the path; the device is named only in the body.
        HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + "/controllers");
        req.setMethod("POST");
        req.setFollowRedirects(false);
        addSessionHeader(SharedPrefsHelper.getSessionToken(context), req);

        JSONObject jsonObject = new JSONObject();

        try {
            // If this throws, the method returns before the callback is stored, so nothing is sent
            // and no callback is called.
            jsonObject.put("HWID", hwid);
        } catch (JSONException e) {
            Logger.debug("Failed to make json string for " + hwid);
            return;
        }

        req.setBody(jsonObject.toString());
        // Stored after the body is set and just before execute, so it is in place when
        // onPostExecute runs.
        setCallback(callback);

        super.execute(req);

    }

    @Override
    protected boolean onResponseReceived(HttpResponse resp) throws IOException {
        super.onResponseReceived(resp);
        Logger.debug("onResponseReceived called: " + resp);

        if (NetUtils.isSuccessful(resp)) {
            resp.setParsedData(PairResp.fromJson(NetUtils.readString(resp.getBodyStream())));
        } else if (resp.getErrorStream() != null) {
            resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
        } else {
            // Without an error stream, a PairResp with a null first argument, the request-failed
            // code and an empty message is stored as the parsed data.
            resp.setParsedData(new PairResp(null, BaseErrorResp.ERROR_REQUEST_FAILED, ""));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);

        Logger.debug("onPostExecute called: " + result);

        // Success is judged by content: the parsed object must be a PairResp whose getCID is
        // neither null nor empty, as TextUtils.isEmpty tests it. An ErrorResp, or a PairResp with
        // no controller id, goes to onError through toErrorResp.
        if (callback != null) {

            // Pass the result to the callback
            if (NetUtils.isNetworkFailure(result)) callback.onError(new ErrorResp("Unknown error"));
            else if (NetUtils.isSameClass(result.getParsedData(), PairResp.class) && result.getParsedData() != null &&
                    !TextUtils.isEmpty(((PairResp) result.getParsedData()).getCID())) {
                callback.onSuccess((PairResp) result.getParsedData());
            } else callback.onError(toErrorResp(result.getParsedData()));
        }
    }

    public interface PairCallback {
        void onSuccess(PairResp response);
        void onError(ErrorResp error);
    }
}
