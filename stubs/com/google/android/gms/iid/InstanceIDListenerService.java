package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain stand-in for Google Play services' InstanceIDListenerService, used because
 * play-services-gcm is not served. Starting the service stands for a token refresh: the app's
 * instance id is renewed (so InstanceID.getToken gives new tokens), onTokenRefresh runs, and the
 * service stops itself.
 */
public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        InstanceID.getInstance(this).renew();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
