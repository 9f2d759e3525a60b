/*
 * Deletes one global eco schedule of a controller through an authenticated DELETE.
 * deleteEcoSchedule fills the path, attaches the session token, keeps the listener and sends.
 * onResponseReceived stores a parsed DeleteEcoScheduleResp or ErrorResp on the response, and
 * onPostExecute turns that into one onSuccess or onError call.
 */
package eu.jaltador.heating.network.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.BaseRequest;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.DeleteEcoScheduleResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

/**
 * Deletes one global eco schedule (by its slot) of a controller.
 */
public class DeleteEcoScheduleRequest extends BaseRequest {

    public interface DeleteEcoScheduleListener {
        void onSuccess(DeleteEcoScheduleResp data);
        void onError(ErrorResp data);
    }

    private DeleteEcoScheduleListener callback;
    /**
     * Filled with the serial first and the schedule id second, the reverse of the method's
     * parameter order: deleteEcoSchedule("3", "ABC", l) targets
     * /controllers/ABC/global-eco-schedules/3.
     */
    private String pathTemplate = "/controllers/%1$s/global-eco-schedules/%2$s";

    public DeleteEcoScheduleRequest(Context context) {
        super(context);
    }

    public void setCallback(DeleteEcoScheduleListener callback) {
        this.callback = callback;
    }

    public void deleteEcoSchedule(String scheduleId, String controllerSerial, DeleteEcoScheduleListener callback) {
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + String.format(pathTemplate, controllerSerial, scheduleId));

        request.setMethod("DELETE");
        request.setFollowRedirects(false);
        applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
        // Stored before sending, so the reply reaches the listener of this call; a later call
        // replaces it.
        setCallback(callback);

        sendRequest(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse response) throws IOException {
        // The base class handles the response before the body is parsed here.
        super.onResponseReceived(response);

        Logger.debug("DeleteEcoSchedule onResponseReceived");
        if (NetUtils.isSuccessful(response)) {
            response.setParsedData(DeleteEcoScheduleResp.fromJson(NetUtils.readString(response.getBodyStream())));
        }
        else if (response.getErrorStream() != null) {
            response.setParsedData(ErrorResp.fromJson(NetUtils.readString(response.getErrorStream())));
        }
        else {
            // No body and no error stream gives a DeleteEcoScheduleResp marked
            // ERROR_REQUEST_FAILED with a fixed message.
            response.setParsedData(new DeleteEcoScheduleResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Server replied with an empty response"));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);

        Logger.debug("onPostExecute called: " + response);
        if (callback != null) {
            // Network failure is checked first; success needs the DeleteEcoScheduleResp type and
            // status 200, and everything else goes through toErrorResp.
            if (NetUtils.isNetworkFailure(response)) {
                callback.onError(new ErrorResp("Unknown error"));
            } else if (NetUtils.isSameClass(response.getParsedData(), DeleteEcoScheduleResp.class) &&
                    response.getStatusCode() == 200) {
                callback.onSuccess((DeleteEcoScheduleResp) response.getParsedData());
            } else {
                callback.onError(toErrorResp(response.getParsedData()));
            }
        }
    }
}
