/*
 * Sends one group of controller-wide settings as a PUT to that controller's params path, signed
 * with the stored session token, and reports the result to a listener. send chooses which fields
 * go into the "Parameters" object by group number, builds the JSON body and starts the request
 * with executeAsync. onResponseReceived parses the reply, and onPostExecute chooses between
 * onSuccess and onError. The listener field carries the callback target from send to
 * onPostExecute.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SetSystemParametersResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetSystemParametersRequest extends BaseRequest {

    /**
     * Filled by String.format with the controller id as argument 1; for id "c7" the path is
     * "/controllers/c7/params", which is appended to AppConfig.apiBaseUrl.
     */
    private String pathTemplate = "/controllers/%1$s/params";

	/**
	 * Set by send before the request starts; onPostExecute notifies nobody while it is null.
	 */
	private SetSystemParametersListener listener;

	public SetSystemParametersRequest(Context context) {
		super(context);
	}

    // Setters
	public void setListener(SetSystemParametersListener listener){
		this.listener = listener;
	}

    public void send (String controllerId, int parameterGroup, SystemParameters systemParameters, SetSystemParametersListener listener) {
		HttpRequest setSystemParametersRequest = new HttpRequest(AppConfig.apiBaseUrl + String.format(pathTemplate,controllerId));
		setSystemParametersRequest.setMethod("PUT");
		setSystemParametersRequest.setFollowRedirects(false);
		// The token is read from SharedPrefsHelper when send is called, so the value stored at
		// that moment is the one that goes out.
		addSessionHeader(SharedPrefsHelper.getSessionToken(context), setSystemParametersRequest);
		setListener(listener);

		JSONObject bodyJson = new JSONObject();
		try {
            JSONObject params = new JSONObject();
            // Only groups 0 and 3 add fields; any other group number leaves params empty, so the
            // body becomes {"Parameters":{}}. putOpt skips null values, so a getter that returns
            // null leaves its key out of the body.
            switch (parameterGroup) {
                case 0:
                    params.putOpt("CuTimezone", systemParameters.getCuTimezone());
                    params.putOpt(SystemParameters.KEY_GLOBAL_ECO_ACTIVE, systemParameters.getGlobalEcoActive());
                    break;
                case 3:
                    params.putOpt("OutputRelay1Mode", systemParameters.getOutputRelay1Mode());
                    params.putOpt("OutputRelay2Mode", systemParameters.getOutputRelay2Mode());
                    params.putOpt("OutputRelay3Mode", systemParameters.getOutputRelay3Mode());
                    params.putOpt("OutdoorTempTreshholdRelay1TempMode", systemParameters.getOutdoorTempTreshholdRelay1TempMode());
                    params.putOpt("OutdoorTempTreshholdRelay2TempMode", systemParameters.getOutdoorTempTreshholdRelay2TempMode());
                    params.putOpt("OutdoorTempTreshholdRelay3TempMode", systemParameters.getOutdoorTempTreshholdRelay3TempMode());
                    break;
                default:
                    break;
            }
			bodyJson.putOpt("Parameters", params);
		} catch (JSONException ex) {
			Logger.debug("Failed to make json string");
			// The listener is already stored at this point, but because executeAsync is skipped it
			// never gets a callback for this call.
			return;
		}

		setSystemParametersRequest.setBody(bodyJson.toString());
		Logger.debug("SetSystemParametersRequest: setting body: " + bodyJson.toString());
		executeAsync(setSystemParametersRequest);
	}

	@Override
	protected boolean onResponseReceived(HttpResponse result) throws IOException {
		super.onResponseReceived(result);
		Logger.debug("onResponseReceived()");
		// The parsed object is a SetSystemParametersResp from a success body, or an ErrorResp from
		// an error body. When the server gave no error stream, it is a SetSystemParametersResp
		// carrying ERROR_REQUEST_FAILED.
		if (NetUtils.isSuccessful(result)) {
			result.setParsedData(
					SetSystemParametersResp.fromJson(NetUtils.readString(result.getBodyStream())));
		}
		else if (result.getErrorStream() != null) {
			result.setParsedData(
					ErrorResp.fromJson(NetUtils.readString(result.getErrorStream())));
		}
		else {
			result.setParsedData(new SetSystemParametersResp(
					BaseErrorResp.ERROR_REQUEST_FAILED, ""));
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(HttpResponse result) {
		super.onPostExecute(result);
		Logger.debug("onPostExecute called: " + result);
		if (listener != null) {
			// A network failure maps to a generic ErrorResp first. Success then needs a non-null
			// SetSystemParametersResp and a status of exactly 200. Any other status, such as 204,
			// goes to onError with the parsed object passed through toErrorResp.
			if (NetUtils.isNetworkFailure(result)) {
				listener.onError(new ErrorResp("Unknown error"));
			}
			else if (NetUtils.isSameClass(result.getParsedData(), SetSystemParametersResp.class) &&
					result.getParsedData() != null && result.getStatusCode() == 200) {
				listener.onSuccess((SetSystemParametersResp)result.getParsedData());
			}
			else {
				listener.onError(toErrorResp(result.getParsedData()));
			}
		}
	}

	public interface SetSystemParametersListener {
		void onSuccess(SetSystemParametersResp response);
		void onError(ErrorResp errorResponse);
	}

}
