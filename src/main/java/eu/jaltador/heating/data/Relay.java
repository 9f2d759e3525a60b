/*
 * Holds one output relay's settings as read from serialized data, with Gson's SerializedName
 * mapping JSON keys onto fields, and turns a relay index of 1 to 3 into its relay number string.
 * The mode and outdoor threshold getters substitute defaults when their field is null, so callers
 * see "off" and "1.0" rather than null.
 */
package eu.jaltador.heating.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Relay extends DataObject implements Serializable {

    private static final long serialVersionUID = -5825262153976756487L;

    public final static int RELAY_1_INDEX = 1;
    public final static int RELAY_2_INDEX = 2;
    public final static int RELAY_3_INDEX = 3;

    public final static String RELAY_1_NUMBER = "101";
    public final static String RELAY_2_NUMBER = "102";
    public final static String RELAY_3_NUMBER = "103";

    public final static String RELAY_MODE_OFF = "off";
    public final static String RELAY_MODE_ON = "on";
    public final static String RELAY_MODE_TEMP_MODE = "temp_mode";
    public final static String RELAY_MODE_TIMER = "timer";

    public final static String DEFAULT_OUTDOOR_TEMP_THRESHOLD = "1.0";

    @SerializedName("OutputRelayMode")
    private String relayMode;

    @SerializedName("OutputRelayStatus")
    private String relayStatus;

    @SerializedName("name")
    private String relayName;

    @SerializedName("Index")
    private int index;

    /**
     * The key keeps the spelling Treshhold; changing it would stop Gson from filling this field.
     */
    @SerializedName("OutdoorTempTreshholdRelayTempMode")
    private String outdoorTempTreshholdRelayTempMode;

    /**
     * Maps index 1, 2 or 3 to "101", "102" or "103"; any other index, including 0, falls through
     * the switch and returns null.
     */
    public static String getRelayNumber(int index) {
        String relayNumber = null;
        switch (index) {
            case RELAY_1_INDEX:
                relayNumber = RELAY_1_NUMBER;
                break;
            case RELAY_2_INDEX:
                relayNumber = RELAY_2_NUMBER;
                break;
            case RELAY_3_INDEX:
                relayNumber = RELAY_3_NUMBER;
                break;
        }
        return relayNumber;
    }

    public String getRelayMode() {
        // A relay whose mode was never set, or that came without the OutputRelayMode key, reads as
        // RELAY_MODE_OFF.
        return relayMode == null ? RELAY_MODE_OFF : relayMode;
    }

    public void setRelayMode(String relayMode) {
        this.relayMode = relayMode;
    }

    public String getRelayStatus() {
        return relayStatus;
    }

    public void setRelayName(String relayName) {
        this.relayName = relayName;
    }

    public String getRelayName() {
        return relayName;
    }

    public void setOutdoorTempTreshholdRelayTempMode(
            String outdoorTempTreshholdRelayTempMode) {
        this.outdoorTempTreshholdRelayTempMode = outdoorTempTreshholdRelayTempMode;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the stored threshold, or DEFAULT_OUTDOOR_TEMP_THRESHOLD when it is null; an empty
     * string is returned as is.
     */
    public String getOutdoorTempThreshold() {
        return outdoorTempTreshholdRelayTempMode == null ? DEFAULT_OUTDOOR_TEMP_THRESHOLD
                : outdoorTempTreshholdRelayTempMode;
    }

    /**
     * Autoboxes the int index into an Integer, so index 2 becomes Integer 2.
     */
    public Object getIndexAsObject() {
        return this.index;
    }

    @Override
    public String toString() {
        return "Relay{"
                + "relayMode='" + relayMode + '\''
                + ", relayStatus='" + relayStatus + '\''
                + ", relayName='" + relayName + '\''
                + ", index=" + index
                + ", outdoorTempTreshholdRelayTempMode='" + outdoorTempTreshholdRelayTempMode + '\''
                + '}';
    }

}
