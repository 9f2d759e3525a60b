/*
 * Fetches a controller's global eco schedules and reports the outcome to one listener.
 * getEcoSchedules builds a GET for the controller serial, attaches the stored session token, keeps
 * the listener and sends. onResponseReceived then turns the reply into parsed data on the
 * response, and onPostExecute reads that data back to pick onSuccess or onError. The two hooks
 * share only the response object: the first sets its parsed data and the second consumes it.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetEcoScheduleResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

/**
 * GETs the global eco schedules of one controller.
 */
public class GetEcoSchedulesRequest extends BaseRequest {
    public interface GetEcoSchedulesListener {
        void onSuccess(GetEcoScheduleResp data);
        void onError(ErrorResp data);
    }

    /**
     * Holds the listener of the latest getEcoSchedules call; a later call on the same instance
     * replaces it.
     */
    private GetEcoSchedulesListener callback;

    public GetEcoSchedulesRequest(Context context) {
        super(context);
    }

    public void setCallback(GetEcoSchedulesListener callback) {
        this.callback = callback;
    }

    public void getEcoSchedules(String controllerSerial, GetEcoSchedulesListener callback) {
        // The serial fills the path as is, so "ABC" gives /controllers/ABC/global-eco-schedules
        // after the base URL.
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + String.format("/controllers/%1$s/global-eco-schedules", controllerSerial));

        request.setMethod("GET");
        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
        setCallback(callback);

        sendRequest(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse response) {
        Logger.debug("onResponseReceived GetEcoSchedules");
        if (NetUtils.isSuccessful(response)) {
            response.setParsedData(GetEcoScheduleResp.fromJson(NetUtils.readString(response.getBodyStream())));
        } else if (response.getErrorStream() != null) {
            response.setParsedData(ErrorResp.fromJson(NetUtils.readString(response.getErrorStream())));
        } else {
            // With neither a success body nor an error stream, a GetEcoScheduleResp carrying
            // ERROR_REQUEST_FAILED and an empty message is stored instead.
            response.setParsedData(new GetEcoScheduleResp(BaseErrorResp.ERROR_REQUEST_FAILED, ""));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);

        Logger.debug("onPostExecute called: " + response);
        if (callback != null) {
            // A network failure wins over any parsed data; otherwise success needs both the
            // GetEcoScheduleResp type and status 200, and that type with any other status still
            // goes to onError through toErrorResp.
            if (NetUtils.isNetworkFailure(response)) {
                callback.onError(new ErrorResp("Unknown error"));
            } else if (NetUtils.isSameClass(response.getParsedData(), GetEcoScheduleResp.class) && response.getStatusCode() == 200) {
                callback.onSuccess((GetEcoScheduleResp) response.getParsedData());
            } else {
                callback.onError(toErrorResp(response.getParsedData()));
            }
        }
    }
}
