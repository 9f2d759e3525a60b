/*
 * Loads all timers of one zone on a controller with a GET and passes the parsed list to a
 * listener. getAllZoneTimers builds the path, attaches the session token, stores the listener and
 * sends. onResponseReceived stores a parsed GetAllZoneTimersResp, an ErrorResp or a failed-request
 * fallback on the response, and onPostExecute reads it back to choose onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetAllZoneTimersResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

public class GetAllZoneTimersRequest extends BaseRequest {

    ////////////////////////////////////
    // Inner classes
    ////////////////////////////////////
    public interface GetAllZoneTimersListener {
        void onSuccess(GetAllZoneTimersResp data);
        void onError(ErrorResp data);
    }

    ////////////////////////////////////
    // Members
    ////////////////////////////////////
    private GetAllZoneTimersListener callback;


    ////////////////////////////////////
    // Constructor
    ////////////////////////////////////
    public GetAllZoneTimersRequest(Context context) {
        super(context);
    }


    ////////////////////////////////////
    // Public methods
    ////////////////////////////////////
    public void setCallback(GetAllZoneTimersListener callback) {
        this.callback = callback;
    }



    /**
     * The zone id comes first in the parameters but second in the path.
     */
    public void getAllZoneTimers(String zoneRelayId, String serialId, GetAllZoneTimersListener callback) {
        String timerURL = "/controllers/" + "%1$s" + "/zones/" + "%2$s" + "/timers";
        // Arguments are put in place by index: getAllZoneTimers("3", "SN1", l) gives
        // /controllers/SN1/zones/3/timers.
        timerURL = String.format(timerURL, serialId, zoneRelayId);
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + timerURL);
        request.setMethod("GET");
        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
        // Must come before sendRequest because onPostExecute only notifies when this field is
        // non-null.
        setCallback(callback);
        sendRequest(request);
    }

    ////////////////////////////////////
    // Base class overrides
    ////////////////////////////////////
    @Override
    protected boolean onResponseReceived(HttpResponse response) {
        Logger.debug("onResponseReceiver GetAllZoneTimers: " + response);

        if(NetUtils.isSuccessful(response)) {
            String responseData = NetUtils.readString(response.getBodyStream());
            GetAllZoneTimersResp parsedData = GetAllZoneTimersResp.fromJson(responseData);
            response.setParsedData(parsedData);

        }
        else if(response.getErrorStream() != null) {
            String responseData = NetUtils.readString(response.getErrorStream());
            ErrorResp parsedData = ErrorResp.fromJson(responseData);
            response.setParsedData(parsedData);

        }
        else {
            // For a failed reply with no error stream, the three-argument constructor is given
            // null first, together with ERROR_REQUEST_FAILED and an empty message.
            GetAllZoneTimersResp parsedData = new GetAllZoneTimersResp(null, BaseErrorResp.ERROR_REQUEST_FAILED, "");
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
                // Network failures report a generic "Unknown error" regardless of parsed data.
                callback.onError(new ErrorResp("Unknown error"));
            } else {

                // Success needs class GetAllZoneTimersResp, non-null data and status 200. An
                // ErrorResp from the error stream fails on class, while the fallback object is
                // decided by the status.
                if (!NetUtils.isSameClass(response.getParsedData(), GetAllZoneTimersResp.class) ||
                        response.getParsedData() == null ||
                        response.getStatusCode() != 200) {
                    callback.onError(toErrorResp(response.getParsedData()));

                } else {
                    callback.onSuccess(((GetAllZoneTimersResp) response.getParsedData()));

                }
            }
        }

    }
}
