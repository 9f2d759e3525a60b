/*
 * Reply listing active zones in basic form. Gson fills zones from a "zones" key, and tag and CID
 * come from matching keys or from the setters.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.Zone;

import java.util.ArrayList;

public class GetActiveZoneBasicInfoResp extends BaseErrorResp {

    private static final long serialVersionUID = -4790317801113167170L;

    /**
     * Package-private, unlike the other fields, and null when the JSON has no "zones" key.
     */
    ArrayList<Zone> zones;

    private String tag;
    private String CID;

    public GetActiveZoneBasicInfoResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * For null or empty text Gson yields null, which becomes code 1000 with the empty-response
     * message and no zones.
     */
    public static GetActiveZoneBasicInfoResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        GetActiveZoneBasicInfoResp resp = gson.fromJson(json, GetActiveZoneBasicInfoResp.class);
        if (resp == null) {
            resp = new GetActiveZoneBasicInfoResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public ArrayList<Zone> getZones() {
        return zones;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }

    @Override
    public String toString() {
        return "GetActiveZoneBasicInfoResp{" +
                "zones=" + zones +
                ", tag='" + tag + '\'' +
                ", CID='" + CID + '\'' +
                '}';
    }
}
