/*
 * Creates or updates one zone timer on the API, sending its start time, end time and weekdays as
 * JSON with the stored session token, and reports the result to a listener. send chooses the URL
 * and method from the timer's index, builds the body and starts the request through executeAsync.
 * onResponseReceived parses the reply into a SetTimerResp or ErrorResp, and onPostExecute routes
 * it to onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;
import android.text.TextUtils;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.ZoneTimer;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SetTimerResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetTimerRequest extends BaseRequest {
	/**
	 * Path used for creating timers; %1$s is the controller id and %2$s the zone id.
	 */
	private String timersPath = "/controllers/%1$s/zones/%2$s/timers";
	/**
	 * Path for one existing timer; the index fills %3$s. For example, controller "c1", zone "z2"
	 * and index "4" give "/controllers/c1/zones/z2/timers/4".
	 */
	private String timerPath = "/controllers/%1$s/zones/%2$s/timers/%3$s";

    private SetTimerListener listener;
	
	public SetTimerRequest(Context context) {
		super(context);
	}

    // Setters
	public void setListener(SetTimerListener listener) {
		this.listener = listener;
	}

    public void send (String controllerId, String zoneId, ZoneTimer timer, SetTimerListener listener) {
		// a timer without an index is new and gets created, otherwise it is updated
		HttpRequest setTimerTask = new HttpRequest(AppConfig.apiBaseUrl +
				(TextUtils.isEmpty(timer.getIndex()) ? String.format(timersPath,controllerId,zoneId) : String.format(timerPath,controllerId, zoneId, timer.getIndex())));
		// This uses the same isEmpty test as the URL choice: a null or empty index gives POST to
		// the collection path, and any other index gives PUT to the indexed path. The two tests
		// have to change together.
		setTimerTask.setMethod(TextUtils.isEmpty(timer.getIndex()) ? "POST" : "PUT");
		setTimerTask.setFollowRedirects(false);
		addSessionHeader(SharedPrefsHelper.getSessionToken(context), setTimerTask);
		setListener(listener);

		JSONObject bodyJson = new JSONObject();
		try {
            // The weekday value is turned into a JSONArray inside the try, so a value the
            // JSONArray constructor rejects with JSONException ends send without a request.
            JSONArray weekday = new JSONArray(timer.getWeekday());
			bodyJson.putOpt("StartTime", timer.getStartTime());
			bodyJson.putOpt("EndTime", timer.getEndTime());
			bodyJson.putOpt("Weekday", weekday);
		} catch (JSONException ex) {
			Logger.debug("Failed to make JSON string");
			return;
		}

		setTimerTask.setBody(bodyJson.toString());
		Logger.debug("SetTimerRequest: setting body: " + bodyJson.toString());
		executeAsync(setTimerTask);
	}

	@Override
	protected boolean onResponseReceived(HttpResponse result) throws IOException {
		super.onResponseReceived(result);
		Logger.debug("onResponseReceived()");
		if (NetUtils.isSuccessful(result)) {
			result.setParsedData(
					SetTimerResp.fromJson(NetUtils.readString(result.getBodyStream())));
		}
		else if (result.getErrorStream() != null) {
			result.setParsedData(
					ErrorResp.fromJson(NetUtils.readString(result.getErrorStream())));
		}
		else {
			// When the server sends no error stream, the reply becomes a SetTimerResp whose first
			// argument is null, with code ERROR_REQUEST_FAILED.
			result.setParsedData(new SetTimerResp(null,
					BaseErrorResp.ERROR_REQUEST_FAILED, ""));
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(HttpResponse result) {
		super.onPostExecute(result);
		Logger.debug("onPostExecute called: " + result);
		if (listener != null) {
			// A network failure gives a generic ErrorResp. Success needs a non-null SetTimerResp
			// and status exactly 200. Any other status, including 201, goes to onError through
			// toErrorResp.
			if (NetUtils.isNetworkFailure(result)) {
				listener.onError(new ErrorResp("Unknown error"));
			}
			else if (NetUtils.isSameClass(result.getParsedData(), SetTimerResp.class) &&
					result.getParsedData() != null && result.getStatusCode() == 200) {
				listener.onSuccess((SetTimerResp)result.getParsedData());
			}
			else {
				listener.onError(toErrorResp(result.getParsedData()));
			}
		}
	}

	public interface SetTimerListener {
		void onSuccess(SetTimerResp response);
		void onError(ErrorResp errorResponse);
	}
	
}
