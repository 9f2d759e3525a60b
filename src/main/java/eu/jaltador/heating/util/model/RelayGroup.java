/*
 * Groups relays under a controller CID with a name that can be changed after construction, unlike
 * the CID and the list. The relay list is returned by reference.
 */
package eu.jaltador.heating.util.model;

import eu.jaltador.heating.data.Relay;

import java.util.List;

public class RelayGroup {

    private final List<Relay> relays;
    private final String cid;
    private String name;

    public RelayGroup(List<Relay> relays, String cid, String name) {
        this.relays = relays;
        this.name = name;
        this.cid = cid;
    }

    public List<Relay> getRelays() {
        return relays;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCid() {
        return cid;
    }
}
