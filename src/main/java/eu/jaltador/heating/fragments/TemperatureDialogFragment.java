/*
 * A dialog that lets the user pick a whole temperature between a minimum and a maximum, with an
 * optional checkbox that switches the value off. newInstance packs the settings into arguments,
 * and onCreateView builds the picker and checkbox from them, preferring saved state for the
 * current value and for the checkbox flag. The checkbox and picker stay linked, so checking the
 * box turns the picker off. Confirming reports the value and checkbox state to the listener, and
 * cancelling reports a dismissal, both with the target request code as id.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import eu.jaltador.heating.R;
import eu.jaltador.heating.ui.NumberPicker;
import eu.jaltador.heating.util.FontManager;

/**
 * Dialog for choosing a temperature value
 */
public class TemperatureDialogFragment extends DialogBaseFragment implements NumberPicker.OnSelectedStateChangeListener {

    /**
     * Arguments constants
     */
    public static final String ARG_TITLE = "eu.jaltador.android.ARG_TITLE";
    public static final String ARG_INITIAL_VALUE = "eu.jaltador.heating.ARG_INITIAL_VALUE";
    public static final String ARG_DISABLE_STRING = "eu.jaltador.heating.ARG_DISABLE_STRING";
    public static final String ARG_INITIAL_DISABLE = "eu.jaltador.heating.ARG_INITIAL_DISABLE";
    public static final String ARG_MIN = "eu.jaltador.heating.ARG_MIN";
    public static final String ARG_MAX = "eu.jaltador.heating.ARG_MAX";
    public final static String ARG_SUPPORT_NEGATIVE_VALUES = "eu.jaltador.heating.ARG_SUPPORT_NEGATIVE_VALUES";
    /**
     * Saved-state keys. The current value is stored as returned by clampTargetTemp in
     * onSaveInstanceState.
     */
    public static final String STATE_CURRENT_VALUE = "eu.jaltador.heating.STATE_CURRENT_VALUE";
    public static final String STATE_CAN_BE_DISABLED = "eu.jaltador.heating.STATE_CAN_BE_DISABLED";

    /**
     * Widgets of dialog
     */
    private NumberPicker temperaturePicker;
    private CheckBox disableCheckBox;

    /**
     * Flag set if should show the checkbox for disabling value
     */
    private boolean canBeDisabled;

    /**
     * Kept from the arguments so onSaveInstanceState can pass the same bounds to clampTargetTemp.
     */
    private int minValue;

    private int maxValue;

    /**
     * The listener is looked up again on every call and never stored. getTargetFragment() is checked before getActivity(),
     * so if both implement the interface, getTargetFragment() wins. Returns null when neither does, so every
     * caller checks first.
     */
    private TemperatureSelectionListener getListener() {
        if (getTargetFragment() instanceof TemperatureSelectionListener) {
            return (TemperatureSelectionListener) getTargetFragment();
        } else if (getActivity() instanceof TemperatureSelectionListener) {
            return (TemperatureSelectionListener) getActivity();
        } else {
            return null;
        }
    }

    /**
     * Creates new instance of dialog
     * @param title title of dialog
     * @param initValue initial value
     * @param disableString string shown at disable checkbox
     * @param initDisable initial state of the disable check box
     * @param minValue minimum value for temperature dial
     * @param maxValue maximum value for temperature dial
     * @param canBeDisabled whether the disable checkbox is shown
     *
     * @return the newly created instance of dialog
     */
    public static TemperatureDialogFragment newInstance(String title, int initValue, String disableString, boolean
            initDisable, int minValue, int maxValue, boolean canBeDisabled) {
        TemperatureDialogFragment dialogF = new TemperatureDialogFragment();
        Bundle data = new Bundle();
        data.putString(ARG_TITLE, title);
        data.putInt(ARG_INITIAL_VALUE, initValue);
        data.putString(ARG_DISABLE_STRING, disableString);
        data.putBoolean(ARG_INITIAL_DISABLE, initDisable);
        data.putInt(ARG_MIN, minValue);
        data.putInt(ARG_MAX, maxValue);
        // The canBeDisabled flag is stored under ARG_SUPPORT_NEGATIVE_VALUES, and onCreateView
        // reads it back from that same key.
        data.putBoolean(ARG_SUPPORT_NEGATIVE_VALUES, canBeDisabled);
        dialogF.setArguments(data);
        return dialogF;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateDialog(inflater);
        View contentView = inflater.inflate(R.layout.alarm_choice_dialog_layout, null);
        temperaturePicker = (NumberPicker) contentView.findViewById(R.id.number_picker_alarm_dialog);
        temperaturePicker.setOnSelectedStateChangeListener(this);
        temperaturePicker.hideUnit();

        if (savedInstanceState != null) {
            canBeDisabled = savedInstanceState.getBoolean(STATE_CAN_BE_DISABLED);
        } else {
            canBeDisabled = getArguments().getBoolean(ARG_SUPPORT_NEGATIVE_VALUES);
        }
        FontManager.getInstance(getActivity()).applyFont(temperaturePicker);
        disableCheckBox = (CheckBox) contentView.findViewById(R.id.checkbox_disable_alarm);
        disableCheckBox.setText(getArguments().getString(ARG_DISABLE_STRING));
        // The listener is attached before setChecked, so an initially checked box already turns
        // the picker off.
        disableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                temperaturePicker.setOn(!isChecked);
            }
        });
        disableCheckBox.setChecked(getArguments().getBoolean(ARG_INITIAL_DISABLE));
        // INVISIBLE rather than GONE keeps the checkbox's space in the layout while it is hidden.
        disableCheckBox.setVisibility(canBeDisabled ? View.VISIBLE : View.INVISIBLE);
        setContent(contentView);
        setCallback(new DialogBaseFragment.DialogCallback() {
            @Override
            public void onButtonClicked(int id, int buttonType, Bundle data) {

            }

            @Override
            public void onDialogCancelled(int id) {
                // Cancelling reports only the request code, and no value is sent.
                if (getListener() != null) {
                    getListener().onDismissed(getTargetRequestCode());
                }
            }
        });

        // The bounds are set on the picker before the target value, so the value is applied with
        // the range already in place.
        minValue = getArguments().getInt(ARG_MIN);
        maxValue = getArguments().getInt(ARG_MAX);
        temperaturePicker.setMinValue(minValue);
        temperaturePicker.setMaxValue(maxValue);
        int currentValue;
        // A restored value replaces the initial one, but the on/off state set below always comes
        // from the arguments.
        if (savedInstanceState != null) {
            currentValue = savedInstanceState.getInt(STATE_CURRENT_VALUE);
        } else {
            currentValue = getArguments().getInt(ARG_INITIAL_VALUE);
        }
        temperaturePicker.setTargetTemp(currentValue);
        // The picker is on exactly when the arguments say the value starts enabled, matching the
        // checkbox set above.
        temperaturePicker.setOn(!getArguments().getBoolean(ARG_INITIAL_DISABLE));

        Button yesButton = (Button) view.findViewById(R.id.button_dialog_positive);
        bindPositive(yesButton, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    // The cast drops any fraction, so a picker value of 21.5 is reported as 21.
                    int value = (int) temperaturePicker.getValue();
                    if (disableCheckBox.isChecked()) {
                        // -100 marks a disabled value
                        value = -100;
                    }
                    getListener().onTemperatureConfirmed(getTargetRequestCode(), value, disableCheckBox.isChecked());
                }
                // The dialog closes even when no listener is found, and the choice is then not
                // delivered anywhere.
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onSelected(double value) {
        // Callbacks that arrive before onCreateView has set the picker are ignored. Otherwise the
        // selected value becomes the picker's target.
        if (temperaturePicker != null) {
            temperaturePicker.setTargetTemp(value);
        }
    }

    /**
     * Listener receiving the confirmed value and disabled state, or the dismissal of the dialog
     */
    public interface TemperatureSelectionListener {
        /**
         * id is the dialog's target request code, and temperature is -100 whenever disabled is
         * true.
         */
        void onTemperatureConfirmed(int id, int temperature, boolean disabled);
        void onDismissed(int id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores what clampTargetTemp returns for the bounds taken from the arguments, and
        // onCreateView passes that value back to setTargetTemp on restore.
        outState.putInt(STATE_CURRENT_VALUE,
                (int) temperaturePicker.clampTargetTemp(minValue, maxValue));
        outState.putBoolean(STATE_CAN_BE_DISABLED, canBeDisabled);
    }
}
