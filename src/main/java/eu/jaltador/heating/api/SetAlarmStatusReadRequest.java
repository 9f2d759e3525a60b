/*
 * Marks a list of alarms as read by sending a PUT to the alarms/read endpoint with the stored
 * session token, then reports the outcome through a callback. markAlarmsRead stores the callback,
 * builds the JSON body and calls execute. onResponseReceived turns the raw response into a typed
 * object stored on the response. onPostExecute reads that object back to choose between onSuccess
 * and onError, so the callback field is the state linking the call to its result.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SetAlarmStatusReadResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetAlarmStatusReadRequest extends BaseRequest {


    public SetAlarmStatusReadRequest(Context context) {
        super(context);
    }

    public interface SetAlarmStatusReadCallback {

        void onSuccess(SetAlarmStatusReadResp result);


        void onError(ErrorResp error);

    }


    /**
     * Set by markAlarmsRead and read only in onPostExecute; while it is null the response is still
     * parsed but nobody is notified.
     */
    private SetAlarmStatusReadCallback callback;


    public void setCallback(SetAlarmStatusReadCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends the given alarm ids, e.g. [3, 5], as the body {"alarms":[3,5]}.
     */
    public void markAlarmsRead(ArrayList<Integer> alarms, SetAlarmStatusReadCallback callback) {

        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + "/alarms/read");
        request.setMethod("PUT");
        request.setFollowRedirects(false);

        String sessionToken = SharedPrefsHelper.getSessionToken(context);

        addSessionToken(sessionToken, request);

        // The callback is stored before the body is built, so if JSON building fails the method
        // returns without executing and the callback is never called.
        setCallback(callback);

        JSONObject bodyMain = new JSONObject();

        try {
            bodyMain.putOpt("alarms", new JSONArray(alarms));
        } catch (JSONException e) {
            logger.debug("Failed to make JSON string");
            return;
        }

        request.setBody(bodyMain.toString());

        logger.debug("Set Alarm Status Read: setting body : " + bodyMain.toString());

        execute(request);
    }


    @Override
    protected boolean onResponseReceived(HttpResponse response) throws IOException {

        super.onResponseReceived(response);

        logger.debug("onResponseReceived()");

        // A success body becomes SetAlarmStatusReadResp and an error stream becomes ErrorResp;
        // with neither, a SetAlarmStatusReadResp carrying ERROR_REQUEST_FAILED is stored.
        if (NetUtils.isSuccessful(response)) {
            response.setParsedData(SetAlarmStatusReadResp.fromJson(NetUtils
                    .readString(response.getBodyStream())));
        } else if (response.getErrorStream() != null) {
            response.setParsedData(ErrorResp.fromJson(NetUtils.readString(response
                    .getErrorStream())));
        } else {
            response.setParsedData(new SetAlarmStatusReadResp(BaseErrorResp.ERROR_REQUEST_FAILED,
                    ""));
        }

        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {

        super.onPostExecute(response);
        logger.debug("onPostExecute called: " + response);

        if (this.callback != null) {

            // A network failure gives a generic error. Success needs the expected parsed type,
            // non-null data and a status of exactly 200, so an ErrorResp or any other status goes
            // through toErrorResp.
            if (NetUtils.isNetworkFailure(response)) {
                this.callback.onError(new ErrorResp("Unknown error"));
            } else if (NetUtils.isSameClass(response.getParsedData(), SetAlarmStatusReadResp.class)
                    && response.getParsedData() != null && response.getStatusCode() == 200) {
                this.callback.onSuccess((SetAlarmStatusReadResp) response.getParsedData());
            } else {
                this.callback.onError(toErrorResp(response.getParsedData()));
            }

        }

    }
}
