/*
 * Reads and writes the app's settings in the default shared preferences, with one getter or setter
 * per key. Each setter commits its change with apply(), which updates memory at once and writes to
 * disk in the background. Getters fall back to fixed defaults when a key is absent. The push
 * registration id is stored with the app version code, Android ID and a timestamp, and is handed
 * back only while the version and Android ID still match the current build and device. Zone and
 * house notification flags are kept as whole JSON maps that are read, changed and written back on
 * each update.
 */
package eu.jaltador.heating.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import eu.jaltador.heating.data.Controller;

import java.util.ArrayList;

public class SharedPrefsHelper {
	private static final Object LOCK = new Object();
	private static final eu.jaltador.heating.api.Logger LOG = eu.jaltador.heating.api.Logger.getLogger("SharedPrefsHelper");
	/**
	 * Default for the registration state, so a state that was never written reads back as null
	 * rather than an empty string.
	 */
	public static final String NO_STRING = null;

    public static SharedPreferences getPrefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static String getRegistrationState(Context context) {
        return getPrefs(context).getString("eu.jaltador.heating.PREF_REGISTRATION_STATE", NO_STRING);
	}

	public static void setGcmLastRegisterResult(Context context, int result) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("eu.jaltador.heating.PREF_GCM_LAST_REGISTER_RESULT", result);
		editor.apply();
	}

	public static void setTokenValidationTime(Context context, long value) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("eu.jaltador.heating.PREF_TOKEN_VALIDATION_TIME", value);
		editor.apply();
	}

	public static void setRegistrationStateData(Context context, Controller controller) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		// A null controller writes null, which SharedPreferences treats as removing the key;
		// getRegistrationStateData then returns null.
		String value =  (controller != null) ? Controller.toJson(controller) : null;
		editor.putString("eu.jaltador.heating.PREF_REGISTRATION_STATE_DATA", value);
		editor.apply();
	}

	public static void setRegistrationState(Context context, String value) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("eu.jaltador.heating.PREF_REGISTRATION_STATE", value);
		editor.apply();
	}

	public static void addZoneNotification(Context context, String cid, String zone, String info, boolean enabled) {
		// Read-modify-write: the stored map is loaded first so flags for other controllers and
		// zones survive; writing a fresh map would drop them.
		BoolKeyMap bkm = getZoneNotificationMap(context);
		bkm.setValue(cid, zone, info, enabled);
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("eu.jaltador.heating.PREF_ZONE_NOTIFICATION_MAP", bkm.toJson());
		editor.apply();
	}

	public static void addHouseNotification(Context context, String cid, String what, boolean yes) {
		// Same read-modify-write as addZoneNotification; this key string must stay identical to
		// the one getHouseNotificationMap reads.
		FlagStore hnm = getHouseNotificationMap(context);
		hnm.setFlag(cid, what, yes);
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("eu.jaltador.heaitng.PREF_HOUSE_NOTIFICATION_MAP", hnm.toJson());
		editor.apply();
	}

	public static void setGcmTokenSent(Context context, String cid, boolean state) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		// One flag per controller id, so the key is built by appending the cid; isGcmTokenSent
		// must build it with the same prefix.
		editor.putBoolean("eu.jaltador.heating.PREF_GCM_TOKEN_SENT_FOR_" + cid, state);
		editor.apply();
	}

	public static void setEmailNotificationsEnabled(Context context, boolean state) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		// This key must match the one isEmailNotificationsEnabled reads, which defaults to true
		// when nothing was stored.
		editor.putBoolean("eu.jaltador.heaitng.PRED_EMAIL_NOTIFICATIONS_ENABLED", state);
		editor.apply();
	}


    public static int getGcmErrorNotificationCount(Context context) {
		return getPrefs(context).getInt("eu.jaltador.heating.PREF_GCM_ERROR_NOTIFICATION_COUNT", 0);
	}

	public static void setGcmErrorNotificationCount(Context context, int value) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("eu.jaltador.heating.PREF_GCM_ERROR_NOTIFICATION_COUNT", value);
		editor.apply();
	}

	public static void setRegistrationStateMode(Context context, String value) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("eu.jaltador.heating.PREF_REGISTATION_STATE_MODE", value);
		editor.apply();
	}


	public static Controller getRegistrationStateData(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String json = prefs.getString("eu.jaltador.heating.PREF_REGISTRATION_STATE_DATA", null);
		// Treats both a missing value and an empty string as no data, so Controller.fromJson only
		// ever sees non-empty text.
		return (!TextUtils.isEmpty(json)) ? Controller.fromJson(json) : null;
	}

	public static void setLastZonesUpdate(Context context, String value) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("eu.jaltador.heating.PREF_LAST_ZONES_UPDATE", value);
		editor.apply();
	}

	public static BoolKeyMap getZoneNotificationMap(Context context) {
		// Passes null to BoolKeyMap.fromJson when nothing has been stored yet.
		return BoolKeyMap.fromJson(getPrefs(context).getString("eu.jaltador.heating.PREF_ZONE_NOTIFICATION_MAP", null));
	}


	public static String getRegistrationStateMode(Context context) {

        // With no stored mode, the ACTION_WIFI string is returned as the default.
        return getPrefs(context).getString("eu.jaltador.heating.PREF_REGISTATION_STATE_MODE", "eu.jaltador.heating.ACTION_WIFI");
	}

	public static void setSessionToken(Context context, String value) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("eu.jaltador.heating.PREF_SESSION_TOKEN", value);
		editor.apply();
	}

	public static FlagStore getHouseNotificationMap(Context context) {
		return FlagStore.fromJson(getPrefs(context).getString("eu.jaltador.heaitng.PREF_HOUSE_NOTIFICATION_MAP", null));
	}

	public static long getTokenValidationTime(Context context) {
		SharedPreferences prefs = getPrefs(context);
        return prefs.getLong("eu.jaltador.heating.PREF_TOKEN_VALIDATION_TIME", 0);
    }

	public static void setUserEmail(Context context, String value) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("eu.jaltador.heating.PREF_USER_EMAIL", value);
		editor.apply();
	}

	public static String getLastZonesUpdate(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// Returns an empty string rather than null when nothing is stored; the session token and
		// user email getters below behave the same way.
		return prefs.getString("eu.jaltador.heating.PREF_LAST_ZONES_UPDATE", "");
	}

	public static String getSessionToken(Context context) {
		SharedPreferences prefs = getPrefs(context);

		return prefs.getString("eu.jaltador.heating.PREF_SESSION_TOKEN", "");
	}

	public static String getUserEmail(Context context) {
		SharedPreferences prefs = getPrefs(context);
        return prefs.getString("eu.jaltador.heating.PREF_USER_EMAIL", "");
	}

	public static void clearGcmRegistration(Context context) {
		LOG.debug("clearGCMRegistration called");
		// Checked before the id is cleared; after setGcmRegistrationId(null) this would always be
		// false, and the per-controller flags would never be reset.
		boolean haveValid = !TextUtils.isEmpty(getGcmRegistrationId(context));
		setGcmRegistrationId(context, null);
		setGcmLastRegisterResult(context, 0);
		if (haveValid) {
			// Controllers are loaded only when a usable id existed, and each one's token-sent flag
			// is cleared so that the token is marked as not yet sent to any of them.
			DataTasks.loadControllers(context, new DataTasks.ControllerLoadListener() {
				@Override
				public void onControllers(ArrayList<Controller> controllers) {
					// A null list is ignored, which leaves the flags as they were.
					if (controllers != null) {
						for (Controller controller : controllers) {
							setGcmTokenSent(context, controller.getCID(), false);
						}
					}
				}
			});
		}
	}

	public static String getGcmRegistrationId(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String rid = prefs.getString("eu.jaltador.heating.PREF_GCM_REGISTRATION_ID", null);
		if (TextUtils.isEmpty(rid)) return null;
		// A missing version reads as Integer.MIN_VALUE, which will not equal a real version code,
		// so an id without a stored version is rejected.
		int rid_version = prefs.getInt("eu.jaltador.heating.PREF_GCM_REGISTRATION_ID_VERSION", Integer.MIN_VALUE);
		// An id saved by another app build is treated as absent; for example, after an update that
		// raises the version code, this returns null and callers see no id.
		if (rid_version != AppUtils.getAppVersionCode(context)) return null;
		String aid = AppUtils.getAndroidId(context);
		String rid_aid = prefs.getString("eu.jaltador.heating.PREF_GCM_REGISTRATION_ID_ANDROID_ID", null);
		// The Android ID check is skipped when the device reports none; otherwise an id stored
		// under a different Android ID is rejected.
		if (!TextUtils.isEmpty(aid) && !TextUtils.equals(rid_aid, aid)) return null;
		return rid;
	}

	public static boolean isEmailNotificationsEnabled(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean("eu.jaltador.heaitng.PRED_EMAIL_NOTIFICATIONS_ENABLED", true);
	}

	public static boolean isGcmTokenSent(Context context, String cid) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean("eu.jaltador.heating.PREF_GCM_TOKEN_SENT_FOR_" + cid, false);
	}

	public static void setGcmRegistrationId(Context context, String value) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing with a null or empty value stores version -1, a null Android ID and timestamp
		// 0; a real id records the current version code, Android ID and time.
		int rid_version = !TextUtils.isEmpty(value) ? AppUtils.getAppVersionCode(context) : -1;
		String android_id = !TextUtils.isEmpty(value) ? AppUtils.getAndroidId(context) : null;
		long last_register_ts = !TextUtils.isEmpty(value) ? System.currentTimeMillis() : 0;
		editor.putString("eu.jaltador.heating.PREF_GCM_REGISTRATION_ID", value);
        editor.putInt("eu.jaltador.heating.PREF_GCM_REGISTRATION_ID_VERSION", rid_version);
        editor.putString("eu.jaltador.heating.PREF_GCM_REGISTRATION_ID_ANDROID_ID", android_id);
        editor.putLong("eu.jaltador.heating.PREF_GCM_LAST_REGISTER_TIMESTAMP", last_register_ts);
		editor.apply();
	}

	public static int getTemperatureUnitId(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// The unit id defaults to 0, which TemperatureUtils treats as Celsius.
		return prefs.getInt("eu.jaltador.heating.PREF_TEMPERATURE_UNIT_ID", 0);
	}


}
