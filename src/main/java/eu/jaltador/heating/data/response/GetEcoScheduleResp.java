/*
 * Reply carrying the active global eco schedules and a cid value, which Gson reads from the
 * "ActiveGlobalEco" and "cid" keys.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.EcoSchedule;

import java.util.ArrayList;

public class GetEcoScheduleResp extends BaseErrorResp {

    private static final long serialVersionUID = -2355579676141012625L;

    /**
     * Capitalised to match the "ActiveGlobalEco" JSON key exactly; null when the key is absent.
     */
    private ArrayList<EcoSchedule> ActiveGlobalEco;

    private String cid;

    public GetEcoScheduleResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * Builds a fresh Gson on each call; null or empty text gives code 1000 and the empty-response
     * message.
     */
    public static GetEcoScheduleResp fromJson(String json) {
        GetEcoScheduleResp resp = new GsonBuilder().create().fromJson(json, GetEcoScheduleResp.class);
        if (resp == null) {
            resp = new GetEcoScheduleResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public ArrayList<EcoSchedule> getActiveGlobalEco() {
        return ActiveGlobalEco;
    }

    public String getCid() {
        return cid;
    }

    @Override
    public String toString() {
        return "GetEcoScheduleResp{" +
                "ActiveGlobalEco=" + ActiveGlobalEco +
                ", cid='" + cid + '\'' +
                '}';
    }
}
