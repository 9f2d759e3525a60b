/*
 * Stores and reads a heating system's controllers, zones, zone parameters, alarm limits, system
 * parameters, timers, relays and users in SQLite tables, using a shared DatabaseManager. Each
 * method opens the database and returns a default result if it gets null. Otherwise it works
 * inside try, logs and swallows any exception, and calls closeDatabase in finally. Save methods
 * choose insert or update from an object ID of -1 or from a lookup by a natural key such as
 * controller ID with zone number, or relay CID with index. Many methods call others while the
 * database is still open, so open and close calls nest.
 */
package eu.jaltador.heating.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import eu.jaltador.heating.api.Logger;

import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.HouseAlarmLimits;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.User;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.ZoneAlarmLimits;
import eu.jaltador.heating.data.ZoneTimer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no row data of its own, only a logger and the database helper, so every call reads or
 * writes the tables directly and nothing is cached between calls.
 */
public class DatabaseRepository {

    private final Logger logger = Logger.getLogger("DatabaseRepository");
    /**
     * Taken from DatabaseManager.getInstance in the constructor. All SQLiteDatabase access in this
     * class goes through its openDatabase and closeDatabase calls.
     */
    private final DatabaseManager dbHelper;

    public DatabaseRepository(Context context) {
        this.dbHelper = DatabaseManager.getInstance(context);
    }

    /**
     * It saves controller data into controller table and returns its ID,
     * when it returns -1 it had error
     */
    public long saveController(Controller controller, Context context) {
        // Stays -1 if the database is unavailable or an exception is thrown before an ID is
        // assigned, which is how callers tell the error case.
        long rowId = -1;

        SQLiteDatabase db = dbHelper.openDatabase();

        // closeDatabase is still called on this early exit, so each openDatabase call gets a
        // matching close whether or not a database came back.
        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("saveController: SQLiteDatabase == null!");
            return rowId;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("controller_cid", controller.getCID());
            values.put("controller_hwid", controller.getHwid());
            values.put("controller_name", controller.getName());
            values.put("controller_permission_level", controller.getPermissionLevel());

            // An ID of -1 marks a controller that was never stored and leads to an insert. Any
            // other ID is taken as the key of an existing row, and that row is updated.
            if (controller.getId() == -1) {
                // SQLiteDatabase.insert returns -1 on failure. In that case the controller keeps
                // -1 as its ID, and the house alarm row below is written with controller ID -1.
                rowId = db.insert("controllers", null, values);
                controller.setId(rowId);
                logger.debug("saveController insert: " + controller);
                // Each newly inserted controller gets a house alarm row with default limits, keyed
                // by the new row ID. This nested call opens and closes the database again while
                // this method still holds it open.
                saveHouseAlarmLimits(new HouseAlarmLimits(), rowId);
            } else {
                rowId = controller.getId();
                // The where clause is built by string concatenation from the numeric ID. The
                // returned rowId is the existing ID whether or not a row matched.
                db.update("controllers", values, "_id = " + controller.getId(), null);
                logger.debug("saveController update: " + controller);
            }
        } catch (Exception ex) {
            logger.error("saveController", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return rowId;
    }

    /**
     * It saves house alarm limits into database and returns the new ID
     * when a row was inserted, otherwise -1
     */
    public long saveHouseAlarmLimits(HouseAlarmLimits alarmLimits, long controllerId) {
        // Set only by the insert branch, so an update of an existing row also returns -1. A result
        // of -1 therefore does not by itself mean failure.
        long newId = -1;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("saveHouseAlarmLimits: SQLiteDatabase == null!");
            return newId;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("house_alarm_controller_id", controllerId);
            values.put("house_alarm_low_outdoor_temp", alarmLimits.getAlarmLowOutdoorTemp());
            values.put("house_alarm_high_outdoor_temp", alarmLimits.getAlarmHighOutdoorTemp());

            // Finds the alarm row by controller ID rather than by the object's own ID. Calling
            // this again for the same controller updates one row instead of adding another.
            Cursor c = db.query("house_alarms", null, "house_alarm_controller_id = ?",
                    new String[]{String.valueOf(controllerId)}, null, null, null);

            if (c != null) {
                // No row for this controller yet means insert. For example, the first call from
                // saveController with a new row ID of 5 creates the row for controller 5.
                if (c.getCount() <= 0) {
                    newId = db.insert("house_alarms", null, values);
                    alarmLimits.setId(newId);
                    logger.debug("saveHouseAlarmLimits insert: " + alarmLimits);
                } else {
                    if (c.moveToFirst()) {
                        // Copies the stored _id into the object so the update below targets that
                        // row. If several rows share the controller ID, only the first one
                        // returned is updated.
                        alarmLimits.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
                    }
                    db.update("house_alarms", values, "_id = " + alarmLimits.getId(), null);
                    logger.debug("saveHouseAlarmLimits update: " + alarmLimits);
                }
                c.close();
            }
        } catch (Exception ex) {
            logger.error("saveHouseAlamLimits", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return newId;
    }

    /**
     * It saves zone parameters into parameters table and returns its ID,
     * when it returns -1 it had error
     */
    public long saveZoneParameters(Parameters params, long controllerId) {
        long rowId = -1;

        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("saveZoneParameters: SQLiteDatabase == null!");
            return rowId;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("zone_active", params.getZoneActive());
            // Each parameters row records its controller ID. This lets deleteZoneParameters remove
            // every parameters row of a controller with one delete.
            values.put("parameters_zone_controller_id", controllerId );
            values.put("ru_software_version", params.getRUSoftwareVersion());
            values.put("ru_hardware_version", params.getRUHardwareVersion());
            values.put("ru_serial_no_lsb", params.getRUSerialNoLSB());
            values.put("ru_serial_no_msb", params.getRUSerialNoMSB());
            values.put("operating_mode", params.getOperatingMode());
            values.put("room_temp", params.getRoomTemp());
            values.put("floor_temp", params.getFloorTemp());
            values.put("min_floor_temp", params.getMinFloorTemp());
            values.put("max_floor_temp", params.getMaxFloorTemp());
            values.put("room_temp_setpoint", params.getRoomTempSetpoint());
            values.put("heating_status", params.getHeatingStatus());
            values.put("battery_level", params.getBatteryLevel());
            values.put("radio_link_quality", params.getRadioLinkQuality());
            values.put("room_temp_calibration", params.getRoomTempCalibration());
            values.put("global_eco_room_temp_setpoint", params.getGlobalEcoRoomTempSetpoint());
            // The timer_eco_offset column receives the value from getTimerEcoRoomTempSetpoint.
            // loadZoneParameters reads the same column back into the matching constructor
            // position.
            values.put("timer_eco_offset", params.getTimerEcoRoomTempSetpoint());
            values.put("eco_mode_status", params.getEcoModeStatus());
            values.put("current_operating_mode", params.getCurrentOperatingMode());
            values.put("actual_room_temp_setpoint", params.getActualRoomTempSetpoint());
            values.put("room_humidity", params.getRoomHumidity());

            // Uses the same ID rule as saveController: -1 inserts and records the new row ID in
            // params, any other ID updates that row. The ID is returned either way, and saveZone
            // stores it as the zone's link.
            if (params.getId() == -1) {
                rowId = db.insert("parameters", null, values);
                params.setId(rowId);
                logger.debug("saveZoneParameters insert: " + params);
            } else {
                rowId = params.getId();
                db.update("parameters", values, "_id = " + params.getId(), null);
                logger.debug("saveZoneParameters update: " + params);
            }
        } catch (Exception ex) {
            logger.error("saveZoneParameters", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return rowId;
    }

    /**
     * It saves system parameters into database and returns the new ID
     * when a row was inserted, otherwise -1
     */
    public long saveSystemParameters(SystemParameters systemParameters, long controllerId) {
        // Like saveHouseAlarmLimits, this returns the new ID only after an insert and -1 after an
        // update.
        long newId = -1;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("saveSystemParameters: SQLiteDatabase == null!");
            return newId;
        }
        try {
            ContentValues values = new ContentValues();
            // The controller ID is written as text, and the lookup below and
            // loadControllerSystemParameters both pass it as a string argument.
            values.put("system_controller_id", String.valueOf(controllerId));
            values.put("system_global_eco_active", systemParameters.getGlobalEcoActive());
            values.put("system_cu_type", systemParameters.getCuType());
            values.put("system_relay_one_mode", systemParameters.getOutputRelay1Mode());
            values.put("system_relay_one_status", systemParameters.getOutputRelay1Status());
            values.put("system_relay_two_mode", systemParameters.getOutputRelay2Mode());
            values.put("system_relay_two_status", systemParameters.getOutputRelay2Status());
            values.put("system_relay_three_mode", systemParameters.getOutputRelay3Mode());
            values.put("system_relay_three_status", systemParameters.getOutputRelay3Status());
            values.put("system_outdoor_temp_relay_one_treshold",
                    systemParameters.getOutdoorTempTreshholdRelay1TempMode());
            values.put("system_outdoor_temp_relay_two_treshold",
                    systemParameters.getOutdoorTempTreshholdRelay2TempMode());
            values.put("system_outdoor_temp_relay_three_treshold",
                    systemParameters.getOutdoorTempTreshholdRelay3TempMode());
            values.put("system_connection_interface", systemParameters.getUsedNetworkConnectionInterface());
            values.put("system_cu_timezone", systemParameters.getCuTimezone());
            values.put("system_automatic_dst", systemParameters.getAutomaticDaylightSavingsTime());

            // One system parameters row is kept per controller. The object's own ID is ignored on
            // input and replaced by the stored _id or the newly inserted one.
            Cursor c = db.query("system_parameters", null, "system_controller_id = ?",
                    new String[]{String.valueOf(controllerId)}, null, null, null);

            if (c != null) {
                if (c.getCount() <= 0) {
                    newId = db.insert("system_parameters", null, values);
                    systemParameters.setId(newId);
                    logger.debug("saveSystemParameters insert: " + systemParameters);
                } else {
                    if (c.moveToFirst()) {
                        systemParameters.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
                    }
                    db.update("system_parameters", values, "_id = " + systemParameters.getId(), null);
                    logger.debug("saveSystemParameters update: " + systemParameters);
                }
                c.close();
            }
        } catch (Exception ex) {
            logger.error("saveSystemParameters", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return newId;
    }

    /**
     * It saves user data into user table and returns its ID,
     * when it returns -1 it had error
     */
    public long saveUser(User user, Context context) {
        long rowId = -1;

        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("saveUser: SQLiteDatabase == null!");
            return rowId;
        }
        try {
            ContentValues values = new ContentValues();
            // The primary key comes from the user object instead of being generated. An insert
            // therefore uses the caller's ID, and the same ID later selects the row to update.
            values.put("_id", user.getId());
            values.put("user_email", user.getEmail());
            values.put("user_firstname", user.getFirstname());
            values.put("user_lastname", user.getLastname());
            // check if user exists

            Cursor cursor = db.rawQuery("SELECT * FROM users", null);
            ArrayList<Integer> idList = new ArrayList<>();

            // An empty table leaves idList empty, so the user is inserted.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    idList.add(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Matching an existing ID replaces that row's email and names with the values given
            // here.
            if (idList.contains(user.getId())) {
                db.update("users", values, "_id = " + user.getId(), null);
                rowId = user.getId();
                logger.debug("saveUser update: " + user);
            } else {
                // The return value here is the user's own ID, not the row ID returned by insert.
                // The result is the same in both branches.
                db.insert("users", null, values);
                logger.debug("saveUser insert: " + user);
                rowId = user.getId();
            }

        } catch (Exception ex) {
            logger.error("saveUser", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return rowId;
    }

    /**
     * It saves zone data into zone table and returns its ID,
     * when it returns -1 it had error
     */
    public long saveZone(Zone zone) {
        long rowId = -1;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("saveZone: SQLiteDatabase == null!");
            return rowId;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("zone_controller_id", zone.getControllerId());
            // A null or empty name is left out of the values, so updating such a zone keeps the
            // name already stored.
            if (!TextUtils.isEmpty(zone.getName())) {
                values.put("zone_name", zone.getName());
            }
            values.put("zone_number", zone.getZoneNumber());
            // save zone parameters
            long paramId = saveZoneParameters(zone.getParameters(), zone.getControllerId());
            values.put("zone_parameters_id", paramId);

            // Uses the same ID rule as saveController. The zone object receives the inserted row
            // ID, which later calls use to update that row.
            if (zone.getId() == -1) {
                rowId = db.insert("zones", null, values);
                zone.setId(rowId);
                logger.debug("saveZone insert: " + zone);
            } else {
                rowId = zone.getId();
                db.update("zones", values, "_id = " + zone.getId(), null);
                logger.debug("saveZone update: " + zone);
            }
        } catch (Exception ex) {
            logger.error("saveZone", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return rowId;
    }

    /**
     * It saves zone alarm limits into database and returns the new ID
     * when a row was inserted, otherwise -1
     */
    public long saveZoneAlarmLimits(ZoneAlarmLimits zoneAlarmLimits, int zoneNumber, long controllerId) {
        // Set only on insert. An update of an existing row returns -1.
        long newId = -1;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("saveZoneAlarmLimits: SQLiteDatabase == null!");
            return newId;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("zone_alarm_zone_number", zoneNumber);
            values.put("zone_alarm_controller_id", controllerId);
            values.put("zone_alarm_low_room_temp", zoneAlarmLimits.getAlarmLowRoomTemp());
            values.put("zone_alarm_high_room_temp", zoneAlarmLimits.getAlarmHighRoomTemp());
            values.put("zone_alarm_low_floor_temp", zoneAlarmLimits.getAlarmLowFloorTemp());
            values.put("zone_alarm_high_floor_temp", zoneAlarmLimits.getAlarmHighFloorTemp());
            values.put("zone_alarm_ru_low_battery", zoneAlarmLimits.getAlarmRuLowBattery());
            values.put("zone_alarm_ru_comm_failure", zoneAlarmLimits.getAlarmRuCommFailure());
            values.put("zone_alarm_trv_comm_failure", zoneAlarmLimits.getAlarmTrvCommFailure());
            values.put("zone_alarm_low_room_humidity", zoneAlarmLimits.getAlarmLowRoomHumidity());
            values.put("zone_alarm_high_room_humidity", zoneAlarmLimits.getAlarmHighRoomHumidity());

            // Zone alarm rows are keyed by the pair of controller ID and zone number. For example,
            // zone 3 of controller 7 always maps to the same single row.
            Cursor c = db.query("zone_alarms", null, "zone_alarm_controller_id = ? and zone_alarm_zone_number = ?",
                    new String[]{String.valueOf(controllerId), String.valueOf(zoneNumber)}, null, null, null);

            if (c != null) {
                if (c.getCount() <= 0) {
                    newId = db.insert("zone_alarms", null, values);
                    zoneAlarmLimits.setId(newId);
                    logger.debug("saveZoneAlarmLimits insert: " + zoneAlarmLimits);
                } else {
                    if (c.moveToFirst()) {
                        // Takes the first matching row's _id so the update below changes that row.
                        zoneAlarmLimits.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
                    }
                    db.update("zone_alarms", values, "_id = " + zoneAlarmLimits.getId(), null);
                    logger.debug("saveZoneAlarmLimits update: " + zoneAlarmLimits);
                }
                c.close();
            }
        } catch (Exception ex) {
            logger.error("saveZoneAlamLimits", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return newId;
    }

    /**
     * It saves timer data into timers table and returns its ID,
     * when it returns -1 it had error
     */
    public long saveTimer(ZoneTimer timer) {
        long rowId = -1;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("saveTimer: SQLiteDatabase == null!");
            return rowId;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("timer_zone_or_relay_id", timer.getZoneOrRelayId());
            values.put("timer_index", timer.getIndex());
            values.put("timer_start_time", timer.getStartTime());
            values.put("timer_end_time", timer.getEndTime());
            // The weekday selection is stored as JSON text. loadTimers parses this text and reads
            // the weekdays from its "weekdaysArray" key.
            values.put("timer_weekday", timer.toJsonString());

            // Uses the same ID rule as the other saves: -1 inserts and the timer receives the new
            // row ID, any other ID updates that row.
            if (timer.getId() == -1) {
                rowId = db.insert("timers", null, values);
                timer.setId(rowId);
                logger.debug("saveTimer insert: " + timer);
            } else {
                rowId = timer.getId();
                db.update("timers", values, "_id = " + timer.getId(), null);
                logger.debug("saveTimer update: " + timer);
            }
        } catch (Exception ex) {
            logger.error("saveTimer", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return rowId;
    }

    /**
     * It saves relay data into database and returns the new ID
     * when a row was inserted, otherwise -1
     */
    public long saveRelay(String relayName, String controllerCID, Relay relay) {
        // Set only on insert, so an update returns -1 even though relay.setId then holds the
        // existing row ID.
        long rowId = -1;

        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("saveRelay: SQLiteDatabase == null!");
            return rowId;
        }
        try {
            ContentValues values = new ContentValues();
            // Relays are keyed by the controller CID string and the relay index, not by the
            // numeric controller row ID used by the other tables.
            values.put("relay_cid", controllerCID);
            values.put("relay_index", relay.getIndex());
            values.put("relay_name", relayName);

            // Looks for the relay by CID and index. The relay's own ID is ignored on input and
            // replaced by the found or inserted row ID.
            Cursor c = db.query("relays", null, "relay_cid = ? and relay_index = ?",
                    new String[]{controllerCID, String.valueOf(relay.getIndex())}, null, null, null);

            if (c != null) {
                if (c.getCount() <= 0) {
                    rowId = db.insert("relays", null, values);
                    relay.setId(rowId);
                    logger.debug("saveRelays insert: " + relay);
                } else {
                    if (c.moveToFirst()) {
                        relay.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
                    }
                    db.update("relays", values, "_id = " + relay.getId(), null);
                    logger.debug("saveRelays update: " + relay);
                }
                c.close();
            }
        } catch (Exception ex) {
            logger.error("saveRelays", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return rowId;
    }

    /**
     * Builds a zone from its row and fills in the parameters and alarm limits through nested
     * loads. Returns null when the database is unavailable or no zone has that _id.
     */
    public Zone loadZoneById(Context context, long zoneId, long controllerId) {
        logger.debug("loadZoneById");
        Zone zone = null;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadZoneById: SQLiteDatabase == null!");
            return zone;
        }
        try {
            Cursor c = db.query("zones", null, "_id = ?",
                    new String[] {String.valueOf(zoneId)}, null, null, null);

            // Only the first row is read. Because the query filters on _id, at most one match is
            // expected.
            if (c != null && c.moveToFirst()) {
                zone = new Zone(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getLong(c.getColumnIndexOrThrow("zone_controller_id")),
                        c.getString(c.getColumnIndexOrThrow("zone_name")),
                        c.getString(c.getColumnIndexOrThrow("zone_number")),
                        loadZoneParameters(context, c.getLong(c.getColumnIndexOrThrow("zone_parameters_id"))),
                        loadZoneAlarmLimits(context, c.getInt(c.getColumnIndexOrThrow("zone_number")), controllerId)
                );
            } else {
                if (c != null) {
                    c.close();
                }
                zone = null;
            }
        } catch (Exception ex) {
            logger.error("loadZone", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return zone;
    }

    /**
     * Retrieves zone alarm limits from database by
     * controller ID and zone number
     */
    public ZoneAlarmLimits loadZoneAlarmLimits(Context context, int zoneNumber, long controllerId) {
        // Starts as an empty object, which is returned when the database is unavailable. When the
        // query finds no row, null is returned instead, so callers must handle both results.
        ZoneAlarmLimits alarmLimits = new ZoneAlarmLimits();
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadZonAlarmLimitsById: SQLiteDatabase == null!");
            return alarmLimits;
        }
        try {
            Cursor c = db.query("zone_alarms", null, "zone_alarm_controller_id = ? and zone_alarm_zone_number = ?",
                    new String[] {String.valueOf(controllerId), String.valueOf(zoneNumber)}, null, null, null);

            if (c != null ) {
                if (c.moveToFirst()) {
                    // Walks every matching row, and each one overwrites alarmLimits, so the last
                    // row returned wins if the key pair is duplicated.
                    while (!c.isAfterLast()) {
                        alarmLimits = new ZoneAlarmLimits(
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_zone_number")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_controller_id")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_low_room_temp")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_high_room_temp")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_low_floor_temp")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_high_floor_temp")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_ru_low_battery")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_ru_comm_failure")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_trv_comm_failure")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_low_room_humidity")),
                                c.getString(c.getColumnIndexOrThrow("zone_alarm_high_room_humidity")));
                        c.moveToNext();
                    }
                    c.close();
                } else {
                    // No alarm row for this controller and zone number gives null, which
                    // loadZoneById and loadZones then pass into the Zone.
                    alarmLimits = null;
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("loadZoneAlaramsById", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return alarmLimits;
    }

    /**
     * It returns arraylist of system parameters
     * where it lists CU timezone from all system parameters
     */
    public ArrayList<SystemParameters> loadCuTimeZones() {
        // Always returns a list, never null. The list is empty when the database is unavailable,
        // the table is empty, or an exception stops reading.
        ArrayList<SystemParameters> parameters = new ArrayList<>();
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadCuTimeZones: SQLiteDatabase == null!");
            return parameters;
        }
        try {
            // Reads every system parameters row with no filter, so the list holds one entry per
            // stored controller.
            Cursor c = db.query("system_parameters", null,
                    null, null,
                    null, null, null);

            // An empty table ends the method here. The finally block still calls closeDatabase
            // before the empty list is returned.
            if (c == null || !c.moveToFirst()) {
                return parameters;
            }

            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Only the controller ID, timezone and automatic DST columns are read. Other
                    // fields are left as this three-argument constructor sets them.
                    SystemParameters param = new SystemParameters(
                            c.getString(c.getColumnIndex("system_controller_id")),
                            c.getString(c.getColumnIndex("system_cu_timezone")),
                            c.getString(c.getColumnIndex("system_automatic_dst")));
                    parameters.add(param);
                    c.moveToNext();
                }
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("loadCuTimeZones", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return parameters;
    }

    /**
     * Returns every stored controller, or an empty list if none exist, the database is
     * unavailable, or an exception occurs.
     */
    public ArrayList<Controller> loadControllers(Context context) {
        ArrayList<Controller> controllers = new ArrayList<>();

        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadControllers: SQLiteDatabase == null!");
            return controllers;
        }

        try {
            Cursor c = db.query("controllers", null,
                    null, null,
                    null, null, null);

            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // The constructor takes the hardware ID before the CID, which is not the order
                    // saveController writes them. Keep the arguments in this order if the columns
                    // change.
                    Controller controller = new Controller(
                            c.getLong(c.getColumnIndexOrThrow("_id")),
                            c.getString(c.getColumnIndexOrThrow("controller_hwid")),
                            c.getString(c.getColumnIndexOrThrow("controller_cid")),
                            c.getString(c.getColumnIndexOrThrow("controller_name")),
                            c.getString(c.getColumnIndexOrThrow("controller_permission_level")));
                    controllers.add(controller);
                    c.moveToNext();
                }
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("loadControllers", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return controllers;
    }

    /**
     * Returns every zone of one controller, each with its parameters and alarm limits loaded by
     * nested calls that open and close the database again.
     */
    public ArrayList<Zone> loadZones(Context context, long controllerId) {
        ArrayList<Zone> zones = new ArrayList<>();

        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadZones: SQLiteDatabase == null!");
            return zones;
        }
        try {
            Cursor c = db.query("zones", null, "zone_controller_id = ?",
                    new String[]{String.valueOf(controllerId)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Zone zone = new Zone(
                            c.getLong(c.getColumnIndexOrThrow("_id")),
                            c.getLong(c.getColumnIndexOrThrow("zone_controller_id")),
                            c.getString(c.getColumnIndexOrThrow("zone_name")),
                            c.getString(c.getColumnIndexOrThrow("zone_number")),
                            loadZoneParameters(context, c.getInt(c.getColumnIndexOrThrow("zone_parameters_id"))),
                            loadZoneAlarmLimits(context, Integer.parseInt(c.getString(
                                    c.getColumnIndexOrThrow("zone_number"))), controllerId));
                    zones.add(zone);
                    c.moveToNext();
                }
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("loadZones", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return zones;
    }

    /**
     * Returns the timers linked to one zone or relay ID, or an empty list. Each timer's weekday
     * list is rebuilt from the stored JSON.
     */
    public ArrayList<ZoneTimer> loadTimers(String zoneOrRelayId) {
        logger.debug("loadZoneOrRelayTimers: " + zoneOrRelayId);
        ArrayList<ZoneTimer> timers = new ArrayList<>();

        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadTimers: SQLiteDatabase == null!");
            return timers;
        }
        try {
            // The ID is compared as a string, and the same column is read back below as a long for
            // the timer.
            Cursor c = db.query("timers", null, "timer_zone_or_relay_id = ?",
                    new String[] {zoneOrRelayId}, null, null, null);

            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    ZoneTimer timer = new ZoneTimer(
                            c.getLong(c.getColumnIndexOrThrow("_id")),
                            c.getString(c.getColumnIndexOrThrow("timer_index")),
                            c.getString(c.getColumnIndexOrThrow("timer_start_time")),
                            c.getString(c.getColumnIndexOrThrow("timer_end_time")),
                            c.getLong(c.getColumnIndexOrThrow("timer_zone_or_relay_id")));
                    // Each row's weekday column must hold a JSON object. Invalid text throws
                    // JSONException, which ends the loop, and the timers already collected are
                    // returned.
                    JSONObject timerWeekdayObject = new JSONObject(
                            c.getString(c.getColumnIndexOrThrow("timer_weekday")));
                    // optJSONArray returns null when the key is missing or does not hold an array.
                    JSONArray timerWeekDaysArray =timerWeekdayObject.optJSONArray("weekdaysArray");
                    ArrayList<String> weekdays = new ArrayList<>();
                    // Each entry is converted with optString, so non-string entries arrive as
                    // their string form. For example, the array ["MON","TUE"] gives a list of two
                    // weekdays.
                    for (int i = 0; i < timerWeekDaysArray.length(); i++) {
                        weekdays.add(timerWeekDaysArray.optString(i));
                    }
                    timer.setWeekday(weekdays);
                    timers.add(timer);
                    c.moveToNext();
                }
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("loadTimers", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return timers;
    }

    /**
     * Removes the zones of one controller and then all of that controller's parameters rows.
     * Returns true only if both deletes removed at least one row.
     */
    public boolean deleteControllerZones(long controllerId) {
        boolean isDeleted = false;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("deleteControllerZones: SQLiteDatabase == null!");
            return false;
        }
        try {
            // A controller ID of -1 means one that was never stored. Nothing is deleted and false
            // is returned.
            if (controllerId != -1) {
                int deletedRows = db.delete("zones", "zone_controller_id = ?",
                        new String[]{String.valueOf(controllerId)});

                // Parameters are deleted only after some zones were deleted. A controller with
                // zones but no parameters rows still loses its zones, but the result is false.
                if (deletedRows > 0) {
                    // Deletes by the controller ID column of the parameters table. This removes
                    // every parameters row of the controller, not only those linked from the zones
                    // just deleted.
                    if (deleteZoneParameters(controllerId)) {
                        isDeleted = true;
                    }
                }
                logger.debug("deleteControllerZones result: " + isDeleted);
            }
        } catch (Exception ex) {
            logger.error("deleteControllerZones", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return isDeleted;
    }

    /**
     * Delete controller and its connected zones and zone
     * parameters
     */
    public boolean deleteController(Context context, String controllerCID) {
        // True only when the controller row and its zones and parameters were all removed. A
        // controller with no zones is deleted, but the result stays false.
        boolean isDeleted = false;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("deleteController: SQLiteDatabase == null!");
            return isDeleted;
        }
        try {
            // The numeric row ID is found from the CID through a nested load that opens and closes
            // the database again.
            Controller controller = loadControllerByCid(context, controllerCID);
            if (controller != null && controller.getId() != -1) {
                // Only the controllers, zones and parameters tables are changed by this method and
                // deleteControllerZones. Alarm, system parameter, timer and relay rows are left in
                // place.
                int deletedRows = db.delete("controllers", "_id = ?",
                        new String[]{String.valueOf(controller.getId())});

                if (deletedRows > 0) {
                    if (deleteControllerZones(controller.getId())) {
                        isDeleted = true;
                    }
                }
                logger.debug("deleteController result: " + isDeleted);
            }
        } catch (Exception ex) {
            logger.error(( "deleteController"), ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return isDeleted;
    }

    /**
     * Retrieves single controller by its controller ID
     */
    public Controller loadControllerByCid(Context context, String controllerCid) {
        // Null is returned when the database is unavailable or no controller has this CID.
        Controller controller = null;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadControllerByCid: SQLiteDatabase == null!");
            return controller;
        }
        try {
            Cursor c = db.query("controllers", null, "controller_cid = ?",
                    new String[] {controllerCid}, null, null, null);

            // Only the first row is used, so if several controllers shared a CID the first one
            // returned by the query wins.
            if (c != null && c.moveToFirst()) {
                controller = new Controller(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("controller_hwid")),
                        c.getString(c.getColumnIndexOrThrow("controller_cid")),
                        c.getString(c.getColumnIndexOrThrow("controller_name")),
                        c.getString(c.getColumnIndexOrThrow("controller_permission_level")));
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("loadControllerByCid", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return controller;
    }

    /**
     * Retrieves single zone parameters by their ID
     */
    public Parameters loadZoneParameters(Context context, long parametersId) {
        // Starts as an empty Parameters object and is never null. The empty object is returned
        // when the database is unavailable, no row matches, or reading fails before assignment.
        Parameters parameters = new Parameters();
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadZoneParametersById: SQLiteDatabase == null!");
            return parameters;
        }
        try {
            Cursor c = db.query("parameters", null, "_id = ?",
                    new String[] {String.valueOf(parametersId)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                // The query filters on _id, so normally one row is read. If there were several,
                // each would overwrite the last.
                while (!c.isAfterLast()) {
                    parameters = new Parameters(
                            c.getLong(c.getColumnIndexOrThrow("_id")),
                            c.getLong(c.getColumnIndexOrThrow("parameters_zone_controller_id")),
                            c.getString(c.getColumnIndexOrThrow("zone_active")),
                            c.getString(c.getColumnIndexOrThrow("ru_software_version")),
                            c.getString(c.getColumnIndexOrThrow("ru_hardware_version")),
                            c.getString(c.getColumnIndexOrThrow("ru_serial_no_lsb")),
                            c.getString(c.getColumnIndexOrThrow("ru_serial_no_msb")),
                            c.getString(c.getColumnIndexOrThrow("operating_mode")),
                            c.getString(c.getColumnIndexOrThrow("room_temp")),
                            c.getString(c.getColumnIndexOrThrow("floor_temp")),
                            c.getString(c.getColumnIndexOrThrow("min_floor_temp")),
                            c.getString(c.getColumnIndexOrThrow("max_floor_temp")),
                            c.getString(c.getColumnIndexOrThrow("room_temp_setpoint")),
                            c.getString(c.getColumnIndexOrThrow("heating_status")),
                            c.getString(c.getColumnIndexOrThrow("battery_level")),
                            c.getString(c.getColumnIndexOrThrow("radio_link_quality")),
                            c.getString(c.getColumnIndexOrThrow("room_temp_calibration")),
                            c.getInt(c.getColumnIndexOrThrow("eco_mode_status")),
                            c.getString(c.getColumnIndexOrThrow("global_eco_room_temp_setpoint")),
                            c.getString(c.getColumnIndexOrThrow("timer_eco_offset")),
                            c.getString(c.getColumnIndexOrThrow("current_operating_mode")),
                            c.getString(c.getColumnIndexOrThrow("actual_room_temp_setpoint")),
                            c.getString(c.getColumnIndexOrThrow("room_humidity")));
                    c.moveToNext();
                }
                c.close();
            } else {
                if (c != null) {
                    logger.debug("loadZoneParameters: No entries");
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("loadZoneParameters", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return parameters;
    }

    /**
     * Retrieves single user by its email address
     */
    public User loadUserByEmail(String userEmail) {
        // Null is returned when the database is unavailable or no user has this email.
        User user = null;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadUserByEmail: SQLiteDatabase == null!");
            return user;
        }
        try {
            // String.valueOf turns a null email into the text "null", so a null argument searches
            // for that text instead of throwing.
            Cursor c = db.query("users", null, "user_email = ?",
                    new String[] {String.valueOf(userEmail)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                user = new User();
                // The ID is read as an int, and deleteUserByEmail relies on it being something
                // other than -1 for a found row.
                user.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
                user.setEmail(c.getString(c.getColumnIndexOrThrow("user_email")));
                user.setFirstname(c.getString(c.getColumnIndexOrThrow("user_firstname")));
                user.setLastname(c.getString(c.getColumnIndexOrThrow("user_lastname")));
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("userLoadedByEmail", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return user;
    }

    /**
     * Deletes single timer based on its ID
     */
    public void deleteTimer(long timerId) {
        // Returns nothing. A timer ID with no row simply deletes nothing, and errors are only
        // logged.
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("deleteTimer: SQLiteDatabase == null!");
            return;
        }
        try {
            db.delete("timers", "_id = ?",
                    new String[] {String.valueOf(timerId)});
        } catch (Exception ex) {
            logger.error("deleteTimer", ex);
        } finally {
            dbHelper.closeDatabase();
        }
    }

    /**
     * Delete zone and its zone parameters
     */
    public boolean deleteZone(Context context, long zoneId, long controllerId) {
        // True only when both the zone row and the parameters row it links to were deleted. The
        // zone's alarm limits row is not touched.
        boolean isDeleted = false;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("deleteZone: SQLiteDatabase == null!");
            return isDeleted;
        }
        try {
            // The zone is loaded first, with its parameters, through nested calls. This gives both
            // the zone's own ID and the ID of its linked parameters row.
            Zone zone = loadZoneById(context, zoneId, controllerId);
            if (zone != null && zone.getId() != -1) {
                int deletedRows = db.delete("zones", "_id = ?",
                        new String[] {String.valueOf(zone.getId())});

                // The parameters row is deleted only after the zone row is gone. If its delete
                // finds no row, the zone stays deleted but the result is false.
                if (deletedRows > 0) {
                    // The zone's own parameters row, by its _id.
                    if (db.delete("parameters", "_id = ?",
                            new String[] {String.valueOf(zone.getParameters().getId())}) > 0) {
                        isDeleted = true;
                    }
                }
                logger.debug("deleteZone result: " + isDeleted);
            }
        } catch (Exception ex) {
            logger.error("deleteZone", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return isDeleted;
    }

    /**
     * Retrieves house alarm limits for controller
     * by its ID
     */
    public HouseAlarmLimits loadHouseAlarmLimitsByControllerId(Context context, long controllerId) {
        // Starts as an empty object and is returned unchanged when the database is unavailable or
        // the controller has no house alarm row, so callers never receive null from that case.
        HouseAlarmLimits alarmLimits = new HouseAlarmLimits();
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadHouseAlarmLimitsByControllerId: SQLiteDatabase == null!");
            return alarmLimits;
        }
        try {
            Cursor c = db.query("house_alarms", null, "house_alarm_controller_id = ?",
                    new String[] {String.valueOf(controllerId)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                // Only the low and high outdoor temperature limits are read from the first
                // matching row. The row ID and controller ID are not set on the result.
                alarmLimits = new HouseAlarmLimits(
                        c.getString(c.getColumnIndexOrThrow("house_alarm_low_outdoor_temp")),
                        c.getString(c.getColumnIndexOrThrow("house_alarm_high_outdoor_temp")));
            } else {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("loadHouseAlarmLimitsByControllerId", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return alarmLimits;
    }

    /**
     * Retrieves system parameters of a controller
     */
    public SystemParameters loadControllerSystemParameters(long controllerId) {
        // Null is returned when the database is unavailable or the controller has no system
        // parameters row. This differs from the empty-object defaults of the other parameter
        // loaders.
        SystemParameters systemParameters = null;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("loadControllerSystemParameters: SQLiteDatabase == null!");
            return systemParameters;
        }
        try {
            Cursor c = db.query("system_parameters", null, "system_controller_id = ?",
                    new String[] {String.valueOf(controllerId)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                // Reads the eco flag, the three relay modes and statuses, and the three outdoor
                // temperature thresholds. The timezone and DST columns are read only by
                // loadCuTimeZones.
                systemParameters = new SystemParameters(
                        c.getString(c.getColumnIndexOrThrow("system_global_eco_active")),
                        c.getString(c.getColumnIndex("system_relay_one_mode")),
                        c.getString(c.getColumnIndexOrThrow("system_relay_two_mode")),
                        c.getString(c.getColumnIndexOrThrow("system_relay_three_mode")),
                        c.getString(c.getColumnIndexOrThrow("system_relay_one_status")),
                        c.getString(c.getColumnIndexOrThrow("system_relay_two_status")),
                        c.getString(c.getColumnIndexOrThrow("system_relay_three_status")),
                        c.getString(c.getColumnIndexOrThrow("system_outdoor_temp_relay_one_treshold")),
                        c.getString(c.getColumnIndexOrThrow("system_outdoor_temp_relay_two_treshold")),
                        c.getString(c.getColumnIndexOrThrow("system_outdoor_temp_relay_three_treshold")));
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            logger.error("loadControllerSystemParameters", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return systemParameters;
    }

    public boolean deleteUserByEmail(String emailAddress) {
        // True only if a user with this email was found and its row was deleted.
        boolean isDeleted = false;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("deleteUserByEmail: SQLiteDatabase == null!");
            return isDeleted;
        }
        try {
            // The email is resolved to a row ID through a nested load, which opens and closes the
            // database again inside this method's open.
            User user = loadUserByEmail(emailAddress);
            // No matching email, or an ID of -1, skips the delete and leaves the result false.
            if (user != null && user.getId() != -1) {
                int deletedRows = db.delete("users", "_id = ?",
                        new String[]{String.valueOf(user.getId())});

                if (deletedRows > 0 ) {
                    isDeleted = true;
                }
                logger.debug("deleteUserByEmail result: " + isDeleted);
            }
        } catch (Exception ex) {
            logger.error("deleteUserByEmail", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return isDeleted;
    }

    /**
     * The argument is a controller ID, matched against parameters_zone_controller_id, so every
     * parameters row of that controller is removed at once. It is used only by
     * deleteControllerZones.
     */
    private boolean deleteZoneParameters(long id) {
        boolean isDeleted = false;
        SQLiteDatabase db = dbHelper.openDatabase();

        if (db == null) {
            dbHelper.closeDatabase();
            logger.warn("deleteZoneParameters: SQLiteDatabase == null!");
            return isDeleted;
        }
        try {
            // -1 is treated as an unsaved controller, so no rows are deleted and false is
            // returned.
            if (id != -1) {
                int deletedRows = db.delete("parameters", "parameters_zone_controller_id = ?",
                        new String[] {String.valueOf(id)});

                // Any positive count counts as success. For example, removing the three parameters
                // rows of a three-zone controller returns true.
                if(deletedRows > 0) {
                    isDeleted = true;
                }
                logger.debug("deleteParameters result: " + isDeleted);
            }
        } catch (Exception ex) {
            logger.error("deleteParameters", ex);
        } finally {
            dbHelper.closeDatabase();
        }
        return isDeleted;
    }

}
