/*
 * Relays request triggers through an IntentService. The static starters send an explicit intent
 * with one of two actions, and onHandleIntent re-sends that action as a broadcast for whichever
 * receivers carry out the zone or system parameter request.
 */
package eu.jaltador.heating.service;

import eu.jaltador.heating.api.Logger;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class RequestIntentService extends IntentService {

    private static Logger logger = Logger.getLogger(RequestIntentService.class);

    public RequestIntentService() {
        this("RequestIntentService");
    }

    public RequestIntentService(String name) {
        super(name);
    }

    public static void startZoneParamsRequest(final Context context) {
        logger.debug("runIntentServiceForZoneParams");

        final Intent intent = new Intent();
        // The target class name is built from the app's package name, so it resolves only while
        // that package name matches this Java package.
        intent.setClassName(context, context.getPackageName() + ".service.RequestIntentService");
        intent.setAction("eu.jaltador.heating.INTENT_START_REQUEST");

        context.startService(intent);
    }

    public static void startSystemParamsRequest(final Context context) {
        logger.debug("runIntentServiceForSystemParams");

        final Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".service.RequestIntentService");
        intent.setAction("eu.jaltador.heating.INTENT_START_SYS_PARAMS_REQUEST");

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.debug("onHandleIntent");

        // A null intent is ignored; otherwise at most one of the two checks below matches.
        if(intent == null) {
            return;
        }

        if(intent.getAction().equals("eu.jaltador.heating.INTENT_START_REQUEST")) {
            Intent i = new Intent();
            i.setAction("eu.jaltador.heating.INTENT_START_REQUEST");
            // The broadcast is implicit and carries only the action, so any receiver registered
            // for that action gets it.
            sendBroadcast(i);
        }

        if(intent.getAction().equals("eu.jaltador.heating.INTENT_START_SYS_PARAMS_REQUEST")) {
            Intent i = new Intent();
            i.setAction("eu.jaltador.heating.INTENT_START_SYS_PARAMS_REQUEST");
            sendBroadcast(i);
        }
    }
}
