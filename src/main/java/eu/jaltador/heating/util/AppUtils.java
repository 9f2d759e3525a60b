/*
 * Static helpers used across the app: hex and byte conversion, Wi-Fi and network checks through
 * Android system services, forwarding notification data between intents, date splitting and
 * localized day and month names, and format checks for hardware ids and QR codes. No state is
 * shared between calls except the class logger; each method reads only its arguments and the given
 * Context. The notification helpers form a chain: showNotificationIfNeeded asks
 * isNotificationForward, then copyNotificationExtras moves the payload into an intent for
 * NotificationActivity. parseQrCode checks its first token with isValidHwidFormat.
 */
package eu.jaltador.heating.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.R;
import eu.jaltador.heating.activity.NotificationActivity;
import eu.jaltador.heating.data.Alarm;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.ErrorObject;
import eu.jaltador.heating.data.QRHWID;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.User;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import eu.jaltador.heating.api.Logger;

public class AppUtils {

  private static final Logger log = Logger.getLogger(AppUtils.class);

  /**
   * Each byte becomes two uppercase hex digits, high nibble first, so the output is twice the
   * input length; {0x1F, (byte) 0xA0} gives "1FA0". Masking before the shift keeps negative bytes
   * from producing a negative table index.
   */
  public static String bytesToHex(final byte[] in) {
    final char[] hexArray = "0123456789ABCDEF".toCharArray();
    final char[] hexChars = new char[in.length << 1];
    int index = 0;

    for (byte inByte : in) {
      hexChars[index++] = hexArray[(inByte & 0xF0) >>> 4];
      hexChars[index++] = hexArray[inByte & 0x0F];
    }

    return new String(hexChars);
  }

  /**
   * An odd-length string gets a leading "0", so "ABC" is read as "0ABC" and gives {0x0A, (byte)
   * 0xBC}. Character.digit returns -1 for a non-hex character, and that -1 is added into the byte
   * rather than rejected.
   */
  public static byte[] hexToBytes(String str) {
    if (str.length() % 2 == 1) {
      str = "0" + str;
    }

    int l = str.length();
    byte[] out = new byte[l / 2];
    for (int i = 0; i < l; i += 2) {
      out[i / 2] =
          (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
    }
    return out;
  }

  /**
   * One pair of surrounding double quotes is removed only when the string has at least three
   * characters, so a bare pair of quotes stays as it is and "\"home\"" becomes "home"; null and
   * empty input come back unchanged.
   */
  public static String stripQuotes(String value) {
    String result = value;
    if (!TextUtils.isEmpty(value)) {
      if (value.length() >= 3 && value.startsWith("\"") && value.endsWith("\"")) {
        result = value.substring(1, value.length() - 1);
      }
    }
    return result;
  }

  /**
   * Gives the same text as bytesToHex, built with String.format; %02X prints a byte's
   * two's-complement value, so -1 becomes "FF".
   */
  public static String formatHex(final byte[] in) {
    final StringBuilder hex = new StringBuilder();

    for (byte inByte : in) {
      hex.append(String.format("%02X", inByte));
    }

    return hex.toString();
  }

  /**
   * Returns null when reading the secure setting throws; the error is logged and not passed on.
   */
  public static String getAndroidId(final Context context) {
    String androidId = null;

    try {
      androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (final Exception e) {
      Logger.getLogger(AppUtils.class).error("getAndroidId", e);
    }

    return androidId;
  }

  /**
   * Returns the DHCP gateway of the Wi-Fi connection as dotted text, or null when there is no
   * WifiManager, no DhcpInfo, or the address conversion fails. intToInetAddress reads the lowest
   * byte of the int as the first octet.
   */
  public static String getGatewayIp(final Context context) {
    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
      return null;
    }
    final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
    if (dhcpInfo == null) {
      return null;
    }
    final InetAddress inetIP = intToInetAddress(dhcpInfo.gateway);
    if (inetIP == null) {
      return null;
    }
    final String ip = inetIP.getHostAddress();
    log.debug("getCurrentGatewayIP: " + ip);
    return ip;
  }

  /**
   * Starts as true, so it returns true when no ConnectivityManager is available. It returns false
   * only when a manager reports Wi-Fi as missing or not connected, and a connection still being
   * set up counts as connected.
   */
  public static boolean isWifiConnected(final Context context) {
    boolean ok = true;
    final ConnectivityManager cm =
        ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    if (cm != null) {
      NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      ok = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
    }

    return ok;
  }

  /**
   * Any active network counts, not just Wi-Fi, including one that is still connecting.
   */
  public static boolean isNetworkConnected(final Context context) {
    final ConnectivityManager cm =
        ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    final NetworkInfo netInfo = cm.getActiveNetworkInfo();
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }

  /**
   * If the Wi-Fi picker cannot be started, for example because no activity handles the action, the
   * exception is logged and the call returns normally.
   */
  public static void openWifiSettings(final Context context) {
    try {
      context.startActivity(
          new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
    } catch (final Exception e) {
      log.error("openWifiConfiguration", e);
    }
  }

  /**
   * The int is unpacked least significant byte first, so 0x0101A8C0 becomes 192.168.1.1.
   * getByAddress throws only for an illegal array length, so with four bytes the null return is
   * not reached.
   */
  public static InetAddress intToInetAddress(final int value) {
    byte[] b = new byte[4];
    b[0] = (byte) (value & 0xFF);
    b[1] = (byte) ((value >> 8) & 0xFF);
    b[2] = (byte) ((value >> 16) & 0xFF);
    b[3] = (byte) ((value >> 24) & 0xFF);

    InetAddress add = null;
    try {
      add = InetAddress.getByAddress(b);
    } catch (final UnknownHostException e) {
      log.error("intToInetAddress", e);
    }

    return add;
  }

  /**
   * Returns 0 when the package lookup fails.
   */
  public static int getAppVersionCode(final Context context) {
    int versionCode = 0;
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionCode = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Logger.getLogger(AppUtils.class).error("getAppVersionCode", e);
    }

    return versionCode;
  }

  /**
   * Maps controller CIDs to a pair of timezone text and an automatic daylight-saving flag.
   * Controllers are first indexed by their numeric id as text. Each state's getCid() is then
   * looked up in that index, so states are matched on the controller id but the results are keyed
   * by CID. States with no matching controller are skipped, and a later state for the same
   * controller overwrites an earlier one. If either list is null the map is empty. The flag is
   * true only for the exact text "on".
   */
  public static HashMap<String, Pair<String, Boolean>> buildControllerStates(
      ArrayList<SystemParameters> states, ArrayList<Controller> controllers) {
    HashMap<String, Pair<String, Boolean>> result = new HashMap<>();
    HashMap<String, String> map = new HashMap<>();

    if (controllers != null && states != null) {
      // Build temp hashmap for controller ids
      for (Controller controller : controllers) {
        map.put(String.valueOf(controller.getId()), controller.getCID());
      }

      for (SystemParameters state : states) {
        final String id = map.get(state.getCid());
        if (id != null) {
          String timezone = state.getCuTimezone();
          Boolean dts = TextUtils.equals(state.getAutomaticDaylightSavingsTime(), "on");
          result.put(id, new Pair<String, Boolean>(timezone, dts));
        }
      }
    }

    return result;
  }

  /**
   * Acts only when all three arguments are non-null and the source carries the data extra. It then
   * sets the app-start flag on the destination and copies the serializable payload, the two extras
   * that isNotificationForward tests for. Otherwise dst is left untouched.
   */
  public static void copyNotificationExtras(Context context, Intent src, Intent dst) {
    if (context != null && dst != null && src != null
        && src.hasExtra("eu.jaltador.android.EXTRA_NOTIFICATION_DATA")) {
      dst.putExtra("eu.jaltador.android.EXTRA_NOTIFICATION_APPSTART", true);
      dst.putExtra(
          "eu.jaltador.android.EXTRA_NOTIFICATION_DATA",
          src.getExtras().getSerializable("eu.jaltador.android.EXTRA_NOTIFICATION_DATA"));
      log.debug("copyNotificationMessageData - done");
    } else {
      log.debug("copyNotificationMessageData - not enough params, aborting ..");
    }
  }

  /**
   * Missing context or intent is only logged. The NotificationActivity intent it starts gets both
   * extras from copyNotificationExtras, so that activity's own intent also passes
   * isNotificationForward.
   */
  public static void showNotificationIfNeeded(Context context, Intent intent, Bundle
      storedActivity) {
    if (context == null || intent == null) {
      log.warn("showNotificationMessageIfNeeded - not enough params, aborting ..");
    } else if (storedActivity == null) {
      // show message only on initial start (w/o saved state data on the stack)
      if (AppUtils.isNotificationForward(intent)) {
        Intent appStart = new Intent(context, NotificationActivity.class);
        AppUtils.copyNotificationExtras(context, intent, appStart);
        context.startActivity(appStart);
      }
    }
  }

  /**
   * True only when both the app-start and the data extra are present. Only presence is checked, so
   * an app-start extra stored as false still counts.
   */
  public static boolean isNotificationForward(Intent intent) {
    boolean result = false;
    if (intent != null && intent.getExtras() != null) {
      result =
          intent.hasExtra("eu.jaltador.android.EXTRA_NOTIFICATION_APPSTART")
              && intent.hasExtra("eu.jaltador.android.EXTRA_NOTIFICATION_DATA");
      log.debug("isNotificationForward: " + result);
    } else {
      log.debug("isNotificationForward: false");
    }

    return result;
  }

  /**
   * Reverses the array in place by swapping from both ends toward the middle, so {1, 2, 3} becomes
   * {3, 2, 1}. An odd length leaves the middle byte where it is, and empty or one-byte arrays stay
   * unchanged. The contents are logged as space-separated hex before and after.
   */
  public static void reverseBytes(byte[] array) {
    log.debug("reverse()");
    final StringBuilder hex = new StringBuilder();
    for (byte inByte : array) {
      hex.append(String.format("%02X", inByte));
      hex.append(" ");
    }
    log.debug("reverse() array in: " + hex.toString());

    for (int i = 0, j = array.length - 1; i < j; i++, j--) {
      byte c = array[i];
      array[i] = array[j];
      array[j] = c;
    }

    final StringBuilder hexOut = new StringBuilder();
    for (byte inByte : array) {
      hexOut.append(String.format("%02X", inByte));
      hexOut.append(" ");
    }
    log.debug("reverse() array out: " + hexOut.toString());
  }

  /**
   * The text is read as seconds since the epoch and multiplied by 1000, so "90" gives 90000 ms.
   * Null gives the current time, and non-numeric text makes Long.valueOf throw
   * NumberFormatException.
   */
  public static GregorianCalendar parseEpochSeconds(String time) {
    GregorianCalendar parsed;

    if (time != null) {
      // Where epoch time gives seconds, but we want time in ms!
      parsed = new GregorianCalendar();
      parsed.setTimeInMillis(1000 * Long.valueOf(time));
    } else {
      parsed = new GregorianCalendar();
    }

    return parsed;
  }

  /**
   * Returns six strings in fixed positions: year, month counted from 1, day of month, Calendar day
   * of week (Sunday = 1), hour 0 to 23, and minute padded to two digits, all in the default time
   * zone. Null input falls back to now and logs a warning. For 09:05 on a Tuesday in March, month
   * is "3", weekday "3", hour "9" and minute "05".
   */
  public static ArrayList<String> getDateTimeParts(GregorianCalendar dateTime) {
    if (dateTime == null) {
      dateTime = new GregorianCalendar();
      log.warn("getParsedDateAndTime: Missing valid time!");
    }

    // Parse from given date ..
    ArrayList<String> dateElements = new ArrayList<>();
    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    cal.setTimeInMillis(dateTime.getTimeInMillis());

    dateElements.add(0, String.valueOf(cal.get(Calendar.YEAR)));
    dateElements.add(1, String.valueOf(cal.get(Calendar.MONTH) + 1));
    dateElements.add(2, String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
    dateElements.add(3, String.valueOf(cal.get(Calendar.DAY_OF_WEEK)));
    dateElements.add(4, String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));

    int min = cal.get(Calendar.MINUTE);
    StringBuilder minute = new StringBuilder();

    if (min < 10) {
      minute.append("0").append(String.valueOf(min));
      dateElements.add(5, minute.toString());
    } else {
      dateElements.add(5, String.valueOf(min));
    }

    return dateElements;
  }

  /**
   * The keyboard is hidden through the view's window token; a missing context or view is logged
   * and nothing else happens.
   */
  public static void hideKeyboard(final Context context, final View view) {
    if (context == null || view== null) {
      Logger.getLogger(AppUtils.class).warn("closeKeyboard: context == null || view== null");
      return;
    }
    InputMethodManager inputMethodManager =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Shows one long throttled toast per error, in list order; a null list shows nothing.
   */
  public static void showErrors(final Context context, final ArrayList<ErrorObject> errors) {
    if (errors != null) {
      for (final ErrorObject error : errors) {
        ThrottledToast.makeThrottled(context, error.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Pattern is 24-hour hour:minute, then day.month.year. A new SimpleDateFormat is made on each
   * call, so no formatter instance is shared between calls.
   */
  public static String formatDateTime(long dateMs) {
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());
    return formatter.format(dateMs);
  }

  /**
   * The list must not be null; each alarm whose isUnread() is true adds one.
   */
  public static int countUnreadAlarms(ArrayList<Alarm> alarms) {
    int result = 0;
    for (Alarm alarm : alarms) {
      if (alarm.isUnread())
        result++;
    }

    return result;
  }

  /**
   * Matches "off", "on", "timer" and "temp_mode" exactly and with case, returning their localized
   * labels; any other value, including null, gives an empty string.
   */
  public static String getRelayLabel(Context context, String mode) {
    return TextUtils.equals(mode, "off") ? context.getString(R.string.text_relay_off) :
        TextUtils.equals(mode, "on") ? context.getString(R.string.text_relay_on) :
            TextUtils.equals(mode, "timer") ? context.getString(R.string.text_relay_timer) :
                TextUtils.equals(mode, "temp_mode") ? context.getString(R.string
                    .text_relay_temp_mode) : "";
  }

  /**
   * The fallback is returned only when capabilities is null. Otherwise the result is true exactly
   * when bit 1, 2 or 3 is set, and bit 0 is ignored: bits {0} give false and bits {0, 2} give
   * true. decBit, the sum of 1 << index over the set bits, is only logged.
   */
  public static boolean requiresAuth(BitSet capabilities, boolean fallback) {
    boolean result = fallback;
    if (capabilities != null) {

      long decBit = 0;
      for (int bitIndex = 0; bitIndex < capabilities.size(); bitIndex++) {
        decBit += (capabilities.get(bitIndex)) ? 1L << bitIndex : 0;
      }

      log.debug("networkRequiresAuth value: " + decBit);

      result = false;
      int[] authTypes = {3, 2, 1}; // ignore 0
      for (int authTypeId : authTypes) {
        log.debug("networkRequiresAuth authTypes " + authTypeId);

        if (capabilities.get(authTypeId)) {
          Logger.getLogger(AppUtils.class).debug("networkRequiresAuth - has: " + authTypeId);
          result = true;
          break;
        }
      }
    } else {
      log.debug("networkRequiresAuth null");
    }

    return result;
  }

  /**
   * Two bytes, low byte first, so 0x1234 gives {0x34, 0x12}; bits above 16 are dropped.
   */
  public static byte[] toShortBytes(int value) {
    return new byte[]{
        (byte) (value & 0xFF), (byte) ((value >>> 8) & 0xFF)
    };
  }

  /**
   * Keeps only the lowest 8 bits, so 300 gives {44}.
   */
  public static byte[] toSingleByte(int value) {
    return new byte[]{(byte) (value & 0xFF)};
  }

  /**
   * Keeps the first three characters of each name; a name shorter than three characters makes
   * substring throw.
   */
  public static ArrayList<String> getShortNames(ArrayList<String> dayNames) {
    ArrayList<String> result = new ArrayList<>();
    for (String dayName : dayNames) {
      result.add(dayName.substring(0, 3));
    }
    return result;
  }

  /**
   * Always returns a QRHWID, but sets fields only when the code has at least 29 characters, splits
   * on spaces into at least two tokens, and the first token passes isValidHwidFormat. In that case
   * type starts at 0, and the check below needs exactly two tokens, compared without case. For
   * example, "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE hcs" gives 1, and adding a third token gives 0.
   */
  public static QRHWID parseQrCode(String qrCode) {
    QRHWID result = new QRHWID();
    if (!TextUtils.isEmpty(qrCode) && qrCode.length() >= 29) {
      String[] tokens = qrCode.split(" ");
      if (tokens.length >= 2 && AppUtils.isValidHwidFormat(tokens[0])) {
        result.setHwid(tokens[0]);
        result.setType(0);

        // A two-part code with "HCS" as second token marks the HCS type
        if (tokens.length < 3 && TextUtils.equals(tokens[1].toLowerCase(Locale.US), "HCS".toLowerCase(Locale.US))) {
          result.setType(1);
        }
      }
    }

    return result;
  }

  /**
   * 11, 12 and 13 are tested before the last digit, so 12 gets the "th" resource while 22 gets
   * "nd". Negative values have a negative remainder and fall to "th".
   */
  public static String getDaySuffix(Context context, int value) {
    if (value >= 11 && value <= 13) {
      return context.getString(R.string.text_day_suffix_th);
    }
    switch (value % 10) {
      case 1:
        return context.getString(R.string.text_day_suffix_st);
      case 2:
        return context.getString(R.string.text_day_suffix_nd);
      case 3:
        return context.getString(R.string.text_day_suffix_rd);
      default:
        return context.getString(R.string.text_day_suffix_th);
    }
  }

  /**
   * Starts at Monday and has seven entries; this order differs from Calendar.DAY_OF_WEEK, which
   * starts at Sunday = 1.
   */
  public static ArrayList<String> getWeekdayNames(Context context) {
    ArrayList<String> result = new ArrayList<>();
    result.add(context.getString(R.string.text_monday));
    result.add(context.getString(R.string.text_tuesday));
    result.add(context.getString(R.string.text_wednesday));
    result.add(context.getString(R.string.text_thursday));
    result.add(context.getString(R.string.text_friday));
    result.add(context.getString(R.string.text_saturday));
    result.add(context.getString(R.string.text_sunday));

    return result;
  }

  public static boolean isListEmpty(List list) {
    return list == null || list.size() == 0;
  }

  /**
   * Accepts exactly 29 characters split by dashes into five groups of five characters each, such
   * as "ABCDE-12345-ABCDE-12345-ABCDE". The characters inside a group are not checked.
   */
  public static boolean isValidHwidFormat(final String hwId) {
    boolean result = false;
    if (!TextUtils.isEmpty(hwId) && hwId.length() == 29) {
      final String[] tokens = hwId.split("-");
      if (tokens.length == 5) {
        for (String token : tokens) {
          if (TextUtils.isEmpty(token) || token.length() != 5) {
            return result;
          }
        }
        result = true;
      }
    }

    return result;
  }

  /**
   * Compares the email with AppConfig.demoEmail, ignoring case; user and its email must not be
   * null.
   */
  public static boolean isDemoUser(User user) {
    return user.getEmail().equalsIgnoreCase(AppConfig.demoEmail);
  }

  /**
   * Null, empty or unparseable text returns defaultValue; parse failures are logged as errors.
   */
  public static int parseIntOrDefault(final String value, final int defaultValue) {
    int result = defaultValue;
    if (!TextUtils.isEmpty(value)) {
      try {
        result = Integer.parseInt(value);
      } catch (final Exception e) {
        Logger.getLogger(AppUtils.class).error("parseIntSafe", e);
      }
    }

    return result;
  }

  /**
   * Unlike parseIntOrDefault, null and empty text reach Integer.parseInt and are caught there. The
   * result -1 is therefore the same for bad input and for the text "-1".
   */
  public static int parseIntOrMinusOne(final String value) {
    int result = -1;
    try {
      result = Integer.parseInt(value);
    } catch (final Exception e) {
      log.debug("parseInt String is NaN");
    }
    return result;
  }

  /**
   * Order is daily, weekly, monthly, yearly, so an index into this list follows that order.
   */
  public static ArrayList<String> getFrequencyOptions(Context context) {
    ArrayList<String> frequency = new ArrayList<>();
    frequency.add(context.getString(R.string.text_daily));
    frequency.add(context.getString(R.string.text_weekly));
    frequency.add(context.getString(R.string.text_monthly));
    frequency.add(context.getString(R.string.text_yearly));

    return frequency;
  }

  /**
   * dayOfWeek takes Calendar constants (Sunday = 1 to Saturday = 7); any other value returns null.
   * Both names are looked up, and shortName chooses which is returned.
   */
  public static String getWeekdayName(Context context, boolean shortName, int dayOfWeek) {
    String weekDay = null;
    String shortWeekDay = null;
    switch (dayOfWeek) {
      case Calendar.MONDAY:
        weekDay = context.getString(R.string.text_monday);
        shortWeekDay = context.getString(R.string.text_monday_short);
        break;
      case Calendar.TUESDAY:
        weekDay = context.getString(R.string.text_tuesday);
        shortWeekDay = context.getString(R.string.text_tuesday_short);
        break;
      case Calendar.WEDNESDAY:
        weekDay = context.getString(R.string.text_wednesday);
        shortWeekDay = context.getString(R.string.text_wednesday_short);
        break;
      case Calendar.THURSDAY:
        weekDay = context.getString(R.string.text_thursday);
        shortWeekDay = context.getString(R.string.text_thursday_short);
        break;
      case Calendar.FRIDAY:
        weekDay = context.getString(R.string.text_friday);
        shortWeekDay = context.getString(R.string.text_friday_short);
        break;
      case Calendar.SATURDAY:
        weekDay = context.getString(R.string.text_saturday);
        shortWeekDay = context.getString(R.string.text_saturday_short);
        break;
      case Calendar.SUNDAY:
        weekDay = context.getString(R.string.text_sunday);
        shortWeekDay = context.getString(R.string.text_sunday_short);
        break;
    }

    return shortName ? shortWeekDay : weekDay;
  }

  /**
   * month counts from 1, as in getDateTimeParts, and is shifted to the Calendar constants that
   * count from 0. Values outside 1 to 12 return null.
   */
  public static String getMonthName(Context context, boolean shortName, int month) {
    String monthName = null;
    String shortMonthName = null;
    switch (month - 1) { // Calendar.Jan = 0
      case Calendar.JANUARY:
        monthName = context.getString(R.string.text_january);
        shortMonthName = context.getString(R.string.text_january_short);
        break;
      case Calendar.FEBRUARY:
        monthName = context.getString(R.string.text_february);
        shortMonthName = context.getString(R.string.text_february_short);
        break;
      case Calendar.MARCH:
        monthName = context.getString(R.string.text_march);
        shortMonthName = context.getString(R.string.text_march_short);
        break;
      case Calendar.APRIL:
        monthName = context.getString(R.string.text_april);
        shortMonthName = context.getString(R.string.text_april_short);
        break;
      case Calendar.MAY:
        monthName = context.getString(R.string.text_may);
        shortMonthName = context.getString(R.string.text_may);
        break;
      case Calendar.JUNE:
        monthName = context.getString(R.string.text_june);
        shortMonthName = context.getString(R.string.text_june_short);
        break;
      case Calendar.JULY:
        monthName = context.getString(R.string.text_july);
        shortMonthName = context.getString(R.string.text_july_short);
        break;
      case Calendar.AUGUST:
        monthName = context.getString(R.string.text_august);
        shortMonthName = context.getString(R.string.text_august_short);
        break;
      case Calendar.SEPTEMBER:
        monthName = context.getString(R.string.text_september);
        shortMonthName = context.getString(R.string.text_september_short);
        break;
      case Calendar.OCTOBER:
        monthName = context.getString(R.string.text_october);
        shortMonthName = context.getString(R.string.text_october_short);
        break;
      case Calendar.NOVEMBER:
        monthName = context.getString(R.string.text_november);
        shortMonthName = context.getString(R.string.text_november_short);
        break;
      case Calendar.DECEMBER:
        monthName = context.getString(R.string.text_december);
        shortMonthName = context.getString(R.string.text_december_short);
        break;
    }

    return shortName ? shortMonthName : monthName;
  }
}
