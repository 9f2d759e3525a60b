/*
 * Creates a global eco schedule for one controller by POSTing a JSON body with time, repeat and
 * action values to a controller-specific URL, authenticated by the stored session token.
 * setEcoSchedule saves the callback, fills the body and calls execute. onResponseReceived stores a
 * typed parsed result on the response, which onPostExecute inspects to call onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SetEcoScheduleResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetEcoScheduleRequest extends BaseRequest {

    private SetEcoScheduleCallback callback;

    public SetEcoScheduleRequest(Context context) {
        super(context);
    }

    /**
     * %1$s is replaced by the controller id, so id "7" gives
     * "/controllers/7/global-eco-schedules"; a null id is formatted as the text "null".
     */
    private String urlFormat = "/controllers/%1$s/global-eco-schedules";


    /**
     * Field names of the request body, used as keys in setEcoSchedule.
     */
    private String timeKey = "Time";
    private String repeatKey = "Repeat";
    private String actionKey = "Action";

    public interface SetEcoScheduleCallback {

        void onSuccess(SetEcoScheduleResp result);

        void onError(ErrorResp error);

    }

    public void setCallback(SetEcoScheduleCallback callback) {
        this.callback = callback;
    }


    /**
     * The time is passed through unchanged as a string; putOpt skips a key whose value is null, so
     * a null repeat sends only Time and Action.
     */
    public void setEcoSchedule(String timeUTC, String repeat, String action, String controllerID, SetEcoScheduleCallback callback) {

        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + String.format(this.urlFormat, controllerID));

        request.setMethod("POST");
        request.setFollowRedirects(false);

        String sessionToken = SharedPrefsHelper.getSessionToken(context);

        addSessionToken(sessionToken, request);

        // Stored before the body is built, so a JSON failure returns early without executing and
        // without ever calling the callback.
        setCallback(callback);


        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.putOpt(this.timeKey, timeUTC);
            jsonBody.putOpt(this.repeatKey, repeat);
            jsonBody.putOpt(this.actionKey, action);
        } catch (JSONException e) {
            logger.error("Failed to make json string", e);
            return;
        }

        request.setBody(jsonBody.toString());

        logger.debug("SetEcoSchedule setting body: " + jsonBody.toString());

        execute(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse response) {

        logger.debug("onResponseReceiver GetHouseAlarmLimits: " + response);

        // A success body is parsed as SetEcoScheduleResp and an error stream as ErrorResp; with
        // neither, a SetEcoScheduleResp carrying ERROR_REQUEST_FAILED is stored so onPostExecute
        // has parsed data to inspect.
        if (NetUtils.isSuccessful(response)) {
            response.setParsedData(SetEcoScheduleResp.fromJson(NetUtils.readString(response
                    .getBodyStream())));
        } else if (response.getErrorStream() != null) {
            response.setParsedData(ErrorResp.fromJson(NetUtils.readString(response
                    .getErrorStream())));
        } else {
            response.setParsedData(new SetEcoScheduleResp(BaseErrorResp.ERROR_REQUEST_FAILED, ""));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {

        super.onPostExecute(response);

        logger.debug("onPostExecute called: " + response);
        if (this.callback != null) {

            // A network failure gives a generic error; success requires the expected parsed type,
            // non-null data and status 200, and everything else is converted by toErrorResp.
            if (NetUtils.isNetworkFailure(response)) {
                this.callback.onError(new ErrorResp("Unknown error"));
            } else if (NetUtils.isSameClass(response.getParsedData(), SetEcoScheduleResp.class) && response.getParsedData() != null && response.getStatusCode() == 200) {
                this.callback.onSuccess((SetEcoScheduleResp) response.getParsedData());
            } else {
                this.callback.onError(toErrorResp(response.getParsedData()));
            }

        }
    }
}
