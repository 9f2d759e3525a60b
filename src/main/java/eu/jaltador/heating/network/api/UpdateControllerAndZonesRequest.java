/*
 * Sends a PUT whose JSON body holds a controller name and, optionally, an array of zone number and
 * name pairs. It reports the parsed ControllerUpdatedResponse or an ErrorResp to a listener.
 * update sets the session header and listener, builds the body and starts the call with
 * executeAsync. onResponseReceived parses the reply according to its outcome, and onPostExecute
 * picks onSuccess or onError. The listener field is the only state that links the call to its
 * reply.
 */
package eu.jaltador.heating.network.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.BaseRequest;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ControllerUpdatedResponse;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renames a controller and, when zones are given, its zones.
 */
public class UpdateControllerAndZonesRequest extends BaseRequest {

    public interface UpdateControllerAndZonesListener {
        void onSuccess(ControllerUpdatedResponse response);
        void onError(ErrorResp errorResponse);
    }

    /**
     * Filled with the controller id by String.format; for example, "C7" gives "/controllers/C7".
     */
    private String pathTemplate = "/controllers/%1$s";
    private UpdateControllerAndZonesListener listener;

    public UpdateControllerAndZonesRequest(Context context) {
        super(context);
    }

    public void setListener(UpdateControllerAndZonesListener listener) {
        this.listener = listener;
    }

    /**
     * A null zones list sends the controller name alone.
     */
    public void update(String controllerId, Controller controller, ArrayList<Zone> zones, UpdateControllerAndZonesListener listener) {
        HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + String.format(pathTemplate, controllerId));
        request.setMethod("PUT");
        request.setFollowRedirects(false);
        addSessionHeader(SharedPrefsHelper.getSessionToken(context), request);
        // The listener is set before the body is built. If building fails, the listener stays set
        // but is never called, because nothing is sent.
        setListener(listener);

        JSONObject bodyJson = new JSONObject();
        try {
            // putOpt leaves out a null name instead of writing a JSON null.
            bodyJson.putOpt("name", controller.getName());
            // A null list omits the zones key entirely, while an empty list sends "zones": [], so
            // the two give different bodies.
            if (zones != null) {
                JSONArray zonesJson = new JSONArray();
                for (Zone zone : zones) {
                    JSONObject zoneJson = new JSONObject();
                    // Each zone becomes one object with ZoneNumber and name. For example, zone 2
                    // named "Hall" gives {"ZoneNumber":2,"name":"Hall"}, though JSONObject does
                    // not fix the key order in the string.
                    zoneJson.putOpt("ZoneNumber", zone.getZoneNumber());
                    zoneJson.putOpt("name", zone.getName());
                    zonesJson.put(zoneJson);
                }
                bodyJson.putOpt("zones", zonesJson);
            }
        } catch (JSONException ex) {
            // Returns without sending, so the listener gets no call for this update.
            Logger.debug("Failed to make json string");
            return;
        }
        request.setBody(bodyJson.toString());
        Logger.debug("UpdateControllerAndZonesRequest: setting body: " + bodyJson.toString());
        executeAsync(request);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse result) throws IOException {
        super.onResponseReceived(result);
        Logger.debug("onResponseReceived()");
        if (NetUtils.isSuccessful(result)) {
            // On success the body is parsed into a ControllerUpdatedResponse, which is what
            // onSuccess receives.
            result.setParsedData(ControllerUpdatedResponse.fromJson(NetUtils.readString(result.getBodyStream())));
        }
        else if (result.getErrorStream() != null) {
            result.setParsedData(ErrorResp.fromJson(NetUtils.readString(result.getErrorStream())));
        }
        else {
            // With neither a body nor an error stream, an error-coded ControllerUpdatedResponse is
            // built. It has the success class, so only the status check in onPostExecute keeps it
            // from onSuccess.
            result.setParsedData(new ControllerUpdatedResponse(BaseErrorResp.ERROR_REQUEST_FAILED, "Server replied with an empty response"));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);
        Logger.debug("onPostExecute called: " + result);
        if (listener != null) {
            if (NetUtils.isNetworkFailure(result)) {
                listener.onError(new ErrorResp("Unknown error"));
            }
            else if (NetUtils.isSameClass(result.getParsedData(), ControllerUpdatedResponse.class) &&
                    result.getStatusCode() == 200) {
                // Reached only with the ControllerUpdatedResponse class and a status of exactly
                // 200.
                listener.onSuccess((ControllerUpdatedResponse) result.getParsedData());
            }
            else {
                // toErrorResp turns both ErrorResp data and error-coded responses into the
                // ErrorResp the listener receives.
                listener.onError(toErrorResp(result.getParsedData()));
            }
        }
    }
}
