/*
 * Formats time values: the device's UTC offset as a short hour string, a UTC timestamp string
 * shifted by a number of hours, and a minute count split into two-digit hour and minute parts.
 */
package eu.jaltador.heating.util;

import android.content.Context;

import eu.jaltador.heating.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
	private static eu.jaltador.heating.api.Logger LOG = eu.jaltador.heating.api.Logger.getLogger(TimeUtils.class);

    public static String getTimezoneOffset() {

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        // The Calendar's UTC zone does not affect the output; SimpleDateFormat uses the default
        // zone, so "Z" yields the device offset, such as +0200.
        SimpleDateFormat format = new SimpleDateFormat("Z");
        String result = format.format(cal.getTime());
        String temp = result.substring(1, 2);

        // Keeps the sign and the two hour digits, dropping a leading zero and the minutes: +0200
        // gives +2, +1000 gives +10 and +0530 gives +5.
        return result.substring(0, 1) + (temp.equals("0") ? "" : temp) + result.substring(2, 3);
    }




    public static String addHoursToTime(String lastUpdateTime, String hours, boolean dst) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        String result;
        // A non-numeric hours value counts as 0, and dst adds one more hour.
        int hoursToAdd = AppUtils.parseIntOrDefault(hours, 0) + (dst ? 1 : 0);

        try {
            Date oldDate = format.parse(lastUpdateTime);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(oldDate.getTime());
            // For example, 10:00:00 with hours "2" and dst true gives 13:00:00; an unparsable
            // input returns an empty string.
            cal.add(Calendar.HOUR_OF_DAY, hoursToAdd);
            result = format.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    public static ArrayList<String> splitMinutesToParts(Context ctx, String minutes) {
        ArrayList<String> result = new ArrayList<>();

        // For example, "135" gives hh 2 and mm 15, returned as ["02", "15"]; a non-numeric string
        // throws NumberFormatException.
        Integer hh = Integer.valueOf(minutes) / 60;
        Integer mm = Integer.valueOf(minutes) % 60;
        StringBuilder sb = new StringBuilder();

        if (hh < 10) {
            sb.append("0");
            sb.append(String.valueOf(hh));
        } else {
            sb.append(String.valueOf(hh));
        }

        result.add(sb.toString());
        sb.delete(0, sb.length());

        if (mm < 10) {
            // Minutes take their padding digit from a string resource, while the hours above use a
            // literal zero.
            sb.append(ctx.getString(R.string.text_zero));
            sb.append(String.valueOf(mm));
        } else {
            sb.append(String.valueOf(mm));
        }

        result.add(sb.toString());

        return result;
    }
}
