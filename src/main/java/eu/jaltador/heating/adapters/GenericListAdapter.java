/*
 * Extends ArrayAdapter so every row and drop-down row gets the app font from FontManager, and main
 * rows can also be recolored by position. setTextColors gives a default color and a
 * position-to-color map; until a non-null map is set, getView leaves text colors unchanged. The
 * label TextView is cached as a view tag so recycled rows skip the lookup.
 */
package eu.jaltador.heating.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.util.FontManager;

import java.util.HashMap;
import java.util.List;

/**
 * A generic adapter class with useful built-in functionality (like text coloring).
 */
public class GenericListAdapter<T> extends ArrayAdapter {

    /**
     * Maps a row position to its text color; null turns recoloring off.
     */
    private HashMap<Integer, Integer> textColors;

    private int defaultColor;

    private int selectedPosition = 0;

    /**
     * Creates a new instance.
     */
    public GenericListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    /**
     * Sets the working text colors.
     *
     * @param defaultColor   The default color to use
     * @param itemTextColors The item text colors
     */
    public void setTextColors(int defaultColor, HashMap<Integer, Integer> itemTextColors) {
        this.defaultColor = defaultColor;
        // The caller's map is held by reference, so later changes to it affect rows drawn
        // afterwards.
        textColors = itemTextColors;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View resultView = super.getDropDownView(position, convertView, parent);
        FontManager fm = FontManager.getInstance(getContext());
        fm.applyFont(resultView);

        return resultView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = super.getView(position, convertView, parent);
        FontManager fm = FontManager.getInstance(getContext());
        fm.applyFont(resultView);

        if (textColors != null) {
            // With map {2: red}, position 2 is drawn red and every other position uses
            // defaultColor.
            int itemColor = defaultColor;
            if (textColors.containsKey(position)) {
                itemColor = textColors.get(position);
            }

            // restore the assigned textView and color the text
            if (resultView.getTag(R.id.button_dialog_neutral) == null) {
                // The android.R.id.text1 lookup runs once per row view; if that view is absent,
                // the tag stays null and the row is left uncolored.
                resultView
                        .setTag(R.id.button_dialog_neutral,
                                resultView.findViewById(android.R.id.text1));
            }
            TextView itemLabel = (TextView) resultView
                    .getTag(R.id.button_dialog_neutral);
            if (itemLabel != null) {
                itemLabel.setTextColor(itemColor);
            }
        }

        return resultView;
    }

}
