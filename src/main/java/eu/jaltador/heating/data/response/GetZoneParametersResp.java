/*
 * Reply holding the parameters of one zone, which Gson reads from a "Parameters" key, along with a
 * zone number and a caller-set tag.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.Parameters;

public class GetZoneParametersResp extends BaseErrorResp {

    private static final long serialVersionUID = 2352466133558825080L;

    /**
     * The field shares its name with its type Parameters, matching the capitalised JSON key.
     */
    private Parameters Parameters;

    private String tag;

    private final String ZoneNumber;

    public GetZoneParametersResp(String zoneNumber, int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
        ZoneNumber = zoneNumber;
    }

    /**
     * Null or empty text yields code 1000 and the empty-response message.
     */
    public static GetZoneParametersResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        GetZoneParametersResp resp = gson.fromJson(json, GetZoneParametersResp.class);
        if (resp == null) {
            resp = new GetZoneParametersResp(null, ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public Parameters getParameters() {
        return Parameters;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Tells whether the reply carried parameters; it is false for the fallback built by fromJson.
     */
    public boolean hasParameters() {
        return Parameters != null;
    }

    public String getTag() {
        return tag;
    }
}
