/*
 * Reply holding the house-wide alarm limits and a CID, which Gson reads from the "AlarmLimits" and
 * "CID" keys.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.HouseAlarmLimits;

public class GetHouseAlarmLimitsResp extends BaseErrorResp {

    private static final long serialVersionUID = -5494454770640985439L;

    private HouseAlarmLimits AlarmLimits;

    /**
     * Can also be set after parsing through setCID.
     */
    private String CID;

    public GetHouseAlarmLimitsResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * Gson returns null for null or empty text; that case is turned into code 1000 with the
     * empty-response message and null limits.
     */
    public static GetHouseAlarmLimitsResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        GetHouseAlarmLimitsResp resp = gson.fromJson(json, GetHouseAlarmLimitsResp.class);
        if (resp == null) {
            resp = new GetHouseAlarmLimitsResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
            resp.setStatusCode(ERROR_REQUEST_FAILED);
        }
        return resp;
    }

    public HouseAlarmLimits getAlarmLimits() {
        return AlarmLimits;
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }
}
