/*
 * Starts the app as Android does, from the launch intent the package manager builds for the
 * package, and then follows each activity that the current one starts until no further activity is
 * started. A screenshot is saved at every hop. With no session stored, the chain must end on the
 * login screen.
 */
package eu.jaltador.heating;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import eu.jaltador.heating.activity.LauncherActivity;
import eu.jaltador.heating.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher activity that the manifest names, started as Android starts it, then each
 * activity it opens in turn, with a picture of each screen under target/screens/. This is also the
 * README's start command.
 */
public class StartTest extends AppTestBase {

    @Test
    public void startWithoutSessionEndsOnLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("eu.jaltador.heating");
        assertNotNull("the manifest names a launcher activity", launch);
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs the full create, start and resume sequence. The settle then lets posted
        // work run before the test asks which activity was started.
        Activity current = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        settle(500);
        Intent next = shadowOf(current).getNextStartedActivity();
        int step = 0;
        // Each hop is launched from the intent that was actually recorded, so its extras pass
        // through unchanged.
        while (next != null) {
            Class<? extends Activity> type = activityClass(next);
            current = launch(type, next);
            screenshot(current, "start-" + (++step) + "-" + type.getSimpleName());
            next = shadowOf(current).getNextStartedActivity();
        }
        // If the launcher starts nothing, current stays the launcher and this check fails.
        assertEquals(LoginActivity.class, current.getClass());
    }

    /**
     * Resolves the intent's target class by name. An unknown class fails the test as an assertion
     * instead of a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
