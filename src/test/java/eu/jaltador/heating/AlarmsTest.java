package eu.jaltador.heating;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.widget.CheckBox;
import android.widget.ListView;
import android.support.v4.widget.DrawerLayout;

import com.andexert.expandablelayout.library.ExpandableLayout;

import org.junit.Test;
import android.os.Looper;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.activity.AlarmListActivity;
import eu.jaltador.heating.activity.EditZoneActivity;
import eu.jaltador.heating.fragments.AlarmsFragment;
import eu.jaltador.heating.fragments.AlarmsFragment2;
import eu.jaltador.heating.fragments.FullHouseFragment;
import eu.jaltador.heating.fragments.OnOffDialogFragment;
import eu.jaltador.heating.fragments.TemperatureDialogFragment;

import static org.junit.Assert.assertEquals;

/** House and zone alarm limits, the alarm list, marking read, e-mail notifications, the badge. */
public class AlarmsTest extends AppTestBase {

    private String cid;

    private MainActivity openMain() {
        server.createAccount("ann@example.com", "secret12", "Ann", "Example");
        cid = server.pairController("ann@example.com", "HW-A");
        final MainActivity main = logIn("ann@example.com", "secret12", MainActivity.class);
        waitFor("zone rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(main) != null && ((ViewGroup) page(main).getView().findViewById(R.id.list_zones))
                        .getChildCount() == 3;
            }
        });
        return main;
    }

    private static FullHouseFragment page(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FullHouseFragment && f.getView() != null) {
                return (FullHouseFragment) f;
            }
        }
        return null;
    }

    /** Waits for the dialog shown under the tag and returns it. */
    private static <T extends DialogFragment> T dialog(final FragmentManager fm, final String tag) {
        waitFor("dialog " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null;
            }
        });
        @SuppressWarnings("unchecked") T found = (T) fm.findFragmentByTag(tag);
        return found;
    }

    /** Lets the clock run on by the given time, so that delayed posts run, then idles. */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle(300);
    }

    private static String rowValue(LinearLayout rows, int index) {
        View row = rows.getChildAt(index);
        return ((TextView) row.findViewById(R.id.text_alarm_value)).getText().toString();
    }

    @Test
    public void houseAlarmLimitSetThroughDialog() {
        MainActivity main = openMain();
        final AlarmsFragment2 alarms = (AlarmsFragment2) page(main).getChildFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_ALARMS_FRAGMENT");
        final LinearLayout rows = (LinearLayout) alarms.getView().findViewById(R.id.view_list_item_alarm_container);
        ExpandableLayout section = (ExpandableLayout) alarms.getView().findViewById(R.id.expandable_alarms);
        section.getHeaderLayout().findViewById(R.id.header_toggle).performClick();
        section.getHeaderLayout().performClick();
        settle(500);
        server.findController(cid).getHouseAlarmLimits().put("AlarmHighOutdoorTemp", "25");
        settle(500);
        screenshot(main, "house-alarms-1");
        System.out.println("rows " + rows.getChildCount() + " " + rowValue(rows, 0) + " " + rowValue(rows, 1) + " " + rowValue(rows, 2));
        rows.getChildAt(0).performClick();
        TemperatureDialogFragment dialog = dialog(alarms.getFragmentManager(), "eu.jaltador.heating.TAG_ALARM_CHANGE");
        ((CheckBox) dialog.getView().findViewById(R.id.checkbox_disable_alarm)).performClick();
        dialog.getView().findViewById(R.id.btn_minus).performClick();
        dialog.getView().findViewById(R.id.button_dialog_positive).performClick();
        settle(500);
        System.out.println("server " + server.findController(cid).getHouseAlarmLimits());
        System.out.println("rows " + rows.getChildCount() + " " + rowValue(rows, 0) + " " + rowValue(rows, 1) + " " + rowValue(rows, 2));
        rows.getChildAt(2).performClick();
        OnOffDialogFragment onOff = dialog(alarms.getFragmentManager(), "eu.jaltador.heating.TAG_ALARM_CHANGE");
        onOff.getView().findViewById(R.id.radio_enable_alarm).performClick();
        onOff.getView().findViewById(R.id.button_dialog_positive).performClick();
        settle(500);
        System.out.println("server " + server.findController(cid).getHouseAlarmLimits());
        System.out.println("rows " + rows.getChildCount() + " " + rowValue(rows, 0) + " " + rowValue(rows, 1) + " " + rowValue(rows, 2));
        screenshot(main, "house-alarms-2");
    }

    @Test
    public void zoneAlarmLimitSetThroughDialog() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity main = openMain();
        server.findController(cid).getZones().get("1").getAlarmLimits().put("AlarmHighRoomTemp", "27");
        ((ViewGroup) page(main).getView().findViewById(R.id.list_zones)).getChildAt(0).performClick();
        EditZoneActivity zoneScreen = launch(EditZoneActivity.class, waitForStarted(main, EditZoneActivity.class));
        settle(500);
        Fragment editZone = zoneScreen.getSupportFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT");
        AlarmsFragment alarms = (AlarmsFragment) editZone.getChildFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_ZONE_ALARMS_FRAGMENT");
        LinearLayout rows = (LinearLayout) alarms.getView().findViewById(R.id.view_list_item_alarm_container);
        ExpandableLayout section = (ExpandableLayout) alarms.getView().findViewById(R.id.expandable_alarms);
        System.out.println("zrows " + rows.getChildCount());
        section.getHeaderLayout().performClick();
        later(400);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) b.append(((TextView) rows.getChildAt(i).findViewById(R.id.text_alarm_title)).getText()).append('=').append(rowValue(rows, i)).append("; ");
        System.out.println("zrows " + b);
        rows.getChildAt(0).performClick();
        TemperatureDialogFragment dialog = dialog(alarms.getFragmentManager(), "eu.jaltador.heating.TAG_CHANGE_ALARM");
        ((CheckBox) dialog.getView().findViewById(R.id.checkbox_disable_alarm)).performClick();
        dialog.getView().findViewById(R.id.btn_minus).performClick();
        dialog.getView().findViewById(R.id.button_dialog_positive).performClick();
        settle(500);
        System.out.println("server " + server.findController(cid).getZones().get("1").getAlarmLimits());
        b = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) b.append(((TextView) rows.getChildAt(i).findViewById(R.id.text_alarm_title)).getText()).append('=').append(rowValue(rows, i)).append("; ");
        System.out.println("zrows " + b);
        screenshot(zoneScreen, "zone-alarms");
    }

    @Test
    public void alarmListMarkRead() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server.createAccount("ann@example.com", "secret12", "Ann", "Example");
        cid = server.pairController("ann@example.com", "HW-A");
        int first = server.raiseAlarm(cid, "AlarmSystemError");
        int second = server.raiseAlarm(cid, 2, "AlarmRuLowBattery");
        final MainActivity main = logIn("ann@example.com", "secret12", MainActivity.class);
        settle(1000);
        final ListView drawer = (ListView) main.findViewById(R.id.list_nav_drawer);
        System.out.println("drawer " + drawer.getAdapter().getItem(3));
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        layout.openDrawer(drawer, false);
        settle(50);
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        layout.closeDrawer(drawer, false);
        settle(50);
        AlarmListActivity list = launch(AlarmListActivity.class, waitForStarted(main, AlarmListActivity.class));
        settle(1000);
        screenshot(list, "alarm-list-1");
    }
}
