/*
 * Robolectric tests of MainActivity's pager of per-controller FullHouseFragment pages, of
 * EditZoneActivity with its settings and floor-limit sections, and of the navigation drawer. Most
 * tests call openMain first: it creates the account, pairs two controllers on the shared server
 * and fills cidA and cidB, which later steps use to change or read server parameters. page selects
 * a pager item and finds its fragment, and openZone taps a first-page row, stores the started
 * intent in zoneIntent and launches the zone screen. Time never passes on its own: pass and
 * animate advance the main looper's clock, and pullToRefresh calls the refresh listener directly.
 * Dialogs are looked up by tag in the zone screen's child fragment manager.
 */
package eu.jaltador.heating;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.andexert.expandablelayout.library.ExpandableLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import eu.jaltador.heating.activity.AlarmListActivity;
import eu.jaltador.heating.activity.ManageDevicesActivity;
import eu.jaltador.heating.stub.ApiServer;

import java.util.concurrent.Callable;

import eu.jaltador.heating.activity.EditZoneActivity;
import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.adapters.ListItemAdapter;
import eu.jaltador.heating.adapters.ZoneAdapter;
import eu.jaltador.heating.data.ListItem;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.fragments.FullHouseFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the full-house page, the zone editor, zone settings and floor limits. */
public class MainScreenTest extends AppTestBase {

    /**
     * Controller ids returned by pairController for HW-A and HW-B. Only openMain sets them, so a
     * test must call openMain before it reads them.
     */
    private String cidA;
    private String cidB;
    /**
     * The intent from the latest openZone call. minAndNormalButtonsSendTheZoneMode hands this same
     * intent to receiveResult, so the result is delivered against the request the main screen
     * made.
     */
    private Intent zoneIntent;

    /**
     * The account is created before the two pairings, and both pairings come before logIn. The
     * wait ends once the first page shows three zone rows, and later steps rely on that when they
     * tap rows 0 and 1.
     */
    private MainActivity openMain() {
        server.createAccount("ann@example.com", "secret12", "Ann", "Example");
        cidA = server.pairController("ann@example.com", "HW-A");
        cidB = server.pairController("ann@example.com", "HW-B");
        final MainActivity main = logIn("ann@example.com", "secret12", MainActivity.class);
        waitFor("zone rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return zoneRows(page(main, 0)).getChildCount() == 3;
            }
        });
        return main;
    }

    /**
     * The pager keeps neighbouring pages alive, so several FullHouseFragments can exist at once.
     * The one returned has a view and a controller name ending in "HW-A" for index 0. Any other
     * index selects "HW-B", so index 1 gives the HW-B page. If no fragment matches, for example
     * because the page's view is not created yet, an AssertionError is thrown.
     */
    private static FullHouseFragment page(MainActivity main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        // This runs before the fragment search so that the newly selected page can finish
        // attaching its view.
        settle(50);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FullHouseFragment && f.getView() != null
                    && ((FullHouseFragment) f).getController().getName().endsWith(index == 0 ? "HW-A" : "HW-B")) {
                return (FullHouseFragment) f;
            }
        }
        throw new AssertionError("no page " + index);
    }

    /** Lets the given time pass on the main looper's clock (delayed posts, animations), then idles. */
    private static void pass(long millis) {
        // Callers use 500 ms after a section header click, so the expand animation ends before
        // isOpened is read. The picker test uses 600 and 1100 ms to step around its send delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle(100);
    }

    /** Runs the frames of an animation, drawing the window as the device does. */
    private static void animate(MainActivity main) {
        // Forty steps of 20 ms advance the clock by 800 ms in all. Each step draws the decor view
        // into a window-sized ARGB bitmap, so animations that advance while drawing, such as the
        // drawer's slide, keep moving. createBitmap throws if the window has a zero width or
        // height, so the activity must already be laid out.
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new Canvas(bitmap));
        }
        settle(100);
    }

    /**
     * The tests treat the children of this container as the page's zone rows and index them
     * directly.
     */
    private static LinearLayout zoneRows(FullHouseFragment page) {
        return (LinearLayout) page.getView().findViewById(R.id.list_zones);
    }

    /**
     * The view is cast to TextView, so an id naming another view type throws ClassCastException,
     * and an id that is missing throws NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsOnePagePerController() {
        MainActivity main = openMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // One page per paired controller, so the two pairings in openMain give a count of 2.
        assertEquals(2, pager.getAdapter().getCount());
        FullHouseFragment first = page(main, 0);
        screenshot(main, "main-1");
        assertEquals("Controller HW-A", text(first.getView(), R.id.text_controller_name));
        // Only the first permission of the most recent permission request is checked.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        FullHouseFragment second = page(main, 1);
        assertEquals("Controller HW-B", text(second.getView(), R.id.text_controller_name));
    }

    /**
     * The first zone row's view handed back for the second zone, as a scrolling list does, opens
     * that zone; the zone's settings handed back as they are stay listed.
     */
    @Test
    public void reusedZoneRowOpensItsNewZone() throws Exception {
        MainActivity main = openMain();
        FullHouseFragment page = page(main, 0);
        // This is an unchecked cast of the fragment's private "zones" list, read by reflection.
        // The new adapter shares that list, so position 1 is the same zone the page shows second.
        ArrayList<Zone> zones = (ArrayList<Zone>) field(page, "zones");
        // Row 0's view is passed back as the convertView for position 1. Its click must open zone
        // 1, not the zone the view was first built for.
        new ZoneAdapter(zones, main, false, page).getView(1, zoneRows(page).getChildAt(0), zoneRows(page)).performClick();
        Intent started = waitForStarted(main, EditZoneActivity.class);
        assertEquals(zones.get(1).getZoneNumber(),
                ((Zone) started.getSerializableExtra("eu.jaltador.heating.EXTRA_ZONE")).getZoneNumber());

        final EditZoneActivity edit = launch(EditZoneActivity.class, started);
        final Fragment[] settings = new Fragment[1];
        // The fragment is written into a one-element array because a lambda can only capture
        // effectively final locals. The settings fragment sits in the child fragment manager of
        // the edit-zone fragment, not in the activity's own manager.
        waitFor("the zone settings", () -> {
            settings[0] = edit.getSupportFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT")
                    .getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_SETTINGS_FRAGMENT");
            return settings[0] != null && settings[0].getView() != null;
        });
        ListItemAdapter adapter = (ListItemAdapter) ((RecyclerView) settings[0].getView().findViewById(R.id.list_settings)).getAdapter();
        int count = adapter.getItemCount();
        // The adapter is given the fragment's own list object. Comparing against the count taken
        // before shows that passing back an unchanged list keeps every item.
        adapter.setItems((ArrayList<ListItem>) field(settings[0], "listItems"));
        assertTrue(count > 0);
        assertEquals(count, adapter.getItemCount());
    }

    /** Taps the zone row of the first page and opens the zone screen it starts. */
    private EditZoneActivity openZone(MainActivity main, int row) {
        // row is a child index in the first page's zone list. The wait treats a last-update text
        // ending in "null" as values not yet loaded.
        zoneRows(page(main, 0)).getChildAt(row).performClick();
        zoneIntent = waitForStarted(main, EditZoneActivity.class);
        final EditZoneActivity edit = launch(EditZoneActivity.class, zoneIntent);
        waitFor("zone values", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(edit.getWindow().getDecorView(), R.id.text_last_update).endsWith("null");
            }
        });
        return edit;
    }

    @Test
    public void minAndNormalButtonsSendTheZoneMode() {
        // The server's mode is set to min before the zone screen opens, so the "MIN" checked below
        // can only come from the API, not from the row's data. Row 1 maps to the server's zone key
        // "2".
        final MainActivity main = openMain();
        // The zone screen shows the API's values, not those the page passed it.
        server.setZoneParameter(cidA, "2", "OperatingMode", "min");
        final EditZoneActivity edit = openZone(main, 1);
        final View root = edit.getWindow().getDecorView();
        // The conditions below read this map after each click. They see the server's changes only
        // if the server writes into this same map object.
        final Map<String, String> params = server.findController(cidA).getZones().get("2").getParameters();
        assertEquals("Zone 2", text(root, R.id.title));
        assertEquals("21°C", text(root, R.id.text_current_temp));
        assertEquals("MIN", text(root, R.id.text_active_mode));
        click(edit, R.id.btn_norm);
        waitFor("normal mode on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "normal".equals(params.get("OperatingMode"));
            }
        });
        screenshot(edit, "zone-normal");
        assertEquals("NORMAL", text(root, R.id.text_active_mode));
        // After switching to normal, the target shown is 21, and the setpoint data is reused in a
        // later assertion.
        assertEquals("21", text(root, R.id.text_target_temperature));
        click(edit, R.id.btn_min);
        waitFor("min mode on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "min".equals(params.get("OperatingMode"));
            }
        });
        screenshot(edit, "zone-min");
        assertEquals("MIN", text(root, R.id.text_active_mode));
        assertTrue(((CheckBox) edit.findViewById(R.id.btn_min)).isChecked());
        // Back on the page, the zone row shows what the API now returns.
        edit.finish();
        // This delivers RESULT_OK for zoneIntent, as if the zone screen had returned. The page
        // then reloads, and the wait below expects row 1 to read "min" with a 5°C setpoint.
        shadowOf(main).receiveResult(zoneIntent, Activity.RESULT_OK, null);
        waitFor("the row in min mode", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = zoneRows(page(main, 0)).getChildAt(1);
                return row != null && text(row, R.id.text_mode).equals("min");
            }
        });
        assertEquals("5°C", text(zoneRows(page(main, 0)).getChildAt(1), R.id.text_setpoint_temp));
    }

    @Test
    public void drawerShowsUnreadAlarmsAndOpensItsItems() {
        server.createAccount("bob@example.com", "secret12", "Bob", "Example");
        String cid = server.pairController("bob@example.com", "HW-C");
        server.raiseAlarm(cid, "AlarmSystemError");
        server.raiseAlarm(cid, "AlarmLowOutdoorTemp");
        final MainActivity main = logIn("bob@example.com", "secret12", MainActivity.class);
        final ListView drawer = (ListView) main.findViewById(R.id.list_nav_drawer);
        waitFor("the unread badge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The condition only checks that item 3's text contains the digit 2, the number of
                // alarms raised above.
                return drawer.getAdapter().getItem(3).toString().contains("2");
            }
        });
        assertEquals("Jaltador Heating", text(main.getWindow().getDecorView(), R.id.title));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer slides while the window is drawn, so animate finishes opening it before its
        // list children are clicked.
        animate(main);
        screenshot(main, "main-drawer");
        // getChildAt takes the visible child, which matches adapter position 1 only while the list
        // is at the top. Item 1 opens ManageDevicesActivity.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        animate(main);
        waitForStarted(main, ManageDevicesActivity.class);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        animate(main);
        // Item 3, the item that carries the unread count, opens AlarmListActivity.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        animate(main);
        waitForStarted(main, AlarmListActivity.class);
    }

    @Test
    public void fullHousePageRefreshesAndOpensItsSections() throws Exception {
        MainActivity main = openMain();
        final FullHouseFragment page = page(main, 0);
        server.setZoneParameter(cidA, "1", "RoomTemp", "25");
        server.setSystemParameter(cidA, "OutdoorTemp", "-3");
        pullToRefresh(page.getView(), R.id.swipeRefreshLayout_full_house);
        waitFor("refreshed zone rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(zoneRows(page).getChildAt(0), R.id.text_room_temp).equals("25°C");
            }
        });
        assertEquals("-3°C", text(page.getView(), R.id.text_outside_temp));
        // The other page's refresh leaves this page's outdoor temperature as it is.
        server.setSystemParameter(cidB, "OutdoorTemp", "7");
        final FullHouseFragment other = page(main, 1);
        pullToRefresh(other.getView(), R.id.swipeRefreshLayout_full_house);
        waitFor("the other page's outdoor temperature", () -> text(other.getView(), R.id.text_outside_temp).equals("7°C"));
        // The HW-A page is fetched again, because the pager was moved to page 1 and has to be
        // brought back before its outdoor text is read.
        assertEquals("-3°C", text(page(main, 0).getView(), R.id.text_outside_temp));
        // The refresh changed the room temperature only, so the row's setpoint stays at 21°C.
        assertEquals("21°C", text(zoneRows(page).getChildAt(0), R.id.text_setpoint_temp));
        ExpandableLayout alarms = section(page.getView(), R.id.container_alarms);
        ExpandableLayout relays = section(page.getView(), R.id.container_relays);
        alarms.getHeaderLayout().performClick();
        pass(500);
        assertTrue(alarms.isOpened());
        relays.getHeaderLayout().performClick();
        pass(500);
        screenshot(main, "main-relays-open");
        assertTrue(relays.isOpened());
        assertFalse("opening one section closes the others", alarms.isOpened());
    }

    /**
     * This returns the first ExpandableLayout inside the container, or null if there is none, in
     * which case the caller's getHeaderLayout throws.
     */
    private static ExpandableLayout section(View root, int container) {
        ViewGroup group = (ViewGroup) root.findViewById(container);
        return findExpandable(group);
    }

    /**
     * The search is depth-first in child order and stops at the first match, so a nested
     * ExpandableLayout is never reached past an earlier one.
     */
    private static ExpandableLayout findExpandable(View view) {
        if (view instanceof ExpandableLayout) {
            return (ExpandableLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ExpandableLayout found = findExpandable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What a user's downward swipe does: the layout's refresh listener runs. */
    private static void pullToRefresh(View root, int id) throws Exception {
        // This reads SwipeRefreshLayout's private "mListener" field by reflection.
        // getDeclaredField throws NoSuchFieldException if the support library has no field of that
        // name, and a layout with no listener set gives null, so onRefresh throws.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) root.findViewById(id);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, so the spinner is in the same state it would be in after a real
        // swipe when the listener runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void temperaturePickerSendsOnceAfterTheLastPress() throws Exception {
        MainActivity main = openMain();
        final EditZoneActivity edit = openZone(main, 0);
        final Map<String, String> params = server.findController(cidA).getZones().get("1").getParameters();
        click(edit, R.id.btn_plus);
        pass(600);
        click(edit, R.id.btn_plus);
        pass(600);
        assertEquals("nothing is sent before the pause", "21", params.get("RoomTempSetpoint"));
        pass(500);
        assertEquals("23", text(edit.getWindow().getDecorView(), R.id.text_target_temperature));
        waitFor("the setpoint on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server stores "23.0" while the screen shows "23".
                return "23.0".equals(params.get("RoomTempSetpoint"));
            }
        });
        // A later refresh changes only the room temperature, and the target must stay at 23.
        server.setZoneParameter(cidA, "1", "RoomTemp", "17");
        pullToRefresh(edit.getWindow().getDecorView(), R.id.swipeRefreshLayout_zone);
        waitFor("the refreshed room temperature", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(edit.getWindow().getDecorView(), R.id.text_current_temp).equals("17°C");
            }
        });
        assertEquals("23", text(edit.getWindow().getDecorView(), R.id.text_target_temperature));

        // A zone the server no longer knows: the failure is told.
        server.findController(cidA).getZones().remove("1");
        click(edit, R.id.btn_plus);
        pass(1100);
        waitFor("the failure toast", () -> ShadowToast.showedToast(edit.getString(R.string.zone_command_failed)));
    }

    /**
     * This waits until a fragment with the tag exists in the child manager, then casts it. A
     * fragment that is not a DialogFragment throws ClassCastException.
     */
    private static DialogFragment dialog(EditZoneActivity edit, final String tag) {
        // The sections show their dialogs in the zone screen's child fragment manager.
        final FragmentManager fm = edit.getSupportFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT").getChildFragmentManager();
        waitFor(tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fm.findFragmentByTag(tag) != null;
            }
        });
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /**
     * The RecyclerView is measured at exactly 360 px wide and at most 1000 px high, then laid out,
     * so its rows exist as children before getChildAt is called. Only rows that fit in that height
     * can be clicked. The 500 ms pass afterwards lets the click's dialog appear.
     */
    private static void clickRow(View root, int list, int row) {
        RecyclerView recycler = (RecyclerView) root.findViewById(list);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 360, recycler.getMeasuredHeight());
        recycler.getChildAt(row).performClick();
        pass(500);
    }

    @Test
    public void zoneSettingsRenameAndSetpointsAreSent() {
        MainActivity main = openMain();
        final EditZoneActivity edit = openZone(main, 0);
        final View root = edit.getWindow().getDecorView();
        section(root, R.id.container_zone_settings).getHeaderLayout().performClick();
        pass(500);
        assertEquals("01", text(((RecyclerView) root.findViewById(R.id.list_settings)).getChildAt(1), R.id.text_item_content));
        clickRow(root, R.id.list_settings, 0);
        DialogFragment name = dialog(edit, "eu.jaltador.heating.TAG_CHANGE_ZONE_NAME");
        ((EditText) name.getView().findViewById(R.id.input_generic)).setText("Kitchen");
        name.getView().findViewById(R.id.button_dialog_positive).performClick();
        final ApiServer.Zone zone = server.findController(cidA).getZones().get("1");
        waitFor("the new name on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Kitchen".equals(zone.getName());
            }
        });
        // The pause lets the screen take in the new name before its title is read.
        settle(300);
        assertEquals("Kitchen", text(root, R.id.title));
        clickRow(root, R.id.list_settings, 2);
        DialogFragment eco = dialog(edit, "eu.jaltador.heating.TAG_ALARM_CHANGE_ECO_OFFSET");
        eco.getView().findViewById(R.id.btn_plus).performClick();
        eco.getView().findViewById(R.id.button_dialog_positive).performClick();
        clickRow(root, R.id.list_settings, 3);
        DialogFragment calibration = dialog(edit, "eu.jaltador.heating.TAG_ALARM_CHANGE_ROOM_CALIBRATION");
        calibration.getView().findViewById(R.id.btn_minus).performClick();
        calibration.getView().findViewById(R.id.button_dialog_positive).performClick();
        waitFor("eco setpoint and calibration on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "19.0".equals(zone.getParameters().get("TimerEcoRoomTempSetpoint"))
                        && "-1.0".equals(zone.getParameters().get("RoomTempCalibration"));
            }
        });
        // The pause lets the list rebind with the saved values before rows 2 and 3 are read.
        settle(300);
        screenshot(edit, "zone-settings");
        RecyclerView list = (RecyclerView) root.findViewById(R.id.list_settings);
        assertEquals("19°C", text(list.getChildAt(2), R.id.text_item_content));
        assertEquals("-1°C", text(list.getChildAt(3), R.id.text_item_content));
    }

    @Test
    public void floorLimitsAreSentAndOffIsNa() {
        MainActivity main = openMain();
        final EditZoneActivity edit = openZone(main, 0);
        final View root = edit.getWindow().getDecorView();
        section(root, R.id.container_zone_floor_temperature).getHeaderLayout().performClick();
        pass(500);
        clickRow(root, R.id.view_list_item_floor_temp_container, 0);
        DialogFragment min = dialog(edit, "eu.jaltador.heating.TAG_ZONE_FLOOR_TEMP_MIN");
        min.getView().findViewById(R.id.btn_plus).performClick();
        min.getView().findViewById(R.id.button_dialog_positive).performClick();
        clickRow(root, R.id.view_list_item_floor_temp_container, 1);
        DialogFragment max = dialog(edit, "eu.jaltador.heating.TAG_ZONE_FLOOR_TEMP_MAX");
        ((CheckBox) max.getView().findViewById(R.id.checkbox_disable_alarm)).setChecked(true);
        max.getView().findViewById(R.id.button_dialog_positive).performClick();
        final Map<String, String> params = server.findController(cidA).getZones().get("1").getParameters();
        waitFor("the floor limits on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "6.0".equals(params.get("MinFloorTemp")) && "NA".equals(params.get("MaxFloorTemp"));
            }
        });
        settle(300);
        screenshot(edit, "zone-floor");
        RecyclerView list = (RecyclerView) root.findViewById(R.id.view_list_item_floor_temp_container);
        assertEquals("6°C", text(list.getChildAt(0), R.id.text_item_content));
        assertEquals(edit.getString(R.string.text_n_a), text(list.getChildAt(1), R.id.text_item_content));
    }
}
