/*
 * Represents one message tied to a controller by id and name, with an int type, the message text
 * and two extra data strings. getDisplayText fills a string resource with the controller name and
 * the message, so it needs an Android Context. Fields are protected, and data1 and data2 have no
 * getters here.
 */
package eu.jaltador.heating.data;

import android.content.Context;

import eu.jaltador.heating.R;

/**
 * This class represents app internal messages related to a controller.
 */
public class Message extends DataObject {

    /**
     * The only type value defined here; the no-arg constructor leaves type at its int default of
     * 0, which also counts as generic.
     */
    public static final int TYPE_MESSAGE_GENERIC = 0;

    private static final long serialVersionUID = -3386971928194343267L;

    protected long controllerId;
    protected int type;
    protected String message;
    protected String controllerName;
    protected String data1;
    protected String data2;

    public Message() {

    }

    /**
     * Same as the six-argument form but leaves data2 null.
     */
    public Message(long controllerId, String controllerName, int type, String message, String data1) {
        this.controllerId = controllerId;
        this.type = type;
        this.message = message;
        this.controllerName = controllerName;
        this.data1 = data1;
    }

    public Message(long controllerId, String controllerName, int type, String message, String data1, String data2) {
        this.controllerId = controllerId;
        this.type = type;
        this.message = message;
        this.controllerName = controllerName;
        this.data1 = data1;
        this.data2 = data2;
    }

    public long getControllerId() {
        return controllerId;
    }

    /**
     * Passes controllerName as the first format argument and message as the second, so the
     * resource's placeholders must follow that order.
     */
    public String getDisplayText(Context context) {
        return context.getString(R.string.text_message_controller_generic, controllerName, message);
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getControllerName() {
        return controllerName;
    }

    @Override
    public String toString() {
        // getClass() gives the runtime type, so a subclass prints its own simple name.
        return getClass().getSimpleName() + " for controller " + getControllerId() + " with type: " + getType()
                + " and message: " + getMessage();
    }
}
