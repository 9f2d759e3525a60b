/*
 * Sends a PUT to one global eco schedule slot of a controller, with Time, Repeat and Action in a
 * JSON body. It reports an UpdateEcoScheduleResp or an ErrorResp to a callback. updateEcoSchedule
 * sets the session token and the callback, builds the body and starts the call. onResponseReceived
 * picks the parsed data by outcome, and onPostExecute chooses the callback method. The callback
 * field is the only state shared between the stages.
 */
package eu.jaltador.heating.network.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.BaseRequest;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.UpdateEcoScheduleResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes one global eco schedule (by its slot) of a controller; the body has the keys of
 * SetEcoScheduleRequest.
 */
public class UpdateEcoScheduleRequest extends BaseRequest {

    public interface UpdateEcoScheduleListener {
        void onSuccess(UpdateEcoScheduleResp result);
        void onError(ErrorResp error);
    }

    private UpdateEcoScheduleListener callback;
    /**
     * The controller id fills the first slot and the schedule id the second, the reverse of
     * updateEcoSchedule's parameter order. For example, scheduleId "3" with controllerID "C7"
     * gives "/controllers/C7/global-eco-schedules/3".
     */
    private String urlFormat = "/controllers/%1$s/global-eco-schedules/%2$s";

    public UpdateEcoScheduleRequest(Context context) {
        super(context);
    }

    public void setCallback(UpdateEcoScheduleListener callback) {
        this.callback = callback;
    }

    /**
     * All values are strings passed through as given, and their formats are not checked here.
     */
    public void updateEcoSchedule(String scheduleId, String repeat, String time, String controllerID, String action, UpdateEcoScheduleListener callback) {
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + String.format(this.urlFormat, controllerID, scheduleId));
        request.setMethod("PUT");
        request.setFollowRedirects(false);
        addSessionToken(SharedPrefsHelper.getSessionToken(context), request);
        setCallback(callback);

        JSONObject jsonBody = new JSONObject();
        try {
            // putOpt drops null values, so any of the three keys is omitted when its argument is
            // null.
            jsonBody.putOpt("Time", time);
            jsonBody.putOpt("Repeat", repeat);
            jsonBody.putOpt("Action", action);
        } catch (JSONException e) {
            logger.error("Failed to make json string", e);
            // Returns before execute, so the callback, though already set, is never called.
            return;
        }
        request.setBody(jsonBody.toString());
        logger.debug("UpdateEcoSchedule setting body: " + jsonBody.toString());
        execute(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse response) {
        logger.debug("onResponseReceived UpdateEcoSchedule: " + response);
        if (NetUtils.isSuccessful(response)) {
            response.setParsedData(UpdateEcoScheduleResp.fromJson(NetUtils.readString(response.getBodyStream())));
        } else if (response.getErrorStream() != null) {
            response.setParsedData(ErrorResp.fromJson(NetUtils.readString(response.getErrorStream())));
        } else {
            // With no stream to read, fromJson receives null. The status check in onPostExecute
            // still applies to whatever it returns.
            response.setParsedData(UpdateEcoScheduleResp.fromJson(null));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);
        logger.debug("onPostExecute called: " + response);
        if (this.callback != null) {
            if (NetUtils.isNetworkFailure(response)) {
                this.callback.onError(new ErrorResp("Unknown error"));
            } else if (NetUtils.isSameClass(response.getParsedData(), UpdateEcoScheduleResp.class) && response.getStatusCode() == 200) {
                // Reached only with the UpdateEcoScheduleResp class and a status of exactly 200.
                this.callback.onSuccess((UpdateEcoScheduleResp) response.getParsedData());
            } else {
                // ErrorResp data and any non-200 schedule response both reach the callback as an
                // ErrorResp through toErrorResp.
                this.callback.onError(toErrorResp(response.getParsedData()));
            }
        }
    }
}
