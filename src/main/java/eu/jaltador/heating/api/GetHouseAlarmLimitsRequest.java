/*
 * Requests a controller's alarm limits with a GET on /controllers/{serial}/limits, naming the
 * wanted limits in a JSON body, and reports the parsed result to a listener. getHouseAlarmLimits
 * fills the path, attaches the session token, stores the listener, builds the body from
 * getAlarmLimitNames and sends. onResponseReceived stores a parsed GetHouseAlarmLimitsResp, an
 * ErrorResp or an ERROR_REQUEST_FAILED fallback on the response, and onPostExecute turns it into
 * onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetHouseAlarmLimitsResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetHouseAlarmLimitsRequest extends BaseRequest {

    ////////////////////////////////////
    // Inner classes
    ////////////////////////////////////
    public interface GetHouseAlarmLimitsListener {
        void onSuccess(GetHouseAlarmLimitsResp data);
        void onError(ErrorResp data);
    }

    ////////////////////////////////////
    // Members
    ////////////////////////////////////
    private GetHouseAlarmLimitsListener callback;

    /**
     * Filled with the controller serial: "SN1" gives /controllers/SN1/limits.
     */
    private String pathTemplate = "/controllers/%1$s/limits";

    ////////////////////////////////////
    // Constructor
    ////////////////////////////////////
    public GetHouseAlarmLimitsRequest(Context context) {
        super(context);
    }

    /**
     * @return ArrayList with the alarm names that are sent in the request body
     */
    public ArrayList<String> getAlarmLimitNames() {
        // A new list is built on each call, so a caller that changes the returned list does not
        // alter later request bodies.
        ArrayList<String> limitNames = new ArrayList<>();

        limitNames.add("AlarmLowOutdoorTemp");
        limitNames.add("AlarmHighOutdoorTemp");
        limitNames.add("AlarmSystemError");

        return limitNames;
    }


    ////////////////////////////////////
    // Public methods
    ////////////////////////////////////
    public void setCallback(GetHouseAlarmLimitsListener callback) {
        this.callback = callback;
    }

    public void getHouseAlarmLimits(String controllerSerial, GetHouseAlarmLimitsListener callback) {
        String pathToAdd = String.format(this.pathTemplate, controllerSerial);
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + pathToAdd);
        request.setMethod("GET");
        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
        // The listener is stored before the body is built, so a JSON failure below leaves it set
        // but never called.
        setCallback(callback);


        JSONObject json = new JSONObject();
        try {
            // With the three names above the body is
            // {"AlarmLimits":["AlarmLowOutdoorTemp","AlarmHighOutdoorTemp","AlarmSystemError"]}.
            json.putOpt("AlarmLimits", new JSONArray(getAlarmLimitNames()));
        }
        catch (JSONException e) {
            Logger.error("Failed to make json string", e);
            // Returning here skips sendRequest, so no request is made.
            return;
        }

        // The body is attached to the GET request as JSON text, and the same string is logged
        // right after.
        request.setBody(json.toString());
        Logger.debug("GetHouseAlarmLimits setting body: " + json.toString());

        sendRequest(request);
    }


    ////////////////////////////////////
    // Base class overrides
    ////////////////////////////////////
    @Override
    protected boolean onResponseReceived(HttpResponse response) {
        Logger.debug("onResponseReceiver GetHouseAlarmLimits: " + response);

        if(NetUtils.isSuccessful(response)) {
            final String responseData = NetUtils.readString(response.getBodyStream());
            GetHouseAlarmLimitsResp parsedData = GetHouseAlarmLimitsResp.fromJson(responseData);
            response.setParsedData(parsedData);

        }
        else if(response.getErrorStream() != null) {
            final String responseData = NetUtils.readString(response.getErrorStream());
            ErrorResp parsedData = ErrorResp.fromJson(responseData);
            response.setParsedData(parsedData);

        }
        else {
            // Used for a failed reply with no error stream; it has the expected class, so the
            // status check in onPostExecute decides its route.
            GetHouseAlarmLimitsResp parsedData = new GetHouseAlarmLimitsResp(BaseErrorResp.ERROR_REQUEST_FAILED, "");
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
                // A network failure gets a generic ErrorResp, whatever was parsed.
                callback.onError(new ErrorResp("Unknown error"));
            } else {
                // Success needs a non-null GetHouseAlarmLimitsResp and status exactly 200; every
                // other case, including a parsed ErrorResp, goes through toErrorResp to onError.
                if (!NetUtils.isSameClass(response.getParsedData(),GetHouseAlarmLimitsResp.class) || response.getParsedData() == null ||
                        response.getStatusCode() != 200) {
                    callback.onError(toErrorResp(response.getParsedData()));

                } else {
                    callback.onSuccess(((GetHouseAlarmLimitsResp) response.getParsedData()));

                }
            }
        }

    }
}
