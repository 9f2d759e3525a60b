package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A plain stand-in for Google Play services' GcmListenerService, used because play-services-gcm is
 * not served. A push message is delivered by starting the service with an intent whose extras are
 * the message's data: the extra "from" is the sender, every other extra is passed on in the data
 * Bundle. onMessageReceived runs in onStartCommand, then the service stops itself.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        Bundle data = extras != null ? new Bundle(extras) : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        // Runs on the thread calling onStartCommand, the main thread, whereas Play services call
        // onMessageReceived on a background thread.
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
