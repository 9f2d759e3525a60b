/*
 * Carries one alarm record: an id, a zone number, text fields for type, value, creation time, key
 * and message, a read flag and the Controller it belongs to. Only the read flag has a setter, so
 * every other field keeps whatever value it was given when the object was filled. The getters
 * expose the underscore field names in camel case.
 */
package eu.jaltador.heating.data;

import java.io.Serializable;

public class Alarm implements Serializable {
    private static final long serialVersionUID = 3024097081746214032L;
    private int id;
    private boolean unread;
    private int zone_number;
    private String message_type;
    private String alarm_value;
    private String created_at;
    private String alarm_key;
    private String message_text;
    private Controller controller;

    public int getId() {
        return id;
    }

    /**
     * The only mutator, so an alarm can be marked read or unread without touching its other
     * fields.
     */
    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isUnread() {
        return unread;
    }

    public int getZoneNumber() {
        return zone_number;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getAlarmKey() {
        return alarm_key;
    }

    public String getMessageText() {
        return message_text;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Leaves out message_type and the nested controller, so printing an alarm never calls the
     * Controller's toString.
     */
    @Override
    public String toString() {
        return "Alarm{" +
                "id=" + id +
                ", unread=" + unread +
                ", zone_number=" + zone_number +
                ", alarm_value='" + alarm_value + '\'' +
                ", created_at=" + created_at +
                ", alarm_key='" + alarm_key + '\'' +
                ", message_text='" + message_text + '\'' +
                '}';
    }
}
