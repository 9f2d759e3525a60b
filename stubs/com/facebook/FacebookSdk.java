package com.facebook;

import android.content.Context;

/**
 * A plain stand-in for the Facebook SDK's FacebookSdk, used because Facebook Login is a sign-in
 * service. sdkInitialize keeps the application context, where AccessToken caches the current
 * token, and restores a token cached by an earlier run.
 */
public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        AccessToken.loadCurrentAccessToken(applicationContext);
    }

    /**
     * Before sdkInitialize this returns null, where the SDK throws
     * FacebookSdkNotInitializedException.
     */
    static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
