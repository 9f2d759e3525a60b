/*
 * Static, stateless checks for the sign-in and invitation fields. Null counts as an invalid
 * e-mail, an invalid password and a non-excluded address.
 */
package eu.jaltador.heating.util;

import android.text.TextUtils;
import android.util.Patterns;

import eu.jaltador.heating.AppConfig;

/**
 * Checks of the e-mail and password fields.
 */
public class InputValidator {

    /** The shortest password accepted when registering or signing in. */
    private static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean isValidEmail(String email) {
        // TextUtils.isEmpty rejects null and "" before the pattern runs. matches() needs the whole
        // string to fit, so an address with a leading space fails.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password needs at least MIN_PASSWORD_LENGTH characters and must not be blank.
     */
    public static boolean isValidPassword(String password) {
        // The length counts untrimmed characters, so six spaces meet the length but fail the blank
        // test, while "  ab  " (six characters) passes.
        return password != null && password.length() >= MIN_PASSWORD_LENGTH
                && password.trim().length() > 0;
    }

    public static boolean isInvalidPassword(String password) {
        return !isValidPassword(password);
    }

    /**
     * True for the shared demo account (AppConfig.demoEmail), which cannot be invited.
     */
    public static boolean isExcludedEmail(String email) {
        return email != null && email.trim().equalsIgnoreCase(AppConfig.demoEmail);
    }
}
