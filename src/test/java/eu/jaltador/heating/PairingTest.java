/*
 * Robolectric tests of the controller pairing wizard in RegisterControllerActivity, from the QR
 * scan or typed HWID through the WiFi or ethernet paths to naming the controller and its zones.
 * Wizard dialogs are found by tag in the activity's support fragment manager: waitForDialog waits
 * until one is showing, dialogView reaches its window, and press or choose acts on it, each step
 * followed by idle, which advances the main looper. joinWifi and installScanner set up the phone's
 * network and package manager through Robolectric shadows before the wizard runs. The device
 * server is started only by the WiFi test but stopped after every test. The last tests show that
 * the wizard's progress survives launching a new activity.
 */
package eu.jaltador.heating;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.activity.RegisterControllerActivity;
import eu.jaltador.heating.activity.RegisterControllerInitActivity;
import eu.jaltador.heating.adapters.ZoneNameAdapter;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.fragments.ControllerRegistrationFragment;
import eu.jaltador.heating.fragments.PairingWifiFragment;
import eu.jaltador.heating.stub.ApiServer;
import eu.jaltador.heating.stub.DeviceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a controller: step 1 (QR code or typed HWID), step 2 (the phone's WiFi and its password),
 * step 3 (the WiFi credentials sent to the stand-in device, then the API pairing; or ethernet's
 * direct pairing), step 4 (naming the controller and its zones), ending on MainActivity.
 */
public class PairingTest extends AppTestBase {

    /**
     * Five dash-separated groups of five characters. The scanned QR text is this value followed by
     * " HCS".
     */
    private static final String HWID = "ABCDE-12345-FGHIJ-67890-KLMNO";
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret12";

    /**
     * JUnit creates a new instance for each test, so every test gets its own device. stopDevice
     * runs after every test, including those that never start it.
     */
    private final DeviceServer device = new DeviceServer();

    @After
    public void stopDevice() {
        device.stop();
    }

    @Test
    public void wifiPairingFromStartScreen() throws Exception {
        device.start(HWID);
        joinWifi("HomeNet");
        installScanner();
        account(EMAIL, PASSWORD);
        RegisterControllerInitActivity init = logIn(EMAIL, PASSWORD, RegisterControllerInitActivity.class);
        click(init, R.id.button_registration_init_wifi);
        ActivityController<RegisterControllerActivity> wizard = Robolectric.buildActivity(
                RegisterControllerActivity.class, waitForStarted(init, RegisterControllerActivity.class)).setup();
        RegisterControllerActivity activity = wizard.get();
        idle();
        // Opening the wizard must request fine location access first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        screenshot(activity, "pairing-wifi-1-scan");

        scan(activity, HWID + " HCS");
        screenshot(dialogView(activity, "eu.jaltador.android.TAG_CONFIRM_USER_ACTION"), "pairing-wifi-1-confirm");
        press(activity, "eu.jaltador.android.TAG_CONFIRM_USER_ACTION", R.id.button_dialog_positive);
        press(activity, "eu.jaltador.android.TAG_CHOOSE_CONFIG", R.id.button_dialog_positive); // WiFi

        waitForView(activity, R.id.button_scan_wifi);
        screenshot(activity, "pairing-wifi-2-network");
        click(activity, R.id.button_scan_wifi);
        // The network summary dialog must name the network that joinWifi put the phone on.
        TextView summary = (TextView) dialogView(activity, "eu.jaltador.android.TAG_WIFI_NETWORK_SPEC_DIALOG")
                .findViewById(R.id.text_dialog_message);
        assertTrue(summary.getText().toString(), summary.getText().toString().contains("HomeNet"));
        press(activity, "eu.jaltador.android.TAG_WIFI_NETWORK_SPEC_DIALOG", R.id.button_dialog_positive);
        View passwordDialog = dialogView(activity, "eu.jaltador.android.WIFI__DIALOG");
        ((EditText) passwordDialog.findViewById(R.id.wifi_password)).setText("home-pass");
        screenshot(dialogView(activity, "eu.jaltador.android.WIFI__DIALOG"), "pairing-wifi-2-password");
        passwordDialog.findViewById(R.id.button_connect).performClick();
        press(activity, "eu.jaltador.android.TAG_CONFIRM_DIALOG", R.id.button_dialog_positive);

        // Step 3: the user joins the controller's own network in the WiFi settings and comes back.
        waitForView(activity, R.id.button_wifi_list);
        final View connect = activity.findViewById(R.id.button_connect);
        // The connect button stays hidden until the phone is on the controller's own network.
        assertEquals(View.GONE, connect.getVisibility());
        screenshot(activity, "pairing-wifi-3-join");
        // The network name is the app's SSID prefix formatted with the HWID's first five
        // characters, "ABCDE". Pausing and resuming the wizard makes it read the network again,
        // which shows the connect button.
        joinWifi(activity.getString(R.string.prefix_jaltador_network_ssid, HWID.substring(0, 5)));
        wizard.pause().resume();
        idle();
        assertEquals(View.VISIBLE, connect.getVisibility());
        screenshot(activity, "pairing-wifi-3-connect");
        connect.performClick();
        waitFor("the device to accept the credentials", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one accepted delivery is expected, and the SSID and password it carried
                // are checked next.
                return device.getAcceptedCount() == 1;
            }
        });
        assertEquals("HomeNet", device.getSsid());
        assertEquals("home-pass", device.getPassword());
        // The app pairs ten seconds after the device's OK.
        waitForDialog(activity, "eu.jaltador.android.TAG_PAIRED_SUCCESSFULLY_DIALOG", 20000);
        screenshot(dialogView(activity, "eu.jaltador.android.TAG_PAIRED_SUCCESSFULLY_DIALOG"), "pairing-wifi-3-paired");

        nameAndFinish(activity, "Home", "Kitchen", "pairing-wifi");
        // This wizard was not started for a result, so it ends by starting MainActivity, which is
        // launched here so the names can be checked on screen.
        MainActivity main = launch(MainActivity.class, waitForStarted(activity, MainActivity.class));
        assertNamed("Home", "Kitchen");
        assertShows(main, "Home", "Kitchen");
    }

    @Test
    public void ethernetPairingFromDrawerWithTypedHwid() throws Exception {
        // Following the comment in the retry test, the third argument pairs that HWID to the
        // account. So MainActivity already has a controller, and its drawer can start the wizard.
        account(EMAIL, PASSWORD, "ZZZZZ-11111-ZZZZZ-22222-ZZZZZ");
        MainActivity main = logIn(EMAIL, PASSWORD, MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ListView list = (ListView) main.findViewById(R.id.list_nav_drawer);
        // Drawer item 0 starts the wizard.
        list.performItemClick(list.getChildAt(0), 0, 0);
        drawer.closeDrawer(Gravity.START, false);
        idle();
        Intent started = waitForStarted(main, RegisterControllerActivity.class);
        ActivityController<RegisterControllerActivity> wizard =
                Robolectric.buildActivity(RegisterControllerActivity.class, started);
        // The calling activity is set before setup, so the wizard runs as if started for a result.
        // It must then finish with RESULT_OK, which the test checks below.
        shadowOf(wizard.get()).setCallingActivity(main.getComponentName()); // started for a result
        final RegisterControllerActivity activity = wizard.setup().get();
        idle();

        // No scanner installed: the store is offered, or a typed HWID.
        click(activity, R.id.button_scan_qr);
        idle();
        // With no scanner installed, zxing shows its own install prompt. This checks that the
        // prompt is closed and that the app's not-found dialog is offered in its place.
        Dialog zxingPrompt = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("zxing's own install prompt is dismissed", zxingPrompt.isShowing());
        screenshot(dialogView(activity, "eu.jaltador.android.TAG_QR_SCANNER_NOT_FOUND_DIALOG"), "pairing-eth-1-no-scanner");
        // Choice 1 in the not-found dialog opens the typed-HWID input.
        choose(activity, "eu.jaltador.android.TAG_QR_SCANNER_NOT_FOUND_DIALOG", 1);
        EditText input = (EditText) dialogView(activity, "eu.jaltador.android.TAG_QR_MANUAL_INPUT_DIALOG")
                .findViewById(R.id.input_generic);
        // The 25 characters are typed one at a time without dashes. The assertion below requires
        // the input to insert a dash after every group of five, giving back HWID exactly.
        for (char c : HWID.replace("-", "").toCharArray()) {
            input.append(String.valueOf(c));
        }
        assertEquals(HWID, input.getText().toString());
        screenshot(dialogView(activity, "eu.jaltador.android.TAG_QR_MANUAL_INPUT_DIALOG"), "pairing-eth-1-typed");
        press(activity, "eu.jaltador.android.TAG_QR_MANUAL_INPUT_DIALOG", R.id.button_dialog_positive);
        press(activity, "eu.jaltador.android.TAG_CONFIRM_USER_ACTION", R.id.button_dialog_positive);
        press(activity, "eu.jaltador.android.TAG_CHOOSE_CONFIG", R.id.button_dialog_neutral); // Pair

        View pair = waitForView(activity, R.id.button_pair);
        screenshot(activity, "pairing-eth-3-pair");
        pair.performClick();
        waitForDialog(activity, "eu.jaltador.android.TAG_PAIRED_SUCCESSFULLY_DIALOG", 10000);

        nameAndFinish(activity, "Cellar", "Workshop", "pairing-eth");
        waitFor("the wizard to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is delivered against the same intent the main screen started, so the main
        // screen reloads and shows the new names.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertNamed("Cellar", "Workshop");
        assertShows(main, "Cellar", "Workshop");

        // The naming rows handed back for another zone, as a scrolling list does: a zone whose
        // name was cleared shows no old text, and the zones handed back as they are stay.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.container_zones_list);
        // Each row's field is looked up by its numeric id: 1 in row 1 and 0 in row 0. Clearing row
        // 1 and then moving focus to row 0 makes the field lose focus with its text empty.
        EditText second = (EditText) rows.getChildAt(1).findViewById(1);
        second.requestFocus();
        second.setText("");
        rows.getChildAt(0).findViewById(0).requestFocus();
        ZoneNameAdapter adapter = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ControllerRegistrationFragment) {
                adapter = (ZoneNameAdapter) field(f, "zonesAdapter");
                // The adapter is given back the fragment's own zone list. Three zones must remain
                // afterwards.
                adapter.setZones((ArrayList<Zone>) field(f, "zones"));
            }
        }
        assertEquals(3, adapter.getCount());
        // Row 0's view, which holds a typed name, is reused for zone 1. The cleared name must show
        // as empty text, not as row 0's old text.
        View reused = adapter.getView(1, rows.getChildAt(0), rows);
        assertEquals("", ((EditText) reused.findViewById(1)).getText().toString());
    }

    @Test
    public void retryAfterTheTenthAttemptFailedOfflineStartsAFreshRun() throws Exception {
        installScanner();
        // bob's account owns HWID, so pairing it for ann is refused until ann is given a
        // permission below.
        account("bob@example.com", PASSWORD, HWID); // paired to another account: pairing fails
        account(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD, RegisterControllerInitActivity.class);
        RegisterControllerActivity activity = launch(RegisterControllerActivity.class, new Intent());
        scan(activity, HWID + " HCS");
        press(activity, "eu.jaltador.android.TAG_CONFIRM_USER_ACTION", R.id.button_dialog_positive);
        press(activity, "eu.jaltador.android.TAG_CHOOSE_CONFIG", R.id.button_dialog_neutral); // Pair
        View pair = waitForView(activity, R.id.button_pair);

        // Nine attempts have failed (3 s apart); the tenth fails while the phone is offline.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PairingWifiFragment) {
                Field attempts = PairingWifiFragment.class.getDeclaredField("pairAttempts");
                attempts.setAccessible(true);
                // Setting the private counter to 9 by reflection makes the next attempt the tenth,
                // which ends the run with the failed dialog.
                attempts.setInt(f, 9);
            }
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The active network is set to null so the tenth attempt fails while offline. The previous
        // network info is kept so it can be restored before Retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        pair.performClick();
        waitForDialog(activity, "eu.jaltador.android.TAG_PAIRING_FAILED_DIALOG", 10000);

        // Online again, Retry: its first attempt fails too, the next one (3 s on) succeeds.
        shadowOf(cm).setActiveNetworkInfo(online);
        press(activity, "eu.jaltador.android.TAG_PAIRING_FAILED_DIALOG", R.id.button_dialog_positive);
        // The 1500 ms pass covers Retry's first attempt, which still fails because ann has no
        // permission yet.
        settle(1500);
        // Writing "admin" into ann's permission map for the controller's cid lets the next attempt
        // succeed.
        server.findAccount(EMAIL).getPermissions().put(server.findControllerByHwid(HWID).getCid(), "admin");
        waitForDialog(activity, "eu.jaltador.android.TAG_PAIRED_SUCCESSFULLY_DIALOG", 10000);
    }

    @Test
    public void qrCodeThatDoesNotParseIsRefused() {
        installScanner();
        account(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD, RegisterControllerInitActivity.class);
        RegisterControllerActivity activity = launch(RegisterControllerActivity.class, new Intent());
        // The last group has four characters instead of five, so the code does not parse. No
        // confirmation dialog may appear; the scan-failed dialog shows in its place.
        scan(activity, "ABCDE-12345-FGHIJ-67890-KLMN HCS");
        assertNull(activity.getSupportFragmentManager()
                .findFragmentByTag("eu.jaltador.android.TAG_CONFIRM_USER_ACTION"));
        screenshot(dialogView(activity, "eu.jaltador.android.TAG_QR_SCAN_FAILED_DIALOG"), "pairing-bad-qr");
    }

    @Test
    public void wizardLeftMidwayContinuesFromStoredStep() {
        installScanner();
        account(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD, RegisterControllerInitActivity.class);
        RegisterControllerActivity first = launch(RegisterControllerActivity.class, new Intent());
        scan(first, HWID + " HCS");
        press(first, "eu.jaltador.android.TAG_CONFIRM_USER_ACTION", R.id.button_dialog_positive);
        press(first, "eu.jaltador.android.TAG_CHOOSE_CONFIG", R.id.button_dialog_positive); // WiFi
        waitForView(first, R.id.button_scan_wifi);

        // A second launch while step 2 is in progress must offer to continue. Accepting rebuilds
        // step 2 on top of step 1, which gives two back-stack entries.
        RegisterControllerActivity again = launch(RegisterControllerActivity.class, new Intent());
        screenshot(dialogView(again, "eu.jaltador.heating.TAG_REGISTRATION_CONTINUE"), "pairing-continue");
        press(again, "eu.jaltador.heating.TAG_REGISTRATION_CONTINUE", R.id.button_dialog_positive);
        waitForView(again, R.id.button_scan_wifi);
        assertEquals("step 1 under one step 2", 2, again.getSupportFragmentManager().getBackStackEntryCount());

        // A WiFi session left once paired (the device already on the home network) continues at step 4.
        again.onStep3Completed(server.pairController(EMAIL, HWID));
        waitForView(again, R.id.edit_text_controller_name);
        // A session left at step 4 must resume at step 4, again with step 1 under it.
        RegisterControllerActivity paired = launch(RegisterControllerActivity.class, new Intent());
        press(paired, "eu.jaltador.heating.TAG_REGISTRATION_CONTINUE", R.id.button_dialog_positive);
        waitForView(paired, R.id.edit_text_controller_name);
        screenshot(paired, "pairing-continue-step-4");
        assertEquals("step 1 under one step 4", 2, paired.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Step 4: the controller's zones fetched, named, saved. */
    private void nameAndFinish(RegisterControllerActivity activity, String name, String zone,
                                       String shotPrefix) {
        // Confirming the paired dialog starts step 4. The zone list fills only after the zones are
        // fetched, which is why the wait below comes before any row is read.
        press(activity, "eu.jaltador.android.TAG_PAIRED_SUCCESSFULLY_DIALOG", R.id.button_dialog_positive);
        final ViewGroup zones = (ViewGroup) waitForView(activity, R.id.container_zones_list);
        waitFor("the active zones", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return zones.getChildCount() > 0;
            }
        });
        EditText controllerName = (EditText) activity.findViewById(R.id.edit_text_controller_name);
        EditText firstZone = (EditText) zones.getChildAt(0).findViewById(0);
        // Each field is focused before its text is set, in the same order a user would type. The
        // zone's field is focused first and the controller name last.
        firstZone.requestFocus();
        firstZone.setText(zone);
        controllerName.requestFocus();
        controllerName.setText(name);
        screenshot(activity, shotPrefix + "-4-names");
        click(activity, R.id.button_done);
    }

    private void assertNamed(String name, String zone) {
        // The controller is looked up by HWID. It must exist, grant the account "admin", carry the
        // given name, and have at least one zone with the given zone name.
        ApiServer.Controller paired = server.findControllerByHwid(HWID);
        assertNotNull("paired on the server", paired);
        assertEquals("admin", server.findAccount(EMAIL).getPermissions().get(paired.getCid()));
        assertEquals(name, paired.getName());
        boolean found = false;
        for (ApiServer.Zone z : paired.getZones().values()) {
            // The |= keeps checking after a match. The flag ends true if any zone has the name.
            found |= zone.equals(z.getName());
        }
        assertTrue("zone named " + zone, found);
    }

    private void assertShows(MainActivity main, final String name, final String zone) {
        final View root = main.getWindow().getDecorView();
        waitFor("MainActivity to show " + name + " and " + zone, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both names must be visible on screen at the same time for the wait to end.
                return shows(root, name) && shows(root, zone);
            }
        });
        screenshot(main, "pairing-main-" + name);
    }

    private static boolean shows(View view, String text) {
        // This matches only TextViews that are shown, with exact text. EditText is a TextView, so
        // a field holding the text also counts.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Puts the phone on a WiFi network whose gateway is the loopback (where the stand-in device is). */
    private static void joinWifi(String ssid) {
        // The SSID and DHCP gateway are set on WifiManager's shadow, and a connected WiFi network
        // is made both the WiFi network and the active one. Every ConnectivityManager check then
        // reports the phone online on WiFi.
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** Makes zxing's Barcode Scanner app known to the package manager. */
    private static void installScanner() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        // The scanner activity is registered along with a filter for the SCAN action in the
        // DEFAULT category. Android resolves an implicit startActivity only to activities whose
        // filters include DEFAULT, so the app finds the scanner.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    /** Taps Scan, then hands the scanner's result intent back as the scanner app would. */
    private static void scan(RegisterControllerActivity activity, String contents) {
        click(activity, R.id.button_scan_qr);
        idle();
        // getNextStartedActivity removes the scan request from the started queue. That request is
        // the intent receiveResult must answer.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // The result goes to the wizard's onActivityResult as the scanner's OK, with the scanned
        // text under SCAN_RESULT.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    /** Runs what is due on the main looper, including short delays (posted clicks, animations). */
    private static void idle() {
        settle(50);
        // The looper clock advances 500 ms between two short settles, so delayed posts of up to
        // half a second run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle(50);
    }

    /**
     * The view must both exist and be shown, which means visible with every ancestor visible.
     * getResourceEntryName gives the name used in the failure message and throws if the id is not
     * a resource.
     */
    private static View waitForView(final Activity activity, final int id) {
        waitFor("view " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id) != null && activity.findViewById(id).isShown();
            }
        });
        return activity.findViewById(id);
    }

    private static DialogFragment dialog(final FragmentActivity activity, final String tag) {
        waitForDialog(activity, tag, 10000);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The deadline is wall-clock time, and each pass idles the looper by 500 ms. A fragment whose
     * dialog is not created yet, or not yet showing, keeps the loop going until it times out with
     * an AssertionError.
     */
    private static void waitForDialog(final FragmentActivity activity, final String tag, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            DialogFragment found = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (found != null && found.getDialog() != null && found.getDialog().isShowing()) {
                return;
            }
        }
        throw new AssertionError("dialog " + tag + " not shown");
    }

    private static View dialogView(FragmentActivity activity, String tag) {
        // The dialog window's decor view holds the dialog's buttons and fields, so findViewById on
        // it reaches them.
        return dialog(activity, tag).getDialog().getWindow().getDecorView();
    }

    private static void press(FragmentActivity activity, String tag, int button) {
        Button b = (Button) dialogView(activity, tag).findViewById(button);
        // Only a visible button is clicked, so a press aimed at a hidden button fails here.
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        idle();
    }

    private static void choose(FragmentActivity activity, String tag, int choice) {
        ListView list = (ListView) dialogView(activity, tag).findViewById(R.id.list_single_choice);
        // List positions are offset by one from choice, so choice 1 clicks child and position 2.
        // This holds only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(choice + 1), choice + 1, choice + 1);
        idle();
    }
}
