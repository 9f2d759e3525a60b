/*
 * Fetches the zone list of one controller with a GET on /controllers/{serial}/zones and passes the
 * parsed result to a listener. getActiveZoneBasicInfo fills the path template, attaches the
 * session token, stores the listener and sends. onResponseReceived stores a
 * GetActiveZoneBasicInfoResp, an ErrorResp or an ERROR_REQUEST_FAILED fallback as the response's
 * parsed data. onPostExecute reads it back and calls one listener method, provided a listener is
 * set.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetActiveZoneBasicInfoResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

public class GetActiveZoneBasicInfoRequest extends BaseRequest {

    ////////////////////////////////////
    // Inner classes
    ////////////////////////////////////
    public interface GetActiveZoneBasicInfoListener {
        void onSuccess(GetActiveZoneBasicInfoResp data);
        void onError(ErrorResp data);
    }

    ////////////////////////////////////
    // Members
    ////////////////////////////////////
    private GetActiveZoneBasicInfoListener callback;

    /**
     * Only %1$s is filled: for serial "SN1" the path is /controllers/SN1/zones.
     */
    private String pathTemplate = "/controllers/%1$s/zones";

    ////////////////////////////////////
    // Constructor
    ////////////////////////////////////
    public GetActiveZoneBasicInfoRequest(Context context) {
        super(context);
    }


    ////////////////////////////////////
    // Public methods
    ////////////////////////////////////
    public void setCallback(GetActiveZoneBasicInfoListener callback) {
        this.callback = callback;
    }



    public void getActiveZoneBasicInfo(String controllerSerial, GetActiveZoneBasicInfoListener callback) {
        String pathToAdd = String.format(pathTemplate, controllerSerial);
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + pathToAdd);
        request.setMethod("GET");
        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
        // The listener must be in place before sendRequest, since onPostExecute reads this field
        // and does nothing when it is null.
        setCallback(callback);
        sendRequest(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse response) throws IOException {
        super.onResponseReceived(response);

        Logger.debug("onResponseReceived called: " + response);
        // Which stream is read depends on the outcome: the body stream on success, otherwise the
        // error stream when one exists.
        if(NetUtils.isSuccessful(response)) {
            String responseData = NetUtils.readString(response.getBodyStream());
            GetActiveZoneBasicInfoResp parsedData = GetActiveZoneBasicInfoResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else if(response.getErrorStream() != null) {
            String responseData = NetUtils.readString(response.getErrorStream());
            ErrorResp parsedData = ErrorResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else {
            // Used when neither stream is available: a GetActiveZoneBasicInfoResp carrying
            // ERROR_REQUEST_FAILED and an empty message.
            GetActiveZoneBasicInfoResp parsedData = new GetActiveZoneBasicInfoResp(BaseErrorResp.ERROR_REQUEST_FAILED, "");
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
                // A network failure reports a generic ErrorResp and ignores the parsed data.
                callback.onError(new ErrorResp("Unknown error"));
            } else {

                // Only a 2xx reply with a body succeeds; the fallback above goes to onError.
                if (!NetUtils.isSameClass(response.getParsedData(),GetActiveZoneBasicInfoResp.class) || response.getParsedData() == null || !NetUtils.isSuccessful(response)) {
                    // toErrorResp receives whatever was parsed, either an ErrorResp from the error
                    // stream or the failed-request GetActiveZoneBasicInfoResp.
                    callback.onError(toErrorResp(response.getParsedData()));

                } else {
                    callback.onSuccess(((GetActiveZoneBasicInfoResp) response.getParsedData()));

                }
            }
        }

    }

}
