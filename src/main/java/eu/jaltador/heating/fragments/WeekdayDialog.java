package eu.jaltador.heating.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;

import eu.jaltador.heating.R;
import eu.jaltador.heating.util.AppUtils;

import java.util.ArrayList;

/**
 * Dialog subclass used for showing a multi choice dialog of the weekdays.
 */
public class WeekdayDialog extends DialogBaseFragment {
    /**
     * checkedDays holds the working selection. newlySelectedDays records the days ticked and
     * uncheckedDays the days un-ticked while this dialog is shown, so cancelling can undo both.
     */
    private ArrayList<String> weekdayNames;
    private ArrayList<String> checkedDays;
    private ArrayList<String> newlySelectedDays;
    private ArrayList<String> uncheckedDays;
    private String[] weekdayLabels;
    private boolean[] checkedState;

    /**
     * Listener interface used to communicate with the associated with the dialog fragment
     */
    public interface WeekdayDialogListener {
        void onWeekdaysConfirmed(android.support.v4.app.DialogFragment dialog, ArrayList<String> weekdays);

        void onWeekdaysCancelled(android.support.v4.app.DialogFragment dialog, ArrayList<String> weekdays);
    }

    /**
     * Helper method for getting the listener object for callback
     */
    private WeekdayDialogListener getListener() {
        // getTargetFragment() is tried before getActivity(). When neither implements the listener, this returns null and no
        // callback fires.
        if (getTargetFragment() instanceof WeekdayDialogListener) {
            return (WeekdayDialogListener) getTargetFragment();
        } else if (getActivity() instanceof WeekdayDialogListener) {
            return (WeekdayDialogListener) getActivity();
        } else {
            return null;
        }
    }

    /**
     * Creates a new instance of the dialog fragment with the given {@link java.util.ArrayList} of selected
     * weekdays.
     *
     * @param selectedWeekdays the {@link java.util.ArrayList} containing the selected weekdays as Strings, send to the fragment for update
     * @return the new instance of the weekday dialog fragment
     */
    public static WeekdayDialog newInstance(ArrayList<String> selectedWeekdays) {
        WeekdayDialog dialog = new WeekdayDialog();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_WEEKDAYS_CHECKED", selectedWeekdays);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Helper method used for marking the checked weekdays.
     */
    private void markChecked(ArrayList<String> days) {
        // Matches by exact string against weekdayNames, so stored days must use the same names.
        // Strings that match no name are ignored. At least seven names are assumed.
        for (String day : days) {
            if (day.equals(weekdayNames.get(0))) {
                checkedState[0] = true;
            }
            if (day.equals(weekdayNames.get(1))) {
                checkedState[1] = true;
            }
            if (day.equals(weekdayNames.get(2))) {
                checkedState[2] = true;
            }
            if (day.equals(weekdayNames.get(3))) {
                checkedState[3] = true;
            }
            if (day.equals(weekdayNames.get(4))) {
                checkedState[4] = true;
            }
            if (day.equals(weekdayNames.get(5))) {
                checkedState[5] = true;
            }
            if (day.equals(weekdayNames.get(6))) {
                checkedState[6] = true;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        weekdayNames = AppUtils.getWeekdayNames(getActivity());
        checkedDays = new ArrayList<String>();
        newlySelectedDays = new ArrayList<String>();
        uncheckedDays = new ArrayList<String>();
        checkedState = new boolean[weekdayNames.size()];

        // initialize all states to un-checked
        for (int i = 0; i < checkedState.length; i++) {
            checkedState[i] = false;
        }

        // initialize already included weekdays states
        if (getArguments().get("eu.jaltador.heating.ARG_WEEKDAYS_CHECKED") != null) {
            checkedDays = getArguments().getStringArrayList("eu.jaltador.heating.ARG_WEEKDAYS_CHECKED");
            markChecked(checkedDays);
        }

        weekdayLabels = new String[weekdayNames.size()];

        weekdayLabels = weekdayNames.toArray(weekdayLabels);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        dialogBuilder.setTitle(R.string.title_weekday_dialog)
                .setMultiChoiceItems(weekdayLabels, checkedState, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            // Fires only on a state change, so a day is not added twice for a
                            // single tick.
                            checkedDays.add(weekdayNames.get(which));
                            // A day un-ticked and ticked again in this showing was selected before.
                            if (!uncheckedDays.remove(weekdayNames.get(which))) {
                                newlySelectedDays.add(weekdayNames.get(which));
                            }
                        } else if (checkedDays.contains(weekdayNames.get(which))) {
                            checkedDays.remove(weekdayNames.get(which));
                            if (!newlySelectedDays.remove(weekdayNames.get(which))) {
                                uncheckedDays.add(weekdayNames.get(which));
                            }
                        }
                    }
                })
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (getListener() != null) {
                                    getListener().onWeekdaysConfirmed(WeekdayDialog.this, checkedDays);
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (getListener() != null) {

                                    // Days ticked during this showing are removed, and days
                                    // un-ticked are added back, before the cancel callback
                                    // reports the selection.
                                    if (newlySelectedDays != null) {
                                        for (String s : newlySelectedDays) {
                                            if (checkedDays.contains(s)) {
                                                checkedDays.remove(s);
                                            }
                                        }
                                        checkedDays.addAll(uncheckedDays);
                                    }

                                    getListener().onWeekdaysCancelled(WeekdayDialog.this, checkedDays);
                                }
                            }
                        }
                );

        return dialogBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getListener() != null) {

            if (newlySelectedDays != null) {
                for (String s : newlySelectedDays) {
                    if (checkedDays.contains(s)) {
                        checkedDays.remove(s);
                    }
                }
                checkedDays.addAll(uncheckedDays);
            }

            getListener().onWeekdaysCancelled(WeekdayDialog.this, checkedDays);
        }
    }
}
