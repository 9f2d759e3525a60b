/*
 * Updates a controller's alarm limits by sending a PUT whose body nests the low and high outdoor
 * temperature limits and the system-error alarm setting under an AlarmLimits object.
 * setHouseAlarmLimits saves the callback, builds the body and calls execute. onResponseReceived
 * parses the reply into a typed object stored on the response, and onPostExecute uses it to call
 * onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.HouseAlarmLimits;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SetHouseAlarmLimitsResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetHouseAlarmLimitsRequest extends BaseRequest {

    private SetHouseAlarmLimitsCallback callback;

    public SetHouseAlarmLimitsRequest(Context context) {
        super(context);
    }

    /**
     * %1$s takes the controller id, e.g. "12" gives "/controllers/12/limits".
     */
    private String urlFormat = "/controllers/%1$s/limits";

    public interface SetHouseAlarmLimitsCallback {

        void onSuccess(SetHouseAlarmLimitsResp result);

        void onError(ErrorResp error);

    }

    public void setCallback(SetHouseAlarmLimitsCallback callback) {
        this.callback = callback;
    }

    /**
     * params must be non-null, since its getters are called while building the body; the result
     * looks like
     * {"AlarmLimits":{"AlarmLowOutdoorTemp":…,"AlarmHighOutdoorTemp":…,"AlarmSystemError":…}}.
     */
    public void setHouseAlarmLimits(String controllerID, HouseAlarmLimits params,
                                    SetHouseAlarmLimitsCallback callback) {

        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + String.format(this.urlFormat, controllerID));

        request.setMethod("PUT");
        request.setFollowRedirects(false);

        String sessionToken = SharedPrefsHelper.getSessionToken(context);

        addSessionToken(sessionToken, request);

        // Stored before the body is built, so if building fails the method returns early and the
        // callback never fires.
        setCallback(callback);

        JSONObject bodyMain = new JSONObject();

        try {

            JSONObject limitsJson = new JSONObject();



            // putOpt leaves out any limit whose getter returns null, so only the limits that have
            // values are sent.
            limitsJson.putOpt("AlarmLowOutdoorTemp", params.getAlarmLowOutdoorTemp());
            limitsJson.putOpt("AlarmHighOutdoorTemp", params.getAlarmHighOutdoorTemp());
            limitsJson.putOpt("AlarmSystemError", params.getAlarmSystemError());

            bodyMain.putOpt("AlarmLimits", limitsJson);

        } catch (JSONException e) {
            logger.error("Failed to make json string", e);
            return;
        }

        request.setBody(bodyMain.toString());

        logger.debug("GetSystemParameters setting body: " + bodyMain.toString());

        execute(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse response) {


        logger.debug("onResponseReceiver GetHouseAlarmLimits: " + response);

        // Three outcomes: a success body is parsed as SetHouseAlarmLimitsResp, an error stream is
        // parsed as ErrorResp, or, with no error stream, a SetHouseAlarmLimitsResp built with
        // ERROR_REQUEST_FAILED is stored.
        if (NetUtils.isSuccessful(response)) {
            response.setParsedData(SetHouseAlarmLimitsResp.fromJson(NetUtils.readString(response
                    .getBodyStream())));
        } else if (response.getErrorStream() != null) {
            response.setParsedData(ErrorResp.fromJson(NetUtils.readString(response
                    .getErrorStream())));
        } else {
            response.setParsedData(new SetHouseAlarmLimitsResp(BaseErrorResp.ERROR_REQUEST_FAILED, ""));
        }

        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {

        super.onPostExecute(response);
        logger.debug("onPostExecute called: " + response);

        if (this.callback != null) {

            // Network failures report a generic message; onSuccess is reached only with a non-null
            // SetHouseAlarmLimitsResp and status 200, so a SetHouseAlarmLimitsResp with any other
            // status still goes to toErrorResp.
            if (NetUtils.isNetworkFailure(response)) {
                this.callback.onError(new ErrorResp("Unknown error"));
            } else if (NetUtils.isSameClass(response.getParsedData(), SetHouseAlarmLimitsResp.class)
                    && response.getParsedData() != null && response.getStatusCode() == 200) {
                this.callback.onSuccess((SetHouseAlarmLimitsResp) response.getParsedData());
            } else {
                this.callback.onError(toErrorResp(response.getParsedData()));
            }

        }

    }
}
