/*
 * Drives zone timers, relay timers, the global eco toggle and setpoint, and eco schedules through
 * the real screens. Each change is checked in the server-side maps that controller() returns,
 * which belong to the account's HWID controller. Every test creates an account and logs in, opens
 * a screen, and expands a section by clicking its ExpandableLayout header. Dialogs are then found
 * by T-prefixed tag in any nested fragment manager. Requests answer asynchronously, so steps
 * alternate with settle, later or waitFor, and waits check the server maps or row counts before
 * views are asserted. Some tests recreate the activity to show that dialog picks and action-mode
 * selection survive.
 */
package eu.jaltador.heating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.andexert.expandablelayout.library.ExpandableLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eu.jaltador.heating.activity.EditZoneActivity;
import eu.jaltador.heating.activity.LauncherActivity;
import eu.jaltador.heating.activity.LoginActivity;
import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.activity.RelayDetailActivity;
import eu.jaltador.heating.adapters.EcoListAdapter;
import eu.jaltador.heating.adapters.TimerAdapter;
import eu.jaltador.heating.adapters.ScheduleAdapter;
import eu.jaltador.heating.data.GlobalEcoListItem;
import eu.jaltador.heating.data.EcoSchedule;
import eu.jaltador.heating.fragments.EcoTimerDialogFragment;
import eu.jaltador.heating.fragments.EcoTimerFragment;
import eu.jaltador.heating.fragments.FullHouseFragment;
import eu.jaltador.heating.fragments.TimerFragment;
import eu.jaltador.heating.stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Zone and relay timers, the global eco mode and its schedules, run through the screens that open
 * them against the stand-in server.
 */
public class TimerAndEcoTest extends AppTestBase {

    /**
     * The first controller. ecoSection shows pager page 0 for it and finds its page by a
     * controller name ending in this HWID.
     */
    private static final String HWID = "A1B2C3D4E5F6";
    /**
     * The second controller of a two-controller account, on pager page 1. controller() never
     * returns it, so the server maps checked are always the first controller's.
     */
    private static final String HWID2 = "B2C3D4E5F6A1";
    /**
     * Prefix shared by the fragment and dialog tags, so T + "ZONE_TIMER_FRAGMENT" gives the full
     * tag.
     */
    private static final String T = "eu.jaltador.heating.TAG_";

    @Test
    public void zoneTimerIsCreatedEditedAndDeleted() throws Exception {
        final EditZoneActivity zoneScreen = openZone();
        final TimerFragment timers = (TimerFragment) dialogOrChild(zoneScreen, T + "ZONE_TIMER_FRAGMENT");
        final View root = timers.getView();
        // The timer list is filled only once its section is expanded; the second test shows it
        // empty before that.
        clickHeader(root, R.id.expandable_zone_timer);
        settle(500);

        // Add: weekdays, start, end -> sent -> listed.
        root.findViewById(R.id.btn_add_timer).performClick();
        settle(100);
        // The same tag serves both creating and editing, so this lookup finds whichever timer
        // dialog is open.
        DialogFragment create = dialog(zoneScreen, T + "CREATE_TIMER_FRAGMENT");
        press(create, R.id.date_text);
        AlertDialog weekdays = (AlertDialog) dialog(zoneScreen, T + "WEEKDAY_PICKER").getDialog();
        weekdays.getListView().performItemClick(null, 0, 0);
        weekdays.getListView().performItemClick(null, 2, 2);
        weekdays.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        press(create, R.id.time_text);
        // The minute picker steps by 15, so index 2 is 30 minutes and the start is 7 × 60 + 30 =
        // 450.
        pickDuration(zoneScreen, T + "START_TIME_PICKER", 7, 2);
        // An end not after the start is refused.
        press(create, R.id.text_end_time);
        // An end of 07:00 is not after the 07:30 start, so a toast appears and the done button
        // stays disabled.
        pickDuration(zoneScreen, T + "END_TIME_PICKER", 7, 0);
        assertEquals(zoneScreen.getString(R.string.error_endtime_before_starttime), ShadowToast.getTextOfLatestToast());
        assertFalse(create.getView().findViewById(R.id.btn_schedule_done).isEnabled());
        press(create, R.id.text_end_time);
        // 9 × 60 = 540 minutes, the EndTime expected on the server.
        pickDuration(zoneScreen, T + "END_TIME_PICKER", 9, 0);
        screenshotDialog(create, "timer-create-dialog");
        press(create, R.id.btn_schedule_done);
        // Timers are keyed first by zone number, then by timer index. The waits read this map
        // object live, so it must be the same map the server fills.
        final Map<String, JsonObject> stored = controller().getTimers().get("1");
        waitFor("the timer on the server", () -> stored.size() == 1);
        settle(300);
        // The first timer created for the zone is stored under index "1".
        JsonObject timer = stored.get("1");
        assertEquals("450", timer.get("StartTime").getAsString());
        assertEquals("540", timer.get("EndTime").getAsString());
        assertEquals("[\"Monday\",\"Wednesday\"]", timer.get("Weekday").toString());
        final LinearLayout list = (LinearLayout) root.findViewById(R.id.view_list_item_timer_container);
        assertEquals(1, list.getChildCount());
        // The row shows the start formatted back from 450 minutes as 07:30.
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).contains("07:30"));
        screenshot(zoneScreen, "timer-list");

        // Tap: the same timer edited under its index.
        list.getChildAt(0).performClick();
        // The tap reopens the create dialog filled with this timer, and the save goes to the same
        // index.
        settle(100);
        DialogFragment edit = dialog(zoneScreen, T + "CREATE_TIMER_FRAGMENT");
        // Monday un-ticked and ticked again, Wednesday un-ticked, then Cancel: the days stay.
        press(edit, R.id.date_text);
        weekdays = (AlertDialog) dialog(zoneScreen, T + "WEEKDAY_PICKER").getDialog();
        // Monday is unticked and ticked again, Wednesday is unticked, then Cancel is pressed, so
        // the stored days must still be Monday and Wednesday.
        weekdays.getListView().performItemClick(null, 0, 0);
        weekdays.getListView().performItemClick(null, 0, 0);
        weekdays.getListView().performItemClick(null, 2, 2);
        weekdays.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(100);
        press(edit, R.id.text_end_time);
        // The end-before-start check also applies in edit mode, where every field is already
        // filled.
        pickDuration(zoneScreen, T + "END_TIME_PICKER", 7, 0);
        assertFalse("an end before the start is refused with every field shown", edit.getView().findViewById(R.id.btn_schedule_done).isEnabled());
        press(edit, R.id.text_end_time);
        // 10:00 is 600 minutes, which the wait below looks for under index "1".
        pickDuration(zoneScreen, T + "END_TIME_PICKER", 10, 0);
        press(edit, R.id.btn_schedule_done);
        waitFor("the edited timer on the server", () -> "600".equals(stored.get("1").get("EndTime").getAsString()));
        settle(300);
        // The edit replaced the timer under its index instead of adding a second one.
        assertEquals(1, stored.size());
        assertEquals("[\"Monday\",\"Wednesday\"]", stored.get("1").get("Weekday").toString());
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).contains("10:00"));

        // Long-press, then delete from the action mode: the server's index goes out.
        list.getChildAt(0).performLongClick();
        // The long-press starts the fragment's action mode, which chooseDelete needs.
        settle(100);
        chooseDelete(timers);
        waitFor("the timer gone from the server", () -> stored.isEmpty());
        settle(300);
        // With no timers left, the list is hidden and the empty view shows in its place.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void zoneTimersComeFromTheServerWhenExpandedThenFromTheDatabase() {
        EditZoneActivity zoneScreen = openZone();
        Map<String, JsonObject> onServer = new LinkedHashMap<>();
        // Index 7 runs from 06:00 to 07:00 (360 to 420 minutes) for zone 1. It is placed on the
        // server before the section is expanded.
        onServer.put("7", serverTimer(7, 360, 1));
        controller().getTimers().put("1", onServer);

        View root = ((TimerFragment) dialogOrChild(zoneScreen, T + "ZONE_TIMER_FRAGMENT")).getView();
        final LinearLayout list = (LinearLayout) root.findViewById(R.id.view_list_item_timer_container);
        // Nothing is listed before expansion, even though the server already holds a timer.
        assertEquals(0, list.getChildCount());
        clickHeader(root, R.id.expandable_zone_timer);
        waitFor("the server's timer listed", () -> list.getChildCount() == 1);
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).contains("06:00"));

        // Gone from the server, the timer is still counted from the database on the next visit.
        onServer.clear();
        // A new activity from the same intent. The server now has no timers, so the count below
        // must come from the database written during the earlier fetch.
        EditZoneActivity again = launch(EditZoneActivity.class, zoneScreen.getIntent());
        settle(300);
        View header = ((TimerFragment) dialogOrChild(again, T + "ZONE_TIMER_FRAGMENT")).getView();
        assertEquals("1 timer", ((TextView) header.findViewById(R.id.text_secondary_header)).getText().toString());
    }

    @Test
    public void timerDeleteAnsweredAfterTheActionModeEndedRemovesThatTimer() throws Exception {
        EditZoneActivity zoneScreen = openZone();
        Map<String, JsonObject> onServer = new LinkedHashMap<>();
        // Two timers for zone 1: index 1 at 06:00 and index 2 at 08:00 (480 minutes).
        onServer.put("1", serverTimer(1, 360, 1));
        onServer.put("2", serverTimer(2, 480, 1));
        controller().getTimers().put("1", onServer);
        TimerFragment timers = (TimerFragment) dialogOrChild(zoneScreen, T + "ZONE_TIMER_FRAGMENT");
        clickHeader(timers.getView(), R.id.expandable_zone_timer);
        final LinearLayout list = (LinearLayout) timers.getView().findViewById(R.id.view_list_item_timer_container);
        waitFor("both timers listed", () -> list.getChildCount() == 2);

        // Delete the 08:00 timer, then end the action mode before the server answers.
        list.getChildAt(1).performLongClick();
        // Row 1 is the 08:00 timer, index 2. Finishing the action mode straight after the delete
        // clears the selection before the server answers.
        chooseDelete(timers);
        ((ActionMode) field(timers, "actionMode")).finish();
        // The answer must still remove index 2, the timer chosen for deletion, and leave index 1.
        waitFor("the timer gone from the server", () -> onServer.size() == 1 && onServer.containsKey("1"));
        settle(300);
        // The list drops the deleted row, leaving only the 06:00 timer.
        assertEquals(1, list.getChildCount());
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).contains("06:00"));
    }

    @Test
    public void relayTimersStopAtTen() {
        final MainActivity main = openMain();
        Map<String, JsonObject> onServer = new LinkedHashMap<>();
        // Ten timers for relay 101, starting at 60, 120 and so on up to 600 minutes, stored under
        // the relay id "101".
        for (int i = 1; i <= 10; i++) {
            onServer.put(String.valueOf(i), serverTimer(i, 60 * i, 101));
        }
        controller().getTimers().put("101", onServer);
        View relays = dialogOrChild(main, T + "RELAY_FRAGMENT").getView();
        clickHeader(relays, R.id.expandable_relays);
        final RecyclerView list = (RecyclerView) relays.findViewById(R.id.list_relays);
        waitFor("the relay rows", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // waitForStarted gives the intent the relay row's click started; the detail screen is
        // launched from it.
        RelayDetailActivity relayScreen = launch(RelayDetailActivity.class, waitForStarted(main, RelayDetailActivity.class));
        View root = dialogOrChild(relayScreen, T + "RELAY_TIMER_FRAGMENT").getView();
        clickHeader(root, R.id.expandable_zone_timer);
        final LinearLayout timers = (LinearLayout) root.findViewById(R.id.view_list_item_timer_container);
        waitFor("ten relay timers listed", () -> timers.getChildCount() == 10);
        // At ten timers the add button is disabled.
        assertFalse(root.findViewById(R.id.btn_add_timer).isEnabled());
    }

    @Test
    public void timerHeaderToggleSetsTimerEcoMode() {
        EditZoneActivity zoneScreen = openZone();
        View root = ((TimerFragment) dialogOrChild(zoneScreen, T + "ZONE_TIMER_FRAGMENT")).getView();
        // tap() holds the view pressed while clicking it, as a finger does, rather than only
        // calling performClick.
        tap(root.findViewById(R.id.header_toggle));
        // Moves the main looper clock 1100 ms forward so work posted with a delay after the toggle
        // runs before the wait.
        later(1100);
        // The zone's OperatingMode on the server must become "timer_eco".
        waitFor("timer_eco on the server", () -> "timer_eco".equals(controller().getZones().get("1").getParameters().get("OperatingMode")));
    }

    @Test
    public void globalEcoToggleAndZoneSetpointAreSent() {
        final MainActivity main = openMain();
        EcoTimerFragment eco = (EcoTimerFragment) dialogOrChild(main, T + "TIMER_FRAGMENT");
        View root = eco.getView();
        clickHeader(root, R.id.expandable_timer);
        final RecyclerView zones = (RecyclerView) root.findViewById(R.id.view_list_item_zone_eco_container);
        // The rows appear only after the adapter is set; the account gives three eco zones.
        waitFor("the eco zone rows", () -> zones.getAdapter() != null && zones.getChildCount() == 3);
        // The first zone's starting setpoint is 16, and the plus press below must make it 17.
        assertTrue(text(zones.getChildAt(0)), text(zones.getChildAt(0)).contains("16"));

        // The toggle asks first; OK sets GlobalEco on the controller.
        ToggleButton toggle = (ToggleButton) root.findViewById(R.id.header_toggle);
        tap(toggle);
        // The toggle sends nothing by itself; it first opens this confirmation dialog.
        DialogFragment confirm = dialog(main, T + "ECO_MODE_DIALOG");
        screenshotDialog(confirm, "eco-confirm-dialog");
        press(confirm, R.id.button_dialog_positive);
        // Only after OK does GlobalEcoActive become "1", and the toggle stays checked.
        waitFor("GlobalEcoActive 1 on the server", () -> "1".equals(controller().getSystemParameters().get("GlobalEcoActive")));
        assertTrue(toggle.isChecked());

        // Tap a zone: the setpoint dialog, one step up, sent.
        zones.getChildAt(0).performClick();
        settle(100);
        DialogFragment setpoint = dialog(main, T + "ALARM_CHANGE_ROOM_GLOBAL_ECO_SETPOINT");
        // One step up takes the setpoint from 16 to 17.
        press(setpoint, R.id.btn_plus);
        screenshotDialog(setpoint, "eco-setpoint-dialog");
        press(setpoint, R.id.button_dialog_positive);
        waitFor("the zone's global eco setpoint on the server", () -> {
            String value = controller().getZones().get("1").getParameters().get("GlobalEcoRoomTempSetpoint");
            // The value is compared as a number, so "17" and "17.0" both match.
            return value != null && Double.parseDouble(value) == 17;
        });
        settle(300);
        assertTrue(text(zones.getChildAt(0)), text(zones.getChildAt(0)).contains("17"));
        // Scrolls the page so the eco section is in the screenshot.
        showSection(main, root, "eco-section");
    }

    @Test
    public void ecoSchedulesAreCreatedListedFromTheServerEditedAndDeleted() throws Exception {
        account("ann@example.com", "secret12", HWID, HWID2);
        // The two-controller account puts one controller on each pager page.
        MainActivity first = logIn("ann@example.com", "secret12", MainActivity.class);
        EcoTimerFragment eco = ecoSection(first, HWID);
        // Live map of the first controller's eco schedules, keyed by slot.
        final Map<String, JsonObject> stored = controller().getEcoSchedules();

        // The section's add control; now, not repeating: refused.
        DialogFragment create = addSchedule(first, eco);
        // A fresh dialog starts at now with no repeat. That time already counts as past, so a
        // toast appears and nothing reaches the server.
        press(create, R.id.btn_schedule_done);
        settle(300);
        assertEquals(first.getString(R.string.text_time_cannot_be_in_past), ShadowToast.getTextOfLatestToast());
        assertTrue(stored.isEmpty());

        // Date and time two days on, action off -> sent -> listed.
        press(create, R.id.date_text);
        // Two days ahead, so the time is in the future whatever the clock reads.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        // The date picker shares the WEEKDAY_PICKER tag with the timer dialog's weekday list.
        DatePickerDialog date = (DatePickerDialog) dialog(first, T + "WEEKDAY_PICKER").getDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        press(create, R.id.time_text);
        TimePickerDialog time = (TimePickerDialog) dialog(first, T + "TIME_PICKER").getDialog();
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        // Ticking "off" makes the schedule's Action "off".
        press(create, R.id.off_checkbox);
        screenshotDialog(create, "eco-schedule-dialog");
        press(create, R.id.btn_schedule_done);
        waitFor("the schedule on the server", () -> stored.size() == 1);
        when.set(Calendar.HOUR_OF_DAY, 8);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        // Time is in epoch seconds. Dividing by 1000 drops the leftover milliseconds, so they did
        // not need to be cleared.
        assertEquals(String.valueOf(when.getTimeInMillis() / 1000), stored.get("1").get("Time").getAsString());
        assertEquals("NoRepeat", stored.get("1").get("Repeat").getAsString());
        assertEquals("off", stored.get("1").get("Action").getAsString());

        // A second one, repeating daily from now.
        create = addSchedule(first, eco);
        press(create, R.id.repeat_checkbox);
        press(create, R.id.btn_schedule_done);
        waitFor("the second schedule on the server", () -> stored.size() == 2);
        // The second schedule takes the next slot, "2".
        assertEquals("RepeatDaily", stored.get("2").get("Repeat").getAsString());
        settle(300);
        assertEquals(2, scheduleRows(eco).getChildCount());
        assertEquals(View.GONE, eco.getView().findViewById(R.id.empty_view).getVisibility());
        // Schedules belong to one controller, so HWID2's page lists none.
        assertEquals(0, scheduleRows(ecoSection(first, HWID2)).getChildCount());

        // Started again: both come from the server, on their own controller's page only.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                first.getPackageManager().getLaunchIntentForPackage("eu.jaltador.heating")).setup().get();
        // A session is stored now, so the launcher goes straight to the main screen.
        MainActivity main = launch(MainActivity.class, waitForStarted(launcher, MainActivity.class));
        final EcoTimerFragment other = ecoSection(main, HWID2);
        eco = ecoSection(main, HWID);
        final LinearLayout rows = scheduleRows(eco);
        waitFor("the schedules from the server", () -> rows.getChildCount() == 2);
        // Row 0 is the 08:30 schedule, so its text contains the minutes "30".
        assertTrue(text(rows.getChildAt(0)), text(rows.getChildAt(0)).contains("30"));
        assertEquals(0, scheduleRows(other).getChildCount());
        showSection(main, eco.getView(), "eco-schedules");

        // Tap: the dialog opens on the schedule; on + weekly -> updated under its slot.
        rows.getChildAt(0).performClick();
        // Tapping the row reopens the schedule dialog, with the "off" action loaded, so "on"
        // starts unchecked.
        settle(100);
        DialogFragment edit = dialog(main, T + "CREATE_ECO_SCHEDULE_FRAGMENT");
        assertFalse(((CheckBox) edit.getView().findViewById(R.id.on_checkbox)).isChecked());
        press(edit, R.id.on_checkbox);
        press(edit, R.id.repeat_checkbox);
        ((Spinner) edit.getView().findViewById(R.id.period_spinner)).setSelection(1);
        press(edit, R.id.btn_schedule_done);
        // The edit updates slot "1" in place; the row count stays at two.
        waitFor("the schedule updated on the server", () -> "on".equals(stored.get("1").get("Action").getAsString()));
        assertEquals("RepeatWeekly", stored.get("1").get("Repeat").getAsString());
        settle(300);
        assertEquals(2, rows.getChildCount());
        assertTrue(text(rows.getChildAt(0)), text(rows.getChildAt(0)).contains("on"));

        // Long-press the other, then delete from the action mode.
        rows.getChildAt(1).performLongClick();
        // Row 1 is slot "2", the daily schedule, which the delete must remove.
        settle(100);
        chooseDelete(eco);
        waitFor("the schedule gone from the server", () -> !stored.containsKey("2"));
        settle(300);
        assertEquals(1, rows.getChildCount());

        // A schedule made on the other page is listed there alone.
        create = addSchedule(main, other);
        // Created from the HWID2 page, so the count on the first controller's page stays at one.
        press(create, R.id.repeat_checkbox);
        press(create, R.id.btn_schedule_done);
        waitFor("the other controller's schedule", () -> scheduleRows(other).getChildCount() == 1);
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void ecoScheduleAddStopsAtTheControllersLimit() {
        account("ann@example.com", "secret12", HWID);
        // Fills every slot from 1 to MAX_CU_SCHEDULES_SIZE before logging in, so the full list
        // comes from the server.
        for (int slot = 1; slot <= EcoSchedule.MAX_CU_SCHEDULES_SIZE; slot++) {
            controller().getEcoSchedules().put(String.valueOf(slot), serverSchedule(slot, "RepeatDaily"));
        }
        EcoTimerFragment eco = ecoSection(logIn("ann@example.com", "secret12", MainActivity.class), HWID);
        waitFor("the schedules from the server", () -> scheduleRows(eco).getChildCount() == EcoSchedule.MAX_CU_SCHEDULES_SIZE);
        // When the schedules reach the limit, the add control is disabled.
        assertFalse(eco.getView().findViewById(R.id.btn_add_eco_schedule).isEnabled());
    }

    @Test
    public void ecoScheduleDialogKeepsItsPicksWhenRecreated() {
        account("ann@example.com", "secret12", HWID);
        // Uses an ActivityController so the screen can be recreated later.
        ActivityController<MainActivity> screen = recreatableMain();
        EcoTimerDialogFragment before = (EcoTimerDialogFragment) addSchedule(screen.get(),
                (EcoTimerFragment) dialogOrChild(screen.get(), T + "TIMER_FRAGMENT"));
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 3);
        when.set(Calendar.SECOND, 0);
        // Date and time are set through the dialog's own callbacks instead of opening the picker
        // dialogs.
        before.onDatePicked(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        before.onTimeChosen(0, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        press(before, R.id.off_checkbox);

        // Recreating destroys and rebuilds the activity. The dialog found again by tag must still
        // hold the date, the time and "off".
        screen.recreate();
        settle(300);
        DialogFragment after = dialog(screen.get(), T + "CREATE_ECO_SCHEDULE_FRAGMENT");
        assertTrue(((CheckBox) after.getView().findViewById(R.id.off_checkbox)).isChecked());
        press(after, R.id.btn_schedule_done);
        Map<String, JsonObject> stored = controller().getEcoSchedules();
        waitFor("the schedule on the server", () -> stored.size() == 1);
        // The saved Time must be the picked moment in epoch seconds, which proves the picks
        // survived recreation.
        assertEquals(String.valueOf(when.getTimeInMillis() / 1000), stored.get("1").get("Time").getAsString());
        assertEquals("off", stored.get("1").get("Action").getAsString());
    }

    @Test
    public void ecoScheduleSelectedWhenRecreatedCanBeDeleted() throws Exception {
        account("ann@example.com", "secret12", HWID);
        final Map<String, JsonObject> stored = controller().getEcoSchedules();
        for (int slot = 1; slot <= 2; slot++) {
            stored.put(String.valueOf(slot), serverSchedule(slot, "RepeatDaily"));
        }
        ActivityController<MainActivity> screen = recreatableMain();
        EcoTimerFragment eco = ecoSection(screen.get(), HWID);
        waitFor("the schedules from the server", () -> scheduleRows(eco).getChildCount() == 2);
        // Long-pressing row 1 (slot 2) before recreating starts an action mode that the recreation
        // tears down.
        scheduleRows(eco).getChildAt(1).performLongClick();
        settle(100);

        screen.recreate();
        settle(300);
        EcoTimerFragment after = (EcoTimerFragment) dialogOrChild(screen.get(), T + "TIMER_FRAGMENT");
        // On the rebuilt fragment, row 0 (slot 1) is selected. The wait checks that this slot, and
        // not the one selected earlier, is deleted.
        scheduleRows(after).getChildAt(0).performLongClick();
        settle(100);
        chooseDelete(after);
        waitFor("the schedule gone from the server", () -> !stored.containsKey("1"));
    }

    @Test
    public void zoneTimerDialogKeepsItsPicksWhenRecreated() {
        MainActivity main = openMain();
        ((LinearLayout) main.findViewById(R.id.list_zones)).getChildAt(0).performClick();
        // Built through Robolectric rather than launch so that recreate() can be called on it.
        ActivityController<EditZoneActivity> screen = Robolectric.buildActivity(EditZoneActivity.class,
                waitForStarted(main, EditZoneActivity.class)).setup();
        settle(300);
        View root = dialogOrChild(screen.get(), T + "ZONE_TIMER_FRAGMENT").getView();
        clickHeader(root, R.id.expandable_zone_timer);
        settle(500);
        root.findViewById(R.id.btn_add_timer).performClick();
        settle(100);
        press(dialog(screen.get(), T + "CREATE_TIMER_FRAGMENT"), R.id.date_text);
        AlertDialog weekdays = (AlertDialog) dialog(screen.get(), T + "WEEKDAY_PICKER").getDialog();
        weekdays.getListView().performItemClick(null, 4, 4);
        weekdays.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        press(dialog(screen.get(), T + "CREATE_TIMER_FRAGMENT"), R.id.time_text);
        // A stepped minute away from the one the picker opens on (now's): 45 or 15.
        int minuteIndex = Calendar.getInstance().get(Calendar.MINUTE) < 30 ? 3 : 1;
        // Values are set straight on the pickers and not confirmed. The press after recreation
        // must commit them.
        View picker = dialog(screen.get(), T + "START_TIME_PICKER").getView();
        ((NumberPicker) picker.findViewById(R.id.number_picker_hour_duration_alarm_dialog)).setValue(7);
        ((NumberPicker) picker.findViewById(R.id.number_picker_minute_duration_alarm_dialog)).setValue(minuteIndex);

        screen.recreate();
        settle(300);
        // OK on the restored start picker must keep hour 7 and the chosen minute.
        press(dialog(screen.get(), T + "START_TIME_PICKER"), R.id.button_dialog_positive);
        DialogFragment create = dialog(screen.get(), T + "CREATE_TIMER_FRAGMENT");
        press(create, R.id.text_end_time);
        pickDuration(screen.get(), T + "END_TIME_PICKER", 9, 0);
        press(create, R.id.btn_schedule_done);
        final Map<String, JsonObject> stored = controller().getTimers().get("1");
        waitFor("the timer on the server", () -> stored.size() == 1);
        // Minute index 3 gives 7 × 60 + 45 = 465, and index 1 gives 435.
        assertEquals(String.valueOf(7 * 60 + minuteIndex * 15), stored.get("1").get("StartTime").getAsString());
        assertEquals("[\"Friday\"]", stored.get("1").get("Weekday").toString());
    }

    /** A row view handed back for another position, as a scrolling list does, shows and reports that position's item. */
    @Test
    public void reusedRowsShowAndReportTheirNewTimerOrSchedule() throws Exception {
        account("ann@example.com", "secret12", HWID);
        Map<String, JsonObject> stored = controller().getEcoSchedules();
        // Slot 1 does not repeat and slot 2 repeats daily, so the repeat icon tells the two apart.
        stored.put("1", serverSchedule(1, "NoRepeat"));
        stored.put("2", serverSchedule(2, "RepeatDaily"));
        Map<String, JsonObject> timersOnServer = new LinkedHashMap<>();
        timersOnServer.put("1", serverTimer(1, 360, 1));
        timersOnServer.put("2", serverTimer(2, 600, 1));
        controller().getTimers().put("1", timersOnServer);
        MainActivity main = logIn("ann@example.com", "secret12", MainActivity.class);

        // Eco schedules: the first does not repeat, the second does.
        EcoTimerFragment eco = ecoSection(main, HWID);
        LinearLayout rows = scheduleRows(eco);
        waitFor("the schedules from the server", () -> rows.getChildCount() == 2);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.img_repeat).getVisibility());
        // Row 0's view is handed back for position 1. It must show slot 2's repeat icon, and its
        // long-press must select slot 2, which the delete then removes while "1" stays.
        View reused = ((ScheduleAdapter) field(eco, "scheduleAdapter")).getView(1, rows.getChildAt(0), rows);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.img_repeat).getVisibility());
        reused.performLongClick();
        settle(100);
        chooseDelete(eco);
        waitFor("the repeating schedule gone from the server", () -> stored.size() == 1);
        assertTrue(stored.containsKey("1"));

        // The eco zones handed back as they are stay listed.
        RecyclerView ecoZones = (RecyclerView) eco.getView().findViewById(R.id.view_list_item_zone_eco_container);
        // Waits for the adapter to hold all three eco zones before passing them back.
        waitFor("the eco zone rows", () -> ecoZones.getAdapter() != null && ecoZones.getAdapter().getItemCount() == 3);
        ((EcoListAdapter) ecoZones.getAdapter()).setItems((ArrayList<GlobalEcoListItem>) field(eco, "ecoListItems"));
        // Giving the adapter the same list object it already shows must still leave all three
        // items.
        assertEquals(3, ecoZones.getAdapter().getItemCount());

        // Zone timers at 06:00 and 10:00.
        ((LinearLayout) main.findViewById(R.id.list_zones)).getChildAt(0).performClick();
        // The first zone row is zone "1", where the two timers were placed.
        EditZoneActivity zoneScreen = launch(EditZoneActivity.class, waitForStarted(main, EditZoneActivity.class));
        settle(300);
        TimerFragment timers = (TimerFragment) dialogOrChild(zoneScreen, T + "ZONE_TIMER_FRAGMENT");
        clickHeader(timers.getView(), R.id.expandable_zone_timer);
        LinearLayout list = (LinearLayout) timers.getView().findViewById(R.id.view_list_item_timer_container);
        waitFor("two timers", () -> list.getChildCount() == 2);
        TimerAdapter timerAdapter = (TimerAdapter) field(timers, "adapter");
        // Row 0's view is reused for position 1. Its click must open the 10:00 timer, not the
        // 06:00 one.
        timerAdapter.getView(1, list.getChildAt(0), list).performClick();
        settle(100);
        DialogFragment edit = dialog(zoneScreen, T + "CREATE_TIMER_FRAGMENT");
        assertTrue(text(edit.getView()), text(edit.getView()).contains("10:00"));
        edit.dismiss();
        settle(100);
        // The long-press on the reused view must select index 2, so the delete removes it and
        // keeps index 1.
        timerAdapter.getView(1, list.getChildAt(0), list).performLongClick();
        settle(100);
        chooseDelete(timers);
        waitFor("the second timer gone from the server", () -> timersOnServer.size() == 1);
        assertTrue(timersOnServer.containsKey("1"));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in through the login screen and starts the main screen under a controller that can recreate it. */
    private static ActivityController<MainActivity> recreatableMain() {
        // Logs in by typing into the login screen. The main screen is then built from the intent
        // the login started, so the test holds its ActivityController.
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.edit_text_username, "ann@example.com");
        type(login, R.id.edit_text_password, "secret12");
        click(login, R.id.button_login);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                waitForStarted(login, MainActivity.class)).setup();
        settle(500);
        return screen;
    }

    /** A global eco schedule as the server keeps it: on, an hour apart per slot. */
    private static JsonObject serverSchedule(int slot, String repeat) {
        JsonObject schedule = new JsonObject();
        // 1900000000 epoch seconds plus one hour per slot: slot 2 gives 1900007200. The time is
        // fixed, so it is the same on every run.
        schedule.addProperty("Time", String.valueOf(1900000000L + slot * 3600));
        schedule.addProperty("Repeat", repeat);
        schedule.addProperty("Action", "on");
        return schedule;
    }

    /** A timer as the server keeps it: one hour from start, on Fridays. */
    private static JsonObject serverTimer(int index, int start, int zoneOrRelay) {
        JsonObject timer = new JsonObject();
        timer.addProperty("Index", String.valueOf(index));
        timer.addProperty("StartTime", String.valueOf(start));
        // The end is always 60 minutes after the start: 360 gives 420, which is 06:00 to 07:00.
        timer.addProperty("EndTime", String.valueOf(start + 60));
        JsonArray days = new JsonArray();
        days.add("Friday");
        timer.add("Weekday", days);
        timer.addProperty("ZoneOrRelayId", zoneOrRelay);
        return timer;
    }

    /** Clicks the view of the dialog, then idles. */
    private static void press(Fragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        // Lets the click's posted work run before the caller looks at the result.
        settle(100);
    }

    /** A user's tap on a toggle: pressed while it is clicked. */
    private static void tap(View view) {
        // The press flag is on only for the duration of the click and is then cleared.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        // Gives the tap's posted work a short idle.
        settle(100);
    }

    /** Picks Delete in the action mode that a long-press started in the fragment. */
    private static void chooseDelete(Fragment fragment) throws Exception {
        // actionMode and actionModeCallback are read from the fragment by reflection. Delete is
        // triggered through the callback with the mode's own menu item, not by touching a toolbar.
        ActionMode mode = (ActionMode) field(fragment, "actionMode");
        // Fails clearly when the long-press did not start an action mode.
        assertNotNull("the action mode", mode);
        ((ActionMode.Callback) field(fragment, "actionModeCallback")).onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
    }

    /** Scrolls the page to the section and saves the screen. */
    private static void showSection(Activity activity, View section, String name) {
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrollView_fullhouse);
        // Runs pending layout first, so the getTop values below are measured.
        later(100);
        int top = 0;
        for (View v = section; v != scroll; v = (View) v.getParent()) {
            // Adds the section's offset in each parent up to the ScrollView. For example, a top of
            // 40 inside a parent at 300 gives 340 in the scroll content.
            top += v.getTop();
        }
        scroll.scrollTo(0, top);
        // Saved only after scrolling, so the section is in view.
        screenshot(activity, name);
    }

    /** The eco section of the controller's page, with the page shown and the section opened. */
    private static EcoTimerFragment ecoSection(MainActivity main, String hwid) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(hwid.equals(HWID) ? 0 : 1);
        // The lambda needs a mutable holder for the fragment it finds.
        final EcoTimerFragment[] eco = new EcoTimerFragment[1];
        waitFor("the eco section of " + hwid, () -> {
            for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                // The page is chosen by a controller name ending in the HWID. If several pages
                // match, the last one wins.
                if (page instanceof FullHouseFragment && ((FullHouseFragment) page).getController().getName().endsWith(hwid)) {
                    eco[0] = (EcoTimerFragment) page.getChildFragmentManager().findFragmentByTag(T + "TIMER_FRAGMENT");
                }
            }
            // Waits until the fragment's view exists, because clickHeader needs it.
            return eco[0] != null && eco[0].getView() != null;
        });
        // Expanding the section loads its schedule list.
        clickHeader(eco[0].getView(), R.id.expandable_timer);
        settle(300);
        return eco[0];
    }

    /** Taps the eco section's add control and returns the schedule dialog it opens. */
    private static DialogFragment addSchedule(MainActivity main, EcoTimerFragment eco) {
        eco.getView().findViewById(R.id.btn_add_eco_schedule).performClick();
        // The dialog is looked up only after the click's work has run.
        settle(100);
        return dialog(main, T + "CREATE_ECO_SCHEDULE_FRAGMENT");
    }

    private static LinearLayout scheduleRows(EcoTimerFragment eco) {
        // The LinearLayout holding one row per eco schedule.
        return (LinearLayout) eco.getView().findViewById(R.id.view_list_item_eco_timer_container);
    }

    private MainActivity openMain() {
        // Creates a one-controller account and logs in.
        account("ann@example.com", "secret12", HWID);
        final MainActivity main = logIn("ann@example.com", "secret12", MainActivity.class);
        // Returns only once zone rows exist, so callers can click row 0 straight away.
        waitFor("the zone rows", () -> ((LinearLayout) main.findViewById(R.id.list_zones)).getChildCount() > 0);
        return main;
    }

    /**
     * Like dialog(), but returns any fragment type; the tag is used as the failure message.
     */
    private static Fragment dialogOrChild(FragmentActivity activity, String tag) {
        Fragment found = find(activity.getSupportFragmentManager(), tag);
        assertNotNull(tag, found);
        return found;
    }

    /** All the texts of a row, joined. */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty()) {
                    all.append(all.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return all.toString();
    }

    /**
     * Always the first controller's server record, whichever page a test is on.
     */
    private ApiServer.Controller controller() {
        return server.findControllerByHwid(HWID);
    }

    /**
     * Opens the first zone row, zone "1", and waits for its screen to settle.
     */
    private EditZoneActivity openZone() {
        MainActivity main = openMain();
        ((LinearLayout) main.findViewById(R.id.list_zones)).getChildAt(0).performClick();
        EditZoneActivity screen = launch(EditZoneActivity.class, waitForStarted(main, EditZoneActivity.class));
        settle(300);
        return screen;
    }

    /**
     * Casts to DialogFragment, so the tag must name a dialog.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment found = (DialogFragment) find(activity.getSupportFragmentManager(), tag);
        assertNotNull("dialog " + tag, found);
        return found;
    }

    /** The fragment under the tag in the manager or any of its fragments' child managers. */
    private static Fragment find(FragmentManager fm, String tag) {
        // Checks this manager first, then searches each fragment's child manager depth-first. The
        // search stops at the first hit.
        Fragment found = fm.findFragmentByTag(tag);
        for (int i = 0; found == null && i < fm.getFragments().size(); i++) {
            found = find(fm.getFragments().get(i).getChildFragmentManager(), tag);
        }
        return found;
    }

    /**
     * Clicks the header of the expandable section inside the fragment's view.
     */
    private static void clickHeader(View fragmentRoot, int layoutId) {
        ((ExpandableLayout) fragmentRoot.findViewById(layoutId)).getHeaderLayout().performClick();
        // Moves the main looper clock 400 ms so work posted after the header click runs.
        later(400);
    }

    /** Lets the given time pass on the main looper's clock, running what was posted for it. */
    private static void later(long millis) {
        // The main looper's clock only moves when this is called; idleFor runs every task that
        // falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the hour and the minute index (15 minutes per step) directly on the pickers, then
     * presses OK.
     */
    private static void pickDuration(FragmentActivity activity, String tag, int hour, int minuteIndex) {
        DialogFragment picker = dialog(activity, tag);
        ((NumberPicker) picker.getView().findViewById(R.id.number_picker_hour_duration_alarm_dialog)).setValue(hour);
        ((NumberPicker) picker.getView().findViewById(R.id.number_picker_minute_duration_alarm_dialog)).setValue(minuteIndex);
        press(picker, R.id.button_dialog_positive);
    }

    /** Saves what the dialog's window shows as target/screens/NAME.png. */
    private static void screenshotDialog(DialogFragment dialog, String name) {
        // Takes the root of the dialog's own window, so the picture shows the dialog itself.
        View root = dialog.getDialog().getWindow().getDecorView().getRootView();
        // Check boxes animate to their new state; the picture shows where they end.
        root.jumpDrawablesToCurrentState();
        // Moves the clock 500 ms before the picture is taken.
        later(500);
        screenshot(root, name);
    }
}
