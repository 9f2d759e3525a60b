package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A plain stand-in for Google Play services' GoogleApiClient, used because Play services are not
 * served and sign-in is a sign-in service. There is no service to reach, so connect() always
 * succeeds. A client built with enableAutoManage is connected at once and is the one client managed
 * for its activity until stopAutoManage; building a second managed client for the same activity
 * throws IllegalStateException, as Play services do.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final Map<FragmentActivity, GoogleApiClient> managed = new WeakHashMap<>();

    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    /**
     * Sets the flag at once and calls no ConnectionCallbacks, whereas Play services connect
     * asynchronously and report through onConnected or onConnectionFailed.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public void stopAutoManage(FragmentActivity activity) {
        synchronized (managed) {
            if (managed.get(activity) == this) {
                managed.remove(activity);
                disconnect();
            }
        }
    }

    public static final class Builder {

        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.autoManageActivity = activity;
            return this;
        }

        public <O extends Api.ApiOptions> Builder addApi(Api<O> api, O options) {
            // No API needs setting up: the stand-in services answer without a connection.
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient();
            if (autoManageActivity != null) {
                synchronized (managed) {
                    if (managed.containsKey(autoManageActivity)) {
                        throw new IllegalStateException("Already managing a GoogleApiClient for this activity");
                    }
                    managed.put(autoManageActivity, client);
                }
                // Connected from build until stopAutoManage, whereas Play services connect an
                // auto-managed client in onStart and disconnect it in onStop.
                client.connect();
            }
            return client;
        }
    }
}
