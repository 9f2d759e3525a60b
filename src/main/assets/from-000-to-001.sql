-- Schema version 1 of apheating.db, run by DatabaseHelper.onCreate (one statement per semicolon).
-- Id and key columns keep INTEGER affinity: DatabaseRepository binds String.valueOf(long) in its
-- lookups, which matches stored integers only under INTEGER affinity.
CREATE TABLE controllers (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    controller_cid TEXT,
    controller_hwid TEXT,
    controller_name TEXT,
    controller_permission_level TEXT
);

CREATE TABLE zones (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    zone_controller_id INTEGER,
    zone_name TEXT,
    zone_number TEXT,
    zone_parameters_id INTEGER
);

CREATE TABLE parameters (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    parameters_zone_controller_id INTEGER,
    zone_active TEXT,
    ru_software_version TEXT,
    ru_hardware_version TEXT,
    ru_serial_no_lsb TEXT,
    ru_serial_no_msb TEXT,
    operating_mode TEXT,
    room_temp TEXT,
    floor_temp TEXT,
    min_floor_temp TEXT,
    max_floor_temp TEXT,
    room_temp_setpoint TEXT,
    heating_status TEXT,
    battery_level TEXT,
    radio_link_quality TEXT,
    room_temp_calibration TEXT,
    global_eco_room_temp_setpoint TEXT,
    timer_eco_offset TEXT,
    eco_mode_status INTEGER,
    current_operating_mode TEXT,
    actual_room_temp_setpoint TEXT,
    room_humidity TEXT
);

CREATE TABLE system_parameters (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    system_controller_id TEXT,
    system_global_eco_active TEXT,
    system_cu_type TEXT,
    system_relay_one_mode TEXT,
    system_relay_one_status TEXT,
    system_relay_two_mode TEXT,
    system_relay_two_status TEXT,
    system_relay_three_mode TEXT,
    system_relay_three_status TEXT,
    system_outdoor_temp_relay_one_treshold TEXT,
    system_outdoor_temp_relay_two_treshold TEXT,
    system_outdoor_temp_relay_three_treshold TEXT,
    system_connection_interface TEXT,
    system_cu_timezone TEXT,
    system_automatic_dst TEXT
);

CREATE TABLE house_alarms (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    house_alarm_controller_id INTEGER,
    house_alarm_low_outdoor_temp TEXT,
    house_alarm_high_outdoor_temp TEXT
);

CREATE TABLE zone_alarms (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    zone_alarm_zone_number INTEGER,
    zone_alarm_controller_id INTEGER,
    zone_alarm_low_room_temp TEXT,
    zone_alarm_high_room_temp TEXT,
    zone_alarm_low_floor_temp TEXT,
    zone_alarm_high_floor_temp TEXT,
    zone_alarm_ru_low_battery TEXT,
    zone_alarm_ru_comm_failure TEXT,
    zone_alarm_trv_comm_failure TEXT,
    zone_alarm_low_room_humidity TEXT,
    zone_alarm_high_room_humidity TEXT
);

CREATE TABLE timers (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    timer_zone_or_relay_id INTEGER,
    timer_index TEXT,
    timer_start_time TEXT,
    timer_end_time TEXT,
    timer_weekday TEXT
);

CREATE TABLE relays (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    relay_cid TEXT,
    relay_index INTEGER,
    relay_name TEXT
);

CREATE TABLE users (
    _id INTEGER PRIMARY KEY,
    user_email TEXT,
    user_firstname TEXT,
    user_lastname TEXT
);
