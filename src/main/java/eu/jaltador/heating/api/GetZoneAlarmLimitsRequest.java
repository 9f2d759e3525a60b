/*
 * Fetches the alarm limits of one zone on a controller and reports them through a
 * ZoneAlarmLimitsCallback. requestZoneAlarmLimits fills the limits path with the controller and
 * zone ids and sends a GET with the session header and a JSON body listing the wanted limit names.
 * It stores the callback before execute. onResponseReceived leaves a GetZoneAlarmLimitsResp or an
 * ErrorResp as the response's parsed data, and onPostExecute inspects that object and the status
 * code to pick onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetZoneAlarmLimitsResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get zone alarm limits Request
 */
public class GetZoneAlarmLimitsRequest extends BaseRequest {

    private ZoneAlarmLimitsCallback callback;

    /**
     * Positional format, cid first and zid second: "C1" and "Z2" give
     * "/controllers/C1/zones/Z2/limits".
     */
    private String limitsPathFormat = "/controllers/%1$s/zones/%2$s/limits";

    public GetZoneAlarmLimitsRequest(Context context) {
        super(context);
    }

    /**
     * Returns a fresh list on each call; its order sets the order of the AlarmLimits array in the
     * body.
     */
    public ArrayList<String> getAlarmLimitNames() {

        ArrayList<String> array = new ArrayList<String>();
        array.add("AlarmLowRoomTemp");
        array.add("AlarmHighRoomTemp");
        array.add("AlarmLowFloorTemp");
        array.add("AlarmHighFloorTemp");
        array.add("AlarmRuLowBattery");
        array.add("AlarmRuCommFailure");
        array.add("AlarmTrvCommFailure");
        array.add("AlarmLowRoomHumidity");
        array.add("AlarmHighRoomHumidity");

        return array;
    }

    public void setCallback(ZoneAlarmLimitsCallback callback) {
        this.callback = callback;
    }

    public void requestZoneAlarmLimits(String cid, String zid, ZoneAlarmLimitsCallback callback) {

        HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + String.format(limitsPathFormat, cid, zid));
        req.setMethod("GET");
        req.setFollowRedirects(false);
        String sessionString = SharedPrefsHelper.getSessionToken(context);
        addSessionHeader(sessionString, req);

        // Set before the body is built; an early return on a JSON failure leaves it stored while
        // nothing is sent.
        setCallback(callback);

        String json = null;

        JSONObject jsonObject = new JSONObject();

        try {
            // Produces a body such as
            // {"AlarmLimits":["AlarmLowRoomTemp","AlarmHighRoomTemp",...]}.
            jsonObject.putOpt("AlarmLimits", new JSONArray(getAlarmLimitNames()));
        }
        catch (JSONException e){
            Logger.error("Failed to make json string", e);
            return;
        }

        json = jsonObject.toString();

        req.setBody(json);
        Logger.debug("GetSystemParameters setting body: " + json);

        super.execute(req);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse resp) {
        Logger.debug("onResponseReceiver GetAllZoneTimers: " + resp);

        if(NetUtils.isSuccessful(resp)){
            resp.setParsedData(GetZoneAlarmLimitsResp.fromJson(NetUtils.readString(resp.getBodyStream())));
        }
        else if(resp.getErrorStream() != null){
            resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
        }
        else {
            // With neither a successful reply nor an error stream, a GetZoneAlarmLimitsResp with
            // null data and the request-failed code is stored as the parsed data.
            resp.setParsedData(new GetZoneAlarmLimitsResp(null, BaseErrorResp.ERROR_REQUEST_FAILED,""));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);

        Logger.debug("onPostExecute called: " + result);

        // Success is tied to a status code of exactly 200, not to NetUtils.isSuccessful: a 201
        // reply carrying a GetZoneAlarmLimitsResp still goes to onError through toErrorResp.
        if (callback != null) {

            // Pass the result to the callback

            if (NetUtils.isNetworkFailure(result)) callback.onError(new ErrorResp("Unknown error"));
            else if (NetUtils.isSameClass(result.getParsedData(), GetZoneAlarmLimitsResp.class) && result.getParsedData() != null && result.getStatusCode()==200) {
                callback.onSuccess((GetZoneAlarmLimitsResp) result.getParsedData());
            }
            else callback.onError(toErrorResp(result.getParsedData()));
        }
    }

    public interface ZoneAlarmLimitsCallback {
        void onSuccess(GetZoneAlarmLimitsResp response);
        void onError(ErrorResp error);
    }

}
