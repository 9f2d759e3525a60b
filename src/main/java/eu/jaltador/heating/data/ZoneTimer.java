/*
 * Models one timer slot for a zone or relay: an index, a start and end time held as digit strings,
 * a list of weekday strings and the id of the owning zone or relay, alongside the inherited id.
 * Timers sort by numeric start time and then by end time through compareTo. toJsonString turns
 * only the weekday list into a small JSON object.
 */
package eu.jaltador.heating.data;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneTimer extends DataObject implements Comparable {

    private static final long serialVersionUID = 6652483986342264365L;

    private String Index;
    private String StartTime;
    private String EndTime;
    /**
     * The constructor does not set this, so it stays null until setWeekday is called.
     */
    private ArrayList<String> Weekday;
    public static final String KEY_WEEKDAYS_ARRAY = "weekdaysArray";

    private long ZoneOrRelayId;

    public ZoneTimer(long id, String Index, String StartTime, String EndTime, long ZoneOrRelayId) {
        this.id = id;
        this.Index = Index;
        this.StartTime = StartTime;
        this.EndTime = EndTime;
        this.ZoneOrRelayId = ZoneOrRelayId;
    }

    public String getIndex() {
        return Index;
    }

    public void setZoneOrRelayId(long zoneOrRelayId) {
        ZoneOrRelayId = zoneOrRelayId;
    }

    public void setIndex(String index) {
        Index = index;
    }

    public void setWeekday(ArrayList<String> weekday) {
        Weekday = weekday;
    }

    public String getStartTime() {
        return StartTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    @Override
    public int compareTo(Object o) {

        if (o instanceof ZoneTimer) {
            ZoneTimer zoneTimer = (ZoneTimer) o;

            if (!TextUtils.isEmpty(zoneTimer.getStartTime()) && !TextUtils.isEmpty(getStartTime())) {
                int res = Integer.valueOf(getStartTime()).compareTo(Integer.valueOf(zoneTimer.getStartTime()));

                // When the starts are equal, the ends decide: "600"-"800" against "600"-"900"
                // gives a negative result; if either end is empty, res stays 0.
                if (res == 0) {

                    if (!TextUtils.isEmpty(getEndTime()) && !TextUtils.isEmpty(zoneTimer.getEndTime())) {
                        res = Integer.valueOf(getEndTime()).compareTo(Integer.valueOf(zoneTimer.getEndTime()));
                    }
                }

                return res;
            }
        }

        // Reached when the other object is not a ZoneTimer or when either start time is empty.
        return -1;
    }

    public ArrayList<String> getWeekday() {
        return Weekday;
    }

    /**
     * Yields {"weekdaysArray":[...]} from the weekday list; on a JSONException the stack trace is
     * printed and an empty string is returned.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray(Weekday);
            jsonObject.put(KEY_WEEKDAYS_ARRAY, array);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public long getZoneOrRelayId() {
        return ZoneOrRelayId;
    }

    @Override
    public String toString() {
        return "ZoneTimer{" +
                "Index='" + Index + '\'' +
                "id='" + id + '\'' +
                ", StartTime='" + StartTime + '\'' +
                ", EndTime='" + EndTime + '\'' +
                ", Weekday=" + Weekday +
                ", ZoneOrRelayId=" + ZoneOrRelayId +
                '}';
    }
}
