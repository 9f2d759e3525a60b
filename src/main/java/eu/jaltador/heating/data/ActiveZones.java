/*
 * Holds a list of Zone objects for one controller id, plus a tag that is set only after
 * construction. The list passed to the constructor is stored and returned as the same reference.
 */
package eu.jaltador.heating.data;

import java.util.ArrayList;

public class ActiveZones extends DataObject {
    private static final long serialVersionUID = -1115271869552827874L;

    private ArrayList<Zone> activeZones;
    private String tag;
    private long controllerId;

    /**
     * Leaves tag null until setTag is called.
     */
    public ActiveZones(ArrayList<Zone> activeZones, long controllerId) {
        this.activeZones = activeZones;
        this.controllerId = controllerId;
    }


    public String getTag() {
        return tag;
    }

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public ArrayList<Zone> getActiveZones() {
        return activeZones;
    }

    public long getControllerId() {
        return controllerId;
    }
}
