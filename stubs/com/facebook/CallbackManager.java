package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * A plain stand-in for the Facebook SDK's CallbackManager, used because Facebook Login is a sign-in
 * service: the activity passes its results to onActivityResult, which hands them to the callback
 * registered for the request code (see LoginManager).
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
