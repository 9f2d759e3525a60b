/*
 * Sends an email and password as a JSON POST to the API's auth endpoint and passes the outcome to
 * a listener given by the caller. authenticate builds the request and starts it through
 * BaseRequest's executeAsync. onResponseReceived then turns the HTTP result into a parsed object,
 * and onPostExecute picks the listener callback from that object. The listener field is the only
 * state shared between sending and the callbacks, so it has to be set before the request runs.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.UserAuthenticatedResponse;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateUserRequest extends BaseRequest {

	/**
	 * Written by authenticate just before the request starts and read in onPostExecute; while it
	 * is null, replies are still parsed but no callback fires.
	 */
	private AuthenticateUserListener listener;

	public AuthenticateUserRequest(Context context) {
		super(context);
	}

	private void setListener(AuthenticateUserListener listener) {
		this.listener = listener;
	}

	public void authenticate(final String email, final String password, AuthenticateUserListener listener) {
		HttpRequest authUserTask = new HttpRequest(AppConfig.apiBaseUrl+"/auth");
		authUserTask.setMethod("POST");
		authUserTask.setFollowRedirects(false);
		// Only the default headers are added; unlike the controller requests in this package, no
		// session token header is set.
		addDefaultHeaders(authUserTask);
		JSONObject bodyJson = new JSONObject();
		try {
			bodyJson.putOpt("email", email);
			bodyJson.putOpt("password", password);
		} catch (JSONException ex) {
			Logger.debug("Failed to make json string");
			// Returning here skips both setListener and executeAsync, so nothing is sent and no
			// callback fires for this call.
			return;
		}

		authUserTask.setBody(bodyJson.toString());
		// the body holds the credentials, so it is not logged
		Logger.debug("AuthenticateUser body set");
		setListener(listener);
		executeAsync(authUserTask);
	}
	
	@Override
	protected boolean onResponseReceived(HttpResponse result) throws IOException {
		super.onResponseReceived(result);
		Logger.debug("onResponseReceived" + result);
		// The parsed object is a UserAuthenticatedResponse from a success body, or an ErrorResp
		// from an error body. When there is neither, a UserAuthenticatedResponse is built that
		// carries ERROR_REQUEST_FAILED.
		if (NetUtils.isSuccessful(result)) {
			result.setParsedData(
					UserAuthenticatedResponse.fromJson(NetUtils.readString(result.getBodyStream())));
		}
		else if (result.getErrorStream() != null) {
			result.setParsedData(ErrorResp.fromJson(NetUtils.readString(result.getErrorStream())));
		}
		else {
			result.setParsedData(new UserAuthenticatedResponse(BaseErrorResp.ERROR_REQUEST_FAILED, "Server replied with an empty response"));
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(HttpResponse result) {
		super.onPostExecute(result);
		Logger.debug("onPostExecute");
		Logger.debug("response: " + result.getParsedData());
		if (listener != null) {
			// A network failure is checked first and always yields a generic ErrorResp. After
			// that, success needs a non-null UserAuthenticatedResponse whose hasToken() is true.
			// An error body or a reply without a token goes to onError through toErrorResp.
			if (NetUtils.isNetworkFailure(result)) {
				Logger.debug("not parsable");
				listener.onError(new ErrorResp("Unknown error"));
			}
			else if (NetUtils.isSameClass(result.getParsedData(), UserAuthenticatedResponse.class) &&
					result.getParsedData() != null &&
					((UserAuthenticatedResponse)result.getParsedData()).hasToken()) {
				Logger.debug("has valid response");
				listener.onSuccess((UserAuthenticatedResponse)result.getParsedData());
			}
			else {
				Logger.debug("no valid response");
				listener.onError(toErrorResp(result.getParsedData()));
			}
		}
	}

	public interface AuthenticateUserListener {
		void onSuccess(UserAuthenticatedResponse authResponse);
		void onError(ErrorResp errorResponse);
	}
}
