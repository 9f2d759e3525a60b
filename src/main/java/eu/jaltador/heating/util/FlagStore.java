/*
 * Wraps a BoolKeyMap so that callers address flags only by CID and user. fromJson loads the store,
 * setFlag and getFlag read and change it, and toJson writes it back. All three delegate to the one
 * map field.
 */
package eu.jaltador.heating.util;

/**
 * Boolean flags keyed by two parts (controller CID and user e-mail), kept in a BoolKeyMap whose
 * third key part is always empty, so the stored JSON has BoolKeyMap's form.
 */
public class FlagStore {

    /**
     * The only state. The private constructor means every store comes from fromJson.
     */
    private final BoolKeyMap map;

    private FlagStore(BoolKeyMap map) {
        this.map = map;
    }

    /**
     * Null, empty or unparsable JSON yields an empty store, as BoolKeyMap.fromJson does.
     */
    public static FlagStore fromJson(String json) {
        return new FlagStore(BoolKeyMap.fromJson(json));
    }

    public void setFlag(String cid, String user, boolean value) {
        // The fixed third part means every entry written here sits under the same third key.
        map.setValue(cid, user, "", value);
    }

    /**
     * A flag never set reads as false.
     */
    public boolean getFlag(String cid, String user) {
        return map.getValue(cid, user, "");
    }

    public String toJson() {
        return map.toJson();
    }
}
