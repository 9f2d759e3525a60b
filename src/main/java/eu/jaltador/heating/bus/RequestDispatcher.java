/*
 * Turns each app action into either a server request or a local DataTasks job, and hands the
 * result to one Otto Bus, so screens receive outcomes as events instead of callbacks. Every method
 * follows the same path: build the request, pass it an anonymous listener, and in that listener
 * stamp the result or the ErrorResp with a tag and often a controller id before posting it. Otto
 * delivers an event to every registered subscriber whose method takes its type or a supertype, so
 * subscribers tell their own results apart by that tag or cid. A subscriber must call subscribe
 * before starting the request whose event it needs, because Otto delivers only to objects
 * registered when post runs. All callers share the singleton instance, its application context,
 * the bus and a small flag map.
 */
package eu.jaltador.heating.bus;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import eu.jaltador.heating.api.AuthenticateUserRequest;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.api.CreateUserRequest;
import eu.jaltador.heating.network.api.DeleteCurrentUserRequest;
import eu.jaltador.heating.network.api.DeleteEcoScheduleRequest;
import eu.jaltador.heating.api.DeleteTimerRequest;
import eu.jaltador.heating.api.EnableUserEmailNotificationsRequest;
import eu.jaltador.heating.api.ForgotPasswordRequest;
import eu.jaltador.heating.api.GetActiveZoneBasicInfoRequest;
import eu.jaltador.heating.api.GetAlarmsRequest;
import eu.jaltador.heating.api.GetAllZoneTimersRequest;
import eu.jaltador.heating.api.GetControllersRequest;
import eu.jaltador.heating.api.GetEcoSchedulesRequest;
import eu.jaltador.heating.api.GetCurrentUserRequest;
import eu.jaltador.heating.api.GetHouseAlarmLimitsRequest;
import eu.jaltador.heating.api.GetRelaysRequest;
import eu.jaltador.heating.api.GetSystemParametersRequest;
import eu.jaltador.heating.api.GetZoneAlarmLimitsRequest;
import eu.jaltador.heating.api.GetZoneParametersRequest;
import eu.jaltador.heating.api.InviteUserRequest;
import eu.jaltador.heating.api.JoinAccountRequest;
import eu.jaltador.heating.api.PairRequest;
import eu.jaltador.heating.api.RemoveUserRequest;
import eu.jaltador.heating.api.SetAlarmStatusReadRequest;
import eu.jaltador.heating.api.SetEcoScheduleRequest;
import eu.jaltador.heating.api.SetHouseAlarmLimitsRequest;
import eu.jaltador.heating.api.SetSystemParametersRequest;
import eu.jaltador.heating.api.SetTimerRequest;
import eu.jaltador.heating.api.SetZoneAlarmLimitsRequest;
import eu.jaltador.heating.api.SetZoneParametersRequest;
import eu.jaltador.heating.api.SocialNetworkLoginRequest;
import eu.jaltador.heating.network.api.SocialNetworkRegisterRequest;
import eu.jaltador.heating.network.api.UnpairRequest;
import eu.jaltador.heating.network.api.UnregisterPushTokenRequest;
import eu.jaltador.heating.network.api.UpdateControllerAndZonesRequest;
import eu.jaltador.heating.network.api.UpdateControllerRelayRequest;
import eu.jaltador.heating.network.api.UpdateEcoScheduleRequest;
import eu.jaltador.heating.data.ActiveZones;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.CuTimeZones;
import eu.jaltador.heating.data.HouseAlarmLimits;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.User;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.ZoneAlarmLimits;
import eu.jaltador.heating.data.ZoneTimer;
import eu.jaltador.heating.data.response.ControllerUpdatedResponse;
import eu.jaltador.heating.data.response.DeleteCurrentUserResp;
import eu.jaltador.heating.data.response.DeleteEcoScheduleResp;
import eu.jaltador.heating.data.response.DeleteTimerResp;
import eu.jaltador.heating.data.response.EnableUserEmailNotificationsResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.ForgotPasswordResponse;
import eu.jaltador.heating.data.response.GetActiveZoneBasicInfoResp;
import eu.jaltador.heating.data.response.GetAlarmsResp;
import eu.jaltador.heating.data.response.GetAllZoneTimersResp;
import eu.jaltador.heating.data.response.GetControllersResp;
import eu.jaltador.heating.data.response.GetCurrentUserResp;
import eu.jaltador.heating.data.response.GetEcoScheduleResp;
import eu.jaltador.heating.data.response.GetHouseAlarmLimitsResp;
import eu.jaltador.heating.data.response.GetRelaysResponse;
import eu.jaltador.heating.data.response.GetSystemParametersResp;
import eu.jaltador.heating.data.response.GetZoneAlarmLimitsResp;
import eu.jaltador.heating.data.response.GetZoneParametersResp;
import eu.jaltador.heating.data.response.InviteUserResp;
import eu.jaltador.heating.data.response.JoinAccountResp;
import eu.jaltador.heating.data.response.PairResp;
import eu.jaltador.heating.data.response.RemoveUserFromControllerResp;
import eu.jaltador.heating.data.response.SetAlarmStatusReadResp;
import eu.jaltador.heating.data.response.SetEcoScheduleResp;
import eu.jaltador.heating.data.response.SetHouseAlarmLimitsResp;
import eu.jaltador.heating.data.response.SetSystemParametersResp;
import eu.jaltador.heating.data.response.SetTimerResp;
import eu.jaltador.heating.data.response.SetZoneAlarmLimitsResp;
import eu.jaltador.heating.data.response.SetZoneParametersResp;
import eu.jaltador.heating.data.response.SocialNetworkLoginResp;
import eu.jaltador.heating.data.response.SocialNetworkRegisterResp;
import eu.jaltador.heating.data.response.UnpairResp;
import eu.jaltador.heating.data.response.UnregisterPushTokenResp;
import eu.jaltador.heating.data.response.UpdateEcoScheduleResp;
import eu.jaltador.heating.data.response.UserAuthenticatedResponse;
import eu.jaltador.heating.data.response.UserRegisteredResp;
import eu.jaltador.heating.util.DataTasks;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.SocketClient;
import eu.jaltador.heating.util.StringHolder;
import eu.jaltador.heating.util.model.ControllerGroup;
import eu.jaltador.heating.util.model.KeyValue;
import eu.jaltador.heating.util.model.RelayGroup;
import eu.jaltador.heating.util.model.RelayNameHelper;
import eu.jaltador.heating.util.model.ValueHolder;
import eu.jaltador.heating.util.model.ZoneTimerGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The static instance makes every caller of getInstance share one Bus, so a subscriber registered
 * from one screen also receives the results of requests started from another screen.
 */
public class RequestDispatcher {

    private static Logger LOG = Logger.getLogger(RequestDispatcher.class);
    /**
     * Volatile, so a thread that sees a non-null instance in the unlocked first check also sees a
     * fully constructed dispatcher; without it the double-checked locking in getInstance could
     * hand out an object whose fields are not yet visible.
     */
    private static volatile RequestDispatcher instance;
    /**
     * Methods that take their own Context parameter shadow this field and use the caller's
     * context; only methods without such a parameter use this stored one.
     */
    protected final Context context;
    /**
     * The single channel for every result and error below; nothing is returned to callers directly
     * except the SocketClient from connectCu.
     */
    private final Bus eventBus;
    /**
     * Process-wide boolean switches keyed by string. The map stays null until the first getFlag or
     * setFlag call, and access is not synchronized.
     */
    private HashMap<String, Boolean> flags;

    /**
     * Public, so code may build extra dispatchers, each with its own Bus; events posted on one
     * never reach subscribers of another. getInstance is the path that shares a single dispatcher.
     */
    public RequestDispatcher(Context applicationContext) {
        this.context = applicationContext.getApplicationContext(); // prevents leaking the caller's context
        // ThreadEnforcer.MAIN makes Otto reject register, unregister and post calls made off the
        // main thread, so every listener below that posts must be invoked on the main thread.
        this.eventBus = new Bus(ThreadEnforcer.MAIN);
        // The dispatcher passes itself to eventBus.register, the same call subscribe() makes for
        // other objects.
        this.eventBus.register(this);
    }

    /**
     * In double-checked locking, the unlocked test skips the lock once the instance exists, and
     * the locked test stops two threads that both saw null from building two dispatchers. Only the
     * context of the first call is used; later calls ignore the context they pass.
     */
    public static RequestDispatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (RequestDispatcher.class) {
                if (instance == null) {
                    instance = new RequestDispatcher(context);
                }
            }
        }
        return instance;
    }

    /**
     * When no instance exists yet, the fragment must be attached, because its activity is the
     * context the constructor reads. Once the instance exists, the returned activity is ignored.
     */
    public static RequestDispatcher getInstance(Fragment fragment) {
        return getInstance(fragment.getActivity());
    }

    /**
     * Starts the current-user request with the stored application context. Success is posted
     * untagged, exactly as returned. A null success or null error posts nothing, and the
     * subscriber then sees no event at all.
     */
    public void getCurrentUser() {
        new GetCurrentUserRequest(context).getCurrentUser(new GetCurrentUserRequest.GetCurrentUserListener() {
            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    // A fixed constant rather than a caller tag, so subscribers recognise this
                    // failure only by comparing against that constant.
                    error.setTag("eu.jaltador.heating.TAG_CREATE_ACCOUNT_FAILED");
                    eventBus.post(error);
                }
            }

            @Override
            public void onSuccess(GetCurrentUserResp e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }
        });
    }

    /**
     * Reads a zone's stored alarm limits for the given index and controller id through DataTasks,
     * using the passed context. Loaded and saved limits share the ZoneAlarmLimits type, so the
     * fixed LOADED and SAVED tags are all that lets a subscriber tell them apart.
     */
    public void loadZoneAlarmLimits(Context context, int index, final long cid) {
        DataTasks.loadZoneAlarmLimits(context, index, cid, new DataTasks.ZoneAlarmLimitsLoadedListener() {

            @Override
            public void onLimits(ZoneAlarmLimits zoneAlarmLimits) {
                if (zoneAlarmLimits != null) {
                    zoneAlarmLimits.setTag("eu.jaltador.heating.TAG_ZONE_ALARM_LIMITS_LOADED");
                    eventBus.post(zoneAlarmLimits);
                }
            }
        });
    }

    /**
     * Writes the given limits locally and posts the object the listener returns, not the argument,
     * under the SAVED tag. The listener's parameter shadows the argument, so subscribers see the
     * stored copy.
     */
    public void saveZoneAlarmLimits(Context context,final int index, final long cid, ZoneAlarmLimits zoneAlarmLimits) {
        DataTasks.refreshZoneAlarmLimits(context, index, cid, zoneAlarmLimits, new DataTasks.ZoneAlarmLimitsRefreshedListener() {
            @Override
            public void onLimits(ZoneAlarmLimits zoneAlarmLimits) {
                if (zoneAlarmLimits != null) {
                    zoneAlarmLimits.setTag("eu.jaltador.heating.TAG_ZONE_ALARM_LIMITS_SAVED");
                    eventBus.post(zoneAlarmLimits);
                }
            }
        });
    }

    /**
     * Only this loaded tag embeds the controller id; saveHouseAlarmLimits uses a fixed tag without
     * it. A screen for one controller can therefore ignore limits loaded for another.
     */
    public void loadHouseAlarmLimits(Context context,final long cid) {
        DataTasks.loadHouseAlarmLimits(context, cid, new DataTasks.HouseAlarmLimitsLoadedListener() {

            @Override
            public void onLimits(HouseAlarmLimits houseAlarmLimits) {
                if (houseAlarmLimits != null) {
                    // With cid 42 the format fills %1$s with the long, so the tag ends in
                    // _LOADED_42.
                    houseAlarmLimits.setTag(String.format("eu.jaltador.heating.TAG_HOUSE_ALAM_LIMITS_LOADED_%1$s", cid));
                    eventBus.post(houseAlarmLimits);
                }
            }
        });
    }

    /**
     * cid and zoneId select the zone, but every result carries the same fixed tag. Two screens
     * loading different zones therefore both receive each other's Zone, and they can only tell
     * them apart by the zone's own fields.
     */
    public void loadZone(Context context, final long cid, long zoneId) {
        DataTasks.loadZone(context, cid, zoneId, new DataTasks.ZoneLoadedListener() {
            @Override
            public void onZone(Zone zone) {
                if (zone != null) {
                    zone.setTag("eu.jaltador.heating.TAG_ZONE_LOADED");
                    eventBus.post(zone);
                }
            }
        });
    }

    /**
     * Posts the limits returned by DataTasks, not the argument, under a fixed SAVED tag that
     * carries no controller id, unlike the tag loadHouseAlarmLimits builds.
     */
    public void saveHouseAlarmLimits(Context context, final long cid, final HouseAlarmLimits houseAlarmLimits) {
        DataTasks.saveHouseAlarmLimits(context, cid, houseAlarmLimits, new DataTasks.HouseAlarmLimitsSavedListener() {
            @Override
            public void onLimitsSaved(HouseAlarmLimits limits) {
                if (limits != null) {
                    limits.setTag("eu.jaltador.heating.TAG_HOUSE_ALAM_LIMITS_SAVED");
                    eventBus.post(limits);
                }
            }
        });
    }

    /**
     * Stores zone parameters for the controller and posts the returned Parameters without setting
     * any tag here, so subscribers of Parameters cannot match this result by a tag of their own.
     */
    public void saveParameters(Context context, final long cid, Parameters parameters) {
        DataTasks.saveParameters(context, cid, parameters, new DataTasks.ParametersSavedListener() {
            @Override
            public void onParameters(Parameters e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }
        });
    }

    /**
     * Saves the parameters locally for the controller and posts the returned object with the
     * caller's tag. The argument itself is not posted.
     */
    public void saveSystemParameters(Context context, final long cid, SystemParameters parameters, final String tag) {
        DataTasks.saveSystemParameters(context, cid, parameters, new DataTasks.SystemParametersSavedListener() {
            @Override
            public void onParametersSaved(SystemParameters systemParameters) {
                if (systemParameters != null) {
                    systemParameters.setTag(tag);
                    eventBus.post(systemParameters);
                }
            }
        });
    }

    /**
     * The controller id is stamped on the result after loading, so subscribers can match active
     * zones by tag and by controller at once.
     */
    public void loadActiveZones(final Context context, final long cid, final String tag) {
        DataTasks.loadActiveZones(context, cid, new DataTasks.ActiveZonesLoadedListener() {
            @Override
            public void onActiveZones(ActiveZones activeZones) {
                if (activeZones != null) {
                    activeZones.setTag(tag);
                    activeZones.setControllerId(cid);
                    eventBus.post(activeZones);
                }
            }
        });
    }

    /**
     * The result carries the controller's CID (setCid) and the caller's tag (setTag); subscribers
     * match it on the tag.
     */
    public void loadSystemParameters(Context context, final long cid, final String controllerCid, final String tag) {
        DataTasks.loadSystemParameters(context, cid, new DataTasks.SystemParametersLoadedListener() {
            @Override
            public void onParameters(SystemParameters systemParameters) {
                if (systemParameters != null) {
                    systemParameters.setTag(tag);
                    systemParameters.setCid(controllerCid);
                    eventBus.post(systemParameters);
                }
            }
        });
    }

    /**
     * Syncs the given zone list into local storage for the controller. The log line runs on every
     * callback, but the post happens only when both the result and its active-zone list are
     * non-null, so an empty but present list is still posted while a missing list posts nothing.
     */
    public void updateActiveZones(final Context context, final long cid, ArrayList<Zone> zones, final String tag) {
        DataTasks.syncZones(context, cid, zones, new DataTasks.ZonesSyncListener() {
            @Override
            public void onZonesSynced(ActiveZones zones) {
                LOG.debug("onActiveZonesUpdated");
                if (zones != null && zones.getActiveZones() != null) {
                    zones.setTag(tag);
                    eventBus.post(zones);
                }
            }
        });
    }

    /**
     * Posts the controller returned by the save with the caller's tag. The listener parameter
     * shadows the argument, so subscribers receive the saved copy.
     */
    public void saveController(Context context, Controller controller, final String tag) {
        DataTasks.saveController(context, controller, new DataTasks.ControllerSavedListener() {
            @Override
            public void onControllerSaved(Controller controller) {
                if (controller != null) {
                    controller.setTag(tag);
                    eventBus.post(controller);
                }
            }
        });
    }

    /**
     * Goes through DataTasks.saveUser, a local save, not a server request. The returned User, with
     * the caller's tag, is what subscribers receive.
     */
    public void updateUser(Context context, User user, final String tag) {
        DataTasks.saveUser(context, user, new DataTasks.UserSavedListener() {
            @Override
            public void onUserSaved(User user) {
                if (user != null) {
                    user.setTag(tag);
                    eventBus.post(user);
                }
            }
        });
    }

    /**
     * Uses the fixed ZONE_SAVED tag. loadZone posts the same Zone type under ZONE_LOADED, so the
     * tag is what separates a save result from a load result.
     */
    public void saveZone(Context context, Zone zone) {
        DataTasks.saveZone(context, zone, new DataTasks.ZoneSavedListener() {
            @Override
            public void onZoneSaved(Zone zone) {
                if (zone != null) {
                    zone.setTag("eu.jaltador.heating.TAG_ZONE_SAVED");
                    eventBus.post(zone);
                }
            }
        });
    }

    /**
     * The caller's tag goes into the request itself rather than being stamped here, so the success
     * is posted exactly as the request returns it. Only the error receives a fixed tag.
     */
    public void deleteCurrentUser(Context context, final String tag) {
        new DeleteCurrentUserRequest(context).deleteCurrentUser(tag, new DeleteCurrentUserRequest.DeleteCurrentUserListener() {
            @Override
            public void onSuccess(DeleteCurrentUserResp e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }

            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_DELETE_CURRENT_USER_REQUEST_FAILED");
                    eventBus.post(error);
                }
            }
        });
    }

    /**
     * Token and tag are handed to the login request, not applied here, so the success is posted as
     * the request builds it. A failure is re-tagged with a fixed constant, which replaces any tag
     * it carried.
     */
    public void socialNetworkLogin(Context context, String token, String tag) {
        new SocialNetworkLoginRequest(context).login(token, tag, new SocialNetworkLoginRequest.SocialNetworkLoginListener() {
            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_SOCIAL_NETWORK_REQUEST_FAILED");
                    eventBus.post(error);
                }
            }

            @Override
            public void onSuccess(SocialNetworkLoginResp e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }
        });
    }

    /**
     * cid is a String here, while loadZone and the alarm-limit loaders take long ids. The synced
     * group is named with setLabel, not setTag, so subscribers match ZoneTimerGroup by label, the
     * same field loadZoneTimers fills.
     */
    public void saveZoneTimers(Context context, final String cid, ArrayList<ZoneTimer> timers, final String tag) {
        DataTasks.syncZoneTimers(context, cid, timers, new DataTasks.ZoneTimerSyncListener() {
            @Override
            public void onZoneTimers(ZoneTimerGroup e) {
                if (e != null) {
                    e.setLabel(tag);
                    eventBus.post(e);
                }
            }
        });
    }

    /**
     * The privacy flag and invitation code go to the request unchanged together with the tag.
     * Success is posted as returned, and a failure gets a fixed tag in place of the caller's.
     */
    public void socialNetworkRegister(Context context, String token, boolean privacyPolicyAccepted, String invitationCode, String tag) {
        new SocialNetworkRegisterRequest(context).register(token, privacyPolicyAccepted, invitationCode, tag, new SocialNetworkRegisterRequest.SocialNetworkRegisterListener() {
            @Override
            public void onSuccess(SocialNetworkRegisterResp e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }

            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_SOCIAL_NETWORK_REGISTER_REQUEST_FAILED");
                    eventBus.post(error);
                }
            }
        });
    }

    /**
     * Success posts a ValueHolder holding only the tag, not the server response. Subscribers
     * therefore learn the outcome from the event type and read the new setting from shared
     * preferences. A failure carries the same caller tag, so only the event type tells success
     * from failure.
     */
    public void enableEmailNotifications(final Context context, final boolean enable, final String tag) {
        new EnableUserEmailNotificationsRequest(context).enableEmailNotifications(enable, new EnableUserEmailNotificationsRequest.EnableUserEmailNotificationsListener() {
            @Override
            public void onSuccess(EnableUserEmailNotificationsResp e) {
                LOG.debug("onEnableUserEmailNotificationsSuccess");
                // Stored before posting, so a subscriber that reads the preference inside its
                // handler already sees the new value.
                SharedPrefsHelper.setEmailNotificationsEnabled(context, enable);
                eventBus.post(new ValueHolder(tag));
            }

            @Override
            public void onError(ErrorResp error) {
                LOG.debug("onEnableUserEmailNotificationsFailed");
                error.setTag(tag);
                eventBus.post(error);
            }
        });
    }

    /**
     * The relay command is sent only after the server accepts the update. The report is tagged
     * with the caller's tag and the controller's CID. An error carries a fixed tag and the
     * controller's CID.
     */
    public void updateControllerRelay(final Controller controller, final Relay relay, final String tag) {
        new UpdateControllerRelayRequest(context).updateRelay(controller.getCID(), relay, new UpdateControllerRelayRequest.UpdateControllerRelayListener() {
            @Override
            public void onSuccess(ControllerUpdatedResponse response) {
                if (response != null) {
                    // The relay's name is passed as its own argument next to the relay and the
                    // controller CID. The report from this second, local step is what subscribers
                    // receive; the server response itself is never posted.
                    DataTasks.sendRelayCommand(context, relay.getRelayName(), controller.getCID(), relay, new DataTasks.ReportListener() {
                        @Override
                        public void onReport(RelayNameHelper report) {
                            if (report != null) {
                                report.setCid(controller.getCID());
                                report.setTag(tag);
                                eventBus.post(report);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_UPDATING_RELAY_NAMES_FAILED");
                    error.setCID(controller.getCID());
                    eventBus.post(error);
                }
            }
        });
    }

    /**
     * Sends the controller and its zones in one request keyed by the controller's CID. Success is
     * posted untagged, and a failure carries a fixed tag plus the CID so a screen can match it to
     * the controller it shows.
     */
    public void updateControllerAndZones(final Controller controller, final ArrayList<Zone> zones) {
        new UpdateControllerAndZonesRequest(context).update(controller.getCID(), controller, zones, new UpdateControllerAndZonesRequest.UpdateControllerAndZonesListener() {
            @Override
            public void onSuccess(ControllerUpdatedResponse e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }

            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_UPDATING_CONTROLLER_AND_ZONES");
                    error.setCID(controller.getCID());
                    eventBus.post(error);
                }
            }
        });
    }

    /**
     * Null is ignored, and exceptions from eventBus.register are logged and not rethrown, so a
     * failure there never reaches the caller.
     */
    public void subscribe(Object object) {
        if (object != null) {
            LOG.debug("subscribe: " + object);
            try {
                // Otto scans the object's annotated subscriber methods here. A call made off the
                // main thread is rejected by the thread enforcer and ends in the catch below.
                eventBus.register(object);
            } catch (Exception e) {
                LOG.error("subscribe", e);
            }
        }
    }

    /**
     * When context is null nothing is sent and nothing is posted. timeoutSeconds goes straight to
     * the request. Success carries the caller's tag; a failure carries a fixed tag and the cid, so
     * callers waiting on their own tag never see the failure under it.
     */
    public void setSystemParameters(final String cid, int timeoutSeconds, SystemParameters parameters, final String tag) {
        if (context != null) {
            new SetSystemParametersRequest(context).send(cid, timeoutSeconds, parameters, new SetSystemParametersRequest.SetSystemParametersListener() {

                @Override
                public void onSuccess(SetSystemParametersResp e) {
                    if (e != null) {
                        e.setTag(tag);
                        eventBus.post(e);
                    }
                }

                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_SET_SYSTEM_PARAMETERS_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }
            });
        }
    }

    /**
     * Only cid reaches the unpair request. Success and failure both get fixed tags, and only the
     * failure also names the cid, so a subscriber can tell which controller failed but not which
     * one succeeded from this call.
     */
    public void unpair(final String cid, long accountId) {
        new UnpairRequest(context).unpair(cid, new UnpairRequest.UnpairListener() {
            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_UNPAIRING_FAILED");
                    error.setCID(cid);
                    eventBus.post(error);
                }
            }

            @Override
            public void onSuccess(UnpairResp e) {
                if (e != null) {
                    e.setTag("eu.jaltador.heating.TAG_UNPAIRED_SUCCESSFULLY");
                    eventBus.post(e);
                }
            }
        });
    }

    /**
     * Sends the house limits for the controller. Success is posted untagged as returned; a failure
     * carries a fixed tag and the cid.
     */
    public void setHouseAlarmLimits(final String cid, HouseAlarmLimits houseAlarmLimits) {
        new SetHouseAlarmLimitsRequest(context).setHouseAlarmLimits(cid, houseAlarmLimits, new SetHouseAlarmLimitsRequest.SetHouseAlarmLimitsCallback() {

            @Override
            public void onSuccess(SetHouseAlarmLimitsResp e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }

            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_SET_HOUSE_ALARM_LIMITS_FAILED");
                    error.setCID(cid);
                    eventBus.post(error);
                }
            }
        });
    }

    /**
     * Copies the relay's mode, status and outdoor threshold into the matching relay slot of
     * parameters, changing the caller's object in place, then sends the whole parameter set. An
     * index outside 1 to 3 copies nothing but still sends parameters unchanged. Success and error
     * both carry the caller's tag, and the error also the cid. Success is also passed on as a
     * RelayGroup of the sent relay named with the caller's tag, the form the relay screen awaits.
     */
    public void applyRelayParameters(final String cid, final Relay relay, SystemParameters parameters, final String tag) {
        switch (relay.getIndex()) {
            case 1: {
                parameters.setOutputRelay1Mode(relay.getRelayMode());
                parameters.setOutputRelay1Status(relay.getRelayStatus());
                parameters.setOutdoorTempTreshholdRelay1TempMode(relay.getOutdoorTempThreshold());
                break;
            }
            case 2: {
                parameters.setOutputRelay2Mode(relay.getRelayMode());
                parameters.setOutputRelay2Status(relay.getRelayStatus());
                parameters.setOutdoorTempTreshholdRelay2TempMode(relay.getOutdoorTempThreshold());
                break;
            }
            case 3: {
                parameters.setOutputRelay3Mode(relay.getRelayMode());
                parameters.setOutputRelay3Status(relay.getRelayStatus());
                parameters.setOutdoorTempTreshholdRelay3TempMode(relay.getOutdoorTempThreshold());
                break;
            }
        }
        // The 3 sits in the argument slot where setSystemParameters passes its timeoutSeconds, so
        // relay changes always use that fixed value whatever the caller wants.
        new SetSystemParametersRequest(context).send(cid, 3, parameters, new SetSystemParametersRequest.SetSystemParametersListener() {

            @Override
            public void onSuccess(SetSystemParametersResp e) {
                if (e != null) {
                    e.setTag(tag); //pass on the tag received from the caller
                    eventBus.post(e);
                    // Posted after the response, so every handler of SetSystemParametersResp has
                    // run before any RelayGroup subscriber receives the one-relay group. A failure
                    // never produces this group.
                    eventBus.post(new RelayGroup(Collections.singletonList(relay), cid, tag));
                }
            }

            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag(tag);
                    error.setCID(cid);
                    eventBus.post(error);
                }
            }
        });

    }

    /**
     * Username and password go straight to the request. Success is posted untagged; a failure
     * carries a fixed tag that registerUser also uses for its own failures.
     */
    public void authenticateUser(String username, String password) {
        new AuthenticateUserRequest(context).authenticate(username, password, new AuthenticateUserRequest.AuthenticateUserListener() {
            @Override
            public void onSuccess(UserAuthenticatedResponse response) {
                if (response != null) {
                    eventBus.post(response);
                }
            }

            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_USER_AUTHENTICATION_FAILED");
                    eventBus.post(error);
                }
            }
        });
    }

    /**
     * Skipped entirely when context is null. cid and zoneId select the zone. Success takes the
     * caller's tag; a failure takes a fixed tag and the cid instead.
     */
    public void setZoneParameters(final String cid, String zoneId, Parameters parameters, final String tag) {
        if (context != null) {
            new SetZoneParametersRequest(context).send(cid, zoneId, parameters, new SetZoneParametersRequest.SetZoneParametersListener() {
                @Override
                public void onSuccess(SetZoneParametersResp e) {
                    if (e != null) {
                        e.setTag(tag);
                        eventBus.post(e);
                    }
                }

                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }
            });
        }
    }

    /**
     * cid and zoneId reach the request in this method's own order, unlike getZoneParameters.
     * Success is posted untagged, so subscribers see the response exactly as built; only a failure
     * names the cid.
     */
    public void setZoneAlarmLimits(final String cid, final String zoneId, ZoneAlarmLimits zoneAlarmLimits) {
        if (context != null) {
            new SetZoneAlarmLimitsRequest(context).send(cid, zoneId, zoneAlarmLimits, new SetZoneAlarmLimitsRequest.SetZoneAlarmLimitsListener() {
                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_SET_ZONE_ALARM_LIMITS_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }

                @Override
                public void onSuccess(SetZoneAlarmLimitsResp e) {
                    if (e != null) {
                        eventBus.post(e);
                    }
                }
            });

        }
    }

    /**
     * Sends one timer for a zone. The success is posted with no tag or cid added here, while a
     * failure names the cid under a fixed tag.
     */
    public void setTimer(final String cid, String zoneId, ZoneTimer zoneTimer) {
        if (context != null) {
            new SetTimerRequest(context).send(cid, zoneId, zoneTimer, new SetTimerRequest.SetTimerListener() {
                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_SET_TIMER_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }

                @Override
                public void onSuccess(SetTimerResp e) {
                    if (e != null) {
                        eventBus.post(e);
                    }
                }
            });

        }
    }

    /**
     * The request receives zoneId first and cid second, the reverse of this method's parameter
     * order. The response takes the caller's tag, and a failure takes a fixed tag and the cid.
     */
    public void getZoneParameters(final String cid, String zoneId, final String tag) {
        if (context != null) {
            new GetZoneParametersRequest(context).requestZoneParameters(zoneId, cid, new GetZoneParametersRequest.ZoneParametersCallback() {
                @Override
                public void onSuccess(GetZoneParametersResp e) {
                    if (e != null) {
                        e.setTag(tag);
                        eventBus.post(e);
                    }
                }

                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_GET_ZONE_PARAMETERS_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }
            });
        }
    }

    /**
     * The controller's eco schedules are passed on untagged (the reply names its cid); errors carry
     * a fixed tag and the cid.
     */
    public void getEcoSchedules(final String cid) {
        if (context != null) {
            new GetEcoSchedulesRequest(context).getEcoSchedules(cid, new GetEcoSchedulesRequest.GetEcoSchedulesListener() {
                @Override
                public void onSuccess(GetEcoScheduleResp e) {
                    if (e != null) {
                        eventBus.post(e);
                    }
                }

                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_GET_ECO_SCHEDULES_REQUEST_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }
            });
        }
    }

    /**
     * Success is passed on untagged; errors carry a fixed tag and the cid. time is the schedule's
     * Time (epoch seconds), repeat one of the EcoSchedule TYPE_* values, action its Action.
     */
    public void setEcoSchedule(String time, String repeat, String action, final String cid) {
        if (context != null) {
            new SetEcoScheduleRequest(context).setEcoSchedule(time, repeat, action, cid, new SetEcoScheduleRequest.SetEcoScheduleCallback() {
                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_SET_ECO_SCHEDULE_REQUEST_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }

                @Override
                public void onSuccess(SetEcoScheduleResp e) {
                    if (e != null) {
                        eventBus.post(e);
                    }
                }
            });
        }
    }

    /**
     * Arguments keep this method's order: scheduleId, repeat, time, cid, value. time and repeat
     * appear in the opposite order to setEcoSchedule's, so callers moving between the two must
     * swap them.
     */
    public void updateEcoSchedule(String scheduleId, String repeat, String time, final String cid, String value) {
        if (context != null) {
            new UpdateEcoScheduleRequest(context).updateEcoSchedule(scheduleId, repeat, time, cid, value, new UpdateEcoScheduleRequest.UpdateEcoScheduleListener() {
                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_UPDATE_ECO_SCHEDULE_REQUEST_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }

                @Override
                public void onSuccess(UpdateEcoScheduleResp e) {
                    if (e != null) {
                        eventBus.post(e);
                    }
                }
            });
        }
    }

    /**
     * All seven fields go to the request as given. Success is posted untagged. A failure shares
     * its fixed tag with authenticateUser, so a subscriber listening for that tag receives
     * failures from both.
     */
    public void registerUser(String email, String password, String firstName, String lastName, String city, boolean privacy, String code) {
        new CreateUserRequest(context).createUser(email, password, firstName, lastName, city, privacy, code, new CreateUserRequest.UserRegisteredCallback() {
            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_USER_AUTHENTICATION_FAILED");
                    eventBus.post(error);
                }
            }

            @Override
            public void onSuccess(UserRegisteredResp e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }
        });
    }

    /**
     * The callback has no null check, so every callback posts a ControllerGroup carrying whatever
     * list DataTasks returned, even null or empty, under the caller's tag. The listener parameter
     * shadows the argument, so the posted list is the synced one.
     */
    public void syncControllers(final String tag, ArrayList<Controller> controllers) {
        DataTasks.syncControllers(context, controllers, new DataTasks.ControllerListListener() {
            @Override
            public void onControllers(ArrayList<Controller> controllers) {
                eventBus.post(new ControllerGroup(controllers, tag));
            }
        });
    }

    /**
     * Stores the value, creating the map when no getFlag call has created it yet.
     */
    public void setFlag(String key, boolean value) {
        if (flags == null) {
            flags = new HashMap<>();
        }
        flags.put(key, value);
    }

    /**
     * Uses a new SocketClient per call and returns it, so the caller can close its socket. The
     * outcome is passed on as a StringHolder with a fixed tag and no address, so parallel
     * connections cannot be told apart by it.
     */
    public SocketClient connectCu(String gatewayIp, byte[] encryptedPassword, byte[] networkPrefix) {
        SocketClient client = new SocketClient();
        // The two callbacks post two different constant tags, so StringHolder subscribers switch
        // on the string to tell an established connection from a failed one.
        client.connect(gatewayIp, encryptedPassword, networkPrefix, new SocketClient.Callback() {
            @Override
            public void onSuccess() {
                LOG.debug("onCUConnectedToServer");
                eventBus.post(new StringHolder("eu.jaltador.heating.TAG_TCP_CONNECTION_ESTABLISHED"));
            }

            @Override
            public void onFailure() {
                LOG.debug("onFailure");
                eventBus.post(new StringHolder("eu.jaltador.heating.TAG_TCP_CONNECTION_FAILURE"));
            }
        });
        // Callers learn the connection outcome from the StringHolder event, not from this return
        // value.
        return client;
    }

    /**
     * Does nothing when context is null. Both outcomes carry the caller's tag, so a subscriber
     * matches on the tag and tells success from failure by the event type. The id list goes to the
     * request as given.
     */
    public void setAlarmStatusRead(ArrayList<Integer> ids, final String tag) {
        if (context != null) {
            new SetAlarmStatusReadRequest(context).markAlarmsRead(ids, new SetAlarmStatusReadRequest.SetAlarmStatusReadCallback() {
                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag(tag);
                        eventBus.post(error);
                    }
                }

                @Override
                public void onSuccess(SetAlarmStatusReadResp e) {
                    if (e != null) {
                        e.setTag(tag);
                        eventBus.post(e);
                    }
                }
            });
        }
    }

    /**
     * Reading an unknown key stores false for it, so afterwards containsKey is true for that key.
     * For example, on a fresh dispatcher getFlag("a") creates the map, stores a=false and returns
     * false; setFlag("a", true) then makes getFlag("a") return true. Values come only from
     * setFlag's primitive boolean or this false, so unboxing on return never meets null.
     */
    public boolean getFlag(String key) {
        if (flags == null) {
            flags = new HashMap<>();
            flags.put(key, false);
            return false;
        } else {
            if (flags.containsKey(key)) {
                return flags.get(key);
            } else {
                flags.put(key, false);
                return false;
            }
        }
    }

    /**
     * Loads the system parameters of all stored controllers rather than one cid, and wraps the
     * list with the caller's tag in a CuTimeZones event. A null list posts nothing, while an empty
     * list is still wrapped and posted.
     */
    public void loadCuTimeZones(Context context, final String tag) {
        DataTasks.loadAllSystemParameters(context, new DataTasks.SystemParametersListListener() {
            @Override
            public void onParameterList(ArrayList<SystemParameters> systemParameters) {
                if (systemParameters != null) {
                    CuTimeZones e = new CuTimeZones(tag, systemParameters);
                    eventBus.post(e);
                }
            }
        });
    }

    /**
     * Uses setLabel like saveZoneTimers. Both post ZoneTimerGroup, so the label is how a
     * subscriber tells a load from a sync.
     */
    public void loadZoneTimers(Context context, final String cid, final String label) {
        DataTasks.loadZoneTimers(context, cid, new DataTasks.ZoneTimerListListener() {
            @Override
            public void onZoneTimers(ZoneTimerGroup timers) {
                if (timers != null) {
                    timers.setLabel(label);
                    eventBus.post(timers);
                }
            }
        });
    }

    /**
     * Otto throws IllegalArgumentException when unregistering an object whose subscriber methods
     * were never registered. Catching it means a repeated or early unsubscribe only logs an error,
     * instead of crashing the lifecycle callback that calls it.
     */
    public void unsubscribe(Object object) {
        if (object != null) {
            LOG.debug("unsubscribe: " + object);
            try {
                eventBus.unregister(object);
            } catch (Exception e) {
                LOG.error("unsubscribe", e);
            }
        }
    }

    /**
     * Does nothing when context is null. The controller list takes the caller's tag, while a
     * failure gets a fixed tag with no cid, since the request is not for a single controller.
     */
    public void getControllers(final String tag) {
        if (context != null) {
            new GetControllersRequest(context).getControllers(new GetControllersRequest.GetControllersListener() {
                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_GET_CONTROLLERS_FAILED");
                        eventBus.post(error);
                    }
                }

                @Override
                public void onSuccess(GetControllersResp e) {
                    if (e != null) {
                        e.setTag(tag);
                        eventBus.post(e);
                    }
                }
            });
        }
    }

    /**
     * userKey goes to the request as given. Success is posted untagged; a failure carries a fixed
     * tag and the cid.
     */
    public void removeUserFromController(final String cid, String userKey) {
        new RemoveUserRequest(context).removeUserFromController(cid, userKey, new RemoveUserRequest.RemoveUserCallback() {

            @Override
            public void onSuccess(RemoveUserFromControllerResp e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }

            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_REMOVE_USER_FROM_CONTROLLER_REQUEST_FAILED");
                    error.setCID(cid);
                    eventBus.post(error);
                }
            }
        });
    }

    /**
     * As in getZoneParameters, zoneId precedes cid in the request call. The response takes the
     * caller's tag; a failure takes a fixed tag and the cid.
     */
    public void getAllZoneTimers(final String cid, String zoneId, final String tag) {
        if (context != null) {
            new GetAllZoneTimersRequest(context).getAllZoneTimers(zoneId, cid, new GetAllZoneTimersRequest.GetAllZoneTimersListener() {
                @Override
                public void onSuccess(GetAllZoneTimersResp e) {
                    if (e != null) {
                        e.setTag(tag);
                        eventBus.post(e);
                    }
                }

                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_GET_ALL_ZONE_TIMERS_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }
            });
        }
    }

    /**
     * Uses the passed Context, not the stored application context. The email and cid go to the
     * request; success is posted untagged, and a failure names the cid under a fixed tag.
     */
    public void inviteUser(Context context, String email, final String cid) {
        new InviteUserRequest(context).inviteUser(email, cid, new InviteUserRequest.InviteUserCallback() {
            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_INVITE_USER_FAILED");
                    error.setCID(cid);
                    eventBus.post(error);
                }
            }

            @Override
            public void onSuccess(InviteUserResp e) {
                if (e != null) {
                    eventBus.post(e);
                }
            }
        });

    }

    /**
     * Reads the stored controllers with the application context. Like syncControllers it posts a
     * ControllerGroup on every callback, so a subscriber tells the two apart only by the caller's
     * tag.
     */
    public void loadControllers(final String tag) {
        DataTasks.loadControllers(context, new DataTasks.ControllerLoadListener() {
            @Override
            public void onControllers(ArrayList<Controller> controllers) {
                eventBus.post(new ControllerGroup(controllers, tag));
            }
        });
    }

    /**
     * Does nothing when context is null. scheduleId and cid go to the request; success is posted
     * untagged, and a failure carries a fixed tag and the cid.
     */
    public void deleteEcoSchedule(String scheduleId, final String cid) {
        if (context != null) {
            new DeleteEcoScheduleRequest(context).deleteEcoSchedule(scheduleId, cid, new DeleteEcoScheduleRequest.DeleteEcoScheduleListener() {
                @Override
                public void onSuccess(DeleteEcoScheduleResp e) {
                    if (e != null) {
                        eventBus.post(e);
                    }
                }

                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_DELETE_ECO_SCHEDULE_REQUEST_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }
            });
        }
    }

    /**
     * Arguments reach deleteTimer in the order timerIndex, cid, zoneId, unlike this method's own
     * order; timerIndex is the server's timer Index, not the local row id.
     */
    public void deleteTimer(final String cid, String zoneId, String timerIndex) {
        if (context != null) {
            new DeleteTimerRequest(context).deleteTimer(timerIndex, cid, zoneId, new DeleteTimerRequest.DeleteTimerListener() {
                @Override
                public void onSuccess(DeleteTimerResp e) {
                    if (e != null) {
                        eventBus.post(e);
                    }
                }

                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_DELETE_TIMER_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }
            });
        }
    }

    /**
     * Uses the passed Context. The join code goes to the request; success takes the caller's tag,
     * and a failure takes a fixed tag.
     */
    public void joinAccount(Context context, String code, final String tag) {
        new JoinAccountRequest(context).joinAccount(code, new JoinAccountRequest.JoinAccountCallback() {
            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_JOIN_ACCOUNT_FAILED");
                    eventBus.post(error);
                }
            }

            @Override
            public void onSuccess(JoinAccountResp e) {
                if (e != null) {
                    e.setTag(tag);
                    eventBus.post(e);
                }
            }
        });
    }

    /**
     * Here the failure takes the caller's tag while the alarm list is posted untagged, the reverse
     * of most methods in this class.
     */
    public void getAlarms(final String tag) {
        if (context != null) {
            new GetAlarmsRequest(context).getAlarms(new GetAlarmsRequest.GetAlarmsListener() {
                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag(tag);
                        eventBus.post(error);
                    }
                }

                @Override
                public void onSuccess(GetAlarmsResp e) {
                    if (e != null) {
                        eventBus.post(e);
                    }
                }
            });
        }
    }

    /**
     * Asks the server for a controller's parameters, unlike loadSystemParameters, which reads
     * local storage. The two post different types, GetSystemParametersResp here and
     * SystemParameters there, so each reaches its own subscribers.
     */
    public void getSystemParameters(final String cid, final String tag) {
        if (context != null) {
            new GetSystemParametersRequest(context).requestSystemParameters(cid, new GetSystemParametersRequest.SystemParametersCallback() {

                @Override
                public void onSuccess(GetSystemParametersResp e) {
                    if (e != null) {
                        e.setTag(tag);
                        eventBus.post(e);
                    }
                }

                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_GET_SYSTEM_PARAMETERS_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }
            });
        }
    }

    /**
     * key selects the stored user, read with the passed Context. A non-null result is posted with
     * the caller's tag; a null result posts nothing, so a waiting subscriber then sees no event.
     */
    public void loadUser(Context context, String key, final String tag) {
        DataTasks.loadUser(context, key, new DataTasks.UserLookupListener() {
            @Override
            public void onUser(User user) {
                if (user != null) {
                    user.setTag(tag);
                    eventBus.post(user);
                }
            }
        });
    }

    /**
     * The success carries the controller id as its CID, so subscribers match house alarm limits
     * by cid.
     */
    public void getHouseAlarmLimits(final String cid) {
        new GetHouseAlarmLimitsRequest(context).getHouseAlarmLimits(cid, new GetHouseAlarmLimitsRequest.GetHouseAlarmLimitsListener() {
            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_GET_HOUSE_ALARM_LIMITS_FAILED");
                    error.setCID(cid);
                    eventBus.post(error);
                }
            }

            @Override
            public void onSuccess(GetHouseAlarmLimitsResp e) {
                if (e != null) {
                    e.setCID(cid);
                    eventBus.post(e);
                }
            }
        });
    }

    /**
     * Runs in two steps: fetch the controller's relays from the server, then hand them to
     * DataTasks.sendRelayCommands under name. The returned RelayGroup is named with name before
     * posting. A server failure stops before any command is sent and posts a fixed-tag error with
     * the cid.
     */
    public void getRelays(final String cid, final String name) {
        new GetRelaysRequest(context).getRelays(cid, new GetRelaysRequest.GetRelaysListener() {
            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_GET_RELAYS_FAILED");
                    error.setCID(cid);
                    eventBus.post(error);
                }
            }

            @Override
            public void onSuccess(GetRelaysResponse e) {
                if (e != null) {
                    DataTasks.sendRelayCommands(context, cid, name, e.getRelays(), new DataTasks.RelayCommandListener() {
                        @Override
                        public void onRelayCommand(RelayGroup commands) {
                            if (commands != null) {
                                commands.setName(name);
                                eventBus.post(commands);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Purges local data matched by the email through DataTasks.purgeByName, without contacting a
     * server. Every callback value, including null, is wrapped with the caller's tag in a KeyValue
     * and posted.
     */
    public void deleteUser(Context context, String email, final String tag) {
        DataTasks.purgeByName(context, email, new DataTasks.StringResultListener() {
            @Override
            public void onResult(String value) {
                eventBus.post(new KeyValue(value, tag));
            }
        });
    }

    /**
     * The code goes to the pairing request. Both outcomes carry fixed tags and no cid. A null
     * value in either callback is only logged, so the subscriber sees no event in that case.
     */
    public void pair(final String code) {
        new PairRequest(context).pairDevice(code, new PairRequest.PairCallback() {
            @Override
            public void onError(ErrorResp error) {
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_PAIRING_FAILED");
                    eventBus.post(error);
                } else {
                    LOG.debug("pairWrapper is null");
                }
            }

            @Override
            public void onSuccess(PairResp e) {
                if (e != null) {
                    e.setTag("eu.jaltador.heating.TAG_PAIRED_SUCCESSFULLY");
                    eventBus.post(e);
                } else {
                    LOG.debug("pairWrapper is null");
                }
            }
        });
    }

    /**
     * Does nothing when context is null. cid and zoneId reach the request in this method's order.
     * Success is posted untagged, and a failure carries a fixed tag and the cid.
     */
    public void getZoneAlarmLimits(final String cid, String zoneId) {
        if (context != null) {
            new GetZoneAlarmLimitsRequest(context).requestZoneAlarmLimits(cid, zoneId, new GetZoneAlarmLimitsRequest.ZoneAlarmLimitsCallback() {
                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_GET_ZONE_ALARM_LIMITS_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }

                @Override
                public void onSuccess(GetZoneAlarmLimitsResp e) {
                    if (e != null) {
                        eventBus.post(e);
                    }
                }
            });

        }
    }

    /**
     * Looks up a stored controller by its String cid with the passed Context. A found controller
     * is posted with the caller's tag; a null result posts nothing.
     */
    public void fetchController(Context context, String cid, final String tag) {
        DataTasks.loadController(context, cid, new DataTasks.ControllerFoundListener() {
            @Override
            public void onController(Controller controller) {
                if (controller != null) {
                    controller.setTag(tag);
                    eventBus.post(controller);
                }
            }
        });
    }

    /**
     * Posts the removed cid as a bare String, so every registered subscriber method taking String
     * receives it. TextUtils.isEmpty also returns true for null, so a null or empty result posts
     * nothing.
     */
    public void deleteController(String cid) {
        DataTasks.removeController(context, cid, new DataTasks.StringSavedListener() {
            @Override
            public void onStringSaved(String deletedCid) {
                if (!TextUtils.isEmpty(deletedCid)) {
                    eventBus.post(deletedCid);
                }
            }
        });
    }

    /**
     * The success carries both the caller's tag and the cid, so subscribers can filter by either;
     * a failure carries a fixed tag and the cid.
     */
    public void getActiveZoneBasicInfo(final String cid, final String tag) {
        if (context != null) {
            new GetActiveZoneBasicInfoRequest(context).getActiveZoneBasicInfo(cid, new GetActiveZoneBasicInfoRequest.GetActiveZoneBasicInfoListener() {
                @Override
                public void onSuccess(GetActiveZoneBasicInfoResp e) {
                    if (e != null) {
                        e.setTag(tag);
                        e.setCID(cid);
                        eventBus.post(e);
                    }
                }

                @Override
                public void onError(ErrorResp error) {
                    if (error != null) {
                        error.setTag("eu.jaltador.heating.TAG_GET_ACTIVE_ZONE_BASIC_INFO_FAILED");
                        error.setCID(cid);
                        eventBus.post(error);
                    }
                }
            });
        }
    }

    /**
     * The stored push token is read with the application context, while the request and the later
     * preference write use the caller's context. With no stored token nothing is sent and nothing
     * is posted, so a caller waiting for either event receives neither.
     */
    public void unregisterPushNotifications(final Context context, final String cid, final String sessionToken) {
        final UnregisterPushTokenRequest r = new UnregisterPushTokenRequest(context);
        String token = SharedPrefsHelper.getGcmRegistrationId(this.context);
        if (!TextUtils.isEmpty(token)) {
            r.unregisterPushToken(cid, token, sessionToken, new UnregisterPushTokenRequest.UnregisterPushTokenListener() {
                @Override
                public void onError(ErrorResp error) {
                    LOG.debug("unregisterPushNotifications - failed");
                    error.setTag("eu.jaltador.heating.TAG_UNREGISTER_PUSH_TOKEN_FAILED");
                    eventBus.post(error);
                }

                @Override
                public void onSuccess(UnregisterPushTokenResp response) {
                    LOG.debug("unregisterPushNotifications");
                    // The sent flag for this cid is cleared before the success is posted, so
                    // subscribers already see the cleared state.
                    SharedPrefsHelper.setGcmTokenSent(context, cid, false);
                    eventBus.post(response);
                }
            });
        }
    }

    /**
     * The username goes to the reset request as given. Success and failure each take a fixed tag,
     * and there is no caller tag; the success handler posts the response without a null check.
     */
    public void forgotPassword(String username) {
        new ForgotPasswordRequest(context).requestPasswordReset(username, new ForgotPasswordRequest.ForgotPasswordListener() {
            @Override
            public void onError(ErrorResp error) {
                LOG.debug("onForgotPasswordRequestFailed()");
                if (error != null) {
                    error.setTag("eu.jaltador.heating.TAG_FORGOT_PASSWORD_FAILED");
                    eventBus.post(error);
                }
            }

            @Override
            public void onSuccess(ForgotPasswordResponse response) {
                LOG.debug("onForgotPasswordRequestSuccess()");
                response.setTag("eu.jaltador.heating.TAG_FORGOT_PASSWORD_SUCCESS");
                eventBus.post(response);
            }
        });
    }
}
