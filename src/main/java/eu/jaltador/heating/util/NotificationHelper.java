/*
 * Builds and posts one status-bar notification per controller Message, each under a fresh id from
 * a counter held by a lazily created singleton. On Android 8 and later the alarm channel is
 * created by the first call that finds it missing, before the builder posts to it. The same id is
 * both the notification id and the PendingIntent request code, so separate notifications keep
 * separate intents, each carrying its own message to NotificationActivity.
 */
package eu.jaltador.heating.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import eu.jaltador.heating.R;
import eu.jaltador.heating.activity.NotificationActivity;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.Message;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts a status-bar notification for a controller {@link Message}. Tapping it opens
 * NotificationActivity with the message in EXTRA_NOTIFICATION_DATA.
 */
public class NotificationHelper {

    /**
     * Used both to create the channel and to post to it, so the two uses must stay the same
     * string.
     */
    private static final String CHANNEL_ID = "eu.jaltador.heating.CHANNEL_ALARMS";

    /**
     * Created by the first getInstance call; getInstance is synchronized so two threads cannot
     * create two instances with separate id counters.
     */
    private static NotificationHelper instance;

    /** Each notification gets its own id, so a new alarm does not replace the previous one. */
    private final AtomicInteger nextId = new AtomicInteger(1);

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * A null message (an unknown push type) posts nothing.
     */
    public void sendNotification(Context context, Message message) {
        // A null context also stops here, since the channel, the intent and the builder below all
        // need it.
        if (context == null || message == null) {
            Logger.warn("sendNotification - no message to show, aborting");
            return;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only while it is absent, so the app name is read as its title
            // only on that first call.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        // getAndIncrement hands out 1, 2, 3 and so on atomically, so concurrent calls never share
        // an id.
        final int id = nextId.getAndIncrement();
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("eu.jaltador.android.EXTRA_NOTIFICATION_DATA", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent; FLAG_IMMUTABLE,
        // available from API 23, keeps the receiver of the pending intent from changing them.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The id is also the request code, so each notification keeps its own message extra.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);

        String text = message.getDisplayText(context);
        // The same text is the collapsed line and the expanded BigTextStyle body; setAutoCancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(message.getControllerName())
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManagerCompat.from(context).notify(id, builder.build());
        Logger.debug("sendNotification - posted " + message);
    }
}
