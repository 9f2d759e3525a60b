/*
 * Keeps only the token string, with none of the user, application, permission or expiry data that
 * the Facebook SDK's token carries.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A plain stand-in for the Facebook SDK's AccessToken, used because Facebook Login is a sign-in
 * service. The current token is set by a successful login (LoginManager) and cached in the app's
 * SharedPreferences (file "facebook_access_token", key "token") once FacebookSdk is initialized.
 */
public final class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            SharedPreferences.Editor editor = prefs(context).edit();
            if (accessToken == null) {
                editor.remove("token");
            } else {
                editor.putString("token", accessToken.getToken());
            }
            editor.apply();
        }
    }

    static synchronized void loadCurrentAccessToken(Context context) {
        String cached = prefs(context).getString("token", null);
        current = cached != null ? new AccessToken(cached) : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("facebook_access_token", Context.MODE_PRIVATE);
    }
}
