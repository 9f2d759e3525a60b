/*
 * Writes a zone's alarm limits to the API as a PUT on that zone's limits path, using the stored
 * session token, and reports the result to a listener. The limits cover room and floor temperature
 * bounds, humidity bounds, low battery and communication failures. send copies them into an
 * "AlarmLimits" JSON object and starts the request through executeAsync. onResponseReceived parses
 * the reply, and onPostExecute calls onSuccess or onError on the listener stored by send.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.ZoneAlarmLimits;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SetZoneAlarmLimitsResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetZoneAlarmLimitsRequest extends BaseRequest {
	
	/**
	 * %1$s takes the controller id and %2$s the zone id; controller "c1" and zone "z3" give
	 * "/controllers/c1/zones/z3/limits".
	 */
	private String limitsPath = "/controllers/%1$s/zones/%2$s/limits";

    private SetZoneAlarmLimitsListener listener;
	
	public SetZoneAlarmLimitsRequest(Context context) {
		super(context);
	}

    // Setters
	public void setListener(SetZoneAlarmLimitsListener listener){
		this.listener = listener;
	}

    public void send (String controllerId, String zoneId, ZoneAlarmLimits zoneAlarmLimits, SetZoneAlarmLimitsListener listener) {

		HttpRequest setZoneAlarmLimitsRequest = new HttpRequest(AppConfig.apiBaseUrl + String.format(limitsPath,controllerId,zoneId));
		setZoneAlarmLimitsRequest.setMethod("PUT");
		setZoneAlarmLimitsRequest.setFollowRedirects(false);
		// The session token is read from SharedPrefsHelper at call time.
		addSessionHeader(SharedPrefsHelper.getSessionToken(context), setZoneAlarmLimitsRequest);
		setListener(listener);

		JSONObject bodyJson = new JSONObject();
		try {
			// Each limit is added with putOpt, which leaves out any key whose value is null, so
			// only the limits that are set are sent. The key strings go out exactly as written, so
			// renaming one changes the request body.
			JSONObject params = new JSONObject();
			params.putOpt("AlarmLowRoomTemp", zoneAlarmLimits.getAlarmLowRoomTemp());
			params.putOpt("AlarmHighRoomTemp", zoneAlarmLimits.getAlarmHighRoomTemp());
			params.putOpt("AlarmLowFloorTemp", zoneAlarmLimits.getAlarmLowFloorTemp());
			params.putOpt("AlarmHighFloorTemp", zoneAlarmLimits.getAlarmHighFloorTemp());

			params.putOpt("AlarmRuLowBattery", zoneAlarmLimits.getAlarmRuLowBattery());

			params.putOpt("AlarmRuCommFailure", zoneAlarmLimits.getAlarmRuCommFailure());
			params.putOpt("AlarmTrvCommFailure", zoneAlarmLimits.getAlarmTrvCommFailure());

			params.putOpt("AlarmLowRoomHumidity", zoneAlarmLimits.getAlarmLowRoomHumidity());
			params.putOpt("AlarmHighRoomHumidity", zoneAlarmLimits.getAlarmHighRoomHumidity());

			bodyJson.putOpt("AlarmLimits", params);
		} catch (JSONException ex) {
			// This one logs the exception, but it still returns without sending and without
			// calling the listener.
			Logger.error("Failed to make json string", ex);
			return;
		}

		setZoneAlarmLimitsRequest.setBody(bodyJson.toString());
		Logger.debug("GetSystemParameters setting body: " + bodyJson.toString());
		executeAsync(setZoneAlarmLimitsRequest);
	}

	@Override
	protected boolean onResponseReceived(HttpResponse result) throws IOException {
		super.onResponseReceived(result);
		Logger.debug("onResponseReceived()");
		// The parsed object is a SetZoneAlarmLimitsResp from a success body, or an ErrorResp from
		// an error body. With no error stream, it is a SetZoneAlarmLimitsResp carrying
		// ERROR_REQUEST_FAILED.
		if (NetUtils.isSuccessful(result)) {
			result.setParsedData(SetZoneAlarmLimitsResp.fromJson(NetUtils.readString(result.getBodyStream())));
		}
		else if (result.getErrorStream() != null) {
			result.setParsedData(ErrorResp.fromJson(NetUtils.readString(result.getErrorStream())));
		}
		else {
			result.setParsedData(new SetZoneAlarmLimitsResp(BaseErrorResp.ERROR_REQUEST_FAILED, ""));
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(HttpResponse result) {
		super.onPostExecute(result);
		Logger.debug("onPostExecute called: " + result);
		if (listener != null) {
			// A network failure gives a generic ErrorResp. Success needs a non-null
			// SetZoneAlarmLimitsResp and status exactly 200. Everything else reaches onError
			// through toErrorResp.
			if (NetUtils.isNetworkFailure(result)) {
				listener.onError(new ErrorResp("Unknown error"));
			}
			else if (NetUtils.isSameClass(result.getParsedData(), SetZoneAlarmLimitsResp.class) &&
					result.getParsedData() != null && result.getStatusCode() == 200) {
				listener.onSuccess((SetZoneAlarmLimitsResp) result.getParsedData());
			}
			else {
				listener.onError(toErrorResp(result.getParsedData()));
			}
		}
	}

	public interface SetZoneAlarmLimitsListener {
		void onSuccess(SetZoneAlarmLimitsResp response);
		void onError(ErrorResp errorResponse);
	}

}
