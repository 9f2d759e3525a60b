/*
 * Loads the current user's record with a GET on /users/me, authorised by the stored session token,
 * and reports it to a listener. onResponseReceived stores the parsed body, a parsed error or a
 * failed-request fallback on the response. onPostExecute then calls onSuccess or onError based on
 * that object and NetUtils.isSuccessful.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetCurrentUserResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

public class GetCurrentUserRequest extends BaseRequest {
    private GetCurrentUserListener callback;

    public GetCurrentUserRequest(Context context) {
        super(context);
    }

    public interface GetCurrentUserListener {
        void onSuccess(GetCurrentUserResp data);
        void onError(ErrorResp data);
    }

    public void getCurrentUser(GetCurrentUserListener callback) {
        final String url = AppConfig.apiBaseUrl + "/users/me";

        HttpRequest request = new HttpRequest(url);

        request.setMethod("GET");
        // The session token is read from shared preferences on each call, so a token saved after
        // construction is still used.
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
        // Set before sendRequest so the hooks see this call's listener; null means the result is
        // parsed but not delivered.
        setCallback(callback);

        sendRequest(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse response) throws IOException {
        super.onResponseReceived(response);

        Logger.debug("GetCurrentUser onResponseReceived");
        if(NetUtils.isSuccessful(response)) {
            final String responseData = NetUtils.readString(response.getBodyStream());
            GetCurrentUserResp parsedData = GetCurrentUserResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else if(response.getErrorStream() != null) {
            String responseData = NetUtils.readString(response.getErrorStream());
            ErrorResp parsedData = ErrorResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else {
            // For a failed reply without an error stream, a GetCurrentUserResp carrying
            // ERROR_REQUEST_FAILED and an empty message is stored. It has the expected class, so
            // onPostExecute's isSuccessful check is what routes it to onError.
            GetCurrentUserResp parsedData = new GetCurrentUserResp(BaseErrorResp.ERROR_REQUEST_FAILED, "");
            response.setParsedData(parsedData);
        }

        return true;
    }

    public void setCallback(GetCurrentUserListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);

        Logger.debug("onPostExecute");
        if(callback != null) {
            if (NetUtils.isNetworkFailure(response)) {
                // A network failure yields a generic "Unknown error" without looking at the parsed
                // data.
                callback.onError(new ErrorResp("Unknown error"));
            } else {

                // Only a 2xx reply with a body succeeds; the fallback above goes to onError.
                if (!NetUtils.isSameClass(response.getParsedData(), GetCurrentUserResp.class) ||
                        response.getParsedData() == null || !NetUtils.isSuccessful(response)) {
                    callback.onError(toErrorResp(response.getParsedData()));

                } else {
                    callback.onSuccess(((GetCurrentUserResp) response.getParsedData()));

                }
            }
        }

    }
}
