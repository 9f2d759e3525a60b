/*
 * Reply holding the alarm list and the count of unread alarms.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.Alarm;

import java.util.ArrayList;

public class GetAlarmsResp extends BaseErrorResp {

    private static final long serialVersionUID = -1383130180312414040L;

    private ArrayList<Alarm> alarms;
    /**
     * Named to match the "unread_count" JSON key, since Gson maps keys to field names; it is 0
     * when the key is absent.
     */
    private int unread_count;

    public GetAlarmsResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * Null or empty text leads to code 1000, the empty-response message and a null alarm list.
     */
    public static GetAlarmsResp fromJson(String data) {
        Gson gson = new GsonBuilder().create();
        GetAlarmsResp resp = gson.fromJson(data, GetAlarmsResp.class);
        if (resp == null) {
            resp = new GetAlarmsResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public int getUnreadCount() {
        return unread_count;
    }

    public ArrayList<Alarm> getAlarms() {
        return alarms;
    }
}
