/*
 * Holds the readings and settings of one heating zone as strings, stored under names that the key
 * constants spell out, such as RoomTemp and OperatingMode, together with the id of the controller
 * it belongs to. Other constants give the operating mode values and the default and limit values
 * for setpoints, calibration, humidity and eco offsets. The mode queries read two separate fields:
 * isMinMode compares CurrentOperatingMode with "min", while the eco checks test the numeric
 * EcoModeStatus. getActualRoomTempSetpoint is the only getter with a fallback.
 */
package eu.jaltador.heating.data;

import android.text.TextUtils;

/**
 * Class which describes Parameters entity
 *
 */
public class Parameters extends DataObject {

    private static final long serialVersionUID = 6064620266584474589L;
    /** Room temperature key */
    public static final String ROOM_TEMP = "RoomTemp";
    /**
     * Key for the humidity reading, which has the bounds MIN_ROOM_HUMIDITY and MAX_ROOM_HUMIDITY
     * defined below.
     */
    public static final String ROOM_HUMIDITY = "RoomHumidity";

    /**
     * Key for the value isMinMode reads, kept in CurrentOperatingMode separately from the
     * OperatingMode field.
     */
    public static final String CURRENT_OPERATING_MODE = "CurrentOperatingMode";
    /**
     * Key for the setpoint whose getter falls back to DEFAULT_NORM_SETPOINT when it is unset.
     */
    public static final String ACTUAL_ROOM_TEMP_SETPOINT  = "ActualRoomTempSetpoint";

    /** Floor temperature key */
    public static final String FLOOR_TEMP = "FloorTemp";
    /** Min floor temperature key */
    public static final String MIN_FLOOR_TEMP = "MinFloorTemp";
    /** Max floor temperature key */
    public static final String MAX_FLOOR_TEMP = "MaxFloorTemp";
    /** Set desired room temperature key */
    public static final String ROOM_TEMP_SETPOINT = "RoomTempSetpoint";
    /**
     * Key for the calibration offset, whose limits below are -5 and 5, with a default of 0.
     */
    public static final String ROOM_TEMP_CALIBRATION = "RoomTempCalibration";
    /** Current heating status key */
    public static final String HEATING_STATUS = "HeatingStatus";
    /** Radio unit battery level key */
    public static final String BATTERY_LEVEL = "BatteryLevel";
    /** Radio unit signal quality level key */
    public static final String RADIO_LINK_QUALITY = "RadioLinkQuality";
    /** Data not available string value */
    public static final String NA = "NA";
    /** Key for Global Eco schedule setpoint */
    public static final String GLOBAL_ECO_ROOM_TEMP_SETPOINT = "GlobalEcoRoomTempSetpoint";
    /** Key for timer eco schedule setpoint */
    public static final String TIMER_ECO_ROOM_TEMP_SETPONT = "TimerEcoRoomTempSetpoint";
    /** Default eco adjust offset */
    public static final int DEFAULT_ECO_OFFSET = 0;
    /** Default Eco adjust setpoint*/
    public static final int DEFAULT_TIMER_ECO_SETPOINT = 21;
    /** Default global eco setpoint */
    public static final int DEFAULT_GLOBAL_ECO_SETPOINT = 0;
    /** Default room temperature setpoint */
    public static final int DEFAULT_ROOM_TEMP_SETPOINT = 25;
    /**Min eco adjuster offset value*/
    public static final int MIN_ECO_OFFSET = 1;
    /**Max up eco adjuster offset value*/
    public static final int MAX_ECO_OFFSET = 15;
    /**Min eco adjuster setPoint value*/
    public static final int MIN_ECO_SETPOINT = 5;
    /**Max eco adjuster setPoint value*/
    public static final int MAX_ECO_SETPOINT = 30;
    /**Default min temperatur when min temp mode is active */
    public static final int MIN_MODE_TEMP = 5;
    /**Default battery level*/
    public static final int DEFAULT_BATTERY_LEVEL = 50;
    /**Default radio link quality*/
    public static final int DEFAULT_RADIO_LINK_QUALITY = 50;
    /**
     * General upper and lower temperature defaults; the values 30 and 5 equal MAX_ECO_SETPOINT and
     * MIN_ECO_SETPOINT.
     */
    public static final int DEFAULT_MAX_TEMP = 30;
    public static final int DEFAULT_MIN_TEMP = 5;
    public static final int DEFAULT_TRESHOLD_MAX_TEMP = 10;
    /**
     * The value getActualRoomTempSetpoint falls back to when none is set.
     */
    public static final String DEFAULT_NORM_SETPOINT = "24";


    /**
     * Humidity bounds are held as ints, while RoomHumidity is a string, so a caller must parse the
     * reading before comparing it; for example, "45" becomes 45, which lies between 0 and 99.
     */
    public static final int MIN_ROOM_HUMIDITY = 0;
    public static final int MAX_ROOM_HUMIDITY = 99;

    /**
     * Current operating mode value for global eco
     */
    public static final String CURRENT_OPERATING_MODE_GLOBAL_ECO = "global_eco";

    /**
     * Operating mode:
     * “min” - min room temperature mode
     * “global_eco” - global (house wise) eco schedule mode
     * “timer_eco” - local (per room) eco timer on
     * “normal”
     */
    public static final String OPERATING_MODE = "OperatingMode";

    /**
     * Values for the OPERATING_MODE key; together with CURRENT_OPERATING_MODE_GLOBAL_ECO they
     * cover the four modes listed above, and all matching is case-sensitive.
     */
    public static final String OPERATING_MODE_NORMAL = "normal";
    public static final String OPERATING_MODE_TIMER_ECO = "timer_eco";
    public static final String OPERATING_MODE_MIN = "min";
    /**
     * Eco mode status key
     */
    public static final String ECO_MODE_STATUS = "EcoModeStatus";

    public static final String RELAY_MODE_TIMER = "timer";

    /**
     * HeatingStatus is compared as text, so "1" matches this value but "01" or " 1" would not.
     */
    public static final String HEATING_STATUS_ENABLED = "1";

    /**
     * Room temperature min calibration value
     */
    public static final int MIN_ROOM_CALIBRATION = -5;
    /**
     * Room temperature max calibration value
     */
    public static final int MAX_ROOM_CALIBRATION = 5;
    /**
     * Default lower outdoor temperature of -15, the only negative DEFAULT_ value in this class.
     */
    public static final int DEFAULT_MIN_OUTDOOR_TEMP = -15;
    /**
     * Default room temp. calibration offset
     */
    public static final int DEFAULT_ROOM_CALIBRATION = 0;

    /**
     * Readings are kept as strings, so NA can stand where a number is expected; check for it
     * before parsing.
     */
    private String ZoneActive;
    private String RUSoftwareVersion;
    private String RUHardwareVersion;
    private String RUSerialNoLSB;
    private String RUSerialNoMSB;
    private String OperatingMode;
    private String RoomTemp;
    private String FloorTemp;
    private String MinFloorTemp;
    private String MaxFloorTemp;
    private String RoomTempSetpoint;
    private String HeatingStatus;
    private String BatteryLevel;
    private String RadioLinkQuality;
    private String RoomTempCalibration;
    private String RoomHumidity;
    /// related to controller
    private long controllerId;
    /**
     * Held as an int rather than a string: 1 means timer eco and 2 means global eco, as the
     * is*Active methods read it, and any other value, including the default 0, means neither.
     */
    private int EcoModeStatus;
    private String GlobalEcoRoomTempSetpoint;
    private String TimerEcoRoomTempSetpoint;
    private String CurrentOperatingMode;
    private String ActualRoomTempSetpoint;

    /**
     * Read only by toString; no constructor or setter here assigns it, so it stays null.
     */
    private String tag;

    /**
     * Leaves every string null and EcoModeStatus at 0, so both eco checks return false, isMinMode
     * returns false and getActualRoomTempSetpoint returns "24".
     */
    public Parameters() {
    }

    /**
     * Copies each argument into its field and sets nothing else, so tag stays null; the order of
     * the assignments does not matter, because none of them reads another field.
     */
    public Parameters(long id, long controllerId, String zoneActive, String RUSoftwareVersion,
                      String RUHardwareVersion, String RUSerialNoLSB, String RUSerialNoMSB,
                      String OperatingMode, String RoomTemp, String FloorTemp,
                      String MinFloorTemp, String MaxFloorTemp,
                      String RoomTempSetpoint, String HeatingStatus,
                      String BatteryLevel, String RadioLinkQuality,
                      String RoomTempCalibration, int ecoModeStatus,
                      String globalEcoRoomTempSetpoint, String timerEcoRoomTempSetpoint,
                      String currentOperatingMode, String actualRoomTempSetpoint, String RoomHumidity) {
        this.id = id;
        this.controllerId = controllerId;
        this.RUSoftwareVersion = RUSoftwareVersion;
        this.RUHardwareVersion = RUHardwareVersion;
        this.RUSerialNoLSB = RUSerialNoLSB;
        this.RUSerialNoMSB = RUSerialNoMSB;
        this.OperatingMode = OperatingMode;
        this.RoomTemp = RoomTemp;
        this.FloorTemp = FloorTemp;
        this.MinFloorTemp = MinFloorTemp;
        this.MaxFloorTemp = MaxFloorTemp;
        this.RoomTempSetpoint = RoomTempSetpoint;
        this.HeatingStatus = HeatingStatus;
        this.BatteryLevel = BatteryLevel;
        this.RadioLinkQuality = RadioLinkQuality;
        this.RoomTempCalibration = RoomTempCalibration;

        this.EcoModeStatus = ecoModeStatus;
        GlobalEcoRoomTempSetpoint = globalEcoRoomTempSetpoint;
        TimerEcoRoomTempSetpoint = timerEcoRoomTempSetpoint;

        CurrentOperatingMode = currentOperatingMode;
        ActualRoomTempSetpoint = actualRoomTempSetpoint;
        ZoneActive = zoneActive;
        this.RoomHumidity = RoomHumidity;
    }

    public String getZoneActive() {
        return ZoneActive;
    }

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public void setOperatingMode(String operatingMode) {
        OperatingMode = operatingMode;
    }

    public String getRUSoftwareVersion() {
        return RUSoftwareVersion;
    }

    public void setRoomTemp(String roomTemp) {
        RoomTemp = roomTemp;
    }

    public String getRUHardwareVersion() {
        return RUHardwareVersion;
    }

    public void setFloorTemp(String floorTemp) {
        FloorTemp = floorTemp;
    }

    public String getRUSerialNoLSB() {
        return RUSerialNoLSB;
    }

    public void setMinFloorTemp(String minFloorTemp) {
        MinFloorTemp = minFloorTemp;
    }

    public String getRUSerialNoMSB() {
        return RUSerialNoMSB;
    }

    public void setMaxFloorTemp(String maxFloorTemp) {
        MaxFloorTemp = maxFloorTemp;
    }

    /**
     * Stores the string unchecked; the humidity bounds are not applied here.
     */
    public void setRoomHumidity(String roomHumidity) {
        RoomHumidity = roomHumidity;
    }


    public String getOperatingMode() {
        return OperatingMode;
    }

    /**
     * Stores the string unchecked; the -5 to 5 calibration limits are not applied here.
     */
    public void setRoomTempCalibration(String roomTempCalibration) {
        RoomTempCalibration = roomTempCalibration;
    }

    public String getRoomTemp() {
        return RoomTemp;
    }

    public void setGlobalEcoRoomTempSetpoint(String globalEcoRoomTempSetpoint) {
        GlobalEcoRoomTempSetpoint = globalEcoRoomTempSetpoint;
    }

    public String getFloorTemp() {
        return FloorTemp;
    }

    public void setTimerEcoRoomTempSetpoint(String timerEcoRoomTempSetpoint) {
        TimerEcoRoomTempSetpoint = timerEcoRoomTempSetpoint;
    }

    public String getMinFloorTemp() {
        return MinFloorTemp;
    }

    /**
     * A null passed here makes the getter return "24" again instead of null.
     */
    public void setActualRoomTempSetpoint(String actualRoomTempSetpoint) {
        ActualRoomTempSetpoint = actualRoomTempSetpoint;
    }

    public String getMaxFloorTemp() {
        return MaxFloorTemp;
    }

    /**
     * Changing this field affects isMinMode but not the eco checks, which follow EcoModeStatus
     * only.
     */
    public void setCurrentOperatingMode(String currentOperatingMode) {
        CurrentOperatingMode = currentOperatingMode;
    }

    public String getRoomTempSetpoint() {
        return RoomTempSetpoint;
    }

    public void setRoomTempSetpoint(String roomTempSetpoint) {
        RoomTempSetpoint = roomTempSetpoint;
    }

    public String getHeatingStatus() {
        return HeatingStatus;
    }

    public String getBatteryLevel() {
        return BatteryLevel;
    }

    public String getRadioLinkQuality() {
        return RadioLinkQuality;
    }

    public String getRoomHumidity() {
        return RoomHumidity;
    }

    public String getRoomTempCalibration() {
        return RoomTempCalibration;
    }


    public int getEcoModeStatus() {
        return EcoModeStatus;
    }

    public String getGlobalEcoRoomTempSetpoint() {
        return GlobalEcoRoomTempSetpoint;
    }

    public String getTimerEcoRoomTempSetpoint() {
        return TimerEcoRoomTempSetpoint;
    }

    /**
     * Includes tag and controllerId, which have no getters here, so the log output is the only
     * place both appear together with the readings.
     */
    @Override
    public String toString() {
        return "Parameters{" +
                "ZoneActive='" + ZoneActive + '\'' +
                ", RUSoftwareVersion='" + RUSoftwareVersion + '\'' +
                ", RUHardwareVersion='" + RUHardwareVersion + '\'' +
                ", RUSerialNoLSB='" + RUSerialNoLSB + '\'' +
                ", RUSerialNoMSB='" + RUSerialNoMSB + '\'' +
                ", OperatingMode='" + OperatingMode + '\'' +
                ", RoomTemp='" + RoomTemp + '\'' +
                ", FloorTemp='" + FloorTemp + '\'' +
                ", MinFloorTemp='" + MinFloorTemp + '\'' +
                ", MaxFloorTemp='" + MaxFloorTemp + '\'' +
                ", RoomTempSetpoint='" + RoomTempSetpoint + '\'' +
                ", HeatingStatus='" + HeatingStatus + '\'' +
                ", BatteryLevel='" + BatteryLevel + '\'' +
                ", RadioLinkQuality='" + RadioLinkQuality + '\'' +
                ", RoomTempCalibration='" + RoomTempCalibration + '\'' +
                ", controllerId=" + controllerId +
                ", EcoModeStatus=" + EcoModeStatus +
                ", GlobalEcoRoomTempSetpoint='" + GlobalEcoRoomTempSetpoint + '\'' +
                ", TimerEcoRoomTempSetpoint='" + TimerEcoRoomTempSetpoint + '\'' +
                ", tag='" + tag + '\'' +
                ", CurrentOperatingMode='" + CurrentOperatingMode + '\'' +
                ", ActualRoomTempSetpoint='" + ActualRoomTempSetpoint + '\'' +
                ", RoomHumidity='" + RoomHumidity + '\'' +
                '}';
    }

    /**
     * Returns the raw value, which can be null, unlike getActualRoomTempSetpoint, which
     * substitutes a default.
     */
    public String getCurrentOperatingMode() {
        return CurrentOperatingMode;
    }

    /**
     * Never returns null. When no value is set it falls back to DEFAULT_NORM_SETPOINT ("24").
     */
    public String getActualRoomTempSetpoint() {
        return ActualRoomTempSetpoint != null ? ActualRoomTempSetpoint : DEFAULT_NORM_SETPOINT;
    }

    /**
     * TextUtils.equals accepts null on either side, so a null CurrentOperatingMode gives false
     * instead of throwing; setOperatingMode does not affect this result because it writes a
     * different field.
     */
    public boolean isMinMode() {
        return TextUtils.equals(CurrentOperatingMode, OPERATING_MODE_MIN);
    }

    /**
     * Decided by EcoModeStatus alone and not by CurrentOperatingMode equalling
     * CURRENT_OPERATING_MODE_GLOBAL_ECO, so the two can disagree when they are set separately.
     */
    public boolean isGlobalEcoActive() {
        return EcoModeStatus == 2;
    }

    /**
     * Status 1 only; when global eco is on (status 2), this returns false.
     */
    public boolean isTimerEcoActive() {
        return EcoModeStatus == 1;
    }

}
