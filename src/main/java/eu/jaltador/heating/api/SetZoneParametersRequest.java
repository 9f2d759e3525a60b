/*
 * Updates one zone's operating parameters with a PUT on the zone's path, using the stored session
 * token, and reports the result to a listener. The parameters are setpoints, operating mode,
 * calibration and floor temperature bounds. send puts the values into a "Parameters" JSON object
 * and starts the request through executeAsync. onResponseReceived parses the reply, and
 * onPostExecute calls onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SetZoneParametersResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetZoneParametersRequest extends BaseRequest {

	/**
	 * %1$s is the controller id and %2$s the zone id; controller "c1" and zone "z2" give
	 * "/controllers/c1/zones/z2".
	 */
	private String zonePath = "/controllers/%1$s/zones/%2$s";

	private SetZoneParametersListener listener;

	public SetZoneParametersRequest(Context context) {
		super(context);
	}

	// Setters
	public void setListener(SetZoneParametersListener listener){
		this.listener = listener;
	}

	public void send (String controllerId, String zoneId, Parameters parameters, SetZoneParametersListener listener) {
		HttpRequest setZoneParametersTask = new HttpRequest(AppConfig.apiBaseUrl + String.format(zonePath, controllerId, zoneId));
		setZoneParametersTask.setMethod("PUT");
		setZoneParametersTask.setFollowRedirects(false);
		// Whatever token is stored when send is called is the one attached.
		addSessionHeader(SharedPrefsHelper.getSessionToken(context), setZoneParametersTask);
		setListener(listener);

		JSONObject bodyJson = new JSONObject();
		try {
			// putOpt skips null values. If only the room setpoint and the operating mode are
			// non-null, the body is {"Parameters":{"RoomTempSetpoint":…,"OperatingMode":…}} and
			// the other five keys are left out.
			JSONObject params = new JSONObject();
			params.putOpt("RoomTempSetpoint", parameters.getRoomTempSetpoint());
			params.putOpt("OperatingMode", parameters.getOperatingMode());
			params.putOpt("RoomTempCalibration", parameters.getRoomTempCalibration());
			params.putOpt("TimerEcoRoomTempSetpoint", parameters.getTimerEcoRoomTempSetpoint());
			params.putOpt("GlobalEcoRoomTempSetpoint", parameters.getGlobalEcoRoomTempSetpoint());
			params.putOpt("MinFloorTemp", parameters.getMinFloorTemp());
			params.putOpt("MaxFloorTemp", parameters.getMaxFloorTemp());
			bodyJson.putOpt("Parameters", params);
		} catch (JSONException ex) {
			Logger.debug("Failed to make json string");
			// No request is sent, and the listener stored above gets no callback for this call.
			return;
		}

		setZoneParametersTask.setBody(bodyJson.toString());
		Logger.debug("SetZoneParametersRequest: setting body: " + bodyJson.toString());
		executeAsync(setZoneParametersTask);
	}

	@Override
	protected boolean onResponseReceived(HttpResponse result) throws IOException {
		super.onResponseReceived(result);
		Logger.debug("onResponseReceived()");
		// The parsed object is a SetZoneParametersResp from a success body, or an ErrorResp from
		// an error body. With no error stream, it is a SetZoneParametersResp carrying
		// ERROR_REQUEST_FAILED.
		if (NetUtils.isSuccessful(result)) {
			result.setParsedData(SetZoneParametersResp.fromJson(NetUtils.readString(result.getBodyStream())));
		}
		else if (result.getErrorStream() != null) {
			result.setParsedData(ErrorResp.fromJson(NetUtils.readString(result.getErrorStream())));
		}
		else {
			result.setParsedData(new SetZoneParametersResp(BaseErrorResp.ERROR_REQUEST_FAILED, ""));
		}
		return true;
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		super.onPostExecute(result);
		Logger.debug("onPostExecute called: " + result);
		if (listener != null) {
			// A network failure gives a generic ErrorResp. Success needs a non-null
			// SetZoneParametersResp and status exactly 200. Any other status goes to onError with
			// the parsed object converted by toErrorResp.
			if (NetUtils.isNetworkFailure(result)) {
				listener.onError(new ErrorResp("Unknown error"));
			}
			else if (NetUtils.isSameClass(result.getParsedData(), SetZoneParametersResp.class) &&
					result.getParsedData() != null && result.getStatusCode() == 200) {
				listener.onSuccess((SetZoneParametersResp)result.getParsedData());
			}
			else {
				listener.onError(toErrorResp(result.getParsedData()));
			}
		}
	}

	public interface SetZoneParametersListener {
		void onSuccess(SetZoneParametersResp response);
		void onError(ErrorResp errorResponse);
	}

}
