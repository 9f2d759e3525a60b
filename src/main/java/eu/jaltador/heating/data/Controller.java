/*
 * Models one heating controller: the inherited database id, a hardware id, a CID, a name, a tag
 * and a permission level. Static helpers convert it to and from JSON through Gson; the JSON key
 * for permissionLevel is "permission_level", while the other fields use their Java names. Both
 * helpers log a failure and return null instead of throwing, so callers must null-check the
 * result.
 */
package eu.jaltador.heating.data;

import eu.jaltador.heating.api.Logger;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Class which describes Controller entity.
 */
public class Controller extends DataObject {

    /**
     * Values expected in permissionLevel; nothing here enforces them, and setPermissionLevel
     * accepts any string.
     */
    public static final String PERMISSION_LEVEL_ADMIN = "admin";
    public static final String PERMISSION_LEVEL_USER = "user";

    private static final long serialVersionUID = 1480091639170707427L;

    private String hwid;
    private String CID;
    private String name;
    private String tag;
    @SerializedName("permission_level")
    private String permissionLevel;

    public Controller() {

    }

    /**
     * Sets the protected id inherited from DataObject directly; tag stays null until setTag is
     * called.
     */
    public Controller(long id, String hwid, String cid, String name, String permissionLevel) {
        this.id = id;
        this.hwid = hwid;
        this.CID = cid;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    /**
     * Builds a new Gson on every call; any exception is logged under "toJson" and null is
     * returned.
     */
    public static String toJson(Controller controller) {
        String ret = null;
        try {
            ret = new GsonBuilder().create().toJson(controller);
        }
        catch (Exception e) {
            Logger.getLogger(Controller.class).error("toJson", e);
        }

        return ret;
    }

    /**
     * Returns null when data cannot be parsed, with the exception logged under "fromJson".
     */
    public static Controller fromJson(String data) {
        Controller ret = null;
        try {
            ret = new GsonBuilder().create().fromJson(data, Controller.class);
        }
        catch (Exception e) {
            Logger.getLogger(Controller.class).error("fromJson", e);
        }

        return ret;
    }

    /**
     * @return the CID
     */
    public String getCID() {
        return CID;
    }

    /**
     * @param cid the CID to set
     */
    public void setCID(String cid) {
        this.CID = cid;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    /**
     * @return the permission level
     */
    public String getPermissionLevel() {
        return permissionLevel;
    }

    /**
     * @param permissionLevel the permission level to set
     */
    public void setPermissionLevel(String permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Uppercases with Locale.ENGLISH so the result does not depend on the device locale; a
        // null name gives an empty string instead of throwing.
        return getName() != null ? getName().toUpperCase(Locale.ENGLISH) : "";
    }
}
