/*
 * Exercises the relay list and the relay detail screen under Robolectric against the test server.
 * openHouse logs in and waits for three relay rows; openRelay clicks a row and launches the detail
 * activity from the intent MainActivity started. Each test then clicks through sections and
 * dialogs and polls the server's parameters or the screen's text until the change has made the
 * round trip. Sections and dialogs are child fragments found by tag. row forces a layout so a view
 * holder exists for the position. openHouse sets main and cid, and keeps a cid a test set first.
 */
package eu.jaltador.heating;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.andexert.expandablelayout.library.ExpandableLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.activity.RelayDetailActivity;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.fragments.FullHouseFragment;
import eu.jaltador.heating.fragments.RelayDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The relays of a controller (the stand-in seeds relay 1 off, 2 on, 3 in temperature mode): the list
 * on the full-house page, and the detail screen with its power button, temperature-mode, timer and
 * settings sections.
 */
public class RelayTest extends AppTestBase {

    /**
     * Tag of the RelayDetailFragment in the detail activity; every section and dialog below is a
     * child of it.
     */
    private static final String TAG_DETAIL = "eu.jaltador.heating.TAG_RELAY_DETAIL_FRAGMENT";
    private MainActivity main;
    private String cid;

    @Test
    public void listShowsRelaysOpensDetailAndReloadsOnReturn() {
        openHouse();
        View header = section(house(), "eu.jaltador.heating.TAG_RELAY_FRAGMENT", R.id.expandable_relays);
        ((ExpandableLayout) header).getHeaderLayout().performClick();
        screenshot(main, "relay-list");
        // Positions are zero-based, so row 1 is relay 2.
        assertEquals("Relay 2", text(row(relayList(), 1), R.id.text_relay_name));
        assertEquals("ON", text(row(relayList(), 1), R.id.text_relay_mode));
        assertEquals("OFF", text(row(relayList(), 0), R.id.text_relay_mode));

        row(relayList(), 0).performClick();
        Intent detail = waitForStarted(main, RelayDetailActivity.class);
        // The relay travels in the intent with a one-based index: row 0 is relay 1.
        assertEquals(1, ((Relay) detail.getSerializableExtra("eu.jaltador.heating.EXTRA_RELAY")).getIndex());
        // Back from the detail screen the page reads the parameters again and shows what changed there.
        server.setSystemParameter(cid, "OutputRelay1Mode", "timer");
        shadowOf(main).receiveResult(detail, Activity.RESULT_OK, null);
        waitFor("relay 1 shown in timer mode", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(row(relayList(), 0), R.id.text_relay_mode).equals("TIMER");
            }
        });
    }

    @Test
    public void powerButtonSwitchesRelayOnAndOff() {
        final RelayDetailActivity detail = openRelay(0);
        assertEquals("Relay 1", text(detail, R.id.title));
        click(detail, R.id.btn_power);
        waitForParameter("OutputRelay1Mode", "on");
        screenshot(detail, "relay-detail-on");
        assertEquals("On", text(detail, R.id.text_current_mode));
        assertTrue(((ToggleButton) detail.findViewById(R.id.btn_power)).isChecked());
        // The progress dialog must be gone once the server's answer arrived.
        assertFalse("progress dismissed", hasDialog(detail, "eu.jaltador.heating.TAG_SET_RELAY_PROGRESS"));

        click(detail, R.id.btn_power);
        waitForParameter("OutputRelay1Mode", "off");
        waitForText(detail, R.id.text_current_mode, "Off");
    }

    @Test
    public void temperatureModeAndOutdoorThreshold() {
        RelayDetailActivity detail = openRelay(0);
        View tempMode = section(fragment(detail), "eu.jaltador.heating.TAG_RELAY_TEMP_MODE_FRAGMENT", R.id.expandable_temp_mode);
        ToggleButton toggle = (ToggleButton) tempMode.findViewById(R.id.header_toggle);
        // Marked pressed as a touch would leave it before the click fires.
        toggle.setPressed(true);
        toggle.performClick();
        waitForParameter("OutputRelay1Mode", "temp_mode");
        // 4.5 °C outside is below the 5 °C threshold: the relay is read back from the stand-in as on.
        waitForText(detail, R.id.text_current_mode, "On");
        assertEquals("Outside temperature limit: 5°C", text(detail, R.id.text_relay_outside_temp_limit));

        ((ExpandableLayout) tempMode).getHeaderLayout().performClick();
        row((RecyclerView) tempMode.findViewById(R.id.list_temp_mode_settings), 0).performClick();
        DialogFragment dialog = dialog(fragment(detail), "eu.jaltador.heating.TAG_ALARM_CHANGE_OUTDOOR_TEMP_TRESHOLD");
        View window = dialog.getDialog().getWindow().getDecorView();
        // Two presses take the 5 °C threshold to the 3.0 the server must receive, one degree per
        // press.
        window.findViewById(R.id.btn_minus).performClick();
        window.findViewById(R.id.btn_minus).performClick();
        screenshot(dialog, "relay-threshold-dialog");
        window.findViewById(R.id.button_dialog_positive).performClick();
        waitForParameter("OutdoorTempTreshholdRelay1TempMode", "3.0");
        // With 4.5 °C now above the 3 °C threshold, the relay reads back as off.
        waitForText(detail, R.id.text_current_mode, "Off");
        final RecyclerView rows = (RecyclerView) tempMode.findViewById(R.id.list_temp_mode_settings);
        waitFor("the threshold row at 3°C", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(row(rows, 0), R.id.text_item_content).equals("3°C");
            }
        });
        screenshot(detail, "relay-detail-temp-mode");
        assertEquals("Outside temperature limit: 3°C", text(detail, R.id.text_relay_outside_temp_limit));
    }

    @Test
    public void emptyOutdoorThresholdShowsOffAndOpensTheDialog() {
        // cid set here before openRelay, so openHouse keeps this account and its emptied
        // threshold.
        account("ann@example.com", "secret12", "HW001");
        cid = server.findControllerByHwid("HW001").getCid();
        server.setSystemParameter(cid, "OutdoorTempTreshholdRelay1TempMode", "");
        RelayDetailActivity detail = openRelay(0);
        View tempMode = section(fragment(detail), "eu.jaltador.heating.TAG_RELAY_TEMP_MODE_FRAGMENT", R.id.expandable_temp_mode);
        ((ExpandableLayout) tempMode).getHeaderLayout().performClick();
        View row = row((RecyclerView) tempMode.findViewById(R.id.list_temp_mode_settings), 0);
        // An empty threshold is shown as the alarm-off text rather than a number.
        assertEquals(detail.getString(R.string.text_alarm_off), text(row, R.id.text_item_content));
        row.performClick();
        DialogFragment dialog = dialog(fragment(detail), "eu.jaltador.heating.TAG_ALARM_CHANGE_OUTDOOR_TEMP_TRESHOLD");
        dialog.getDialog().getWindow().getDecorView().findViewById(R.id.button_dialog_positive).performClick();
        // Confirming without any change sends 0.0 for the empty threshold.
        waitForParameter("OutdoorTempTreshholdRelay1TempMode", "0.0");
    }

    @Test
    public void renameRelayInSettingsAndRefusedName() {
        final RelayDetailActivity detail = openRelay(1);
        View settings = section(fragment(detail), "eu.jaltador.heating.TAG_RELAY_SETTINGS_FRAGMENT", R.id.expandable_zone_settings);
        ((ExpandableLayout) settings).getHeaderLayout().performClick();
        // Runs the expand animation's delayed posts so the settings rows exist before they are
        // read.
        later(200);
        RecyclerView rows = (RecyclerView) settings.findViewById(R.id.list_settings);
        rename(detail, rows, "Boiler", true);
        waitFor("the stand-in to hold the new name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Relay 2, matching row position 1 opened above.
                return "Boiler".equals(server.findController(cid).getRelayName(2));
            }
        });
        settle(200);
        screenshot(detail, "relay-detail-renamed");
        assertEquals("Boiler", text(detail, R.id.title));
        assertEquals("Relay name saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Boiler", text(row(rows, 0), R.id.text_item_content));

        // A blank name passes the dialog but the stand-in refuses it: the section says so.
        rename(detail, rows, "  ", false);
        waitFor("the refusal shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Failed to send the parameters".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The refused name left the server's value untouched.
        assertEquals("Boiler", server.findController(cid).getRelayName(2));
    }

    /**
     * Opens the name row, types the name, optionally saves a screenshot and confirms; it does not
     * wait for the server, so callers poll.
     */
    private static void rename(RelayDetailActivity detail, RecyclerView rows, String name, boolean draw) {
        row(rows, 0).performClick();
        DialogFragment dialog = dialog(fragment(detail), "eu.jaltador.heating.TAG_CHANGE_RELAY_NAME");
        View window = dialog.getDialog().getWindow().getDecorView();
        ((EditText) window.findViewById(R.id.input_generic)).setText(name);
        if (draw) {
            screenshot(dialog, "relay-rename-dialog");
        }
        window.findViewById(R.id.button_dialog_positive).performClick();
    }

    @Test
    public void timerSectionOpensAndClosesTheOthers() {
        RelayDetailActivity detail = openRelay(0);
        RelayDetailFragment fragment = fragment(detail);
        ExpandableLayout settings = (ExpandableLayout) section(fragment, "eu.jaltador.heating.TAG_RELAY_SETTINGS_FRAGMENT", R.id.expandable_zone_settings);
        settings.getHeaderLayout().performClick();
        // The settings section must finish opening before the timer click, or the test would not
        // show it being closed.
        later(200);
        ExpandableLayout timer = (ExpandableLayout) section(fragment, "eu.jaltador.heating.TAG_RELAY_TIMER_FRAGMENT", R.id.expandable_zone_timer);
        timer.getHeaderLayout().performClick();
        later(500);
        screenshot(detail, "relay-detail-timer");
        assertTrue(timer.isOpened());
        assertFalse("opening the timers closes the settings", settings.isOpened());
    }

    @Test
    public void pullToRefreshShowsTheRelayAsTheStandInHasIt() throws Exception {
        final RelayDetailActivity detail = openRelay(1);
        assertEquals("On", text(detail, R.id.text_current_mode));
        server.setSystemParameter(cid, "OutputRelay2Mode", "off");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) detail.findViewById(R.id.swipeRefreshLayout_relay);
        // The refresh listener is a private field; calling onRefresh on it reproduces a pull
        // without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first so the spinner is on as after a real pull, which gives the check that it turns
        // off meaning.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitForText(detail, R.id.text_current_mode, "Off");
        assertFalse(refresh.isRefreshing());
        assertEquals("Relay 2", text(detail, R.id.title));
    }

    private void openHouse() {
        // Skips creating the account when the test already created one and set cid.
        if (cid == null) {
            account("ann@example.com", "secret12", "HW001");
            cid = server.findControllerByHwid("HW001").getCid();
        }
        main = logIn("ann@example.com", "secret12", MainActivity.class);
        waitFor("the relays", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = relayList();
                // Three rows match the relays the server seeds; the null checks keep polling while
                // the section is still being built.
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
            }
        });
    }

    private RelayDetailActivity openRelay(int position) {
        openHouse();
        row(relayList(), position).performClick();
        // Launches the detail screen from the intent main started; settle(500) lets its first load
        // finish.
        RelayDetailActivity detail = launch(RelayDetailActivity.class, waitForStarted(main, RelayDetailActivity.class));
        settle(500);
        return detail;
    }

    /** Runs what the screen posted with a delay up to the given time from now. */
    private static void later(long millis) {
        // Moves the paused main looper's clock forward so delayed runnables fall due, then settles
        // the work they post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle(200);
    }

    private void waitForParameter(final String key, final String value) {
        waitFor(key + " = " + value, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A missing key gives null, which never equals value, so the wait continues.
                return value.equals(server.findController(cid).getSystemParameters().get(key));
            }
        });
    }

    private FullHouseFragment house() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FullHouseFragment) {
                return (FullHouseFragment) f;
            }
        }
        // Fails here when main holds no full-house page.
        throw new AssertionError("no full-house page");
    }

    private static RelayDetailFragment fragment(FragmentActivity detail) {
        return (RelayDetailFragment) detail.getSupportFragmentManager().findFragmentByTag(TAG_DETAIL);
    }

    private static View section(Fragment parent, String tag, int id) {
        Fragment child = parent.getChildFragmentManager().findFragmentByTag(tag);
        // Null while the child is not added or has no view, so relayList's callers can keep
        // polling.
        return child == null || child.getView() == null ? null : child.getView().findViewById(id);
    }

    private RecyclerView relayList() {
        View section = section(house(), "eu.jaltador.heating.TAG_RELAY_FRAGMENT", R.id.expandable_relays);
        return section == null ? null : (RecyclerView) section.findViewById(R.id.list_relays);
    }

    /** The list's row at the position, laid out as the screen would lay it out. */
    private static View row(RecyclerView list, int position) {
        // Measures 360 wide and at most 1000 tall, then lays out so the list binds view holders; a
        // position that does not fit in that height has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 360, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitForText(Activity screen, final int id, final String expected) {
        // Root taken once, so the poll reads the same window each time.
        final View root = screen.getWindow().getDecorView();
        waitFor(expected + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(root, id).equals(expected);
            }
        });
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean hasDialog(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /** The dialog that a section of the parent showed; it lives in the parent's child manager. */
    private static DialogFragment dialog(Fragment parent, String tag) {
        // Settles first so the dialog's show has committed before the lookup; both the fragment
        // and its Dialog must exist.
        settle(200);
        DialogFragment dialog = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag);
        assertTrue("dialog " + tag + " shown", dialog != null && dialog.getDialog() != null);
        return dialog;
    }
}
