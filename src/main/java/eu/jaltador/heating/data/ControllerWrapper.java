/*
 * Pairs a Controller with an exists flag, both fixed at construction. Neither can change
 * afterward, and the constructor does not check the Controller for null.
 */
package eu.jaltador.heating.data;

public class ControllerWrapper extends DataObject {

    private static final long serialVersionUID = -9035719775277485049L;

    private Controller controller;
    private boolean exists;

    public ControllerWrapper(Controller controller, boolean exists) {
        this.controller = controller;
        this.exists = exists;
    }

    public Controller getController() {
        return controller;
    }

    public boolean isExists() {
        return exists;
    }
}
