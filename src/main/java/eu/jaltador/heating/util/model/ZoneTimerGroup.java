/*
 * Holds a list of zone timers, shared by reference, and a label that stays null until setLabel is
 * called.
 */
package eu.jaltador.heating.util.model;

import eu.jaltador.heating.data.ZoneTimer;

import java.util.ArrayList;

public class ZoneTimerGroup {

    private ArrayList<ZoneTimer> timers;
    private String label;

    public ZoneTimerGroup(ArrayList<ZoneTimer> timers) {
        this.timers = timers;
    }

    public ArrayList<ZoneTimer> getTimers() {
        return timers;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
