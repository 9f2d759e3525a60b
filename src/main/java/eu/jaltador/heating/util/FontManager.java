/*
 * Applies custom typefaces to text views according to each view's tag, through an app-wide
 * singleton. applyFont walks a view tree and asks getTypeface for each text view's tag.
 * getTypeface maps the tag to a file and caches each loaded Typeface in a map shared by all
 * callers, which is why it is synchronized. setActionbarFont walks the window's decor view,
 * tracking whether it is inside a toolbar, and gives untagged toolbar text the condensed light
 * face.
 */
package eu.jaltador.heating.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.jaltador.heating.api.Logger;

import java.util.HashMap;

/**
 * Sets the app's typefaces on text views. The typeface is chosen by the view's tag
 * ("condensed-light", "light", "regular", "medium", "bold") and loaded once from
 * assets/fonts/; views without one of these tags keep their typeface.
 */
public class FontManager {

    private static final String FONT_FOLDER = "fonts/";

    private static final String TAG_CONDENSED_LIGHT = "condensed-light";

    /** Tag to font file; "medium" shares the bold file. */
    private static final HashMap<String, String> FONT_FILES = new HashMap<>();

    static {
        FONT_FILES.put(TAG_CONDENSED_LIGHT, "condensed-light.ttf");
        FONT_FILES.put("light", "light.ttf");
        FONT_FILES.put("regular", "regular.ttf");
        FONT_FILES.put("medium", "bold.ttf");
        FONT_FILES.put("bold", "bold.ttf");
    }

    private static FontManager instance;

    private final Context context;

    /**
     * Only successful loads are stored, so a file that failed is tried again on every lookup.
     */
    private final HashMap<String, Typeface> typefaces = new HashMap<>();

    private FontManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that only one instance is ever made. The application context is kept when
     * available, so the singleton does not hold an activity. Contexts passed on later calls are
     * ignored.
     */
    public static synchronized FontManager getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new FontManager(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * The typeface for a tag, or null when the tag names no font or its file cannot be loaded.
     */
    private synchronized Typeface getTypeface(Object tag) {
        // Views without a tag (null) and tags of other types give null, and their typeface is left
        // alone.
        if (!(tag instanceof String)) {
            return null;
        }
        String file = FONT_FILES.get(tag);
        if (file == null) {
            return null;
        }
        Typeface typeface = typefaces.get(file);
        if (typeface == null) {
            try {
                // createFromAsset can throw a RuntimeException when the asset cannot be loaded.
                // That exception is logged and null returned.
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_FOLDER + file);
                typefaces.put(file, typeface);
            } catch (RuntimeException e) {
                Logger.getLogger(FontManager.class).error("getTypeface: " + file, e);
            }
        }
        return typeface;
    }

    /**
     * Sets the tagged typeface on the view, or on every text view below it when it is a group.
     */
    public void applyFont(View view) {
        // Groups are only recursed into, never styled themselves. For example, a layout holding a
        // TextView tagged "bold" and one tagged "x" changes only the first.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            Typeface typeface = getTypeface(view.getTag());
            if (typeface != null) {
                ((TextView) view).setTypeface(typeface);
            }
        }
    }

    public void applyTypeface(View view) {
        applyFont(view);
    }

    public void applyCondensedLight(TextView textView) {
        Typeface typeface = getTypeface(TAG_CONDENSED_LIGHT);
        // A null view or a font that cannot be loaded makes this a no-op.
        if (textView != null && typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    /**
     * Sets the fonts of the activity's toolbar: a tagged text view gets its tag's typeface, the
     * others (the title) the condensed light one. Does nothing before the activity has a view.
     */
    public void setActionbarFont(Activity activity) {
        // peekDecorView returns null until the decor exists and does not create it, unlike
        // getDecorView.
        View decor = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
        if (decor != null) {
            applyToolbarFont(decor, false);
        }
    }

    private void applyToolbarFont(View view, boolean inToolbar) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Once inside a support or platform Toolbar, the flag stays true for every descendant,
            // however deep.
            boolean toolbar = inToolbar || view instanceof Toolbar
                    || view instanceof android.widget.Toolbar;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyToolbarFont(group.getChildAt(i), toolbar);
            }
        } else if (inToolbar && view instanceof TextView) {
            // A tagged view is looked up twice, here and in applyFont. The second lookup hits the
            // cache.
            if (getTypeface(view.getTag()) != null) {
                applyFont(view);
            } else {
                applyCondensedLight((TextView) view);
            }
        }
    }
}
