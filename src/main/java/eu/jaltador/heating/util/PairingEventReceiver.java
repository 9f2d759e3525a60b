/*
 * Forwards ErrorResp events from the request dispatcher to one pairing listener: register stores
 * the listener and subscribes this object, unregister clears it and unsubscribes, and each
 * ErrorResp delivered in between is passed to onError.
 */
package eu.jaltador.heating.util;

import android.content.Context;

import eu.jaltador.heating.api.Logger;

import com.squareup.otto.Subscribe;

import eu.jaltador.heating.bus.RequestDispatcher;
import eu.jaltador.heating.data.response.ErrorResp;

public class PairingEventReceiver {
    private PairingListener listener;
    Logger logger = Logger.getLogger(this);

    public void unregister(Context context) {
        this.logger.debug("clearListener: " + this.listener);
        this.listener = null;
        RequestDispatcher.getInstance(context).unsubscribe(this);
    }

    public void register(Context context, PairingListener listener) {
        this.logger.debug("setListener: " + listener);
        this.listener = listener;
        RequestDispatcher.getInstance(context).subscribe(this);
    }

    /**
     * Otto delivers every ErrorResp posted on the bus here; the null check drops events that
     * arrive after the listener is cleared.
     */
    @Subscribe
    public void onControllerNotPaired(ErrorResp errorResp) {
        if (this.listener != null) {
            this.listener.onError(errorResp);
        }
    }

    public interface PairingListener {
        void onError(ErrorResp errorResp);
    }
}
