/*
 * Reply holding the alarm limits of one zone, which Gson reads from "AlarmLimits", with the zone
 * number kept beside them.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.ZoneAlarmLimits;

public class GetZoneAlarmLimitsResp extends BaseErrorResp {

    private static final long serialVersionUID = 5732350079221041963L;

    private ZoneAlarmLimits AlarmLimits;

    /**
     * Final and set by the constructor; it has no getter, and the fallback built by fromJson
     * leaves it null.
     */
    private final String ZoneNumber;

    public GetZoneAlarmLimitsResp(String zoneNumber, int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
        ZoneNumber = zoneNumber;
    }

    /**
     * Null or empty text gives code 1000 and the empty-response message.
     */
    public static GetZoneAlarmLimitsResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        GetZoneAlarmLimitsResp resp = gson.fromJson(json, GetZoneAlarmLimitsResp.class);
        if (resp == null) {
            resp = new GetZoneAlarmLimitsResp(null, ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public ZoneAlarmLimits getAlarmLimits() {
        return AlarmLimits;
    }
}
