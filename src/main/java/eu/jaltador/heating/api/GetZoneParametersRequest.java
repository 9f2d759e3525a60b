/*
 * Reads the current state of one heating zone, such as room and floor temperatures, setpoints,
 * operating mode, battery level and humidity, and reports it through a ZoneParametersCallback.
 * requestZoneParameters POSTs a JSON list of parameter names to the zone's path with the session
 * header, after storing the callback that onPostExecute later uses. onResponseReceived stores the
 * parsed reply on the HttpResponse. onPostExecute decides the outcome from the content of that
 * parsed object rather than from the status code.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetZoneParametersResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get zone parameters Request
 * Start the request:
 *<blockquote><pre>
 *  GetZoneParametersRequest getZoneParameters = new GetZoneParametersRequest(context);
 *  getZoneParameters.requestZoneParameters("zone identifier", "controller identifier", new GetZoneParametersRequest.ZoneParametersCallback() {
 *
 *      public void onSuccess(GetZoneParametersResp response){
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
public class GetZoneParametersRequest extends BaseRequest {

	/**
	 * Only onPostExecute reads this; when it is null the result is dropped after logging.
	 */
	private ZoneParametersCallback callback;
	
	public GetZoneParametersRequest(Context context) {
		super(context);
	}

	/**
	 * New list on each call; the order of names is the order of the Parameters array sent to the
	 * server.
	 */
	public ArrayList<String> getParameterNames(){
		
		ArrayList<String> array = new ArrayList<String>();
		array.add("RoomTemp");
		array.add("FloorTemp");
		array.add("MaxFloorTemp");
		array.add("MinFloorTemp");
		array.add("ActualRoomTempSetpoint");
		array.add("CurrentOperatingMode");
		array.add("HeatingStatus");
		array.add("BatteryLevel");
		array.add("RoomTempCalibration");
		array.add("EcoModeStatus");
		array.add("TimerEcoRoomTempSetpoint");
		array.add("GlobalEcoRoomTempSetpoint");
		array.add("RoomTempSetpoint");
		array.add("OperatingMode");
		array.add("RoomHumidity");
		array.add("RadioLinkQuality");
		
		return array;
	}
	
	public void setCallback(ZoneParametersCallback callback){
		this.callback = callback;
	}
	
	/**
	 * Arguments come zone first and controller second, while the path puts the controller first:
	 * zid "Z2" and cid "C1" give "/controllers/C1/zones/Z2".
	 */
	public void requestZoneParameters(String zid, String cid, ZoneParametersCallback callback){
		
		HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + String.format("/controllers/%1$s/zones/%2$s", cid, zid));
        req.setMethod("POST");
        req.setFollowRedirects(false);
        addSessionHeader(SharedPrefsHelper.getSessionToken(context), req);

        // Stored before the JSON step, so a failure there returns without sending while this
        // callback remains set.
        setCallback(callback);
        
        String json = null;

        JSONObject jsonObject = new JSONObject();

        try {
            // Gives a body such as {"Parameters":["RoomTemp","FloorTemp",...,"RadioLinkQuality"]}.
            jsonObject.putOpt("Parameters", new JSONArray(getParameterNames()));
        }
        catch (JSONException e){
            Logger.debug("Failed to make json string");
            return;
        }

        json = jsonObject.toString();
        
        req.setBody(json);
        Logger.debug("GetZoneParametersRequest: setting body: " + json);

		super.execute(req);
	}
	
	@Override
	protected boolean onResponseReceived(HttpResponse resp) {
        Logger.debug("onResponseReceived GetZoneParametersResp called: " + resp);
		
		if(NetUtils.isSuccessful(resp)){
			resp.setParsedData(GetZoneParametersResp.fromJson(NetUtils.readString(resp.getBodyStream())));
		}
        else if(resp.getErrorStream() != null){
			resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
		}
        else {
			// With no error stream, the body stream is still read and parsed as a
			// GetZoneParametersResp, so the outcome rests on what hasParameters reports for it in
			// onPostExecute.
			resp.setParsedData(GetZoneParametersResp.fromJson(NetUtils.readString(resp.getBodyStream())));
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(HttpResponse result) {
		super.onPostExecute(result);

        Logger.debug("onPostExecute called: " + result);
		
		// Success is judged by content: the parsed object must be a GetZoneParametersResp whose
		// hasParameters is true. Any other parsed object, including an ErrorResp, is turned into
		// an ErrorResp by toErrorResp and passed to onError.
		if(callback != null){

			// Pass the result to the callback
			if (NetUtils.isNetworkFailure(result)) callback.onError(new ErrorResp("Unknown error"));
			else if(NetUtils.isSameClass(result.getParsedData(), GetZoneParametersResp.class) && result.getParsedData() != null &&
                    ((GetZoneParametersResp)result.getParsedData()).hasParameters()) {

                Logger.debug("GetZoneParameters result : " + result.getParsedData());

                callback.onSuccess((GetZoneParametersResp) result.getParsedData());

            }
			else callback.onError(toErrorResp(result.getParsedData()));

		}

	}

	public interface ZoneParametersCallback {

		void onSuccess(GetZoneParametersResp response);
		void onError(ErrorResp error);
		
	}
	
	
}
