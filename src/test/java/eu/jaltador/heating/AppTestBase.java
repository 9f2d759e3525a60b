/*
 * Before each test the request dispatcher and database singletons are reset by reflection, and an
 * ApiServer is started on a free port whose base URL is written to AppConfig.apiBaseUrl; after the
 * test the server is stopped. The helpers launch activities through Robolectric, type and click by
 * view id, and wait by repeatedly idling the main looper while background threads run in real
 * time. logIn and account combine these to create a server account and walk through the login
 * screen. screenshot renders a view into a PNG under target/screens.
 */
package eu.jaltador.heating;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import eu.jaltador.heating.activity.LoginActivity;
import eu.jaltador.heating.bus.RequestDispatcher;
import eu.jaltador.heating.database.DatabaseManager;
import eu.jaltador.heating.stub.ApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in API server on loopback. Background requests post
 * their results to the main looper, so the tests idle it until what they wait for has happened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class AppTestBase {

    /**
     * Set anew by startServer before every test; subclasses use it to create accounts, pair
     * controllers and inspect what the app sent.
     */
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The app keeps these as process-wide singletons; each test gets a fresh application.
        clearStatic(RequestDispatcher.class, "instance");
        clearStatic(DatabaseManager.class, "instance");
        // Port 0 lets the system pick a free port; the URL is written before any activity is
        // launched, so requests made during the test reach this server.
        server = ApiServer.start(0);
        AppConfig.apiBaseUrl = server.getBaseUrl();
    }

    @After
    public void stopServer() {
        // Tests that point apiBaseUrl elsewhere still stop this server here, and the next
        // startServer writes the URL again.
        server.stop();
    }

    /** A field of the screen's object, read as the screen holds it. */
    protected static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver is ignored only for static fields; an instance field name here would
        // throw.
        field.set(null, null);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline uses the wall clock because the background request threads run in real
        // time, not on the paused looper clock.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idling runs every message posted to the main looper so far, so results that
                // background threads have posted reach the activities before the condition is
                // checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Any exception from the condition or an interrupted sleep fails the test at once,
            // with the description as the message, instead of retrying.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets background work finish for the given time, idling the main looper meanwhile. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption only ends the wait early; it does not fail the test.
                return;
            }
        }
    }

    /** The activity that {@code from} started next, once it has started one. */
    protected static Intent waitForStarted(final Activity from, final Class<? extends Activity> expected) {
        // A one-element array lets the anonymous Callable hand back its result, since captured
        // locals must be effectively final.
        final Intent[] found = new Intent[1];
        waitFor(expected.getSimpleName() + " to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes what it returns, so starts of other activities
                // are dropped while waiting, and a matching start taken earlier by another call
                // will not be seen here.
                Intent next = shadowOf(from).getNextStartedActivity();
                if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
                    found[0] = next;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Starts the activity that the intent names, as Android would, and returns it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Robolectric does not start activities from intents itself; setup drives the new activity
        // through create, start and resume, and settle gives requests made on creation time to
        // post back.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle(100);
        return controller.get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
    }

    /** Logs in through the login screen and returns the screen it opened. */
    protected <T extends Activity> T logIn(String email, String password, Class<T> expected) {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.edit_text_username, email);
        type(login, R.id.edit_text_password, password);
        click(login, R.id.button_login);
        // The intent the login screen started is replayed in a freshly built activity of the
        // expected type.
        return launch(expected, waitForStarted(login, expected));
    }

    /** An account on the stand-in server that owns a controller for each HWID given. */
    protected void account(String email, String password, String... hwids) {
        server.createAccount(email, password, "Ann", "Example");
        for (String hwid : hwids) {
            server.pairController(email, hwid);
        }
    }

    /** Saves what the activity's window shows as target/screens/NAME.png. */
    protected static File screenshot(Activity activity, String name) {
        return screenshot(activity.getWindow().getDecorView().getRootView(), name);
    }

    /** Saves what the dialog's own window shows as target/screens/NAME.png. */
    protected static File screenshot(DialogFragment dialog, String name) {
        return screenshot(dialog.getDialog().getWindow().getDecorView(), name);
    }

    /** Saves what the view draws as target/screens/NAME.png. */
    protected static File screenshot(View root, String name) {
        settle(50);
        // createBitmap throws on a zero width or height, which a view not yet laid out has, so
        // such a view yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
