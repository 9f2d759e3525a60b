/*
 * Runs each database read or write on its own new thread and hands the result to a listener on the
 * main thread. Every method follows the same path: it builds a main-looper Handler and a
 * DatabaseRepository on the calling thread, starts a Thread that calls the repository, then posts
 * a Runnable that calls the listener only when it is not null. Calls share no state, and no
 * executor queues them, so two calls started back to back, such as a save followed by a load, may
 * finish in either order. The sync methods merge an incoming list with the stored rows by a key,
 * reuse stored ids, delete stored rows that the incoming list no longer holds and save the rest.
 * Several methods change the objects passed in on the worker thread and then hand those same
 * objects back to the listener.
 */
package eu.jaltador.heating.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import eu.jaltador.heating.data.ActiveZones;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.ControllerWrapper;
import eu.jaltador.heating.data.HouseAlarmLimits;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.User;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.ZoneAlarmLimits;
import eu.jaltador.heating.data.ZoneTimer;
import eu.jaltador.heating.database.DatabaseRepository;
import eu.jaltador.heating.util.model.RelayGroup;
import eu.jaltador.heating.util.model.RelayNameHelper;
import eu.jaltador.heating.util.model.ZoneTimerGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataTasks {

    /**
     * Saves zoneAlarmLimits for this zone number and controller, first giving it the id of the row
     * already stored for that pair, and then passes the same object, with that id set, to
     * onLimits.
     */
    public static void refreshZoneAlarmLimits(final Context context, final int zoneNumber, final long controllerId, final ZoneAlarmLimits zoneAlarmLimits, final ZoneAlarmLimitsRefreshedListener listener) {
        // The Handler is created on the caller's thread but bound to the main looper, so the
        // callback reaches the main thread whichever thread calls this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The Java minimum priority and the Android background level keep this
                        // database work behind the UI thread. findController, loadZone and
                        // loadActiveZones skip this step and run at the priority inherited from
                        // the caller.
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        // Looking up the stored row first lets the save below reuse its id. For
                        // example, a stored row with id 7 makes zoneAlarmLimits carry id 7 into
                        // the save. With no stored row the id becomes -1, the same value syncZones
                        // and syncControllers give to records they save as new.
                        ZoneAlarmLimits fromDb = repository.loadZoneAlarmLimits(context, zoneNumber, controllerId);
                        if (fromDb == null) {
                            zoneAlarmLimits.setId(-1);
                        } else {
                            zoneAlarmLimits.setId(fromDb.getId());
                        }

                        // The caller's object is changed on this worker thread, so the caller
                        // should leave it alone until onLimits arrives.
                        repository.saveZoneAlarmLimits(zoneAlarmLimits, zoneNumber, controllerId);
                        // If the load or the save throws, run ends before this post and the
                        // listener is never called.
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The null check runs on the main thread at delivery time,
                                        // so passing a null listener makes the call
                                        // fire-and-forget.
                                        if (listener != null) {
                                            listener.onLimits(zoneAlarmLimits);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Reads the stored limits for this zone number and controller and passes the repository's
     * result to onLimits exactly as returned; nothing is defaulted here.
     */
    public static void loadZoneAlarmLimits(final Context context, final int zoneNumber, final long controllerId, final ZoneAlarmLimitsLoadedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        // Declared final so that the posted Runnable can capture it.
                        final ZoneAlarmLimits fromDb = repository.loadZoneAlarmLimits(context, zoneNumber, controllerId);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onLimits(fromDb);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Saves limits under controllerId without looking up a stored id first, unlike
     * refreshZoneAlarmLimits, so the id already on limits goes to the repository unchanged.
     */
    public static void saveHouseAlarmLimits(final Context context, final long controllerId, final HouseAlarmLimits limits, final HouseAlarmLimitsSavedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        repository.saveHouseAlarmLimits(limits, controllerId);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onLimitsSaved(limits);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    // searchType: 0 = id (Long key), 1 = CID (String key), 2 = hardware id (String key)
    public static void findController(final Context context, final int searchType, final Object key, final ControllerWrapperListener listener) {
        // With searchType 0 the key is unboxed as a Long, so a null key throws
        // NullPointerException and a key of another type throws ClassCastException, both on the
        // worker thread, and the listener is never called. Types 1 and 2 cast the key to String
        // instead.
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Loads every stored controller and scans the list in memory instead of
                        // querying the database by key.
                        ArrayList<Controller> controllers = repository.loadControllers(context);
                        Controller found = null;

                        for (Controller controller : controllers) {
                            // Each clause tests searchType first, so && short-circuits and the key
                            // is cast only to the type its search expects. TextUtils.equals treats
                            // two nulls as equal, so a null String key matches the first
                            // controller whose CID or hwid is null. A searchType other than 0, 1
                            // or 2 matches nothing.
                            if ((searchType == 2 && TextUtils.equals(controller.getHwid(), (String) key)) || (searchType == 1 && TextUtils.equals(controller.getCID(), (String) key)) || (searchType == 0 && controller.getId() == (Long) key)) {
                                found = controller;
                                // Stopping at the first match means that, when several controllers
                                // share a key, the earliest one in the loaded list wins.
                                break;
                            }
                        }

                        // The flag is true exactly when a match was found. With no match the
                        // wrapper holds null and false, and the listener still receives a wrapper,
                        // never null.
                        final ControllerWrapper wrapper = new ControllerWrapper(found, found != null);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onController(wrapper);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Looks up one zone by id within controllerId and passes the repository's result straight to
     * onZone.
     */
    public static void loadZone(final Context context, final long zoneId, final long controllerId, final ZoneLoadedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        final Zone loaded = repository.loadZoneById(context, zoneId, controllerId);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onZone(loaded);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Saves the parameters through saveZoneParameters for the controller. The listener receives
     * the same Parameters object after the save returns.
     */
    public static void saveParameters(final Context context, final long controllerId, final Parameters parameters, final ParametersSavedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        repository.saveZoneParameters(parameters, controllerId);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onParameters(parameters);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Saves the system parameters under controllerId and returns the same object to
     * onParametersSaved once the repository call finishes.
     */
    public static void saveSystemParameters(final Context context, final long controllerId, final SystemParameters systemParameters, final SystemParametersSavedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        repository.saveSystemParameters(systemParameters, controllerId);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onParametersSaved(systemParameters);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Loads every zone stored for controllerId. The ActiveZones wrapper pairing that list with the
     * controller id is built on the main thread, inside the posted Runnable, and only when a
     * listener is present.
     */
    public static void loadActiveZones(final Context context, final long controllerId, final ActiveZonesLoadedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<Zone> loadedZones = repository.loadZones(context, controllerId);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onActiveZones(new ActiveZones(loadedZones, controllerId));
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Looks up the house limits by controller id and passes the result to onLimits as returned.
     */
    public static void loadHouseAlarmLimits(final Context context, final long controllerId, final HouseAlarmLimitsLoadedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        final HouseAlarmLimits loaded = repository.loadHouseAlarmLimitsByControllerId(context, controllerId);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onLimits(loaded);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Passes the result of loadControllerSystemParameters for controllerId to onParameters; this
     * repository call takes no Context.
     */
    public static void loadSystemParameters(final Context context, final long controllerId, final SystemParametersLoadedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        final SystemParameters loaded = repository.loadControllerSystemParameters(controllerId);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onParameters(loaded);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Makes the stored zones for controllerId match the incoming zones, keyed by zone number, and
     * reports that same list back wrapped in an ActiveZones.
     */
    public static void syncZones(final Context context, final long controllerId, final ArrayList<Zone> zones, final ZonesSyncListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        ArrayList<Zone> localZones = repository.loadZones(context, controllerId);
                        // latestZones is the caller's own list, not a copy, so every id and
                        // controller id set below shows up in the list the caller passed and in
                        // the one given to the listener.
                        ArrayList<Zone> latestZones = zones;
                        // When zones are already stored, their ids are carried over to the
                        // incoming zones; when none are stored, every incoming zone is saved as
                        // new.
                        if (localZones.size() > 0) {
                            for (Zone local : localZones) {
                                for (Zone latest : latestZones) {
                                    // Every stored and incoming pair is compared, so the cost is
                                    // the product of the two sizes. The comparison calls equals on
                                    // the stored zone's number, so a stored zone with a null
                                    // number throws. If two stored zones share a number, the id of
                                    // the later one wins.
                                    if (local.getZoneNumber().equals(latest.getZoneNumber())) {
                                        latest.setId(local.getId());
                                    }
                                }
                            }

                            // For example, take stored zones 1 (id 10) and 2 (id 11) and incoming
                            // zones 2 and 3. Zone 2 takes id 11, and zone 3 keeps the id it
                            // arrived with, so ids holds 11 and that id. Stored zone 1 (id 10) is
                            // then deleted, unless zone 3 already carried id 10.
                            ArrayList<Long> ids = new ArrayList<>();
                            for (Zone zone : latestZones) {
                                ids.add(zone.getId());
                            }

                            // Deletes each stored zone that no incoming zone claimed, by its id
                            // within controllerId.
                            for (Zone zone : localZones) {
                                if (!ids.contains(zone.getId())) {
                                    repository.deleteZone(context, zone.getId(), controllerId);
                                }
                            }

                            // Each incoming zone is stamped with controllerId before it is saved.
                            // Incoming zones with no stored match keep their own zone id and
                            // parameter ids in this branch, unlike the branch below.
                            for (Zone zone : latestZones) {
                                zone.setControllerId(controllerId);
                                repository.saveZone(zone);
                            }
                        } else {
                            // With no zones stored, both the zone id and the parameters id are
                            // reset to -1 before saving; getParameters must return non-null here,
                            // or this step throws.
                            for (Zone zone : latestZones) {
                                zone.setId(-1);
                                zone.getParameters().setId(-1);
                                zone.setControllerId(controllerId);
                                repository.saveZone(zone);
                            }
                        }

                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            // The ActiveZones is built from the caller's zones
                                            // list, which now carries the ids and controller id
                                            // set above.
                                            listener.onZonesSynced(new ActiveZones(zones, controllerId));
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Gives the incoming controller the stored id of any controller with the same CID, so the save
     * targets that record; with no match, its id is left as passed.
     */
    public static void saveController(final Context context, final Controller controller, final ControllerSavedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        ArrayList<Controller> controllers = repository.loadControllers(context);
                        for (Controller c : controllers) {
                            // getCID must be non-null for every stored controller, or equals
                            // throws. When several stored controllers share the CID, the last
                            // one's id is kept.
                            if (c.getCID().equals(controller.getCID())) {
                                controller.setId(c.getId());
                            }
                        }

                        repository.saveController(controller, context);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onControllerSaved(controller);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Saves the user with no lookup of any kind and returns the same object to onUserSaved.
     */
    public static void saveUser(final Context context, final User user, final UserSavedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        repository.saveUser(user, context);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onUserSaved(user);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Saves the zone as given; unlike syncZones, it sets neither the id nor the controller id, so
     * whatever the zone carries reaches the repository unchanged.
     */
    public static void saveZone(final Context context, final Zone zone, final ZoneSavedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        repository.saveZone(zone);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onZoneSaved(zone);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Returns every stored controller, the same list that findController, saveController and
     * syncControllers scan.
     */
    public static void loadControllers(final Context context, final ControllerLoadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        final ArrayList<Controller> loadedControllers = repository.loadControllers(context);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onControllers(loadedControllers);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * The listener receives the list returned by the repository's loadCuTimeZones; no controller
     * id narrows it.
     */
    public static void loadAllSystemParameters(final Context context, final SystemParametersListListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        final ArrayList<SystemParameters> parameters = repository.loadCuTimeZones();
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onParameterList(parameters);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Deletes the controller with this CID, through the same repository call syncControllers uses,
     * and echoes the cid string back to onStringSaved.
     */
    public static void removeController(final Context context, final String cid, final StringSavedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        repository.deleteController(context, cid);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onStringSaved(cid);
                                        }
                                    }
                                }
                        );

                    }
                }
        ).start();
    }

    /**
     * Looks the controller up directly by CID instead of scanning the whole list as findController
     * does with searchType 1.
     */
    public static void loadController(final Context context, final String cid, final ControllerFoundListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        final Controller controller = repository.loadControllerByCid(context, cid);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onController(controller);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Passes name to deleteUserByEmail and then echoes the same string to onResult.
     */
    public static void purgeByName(final Context context, final String name, final StringResultListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        repository.deleteUserByEmail(name);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onResult(name);
                                        }
                                    }
                                }
                        );

                    }
                }
        ).start();
    }

    /**
     * Loads the timers stored for cid and wraps them in a ZoneTimerGroup on the main thread,
     * inside the posted Runnable.
     */
    public static void loadZoneTimers(final Context context, final String cid, final ZoneTimerListListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        final ArrayList<ZoneTimer> timers = repository.loadTimers(cid);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onZoneTimers(new ZoneTimerGroup(timers));
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Looks the user up by email and passes the result to onUser as returned.
     */
    public static void loadUser(final Context context, final String email, final UserLookupListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        final User loaded = repository.loadUserByEmail(email);
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onUser(loaded);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * The only repository work here is saveRelay, keyed by relayName and cid; after it, a report
     * with a single entry is built for the listener.
     */
    public static void sendRelayCommand(final Context context, final String relayName, final String cid, final Relay relay, final ReportListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        repository.saveRelay(relayName, cid, relay);

                        // The report maps the relay's index, written as text, to the given name.
                        // For example, index 3 with the name Pump gives the single entry "3" to
                        // Pump.
                        HashMap<String, String> report = new HashMap<>();
                        report.put(String.valueOf(relay.getIndex()), relayName);

                        final RelayNameHelper response = new RelayNameHelper(report);

                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onReport(response);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Each relay is saved under its own getRelayName(); the relayName argument is used only in the
     * RelayGroup handed to the listener.
     */
    public static void sendRelayCommands(final Context context, final String cid, final String relayName, final List<Relay> relays, final RelayCommandListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        // Relays are saved one at a time. If a save throws, the relays saved
                        // before it stay saved, and the listener is not called.
                        for (Relay relay : relays) {
                            repository.saveRelay(relay.getRelayName(), cid, relay);
                        }

                        final RelayGroup response = new RelayGroup(relays, cid, relayName);

                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onRelayCommand(response);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Matches the incoming timers to the timers stored for cid by index, deletes stored timers
     * whose id no incoming timer carries, then saves every incoming timer.
     */
    public static void syncZoneTimers(final Context context, final String cid, final ArrayList<ZoneTimer> timers, final ZoneTimerSyncListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        ArrayList<ZoneTimer> localTimers = repository.loadTimers(cid);
                        // Unlike syncZones, only this id copy depends on stored timers existing.
                        // The delete and save steps below run either way, and incoming ids are
                        // never reset to -1.
                        if (localTimers.size() > 0) {
                            for (ZoneTimer local : localTimers) {
                                for (ZoneTimer latest : timers) {
                                    // equals is called on the stored timer's index, so a stored
                                    // timer with a null index throws. When several stored timers
                                    // match, the last one supplies the id.
                                    if (local.getIndex().equals(latest.getIndex())) {
                                        latest.setId(local.getId());
                                    }
                                }
                            }
                        }

                        ArrayList<Long> ids = new ArrayList<>();
                        for (ZoneTimer timer : timers) {
                            ids.add(timer.getId());
                        }

                        // Deletion goes by timer id alone, with no cid.
                        for (ZoneTimer timer : localTimers) {
                            if (!ids.contains(timer.getId())) {
                                repository.deleteTimer(timer.getId());
                            }
                        }

                        // Timers are saved as passed; nothing here sets their cid.
                        for (ZoneTimer timer : timers) {
                            repository.saveTimer(timer);
                        }

                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            // The group wraps the caller's own timer list, which
                                            // now carries the ids copied above.
                                            listener.onZoneTimers(new ZoneTimerGroup(timers));
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Merges the incoming controllers with the stored ones by CID. Like syncZones, it reuses
     * stored ids when records exist and resets ids to -1 when none do.
     */
    public static void syncControllers(final Context context, final ArrayList<Controller> controllers, final ControllerListListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final DatabaseRepository repository = new DatabaseRepository(context);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        ArrayList<Controller> localControllers = repository.loadControllers(context);
                        ArrayList<Controller> latestControllers = controllers;
                        if (localControllers.size() > 0) {
                            for (Controller local : localControllers) {
                                for (Controller latest : latestControllers) {
                                    if (local.getCID().equals(latest.getCID())) {
                                        latest.setId(local.getId());
                                        // The stored hwid overwrites the incoming one, so a
                                        // matched controller keeps the hardware id held locally.
                                        latest.setHwid(local.getHwid());
                                    }
                                }
                            }

                            // For example, take stored controllers A (id 1) and B (id 2) and
                            // incoming controllers A and C. A takes id 1 and C keeps its own id. B
                            // is then deleted, unless C already carried id 2.
                            ArrayList<Long> ids = new ArrayList<>();
                            for (Controller controller : latestControllers) {
                                ids.add(controller.getId());
                            }

                            for (Controller controller : localControllers) {
                                if (!ids.contains(controller.getId())) {
                                    // Deletion goes by CID, through the same repository call
                                    // removeController uses.
                                    repository.deleteController(context, controller.getCID());
                                }
                            }

                            for (Controller controller : latestControllers) {
                                repository.saveController(controller, context);
                            }
                        } else {
                            // With no controllers stored, every incoming controller is saved with
                            // id -1 and keeps the hwid it arrived with.
                            for (Controller controller : latestControllers) {
                                controller.setId(-1);
                                repository.saveController(controller, context);
                            }
                        }

                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onControllers(controllers);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Receives the same HouseAlarmLimits object that was passed to saveHouseAlarmLimits.
     */
    public interface HouseAlarmLimitsSavedListener {
        void onLimitsSaved(HouseAlarmLimits limits);
    }

    public interface ControllerLoadListener {
        void onControllers(ArrayList<Controller> controllers);
    }

    public interface ControllerSavedListener {
        void onControllerSaved(Controller controller);
    }

    public interface ZoneSavedListener {
        void onZoneSaved(Zone zone);
    }

    /**
     * Called onParameters like SystemParametersLoadedListener, but delivered by saveParameters
     * after a save rather than after a load.
     */
    public interface ParametersSavedListener {
        void onParameters(Parameters parameters);
    }

    public interface SystemParametersLoadedListener {
        void onParameters(SystemParameters parameters);
    }

    public interface SystemParametersSavedListener {
        void onParametersSaved(SystemParameters parameters);
    }

    public interface HouseAlarmLimitsLoadedListener {
        void onLimits(HouseAlarmLimits limits);
    }

    public interface ZoneLoadedListener {
        void onZone(Zone zone);
    }

    public interface ActiveZonesLoadedListener {
        void onActiveZones(ActiveZones activeZones);
    }

    public interface ZonesSyncListener {
        void onZonesSynced(ActiveZones activeZones);
    }

    public interface SystemParametersListListener {
        void onParameterList(ArrayList<SystemParameters> parameters);
    }

    /**
     * The wrapper arrives even when nothing matched, so implementations should read its found flag
     * rather than test for null.
     */
    public interface ControllerWrapperListener {
        void onController(ControllerWrapper wrapper);
    }

    /**
     * Receives the cid that was passed to removeController.
     */
    public interface StringSavedListener {
        void onStringSaved(String string);
    }

    /**
     * Receives the name that was passed to purgeByName.
     */
    public interface StringResultListener {
        void onResult(String string);
    }

    public interface ControllerFoundListener {
        void onController(Controller controller);
    }

    public interface ZoneTimerListListener {
        void onZoneTimers(ZoneTimerGroup group);
    }

    public interface UserLookupListener {
        void onUser(User user);
    }

    /**
     * Receives the one-entry report, index to name, that sendRelayCommand builds.
     */
    public interface ReportListener {
        void onReport(RelayNameHelper report);
    }

    public interface RelayCommandListener {
        void onRelayCommand(RelayGroup relays);
    }

    /**
     * Receives a group wrapping the caller's timer list, with ids updated by syncZoneTimers.
     */
    public interface ZoneTimerSyncListener {
        void onZoneTimers(ZoneTimerGroup zoneTimers);
    }

    /**
     * Receives the caller's controller list after syncControllers has changed its ids and hwids.
     */
    public interface ControllerListListener {
        void onControllers(ArrayList<Controller> controllers);
    }

    public interface UserSavedListener {
        void onUserSaved(User user);
    }

    public interface ZoneAlarmLimitsLoadedListener {
        void onLimits(ZoneAlarmLimits zoneAlarmLimits);
    }

    /**
     * Has the same shape as ZoneAlarmLimitsLoadedListener, but receives the caller's own object
     * with its id updated, rather than whatever the repository returned.
     */
    public interface ZoneAlarmLimitsRefreshedListener {
        void onLimits(ZoneAlarmLimits zoneAlarmLimits);
    }
}
