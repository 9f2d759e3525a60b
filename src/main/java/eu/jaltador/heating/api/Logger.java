/*
 * Routes every log call through one priority filter and writes to android.util.Log under a single
 * tag, with a stack trace appended when one is given.
 */
package eu.jaltador.heating.api;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log. Every member is static, so it serves both the
 * classes that log through the class ({@code Logger.debug(...)}) and those that keep the instance
 * that {@link #getLogger(Object)} hands out.
 */
public final class Logger {

    private static final String TAG = "JaltadorHeating";
    private static final Logger INSTANCE = new Logger();
    /**
     * Starts at VERBOSE, the lowest Log priority, so nothing is dropped until setLevel raises it.
     */
    private static int level = Log.VERBOSE;

    private Logger() {
    }

    /** The logger for a class, a name or an object. */
    public static Logger getLogger(Object owner) {
        // The owner is ignored; every caller shares one instance and the one static level.
        return INSTANCE;
    }

    /** Messages below this android.util.Log priority are dropped. */
    public static void setLevel(int minimumLevel) {
        level = minimumLevel;
    }

    private static void log(int priority, Object message, Throwable t) {
        // Log priorities rise from VERBOSE to ERROR, so after setLevel(Log.WARN) debug calls
        // return here while warn and error still print.
        if (priority < level) {
            return;
        }
        // String.valueOf turns a null message into the text "null" instead of throwing.
        String text = String.valueOf(message);
        if (t != null) {
            text += '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, TAG, text);
    }

    public static void debug(Object message) {
        log(Log.DEBUG, message, null);
    }

    public static void warn(Object message) {
        log(Log.WARN, message, null);
    }

    public static void warn(Object message, Throwable t) {
        log(Log.WARN, message, t);
    }

    public static void error(Object message) {
        log(Log.ERROR, message, null);
    }

    public static void error(Object message, Throwable t) {
        log(Log.ERROR, message, t);
    }
}
