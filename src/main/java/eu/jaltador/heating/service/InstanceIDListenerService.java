/*
 * Handles an Instance ID token refresh by clearing the stored push registration and starting
 * RegistrationIntentService, which then registers the device for the CIDs of the stored
 * controllers.
 */
package eu.jaltador.heating.service;

import android.content.Intent;

import eu.jaltador.heating.api.Logger;

import eu.jaltador.heating.util.SharedPrefsHelper;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    Logger logger = Logger.getLogger(this);

    @Override
    public void onTokenRefresh() {
        logger.debug("onTokenRefresh");

        // token refreshed, register with all cids

        final Intent intent = new Intent(this, RegistrationIntentService.class);

        SharedPrefsHelper.clearGcmRegistration(this);
        startService(intent);
    }

}
