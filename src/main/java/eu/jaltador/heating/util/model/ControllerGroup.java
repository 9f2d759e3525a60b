/*
 * Pairs a group name with a list of controllers.
 */
package eu.jaltador.heating.util.model;

import eu.jaltador.heating.data.Controller;

import java.util.ArrayList;

public class ControllerGroup {

    /**
     * The list is stored and returned by reference, so every holder shares the same list and its
     * changes.
     */
    private final ArrayList<Controller> controllers;
    private final String groupName;

    public ControllerGroup(ArrayList<Controller> controllers, String groupName) {
        this.controllers = controllers;
        this.groupName = groupName;
    }

    public ArrayList<Controller> getControllers() {
        return controllers;
    }

    public String getGroupName() {
        return groupName;
    }
}
