/*
 * Represents one heating zone of a controller, holding its name, zone number, Parameters object
 * and ZoneAlarmLimits, and lets zones be ordered by zone number. The constructor sets the id field
 * inherited from DataObject together with the rest; tag is set only through setTag.
 */
package eu.jaltador.heating.data;

import android.text.TextUtils;

public class Zone extends DataObject implements Comparable {

	private static final long serialVersionUID = 1298308265263371509L;

	// Field names match the keys used in serialized data
	private String name;
    /**
     * Zone number is kept as a string; compareTo parses it as a decimal integer.
     */
    private String ZoneNumber;
    private Parameters Parameters;
	private ZoneAlarmLimits alarmLimits;
    private long controllerId;
    private String tag;
	
	public Zone(long id, long controllerId, String name, String ZoneNumber, Parameters parameters, ZoneAlarmLimits zoneAlarmLimits) {
		this.id = id;
		this.name = name;
        this.ZoneNumber = ZoneNumber;
        this.Parameters = parameters;
        this.controllerId = controllerId;
		this.alarmLimits = zoneAlarmLimits;
	}

	public ZoneAlarmLimits getAlarmLimits() {
			return alarmLimits;
	}

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public void setParameters(Parameters _parameters) {
        this.Parameters = _parameters;
    }

	public void setAlarmLimits(ZoneAlarmLimits alarmLimits) {
		this.alarmLimits = alarmLimits;
	}

	public void setName(String _name) {
		this.name = _name;
	}
	
	public String getName() {
		return this.name;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

    public String getZoneNumber() {
        return ZoneNumber;
    }

    /**
     * Returns -1 when the argument is not a Zone or either zone number is null or empty. Otherwise
     * the numbers are compared as integers, so "2" comes before "10" (-1) and "7" against "7"
     * gives 0; a non-numeric zone number makes Integer.valueOf throw NumberFormatException.
     */
    @Override
    public int compareTo(Object another) {
        int result = -1;

        if (another instanceof Zone) {
            Zone zone = (Zone) another;
            if (!TextUtils.isEmpty(zone.getZoneNumber())
                    && !TextUtils.isEmpty(this.getZoneNumber())) {
                result = Integer.valueOf(this.getZoneNumber()).compareTo(
                        Integer.valueOf(zone.getZoneNumber()));
                if (result == 0 && !TextUtils.isEmpty(this.getZoneNumber()) && !TextUtils.isEmpty(zone.getZoneNumber())) {
                    result = Integer.valueOf(this.getZoneNumber()).compareTo(
                            Integer.valueOf(zone.getZoneNumber()));
                }
            }
        }

        return result;
    }

    public Parameters getParameters() {
        return Parameters;
    }

    public long getControllerId() {
        return controllerId;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Leaves out alarmLimits and tag.
     */
    @Override
	public String toString() {
		return "Zone{" +
				"name='" + name + '\'' +
                ", ZoneNumber='" + ZoneNumber + '\'' +
                ", Parameters=" + Parameters +
                ", controllerId=" + controllerId +
                '}';
	}
}
