/*
 * Registers the device's push token with the backend for the locally stored controllers.
 * onHandleIntent runs startRegisterGcm on the IntentService worker thread. That method reuses the
 * token from shared preferences, or fetches a new one from InstanceID when none is stored and Play
 * Services is available. registerForControllers then sends the token for each controller not yet
 * marked as sent. Shared preferences record the last result code, a sent flag per CID, an error
 * dialog counter and, after a successful send, the token.
 */
package eu.jaltador.heating.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import eu.jaltador.heating.api.Logger;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.RegisterPushTokenRequest;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.RegisterPushTokenResp;
import eu.jaltador.heating.database.DatabaseRepository;
import eu.jaltador.heating.util.PlayServicesUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;
import java.util.ArrayList;

public class RegistrationIntentService extends IntentService {

    Logger logger = Logger.getLogger(this);

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    /**
     * Sends one CID and token pair. Success records result 1, marks the CID sent and stores the
     * token; an error records result 3 and clears the CID's sent flag so a later run sends it
     * again. Both paths reset the dialog counter.
     */
    private void finishRegisterGcm(final Context context, final String token, final String cid) {
        logger.debug("finishRegisterGCM - cid: " + cid + ", token: " + token);

        new RegisterPushTokenRequest(context).registerPushToken(cid, token, new RegisterPushTokenRequest.RegisterPushTokenCallback() {
            @Override
            public void onError(ErrorResp er) {
                logger.error("finishRegisterGCM - onSetPushTokenRequestFailed: " + er);
                SharedPrefsHelper.setGcmLastRegisterResult(context, 3);
                SharedPrefsHelper.setGcmErrorNotificationCount(context, 0);
                SharedPrefsHelper.setGcmTokenSent(context, cid, false);
            }

            @Override
            public void onSuccess(RegisterPushTokenResp response) {
                logger.debug("finishRegisterGCM - onSetPushTokenRequestSuccess: " + response);
                SharedPrefsHelper.setGcmLastRegisterResult(context, 1);
                SharedPrefsHelper.setGcmErrorNotificationCount(context, 0);
                SharedPrefsHelper.setGcmTokenSent(context, cid, true);
                SharedPrefsHelper.setGcmRegistrationId(context, token);
            }
        });
    }

    private static String getStoredToken(final Context ctx) {
        return SharedPrefsHelper.getGcmRegistrationId(ctx);
    }

    public void startRegisterGcm(final Context context) {
        logger.debug("startRegisterGCM");

        // Both config checks record result 0 and clear the stored registration before returning.
        if (AppConfig.SKIP_GCM_REGISTRATION) {
            SharedPrefsHelper.clearGcmRegistration(context);
            SharedPrefsHelper.setGcmLastRegisterResult(context, 0);
            return;
        }

        if(TextUtils.isEmpty(AppConfig.gcmSenderId)) {
            SharedPrefsHelper.clearGcmRegistration(context);
            SharedPrefsHelper.setGcmLastRegisterResult(context, 0);
            return;
        }

        final String[] token = { getStoredToken(context) };
        logger.debug("startRegisterGCM oldToken: " + token[0]);

        if (TextUtils.isEmpty(token[0])) {
            SharedPrefsHelper.clearGcmRegistration(context);

            // Without Play Services, result 2 is recorded and the dialog is shown only while the
            // counter is below 3, so at most three times until a later success or server error
            // resets the counter.
            if (!PlayServicesUtils.isPlayServicesAvailable(context)) {
                SharedPrefsHelper.setGcmLastRegisterResult(context, 2);

                PlayServicesUtils.isUserRecoverableError(context);

                int errorCount = SharedPrefsHelper.getGcmErrorNotificationCount(context);
                if(errorCount < 3) {
                    PlayServicesUtils.showPlayServicesErrorDialog(context);
                    errorCount++;
                    SharedPrefsHelper.setGcmErrorNotificationCount(context, errorCount);
                }
            } else {
                try {
                    // getToken blocks on the network, so this must stay off the main thread; an
                    // IOException is only printed and leaves the result code unchanged.
                    token[0] = InstanceID.getInstance(context).getToken(AppConfig.gcmSenderId, "GCM", null);
                    registerForControllers(context, token[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            registerForControllers(context, token[0]);
        }
    }

    public void registerForControllers(final Context context, final String token) {
        DatabaseRepository repo = new DatabaseRepository(context);
        ArrayList<Controller> controllers = repo.loadControllers(context);

        // No stored controllers means no request is made.
        if(controllers == null || controllers.size() == 0) {
            return;
        }

        for(Controller controller : controllers) {

            // A CID already marked as sent is skipped but still recorded as result 1 with the
            // counter reset; an empty CID is never skipped, so it is sent along with the token.
            if(!TextUtils.isEmpty(controller.getCID()) && SharedPrefsHelper.isGcmTokenSent(context, controller.getCID())) {
                SharedPrefsHelper.setGcmErrorNotificationCount(context, 0);
                SharedPrefsHelper.setGcmLastRegisterResult(context, 1);
                continue;
            }

            finishRegisterGcm(context, token, controller.getCID());
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.debug("onHandleIntent");
        startRegisterGcm(this);
    }
}
