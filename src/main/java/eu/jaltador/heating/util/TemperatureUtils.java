/*
 * Converts and formats temperatures for display. Celsius is the stored scale, and the user's unit
 * setting comes from SharedPrefsHelper, where 1 selects Fahrenheit. Numeric strings are checked
 * and parsed before formatting. The formatting methods share one English-locale NumberFormat,
 * whose fraction digits formatNumber sets for each non-negative precision.
 */
package eu.jaltador.heating.util;

import android.content.Context;
import android.text.TextUtils;

import eu.jaltador.heating.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class TemperatureUtils {
	private static final eu.jaltador.heating.api.Logger LOG = eu.jaltador.heating.api.Logger.getLogger(TemperatureUtils.class);
	/**
	 * The English locale keeps '.' as the decimal separator whatever the device locale is.
	 */
	private static final NumberFormat NUMBER_FORMAT = DecimalFormat.getInstance(Locale.ENGLISH);

	public static double fahrenheitToCelsius(double fahrenheit) {
		// For example, 212 °F gives 5 * 180 / 9 = 100 °C.
		return 5 * (fahrenheit - 32) / 9;
	}

	public static double toDisplayTemp(Context ctx, double temp) {
        return getTemperatureUnit(ctx) == 1 ? celsiusToFahrenheit(temp) : temp;
    }

	private static double parseTemp(String tempString, double defTemp) {
		if (!TextUtils.isEmpty(tempString)) {
			try {
				return Double.parseDouble(tempString);
			} catch (Exception ex) {
				LOG.error("parseTemp - tempString: " + tempString, ex);
			}
		}

		return defTemp;
	}

	public static int roundToInt(String value, int defValue) {
		LOG.debug("roundToInt value: " + value);
		try {
			double d = Double.valueOf(value);
			// HALF_UP rounds ties away from zero, so "2.5" gives 3 and "-2.5" gives -3; a null
			// string fails in Double.valueOf and returns defValue.
			BigDecimal bd = new BigDecimal(d);
			bd = bd.setScale(0, RoundingMode.HALF_UP);
			NUMBER_FORMAT.setMaximumFractionDigits(0);
			NUMBER_FORMAT.setMinimumFractionDigits(0);
			return bd.intValue();
		} catch (NumberFormatException e) {
			LOG.error("roundToInt from string", e);
		} catch (NullPointerException e) {
			LOG.error("roundToInt from string", e);
		}

		return defValue;
	}

	static {
		NUMBER_FORMAT.setMaximumFractionDigits(0);
		NUMBER_FORMAT.setMinimumFractionDigits(0);
	}

	public static String formatNumber(double val, int precision) {
		return formatNumber(val, precision, RoundingMode.HALF_UP);
	}

	public static String formatNumber(double val, int precision, RoundingMode mode) {
		// A negative precision formats with whatever fraction digits the shared format currently
		// holds.
		if (precision < 0) {
			return NUMBER_FORMAT.format(val);
		} else {
			// The value is first rounded with the given mode, then the digit limits are set to the
			// same precision so exactly that many decimals print; for example, 21.25 with
			// precision 1 gives "21.3".
			BigDecimal bd = new BigDecimal(val);
			bd = bd.setScale(precision, mode);
			NUMBER_FORMAT.setMaximumFractionDigits(precision);
			NUMBER_FORMAT.setMinimumFractionDigits(precision);

			return NUMBER_FORMAT.format(bd.doubleValue());
		}
	}

	public static String getTempUnitLabel(Context ctx) {
		if (getTemperatureUnit(ctx) == 1)
			return ctx.getString(R.string.text_temp_fahrenheit);
		else
			return ctx.getString(R.string.text_temp_celsius);
	}

	public static String formatTempNumber(Context ctx, double temp, int decimalPlaces) {
		double t = toDisplayTemp(ctx, temp);
		return formatNumber(t, decimalPlaces);
	}

	public static String formatOutsideTemp(Context ctx, String value) {
		if (!isNumeric(value)) {
			return ctx.getString(R.string.text_outside_temp_with_no_value);
		} else {
			// The fallback of 16 is not reached here, because isNumeric has already confirmed that
			// the string parses.
			return formatTempNumber(ctx, parseTemp(value, 16), 0);
		}
	}

	public static String formatDelta(Context ctx, String value, boolean incPlus) {
		String result;
		if (!isNumeric(value)) {
			result = formatDegreesLabel(ctx, ctx.getString(R.string.text_1_dash_mark));
		} else if (incPlus) {
			double temp = parseTemp(value, 16);
			// Only positive values get an explicit plus; negatives keep their own minus sign, and
			// zero has none.
			result = (temp > 0) ? "+" + formatTempWithUnit(ctx, temp) : formatTempWithUnit(ctx, temp);
		} else {
			result = formatTempWithUnit(ctx, parseTemp(value, 16));
		}
		return result;
	}

	private static boolean isNumeric(String value) {
		if (!TextUtils.isEmpty(value)) {
			try {
				Double.parseDouble(value);
				return true;
			} catch (Exception ignore) {}
		}

		return false;
	}

	public static double celsiusToFahrenheit(double temp) {
		return 9*temp / 5 + 32;
	}

	public static int getTemperatureUnit(Context ctx) {
		return SharedPrefsHelper.getTemperatureUnitId(ctx);
	}

    public static String toDisplayString(Context ctx, double temp) {
        // Works in the opposite direction to toDisplayTemp: with unit 1, the input is taken as
        // Fahrenheit and returned as Celsius text.
        if (getTemperatureUnit(ctx) == 1) temp = fahrenheitToCelsius(temp);
        return String.valueOf(temp);
    }

    private static String formatDegreesLabel(Context ctx, String val) {
		// Unit 0 uses the Celsius label and every other id falls to Fahrenheit, unlike
		// getTempUnitLabel, which tests for 1.
		if (getTemperatureUnit(ctx) == 0) {
			return ctx.getString(R.string.text_x_degrees_in_celsius, val);
		} else {
			return ctx.getString(R.string.text_x_degrees_in_fahrenheit, val);
		}
	}

	public static String formatTempRounded(Context ctx, double temp) {
		return formatTempNumber(ctx, temp, 0);
	}

	public static String formatTempWithUnit(Context ctx, double temp) {
		return formatDegreesLabel(ctx, formatTempRounded(ctx, temp));
	}
}
