/*
 * Reports whether Google Play services are usable for push registration; the recoverable-error
 * check is the negation of that answer, and the error handler only writes a warning to the log.
 */
package eu.jaltador.heating.util;

import android.content.Context;

import eu.jaltador.heating.api.Logger;

/**
 * Google Play services checks for the push registration. In this build the Play services classes
 * (GCM, InstanceID) are the stand-ins under stubs/, which are always present, so they are
 * reported available.
 */
public class PlayServicesUtils {

    public static boolean isPlayServicesAvailable(Context context) {
        return true;
    }

    /** An error the user could resolve exists only while the services are unavailable. */
    public static boolean isUserRecoverableError(Context context) {
        // Returns false while availability is reported as true.
        return !isPlayServicesAvailable(context);
    }

    /**
     * Called from a Service, which cannot show a dialog: the problem is logged.
     */
    public static void showPlayServicesErrorDialog(Context context) {
        Logger.warn("Google Play services are not available, push notifications are off");
    }
}
