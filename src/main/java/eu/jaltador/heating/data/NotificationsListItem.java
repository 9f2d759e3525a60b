/*
 * Describes one row of a notifications list: either a section title or an alarm with a time string
 * prepared by the caller. The row type, label and controller are all derived from whether the
 * alarm is present.
 */
package eu.jaltador.heating.data;

public class NotificationsListItem {

    public static final int ID_TYPE_TITLE = 1;
    public static final int ID_TYPE_ALARM = 2;

    private String sectionTitle;
    private Alarm alarm;
    private String timeString;

    public NotificationsListItem(Alarm alarm, String timeString) {
        this.alarm = alarm;
        this.timeString = timeString;
    }

    public NotificationsListItem(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    /**
     * Only the alarm decides the type, so building with a null alarm gives a title row whose label
     * is the null sectionTitle.
     */
    public int getItemType() {
        return alarm != null ? ID_TYPE_ALARM : ID_TYPE_TITLE;
    }

    public String getLabel() {
        return alarm != null ? alarm.getAlarmKey() : sectionTitle;
    }

    /**
     * Returns null for title rows and otherwise the alarm's Controller, which can also be null.
     */
    public Controller getController() {
        return alarm != null ? alarm.getController() : null;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public String getTimeString() {
        return timeString;
    }
}
