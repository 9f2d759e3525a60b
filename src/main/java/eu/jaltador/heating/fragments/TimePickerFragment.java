package eu.jaltador.heating.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Time picker that sends the chosen hour and minute, plus a caller-given type, to its target
 * fragment.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {


    private int type;
    private static String timeArgKey = "eu.jaltador.heating.fragment.ARG_TIME";
    private static String typeArgKey = "eu.jaltador.heating.ARG_TYPE";

    /**
     * Creates an instance
     *
     * @param type     Time picker type
     * @param timeItem Item that holds time data
     * @return A new fragment instance
     */
    public static TimePickerFragment newInstance(int type, Date timeItem) {
        TimePickerFragment fragment = new TimePickerFragment();
        // With a null time only the type is stored, so the dialog opens at the current time.
        Bundle args = new Bundle();
        if (timeItem != null) {
            args.putSerializable(timeArgKey, timeItem);
        }
        args.putInt(typeArgKey, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates an dialog
     *
     * @param savedInstanceState State of the app
     * @return Time picker dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();

        // Set type
        if (getArguments() != null) {
            // Read again each time the dialog is created, so the type survives recreation through
            // the arguments.
            type = getArguments().getInt(typeArgKey);
        }

        // Init defaults
        if (getArguments() != null && getArguments().containsKey(timeArgKey)) {
            Date time = (Date) getArguments().getSerializable(timeArgKey);
            if (time != null) {
                // A stored time overrides the current-time default. Only hour and minute are used
                // below.
                c.setTime(time);
            }
        }

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * Triggers a callback
     *
     * @param view      View
     * @param hourOfDay Hour that was chosen on the dialog
     * @param minute    Minute that was chosen on the dialog
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the target fragment is notified. Without a TimeSetListener target the choice is
        // dropped.
        if (getTargetFragment() instanceof TimeSetListener) {
            ((TimeSetListener) getTargetFragment()).onTimeChosen(type, hourOfDay, minute);
        }
    }

    /**
     * Handles callbacks
     */
    public interface TimeSetListener {
        void onTimeChosen(int type, int hour, int minute);
    }

}
