/*
 * Extends the platform NumberPicker so that each EditText child added through the three overridden
 * addView overloads gets size 24 text, the "condensed-light" tag and a font from FontManager. Each
 * overload lets the framework attach the child first and then styles it.
 */
package eu.jaltador.heating.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.jaltador.heating.util.FontManager;

public class TimerNumberPicker extends android.widget.NumberPicker {

    public TimerNumberPicker(Context context) {
        super(context);
    }

    public TimerNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void styleChild(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTextSize(24);
            // The tag is set before applyFont runs on the same view.
            view.setTag("condensed-light");
            FontManager.getInstance(getContext()).applyFont(view);
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        styleChild(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleChild(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleChild(child);
    }
}
