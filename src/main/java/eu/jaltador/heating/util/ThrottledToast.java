/*
 * Wraps a Toast made by makeText and lets show() through only when the text differs from the last
 * shown text or at least THROTTLE_MS has passed. The last text and time are static and guarded by
 * the class lock, so the throttle spans every instance.
 */
package eu.jaltador.heating.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * A toast that is not shown again while the same text was shown less than THROTTLE_MS ago, so
 * repeated errors do not queue up a row of identical toasts. The text is shown through a toast
 * built by Toast.makeText; the inherited static makeText gives a plain, unthrottled toast.
 */
public class ThrottledToast extends Toast {

    private static final long THROTTLE_MS = 3500;

    private static CharSequence lastText;

    private static long lastShownAt;

    private final Toast toast;

    private final CharSequence text;

    private ThrottledToast(Context context, CharSequence text, int duration) {
        super(context);
        this.toast = Toast.makeText(context, text, duration);
        this.text = text;
        setDuration(duration);
    }

    public static ThrottledToast makeThrottled(Context context, CharSequence text, int duration) {
        return new ThrottledToast(context, text, duration);
    }

    @Override
    public void show() {
        synchronized (ThrottledToast.class) {
            long now = SystemClock.elapsedRealtime();
            // Example: the same text shown at 0 ms is dropped at 2000 ms and shown again at 3600
            // ms; a dropped call leaves lastShownAt unchanged, so the window counts from the last
            // toast actually shown.
            if (lastText != null && TextUtils.equals(lastText, text) && now - lastShownAt < THROTTLE_MS) {
                return;
            }
            lastText = text;
            lastShownAt = now;
        }
        toast.show();
    }

    public void display() {
        show();
    }

    @Override
    public void cancel() {
        toast.cancel();
    }
}
