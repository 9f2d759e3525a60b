/*
 * Reads a controller-update reply with Gson into an optional zone list and controller, alongside
 * the inherited status and message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.Zone;

import java.util.ArrayList;

public class ControllerUpdatedResponse extends BaseErrorResp {

    private static final long serialVersionUID = 1350790622224092694L;
    private ArrayList<Zone> zones;
    private Controller controller;

    public ControllerUpdatedResponse(int statusCode, String msg) {
        setMsg(msg);
        setStatusCode(statusCode);
    }

    /**
     * Gson returns null for null or empty text, and that case becomes a code-1000 empty-response
     * object; malformed JSON is not caught here, so its JsonSyntaxException reaches the caller.
     * The declared return type is Object.
     */
    public static Object fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        ControllerUpdatedResponse resp = gson.fromJson(json, ControllerUpdatedResponse.class);
        if (resp == null) {
            resp = new ControllerUpdatedResponse(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * True when at least one of zones or controller was present in the JSON.
     */
    public boolean hasData() {
        return zones != null || controller != null;
    }

    @Override
    public String toString() {
        return "ControllerUpdatedResponse{" +
                "controller=" + controller +
                ", zones=" + zones +
                '}';
    }
}
