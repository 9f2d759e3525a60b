/*
 * Describes one row of a mixed list that is either a section title or a controller, with an alarm
 * slot as well. The row type and label are derived from whichever field is non-null, checked in a
 * fixed order.
 */
package eu.jaltador.heating.data;

public class MultiPartListItem {

    public static final int ID_TYPE_TITLE = 1;
    public static final int ID_TYPE_CONTROLLER = 2;
    public static final int ID_TYPE_ALARM = 3;

    private String sectionTitle;
    private Alarm alarm;
    private Controller controller;

    public MultiPartListItem(Controller controller) {
        this.controller = controller;
    }

    public MultiPartListItem(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }


    /**
     * Checks in order: a non-null controller gives ID_TYPE_CONTROLLER, then a non-null alarm gives
     * ID_TYPE_ALARM, and anything else gives ID_TYPE_TITLE, including a title row built with a
     * null string.
     */
    public int getItemType() {
        return controller != null ? ID_TYPE_CONTROLLER : alarm != null ? ID_TYPE_ALARM : ID_TYPE_TITLE;
    }

    /**
     * Follows the same order as getItemType; a controller row shows the controller's name, which
     * may itself be null.
     */
    public String getLabel() {
        return controller != null ? controller.getName() : alarm != null ? alarm.getAlarmKey() : sectionTitle;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public Controller getController() {
        return controller;
    }
}
