/*
 * Shows the platform date picker, starting at a given date or today and blocking earlier dates,
 * then reports the chosen year, month and day to a target fragment that implements
 * OnDatePickedListener.
 */
package eu.jaltador.heating.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static String pickedDateKey = "eu.jaltador.android.fragment.ARG_PICKED_DATE";

    public static DatePickerFragment newInstance(Date date) {
        DatePickerFragment fragment = new DatePickerFragment();
        // A null date leaves the fragment without arguments, so onCreateDialog falls back to
        // today.
        if (date != null) {
            Bundle args = new Bundle();
            args.putSerializable(DatePickerFragment.pickedDateKey, date);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        if (this.getArguments() != null && this.getArguments().containsKey(DatePickerFragment.pickedDateKey)) {
            Date date = (Date) this.getArguments().get(DatePickerFragment.pickedDateKey);
            if (date != null) {
                cal.setTime(date);
            }
        }

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(getActivity(), this, year, month, day);
        // One second before now keeps today selectable while blocking every earlier day.
        picker.getDatePicker().setMinDate(System.currentTimeMillis()-1000);

        return picker;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only the target fragment is notified, not the activity; the month follows the picker's
        // zero-based numbering, as in Calendar.MONTH.
        if (this.getTargetFragment() instanceof OnDatePickedListener) {
            ((OnDatePickedListener) this.getTargetFragment()).onDatePicked(year, month, day);
        }
    }

    public interface OnDatePickedListener {
        void onDatePicked(int year, int month, int day);
    }

}
