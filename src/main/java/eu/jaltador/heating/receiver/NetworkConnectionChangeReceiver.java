/*
 * Reports connectivity changes to one attached listener, deciding each time from the live active
 * network rather than from the broadcast's extras.
 */
package eu.jaltador.heating.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectionChangeReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {

        public void onConnected();

        public void onDisconnected();
    }

    /**
     * True only when an active network exists and is connected; having no active network counts as
     * disconnected.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private ConnectivityListener listener;

    /**
     * The context must implement ConnectivityListener, or the cast throws ClassCastException; a
     * later call replaces the earlier listener.
     */
    public void attachListener(Context context) {
        listener = (ConnectivityListener) context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isNetworkConnected(context)) {
            if (listener != null) {
                listener.onConnected();
            }
        } else {
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }
}
