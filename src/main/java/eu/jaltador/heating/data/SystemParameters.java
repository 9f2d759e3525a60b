/*
 * Carries a controller unit's system-wide settings as plain strings: the global eco flag, the
 * mode, status and outdoor-temperature threshold of three output relays, and the timezone and
 * daylight-saving flag. Two constructors fill separate groups of fields, one the eco and relay
 * values, the other the cid, timezone and daylight-saving values, leaving the rest null. The
 * public KEY_ constants equal the field names, so they name the same entries in serialized data.
 * isGlobalEcoActive is the one method that interprets a value rather than just storing or
 * returning it.
 */
package eu.jaltador.heating.data;

import android.text.TextUtils;

public class SystemParameters extends DataObject {

    private static final long serialVersionUID = 7844586804046102054L;

    /**
     * Equals the CuTimezone field name, so it names the timezone entry in serialized data.
     */
    public static final String KEY_CU_TIMEZONE = "CuTimezone";

    /**
     * String flags stored in GlobalEcoActive; isGlobalEcoActive treats only null, empty or
     * GLOBAL_ECO_INACTIVE as off.
     */
    public static final String GLOBAL_ECO_ACTIVE = "1";
    public static final String GLOBAL_ECO_INACTIVE = "0";

    public static String KEY_GLOBAL_ECO_ACTIVE = "GlobalEcoActive";

    /**
     * Relay keys are numbered 1 to 3 and each matches the field of the same name below, e.g.
     * "OutputRelay2Mode" names OutputRelay2Mode.
     */
    public final static String KEY_RELAY_1_MODE = "OutputRelay1Mode";
    public final static String KEY_RELAY_2_MODE = "OutputRelay2Mode";
    public final static String KEY_RELAY_3_MODE = "OutputRelay3Mode";

    public final static String KEY_RELAY_1_STATUS = "OutputRelay1Status";
    public final static String KEY_RELAY_2_STATUS = "OutputRelay2Status";
    public final static String KEY_RELAY_3_STATUS = "OutputRelay3Status";

    /**
     * One threshold key per relay, each matching an OutdoorTempTreshholdRelayNTempMode field and
     * keeping the Treshhold spelling of those names.
     */
    public final static String KEY_RELAY_OUTDOOR_TEMP_TRESHHOLD_RELAY_1_TEMP_MODE = "OutdoorTempTreshholdRelay1TempMode";
    public final static String KEY_RELAY_OUTDOOR_TEMP_TRESHHOLD_RELAY_2_TEMP_MODE = "OutdoorTempTreshholdRelay2TempMode";
    public final static String KEY_RELAY_OUTDOOR_TEMP_TRESHHOLD_RELAY_3_TEMP_MODE = "OutdoorTempTreshholdRelay3TempMode";

    // Field names match the keys used in serialized data
    private String GlobalEcoActive;
    /**
     * CUtype, OutdoorTemp and UsedNetworkConnectionInterface have getters but no setter or
     * constructor assignment in this class, so they hold null unless something fills the fields
     * directly.
     */
    private String CUtype;
    private String OutdoorTemp;
    private String OutputRelay1Mode;
    private String OutputRelay2Mode;
    private String OutputRelay3Mode;
    private String OutputRelay1Status;
    private String OutputRelay2Status;
    private String OutputRelay3Status;
    private String OutdoorTempTreshholdRelay1TempMode;
    private String OutdoorTempTreshholdRelay2TempMode;
    private String OutdoorTempTreshholdRelay3TempMode;
    private String UsedNetworkConnectionInterface;
    private String CuTimezone;
    private String AutomaticDaylightSavingsTime;
    /**
     * controllerId, tag and cid have no key constants; toString prints them together with the
     * device values.
     */
    private String controllerId;
    private String tag;
    private String cid;

    /**
     * Fills the eco flag and the three relays' mode, status and threshold; CUtype, OutdoorTemp,
     * the network interface, timezone, daylight-saving flag, controllerId, tag and cid stay null.
     */
    public SystemParameters(String globalEcoActive, String outputRelay1Mode, String outputRelay2Mode, String outputRelay3Mode,  String OutputRelay1Status, String OutputRelay2Status, String OutputRelay3Status,
                            String outdoorTempTreshholdRelay1TempMode, String outdoorTempTreshholdRelay2TempMode, String outdoorTempTreshholdRelay3TempMode) {
        this.GlobalEcoActive = globalEcoActive;
        this.OutputRelay1Mode = outputRelay1Mode;
        this.OutputRelay2Mode = outputRelay2Mode;
        this.OutputRelay3Mode = outputRelay3Mode;
        this.OutputRelay1Status = OutputRelay1Status;
        this.OutputRelay2Status = OutputRelay2Status;
        this.OutputRelay3Status = OutputRelay3Status;
        this.OutdoorTempTreshholdRelay1TempMode = outdoorTempTreshholdRelay1TempMode;
        this.OutdoorTempTreshholdRelay2TempMode = outdoorTempTreshholdRelay2TempMode;
        this.OutdoorTempTreshholdRelay3TempMode = outdoorTempTreshholdRelay3TempMode;
    }

    public String getGlobalEcoActive() {
        return GlobalEcoActive;
    }

    /**
     * Stores the value unchecked; isGlobalEcoActive later reads anything but null, empty or "0" as
     * active.
     */
    public void setGlobalEcoActive(String s) {
        this.GlobalEcoActive = s;
    }

    public String getCuType() {
        return CUtype;
    }

    public String getOutdoorTemp() {
        return OutdoorTemp;
    }

    public void setOutputRelay1Mode(String o) {
        this.OutputRelay1Mode = o;
    }

    public String getOutputRelay1Mode() {
        return OutputRelay1Mode;
    }

    public void setOutputRelay2Mode(String o) {
        this.OutputRelay2Mode = o;
    }

    public String getOutputRelay2Mode() {
        return OutputRelay2Mode;
    }

    public void setOutputRelay3Mode(String o) {
        this.OutputRelay3Mode = o;
    }

    public void setOutputRelay1Status(String s) {
        this.OutputRelay1Status = s;
    }


    public String getOutputRelay3Mode() {
        return OutputRelay3Mode;
    }

    public void setOutputRelay2Status(String s) {
        this.OutputRelay2Status = s;
    }


    public String getOutputRelay1Status() {
        return OutputRelay1Status;
    }

    public void setOutputRelay3Status(String s) {
        this.OutputRelay3Status = s;
    }


    public String getOutputRelay2Status() {
        return OutputRelay2Status;
    }

    public void setCuTimezone(String cuTimezone) {
        this.CuTimezone = cuTimezone;
    }

    public String getOutputRelay3Status() {
        return OutputRelay3Status;
    }

    /**
     * Sets controllerId, which has no getter here and appears only in toString.
     */
    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    public String getTag() {
        return tag;
    }

    public void setOutdoorTempTreshholdRelay1TempMode(
            String outdoorTempTreshholdRelay1TempMode) {
        this.OutdoorTempTreshholdRelay1TempMode = outdoorTempTreshholdRelay1TempMode;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUsedNetworkConnectionInterface() {
        return UsedNetworkConnectionInterface;
    }

    public void setOutdoorTempTreshholdRelay2TempMode(
            String outdoorTempTreshholdRelay2TempMode) {
        this.OutdoorTempTreshholdRelay2TempMode = outdoorTempTreshholdRelay2TempMode;
    }

    public String getCuTimezone() {
        return CuTimezone;
    }

    public void setOutdoorTempTreshholdRelay3TempMode(
            String outdoorTempTreshholdRelay3TempMode) {
        this.OutdoorTempTreshholdRelay3TempMode = outdoorTempTreshholdRelay3TempMode;
    }

    public String getAutomaticDaylightSavingsTime() {
        return AutomaticDaylightSavingsTime;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * TextUtils.isEmpty covers both null and zero length, so equals never runs on null. Any other
     * value counts as active: "1" gives true, "0" gives false, and an unexpected "2" also gives
     * true.
     */
    public boolean isGlobalEcoActive() {
        return !TextUtils.isEmpty(GlobalEcoActive) &&  !GlobalEcoActive.equals(GLOBAL_ECO_INACTIVE);
    }


    public String getOutdoorTempTreshholdRelay1TempMode() {
        return OutdoorTempTreshholdRelay1TempMode;
    }

    public String getOutdoorTempTreshholdRelay2TempMode() {
        return OutdoorTempTreshholdRelay2TempMode;
    }

    public String getOutdoorTempTreshholdRelay3TempMode() {
        return OutdoorTempTreshholdRelay3TempMode;
    }

    public String getCid() {
        return cid;
    }

    /**
     * Fills only cid, CuTimezone and AutomaticDaylightSavingsTime; the eco and relay fields stay
     * null, so isGlobalEcoActive returns false for an object built here.
     */
    public SystemParameters(String cid, String cuTimezone, String automaticDaylightSavingsTime) {
        this.cid = cid;
        this.CuTimezone = cuTimezone;
        this.AutomaticDaylightSavingsTime = automaticDaylightSavingsTime;
    }

    /**
     * Prints all eighteen fields in declaration order, including the ones no setter in this class
     * can change.
     */
    @Override
    public String toString() {
        return "SystemParameters{"
                + "GlobalEcoActive='" + GlobalEcoActive + '\''
                + ", CUtype='" + CUtype + '\''
                + ", OutdoorTemp='" + OutdoorTemp + '\''
                + ", OutputRelay1Mode='" + OutputRelay1Mode + '\''
                + ", OutputRelay2Mode='" + OutputRelay2Mode + '\''
                + ", OutputRelay3Mode='" + OutputRelay3Mode + '\''
                + ", OutputRelay1Status='" + OutputRelay1Status + '\''
                + ", OutputRelay2Status='" + OutputRelay2Status + '\''
                + ", OutputRelay3Status='" + OutputRelay3Status + '\''
                + ", OutdoorTempTreshholdRelay1TempMode='" + OutdoorTempTreshholdRelay1TempMode + '\''
                + ", OutdoorTempTreshholdRelay2TempMode='" + OutdoorTempTreshholdRelay2TempMode + '\''
                + ", OutdoorTempTreshholdRelay3TempMode='" + OutdoorTempTreshholdRelay3TempMode + '\''
                + ", UsedNetworkConnectionInterface='" + UsedNetworkConnectionInterface + '\''
                + ", CuTimezone='" + CuTimezone + '\''
                + ", AutomaticDaylightSavingsTime='" + AutomaticDaylightSavingsTime + '\''
                + ", controllerId='" + controllerId + '\''
                + ", tag='" + tag + '\''
                + ", cid='" + cid + '\''
                + '}';
    }
}
