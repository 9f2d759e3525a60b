/*
 * Stores one zone's alarm settings as strings: low and high room and floor temperature limits, low
 * and high room humidity limits, and values for RU low battery and RU and TRV communication
 * failure. The full constructor fills every alarm field together with the zone number and
 * controller id; setters exist for the alarm values and tag, but not for the zone number or
 * controller id.
 */
package eu.jaltador.heating.data;

public class ZoneAlarmLimits extends DataObject{

	/**
	 * Default number offered as a public constant; the getters below do not substitute it, so an
	 * unset limit reads as null.
	 */
	public static final int DEFAULT_ALARM_TEMP = 5;

	/**
	 * Default low and high humidity limits, 30 below 70, kept as ints while the fields hold
	 * strings.
	 */
	public static final int DEFAULT_LOW_HUMIDITY = 30;
	public static final int DEFAULT_HIGH_HUMIDITY = 70;

    private static final long serialVersionUID = 2420755265456135208L;
	// Field names match the keys used in serialized data
	private String ZoneNumber;
	private String AlarmLowRoomTemp;
	private String AlarmHighRoomTemp;
	private String AlarmLowFloorTemp;
	private String AlarmHighFloorTemp;
	/**
	 * The battery and communication-failure fields are strings like the limits; this class gives
	 * them no numeric meaning.
	 */
	private String AlarmRuLowBattery;
	private String AlarmRuCommFailure;
	private String AlarmTrvCommFailure;
	private String AlarmLowRoomHumidity;
	private String AlarmHighRoomHumidity;
	/**
	 * Held as a string here, unlike Zone's long controllerId.
	 */
	private String controllerId;
	private String tag;

    /**
     * Leaves every field null, for callers that set limits one by one.
     */
    public ZoneAlarmLimits() {
     	super();
    }

	/**
	 * zoneNumber and controllerId come first in the argument list while controllerId is assigned
	 * last; both can only be set here, since no setter exists for them.
	 */
	public ZoneAlarmLimits(String zoneNumber, String controllerId, String alarmLowRoomTemp, String alarmHighRoomTemp, String alarmLowFloorTemp, String alarmHighFloorTemp, String alarmRuLowBattery, String alarmRuCommFailure, String alarmTrvCommFailure, String alarmLowRoomHumidity, String alarmHighRoomHumidity) {
        super();
		this.ZoneNumber = zoneNumber;
		this.AlarmLowRoomTemp = alarmLowRoomTemp;
		this.AlarmHighRoomTemp = alarmHighRoomTemp;
		this.AlarmLowFloorTemp = alarmLowFloorTemp;
		this.AlarmHighFloorTemp = alarmHighFloorTemp;
        this.AlarmRuLowBattery = alarmRuLowBattery;
		this.AlarmRuCommFailure = alarmRuCommFailure;
		this.AlarmTrvCommFailure = alarmTrvCommFailure;
		this.AlarmLowRoomHumidity = alarmLowRoomHumidity;
		this.AlarmHighRoomHumidity = alarmHighRoomHumidity;
		this.controllerId = controllerId;
	}

    /**
     * Getters return the stored string as is; parsing to numbers is left to callers.
     */
    public String getAlarmLowRoomTemp() {
        return AlarmLowRoomTemp;
    }

    public void setAlarmLowRoomTemp(String alarmLowRoomTemp) {
        this.AlarmLowRoomTemp = alarmLowRoomTemp;
    }

	public String getAlarmHighRoomTemp() {
		return AlarmHighRoomTemp;
	}

	public void setAlarmHighRoomTemp(String alarmHighRoomTemp) {
		this.AlarmHighRoomTemp = alarmHighRoomTemp;
	}

	public String getAlarmLowFloorTemp() {
		return AlarmLowFloorTemp;
	}

	public void setAlarmLowFloorTemp(String alarmLowFloorTemp) {
		this.AlarmLowFloorTemp = alarmLowFloorTemp;
	}

	public String getAlarmHighFloorTemp() {
		return AlarmHighFloorTemp;
	}

	public void setAlarmHighFloorTemp(String alarmHighFloorTemp) {
		this.AlarmHighFloorTemp = alarmHighFloorTemp;
	}

    public String getAlarmRuLowBattery() {
        return AlarmRuLowBattery;
    }

	public void setAlarmRuLowBattery(String alarmRuLowBattery) {
		this.AlarmRuLowBattery = alarmRuLowBattery;
	}

	public void setAlarmRuCommFailure(String alarmRuCommFailure) {
		this.AlarmRuCommFailure = alarmRuCommFailure;
	}

	public String getAlarmRuCommFailure() {
		return AlarmRuCommFailure;
	}

	public void setAlarmTrvCommFailure(String alarmTrvCommFailure) {
		this.AlarmTrvCommFailure = alarmTrvCommFailure;
	}

	public String getAlarmTrvCommFailure() {
		return AlarmTrvCommFailure;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setAlarmLowRoomHumidity(String alarmLowRoomHumidity) {
		this.AlarmLowRoomHumidity = alarmLowRoomHumidity;
	}

	public String getAlarmLowRoomHumidity() {
		return AlarmLowRoomHumidity;
	}

	public void setAlarmHighRoomHumidity(String alarmHighRoomHumidity) {
		this.AlarmHighRoomHumidity = alarmHighRoomHumidity;
	}

	public String getAlarmHighRoomHumidity() {
		return AlarmHighRoomHumidity;
	}

    /**
     * Prints all twelve fields, with tag before controllerId.
     */
    @Override
	public String toString() {
		return "ZoneAlarmLimits{" +
				"ZoneNumber='" + ZoneNumber + '\'' +
				", AlarmLowRoomTemp='" + AlarmLowRoomTemp + '\'' +
				", AlarmHighRoomTemp='" + AlarmHighRoomTemp + '\'' +
				", AlarmLowFloorTemp='" + AlarmLowFloorTemp + '\'' +
				", AlarmHighFloorTemp='" + AlarmHighFloorTemp + '\'' +
				", AlarmRuLowBattery='" + AlarmRuLowBattery + '\'' +
				", AlarmRuCommFailure='" + AlarmRuCommFailure + '\'' +
				", AlarmTrvCommFailure='" + AlarmTrvCommFailure + '\'' +
				", AlarmLowRoomHumidity='" + AlarmLowRoomHumidity + '\'' +
				", AlarmHighRoomHumidity='" + AlarmHighRoomHumidity + '\'' +
				", tag='" + tag + '\'' +
				", controllerId='" + controllerId + '\'' +
				'}';
	}
}
