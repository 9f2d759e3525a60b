/*
 * Passes each controller callback on to a delegate that can be set or swapped later; while no
 * delegate is set, callbacks are dropped without any effect.
 */
package eu.jaltador.heating.util;

import eu.jaltador.heating.data.ControllerWrapper;

public class ForwardingListener implements DataTasks.ControllerWrapperListener {

    private DataTasks.ControllerWrapperListener delegate;

    public void setDelegate(DataTasks.ControllerWrapperListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onController(ControllerWrapper controllerWrapper) {
        if (delegate != null) {
            delegate.onController(controllerWrapper);
        }
    }

}
