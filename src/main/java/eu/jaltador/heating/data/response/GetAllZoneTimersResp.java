/*
 * Reply listing every timer of one zone or relay. Gson builds a ZoneTimer for each element of the
 * "ZoneTimers" array and reads the owner id from "TimerZoneOrRelayId".
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.ZoneTimer;

import java.util.ArrayList;

public class GetAllZoneTimersResp extends BaseErrorResp {

    private static final long serialVersionUID = -531977939074040313L;

    private ArrayList<ZoneTimer> ZoneTimers;
    private String tag;

    /**
     * Kept as a string here, whereas each ZoneTimer holds its owner id as a long.
     */
    private String TimerZoneOrRelayId;

    public GetAllZoneTimersResp(String zoneId,int statusCode, String errorMsg) {
        this.TimerZoneOrRelayId = zoneId;
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * A null Gson result becomes code 1000 and the empty-response message, with no owner id and no
     * timers.
     */
    public static GetAllZoneTimersResp fromJson(String data) {
        Gson gson = new GsonBuilder().create();
        GetAllZoneTimersResp resp = gson.fromJson(data, GetAllZoneTimersResp.class);
        if (resp == null) {
            resp = new GetAllZoneTimersResp(null, ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public ArrayList<ZoneTimer> getZoneTimers() {
        return ZoneTimers;
    }

    public String getTimerZoneOrRelayId() {
        return TimerZoneOrRelayId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
