/*
 * Receives push messages and turns each alarm payload into a user notification. onMessageReceived
 * hands the bundle to handleAlarmMessage, which checks the required keys, looks up the controller
 * by CID in the local database and applies the user's notification preferences. It then maps
 * MessageType to a WarningMessage type and to the bundle keys that carry its reading. buildDetail
 * formats the detail text used by most types, and the finished message goes to NotificationHelper.
 */
package eu.jaltador.heating.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;

import eu.jaltador.heating.api.Logger;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.WarningMessage;
import eu.jaltador.heating.database.DatabaseRepository;
import eu.jaltador.heating.util.BoolKeyMap;
import eu.jaltador.heating.util.FlagStore;
import eu.jaltador.heating.util.NotificationHelper;
import eu.jaltador.heating.util.SharedPrefsHelper;

/**
 * The preference checks read SharedPrefsHelper keyed by the stored user email, so the same message
 * can be shown or dropped depending on that email.
 */
public class GcmIntentService extends GcmListenerService {

	protected final Object lock = new Object();

    private Logger logger = Logger.getLogger(this);

	/**
	 * Builds the detail text from a first line that formats the MessageType key with its value,
	 * plus a second line for fieldName only when fieldName is non-empty and present in the bundle.
	 * For example, alarmPowerLow with Power set gives two lines, while a null fieldName, as for
	 * the system failure types, gives only the first.
	 */
	private String buildDetail(String messageType, String fieldName, Bundle data) {
		final StringBuilder detailBuilder = new StringBuilder(getString(R.string.text_key_x_value_y, "MessageType", messageType));
		// containsKey keeps out a second line for fields the sender omitted.
		if (!TextUtils.isEmpty(fieldName) && data.containsKey(fieldName)) {
			detailBuilder.append("\n");
			detailBuilder.append(getString(R.string.text_key_x_value_y, fieldName, data.getString(fieldName)));
		}
		return detailBuilder.toString();
	}

	/**
	 * Runs the whole alarm path for one bundle and returns early, without notifying, on missing
	 * keys, an unknown controller or a preference that turns the message off.
	 */
	private void handleAlarmMessage(Bundle data) {
		final String messageType = data.getString("MessageType");
		final String source = data.getString("Source");
		final String cid = data.getString("CID");
		final String appUuid = data.getString("appUuid");

		// MessageType, CID and appUuid are required. Source is optional, because its absence
		// selects the house-level preference below.
		if (TextUtils.isEmpty(messageType) || TextUtils.isEmpty(cid) || TextUtils.isEmpty(appUuid)) {
			logger.debug("handleAlarmMessage - Invalid message, got incorrect params, messageType: " + messageType + ", cid: " + cid + ", appUID: " + appUuid);
			return;
		}

		final DatabaseRepository repo = new DatabaseRepository(getApplicationContext());
		// The controller must already be stored locally under this CID; alarms for controllers the
		// app does not hold are dropped after a warning.
		final Controller controller = repo.loadControllerByCid(getApplicationContext(), cid);

		if (controller == null) {
			logger.warn("handleAlarmMessage: Controller with CID: " + cid + " appUID: " + appUuid + " not found!");
			logger.debug("MessageType : " + messageType + " cid : " + cid + " appUID: " + appUuid);
			return;
		}

		boolean displayMessage;

		// Which preference applies depends on Source: none means a controller-wide alarm, looked
		// up in the house map by CID and user email.
		if (TextUtils.isEmpty(source)) {
			final FlagStore fs = SharedPrefsHelper.getHouseNotificationMap(this);
			final String userEmail = SharedPrefsHelper.getUserEmail(this);

			displayMessage = fs.getFlag(controller.getCID(), userEmail);
		} else if (source.toLowerCase().contains("relay")) {
			displayMessage = true;
		} else {
			final BoolKeyMap zmap = SharedPrefsHelper.getZoneNotificationMap(this);
			final String userEmail = SharedPrefsHelper.getUserEmail(this);

            // Other sources are looked up per source, by CID, user email and the source string
            // itself.
            displayMessage = zmap.getValue(controller.getCID(), userEmail, source);
		}

		if (!displayMessage) {
			logger.debug("handleAlarmMessage - Message display is turned off by user, won't proceed");
			return;
		} else {
			logger.debug("handleAlarmMessage - Get a for messageType: " + messageType + ", cid: " + cid + ", appUID: " + appUuid + " for controller " + controller.getName());
		}

		// MessageType matching is exact and case-sensitive, and the expected names mix alarm and
		// Alarm prefixes, so each string must match exactly as written.
		final WarningMessage wm;
		if (TextUtils.equals(messageType, "relayStatusChanged")) {
			// Relay status changes carry empty detail text; the relay Source and its new Status
			// are passed instead.
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_RELAY_STATUS_CHANGED,
					"",
					data.getString("Source"),
					data.getString("Status")
			);
		} else if (TextUtils.equals(messageType, "alarmOutdoorTempLow")) {
			// Threshold alarms pass the detail from buildDetail plus the raw reading from the same
			// bundle key, for example OutdoorTemp for both outdoor temperature alarms.
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_LOW_OUTDOOR_TEMP,
					buildDetail(messageType, "OutdoorTemp", data),
					data.getString("OutdoorTemp")
			);
		} else if (TextUtils.equals(messageType, "alarmOutdoorTempHigh")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_HIGH_OUTDOOR_TEMP,
					buildDetail(messageType, "OutdoorTemp", data),
					data.getString("OutdoorTemp")
			);
		} else if (TextUtils.equals(messageType, "AlarmHeatingWaterTempLow")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_HEATING_WATER_TEMP_LOW,
					buildDetail(messageType, "HeatingWaterTemp", data),
					data.getString("HeatingWaterTemp")
			);
		} else if (TextUtils.equals(messageType, "AlarmHeatingWaterTempHigh")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_HEATING_WATER_TEMP_HIGH,
					buildDetail(messageType, "HeatingWaterTemp", data),
					data.getString("HeatingWaterTemp")
			);
		} else if (TextUtils.equals(messageType, "alarmHeatingRetWaterTempLow")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_HEATING_RET_WATER_TEMP_LOW,
					buildDetail(messageType, "HeatingRetWaterTemp", data),
					data.getString("HeatingRetWaterTemp")
			);
		} else if (TextUtils.equals(messageType, "alarmHeatingRetWaterTempHigh")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_HEATING_RET_WATER_TEMP_HIGH,
					buildDetail(messageType, "HeatingRetWaterTemp", data),
					data.getString("HeatingRetWaterTemp")
			);
		} else if (TextUtils.equals(messageType, "AlarmHeatingWaterFlowLow")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_HEATING_WATER_FLOW_LOW,
					buildDetail(messageType, "HeatingWaterFlow", data),
					data.getString("HeatingWaterFlow")
			);
		} else if (TextUtils.equals(messageType, "AlarmHeatingWaterFlowHigh")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_HEATING_WATER_FLOW_HIGH,
					buildDetail(messageType, "HeatingWaterFlow", data),
					data.getString("HeatingWaterFlow")
			);
		} else if (TextUtils.equals(messageType, "alarmPowerLow")) {
			// Power is the reading key shared by four power types, and both water pressure types
			// read RetWaterPressure.
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_POWER_LOW,
					buildDetail(messageType, "Power", data),
					data.getString("Power")
			);
		} else if (TextUtils.equals(messageType, "alarmPowerHigh")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_POWER_HIGH,
					buildDetail(messageType, "Power", data),
					data.getString("Power")
			);
		} else if (TextUtils.equals(messageType, "alarmLowHeatingPower")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_LOW_HEATING_POWER,
					buildDetail(messageType, "Power", data),
					data.getString("Power")
			);
		} else if (TextUtils.equals(messageType, "alarmHighHeatingPower")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_HIGH_HEATING_POWER,
					buildDetail(messageType, "Power", data),
					data.getString("Power")
			);
		} else if (TextUtils.equals(messageType, "alarmLowHeatingWaterPressure")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_LOW_HEATING_WATER_PRESSURE,
					buildDetail(messageType, "RetWaterPressure", data),
					data.getString("RetWaterPressure")
			);
		} else if (TextUtils.equals(messageType, "alarmHighHeatingWaterPressure")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_HIGH_HEATING_WATER_PRESSURE,
					buildDetail(messageType, "RetWaterPressure", data),
					data.getString("RetWaterPressure")
			);
		} else if (TextUtils.equals(messageType, "alarmRoomTempLow")) {
			// Zone-level readings use the five-argument form, which adds Source before the value
			// so the source of the alarm travels with the reading.
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_ROOM_TEMP_LOW,
					buildDetail(messageType, "RoomTemp", data),
					data.getString("Source"),
					data.getString("RoomTemp")
			);
		} else if (TextUtils.equals(messageType, "alarmRoomTempHigh")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_ROOM_TEMP_HIGH,
					buildDetail(messageType, "RoomTemp", data),
					data.getString("Source"),
					data.getString("RoomTemp")
			);
		} else if (TextUtils.equals(messageType, "alarmFloorTempLow")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_FLOOR_TEMP_LOW,
					buildDetail(messageType, "FloorTemp", data),
					data.getString("Source"),
					data.getString("FloorTemp")
			);
		} else if (TextUtils.equals(messageType, "alarmFloorTempHigh")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_FLOOR_TEMP_HIGH,
					buildDetail(messageType, "FloorTemp", data),
					data.getString("Source"),
					data.getString("FloorTemp")
			);
		} else if (TextUtils.equals(messageType, "alarmGenericSystemError")) {
			// Failure types with no reading pass a null fieldName, so the detail holds only the
			// MessageType line, and the value is null.
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_GENERIC_SYSTEM_ERROR,
					buildDetail(messageType, null, data),
					null
			);
		} else if (TextUtils.equals(messageType, "alarmPowerFailure")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_POWER_FAILURE,
					buildDetail(messageType, null, data),
					null
			);
		} else if (TextUtils.equals(messageType, "alarmWifiModuleFailure")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_WIFI_MODULE_FAILURE,
					buildDetail(messageType, null, data),
					null
			);
		} else if (TextUtils.equals(messageType, "alarmRadioCMUFailure")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_RADIO_CMU_FAILURE,
					buildDetail(messageType, null, data),
					null
			);
		} else if (TextUtils.equals(messageType, "alarmRULowBattery")) {
			// For these device alarms, Source serves as both the detail field and the value.
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_RU_LOW_BATTERY,
					buildDetail(messageType, "Source", data),
					data.getString("Source")
			);
		} else if (TextUtils.equals(messageType, "alarmRUCommFailure")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_RU_COMM_FAILURE,
					buildDetail(messageType, "Source", data),
					data.getString("Source")
			);
		} else if (TextUtils.equals(messageType, "alarmTRVCommFailure")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_TRV_COMM_FAILURE,
					buildDetail(messageType, "Source", data),
					data.getString("Source")
			);
		} else if (TextUtils.equals(messageType, "alarmRoomHumidityLow")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_ROOM_HUMIDITY_LOW,
					buildDetail(messageType, "RoomHumidity", data),
					data.getString("Source"),
					data.getString("RoomHumidity")
			);
		} else if (TextUtils.equals(messageType, "alarmRoomHumidityHigh")) {
			wm = new WarningMessage(controller.getId(), controller.getName(),
					WarningMessage.TYPE_WARNING_ROOM_HUMIDITY_HIGH,
					buildDetail(messageType, "RoomHumidity", data),
					data.getString("Source"),
					data.getString("RoomHumidity")
			);
		} else {
			// Any MessageType not listed above leaves wm null, and that null is still passed to
			// sendNotification.
			wm = null;
		}

        // Every message that passes the checks reaches this call with the application context.
        NotificationHelper.getInstance().sendNotification(getApplicationContext(), wm);
	}

	/**
	 * Called by the GCM library for each downstream message; it logs the sender and message id,
	 * then does all its work through handleAlarmMessage.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
        logger.debug("onMessageReceived: from  " + from);
        // getString yields null when message_id is absent, which affects only this log line.
        logger.debug("onMessageReceived: data  " + data.getString("message_id"));
		handleAlarmMessage(data);
	}
}
