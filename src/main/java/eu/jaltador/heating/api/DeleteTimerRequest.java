/*
 * Deletes one zone timer on a controller through the API and reports the outcome to a listener.
 * deleteTimer builds and sends a DELETE request carrying the stored session token.
 * onResponseReceived turns the body or error stream into the response's parsed data, and
 * onPostExecute reads that data to pick onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.DeleteTimerResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

public class DeleteTimerRequest extends BaseRequest {

    private DeleteTimerListener callback;

    /**
     * Arguments go in as serial, zone relay, then timer name: deleteTimer("t1", "SN1", "2") yields
     * /controllers/SN1/zones/2/timers/t1.
     */
    private String pathTemplate = "/controllers/%1$s/zones/%2$s/timers/%3$s";

    public DeleteTimerRequest(Context context) {
        super(context);
    }

    public interface DeleteTimerListener {
        void onSuccess(DeleteTimerResp data);
        void onError(ErrorResp data);
    }

    public void setCallback(DeleteTimerListener callback) {
        this.callback = callback;
    }

    public void deleteTimer(String timerName, String controllerSerial, String zoneRelay, DeleteTimerListener callback) {
        String timerURL = String.format(pathTemplate, controllerSerial, zoneRelay, timerName);
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + timerURL);
        request.setMethod("DELETE");
        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
        // The listener is stored before sending so onPostExecute finds it; reusing this object for
        // another call replaces the listener.
        setCallback(callback);
        sendRequest(request);
    }


    @Override
    protected boolean onResponseReceived(HttpResponse response) throws IOException {
        super.onResponseReceived(response);


        Logger.debug("onResponseReceived()");
        if(NetUtils.isSuccessful(response)) {
            String responseData = NetUtils.readString(response.getBodyStream());
            DeleteTimerResp parsedData = DeleteTimerResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else if(response.getErrorStream() != null) {
            String responseData = NetUtils.readString(response.getErrorStream());
            ErrorResp parsedData = ErrorResp.fromJson(responseData);
            response.setParsedData(parsedData);
        }
        else {
            // With no body and no error stream, a DeleteTimerResp flagged ERROR_REQUEST_FAILED is
            // stored, so in onPostExecute it passes the class and null checks and the status test
            // decides.
            DeleteTimerResp parsedData = new DeleteTimerResp(BaseErrorResp.ERROR_REQUEST_FAILED, "");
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
                callback.onError(new ErrorResp("Unknown error"));
            } else {

                // Success needs parsed data of class DeleteTimerResp, non-null, with status
                // exactly 200; anything else, such as an ErrorResp from the error stream, goes
                // through toErrorResp to onError.
                if (!NetUtils.isSameClass(response.getParsedData(), DeleteTimerResp.class) ||
                        response.getParsedData() == null ||
                        response.getStatusCode() != 200) {
                    callback.onError(toErrorResp(response.getParsedData()));

                } else {
                    callback.onSuccess(((DeleteTimerResp) response.getParsedData()));

                }
            }
        }

    }
}
