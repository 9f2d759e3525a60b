/*
 * Robolectric tests of the alarm screens against the server object from AppTestBase. Limits are
 * read from the expandable alarm section of the house page (FullHouseFragment) or of a zone's
 * EditZoneActivity, compared as a "title=value; ..." string, changed through dialogs found by tag,
 * and then checked in the controller's limit maps on the server. The alarm list is opened from
 * drawer entry 3 once its badge shows the unread count, and its rows are compared as headers and
 * "title @ time" entries. Shared fields set by openMain and alarmListIntent are read by later
 * steps of the same test.
 */
package eu.jaltador.heating;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.andexert.expandablelayout.library.ExpandableLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import eu.jaltador.heating.activity.AlarmListActivity;
import eu.jaltador.heating.activity.EditZoneActivity;
import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.adapters.AlarmAdapter;
import eu.jaltador.heating.data.ListItem;
import eu.jaltador.heating.fragments.FullHouseFragment;
import eu.jaltador.heating.util.SharedPrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** House and zone alarm limits, the alarm list, marking read, e-mail notifications, the badge. */
public class AlarmsTest extends AppTestBase {

    private static final String EMAIL = "ann@example.com";

    /**
     * Set by openMain or alarmListIntent before any later step reads it.
     */
    private String cid;
    /**
     * Set only by alarmListIntent; the badge test hands the alarm list's result to this activity
     * under listIntent.
     */
    private MainActivity main;
    private Intent listIntent;

    private MainActivity openMain() {
        account(EMAIL, "secret12", "HW-A");
        cid = server.findControllerByHwid("HW-A").getCid();
        final MainActivity main = logIn(EMAIL, "secret12", MainActivity.class);
        // The house page must have a view and three drawn zone rows before tests click them or
        // read their alarms.
        waitFor("zone rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(main) != null && zoneRows(main).getChildCount() == 3;
            }
        });
        return main;
    }

    private static FullHouseFragment page(MainActivity main) {
        // Returns the first FullHouseFragment that has a view; pager fragments without a view are
        // skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FullHouseFragment && f.getView() != null) {
                return (FullHouseFragment) f;
            }
        }
        return null;
    }

    private static ViewGroup zoneRows(MainActivity main) {
        return (ViewGroup) page(main).getView().findViewById(R.id.list_zones);
    }

    /** Expands the alarm section of the fragment and returns its rows once they are drawn. */
    private static LinearLayout expand(Fragment alarms) {
        ((ExpandableLayout) alarms.getView().findViewById(R.id.expandable_alarms)).getHeaderLayout().performClick();
        later(400); // the section fetches the limits 300 ms after it opens
        return (LinearLayout) alarms.getView().findViewById(R.id.view_list_item_alarm_container);
    }

    private static View headerToggle(Fragment alarms) {
        return ((ExpandableLayout) alarms.getView().findViewById(R.id.expandable_alarms)).getHeaderLayout()
                .findViewById(R.id.header_toggle);
    }

    /** Lets the clock run on, so that delayed posts run, then idles. */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle(300);
    }

    /** Waits for the dialog shown under the tag and returns it. */
    private static DialogFragment dialog(final FragmentManager fm, final String tag) {
        waitFor("dialog " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requires the view too, because callers click buttons inside it at once.
                return fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null;
            }
        });
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    private static void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
    }

    /** "title=value" of each alarm row. */
    private static String rows(LinearLayout rows) {
        // Example: two rows give "Low outdoor temperature=Off; High outdoor temperature=25°C".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(i == 0 ? "" : "; ").append(text(rows.getChildAt(i), R.id.text_alarm_title)).append('=')
                    .append(text(rows.getChildAt(i), R.id.text_alarm_value));
        }
        return text.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }


    @Test
    public void houseAlarmLimitsFetchedAndSetThroughDialogs() throws Exception {
        MainActivity main = openMain();
        Map<String, String> limits = server.findController(cid).getHouseAlarmLimits();
        // Set before the section opens, so the fetch made on expanding returns 25 for the high
        // limit.
        limits.put("AlarmHighOutdoorTemp", "25");
        Fragment alarms = page(main).getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ALARMS_FRAGMENT");
        LinearLayout rows = expand(alarms);
        assertEquals("Low outdoor temperature=Off; High outdoor temperature=25°C; System error=Off", rows(rows));

        // The header toggle turns on the house notification flag for this controller and user in
        // SharedPrefs.
        headerToggle(alarms).performClick();
        settle(300);
        assertTrue(SharedPrefsHelper.getHouseNotificationMap(main).getFlag(cid, EMAIL));

        rows.getChildAt(0).performClick();
        DialogFragment temperature = dialog(alarms.getFragmentManager(), "eu.jaltador.heating.TAG_ALARM_CHANGE");
        click(temperature, R.id.checkbox_disable_alarm); // the alarm was off: switch it on at 5 degrees
        // One minus step from 5 gives 4, which the server must store as the string "4".
        click(temperature, R.id.btn_minus);
        screenshot(temperature, "house-alarm-dialog");
        click(temperature, R.id.button_dialog_positive);
        waitFor("low limit stored", () -> "4".equals(limits.get("AlarmLowOutdoorTemp")));

        rows.getChildAt(2).performClick();
        DialogFragment onOff = dialog(alarms.getFragmentManager(), "eu.jaltador.heating.TAG_ALARM_CHANGE");
        // The system error alarm is on/off only, so its dialog has radio buttons instead of a
        // number.
        click(onOff, R.id.radio_enable_alarm);
        click(onOff, R.id.button_dialog_positive);
        waitFor("system error alarm stored", () -> "on".equals(limits.get("AlarmSystemError")));
        // Changing the other two alarms must leave the high limit at 25, and the house row shows
        // the stored "on" as written.
        assertEquals("25", limits.get("AlarmHighOutdoorTemp"));
        assertEquals("Low outdoor temperature=4°C; High outdoor temperature=25°C; System error=on", rows(rows));
        screenshot(main, "house-alarms");
    }

    /** The first row's view handed back for the system error row, as a scrolling list does, opens that alarm. */
    @Test
    public void reusedAlarmRowOpensItsNewAlarm() throws Exception {
        MainActivity main = openMain();
        Fragment alarms = page(main).getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ALARMS_FRAGMENT");
        LinearLayout rows = expand(alarms);
        // The adapter and its item list are private fields of the alarms fragment.
        AlarmAdapter adapter = (AlarmAdapter) field(alarms, "adapter");
        adapter.setItems((ArrayList<ListItem>) field(alarms, "listItems")); // the same list handed back
        assertEquals(3, adapter.getCount());
        // Row 0 is passed as the view to reuse for position 2; the click must open the on/off
        // dialog of the system error alarm, not the temperature dialog of row 0.
        adapter.getView(2, rows.getChildAt(0), rows).performClick();
        DialogFragment onOff = dialog(alarms.getFragmentManager(), "eu.jaltador.heating.TAG_ALARM_CHANGE");
        assertTrue(onOff.getView().findViewById(R.id.radio_enable_alarm) != null);
    }

    private EditZoneActivity openZone(MainActivity main, int index) {
        // Zone row index 0 is zone "1" on the server and index 1 is zone "2", which the tests
        // below rely on.
        zoneRows(main).getChildAt(index).performClick();
        return launch(EditZoneActivity.class, waitForStarted(main, EditZoneActivity.class));
    }

    private static Fragment zoneAlarms(EditZoneActivity zoneScreen) {
        Fragment editZone = zoneScreen.getSupportFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT");
        return editZone.getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_ALARMS_FRAGMENT");
    }

    @Test
    public void zoneAlarmLimitSetThroughDialog() {
        MainActivity main = openMain();
        // Zone "1" is the one that row 0 opens; its high room limit is set before the screen
        // fetches its limits.
        Map<String, String> limits = server.findController(cid).getZones().get("1").getAlarmLimits();
        limits.put("AlarmHighRoomTemp", "27");
        EditZoneActivity zoneScreen = openZone(main, 0);
        Fragment alarms = zoneAlarms(zoneScreen);
        LinearLayout rows = expand(alarms);
        assertEquals("Low room temperature=Off; High room temperature=27°C; Low floor temperature=Off; "
                + "High floor temperature=Off; Low room humidity=Off; High room humidity=Off; "
                + "Room unit low battery=Off; Room unit communication failure=Off", rows(rows));

        headerToggle(alarms).performClick();
        settle(300);
        // The toggle stores a per-zone notification value keyed by controller, user and zone "1".
        assertTrue(SharedPrefsHelper.getZoneNotificationMap(zoneScreen).getValue(cid, EMAIL, "1"));

        rows.getChildAt(0).performClick();
        DialogFragment temperature = dialog(alarms.getFragmentManager(), "eu.jaltador.heating.TAG_CHANGE_ALARM");
        click(temperature, R.id.checkbox_disable_alarm); // opens at the room temperature, 20
        // One minus step from the room temperature of 20 gives 19.
        click(temperature, R.id.btn_minus);
        click(temperature, R.id.button_dialog_positive);
        waitFor("low room limit stored", () -> "19".equals(limits.get("AlarmLowRoomTemp")));
        assertEquals("27", limits.get("AlarmHighRoomTemp"));
        assertTrue(rows(rows).startsWith("Low room temperature=19°C; High room temperature=27°C;"));

        // Row 6 of the eight is the room unit low battery alarm.
        rows.getChildAt(6).performClick();
        DialogFragment onOff = dialog(alarms.getFragmentManager(), "eu.jaltador.heating.TAG_CHANGE_ALARM");
        click(onOff, R.id.radio_enable_alarm);
        click(onOff, R.id.button_dialog_positive);
        waitFor("battery alarm stored", () -> "on".equals(limits.get("AlarmRuLowBattery")));
        // Zone rows show an enabled on/off alarm as "On", unlike the house row above.
        assertTrue(rows(rows).endsWith("Room unit low battery=On; Room unit communication failure=Off"));
    }

    @Test
    public void zoneWithoutFloorSensorOrHumidityHasNoSuchRows() {
        account(EMAIL, "secret12", "HW-A");
        cid = server.findControllerByHwid("HW-A").getCid();
        Map<String, String> parameters = server.findController(cid).getZones().get("2").getParameters();
        // Without FloorTemp and with humidity "NA", the zone keeps only 4 of the 8 rows: the two
        // room temperature rows and the two room unit rows. The change is made before login, so
        // the app's first fetch already sees it.
        parameters.remove("FloorTemp");
        parameters.put("RoomHumidity", "NA");
        final MainActivity main = logIn(EMAIL, "secret12", MainActivity.class);
        waitFor("zone rows", () -> page(main) != null && zoneRows(main).getChildCount() == 3);
        // Zone row 1 is zone "2".
        LinearLayout rows = expand(zoneAlarms(openZone(main, 1)));
        assertEquals("Low room temperature=Off; High room temperature=Off; Room unit low battery=Off; "
                + "Room unit communication failure=Off", rows(rows));
    }

    private AlarmListActivity openAlarmList() {
        final AlarmListActivity list = launch(AlarmListActivity.class, alarmListIntent());
        // Three children: the unread header and the two raised alarms.
        waitFor("the alarms", () -> items(list).getChildCount() == 3);
        return list;
    }

    /** Logs in with two unread alarms on a controller 5 hours behind UTC and taps the list in the drawer. */
    private Intent alarmListIntent() {
        account(EMAIL, "secret12", "HW-A");
        cid = server.findControllerByHwid("HW-A").getCid();
        // The controller clock runs 5 hours behind UTC with daylight saving off, so listed alarm
        // times are exactly 5 h earlier than UTC.
        server.setSystemParameter(cid, "CuTimezone", "-5");
        server.setSystemParameter(cid, "AutomaticDaylightSavingsTime", "off");
        server.raiseAlarm(cid, "AlarmSystemError");
        // The second alarm is raised in zone 2.
        server.raiseAlarm(cid, 2, "AlarmRuLowBattery");
        main = logIn(EMAIL, "secret12", MainActivity.class);
        final ListView drawer = (ListView) main.findViewById(R.id.list_nav_drawer);
        // Drawer item 3 carries the unread count as its badge.
        waitFor("the badge", () -> "Notifications (2)".equals(drawer.getAdapter().getItem(3)));
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        layout.openDrawer(drawer, false);
        settle(50);
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        layout.closeDrawer(drawer, false);
        settle(50);
        // Kept in listIntent so that the list's result can be handed back to main later.
        listIntent = waitForStarted(main, AlarmListActivity.class);
        return listIntent;
    }

    private static RecyclerView items(Activity list) {
        return (RecyclerView) list.findViewById(R.id.list_alarm_unread_read);
    }

    /** Headers as "#title", alarms as "title @ time". */
    private static String listed(Activity list) {
        RecyclerView items = items(list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            // Header rows have no notification title view, so its absence marks a header.
            text.append(i == 0 ? "" : "; ").append(row.findViewById(R.id.text_notification_title) == null
                    ? "#" + text(row, R.id.text_devices_manger_section_title)
                    : text(row, R.id.text_notification_title) + " @ " + text(row, R.id.text_notification_time));
        }
        return text.toString();
    }

    @Test
    public void alarmListMarksTheTappedAlarmRead() throws Exception {
        final AlarmListActivity list = openAlarmList();
        String listedTime = text(items(list).getChildAt(1), R.id.text_notification_time);
        // The listed time is parsed as if it were UTC and compared with now: an alarm raised at
        // 12:00 UTC is listed as 07:00, so shift is about -5 h and shift + 5 h is near 0, within 2
        // minutes.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long shift = format.parse(listedTime).getTime() - System.currentTimeMillis();
        assertTrue("shifted by -5 h: " + listedTime, Math.abs(shift + 5 * 3600000L) < 120000);
        screenshot(list, "alarm-list-unread");

        // Child 2 is the system error alarm, listed after the battery alarm under the unread
        // header.
        items(list).getChildAt(2).performClick();
        DialogFragment message = dialog(list.getSupportFragmentManager(), "eu.jaltador.heating.TAG_ALARM_DETAIL_DIALOG");
        assertEquals("System error on Controller HW-A: 1", text(message.getView(), R.id.text_dialog_message));
        click(message, R.id.button_dialog_positive);
        waitFor("one alarm read", () -> server.getUnreadAlarmCount(EMAIL) == 1);
        // Four rows after reading: unread header, battery alarm, read header, system error alarm.
        waitFor("the read section", () -> items(list).getChildCount() == 4);
        assertEquals("#Unread alarms; Low room unit battery in zone 2 on Controller HW-A: 70 @ " + listedTime
                + "; #Read alarms; System error on Controller HW-A: 1 @ " + listedTime, listed(list));
        screenshot(list, "alarm-list-read");
    }

    @Test
    public void markAllReadFromTheMenuClearsTheBadge() {
        AlarmListActivity list = openAlarmList();
        // Menu item 0 marks every alarm read on the server.
        shadowOf(list).clickMenuItem(0);
        waitFor("all alarms read", () -> server.getUnreadAlarmCount(EMAIL) == 0);
        // The two headers next to each other mean that no unread row is left.
        waitFor("the list redrawn", () -> listed(list).startsWith("#Unread alarms; #Read alarms;"));

        list.finish();
        // Even a cancelled result with no data must make MainActivity refresh the badge to plain
        // "Notifications".
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_CANCELED, null);
        final ListView drawer = (ListView) main.findViewById(R.id.list_nav_drawer);
        waitFor("the badge cleared", () -> "Notifications".equals(drawer.getAdapter().getItem(3)));
    }

    @Test
    public void markAllReadBeforeTheListHasLoaded() throws Exception {
        // The activity is only created and started, not resumed, so menu item 0 is tapped while
        // the list's load may still be under way.
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class, alarmListIntent()).create().start().get();
        shadowOf(list).clickMenuItem(0);
        Thread.sleep(1000); // both answers arrive before the list's load steps go on
        waitFor("all alarms read", () -> server.getUnreadAlarmCount(EMAIL) == 0);
        // Marking all read early must not keep the list from filling with its three rows.
        waitFor("the list filled", () -> items(list).getAdapter() != null && items(list).getAdapter().getItemCount() >= 3);
    }

    @Test
    public void emailNotificationsSwitchedFromTheMenu() {
        AlarmListActivity list = openAlarmList();
        // E-mail notifications start enabled on the server, so the dialog must open with enable
        // checked.
        assertTrue(server.findAccount(EMAIL).isNotificationEmails());
        // Menu item 1 opens the e-mail notification on/off dialog.
        shadowOf(list).clickMenuItem(1);
        DialogFragment onOff = dialog(list.getSupportFragmentManager(),
                "eu.jaltador.heating..TAG_ALARM_ACTIVITY_EMAIL_NOTIFICATIONS_DIALOG");
        assertTrue(((CompoundButton) onOff.getView().findViewById(R.id.radio_enable_alarm)).isChecked());
        click(onOff, R.id.radio_disable_alarm);
        click(onOff, R.id.button_dialog_positive);
        waitFor("e-mails off", () -> !server.findAccount(EMAIL).isNotificationEmails());
        // Switching off must be stored both on the server and in SharedPrefs.
        waitFor("the setting kept", () -> !SharedPrefsHelper.isEmailNotificationsEnabled(list));
    }
}
