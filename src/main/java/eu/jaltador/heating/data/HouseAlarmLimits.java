/*
 * Holds the alarm limits for a house: low and high outdoor temperature limits and a system error
 * setting, all stored as strings, plus a tag. The no-arg constructor sets both temperature limits
 * to "Off". The two-argument constructor takes them as given, and every field can be changed later
 * through setters.
 */
package eu.jaltador.heating.data;

public class HouseAlarmLimits extends DataObject {


    /**
     * Used by the no-arg constructor for both temperature limits; AlarmSystemError is not
     * defaulted and stays null there.
     */
    private static final String DEFAULT_ALARM_LIMIT_VALUE = "Off";

    /**
     * An int, unlike the string limit fields, so a caller must convert it before storing it as a
     * limit.
     */
    public static final int DEFAULT_ALARM_OUTDOOR_TEMP = 5;

    private static final long serialVersionUID = -469720856448736728L;

    private String AlarmLowOutdoorTemp;
    private String AlarmHighOutdoorTemp;
    private String AlarmSystemError;

    private String tag;


    public HouseAlarmLimits() {
        AlarmLowOutdoorTemp = DEFAULT_ALARM_LIMIT_VALUE;
        AlarmHighOutdoorTemp = DEFAULT_ALARM_LIMIT_VALUE;
    }

    /**
     * Leaves AlarmSystemError and tag null, and does not check the two strings.
     */
    public HouseAlarmLimits(String alarmLowOutdoorTemp, String alarmHighOutdoorTemp) {
        AlarmLowOutdoorTemp = alarmLowOutdoorTemp;
        AlarmHighOutdoorTemp = alarmHighOutdoorTemp;
    }

    public String getAlarmLowOutdoorTemp() {
        return AlarmLowOutdoorTemp;
    }

    public void setAlarmLowOutdoorTemp(String alarmLowOutdoorTemp) {
        AlarmLowOutdoorTemp = alarmLowOutdoorTemp;
    }

    public String getAlarmHighOutdoorTemp() {
        return AlarmHighOutdoorTemp;
    }

    public void setAlarmHighOutdoorTemp(String alarmHighOutdoorTemp) {
        AlarmHighOutdoorTemp = alarmHighOutdoorTemp;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getAlarmSystemError() {
        return AlarmSystemError;
    }

    public void setAlarmSystemError(String alarmSystemError) {
        AlarmSystemError = alarmSystemError;
    }




    /**
     * Prints only the two temperature limits; AlarmSystemError and tag are not shown, so they have
     * to be checked through their getters.
     */
    @Override
    public String toString() {
        return "HouseAlarmLimits{" +
                ", AlarmLowOutdoorTemp='" + AlarmLowOutdoorTemp + '\'' +
                ", AlarmHighOutdoorTemp='" + AlarmHighOutdoorTemp + '\'' +
                '}';
    }
}
