/*
 * Checks the app's helper rules directly: temperature text and rounding, QR code parsing, alarm
 * time shifting, minute splitting, syncing controllers and zones into the local database, and how
 * requests end when the server cannot be reached or answers with a bare error status. The sync
 * tests go through DataTasks callbacks. Each callback stores its result in a one-element array,
 * and waitForResult polls that array, so each sync finishes before the next one starts and before
 * the database is read back. The temperature test writes the unit preference partway through, so
 * the Celsius assertions must come before that write.
 */
package eu.jaltador.heating;

import android.content.Context;
import android.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import eu.jaltador.heating.api.ForgotPasswordRequest;
import eu.jaltador.heating.api.RegisterPushTokenRequest;
import eu.jaltador.heating.bus.RequestDispatcher;
import eu.jaltador.heating.data.ActiveZones;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.HouseAlarmLimits;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.QRHWID;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.ZoneAlarmLimits;
import eu.jaltador.heating.data.ZoneTimer;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.ForgotPasswordResponse;
import eu.jaltador.heating.data.response.RegisterPushTokenResp;
import eu.jaltador.heating.database.DatabaseRepository;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DataTasks;
import eu.jaltador.heating.util.TemperatureUtils;
import eu.jaltador.heating.util.TimeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules under the jobs that the job tests do not pin down: how values are shown, how a scanned
 * code is read, how the alarm list shifts times, how the local database follows the server, and
 * what a request does when the server cannot be reached or answers an error with no body.
 */
public class RulesTest extends AppTestBase {

    /**
     * Five dash-separated groups of five characters, the shape the QR test treats as well formed.
     * The controller sync test also uses it as the HWID stored for the first controller.
     */
    private static final String HWID = "AB1CD-EF2GH-IJ3KL-MN4OP-QR5ST";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Temperatures on every screen: half-up rounding, unit by setting, sign only on positive deltas. */
    @Test
    public void temperaturesAreRoundedSignedAndShownInTheChosenUnit() {
        // 21.5 rounds half up to 22, and with the sign flag false no plus is added.
        assertEquals("22°C", TemperatureUtils.formatDelta(context, "21.5", false));
        // The rounding moves halves away from zero, so -0.5 becomes -1 rather than 0. The minus
        // sign comes from the value itself, not from the flag.
        assertEquals("-1°C", TemperatureUtils.formatDelta(context, "-0.5", false));
        // 1.6 rounds to 2, and because the flag is true and the result is positive, it is shown as
        // +2.
        assertEquals("+2°C", TemperatureUtils.formatDelta(context, "1.6", true));
        // Zero gets no plus even with the flag set, because only positive deltas are signed.
        assertEquals("0°C", TemperatureUtils.formatDelta(context, "0", true));
        // Text that does not parse keeps the unit and shows a dash in place of the number.
        assertEquals("no value shows a dash", "-°C", TemperatureUtils.formatDelta(context, "n/a", false));
        // A missing outside temperature gives two dashes and no unit at all, unlike formatDelta.
        assertEquals("--", TemperatureUtils.formatOutsideTemp(context, null));

        // The pickers start from the stored value rounded half up, or the caller's default.
        assertEquals(3, TemperatureUtils.roundToInt("2.5", 0));
        // The integer form uses the same away-from-zero rule: -2.5 becomes -3.
        assertEquals(-3, TemperatureUtils.roundToInt("-2.5", 0));
        // Unparseable text falls back to the caller's default instead of throwing.
        assertEquals(25, TemperatureUtils.roundToInt("warm", 25));
        assertEquals(50, TemperatureUtils.roundToInt(null, 50));

        // commit() writes synchronously, so the very next format call already reads unit id 1. The
        // setting then holds for the rest of this test.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("eu.jaltador.heating.PREF_TEMPERATURE_UNIT_ID", 1).commit();
        // Converted before formatting: 20 × 9/5 + 32 = 68.
        assertEquals("68°F", TemperatureUtils.formatDelta(context, "20", false));
        // 100 converts to 212. The outside temperature carries no unit symbol here, unlike
        // formatDelta.
        assertEquals("212", TemperatureUtils.formatOutsideTemp(context, "100"));
        assertEquals("°F", TemperatureUtils.getTempUnitLabel(context));
    }

    /** A scanned code names a controller only when it starts with a well-formed HWID and a second part. */
    @Test
    public void qrCodeGivesTheHwidAndTypeOnlyForWellFormedCodes() {
        // Splitting on the space gives the HWID and "hcs". A code with exactly two parts and that
        // second part maps to type 1.
        QRHWID hcs = AppUtils.parseQrCode(HWID + " hcs");
        assertEquals(HWID, hcs.getHwid());
        assertEquals(1, hcs.getType());

        // The HWID is still taken from the first part, but a third part keeps the type at 0.
        QRHWID other = AppUtils.parseQrCode(HWID + " HCS v2");
        assertEquals(HWID, other.getHwid());
        assertEquals("three parts are not the HCS type", 0, other.getType());

        // parseQrCode still returns an object when there is no second part; only its HWID is null.
        assertNull("no second part", AppUtils.parseQrCode(HWID).getHwid());
        // The first group has six characters and the second four, so the group-size check rejects
        // it even though a second part is present.
        assertNull("groups of the wrong size",
                AppUtils.parseQrCode("AB1CDE-F2GH-IJ3KL-MN4OP-QR5ST x").getHwid());
        assertNull("separator other than a dash",
                AppUtils.parseQrCode("AB1CD_EF2GH_IJ3KL_MN4OP_QR5ST x").getHwid());
    }

    /** The alarm list moves the server's UTC time by the controller's zone, one hour more under DST. */
    @Test
    public void alarmTimesShiftByTheControllerZoneAndTimerTimesSplit() {
        // 23:30 plus 2 hours for the zone and 1 for DST gives 02:30, and the date rolls over to
        // the next day.
        assertEquals("2015-03-02 02:30:00", TimeUtils.addHoursToTime("2015-03-01 23:30:00", "2", true));
        // With DST false only the offset applies: 23:30 - 3 hours gives 20:30 on the same day.
        assertEquals("2015-03-01 20:30:00", TimeUtils.addHoursToTime("2015-03-01 23:30:00", "-3", false));
        // An empty offset leaves the time unchanged rather than failing.
        assertEquals("unknown zone leaves the time", "2015-03-01 23:30:00",
                TimeUtils.addHoursToTime("2015-03-01 23:30:00", "", false));
        // A time that does not parse gives an empty string, not null.
        assertEquals("", TimeUtils.addHoursToTime("yesterday", "2", false));

        // 135 minutes splits into 2 hours and 15 minutes, each zero-padded to two digits.
        assertEquals(Arrays.asList("02", "15"), TimeUtils.splitMinutesToParts(context, "135"));
        // 605 = 10 × 60 + 5, and the lone minute digit is padded to "05".
        assertEquals(Arrays.asList("10", "05"), TimeUtils.splitMinutesToParts(context, "605"));
    }

    /** Controllers from the server keep their local row and HWID; those gone from the account are dropped. */
    @Test
    public void syncedControllersKeepLocalIdAndHwidAndVanishedOnesAreDeleted() {
        // Both controllers arrive with id -1, so this first sync inserts them and the callback
        // returns the row ids they were given.
        ArrayList<Controller> first = syncControllers(
                new Controller(-1, HWID, "CID-1", "Home", "owner"),
                new Controller(-1, "HW-2", "CID-2", "Cabin", "owner"));
        // This row id must survive the second sync, even though the server's list carries -1
        // again.
        long homeId = first.get(0).getId();

        // As the screens pass them: the server's list, ids set to -1, no HWID; the cabin is no
        // longer on the account and a new controller is.
        ArrayList<Controller> second = syncControllers(new Controller(-1, null, "CID-1", "Home 2", "user"),
                new Controller(-1, null, "CID-3", "Garage", "owner"));
        // The matched controller is looked up by CID "CID-1". The result takes the existing row
        // id, not the incoming -1.
        assertEquals(homeId, second.get(0).getId());
        // The incoming HWID is null, so the HWID comes from the stored row.
        assertEquals(HWID, second.get(0).getHwid());

        // A fresh repository reads the database itself, not the callback's list. "CID-2" is
        // missing from the second sync, so only two rows remain.
        ArrayList<Controller> stored = new DatabaseRepository(context).loadControllers(context);
        assertEquals(2, stored.size());
        assertEquals("CID-1", stored.get(0).getCID());
        // The name comes from the server's copy, while the id and HWID come from the local row.
        assertEquals("Home 2", stored.get(0).getName());
        assertEquals(HWID, stored.get(0).getHwid());
        assertEquals(homeId, stored.get(0).getId());
        assertEquals("CID-3", stored.get(1).getCID());
        // The newly added controller's callback id is the id of its database row.
        assertEquals(second.get(1).getId(), stored.get(1).getId());
    }

    /** Zones are matched by number: a known zone is updated in its row, a vanished one deleted. */
    @Test
    public void syncedZonesMatchByNumberAndVanishedOnesAreDeleted() {
        long controllerId = 7;
        // Kitchen is zone "1" and Bath is zone "2", both new (id -1), so both are inserted.
        ActiveZones first = syncZones(controllerId, zone("1", "Kitchen"), zone("2", "Bath"));
        long kitchenId = first.getActiveZones().get(0).getId();

        // Zone "1" comes back renamed and zone "2" is absent, so the sync updates one row and
        // deletes the other.
        ActiveZones second = syncZones(controllerId, zone("1", "Living room"));
        assertEquals(kitchenId, second.getActiveZones().get(0).getId());

        ArrayList<Zone> stored = new DatabaseRepository(context).loadZones(context, controllerId);
        assertEquals(1, stored.size());
        assertEquals(kitchenId, stored.get(0).getId());
        assertEquals("1", stored.get(0).getZoneNumber());
        assertEquals("Living room", stored.get(0).getName());
        assertEquals("another controller's zones are apart", 0,
                new DatabaseRepository(context).loadZones(context, 8).size());
    }

    /** With the server unreachable, a request gives up after its retries and reports an error. */
    @Test
    public void unreachableServerEndsInAnError() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed at once, so
        // nothing listens there and connections are refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The base URL is static, so every request built after this line goes to the closed port.
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + port;
        // The listener writes to this one-slot array, and the wait polls it. Either callback fills
        // it, so the wait ends whichever way the request finishes.
        final Object[] result = new Object[1];
        new ForgotPasswordRequest(context).requestPasswordReset("ann@example.com",
                new ForgotPasswordRequest.ForgotPasswordListener() {
                    @Override
                    public void onSuccess(ForgotPasswordResponse data) {
                        result[0] = data;
                    }

                    @Override
                    public void onError(ErrorResp data) {
                        result[0] = data;
                    }
                });
        waitFor("the request to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        // After the retries the request must end in onError, never with a ForgotPasswordResponse.
        assertEquals(ErrorResp.class, result[0].getClass());
    }

    /** An error status with no body reaches onError, never onSuccess, and crashes nothing. */
    @Test
    public void errorStatusWithoutBodyEndsInAnError() {
        // From here on the server answers every call with status 401 and an empty body.
        server.bareStatus = 401;
        // Collects both the dispatcher's bus posts and the push-registration callback, so the
        // count below covers all 23 requests.
        final List<Object> events = new ArrayList<>();
        RequestDispatcher dispatcher = RequestDispatcher.getInstance(context);
        // A @Subscribe method taking Object receives every event posted on the dispatcher's bus,
        // whatever its type, so nothing slips past the type check.
        dispatcher.subscribe(new Object() {
            @Subscribe
            public void posted(Object event) {
                events.add(event);
            }
        });
        dispatcher.socialNetworkLogin(context, "token", "eu.jaltador.heating.TAG_GOOGLE_LOGIN");
        dispatcher.getCurrentUser();
        dispatcher.getControllers("controllers");
        dispatcher.getSystemParameters("C1", "system");
        dispatcher.getActiveZoneBasicInfo("C1", "zones");
        dispatcher.enableEmailNotifications(context, true, "emails");
        dispatcher.getAlarms("alarms");
        dispatcher.getRelays("C1", "relays");
        dispatcher.getHouseAlarmLimits("C1");
        dispatcher.getZoneAlarmLimits("C1", "1");
        dispatcher.getZoneParameters("C1", "1", "zone");
        dispatcher.getAllZoneTimers("C1", "1", "timers");
        dispatcher.deleteTimer("C1", "1", "0");
        dispatcher.removeUserFromController("C1", "bob@example.com");
        dispatcher.pair(HWID);
        dispatcher.setTimer("C1", "1", new ZoneTimer(-1, null, "08:00", "09:00", 1));
        dispatcher.setEcoSchedule("08:00", "0", "1", "C1");
        dispatcher.setHouseAlarmLimits("C1", new HouseAlarmLimits("5", "30"));
        dispatcher.setZoneAlarmLimits("C1", "1", new ZoneAlarmLimits());
        dispatcher.setAlarmStatusRead(new ArrayList<>(Arrays.asList(1)), "read");
        dispatcher.setSystemParameters("C1", 0, new SystemParameters("C1", "UTC", "1"), "system-set");
        dispatcher.setZoneParameters("C1", "1", new Parameters(), "zone-set");
        new RegisterPushTokenRequest(context).registerPushToken("C1", "push", new RegisterPushTokenRequest.RegisterPushTokenCallback() {
            @Override
            public void onSuccess(RegisterPushTokenResp response) {
                events.add(response);
            }

            @Override
            public void onError(ErrorResp error) {
                events.add(error);
            }
        });
        waitFor("every answer", () -> events.size() >= 23);
        settle(300);
        for (Object event : events) {
            // Every answer must be an ErrorResp; the message names any event that is not.
            assertEquals(String.valueOf(event), ErrorResp.class, event.getClass());
        }
        assertEquals(23, events.size());
    }

    /**
     * Builds a new zone: id -1 on both the zone and its parameters, as the screens pass server
     * zones. The other arguments are passed as they stand.
     */
    private static Zone zone(String number, String name) {
        Parameters parameters = new Parameters();
        parameters.setId(-1);
        return new Zone(-1, 0, name, number, parameters, null);
    }

    /**
     * Copies the varargs into a mutable ArrayList, then blocks until the sync callback delivers
     * the synced list.
     */
    private ArrayList<Controller> syncControllers(Controller... controllers) {
        final Object[] result = new Object[1];
        DataTasks.syncControllers(context, new ArrayList<>(Arrays.asList(controllers)),
                new DataTasks.ControllerListListener() {
                    @Override
                    public void onControllers(ArrayList<Controller> synced) {
                        result[0] = synced;
                    }
                });
        waitForResult(result);
        // The result slot is typed Object, so the callback's list comes back through an unchecked
        // cast.
        @SuppressWarnings("unchecked")
        ArrayList<Controller> synced = (ArrayList<Controller>) result[0];
        return synced;
    }

    /**
     * Works like syncControllers, but for the zones of one controller id.
     */
    private ActiveZones syncZones(long controllerId, Zone... zones) {
        final Object[] result = new Object[1];
        DataTasks.syncZones(context, controllerId, new ArrayList<>(Arrays.asList(zones)),
                new DataTasks.ZonesSyncListener() {
                    @Override
                    public void onZonesSynced(ActiveZones activeZones) {
                        result[0] = activeZones;
                    }
                });
        waitForResult(result);
        return (ActiveZones) result[0];
    }

    /**
     * Polls until a callback has stored a non-null result in the slot.
     */
    private static void waitForResult(final Object[] result) {
        waitFor("the database task", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
    }
}
