/*
 * Fetches the relays of one controller with a GET on /controllers/{serial}/relays and reports the
 * result to a listener. getRelays builds the URL, attaches the session token, stores the listener
 * and sends. onResponseReceived stores the parsed reply on the response, and onPostExecute
 * inspects it to call onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetRelaysResponse;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

public class GetRelaysRequest extends BaseRequest {
    public interface GetRelaysListener {
        void onSuccess(GetRelaysResponse data);
        void onError(ErrorResp data);
    }

    private GetRelaysListener callback;

    public GetRelaysRequest(Context context) {
        super(context);
    }
    public void setCallback(GetRelaysListener callback) {
        this.callback = callback;
    }

    public void getRelays(String controllerSerial, GetRelaysListener callback) {
        String url = "/controllers/%1$s/relays";
        // For serial "SN1" the path becomes /controllers/SN1/relays, appended to
        // AppConfig.apiBaseUrl.
        url = String.format(url, controllerSerial);

        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + url);

        request.setMethod("GET");
        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
        // Set before sendRequest so onPostExecute finds this call's listener.
        setCallback(callback);

        sendRequest(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse response) {
        Logger.debug("onResponseReceived");

        if(NetUtils.isSuccessful(response)) {
            String responseData = NetUtils.readString(response.getBodyStream());
            GetRelaysResponse parsedData = GetRelaysResponse.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else if(response.getErrorStream() != null) {
            String responseData = NetUtils.readString(response.getErrorStream());
            ErrorResp parsedData = ErrorResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else {
            // With no success body and no error stream, a GetRelaysResponse with
            // ERROR_REQUEST_FAILED and an empty message is stored. onPostExecute then still finds
            // an object of the expected class and relies on the status code.
            GetRelaysResponse parsedData = new GetRelaysResponse(BaseErrorResp.ERROR_REQUEST_FAILED, "");
            response.setParsedData(parsedData);
        }



        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);

        Logger.debug("onPostExecute called: " + response);
        if(callback != null) {
            if (NetUtils.isNetworkFailure(response)) {
                // Network failures go straight to a generic ErrorResp.
                callback.onError(new ErrorResp("Unknown error"));
            } else {

                // onSuccess requires a non-null GetRelaysResponse and status exactly 200; an
                // ErrorResp from the error stream fails the class test and is converted by
                // toErrorResp.
                if (!NetUtils.isSameClass(response.getParsedData(), GetRelaysResponse.class) ||
                        response.getParsedData() == null ||
                        response.getStatusCode() != 200) {
                    callback.onError(toErrorResp(response.getParsedData()));

                } else {
                    callback.onSuccess(((GetRelaysResponse) response.getParsedData()));

                }
            }
        }

    }

}
