package eu.jaltador.heating.data;

import java.io.Serializable;

/**
 * Class which represents one item which is displayed on a list.
 */
public class ListItem implements Serializable {

    private static final long serialVersionUID = 8717833436335359396L;

    /** ID of the name item */
    public static final long ID_NAME = 0;
    /** ID of the room calibration item */
    public static final long ID_ROOM_CALIBRATION = 2;
    /** ID of the menu item - low room temperature */
    public static final long ID_LOW_ROOM_TEMP = 3;
    /** ID of the menu item - high room temperature */
    public static final long ID_HIGH_ROOM_TEMP = 4;
    /** ID of the menu item - low floor temperature */
    public static final long ID_LOW_FLOOR_TEMP = 5;
    /** ID of the menu item - high floor temperature */
    public static final long ID_HIGH_FLOOR_TEMP = 6;
    /**
     * The humidity IDs take 18 and 19, after ID_ZONE. Together the ID constants cover 0 to 19 with
     * no gaps or repeats, so a new ID should take 20 to stay distinct.
     */
    public static final long ID_LOW_ROOM_HUMIDITY = 18;
    public static final long ID_HIGH_ROOM_HUMIDITY = 19;
    /** ID of the menu item - ru low battery */
    public static final long ID_RU_LOW_BATTERY = 7;
    /** ID of the menu item - ru communication failure */
    public static final long ID_RU_COMM_FAILURE = 8;
    /** ID of the menu item - trv communication failure */
    public static final long ID_TRV_COMM_FAILURE = 9;
    /** ID of the menu item - low outdoor temp */
    public static final long ID_LOW_OUTDOOR_TEMP = 10;
    /** ID of the menu item - high outdoor temp */
    public static final long ID_HIGH_OUTDOOR_TEMP = 11;
    /** ID of the menu item - global eco schedule temp */
    public static final long ID_GLOBAL_ECO_SETPOINT = 12;
    public static final long ID_OUTDOOR_TEMP_TRESHLOD = 13;
    public static final long ID_GENERIC_SYSTEM_ERROR = 14;
    public static final long ID_MIN_FLOOR_TEMP = 15;
    public static final long ID_MAX_FLOOR_TEMP = 16;
    public static final long ID_ZONE = 17;

    /** ID of the eco timer setpoint item */
    public static final long ID_ECO_TIMER_SET_POINT = 1;


    /**
     * This id is separate from DataObject ids, because ListItem does not extend DataObject and
     * keeps its own field.
     */
    private long id;
    private String name;
    private String description;
    private boolean isClickable;

    public ListItem(long id, String name, String description, boolean isClickable) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isClickable = isClickable;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isClickable() {
        return isClickable;
    }

    @Override
    public String toString() {
        return "ListItem{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", isClickable=" + isClickable +
                '}';
    }
}
