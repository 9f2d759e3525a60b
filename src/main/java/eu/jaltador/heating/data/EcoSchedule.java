package eu.jaltador.heating.data;

import android.text.TextUtils;

public class EcoSchedule extends DataObject implements Comparable{

    private static final long serialVersionUID = -1341770007192119252L;

    /**
     * Upper bound on schedules for a CU. The field is not final, so it can be reassigned at
     * runtime.
     */
    public static int MAX_CU_SCHEDULES_SIZE = 8;

    public static final String TYPE_ONCE = "NoRepeat";
    public static final String TYPE_DAILY = "RepeatDaily";
    public static final String TYPE_WEEKLY = "RepeatWeekly";
    public static final String TYPE_MONTHLY = "RepeatMonthly";
    public static final String TYPE_YEARLY = "RepeatYearly";


    /**
     * Tag string used to mark a saved eco schedule. It is kept fully qualified with the package
     * name so it stays distinct from other tags.
     */
    public static final String TAG_ECO_SCHEDULE_SAVED = "eu.jaltador.heating.TAG_ECO_SCHEDULE_SAVED";

    private String Slot;

    /**
     * Numeric time value, used for ordering schedules
     */
    private String Time;

    /**
     * One of the TYPE_* repeat values
     */
    private String Repeat;

    private String Action;

    private String tag;

    public EcoSchedule(long id, String slot, String time, String repeat, String action) {
        this.id = id;
        this.Slot = slot;
        this.Time = time;
        this.Repeat = repeat;
        this.Action = action;
    }

    public String getSlot() {
        return Slot;
    }

    public String getTime() {
        return Time;
    }

    public String getRepeat() {
        return Repeat;
    }

    /**
     * Orders schedules by Time parsed as a long, so "900" comes before "1430". An empty Time
     * sorts first and two empty Times are equal. Returns -1 when another is not an EcoSchedule.
     * A non-numeric Time throws NumberFormatException.
     */
    @Override
    public int compareTo(Object another) {
        int result = -1;
        if(another instanceof EcoSchedule){
            EcoSchedule ecoSchedule = (EcoSchedule)another;
            if(!TextUtils.isEmpty(ecoSchedule.getTime()) && !TextUtils.isEmpty(this.getTime())){
                result = Long.valueOf(this.getTime()).compareTo(Long.valueOf(ecoSchedule.getTime()));
            } else {
                result = Boolean.compare(!TextUtils.isEmpty(this.getTime()), !TextUtils.isEmpty(ecoSchedule.getTime()));
            }
        }

        return  result;
    }

    public String getAction() {
        return Action;
    }

    @Override
    public String toString() {
        return "EcoSchedule{" +
                "Slot='" + Slot + '\'' +
                ", Time='" + Time + '\'' +
                ", Repeat='" + Repeat + '\'' +
                ", Action='" + Action + '\'' +
                ", tag='" + tag + '\'' +
                '}';
    }
}
