/*
 * Wraps a map from string keys to relay names, together with a tag and a CID that are set
 * separately after construction. Only the map and the tag have getters, and toString prints all
 * three.
 */
package eu.jaltador.heating.util.model;

import java.util.HashMap;

public class RelayNameHelper {

    private HashMap<String, String> nameMap;
    private String tag;
    private String cid;

    public RelayNameHelper(HashMap<String, String> nameMap) {
        this.nameMap = nameMap;
    }

    public HashMap<String, String> getNameMap() {
        return nameMap;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    @Override
    public String toString() {
        return "RelayNameHelper{" +
                "nameMap=" + nameMap +
                ", tag='" + tag + '\'' +
                ", cid='" + cid + '\'' +
                '}';
    }
}
