/*
 * Asks the server for a fixed set of controller-wide settings, such as outdoor temperature, relay
 * modes and time zone, and reports the outcome through a SystemParametersCallback.
 * requestSystemParameters builds a POST to the controller's params path with the session header
 * and a JSON body naming the wanted parameters, stores the callback, then hands the request to
 * BaseRequest.execute. onResponseReceived stores a parsed object on the HttpResponse, and
 * onPostExecute reads it back with getParsedData to choose between onSuccess and onError. The
 * callback field is the only state linking the sending and receiving sides, so it must be set
 * before execute.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetSystemParametersResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get system parameters Request
 *
 */
public class GetSystemParametersRequest extends BaseRequest {

	/**
	 * Read only in onPostExecute; when it is null the result is logged but delivered to no one.
	 */
	private SystemParametersCallback callback;

	public GetSystemParametersRequest(Context context) {
		super(context);
	}

	/**
	 * Builds a new list on each call, so callers may change it freely; its order is the order of
	 * the JSON array sent in the body.
	 */
	public ArrayList<String> getParameterNames() {

        ArrayList<String> array = new ArrayList<String>();
        array.add("OutdoorTemp");
        array.add("GlobalEcoActive");
        array.add("OutputRelay1Mode");
        array.add("OutputRelay1Status");
        array.add("OutputRelay2Mode");
        array.add("OutputRelay2Status");
        array.add("OutputRelay3Mode");
        array.add("OutputRelay3Status");
        array.add("OutdoorTempTreshholdRelay1TempMode");
        array.add("OutdoorTempTreshholdRelay2TempMode");
        array.add("OutdoorTempTreshholdRelay3TempMode");
        array.add("UsedNetworkConnectionInterface");
        array.add("CuTimezone");
        array.add("AutomaticDaylightSavingsTime");

        return array;
    }

	public void setCallback(SystemParametersCallback callback) {
		this.callback = callback;
	}

	public void requestSystemParameters(String cid, SystemParametersCallback callback) {

		// cid fills the path, so "C1" gives "/controllers/C1/params" after the base URL.
		HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + String.format("/controllers/%1$s/params", cid));
		req.setMethod("POST");
		req.setFollowRedirects(false);
        String sessionString = SharedPrefsHelper.getSessionToken(context);
		addSessionHeader(sessionString, req);
		
		// Stored before the body is built, so if the JSON step fails and the method returns early,
		// this callback stays set but is never called.
		setCallback(callback);

        String json = null;

        JSONObject jsonObject = new JSONObject();

        try {
            // Gives a body of the form {"Parameters":["OutdoorTemp","GlobalEcoActive",...]}.
            jsonObject.putOpt("Parameters", new JSONArray(getParameterNames()));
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
		Logger.debug("onResponseReceived GetSystemParametersResp called: " + resp);

		if(NetUtils.isSuccessful(resp)){
			resp.setParsedData(GetSystemParametersResp.fromJson(NetUtils.readString(resp.getBodyStream())));
		}
        else if(resp.getErrorStream() != null){
			resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
		}
        else {
            // With no error stream, the failure is wrapped as a GetSystemParametersResp with code
            // 1000, which onPostExecute passes to onError.
            resp.setParsedData(new GetSystemParametersResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Server replied with an empty response"));
        }
		return true;
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		super.onPostExecute(result);

		Logger.debug("onPostExecute called: " + result);

		// A network failure is reported before anything else. Otherwise onSuccess needs a
		// GetSystemParametersResp and a reply that passes NetUtils.isSuccessful, so the
		// empty-reply object built above, though of the right type, still reaches onError.
		if(callback != null){

			// Pass the result to the callback
			if (NetUtils.isNetworkFailure(result)) callback.onError(new ErrorResp("Unknown error"));
			else if(NetUtils.isSameClass(result.getParsedData(), GetSystemParametersResp.class) && result.getParsedData() != null && NetUtils.isSuccessful(result)) {
                callback.onSuccess((GetSystemParametersResp) result.getParsedData());
            }
			else callback.onError(toErrorResp(result.getParsedData()));

		}
	}

	public interface SystemParametersCallback {

        void onSuccess(GetSystemParametersResp response);
		void onError(ErrorResp error);

	}

}
