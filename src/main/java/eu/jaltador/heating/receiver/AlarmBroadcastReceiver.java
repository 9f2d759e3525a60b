/*
 * Turns alarm broadcasts into RequestIntentService work. One action starts a zone parameter
 * request and another starts a system parameter request; any other action is only logged.
 */
package eu.jaltador.heating.receiver;

import eu.jaltador.heating.api.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.jaltador.heating.service.RequestIntentService;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private Logger logger = Logger.getLogger(this);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("onReceive: " + intent);

        // Actions are compared ignoring case, and a null intent or an unmatched action does
        // nothing.
        if (intent != null && intent.getAction().equalsIgnoreCase("eu.jaltador.heating.ACTION_MAKE_REQUEST")) {
            RequestIntentService.startZoneParamsRequest(context);

        } else if (intent != null && intent.getAction().equalsIgnoreCase("eu.jaltador.heating.ACTION_MAKE_SYS_PARAMS_REQUEST")) {
            RequestIntentService.startSystemParamsRequest(context);
        }
    }
}
