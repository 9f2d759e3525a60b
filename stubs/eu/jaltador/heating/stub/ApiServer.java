/*
 * Routes each HTTP request through dispatch, then route, then controllerRoute, then zoneRoute, by
 * method and path segment count, and turns a thrown ApiError into its status and error body; any
 * other RuntimeException becomes a 400 with code 4. Requests are routed while holding the server's
 * own lock, and the test accessors are synchronized on the same object, so tests and HTTP calls
 * see one consistent state. Pairing and writes of parameters, limits and timers call update, which
 * recomputes setpoints, heating and relay status and raises an alarm once each time a limit is
 * crossed. Setters check every key before storing any, so a rejected request leaves the state
 * unchanged.
 */
package eu.jaltador.heating.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A plain stand-in for the heating cloud API, kept in memory, for runs and tests. It serves on
 * 127.0.0.1 every path and method the app's request classes (eu.jaltador.heating.api and
 * eu.jaltador.heating.network.api) send, reads the session token from the X-Session-Token header,
 * and answers 200 with a JSON object computed from what was sent before (accounts, sessions,
 * controllers paired by HWID, zones and their parameters, relays, timers, eco schedules, alarm
 * limits, alarms, users and invitations, push tokens). Errors are 4xx with
 * {code, message, errors:[{code, message, field}]}, the shape ErrorResp parses.
 */
public class ApiServer {

    public static final String SESSION_HEADER = "X-Session-Token";

    /** Error codes: the app acts on 2 (controller not paired), 5 (pairing failed), 2019, 2026. */
    public static final int ERR_UNAUTHORIZED = 1;
    public static final int ERR_CONTROLLER_NOT_PAIRED = 2;
    public static final int ERR_NOT_FOUND = 3;
    public static final int ERR_VALIDATION = 4;
    public static final int ERR_PAIRING_FAILED = 5;
    public static final int ERR_FORBIDDEN = 6;
    public static final int ERR_EMAIL_TAKEN = 2001;
    public static final int ERR_INVALID_PASSWORD = 2019;
    public static final int ERR_USER_NOT_REGISTERED = 2026;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int ZONES_PER_CONTROLLER = 3;
    private static final List<String> ZONE_WRITABLE = Arrays.asList("RoomTempSetpoint", "OperatingMode",
            "RoomTempCalibration", "TimerEcoRoomTempSetpoint", "GlobalEcoRoomTempSetpoint", "MinFloorTemp", "MaxFloorTemp");
    private static final List<String> ZONE_LIMIT_KEYS = Arrays.asList("AlarmLowRoomTemp", "AlarmHighRoomTemp",
            "AlarmLowFloorTemp", "AlarmHighFloorTemp", "AlarmRuLowBattery", "AlarmRuCommFailure", "AlarmTrvCommFailure",
            "AlarmLowRoomHumidity", "AlarmHighRoomHumidity");
    private static final List<String> HOUSE_LIMIT_KEYS = Arrays.asList("AlarmLowOutdoorTemp", "AlarmHighOutdoorTemp",
            "AlarmSystemError");
    private static final List<String> OPERATING_MODES = Arrays.asList("normal", "timer_eco", "min");
    private static final List<String> RELAY_MODES = Arrays.asList("off", "on", "temp_mode", "timer");

    /** A user account. */
    public static class Account {
        final int id;
        String email;
        String password;
        String firstname;
        String lastname;
        String socialKey;
        boolean notificationEmails = true;
        int passwordResetRequests;
        final Map<String, String> permissions = new LinkedHashMap<>();
        final Set<Integer> readAlarms = new HashSet<>();

        Account(int id, String email, String password, String firstname, String lastname) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.firstname = firstname;
            this.lastname = lastname;
        }

        public int getId() { return id; }
        public String getEmail() { return email; }
        public String getPassword() { return password; }
        public String getFirstname() { return firstname; }
        public String getLastname() { return lastname; }
        public boolean isNotificationEmails() { return notificationEmails; }
        public int getPasswordResetRequests() { return passwordResetRequests; }
        /** CID to permission level ("admin" or "user") of the controllers this account reaches. */
        public Map<String, String> getPermissions() { return permissions; }
    }

    /** A zone of a controller. */
    public static class Zone {
        final String number;
        String name;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> limits = new LinkedHashMap<>();

        Zone(String number) {
            this.number = number;
        }

        public String getNumber() { return number; }
        public String getName() { return name; }
        public Map<String, String> getParameters() { return params; }
        public Map<String, String> getAlarmLimits() { return limits; }
    }

    /** A paired controller. */
    public static class Controller {
        final String cid;
        final String hwid;
        String name;
        final Map<String, Zone> zones = new LinkedHashMap<>();
        final Map<String, String> system = new LinkedHashMap<>();
        final String[] relayNames = new String[4];
        final Map<String, Map<String, JsonObject>> timers = new LinkedHashMap<>();
        final Map<String, JsonObject> ecoSchedules = new LinkedHashMap<>();
        final Map<String, String> houseLimits = new LinkedHashMap<>();
        final Map<String, String> pushTokens = new LinkedHashMap<>();
        final Set<String> activeConditions = new HashSet<>();
        int nextTimer = 1;
        int nextSlot = 1;

        Controller(String cid, String hwid) {
            this.cid = cid;
            this.hwid = hwid;
        }

        public String getCid() { return cid; }
        public String getHwid() { return hwid; }
        public String getName() { return name; }
        public Map<String, Zone> getZones() { return zones; }
        public Map<String, String> getSystemParameters() { return system; }
        public String getRelayName(int index) { return relayNames[index]; }
        /** Timers by zone or relay id ("1".."3", relays "101".."103"), then by Index. */
        public Map<String, Map<String, JsonObject>> getTimers() { return timers; }
        /** Global eco schedules by Slot, each {Time, Repeat, Action}. */
        public Map<String, JsonObject> getEcoSchedules() { return ecoSchedules; }
        public Map<String, String> getHouseAlarmLimits() { return houseLimits; }
        /** Push token to its type. */
        public Map<String, String> getPushTokens() { return pushTokens; }
    }

    /** An alarm raised on a controller. */
    public static class Alarm {
        final int id;
        final String cid;
        final int zone;
        final String key;
        final String value;
        final String text;
        final String createdAt;

        Alarm(int id, String cid, int zone, String key, String value, String text, String createdAt) {
            this.id = id;
            this.cid = cid;
            this.zone = zone;
            this.key = key;
            this.value = value;
            this.text = text;
            this.createdAt = createdAt;
        }

        public int getId() { return id; }
        public String getCid() { return cid; }
        public int getZone() { return zone; }
        public String getKey() { return key; }
        public String getValue() { return value; }
        public String getText() { return text; }
    }

    /** An error answer; thrown by the handlers and written by dispatch. */
    static class ApiError extends Exception {
        final int status;
        final int code;
        final String field;

        ApiError(int status, int code, String message, String field) {
            super(message);
            this.status = status;
            this.code = code;
            this.field = field;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new LinkedHashMap<>();
    private final Map<String, Controller> controllers = new LinkedHashMap<>();
    private final List<Alarm> alarms = new ArrayList<>();
    /** Invitation code to {CID, invited e-mail}. */
    private final Map<String, String[]> invitations = new LinkedHashMap<>();
    private int nextAccountId = 1;
    private int nextControllerNumber = 1001;
    private int nextAlarmId = 1;
    /** When not 0, every request is answered with this status and no body. */
    public volatile int bareStatus;

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
    }

    /** Starts the server on 127.0.0.1 at the given port (0 picks a free one). */
    public static ApiServer start(int port) throws IOException {
        ApiServer apiServer = new ApiServer(port);
        apiServer.server.start();
        return apiServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL to put into AppConfig.apiBaseUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- accessors for tests

    /** Creates an account directly (as registration would) and returns it. */
    public synchronized Account createAccount(String email, String password, String firstname, String lastname) {
        Account account = new Account(nextAccountId++, email, password, firstname, lastname);
        accounts.put(email.toLowerCase(Locale.US), account);
        return account;
    }

    /** Logs an account in directly and returns its new session token. */
    public synchronized String createSession(String email) {
        Account account = findAccount(email);
        if (account == null) {
            throw new IllegalArgumentException("No account " + email);
        }
        return newSession(account);
    }

    /** Pairs a HWID to an account directly (as POST /controllers would) and returns the new CID. */
    public synchronized String pairController(String email, String hwid) {
        Account account = findAccount(email);
        if (account == null) {
            throw new IllegalArgumentException("No account " + email);
        }
        try {
            return pair(account, hwid).cid;
        } catch (ApiError e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public synchronized Account findAccount(String email) {
        return email == null ? null : accounts.get(email.toLowerCase(Locale.US));
    }

    public synchronized Controller findController(String cid) {
        return controllers.get(cid);
    }

    public synchronized Controller findControllerByHwid(String hwid) {
        for (Controller controller : controllers.values()) {
            if (controller.hwid.equals(hwid)) {
                return controller;
            }
        }
        return null;
    }

    public synchronized boolean isSessionValid(String token) {
        return sessions.containsKey(token);
    }

    /** The last invitation code made for this controller and e-mail, or null. */
    public synchronized String getInvitationCode(String cid, String email) {
        String code = null;
        for (Map.Entry<String, String[]> e : invitations.entrySet()) {
            if (e.getValue()[0].equals(cid) && e.getValue()[1].equalsIgnoreCase(email)) {
                code = e.getKey();
            }
        }
        return code;
    }

    public synchronized List<Alarm> getAlarms(String cid) {
        List<Alarm> result = new ArrayList<>();
        for (Alarm alarm : alarms) {
            if (alarm.cid.equals(cid)) {
                result.add(alarm);
            }
        }
        return result;
    }

    /** Unread alarms of the controllers the account reaches, as GET /alarms counts them. */
    public synchronized int getUnreadAlarmCount(String email) {
        return unreadCount(findAccount(email));
    }

    /** Raises a controller-wide alarm (zone 0) of the given key, e.g. "AlarmSystemError". */
    public synchronized int raiseAlarm(String cid, String type) {
        return raiseAlarm(cid, 0, type);
    }

    /** Raises an alarm of the given key on a zone (0 = the whole house); returns its id. */
    public synchronized int raiseAlarm(String cid, int zone, String type) {
        Controller c = controllers.get(cid);
        if (c == null) {
            throw new IllegalArgumentException("No controller " + cid);
        }
        return addAlarm(c, zone, type).id;
    }

    /** Changes a value the device measures (e.g. RoomTemp), as the controller would report it. */
    public synchronized void setZoneParameter(String cid, String zone, String key, String value) {
        Controller c = controllers.get(cid);
        c.zones.get(zone).params.put(key, value);
        update(c);
    }

    /** Changes a system value the device measures (e.g. OutdoorTemp). */
    public synchronized void setSystemParameter(String cid, String key, String value) {
        Controller c = controllers.get(cid);
        c.system.put(key, value);
        update(c);
    }

    // ---------------------------------------------------------------- dispatch

    private void dispatch(HttpExchange exchange) throws IOException {
        if (bareStatus != 0) {
            exchange.sendResponseHeaders(bareStatus, -1);
            exchange.close();
            return;
        }
        int status = 200;
        JsonObject answer;
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.US);
            String path = exchange.getRequestURI().getPath();
            JsonObject body = readBody(exchange.getRequestBody());
            String token = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
            synchronized (this) {
                answer = route(method, path.split("/"), body, token);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = error(e.code, e.getMessage(), e.field);
        } catch (RuntimeException e) {
            status = 400;
            answer = error(ERR_VALIDATION, "Bad request: " + e, null);
        }
        byte[] bytes = answer.toString().getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        String text = new String(bytes.toByteArray(), UTF8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        // Parsed as JSON whatever the Content-Type says.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject error(int code, String message, String field) {
        JsonObject item = new JsonObject();
        item.addProperty("code", code);
        item.addProperty("message", message);
        item.addProperty("field", field);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        result.add("errors", errors);
        return result;
    }

    /** Path segments: p[0] is "" (the leading slash). */
    private JsonObject route(String m, String[] p, JsonObject body, String token) throws ApiError {
        int n = p.length;
        String first = n > 1 ? p[1] : "";
        if (first.equals("auth") && m.equals("POST")) {
            if (n == 2) {
                return login(body);
            }
            if (n == 3) {
                return socialLogin(p[2], body);
            }
            if (n == 4 && p[3].equals("register")) {
                return socialRegister(p[2], body);
            }
        }
        if (first.equals("users") && n == 2 && m.equals("POST")) {
            return register(body);
        }
        if (first.equals("password") && n == 3 && p[2].equals("email") && m.equals("POST")) {
            return forgotPassword(body);
        }
        Account account = sessions.get(token == null ? "" : token);
        if (account == null) {
            throw new ApiError(401, ERR_UNAUTHORIZED, "Invalid or missing session token", SESSION_HEADER);
        }
        if (first.equals("users") && n >= 3 && p[2].equals("me")) {
            if (n == 3 && m.equals("GET")) {
                return currentUser(account);
            }
            if (n == 3 && m.equals("DELETE")) {
                return deleteUser(account, body);
            }
            if (n == 4 && p[3].equals("notification-emails") && m.equals("PUT")) {
                account.notificationEmails = bool(body, "notification_emails");
                return new JsonObject();
            }
        }
        if (first.equals("alarms")) {
            if (n == 2 && m.equals("GET")) {
                return alarmList(account);
            }
            if (n == 3 && p[2].equals("read") && m.equals("PUT")) {
                return markRead(account, body);
            }
        }
        if (first.equals("controllers")) {
            if (n == 2 && m.equals("GET")) {
                JsonArray list = new JsonArray();
                for (String cid : account.permissions.keySet()) {
                    list.add(controllerJson(controllers.get(cid), account));
                }
                JsonObject result = new JsonObject();
                result.add("controllers", list);
                return result;
            }
            if (n == 2 && m.equals("POST")) {
                JsonObject result = new JsonObject();
                result.addProperty("CID", pair(account, str(body, "HWID")).cid);
                return result;
            }
            if (n == 3 && p[2].equals("join") && m.equals("POST")) {
                return join(account, str(body, "invitation_code"));
            }
            if (n >= 3) {
                return controllerRoute(m, p, body, account, controllerFor(account, p[2]));
            }
        }
        throw new ApiError(404, ERR_NOT_FOUND, "No endpoint " + m + " " + String.join("/", p), null);
    }

    private JsonObject controllerRoute(String m, String[] p, JsonObject body, Account account, Controller c) throws ApiError {
        int n = p.length;
        String part = n > 3 ? p[3] : "";
        if (n == 3 && m.equals("DELETE")) {
            requireAdmin(account, c);
            unpair(c);
            return new JsonObject();
        }
        if (n == 3 && m.equals("PUT")) {
            return renameControllerAndZones(account, c, body);
        }
        if (part.equals("invite") && n == 4 && m.equals("POST")) {
            requireAdmin(account, c);
            String email = str(body, "email");
            if (email == null || !email.contains("@")) {
                throw new ApiError(422, ERR_VALIDATION, "A valid e-mail is required", "email");
            }
            invitations.put(UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US),
                    new String[]{c.cid, email});
            return new JsonObject();
        }
        if (part.equals("users") && n == 5 && m.equals("DELETE")) {
            Account removed = null;
            for (Account a : accounts.values()) {
                if (String.valueOf(a.id).equals(p[4]) && a.permissions.containsKey(c.cid)) {
                    removed = a;
                }
            }
            if (removed == null) {
                throw new ApiError(404, ERR_NOT_FOUND, "No user " + p[4] + " on this controller", "userId");
            }
            if (removed != account) {
                requireAdmin(account, c);
            }
            removed.permissions.remove(c.cid);
            return new JsonObject();
        }
        if (part.equals("zones")) {
            if (n == 4 && m.equals("GET")) {
                JsonArray list = new JsonArray();
                for (Zone zone : c.zones.values()) {
                    list.add(zoneJson(zone));
                }
                JsonObject result = new JsonObject();
                result.add("zones", list);
                result.addProperty("CID", c.cid);
                return result;
            }
            if (n >= 5) {
                return zoneRoute(m, p, body, c, p[4]);
            }
        }
        if (part.equals("params") && n == 4) {
            if (m.equals("POST") || m.equals("GET")) {
                JsonObject result = new JsonObject();
                result.add("Parameters", pick(c.system, names(body, "Parameters"), null));
                return result;
            }
            if (m.equals("PUT")) {
                setSystemParameters(c, obj(body, "Parameters"));
                return new JsonObject();
            }
        }
        if (part.equals("relays")) {
            if (n == 4 && m.equals("GET")) {
                JsonArray list = new JsonArray();
                for (int i = 1; i <= 3; i++) {
                    list.add(relayJson(c, i));
                }
                JsonObject result = new JsonObject();
                result.add("relays", list);
                return result;
            }
            if (n == 5 && m.equals("PUT")) {
                int index = relayIndex(p[4]);
                String name = str(body, "name");
                if (name == null || name.trim().isEmpty()) {
                    throw new ApiError(422, ERR_VALIDATION, "A relay name is required", "name");
                }
                c.relayNames[index] = name;
                JsonObject result = new JsonObject();
                result.add("controller", controllerJson(c, account));
                return result;
            }
        }
        if (part.equals("limits") && n == 4) {
            if (m.equals("POST") || m.equals("GET")) {
                JsonObject result = new JsonObject();
                result.add("AlarmLimits", pick(c.houseLimits, names(body, "AlarmLimits"), null));
                result.addProperty("CID", c.cid);
                return result;
            }
            if (m.equals("PUT")) {
                setLimits(c.houseLimits, HOUSE_LIMIT_KEYS, obj(body, "AlarmLimits"));
                update(c);
                return new JsonObject();
            }
        }
        if (part.equals("global-eco-schedules")) {
            if (n == 4 && m.equals("GET")) {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonObject> e : c.ecoSchedules.entrySet()) {
                    JsonObject schedule = e.getValue().deepCopy();
                    schedule.addProperty("Slot", e.getKey());
                    list.add(schedule);
                }
                JsonObject result = new JsonObject();
                result.add("ActiveGlobalEco", list);
                result.addProperty("cid", c.cid);
                return result;
            }
            if (n == 4 && m.equals("POST")) {
                String slot = String.valueOf(c.nextSlot++);
                c.ecoSchedules.put(slot, schedule(body));
                return slotJson(slot);
            }
            if (n == 5 && (m.equals("PUT") || m.equals("DELETE"))) {
                if (!c.ecoSchedules.containsKey(p[4])) {
                    throw new ApiError(404, ERR_NOT_FOUND, "No eco schedule " + p[4], "Slot");
                }
                if (m.equals("DELETE")) {
                    c.ecoSchedules.remove(p[4]);
                    return new JsonObject();
                }
                c.ecoSchedules.put(p[4], schedule(body));
                return slotJson(p[4]);
            }
        }
        if (part.equals("push-token") && n == 4) {
            String pushToken = str(body, "PushToken");
            if (pushToken == null || pushToken.isEmpty()) {
                throw new ApiError(422, ERR_VALIDATION, "PushToken is required", "PushToken");
            }
            if (m.equals("POST")) {
                c.pushTokens.put(pushToken, String.valueOf(str(body, "PushTokenType")));
                return new JsonObject();
            }
            if (m.equals("DELETE")) {
                if (c.pushTokens.remove(pushToken) == null) {
                    throw new ApiError(404, ERR_NOT_FOUND, "Unknown push token", "PushToken");
                }
                return new JsonObject();
            }
        }
        throw new ApiError(404, ERR_NOT_FOUND, "No endpoint " + m + " " + String.join("/", p), null);
    }

    private JsonObject zoneRoute(String m, String[] p, JsonObject body, Controller c, String zoneId) throws ApiError {
        int n = p.length;
        if (n >= 6 && p[5].equals("timers")) {
            // Relays keep their timers under 101..103.
            boolean relay = zoneId.matches("10[123]");
            if (!relay) {
                zone(c, zoneId);
            }
            Map<String, JsonObject> timers = c.timers.get(zoneId);
            if (timers == null) {
                timers = new LinkedHashMap<>();
                c.timers.put(zoneId, timers);
            }
            if (n == 6 && m.equals("GET")) {
                JsonArray list = new JsonArray();
                for (JsonObject timer : timers.values()) {
                    list.add(timer);
                }
                JsonObject result = new JsonObject();
                result.add("ZoneTimers", list);
                result.addProperty("TimerZoneOrRelayId", zoneId);
                return result;
            }
            String index;
            if (n == 6 && m.equals("POST")) {
                index = String.valueOf(c.nextTimer++);
            } else if (n == 7 && (m.equals("PUT") || m.equals("DELETE"))) {
                index = p[6];
                if (!timers.containsKey(index)) {
                    throw new ApiError(404, ERR_NOT_FOUND, "No timer " + index, "Index");
                }
                if (m.equals("DELETE")) {
                    timers.remove(index);
                    update(c);
                    return new JsonObject();
                }
            } else {
                throw new ApiError(404, ERR_NOT_FOUND, "No endpoint " + m + " " + String.join("/", p), null);
            }
            timers.put(index, timer(body, index, zoneId));
            update(c);
            JsonObject result = new JsonObject();
            result.addProperty("Index", index);
            return result;
        }
        Zone zone = zone(c, zoneId);
        if (n == 5 && (m.equals("POST") || m.equals("GET"))) {
            JsonObject result = new JsonObject();
            result.add("Parameters", pick(zone.params, names(body, "Parameters"), "EcoModeStatus"));
            result.addProperty("ZoneNumber", zone.number);
            return result;
        }
        if (n == 5 && m.equals("PUT")) {
            JsonObject values = obj(body, "Parameters");
            for (String key : values.keySet()) {
                String value = str(values, key);
                if (!ZONE_WRITABLE.contains(key)) {
                    throw new ApiError(422, ERR_VALIDATION, key + " cannot be set", key);
                }
                // A floor limit switched off is "NA".
                if (key.equals("OperatingMode") ? !OPERATING_MODES.contains(value)
                        : number(value) == null && !(key.endsWith("FloorTemp") && "NA".equals(value))) {
                    throw new ApiError(422, ERR_VALIDATION, "Invalid value for " + key + ": " + value, key);
                }
            }
            for (String key : values.keySet()) {
                zone.params.put(key, str(values, key));
            }
            update(c);
            return new JsonObject();
        }
        if (n == 6 && p[5].equals("limits")) {
            if (m.equals("POST") || m.equals("GET")) {
                JsonObject limits = pick(zone.limits, names(body, "AlarmLimits"), null);
                limits.addProperty("ZoneNumber", zone.number);
                JsonObject result = new JsonObject();
                result.add("AlarmLimits", limits);
                result.addProperty("ZoneNumber", zone.number);
                return result;
            }
            if (m.equals("PUT")) {
                setLimits(zone.limits, ZONE_LIMIT_KEYS, obj(body, "AlarmLimits"));
                update(c);
                return new JsonObject();
            }
        }
        throw new ApiError(404, ERR_NOT_FOUND, "No endpoint " + m + " " + String.join("/", p), null);
    }

    // ---------------------------------------------------------------- accounts

    private String newSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    private JsonObject sessionJson(Account account) {
        JsonObject result = new JsonObject();
        result.addProperty("token", newSession(account));
        result.add("user", userJson(account));
        return result;
    }

    private JsonObject login(JsonObject body) throws ApiError {
        Account account = findAccount(str(body, "email"));
        if (account == null || account.password == null) {
            throw new ApiError(401, ERR_USER_NOT_REGISTERED, "This e-mail is not registered", "email");
        }
        if (!account.password.equals(str(body, "password"))) {
            throw new ApiError(401, ERR_INVALID_PASSWORD, "Wrong password", "password");
        }
        return sessionJson(account);
    }

    private static String socialKey(String provider, JsonObject body) throws ApiError {
        if (!provider.equals("facebook") && !provider.equals("google")) {
            throw new ApiError(404, ERR_NOT_FOUND, "Unknown social network " + provider, null);
        }
        String token = str(body, "token");
        if (token == null || token.isEmpty()) {
            throw new ApiError(422, ERR_VALIDATION, "A social network token is required", "token");
        }
        return provider + ":" + token;
    }

    private JsonObject socialLogin(String provider, JsonObject body) throws ApiError {
        String key = socialKey(provider, body);
        for (Account account : accounts.values()) {
            if (key.equals(account.socialKey)) {
                return sessionJson(account);
            }
        }
        throw new ApiError(401, ERR_USER_NOT_REGISTERED, "No account is linked to this " + provider + " login", "token");
    }

    private JsonObject socialRegister(String provider, JsonObject body) throws ApiError {
        String key = socialKey(provider, body);
        if (!bool(body, "terms")) {
            throw new ApiError(422, ERR_VALIDATION, "The terms must be accepted", "terms");
        }
        for (Account account : accounts.values()) {
            if (key.equals(account.socialKey)) {
                throw new ApiError(422, ERR_EMAIL_TAKEN, "This " + provider + " login is already registered", "token");
            }
        }
        // The stand-in has no social network to ask for the e-mail: it is made from the token.
        String token = str(body, "token");
        String email = token.contains("@") ? token
                : provider + "." + Integer.toHexString(token.hashCode()) + "@users.social.example";
        if (findAccount(email) != null) {
            throw new ApiError(422, ERR_EMAIL_TAKEN, "This e-mail is already registered", "email");
        }
        Account account = createAccount(email, null, provider, "user");
        account.socialKey = key;
        joinIfInvited(account, str(body, "invitation_code"));
        return sessionJson(account);
    }

    private JsonObject register(JsonObject body) throws ApiError {
        String email = str(body, "email");
        String password = str(body, "password");
        if (email == null || !email.contains("@")) {
            throw new ApiError(422, ERR_VALIDATION, "A valid e-mail is required", "email");
        }
        if (findAccount(email) != null) {
            throw new ApiError(422, ERR_EMAIL_TAKEN, "This e-mail is already registered", "email");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiError(422, ERR_VALIDATION, "A password is required", "password");
        }
        if (!password.equals(str(body, "password_confirmation"))) {
            throw new ApiError(422, ERR_VALIDATION, "The passwords do not match", "password_confirmation");
        }
        if (!bool(body, "terms")) {
            throw new ApiError(422, ERR_VALIDATION, "The terms must be accepted", "terms");
        }
        Account account = createAccount(email, password, str(body, "firstname"), str(body, "lastname"));
        joinIfInvited(account, str(body, "invitation_code"));
        JsonObject result = new JsonObject();
        result.addProperty("id", account.id);
        result.addProperty("email", account.email);
        result.addProperty("firstname", account.firstname);
        result.addProperty("lastname", account.lastname);
        return result;
    }

    private JsonObject forgotPassword(JsonObject body) throws ApiError {
        Account account = findAccount(str(body, "email"));
        if (account == null) {
            throw new ApiError(404, ERR_USER_NOT_REGISTERED, "This e-mail is not registered", "email");
        }
        account.passwordResetRequests++;
        JsonObject result = new JsonObject();
        result.add("user", userJson(account));
        return result;
    }

    private JsonObject currentUser(Account account) {
        JsonObject result = new JsonObject();
        result.addProperty("id", account.id);
        result.addProperty("email", account.email);
        result.addProperty("firstname", account.firstname);
        result.addProperty("lastname", account.lastname);
        result.addProperty("notification_emails", account.notificationEmails ? 1 : 0);
        return result;
    }

    private JsonObject deleteUser(Account account, JsonObject body) throws ApiError {
        if (account.password != null && !account.password.equals(str(body, "password"))) {
            throw new ApiError(401, ERR_INVALID_PASSWORD, "Wrong password", "password");
        }
        accounts.values().remove(account);
        sessions.values().removeAll(java.util.Collections.singleton(account));
        return new JsonObject();
    }

    private JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("email", account.email);
        user.addProperty("firstname", account.firstname);
        user.addProperty("lastname", account.lastname);
        user.addProperty("notificationEnabled", account.notificationEmails);
        JsonArray list = new JsonArray();
        for (String cid : account.permissions.keySet()) {
            list.add(controllerJson(controllers.get(cid), account));
        }
        user.add("controllers", list);
        return user;
    }

    // ---------------------------------------------------------------- controllers

    private Controller controllerFor(Account account, String cid) throws ApiError {
        Controller c = controllers.get(cid);
        if (c == null || !account.permissions.containsKey(cid)) {
            throw new ApiError(404, ERR_CONTROLLER_NOT_PAIRED, "Controller " + cid + " is not paired", "CID");
        }
        return c;
    }

    private static void requireAdmin(Account account, Controller c) throws ApiError {
        if (!"admin".equals(account.permissions.get(c.cid))) {
            throw new ApiError(403, ERR_FORBIDDEN, "Only the controller's admin may do this", "CID");
        }
    }

    private Controller pair(Account account, String hwid) throws ApiError {
        if (hwid == null || hwid.trim().isEmpty()) {
            throw new ApiError(422, ERR_PAIRING_FAILED, "Pairing failed: no HWID", "HWID");
        }
        Controller c = findControllerByHwid(hwid);
        if (c != null) {
            if (account.permissions.containsKey(c.cid)) {
                return c;
            }
            throw new ApiError(422, ERR_PAIRING_FAILED, "Pairing failed: this controller is paired to another account", "HWID");
        }
        c = new Controller("CU" + nextControllerNumber++, hwid);
        c.name = "Controller " + hwid;
        for (int i = 1; i <= ZONES_PER_CONTROLLER; i++) {
            Zone zone = new Zone(String.valueOf(i));
            zone.name = "Zone " + i;
            String[][] params = {{"ZoneActive", "1"}, {"RUSoftwareVersion", "1.2"}, {"RUHardwareVersion", "1.0"},
                    {"RUSerialNoLSB", String.valueOf(Math.abs(hwid.hashCode() % 10000) + i)}, {"RUSerialNoMSB", "0"},
                    {"OperatingMode", "normal"}, {"RoomTemp", String.valueOf(19.0 + i)}, {"FloorTemp", String.valueOf(21.0 + i)},
                    {"MinFloorTemp", "5"}, {"MaxFloorTemp", "30"}, {"RoomTempSetpoint", "21"}, {"RoomTempCalibration", "0"},
                    {"BatteryLevel", String.valueOf(90 - 10 * i)}, {"RadioLinkQuality", String.valueOf(80 - 5 * i)},
                    {"RoomHumidity", String.valueOf(40 + 2 * i)}, {"TimerEcoRoomTempSetpoint", "18"},
                    {"GlobalEcoRoomTempSetpoint", "16"}};
            for (String[] kv : params) {
                zone.params.put(kv[0], kv[1]);
            }
            for (String key : ZONE_LIMIT_KEYS) {
                zone.limits.put(key, "off");
            }
            c.zones.put(zone.number, zone);
        }
        String[][] system = {{"OutdoorTemp", "4.5"}, {"GlobalEcoActive", "0"}, {"CUtype", "1"},
                {"OutputRelay1Mode", "off"}, {"OutputRelay2Mode", "on"}, {"OutputRelay3Mode", "temp_mode"},
                {"OutdoorTempTreshholdRelay1TempMode", "5"}, {"OutdoorTempTreshholdRelay2TempMode", "5"},
                {"OutdoorTempTreshholdRelay3TempMode", "8"}, {"UsedNetworkConnectionInterface", "wifi"},
                {"CuTimezone", "1"}, {"AutomaticDaylightSavingsTime", "on"}};
        for (String[] kv : system) {
            c.system.put(kv[0], kv[1]);
        }
        for (int i = 1; i <= 3; i++) {
            c.relayNames[i] = "Relay " + i;
        }
        for (String key : HOUSE_LIMIT_KEYS) {
            c.houseLimits.put(key, "off");
        }
        controllers.put(c.cid, c);
        account.permissions.put(c.cid, "admin");
        update(c);
        return c;
    }

    private void unpair(Controller c) {
        controllers.remove(c.cid);
        for (Account account : accounts.values()) {
            account.permissions.remove(c.cid);
        }
        invitations.values().removeIf(v -> v[0].equals(c.cid));
    }

    private JsonObject join(Account account, String code) throws ApiError {
        String[] invitation = code == null ? null : invitations.get(code.trim().toUpperCase(Locale.US));
        if (invitation == null || !controllers.containsKey(invitation[0])) {
            throw new ApiError(404, ERR_NOT_FOUND, "Unknown invitation code", "invitation_code");
        }
        invitations.remove(code.trim().toUpperCase(Locale.US));
        Controller c = controllers.get(invitation[0]);
        if (!account.permissions.containsKey(c.cid)) {
            account.permissions.put(c.cid, "user");
        }
        JsonObject result = new JsonObject();
        result.add("controller", controllerJson(c, account));
        return result;
    }

    private void joinIfInvited(Account account, String code) throws ApiError {
        if (code != null && !code.isEmpty()) {
            join(account, code);
        }
    }

    private JsonObject renameControllerAndZones(Account account, Controller c, JsonObject body) throws ApiError {
        String name = str(body, "name");
        if (name != null) {
            if (name.trim().isEmpty()) {
                throw new ApiError(422, ERR_VALIDATION, "A controller name is required", "name");
            }
            c.name = name;
        }
        JsonArray zoneList = new JsonArray();
        if (body.has("zones") && body.get("zones").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("zones")) {
                JsonObject zoneBody = element.getAsJsonObject();
                Zone zone = zone(c, str(zoneBody, "ZoneNumber"));
                String zoneName = str(zoneBody, "name");
                if (zoneName != null) {
                    zone.name = zoneName;
                }
                zoneList.add(zoneJson(zone));
            }
        }
        JsonObject result = new JsonObject();
        result.add("controller", controllerJson(c, account));
        result.add("zones", zoneList);
        return result;
    }

    private static JsonObject controllerJson(Controller c, Account account) {
        JsonObject json = new JsonObject();
        json.addProperty("CID", c.cid);
        json.addProperty("hwid", c.hwid);
        json.addProperty("name", c.name);
        if (account != null) {
            json.addProperty("permission_level", account.permissions.get(c.cid));
        }
        return json;
    }

    private static Zone zone(Controller c, String number) throws ApiError {
        Zone zone = number == null ? null : c.zones.get(number);
        if (zone == null) {
            throw new ApiError(404, ERR_NOT_FOUND, "No zone " + number + " on controller " + c.cid, "ZoneNumber");
        }
        return zone;
    }

    private static JsonObject zoneJson(Zone zone) {
        JsonObject json = new JsonObject();
        json.addProperty("name", zone.name);
        json.addProperty("ZoneNumber", zone.number);
        json.add("Parameters", pick(zone.params, null, "EcoModeStatus"));
        return json;
    }

    private static int relayIndex(String index) throws ApiError {
        if (!index.matches("[123]")) {
            throw new ApiError(404, ERR_NOT_FOUND, "No relay " + index, "Index");
        }
        return Integer.parseInt(index);
    }

    private static JsonObject relayJson(Controller c, int i) {
        JsonObject json = new JsonObject();
        json.addProperty("Index", i);
        json.addProperty("name", c.relayNames[i]);
        json.addProperty("OutputRelayMode", c.system.get("OutputRelay" + i + "Mode"));
        json.addProperty("OutputRelayStatus", c.system.get("OutputRelay" + i + "Status"));
        json.addProperty("OutdoorTempTreshholdRelayTempMode", c.system.get("OutdoorTempTreshholdRelay" + i + "TempMode"));
        return json;
    }

    private void setSystemParameters(Controller c, JsonObject values) throws ApiError {
        for (String key : values.keySet()) {
            String value = str(values, key);
            boolean ok;
            if (key.matches("OutputRelay[123]Mode")) {
                ok = RELAY_MODES.contains(value);
            } else if (key.matches("OutdoorTempTreshholdRelay[123]TempMode") || key.equals("CuTimezone")) {
                ok = number(value) != null;
            } else if (key.equals("GlobalEcoActive")) {
                ok = "0".equals(value) || "1".equals(value);
            } else if (key.equals("AutomaticDaylightSavingsTime")) {
                ok = "on".equals(value) || "off".equals(value);
            } else {
                throw new ApiError(422, ERR_VALIDATION, key + " cannot be set", key);
            }
            if (!ok) {
                throw new ApiError(422, ERR_VALIDATION, "Invalid value for " + key + ": " + value, key);
            }
        }
        for (String key : values.keySet()) {
            c.system.put(key, str(values, key));
        }
        update(c);
    }

    private static void setLimits(Map<String, String> limits, List<String> keys, JsonObject values) throws ApiError {
        for (String key : values.keySet()) {
            String value = str(values, key);
            if (!keys.contains(key)) {
                throw new ApiError(422, ERR_VALIDATION, key + " is not an alarm limit here", key);
            }
            if (value == null || value.isEmpty()) {
                throw new ApiError(422, ERR_VALIDATION, "Invalid value for " + key, key);
            }
        }
        for (String key : values.keySet()) {
            limits.put(key, str(values, key));
        }
    }

    private static JsonObject schedule(JsonObject body) throws ApiError {
        JsonObject schedule = new JsonObject();
        for (String key : new String[]{"Time", "Repeat", "Action"}) {
            String value = str(body, key);
            if (value == null) {
                throw new ApiError(422, ERR_VALIDATION, key + " is required", key);
            }
            schedule.addProperty(key, value);
        }
        return schedule;
    }

    private static JsonObject slotJson(String slot) {
        JsonObject result = new JsonObject();
        result.addProperty("Slot", slot);
        return result;
    }

    private static JsonObject timer(JsonObject body, String index, String zoneId) throws ApiError {
        Double start = number(str(body, "StartTime"));
        Double end = number(str(body, "EndTime"));
        if (start == null) {
            throw new ApiError(422, ERR_VALIDATION, "StartTime must be minutes from midnight", "StartTime");
        }
        if (end == null) {
            throw new ApiError(422, ERR_VALIDATION, "EndTime must be minutes from midnight", "EndTime");
        }
        JsonObject timer = new JsonObject();
        timer.addProperty("Index", index);
        timer.addProperty("StartTime", str(body, "StartTime"));
        timer.addProperty("EndTime", str(body, "EndTime"));
        JsonArray weekday = new JsonArray();
        if (body.has("Weekday") && body.get("Weekday").isJsonArray()) {
            for (JsonElement day : body.getAsJsonArray("Weekday")) {
                weekday.add(day.getAsString());
            }
        }
        timer.add("Weekday", weekday);
        timer.addProperty("ZoneOrRelayId", Long.parseLong(zoneId));
        return timer;
    }

    // ---------------------------------------------------------------- the controller's own logic

    /** Recomputes the values the controller derives, then raises the alarms the limits call for. */
    private void update(Controller c) {
        boolean globalEco = "1".equals(c.system.get("GlobalEcoActive"));
        for (Zone zone : c.zones.values()) {
            String mode = zone.params.get("OperatingMode");
            String setpoint = mode.equals("min") ? "5"
                    : globalEco ? zone.params.get("GlobalEcoRoomTempSetpoint")
                    : mode.equals("timer_eco") && timerActive(c, zone.number) ? zone.params.get("TimerEcoRoomTempSetpoint")
                    : zone.params.get("RoomTempSetpoint");
            zone.params.put("CurrentOperatingMode", globalEco ? "global_eco" : mode);
            zone.params.put("EcoModeStatus", globalEco ? "2" : mode.equals("timer_eco") ? "1" : "0");
            zone.params.put("ActualRoomTempSetpoint", setpoint);
            Double room = number(zone.params.get("RoomTemp"));
            Double calibration = number(zone.params.get("RoomTempCalibration"));
            Double target = number(setpoint);
            boolean heating = room != null && target != null && room + (calibration == null ? 0 : calibration) < target;
            zone.params.put("HeatingStatus", heating ? "1" : "0");
        }
        Double outdoor = number(c.system.get("OutdoorTemp"));
        for (int i = 1; i <= 3; i++) {
            String mode = c.system.get("OutputRelay" + i + "Mode");
            Double threshold = number(c.system.get("OutdoorTempTreshholdRelay" + i + "TempMode"));
            boolean on = mode.equals("on")
                    || (mode.equals("temp_mode") && outdoor != null && threshold != null && outdoor < threshold)
                    || (mode.equals("timer") && timerActive(c, String.valueOf(100 + i)));
            c.system.put("OutputRelay" + i + "Status", on ? "on" : "off");
        }
        checkLimit(c, 0, "AlarmLowOutdoorTemp", c.system.get("OutdoorTemp"), c.houseLimits, true);
        checkLimit(c, 0, "AlarmHighOutdoorTemp", c.system.get("OutdoorTemp"), c.houseLimits, false);
        for (Zone zone : c.zones.values()) {
            int number = Integer.parseInt(zone.number);
            checkLimit(c, number, "AlarmLowRoomTemp", zone.params.get("RoomTemp"), zone.limits, true);
            checkLimit(c, number, "AlarmHighRoomTemp", zone.params.get("RoomTemp"), zone.limits, false);
            checkLimit(c, number, "AlarmLowFloorTemp", zone.params.get("FloorTemp"), zone.limits, true);
            checkLimit(c, number, "AlarmHighFloorTemp", zone.params.get("FloorTemp"), zone.limits, false);
            checkLimit(c, number, "AlarmLowRoomHumidity", zone.params.get("RoomHumidity"), zone.limits, true);
            checkLimit(c, number, "AlarmHighRoomHumidity", zone.params.get("RoomHumidity"), zone.limits, false);
        }
    }

    /** Raises the alarm once when a numeric limit is crossed; it can fire again after clearing. */
    private void checkLimit(Controller c, int zone, String key, String value, Map<String, String> limits, boolean low) {
        Double limit = number(limits.get(key));
        Double measured = number(value);
        String condition = zone + ":" + key;
        boolean crossed = limit != null && measured != null && (low ? measured < limit : measured > limit);
        if (!crossed) {
            c.activeConditions.remove(condition);
        } else if (c.activeConditions.add(condition)) {
            addAlarm(c, zone, key);
        }
    }

    /** True when a timer of the zone or relay covers the controller's local time now. */
    private static boolean timerActive(Controller c, String zoneOrRelay) {
        Map<String, JsonObject> timers = c.timers.get(zoneOrRelay);
        if (timers == null) {
            return false;
        }
        Double offset = number(c.system.get("CuTimezone"));
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.add(Calendar.MINUTE, (int) Math.round((offset == null ? 0 : offset) * 60));
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int day = now.get(Calendar.DAY_OF_WEEK);
        String dayName = new SimpleDateFormat("EEE", Locale.US).format(new Date(now.getTimeInMillis())).toLowerCase(Locale.US);
        for (JsonObject timer : timers.values()) {
            double start = number(timer.get("StartTime").getAsString());
            double end = number(timer.get("EndTime").getAsString());
            boolean dayMatches = timer.getAsJsonArray("Weekday").size() == 0;
            for (JsonElement d : timer.getAsJsonArray("Weekday")) {
                String w = d.getAsString().toLowerCase(Locale.US);
                dayMatches |= w.equals(String.valueOf(day)) || (w.length() >= 3 && w.startsWith(dayName));
            }
            boolean inside = start <= end ? minute >= start && minute < end : minute >= start || minute < end;
            if (dayMatches && inside) {
                return true;
            }
        }
        return false;
    }

    private Alarm addAlarm(Controller c, int zone, String key) {
        String value;
        String what;
        if (key.contains("OutdoorTemp")) {
            value = c.system.get("OutdoorTemp");
            what = "outdoor temperature";
        } else if (key.equals("AlarmSystemError")) {
            value = "1";
            what = "system error";
        } else {
            Zone z = c.zones.get(String.valueOf(zone));
            Map<String, String> params = z == null ? new LinkedHashMap<String, String>() : z.params;
            if (key.contains("RoomTemp")) {
                value = params.get("RoomTemp");
                what = "room temperature";
            } else if (key.contains("FloorTemp")) {
                value = params.get("FloorTemp");
                what = "floor temperature";
            } else if (key.contains("Humidity")) {
                value = params.get("RoomHumidity");
                what = "room humidity";
            } else if (key.contains("Battery")) {
                value = params.get("BatteryLevel");
                what = "room unit battery";
            } else {
                value = params.get("RadioLinkQuality");
                what = "communication failure";
            }
        }
        String level = key.contains("Low") ? "Low " : key.contains("High") ? "High " : "";
        String text = (level + what) + (zone > 0 ? " in zone " + zone : "") + " on " + c.name
                + (value == null ? "" : ": " + value);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Alarm alarm = new Alarm(nextAlarmId++, c.cid, zone, key, value,
                Character.toUpperCase(text.charAt(0)) + text.substring(1), format.format(new Date()));
        alarms.add(alarm);
        return alarm;
    }

    private int unreadCount(Account account) {
        int count = 0;
        if (account != null) {
            for (Alarm alarm : alarms) {
                if (account.permissions.containsKey(alarm.cid) && !account.readAlarms.contains(alarm.id)) {
                    count++;
                }
            }
        }
        return count;
    }

    private JsonObject alarmList(Account account) {
        JsonArray list = new JsonArray();
        for (int i = alarms.size() - 1; i >= 0; i--) {
            Alarm alarm = alarms.get(i);
            Controller c = controllers.get(alarm.cid);
            if (c == null || !account.permissions.containsKey(alarm.cid)) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", alarm.id);
            json.addProperty("unread", !account.readAlarms.contains(alarm.id));
            json.addProperty("zone_number", alarm.zone);
            json.addProperty("message_type", "alarm");
            json.addProperty("alarm_value", alarm.value);
            json.addProperty("created_at", alarm.createdAt);
            json.addProperty("alarm_key", alarm.key);
            json.addProperty("message_text", alarm.text);
            json.add("controller", controllerJson(c, account));
            list.add(json);
        }
        JsonObject result = new JsonObject();
        result.add("alarms", list);
        result.addProperty("unread_count", unreadCount(account));
        return result;
    }

    private JsonObject markRead(Account account, JsonObject body) throws ApiError {
        if (!body.has("alarms") || !body.get("alarms").isJsonArray()) {
            throw new ApiError(422, ERR_VALIDATION, "alarms must be a list of alarm ids", "alarms");
        }
        List<Integer> ids = new ArrayList<>();
        for (JsonElement id : body.getAsJsonArray("alarms")) {
            boolean known = false;
            for (Alarm alarm : alarms) {
                known |= alarm.id == id.getAsInt() && account.permissions.containsKey(alarm.cid);
            }
            if (!known) {
                throw new ApiError(404, ERR_NOT_FOUND, "No alarm " + id, "alarms");
            }
            ids.add(id.getAsInt());
        }
        account.readAlarms.addAll(ids);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- JSON helpers

    /** A string or number member as a string, or null. */
    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject body, String key) throws ApiError {
        JsonElement e = body.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            throw new ApiError(422, ERR_VALIDATION, key + " is required", key);
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsInt() != 0 : Boolean.parseBoolean(p.getAsString());
    }

    private static JsonObject obj(JsonObject body, String key) throws ApiError {
        JsonElement e = body.get(key);
        if (e == null || !e.isJsonObject()) {
            throw new ApiError(422, ERR_VALIDATION, key + " must be an object", key);
        }
        return e.getAsJsonObject();
    }

    /** The list of names asked for, or null for all. */
    private static List<String> names(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || !e.isJsonArray()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (JsonElement name : e.getAsJsonArray()) {
            names.add(name.getAsString());
        }
        return names;
    }

    /** The asked values (all when names is null); intKey is written as a number. */
    private static JsonObject pick(Map<String, String> values, List<String> names, String intKey) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (names == null || names.contains(e.getKey())) {
                if (e.getKey().equals(intKey)) {
                    json.addProperty(e.getKey(), Integer.parseInt(e.getValue()));
                } else {
                    json.addProperty(e.getKey(), e.getValue());
                }
            }
        }
        return json;
    }

    private static Double number(String value) {
        try {
            return value == null ? null : Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
