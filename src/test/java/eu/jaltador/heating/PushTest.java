/*
 * Drives the app's push handling end to end under Robolectric against the server kept by
 * AppTestBase. Logging in makes MainActivity start the registration service. The tests take that
 * intent off the shadow's queue, run it by hand, then poll until every controller holds the token
 * and the preferences mark it sent. Alarm pushes are built as intents and handed to the GCM
 * service; the shadow notification manager shows what was posted, and each notification's content
 * intent is opened in the notification screen. cidA, cidB and main are set only by logInToMain, so
 * a test must call it before using them.
 */
package eu.jaltador.heating;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import eu.jaltador.heating.activity.LauncherActivity;
import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.activity.NotificationActivity;
import eu.jaltador.heating.service.GcmIntentService;
import eu.jaltador.heating.service.InstanceIDListenerService;
import eu.jaltador.heating.service.RegistrationIntentService;
import eu.jaltador.heating.service.RequestIntentService;
import eu.jaltador.heating.util.SharedPrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: token registration and refresh, an alarm push to its notification and screen, the request receiver. */
public class PushTest extends AppTestBase {

    private static final String EMAIL = "ann@example.com";
    /**
     * Tag of the message dialog in the notification screen's support fragment manager; dialogText
     * and screenshotDialog both look it up by this tag.
     */
    private static final String DIALOG = "eu.jaltador.android.TAG_MESSAGE_DIALOG";

    /**
     * Its shadow records started services and sent broadcasts for the whole test, which
     * nextService and the request test read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller ids the server assigns on account creation, so logInToMain reads them back by
     * hardware id.
     */
    private String cidA;
    private String cidB;

    private MainActivity main;

    /** Logs in (the controllers land in the database) and returns the registration service MainActivity started. */
    private Intent logInToMain() {
        account(EMAIL, "secret12", "HW-A", "HW-B");
        cidA = server.findControllerByHwid("HW-A").getCid();
        cidB = server.findControllerByHwid("HW-B").getCid();
        main = logIn(EMAIL, "secret12", MainActivity.class);
        // MainActivity only queues the registration service; handing its intent back lets register
        // run it on the test thread.
        return nextService(RegistrationIntentService.class);
    }

    /**
     * Pops started services off the shadow's queue until one matches the class, discarding the
     * others, so a later call cannot find a service skipped here. It throws once the queue is
     * empty.
     */
    private Intent nextService(Class<?> type) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Implicit intents have no component, so that is checked before the class name.
            if (started.getComponent() != null && started.getComponent().getClassName().equals(type.getName())) {
                return started;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    private void register(Intent intent) {
        // handleIntent runs the service's work on the calling thread, but the server's answer may
        // arrive later, which is why callers follow with waitForToken.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
    }

    /**
     * Polls until each listed controller holds the token on the server and is flagged sent
     * locally, and the stored registration id equals the token; the first controller that fails
     * either check ends that poll with false.
     */
    private void waitForToken(final String token, final String... cids) {
        waitFor("the token on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String cid : cids) {
                    // The app marks a controller sent when the server's answer reaches it.
                    if (!server.findController(cid).getPushTokens().containsKey(token)
                            || !SharedPrefsHelper.isGcmTokenSent(app, cid)) {
                        return false;
                    }
                }
                return token.equals(SharedPrefsHelper.getGcmRegistrationId(app));
            }
        });
    }

    private String expectedToken() throws Exception {
        // Asks InstanceID with the same sender id and scope string the app is expected to use, so
        // the test knows which token should reach the server.
        return InstanceID.getInstance(app).getToken(AppConfig.gcmSenderId, "GCM", null);
    }

    @Test
    public void registrationSendsTheTokenForEachController() throws Exception {
        Intent start = logInToMain();
        register(start);
        String token = expectedToken();
        waitForToken(token, cidA, cidB);
        assertEquals("gcm", server.findController(cidA).getPushTokens().get(token));
        assertTrue(SharedPrefsHelper.isGcmTokenSent(app, cidA) && SharedPrefsHelper.isGcmTokenSent(app, cidB));
        // Default -1 keeps a missing result apart from the recorded 1 for success and 0 for a
        // skipped registration.
        assertEquals(1, SharedPrefsHelper.getPrefs(app).getInt("eu.jaltador.heating.PREF_GCM_LAST_REGISTER_RESULT", -1));

        // The skip flag clears the stored registration and records result 0.
        AppConfig.SKIP_GCM_REGISTRATION = true;
        // AppConfig's flag is static and outlives this test, so finally restores it even if the
        // registration throws.
        try {
            register(start);
        } finally {
            AppConfig.SKIP_GCM_REGISTRATION = false;
        }
        assertNull(SharedPrefsHelper.getGcmRegistrationId(app));
        assertEquals(0, SharedPrefsHelper.getPrefs(app).getInt("eu.jaltador.heating.PREF_GCM_LAST_REGISTER_RESULT", -1));
    }

    @Test
    public void tokenRefreshRegistersTheNewToken() throws Exception {
        register(logInToMain());
        String old = expectedToken();
        waitForToken(old, cidA, cidB);

        // Starting the listener service stands for a token refresh; the assertions below require
        // it to clear the stored id and queue a new registration.
        Robolectric.buildService(InstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
        Intent again = nextService(RegistrationIntentService.class);
        assertNull(SharedPrefsHelper.getGcmRegistrationId(app));
        settle(200);
        register(again);
        String renewed = expectedToken();
        // A different token proves the refresh took effect, so the wait below cannot pass on the
        // old one.
        assertNotEquals(old, renewed);
        waitForToken(renewed, cidA, cidB);
    }

    /**
     * Builds the extras an incoming push carries. Source, the zone, is added only when given, and
     * the value extra only when value is not null, so a house alarm passes nulls.
     * push("alarmRoomTempLow", cidA, "2", "RoomTemp", "12.5") gives a zone 2 alarm with RoomTemp
     * 12.5.
     */
    private static Intent push(String type, String cid, String source, String valueKey, String value) {
        Intent intent = new Intent().putExtra("from", "sender").putExtra("message_id", "m1")
                .putExtra("MessageType", type).putExtra("CID", cid).putExtra("appUuid", "app-1");
        if (source != null) {
            intent.putExtra("Source", source);
        }
        return value == null ? intent : intent.putExtra(valueKey, value);
    }

    private void deliver(Intent push) {
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        // Lets work the service posted run before notifications are counted.
        settle(50);
    }

    private java.util.List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent opened(Notification notification) {
        // The saved intent of the notification's PendingIntent is what tapping it would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String dialogText(Activity activity) {
        DialogFragment dialog = (DialogFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(DIALOG);
        assertNotNull("the message dialog", dialog);
        return ((TextView) dialog.getDialog().findViewById(R.id.text_dialog_message)).getText().toString();
    }

    @Test
    public void alarmPushShowsNotificationThatOpensTheMessage() throws Exception {
        logInToMain();
        // Zone 2 and house notifications turned on for this user on cidA; without them the push
        // posts nothing, as the next test shows.
        SharedPrefsHelper.addZoneNotification(app, cidA, EMAIL, "2", true);
        SharedPrefsHelper.addHouseNotification(app, cidA, EMAIL, true);

        deliver(push("alarmRoomTempLow", cidA, "2", "RoomTemp", "12.5"));
        assertEquals(1, notifications().size());
        Notification first = notifications().get(0);
        // Built from the hardware id, the zone from Source and the RoomTemp value of the push
        // above.
        String text = "Controller HW-A: low room temperature in zone 2 (12.5)";
        assertEquals(text, shadowOf(first).getContentText().toString());
        Intent open = opened(first);
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class, open);
        // Not being task root means the screen opens over the app and shows the dialog itself; as
        // task root it hands off to the launcher, as the next test shows.
        shadowOf(controller.get()).setIsTaskRoot(false);
        NotificationActivity screen = controller.setup().get();
        settle(100);
        assertEquals(text, dialogText(screen));
        screenshotDialog(main, screen, "push-notification-dialog");

        // A house alarm (no Source) replaces the message shown.
        deliver(push("alarmPowerFailure", cidA, null, null, null));
        assertEquals(2, notifications().size());
        // Hands the second notification's intent to the same screen instance. The single remaining
        // fragment shows the old dialog was replaced rather than stacked.
        controller.newIntent(opened(notifications().get(1)));
        settle(100);
        assertEquals("Controller HW-A: power failure", dialogText(screen));
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void pushWithNotificationsOffPostsNothingAndTaskRootGoesToLauncher() throws Exception {
        logInToMain();
        SharedPrefsHelper.addHouseNotification(app, cidA, EMAIL, true);
        // Both pushes are dropped: cidB has no house notification turned on, and on cidA only the
        // house one is, not zone 1.
        deliver(push("alarmPowerFailure", cidB, null, null, null));
        deliver(push("alarmRoomTempLow", cidA, "1", "RoomTemp", "12.5"));
        assertEquals(0, notifications().size());

        deliver(push("alarmPowerFailure", cidA, null, null, null));
        assertEquals(1, notifications().size());
        // Built without setIsTaskRoot(false), so the screen acts as the task's root. It must start
        // the launcher with the app-start flag and the notification data, then finish.
        NotificationActivity root = Robolectric.buildActivity(NotificationActivity.class,
                opened(notifications().get(0))).setup().get();
        Intent launcher = shadowOf(root).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(launcher.getBooleanExtra("eu.jaltador.android.EXTRA_NOTIFICATION_APPSTART", false));
        assertNotNull(launcher.getSerializableExtra("eu.jaltador.android.EXTRA_NOTIFICATION_DATA"));
        assertTrue(root.isFinishing());
    }

    @Test
    public void requestAlarmRebroadcastsThroughTheService() {
        // Each pair is a broadcast action and the action both the started request service and its
        // rebroadcast must carry.
        String[][] actions = {{"eu.jaltador.heating.ACTION_MAKE_REQUEST", "eu.jaltador.heating.INTENT_START_REQUEST"},
                {"eu.jaltador.heating.ACTION_MAKE_SYS_PARAMS_REQUEST", "eu.jaltador.heating.INTENT_START_SYS_PARAMS_REQUEST"}};
        for (String[] action : actions) {
            app.sendBroadcast(new Intent(action[0]).setPackage(app.getPackageName()));
            settle(50);
            Intent started = nextService(RequestIntentService.class);
            assertEquals(action[1], started.getAction());
            Robolectric.buildIntentService(RequestIntentService.class, started).create().handleIntent();
            java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The shadow keeps every broadcast from both passes of the loop, so only the last one
            // belongs to this pass.
            assertEquals(action[1], sent.get(sent.size() - 1).getAction());
        }
    }

    /**
     * Saves as target/screens/NAME.png what the user sees: the screen behind, the activity's own window over it,
     * the dim and the message dialog (a window of its own).
     */
    private static void screenshotDialog(Activity behind, Activity activity, String name) throws Exception {
        DialogFragment dialog = (DialogFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(DIALOG);
        View behindRoot = behind.getWindow().getDecorView().getRootView();
        View root = dialog.getDialog().getWindow().getDecorView();
        // Sized to the screen behind, with a floor of 1 because a bitmap cannot have a zero side
        // when no layout has run.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, behindRoot.getWidth()), Math.max(1, behindRoot.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        behindRoot.draw(canvas);
        activity.getWindow().getDecorView().getRootView().draw(canvas);
        canvas.drawColor(0x99000000);
        // Shifts the origin by half the spare width and height so the dialog's window is drawn
        // centred.
        canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
        root.draw(canvas);
        File file = new File("target/screens/" + name + ".png");
        // Creates the folder on a first run so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
