/*
 * Turns a controller warning into localized display text: the numeric type picks a string
 * resource, and the controller name plus one or two data values fill its placeholders. Types 1 to
 * 30 each have a case in getDisplayText, while type 0 and any unlisted value go to Message's own
 * getDisplayText. The type, controllerName, data1 and data2 fields it reads come from Message,
 * which the two constructors fill.
 */
package eu.jaltador.heating.data;

import android.content.Context;

import eu.jaltador.heating.R;

public class WarningMessage extends Message {

    private static final long serialVersionUID = -1733076049619242558L;

    /**
     * Warning of unknown type
     */
    public static final int TYPE_WARNING_GENERIC = 0;

    /**
     * Warning concerning outdoor temperature
     */
    public static final int TYPE_WARNING_LOW_OUTDOOR_TEMP = 1;
    /**
     * Types 1 to 20 and 29 to 30 come in low/high pairs, low odd and high even, e.g. 1 and 2 for
     * outdoor temperature.
     */
    public static final int TYPE_WARNING_HIGH_OUTDOOR_TEMP = 2;

    /**
     * Warning concerning heating water temperature
     */
    public static final int TYPE_WARNING_HEATING_WATER_TEMP_LOW = 3;
    public static final int TYPE_WARNING_HEATING_WATER_TEMP_HIGH = 4;

    /**
     * Warning concerning heating return water temperature
     */
    public static final int TYPE_WARNING_HEATING_RET_WATER_TEMP_LOW = 5;
    public static final int TYPE_WARNING_HEATING_RET_WATER_TEMP_HIGH = 6;

    /**
     * Warning concerning heating water flow
     */
    public static final int TYPE_WARNING_HEATING_WATER_FLOW_LOW = 7;
    public static final int TYPE_WARNING_HEATING_WATER_FLOW_HIGH = 8;

    /**
     * Warning concerning generic temperature Y
     */
    public static final int TYPE_WARNING_GENERIC_TEMP_Y_LOW = 9;
    public static final int TYPE_WARNING_GENERIC_TEMP_Y_HIGH = 10;

    /**
     * Warning concerning power
     */
    public static final int TYPE_WARNING_POWER_LOW = 11;
    public static final int TYPE_WARNING_POWER_HIGH = 12;

    /**
     * Warning concerning heating power
     */
    public static final int TYPE_WARNING_LOW_HEATING_POWER = 13;
    public static final int TYPE_WARNING_HIGH_HEATING_POWER = 14;

    /**
     * Warning concerning heating water pressure
     */
    public static final int TYPE_WARNING_LOW_HEATING_WATER_PRESSURE = 15;
    public static final int TYPE_WARNING_HIGH_HEATING_WATER_PRESSURE = 16;

    /**
     * Warning concerning zone room temperature
     */
    public static final int TYPE_WARNING_ROOM_TEMP_LOW = 17;
    public static final int TYPE_WARNING_ROOM_TEMP_HIGH = 18;

    /**
     * Warning concerning zone floor temperature
     */
    public static final int TYPE_WARNING_FLOOR_TEMP_LOW = 19;
    public static final int TYPE_WARNING_FLOOR_TEMP_HIGH = 20;

    /**
     * Warning concerning generic system error
     */
    public static final int TYPE_WARNING_GENERIC_SYSTEM_ERROR = 21;

    /**
     * Warning concerning power failure
     */
    public static final int TYPE_WARNING_POWER_FAILURE = 22;

    /**
     * Warning concerning wifi module failure
     */
    public static final int TYPE_WARNING_WIFI_MODULE_FAILURE = 23;

    /**
     * Warning concerning Radio CMU failure
     */
    public static final int TYPE_WARNING_RADIO_CMU_FAILURE = 24;

    /**
     * Warning concerning RU low battery status
     */
    public static final int TYPE_WARNING_RU_LOW_BATTERY = 25;

    /**
     * Warning concerning RU communication failure
     */
    public static final int TYPE_WARNING_RU_COMM_FAILURE = 26;

    /**
     * Warning concerning TRV communication failure
     */
    public static final int TYPE_WARNING_TRV_COMM_FAILURE = 27;

    /**
     * Warning about relay status changing
     */
    public static final int TYPE_WARNING_RELAY_STATUS_CHANGED = 28;

    /**
     * Warning about zone low humidity
     */
    public static final int TYPE_WARNING_ROOM_HUMIDITY_LOW = 29;

    /**
     * Warning about zone high humidity
     */
    public static final int TYPE_WARNING_ROOM_HUMIDITY_HIGH = 30;

    /**
     * Warning message constructor
     * @param controllerName - controller name
     * @param type - message type
     */
    public WarningMessage(long controllerId, String controllerName, int type, String message, String data1) {
        // Passes no data2, so the types whose text uses data2 (17 to 20 and 28 to 30) get whatever
        // Message holds in that field.
        super(controllerId, controllerName, type, message, data1);
    }

    /**
     * Six-argument form for warnings whose text needs a second value, such as room temperature or
     * relay status changes.
     */
    public WarningMessage(long controllerId, String controllerName, int type, String message, String data1, String data2) {
        super(controllerId, controllerName, type, message, data1, data2);
    }

    /**
     * Each case calls Context.getString with a resource id and format arguments, which are
     * substituted into the resource's placeholders in order; in every case below the controller
     * name is the first argument.
     */
    @Override
    public String getDisplayText(Context context) {

        String displayText;

        // type is the int given to the constructor and read from Message; the switch compares it
        // against the constants above.
        switch (type) {
            // Cases 1 to 16 cover readings out of range and pass the controller name and data1,
            // e.g. type 1 with name "Home" and data1 "-12" formats the low outdoor temperature
            // resource with those two values.
            case TYPE_WARNING_LOW_OUTDOOR_TEMP:
                displayText = context.getString(R.string.text_warning_controller_low_outdoor_temp, controllerName, data1);
                break;
            case TYPE_WARNING_HIGH_OUTDOOR_TEMP:
                displayText = context.getString(R.string.text_warning_controller_high_outdoor_temp, controllerName, data1);
                break;
            case TYPE_WARNING_HEATING_WATER_TEMP_LOW:
                displayText = context.getString(R.string.text_warning_controller_heating_water_temp_low, controllerName, data1);
                break;
            case TYPE_WARNING_HEATING_WATER_TEMP_HIGH:
                displayText = context.getString(R.string.text_warning_controller_heating_water_temp_high, controllerName, data1);
                break;
            case TYPE_WARNING_HEATING_RET_WATER_TEMP_LOW:
                displayText = context.getString(R.string.text_warning_controller_heating_ret_water_temp_low, controllerName, data1);
                break;
            case TYPE_WARNING_HEATING_RET_WATER_TEMP_HIGH:
                displayText = context.getString(R.string.text_warning_controller_heating_ret_water_temp_high, controllerName, data1);
                break;
            case TYPE_WARNING_HEATING_WATER_FLOW_LOW:
                displayText = context.getString(R.string.text_warning_controller_heating_water_flow_low, controllerName, data1);
                break;
            case TYPE_WARNING_HEATING_WATER_FLOW_HIGH:
                displayText = context.getString(R.string.text_warning_controller_heating_water_flow_high, controllerName, data1);
                break;
            case TYPE_WARNING_GENERIC_TEMP_Y_LOW:
                displayText = context.getString(R.string.text_warning_controller_generic_temp_Y_low, controllerName, data1);
                break;
            case TYPE_WARNING_GENERIC_TEMP_Y_HIGH:
                displayText = context.getString(R.string.text_warning_controller_generic_temp_Y_high, controllerName, data1);
                break;
            // Power and heating-power readings follow the same two-argument pattern as the
            // temperature and flow cases above.
            case TYPE_WARNING_POWER_LOW:
                displayText = context.getString(R.string.text_warning_controller_power_low, controllerName, data1);
                break;
            case TYPE_WARNING_POWER_HIGH:
                displayText = context.getString(R.string.text_warning_controller_power_high, controllerName, data1);
                break;
            case TYPE_WARNING_LOW_HEATING_POWER:
                displayText = context.getString(R.string.text_warning_controller_low_heating_power, controllerName, data1);
                break;
            case TYPE_WARNING_HIGH_HEATING_POWER:
                displayText = context.getString(R.string.text_warning_controller_high_heating_power, controllerName, data1);
                break;
            // Pressure warnings also take only data1, so any data2 on these messages is not shown.
            case TYPE_WARNING_LOW_HEATING_WATER_PRESSURE:
                displayText = context.getString(R.string.text_warning_controller_low_heating_water_pressure, controllerName, data1);
                break;
            case TYPE_WARNING_HIGH_HEATING_WATER_PRESSURE:
                displayText = context.getString(R.string.text_warning_controller_high_heating_water_pressure, controllerName, data1);
                break;
            // Room and floor temperature warnings are the first to pass data2 as a third argument;
            // data1 and data2 fill the resource in that order.
            case TYPE_WARNING_ROOM_TEMP_LOW:
                displayText = context.getString(R.string.text_warning_controller_room_temp_low, controllerName, data1, data2);
                break;
            case TYPE_WARNING_ROOM_TEMP_HIGH:
                displayText = context.getString(R.string.text_warning_controller_room_temp_high, controllerName, data1, data2);
                break;
            case TYPE_WARNING_FLOOR_TEMP_LOW:
                displayText = context.getString(R.string.text_warning_controller_floor_temp_low, controllerName, data1, data2);
                break;
            case TYPE_WARNING_FLOOR_TEMP_HIGH:
                displayText = context.getString(R.string.text_warning_controller_floor_temp_high, controllerName, data1, data2);
                break;
            // Types 21 to 24 concern the controller itself, so only its name is passed and data1
            // and data2 are not shown.
            case TYPE_WARNING_GENERIC_SYSTEM_ERROR:
                displayText = context.getString(R.string.text_warning_controller_generic_system_error, controllerName);
                break;
            case TYPE_WARNING_POWER_FAILURE:
                displayText = context.getString(R.string.text_warning_controller_power_failure, controllerName);
                break;
            case TYPE_WARNING_WIFI_MODULE_FAILURE:
                displayText = context.getString(R.string.text_warning_controller_wifi_module_failure, controllerName);
                break;
            case TYPE_WARNING_RADIO_CMU_FAILURE:
                displayText = context.getString(R.string.text_warning_controller_radio_cmu_failure, controllerName);
                break;
            // Types 25 to 27 pass data1 alongside the controller name.
            case TYPE_WARNING_RU_LOW_BATTERY:
                displayText = context.getString(R.string.text_warning_controller_ru_low_battery, controllerName, data1);
                break;
            case TYPE_WARNING_RU_COMM_FAILURE:
                displayText = context.getString(R.string.text_warning_controller_ru_comm_failure, controllerName, data1);
                break;
            case TYPE_WARNING_TRV_COMM_FAILURE:
                displayText = context.getString(R.string.text_warning_controller_trv_comm_failure, controllerName, data1);
                break;
            // Relay status changes pass two values, data1 and data2, after the controller name.
            case TYPE_WARNING_RELAY_STATUS_CHANGED:
                displayText = context.getString(R.string.text_warning_controller_relay_status_changed, controllerName, data1, data2);
                break;
            // Humidity warnings use the same three-argument form as room temperature, e.g. type 29
            // with data1 and data2 filling the low humidity resource.
            case TYPE_WARNING_ROOM_HUMIDITY_LOW:
                displayText = context.getString(R.string.text_warning_controller_room_humidity_low, controllerName, data1, data2);
                break;
            case TYPE_WARNING_ROOM_HUMIDITY_HIGH:
                displayText = context.getString(R.string.text_warning_controller_room_humidity_high, controllerName, data1, data2);
                break;
            // TYPE_WARNING_GENERIC (0), and any type number without a case here, falls back to
            // Message's text, so a new type shows that text until a case is added.
            default:
                displayText = super.getDisplayText(context);
                break;
        }

        // displayText is assigned on every branch, including default, so it is definitely assigned
        // here.
        return displayText;
    }
}
