/*
 * Reply listing relays, which Gson reads from a "relays" array into a list.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.Relay;

import java.util.List;

public class GetRelaysResponse extends BaseErrorResp {

    /**
     * Declared as a List, so Gson supplies its own list implementation.
     */
    private List<Relay> relays;
    private String tag;

    public GetRelaysResponse(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * Null or empty text gives code 1000 and the empty-response message, and getRelays then
     * returns null.
     */
    public static GetRelaysResponse fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        GetRelaysResponse resp = gson.fromJson(json, GetRelaysResponse.class);
        if (resp == null) {
            resp = new GetRelaysResponse(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public List<Relay> getRelays() {
        return relays;
    }
}
