/*
 * Shows a dialog where the user picks a duration in hours and minutes, with an optional checkbox
 * that turns the choice off. The static factory puts every setting into the arguments bundle.
 * onCreate takes the starting hour and minute from saved state or from those arguments, and
 * onCreateView then builds both pickers from them. When a minute step is given, the minute picker
 * shows stepped strings and its value is an index into skipValues, so both confirming and saving
 * state turn that index back into a minute. Confirm and cancel go to the target fragment or, if it
 * is not a listener, to the hosting activity, with the target request code as the id.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.ui.TimerNumberPicker;
import eu.jaltador.heating.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class DurationDialog extends DialogBaseFragment {

    /**
     * Keys for the arguments bundle that newInstance fills; the two STATE_ keys belong to the
     * saved-instance bundle.
     */
    private static final String ARG_TITLE = "eu.jaltador.android.ARG_TITLE";
    private static final String ARG_DESCRIPTION = "eu.jaltador.heating.ARG_DESCRIPTION";
    private static final String ARG_INITIAL_HOUR_VALUE = "eu.jaltador.heating.ARG_INITIAL_HOUR_VALUE";
    private static final String ARG_INITIAL_MINUTE_VALUE = "eu.jaltador.heating.ARG_INITIAL_MINUTE_VALUE";
    private static final String ARG_DISABLE_STRING = "eu.jaltador.heating.ARG_DISABLE_STRING";
    private static final String ARG_INITIAL_DISABLE = "eu.jaltador.heating.ARG_INITIAL_DISABLE";
    private static final String ARG_HOUR_MIN = "eu.jaltador.heating.ARG_HOUR_MIN";
    private static final String ARG_HOUR_MAX = "eu.jaltador.heating.ARG_HOUR_MAX";
    private static final String ARG_MINUTE_MIN = "eu.jaltador.heating.ARG_MINUTE_MIN";
    private static final String ARG_MINUTE_MAX = "eu.jaltador.heating.ARG_MINUTE_MAX";
    private static final String ARG_MINUTE_SKIP = "eu.jaltador.heating.ARG_MINUTE_SKIP";
    private static final String STATE_CURRENT_HOUR_VALUE = "eu.jaltador.heating.STATE_CURRENT_HOUR_VALUE";
    private static final String STATE_CURRENT_MINUTE_VALUE = "eu.jaltador.heating.STATE_CURRENT_MINUTE_VALUE";

    /**
     * Receives the result; id is the target request code, and minutes is always a real minute,
     * never a picker index.
     */
    public interface DurationListener {
        void onDurationSelected(int id, int hours, int minutes, boolean disabled);

        void onDurationCancelled(int id);
    }

    private TimerNumberPicker hourPicker;
    private TimerNumberPicker minutePicker;
    private CheckBox disableCheckBox;

    /**
     * Starting hour and minute, set in onCreate before onCreateView reads them.
     */
    private int hourValue;
    private int minuteValue;

    /**
     * Minute strings shown when a step is set; the minute picker's value is an index into this
     * list, which stays null without a step.
     */
    private ArrayList<String> skipValues;

    /**
     * A target fragment that implements the interface wins over the activity; with neither, this
     * returns null and results are dropped while the dialog still dismisses.
     */
    private DurationListener getListener() {
        if (getTargetFragment() instanceof DurationListener) {
            return (DurationListener) getTargetFragment();
        } else if (getActivity() instanceof DurationListener) {
            return (DurationListener) getActivity();
        } else {
            return null;
        }
    }

    /**
     * Settings travel in the arguments bundle so they survive fragment recreation; a minuteSkip of
     * zero or less selects the plain minute range.
     */
    public static DurationDialog newInstance(
            String title,
            String description,
            int hourValue,
            int minuteValue,
            String disableLabel,
            boolean disabled,
            int hourMinValue,
            int hourMaxValue,
            int minuteMinValue,
            int minuteMaxValue,
            int minuteSkip) {

        DurationDialog fragment = new DurationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        args.putInt(ARG_INITIAL_HOUR_VALUE, hourValue);
        args.putInt(ARG_INITIAL_MINUTE_VALUE, minuteValue);
        args.putString(ARG_DISABLE_STRING, disableLabel);
        args.putBoolean(ARG_INITIAL_DISABLE, disabled);
        args.putInt(ARG_HOUR_MIN, hourMinValue);
        args.putInt(ARG_HOUR_MAX, hourMaxValue);
        args.putInt(ARG_MINUTE_MIN, minuteMinValue);
        args.putInt(ARG_MINUTE_MAX, minuteMaxValue);
        args.putInt(ARG_MINUTE_SKIP, minuteSkip);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflateDialog(inflater);

        View contentView = inflater.inflate(R.layout.timer_duration_dialog_layout, container, false);

        TextView description = (TextView) contentView.findViewById(R.id.text_duration_alarm_dialog_description);
        String descriptionText = getArguments().getString(ARG_DESCRIPTION);
        description.setText(descriptionText);
        // The description line is hidden when the text is null or empty.
        description.setVisibility(!TextUtils.isEmpty(descriptionText) ? View.VISIBLE : View.GONE);

        TextView hourLabel = (TextView) contentView.findViewById(R.id.text_duration_alarm_dialog_h_label);
        TextView minuteLabel = (TextView) contentView.findViewById(R.id.text_duration_alarm_dialog_m_label);

        hourPicker = (TimerNumberPicker) contentView.findViewById(R.id.number_picker_hour_duration_alarm_dialog);
        // Blocks focus on the picker's inner text field, so values change only through the wheel.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setMinValue(getArguments().getInt(ARG_HOUR_MIN));
        hourPicker.setMaxValue(getArguments().getInt(ARG_HOUR_MAX));

        minutePicker = (TimerNumberPicker) contentView.findViewById(R.id.number_picker_minute_duration_alarm_dialog);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Must run after onCreate has set minuteValue, because it selects the starting minute from
        // it and fills skipValues, which the confirm button and onSaveInstanceState read.
        setupMinuteValues(minutePicker,
                getArguments().getInt(ARG_MINUTE_MIN),
                getArguments().getInt(ARG_MINUTE_MAX),
                getArguments().getInt(ARG_MINUTE_SKIP));

        hourPicker.setValue(hourValue);

        disableCheckBox = (CheckBox) contentView.findViewById(R.id.checkbox_disable_duration_alarm);
        String disableCheckboxText = getArguments().getString(ARG_DISABLE_STRING);
        // With no label the checkbox is hidden and cannot be used.
        if (TextUtils.isEmpty(disableCheckboxText)) {
            disableCheckBox.setVisibility(View.GONE);
            disableCheckBox.setEnabled(false);
        } else {
            disableCheckBox.setText(disableCheckboxText);

            // The listener is attached before setChecked, so an initially checked box greys out
            // the labels and pickers straight away.
            disableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hourLabel.setEnabled(!isChecked);
                    minuteLabel.setEnabled(!isChecked);
                    setPickerEnabled(hourPicker, !isChecked);
                    setPickerEnabled(minutePicker, !isChecked);
                }
            });

            boolean disabled = getArguments().getBoolean(ARG_INITIAL_DISABLE);
            disableCheckBox.setChecked(disabled);
        }

        setContent(contentView);

        // Only cancelling is handled here; the positive button reports through its own click
        // listener below.
        setCallback(new DialogCallback() {
            @Override
            public void onButtonClicked(int dialogId, int resultCode, Bundle extras) {

            }

            @Override
            public void onDialogCancelled(int dialogId) {
                if (getListener() != null) {
                    getListener().onDurationCancelled(getTargetRequestCode());
                }
            }
        });

        bindPositive((Button) view.findViewById(R.id.button_dialog_positive), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {

                    // With a minute step the picker holds an index into skipValues
                    final int minuteValue;
                    // Turns the picker index back into a minute, falling back to the initial
                    // argument minute if the text does not parse.
                    if (hasMinuteSkip() && skipValues != null) {
                        String minuteText = skipValues.get(minutePicker.getValue());
                        minuteValue = AppUtils.parseIntOrDefault(minuteText, getArguments().getInt(ARG_INITIAL_MINUTE_VALUE));
                    } else {
                        minuteValue = minutePicker.getValue();
                    }

                    getListener().onDurationSelected(
                            getTargetRequestCode(),
                            hourPicker.getValue(),
                            minuteValue,
                            disableCheckBox.isChecked());
                }
                // Dismisses whether or not a listener received the result.
                dismiss();
            }
        });

        hourPicker.setWrapSelectorWheel(true);
        // The minute wheel does not wrap, so it stops at the last stepped value instead of rolling
        // over to the first.
        minutePicker.setWrapSelectorWheel(false);

        return view;
    }

    private boolean hasMinuteSkip() {
        return getArguments().getInt(ARG_MINUTE_SKIP) > 0;
    }

    /**
     * Fills the minute picker either with the plain range or, when a minute step is set,
     * with the stepped values and selects the one closest to the initial (or restored) minute.
     */
    private void setupMinuteValues(
            NumberPicker picker,
            int minMinute,
            int maxMinute,
            int minuteSkip) {

        // Example with min 0, max 59 and step 15: the list starts as [0], the loop adds 15, 30 and
        // 45, stops at 60, and 59 is then appended, giving [0, 15, 30, 45, 59].
        if (hasMinuteSkip()) {

            // Local copy of the starting minute, which is either the initial argument or the value
            // restored in onCreate.
            int minuteValue = this.minuteValue;

            // Tracks strings already in the list, so the loop adds no duplicates.
            HashSet<String> alreadyAddedValues = new HashSet<>();

            skipValues = new ArrayList<>();
            skipValues.add(String.valueOf(minMinute));
            alreadyAddedValues.add(String.valueOf(minMinute));
            alreadyAddedValues.add(String.valueOf(maxMinute));

            // The loop adds only values below maxMinute; maxMinute itself is always appended
            // afterwards as the last entry.
            int currentValue = minMinute + minuteSkip;
            if (currentValue < maxMinute) {
                while (currentValue < maxMinute) {
                    String minute = String.valueOf(currentValue);
                    if (!alreadyAddedValues.contains(minute)) {
                        skipValues.add(minute);
                        alreadyAddedValues.add(minute);
                    }
                    currentValue += minuteSkip;
                }
            }

            skipValues.add(String.valueOf(maxMinute));

            // Picks the entry closest to the initial (or restored) minute. Strict < keeps the earlier
            // entry on a tie, e.g. 52 against 45 and 59 selects 45.
            int minDiff = Integer.MAX_VALUE;
            int minDiffPosition = 0;
            for (int i = 0; i < skipValues.size(); i++) {
                // An entry that does not parse counts as minute 0.
                int currentMinuteValue = AppUtils.parseIntOrDefault(skipValues.get(i), 0);
                if (Math.abs(minuteValue - currentMinuteValue) < minDiff) {
                    minDiff = Math.abs(minuteValue - currentMinuteValue);
                    minDiffPosition = i;
                }
            }

            String[] array = new String[skipValues.size()];
            skipValues.toArray(array);
            Logger.debug("setupSkipValuesIfNeeded: " + Arrays.toString(array));
            picker.setDisplayedValues(array);
            // The picker now ranges over list indexes 0 to size minus 1, and each index shows the
            // matching string.
            picker.setMinValue(0);
            picker.setMaxValue(array.length - 1);
            picker.setValue(minDiffPosition);
        } else {
            // Without a step the picker value is the minute itself, and setValue clamps the
            // starting minute into the min to max range.
            minutePicker.setMinValue(getArguments().getInt(ARG_MINUTE_MIN));
            minutePicker.setMaxValue(getArguments().getInt(ARG_MINUTE_MAX));
            minutePicker.setValue(minuteValue);
        }
    }

    /**
     * The child views are also toggled, so the inner text and buttons match the picker's enabled
     * state.
     */
    private void setPickerEnabled(NumberPicker picker, boolean enabled) {
        if (picker != null) {
            picker.setEnabled(enabled);

            int count = picker.getChildCount();
            for (int i = 0; i < count; i++) {
                picker.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored values take precedence over the arguments, so recreating the fragment keeps the
        // user's current choice instead of the initial one.
        if (savedInstanceState != null) {
            hourValue = savedInstanceState.getInt(STATE_CURRENT_HOUR_VALUE);
            minuteValue = savedInstanceState.getInt(STATE_CURRENT_MINUTE_VALUE);
        } else {
            hourValue = getArguments().getInt(ARG_INITIAL_HOUR_VALUE);
            minuteValue = getArguments().getInt(ARG_INITIAL_MINUTE_VALUE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pickers are null when no view was created; the stored values are then passed on
        // unchanged.
        if (hourPicker != null) {
            outState.putInt(STATE_CURRENT_HOUR_VALUE, hourPicker.getValue());
        } else {
            outState.putInt(STATE_CURRENT_HOUR_VALUE, hourValue);
        }

        if (minutePicker != null) {
            // With a step, the saved value is the minute shown at the current index, not the index
            // itself, so after recreation setupMinuteValues selects the entry nearest to it.
            outState.putInt(STATE_CURRENT_MINUTE_VALUE, hasMinuteSkip() && skipValues != null ? AppUtils.parseIntOrDefault(skipValues.get(minutePicker.getValue()), minuteValue) : minutePicker.getValue());
        } else {
            outState.putInt(STATE_CURRENT_MINUTE_VALUE, minuteValue);
        }
    }
}
