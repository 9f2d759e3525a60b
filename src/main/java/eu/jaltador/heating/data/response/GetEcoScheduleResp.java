package eu.jaltador.heating.data.response;

import eu.jaltador.heating.data.EcoSchedule;

import java.util.ArrayList;

/**
 * Filled only by Gson. The field names must match the keys "ActiveGlobalEco" and "cid" exactly.
 */
public class GetEcoScheduleResp extends BaseErrorResp {

    private static final long serialVersionUID = -2355579676141012625L;

    private ArrayList<EcoSchedule> ActiveGlobalEco;

    private String cid;

    @Override
    public String toString() {
        return "GetEcoScheduleResp{" +
                "ActiveGlobalEco=" + ActiveGlobalEco +
                ", cid='" + cid + '\'' +
                '}';
    }
}
