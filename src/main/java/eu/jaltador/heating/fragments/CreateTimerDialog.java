/*
 * Collects the days, start time and end time for a zone or relay timer and hands the resulting
 * ZoneTimer to a listener. Both factory methods put everything into the fragment arguments;
 * onCreate reads them into fields and builds the start and end calendars, or restores them from
 * saved state, before onCreateView fills the fields. Taps on the fields open a weekday picker or
 * duration pickers targeted back at this fragment, whose callbacks update the shared fields,
 * reject an end not after the start, and enable the done button once all three texts are filled.
 * Done builds the timer, notifies the listener and dismisses.
 */
package eu.jaltador.heating.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.ZoneTimer;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CreateTimerDialog extends DialogBaseFragment implements DurationDialog.DurationListener, WeekdayDialog.WeekdayDialogListener {

    /**
     * Enabled only while dateTimePicked is true; every change to that flag is followed by
     * setEnabled so the two stay in step.
     */
    protected Button doneButton;
    protected EditText startTimeText;
    protected EditText dateText;
    protected Controller controller;
    /**
     * Holds the last accepted start time; only its hour and minute are read, and failed checks in
     * onDurationSelected rebuild startTimeFromMidnight from it.
     */
    protected GregorianCalendar startTime;

    private EditText endTimeText;
    private GregorianCalendar endTime;
    /**
     * Starts from the argument (true for edit instances), then goes true once all three fields
     * have text and false when an end time is rejected.
     */
    private boolean dateTimePicked;
    private ArrayList<String> weekdays;
    private String zoneOrRelayId;
    /**
     * Minutes since midnight as a decimal string, e.g. 07:05 is "425"; null until set by arguments
     * or a picker.
     */
    private String startTimeFromMidnight;
    private String endTimeFromMidnight;
    /**
     * Empty or null for a new timer; saveTimer then passes "" to ZoneTimer.
     */
    private String timerIndex;


    /**
     * Looked up fresh on each use through getTimerListener, so a recreated target or activity
     * still gets the callback.
     */
    public interface OnTimerCreatedListener {
        void onTimerCreated(ZoneTimer timer);
        void onTimerCancelled();
    }

    private GregorianCalendar newCalendar() {
        return new GregorianCalendar();
    }

    private void saveTimer() {
        logger.debug("createSchedule");

        // The id is always -1L here. Long.valueOf throws NumberFormatException if zoneOrRelayId is
        // not a decimal number.
        ZoneTimer timer = new ZoneTimer(-1L, TextUtils.isEmpty(timerIndex)? "" : timerIndex, startTimeFromMidnight, endTimeFromMidnight, Long.valueOf(zoneOrRelayId));
        timer.setWeekday(weekdays);

        if (getTimerListener() != null) {
            getTimerListener().onTimerCreated(timer);
        }

        // Runs whether or not a listener was found, so done always closes the dialog.
        dismiss();
    }

    private CreateTimerDialog.OnTimerCreatedListener getTimerListener() {
        // The target fragment wins over the hosting activity when both implement the listener;
        // null means results are dropped.
        if (getTargetFragment() instanceof OnTimerCreatedListener) {
            return (CreateTimerDialog.OnTimerCreatedListener)getTargetFragment();
        }
        else if (getActivity() instanceof OnTimerCreatedListener) {
            return (CreateTimerDialog.OnTimerCreatedListener)getActivity();
        }
        else {
            return null;
        }
    }

    /**
     * Leaves weekdays, times and index out of the arguments, so onCreate reads them as null, no
     * times are shown and done starts disabled.
     */
    public static CreateTimerDialog newInstance(Controller controller, String zoneOrRelayId) {

        CreateTimerDialog createDialog = new CreateTimerDialog();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        args.putString("eu.jaltador.heating.ARG_ZONE_OR_RELAY_ID", zoneOrRelayId);
        args.putBoolean("eu.jaltador.heating.ARG_ARE_DATETIME_PICKED", false);
        createDialog.setArguments(args);
        return createDialog;
    }

    /**
     * startTime and endTime are minutes-from-midnight strings; the picked flag is stored as true
     * so done is enabled immediately for an existing timer.
     */
    public static CreateTimerDialog newEditInstance(Controller controller, String zoneOrRelayId,  ArrayList<String> weekdays, String startTime, String endTime, String timerIndex) {

        CreateTimerDialog createDialog = new CreateTimerDialog();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        args.putSerializable("eu.jaltador.heating.ARG_WEEKDAYS_ARRAY", weekdays);
        args.putString("eu.jaltador.heating.ARG_ZONE_OR_RELAY_ID", zoneOrRelayId);
        args.putString("eu.jaltador.heating.ARG_START_TIME", startTime);
        args.putString("eu.jaltador.heating.ARG_END_TIME", endTime);
        args.putBoolean("eu.jaltador.heating.ARG_ARE_DATETIME_PICKED", true);
        args.putString("eu.jaltador.heating.ARG_TIMER_INDEX", timerIndex);

        createDialog.setArguments(args);
        return createDialog;
    }

    /**
     * Prefixes "0" when the number is below 10, e.g. (7, "7") gives "07" and (12, "12") gives
     * "12"; the string passed in is expected to be that same number.
     */
    private String padWithZero(int minus, String plus ) {
        return minus < 10 ? "0" + plus: plus;

    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_create_timer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateDialog(inflater);
        View content = inflater.inflate(R.layout.create_timer_dialog_fragment_layout, container);
        setContent(content);

        doneButton = (Button)content.findViewById(R.id.btn_schedule_done);
        dateText = (EditText)content.findViewById(R.id.date_text);
        startTimeText = (EditText)content.findViewById(R.id.time_text);
        endTimeText = (EditText)content.findViewById(R.id.text_end_time);

        String weekdaysNames ;
        // Null leaves the field as inflated; an empty list still sets the formatted text, with an
        // empty name list.
        if (weekdays != null){
            if (weekdays.isEmpty()) {
                weekdaysNames = "";
            } else {
                weekdaysNames = AppUtils.getShortNames(weekdays).toString();
            }

            dateText.setText(getString(R.string.text_selected_weekdays, weekdaysNames));
        }

        // Only when both times are known; the values shown come from the calendars, which onCreate
        // or saved state already set from these strings.
        if (endTimeFromMidnight != null && startTimeFromMidnight != null) {
            String startHour = padWithZero(startTime.get(Calendar.HOUR_OF_DAY),String.valueOf(startTime.get(Calendar.HOUR_OF_DAY)));
            String startMinute = padWithZero(startTime.get(Calendar.MINUTE),String.valueOf(startTime.get(Calendar.MINUTE)));
            String endHour = padWithZero(endTime.get(Calendar.HOUR_OF_DAY),String.valueOf(endTime.get(Calendar.HOUR_OF_DAY)));
            String endMinute = padWithZero(endTime.get(Calendar.MINUTE),String.valueOf(endTime.get(Calendar.MINUTE)));

            endTimeText.setText(getString(R.string.text_end_time, endHour, endMinute));
            startTimeText.setText(getString(R.string.text_start_time, startHour, startMinute));
        }

        dateText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogFragment dialog = WeekdayDialog.newInstance(weekdays);
                // Request code 1; the picker reports back through onWeekdaysConfirmed or
                // onWeekdaysCancelled.
                dialog.setTargetFragment(CreateTimerDialog.this, 1);
                dialog.show(getFragmentManager(), "eu.jaltador.heating.TAG_WEEKDAY_PICKER");
                AppUtils.hideKeyboard(getActivity(), dateText);
            }
        });
        // Not focusable, so a tap goes to the click listener and opens the picker instead of
        // editing the text.
        startTimeText.setFocusable(false);
        startTimeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logger.debug("start Time Edit " + startTime.getTime().toString());
                int hours = startTime.get(Calendar.HOUR_OF_DAY);
                int minutes = startTime.get(Calendar.MINUTE);
                DurationDialog dialog = DurationDialog.newInstance(getResources().getString(R.string.title_start_time), null, hours, minutes, null, false, 0, 23, 0, 45, 15);
                // Request code 2 marks the start picker in onDurationSelected.
                DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, "eu.jaltador.heating.TAG_START_TIME_PICKER", CreateTimerDialog.this, 2);
            }
        });
        endTimeText.setFocusable(false);
        // The end field stays disabled until a start time exists; onDurationSelected enables it
        // after a start pick.
        endTimeText.setEnabled(!TextUtils.isEmpty(startTimeFromMidnight));
        endTimeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logger.debug("end Time Edit " + endTime.getTime().toString());
                // With no end shown yet, the end calendar's minute is set to the start minute plus
                // one before the picker opens, e.g. start minute 30 gives 31; the lenient calendar
                // carries 60 into the next hour.
                if (TextUtils.isEmpty(endTimeText.getText().toString()))
                {
                    if (TextUtils.isEmpty(startTime.getTime().toString())){
                        endTime.add(Calendar.MINUTE, 1);
                    }
                    else {
                        endTime.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE) + 1);
                    }
                }
                int hours = endTime.get(Calendar.HOUR_OF_DAY);
                int minutes = endTime.get(Calendar.MINUTE);
                DurationDialog dialog = DurationDialog.newInstance(getResources().getString(R.string.title_end_time), null, hours, minutes, null, false, 0, 23, 0, 45, 15);
                // Request code 3 marks the end picker in onDurationSelected.
                DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, "eu.jaltador.heating.TAG_END_TIME_PICKER", CreateTimerDialog.this, 3);
            }
        });
        doneButton.setEnabled(dateTimePicked);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTimer();
            }
        });

        return v;
    }

    @Override
    public void onDurationSelected(int requestCode, int hours, int minutes, boolean repeat) {
        String endTmString, startTmString;
        // 2: start time picker, 3: end time picker; times are kept as minutes from midnight
        switch (requestCode) {
            // E.g. 7:05 is padded to "07" and "05", parsed back and stored as 7*60+5 = "425".
            case 2: {
                String sMinute = String.valueOf(minutes);
                String sHour = String.valueOf(hours);
                String sMinuteString = padWithZero(minutes, sMinute);
                String sHourString = padWithZero(hours, sHour);
                startTmString = Integer.toString(Integer.valueOf(sHourString).intValue() * 60 + Integer.valueOf(sMinuteString).intValue());
                startTimeFromMidnight = startTmString;

                // The end in minutes is recomputed from the end calendar so the comparison uses
                // the last accepted end.
                if (this.endTime!=null) {
                    this.endTimeFromMidnight = Integer.toString(this.endTime.get(Calendar.HOUR_OF_DAY) * 60 + this.endTime.get(Calendar.MINUTE));
                // The check applies only when an end is already displayed. E.g. end 08:00 is 480
                // and a new start 09:00 is 540; 480 <= 540, so the pick is refused and the early
                // return skips the done-button check below.
                if (Integer.valueOf(this.endTimeFromMidnight).intValue() <= Integer.valueOf(startTmString).intValue() && !TextUtils.isEmpty(endTimeText.getText().toString())) {
                    Toast.makeText(getActivity(),getString(R.string.error_endtime_before_starttime), Toast.LENGTH_LONG).show();
                    this.dateTimePicked= false;
                    this.doneButton.setEnabled(this.dateTimePicked);
                    // The start calendar has not been changed yet, so this puts
                    // startTimeFromMidnight back to the previous accepted start.
                    this.startTimeFromMidnight = Integer.toString(this.startTime.get(Calendar.HOUR_OF_DAY) * 60 + this.startTime.get(Calendar.MINUTE));
                    return;
                }
                // Seconds are zeroed and the date kept, so only hour and minute change.
                this.startTime.set(this.startTime.get(Calendar.YEAR), this.startTime.get(Calendar.MONTH), this.startTime.get(Calendar.DATE), hours, minutes, 0);
                this.startTimeText.setText(getActivity().getResources().getString(R.string.text_start_time, sHourString, sMinuteString));
                this.endTimeText.setEnabled(true);
            }
                else
                {
                    // Only the text and end field change here; the start calendar keeps its old
                    // value.
                    startTimeText.setText(getActivity().getResources().getString(R.string.text_start_time, sHourString, sMinuteString));

                    endTimeText.setEnabled(true);
                }
                break;
            }
            case 3: {
                String eMinute = String.valueOf(minutes);
                String eHour = String.valueOf(hours);
                String eMinuteString = padWithZero( minutes, eMinute);
                String eHourString = padWithZero( hours, eHour);
                endTmString = Integer.toString(Integer.valueOf(eHourString).intValue() * 60 + Integer.valueOf(eMinuteString).intValue());
                this.endTimeFromMidnight = endTmString;
                // Equal times are refused as well, since the comparison is <=, and unlike the
                // start branch no displayed text is required.
                if (this.startTime!=null) {
                    this.startTimeFromMidnight = String.valueOf(this.startTime.get(Calendar.HOUR_OF_DAY) * 60 + this.startTime.get(Calendar.MINUTE));
                    if (Integer.valueOf(this.endTimeFromMidnight).intValue() <= Integer.valueOf(this.startTimeFromMidnight).intValue()) {
                        Toast.makeText(getActivity(),getString(R.string.error_endtime_before_starttime), Toast.LENGTH_LONG).show();
                        this.dateTimePicked = false;
                        this.doneButton.setEnabled(this.dateTimePicked);
                        // Reverts to the previous accepted end held by the unchanged end calendar.
                        this.endTimeFromMidnight = Integer.toString(this.endTime.get(Calendar.HOUR_OF_DAY) * 60 + this.endTime.get(Calendar.MINUTE));
                        return;
                    }

                    this.endTime.set(this.endTime.get(Calendar.YEAR), this.endTime.get(Calendar.MONTH), this.endTime.get(Calendar.DATE), hours, minutes, 0);
                    this.endTimeText.setText(getActivity().getResources().getString(R.string.text_end_time, eHourString, eMinuteString));
                }
                break;
            }
            default:
                break;
        }

        // Reached only when no refusal returned early; all three texts must be non-empty.
        if (!TextUtils.isEmpty(dateText.getText()) && !TextUtils.isEmpty(startTimeText.getText()) && !TextUtils.isEmpty(endTimeText.getText())){
            dateTimePicked = true;
            this.doneButton.setEnabled(this.dateTimePicked);
        }

    }
    /**
     * Reads the arguments first so later code can rely on these fields. Calendars start at the
     * current moment; stored times replace only hour and minute, with element 0 of the split parts
     * read as hour and element 1 as minute.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.controller = (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
        this.zoneOrRelayId = getArguments().getString("eu.jaltador.heating.ARG_ZONE_OR_RELAY_ID");
        this.weekdays = (ArrayList<String>) (getArguments().getSerializable("eu.jaltador.heating.ARG_WEEKDAYS_ARRAY"));
        this.dateTimePicked = getArguments().getBoolean("eu.jaltador.heating.ARG_ARE_DATETIME_PICKED");
        this.startTimeFromMidnight = getArguments().getString("eu.jaltador.heating.ARG_START_TIME");
        this.endTimeFromMidnight = getArguments().getString("eu.jaltador.heating.ARG_END_TIME");
        this.timerIndex = getArguments().getString("eu.jaltador.heating.ARG_TIMER_INDEX");

        GregorianCalendar startCalendar =  newCalendar();
        GregorianCalendar endCalendar = newCalendar();
        startTime = new GregorianCalendar();
        endTime = new GregorianCalendar();

        if (savedInstanceState == null) {
            endCalendar.add(Calendar.HOUR_OF_DAY, 2);
            int startTimeHoursNum;
            int endTimeHoursNum ;

            if (getArguments().getString("eu.jaltador.heating.ARG_START_TIME") != null)
            {
                ArrayList<String> startParts = TimeUtils.splitMinutesToParts(getActivity(), getArguments().getString("eu.jaltador.heating.ARG_START_TIME"));

                startTimeHoursNum = Integer.parseInt(startParts.get(0));
                startCalendar.set(Calendar.HOUR_OF_DAY, startTimeHoursNum);
                startCalendar.set(Calendar.MINUTE, Integer.parseInt(startParts.get(1)));
                startTime.setTime(startCalendar.getTime());
            }

            if (getArguments().getString("eu.jaltador.heating.ARG_END_TIME") != null)
            {
                ArrayList<String> endParts = TimeUtils.splitMinutesToParts(getActivity(), getArguments().getString("eu.jaltador.heating.ARG_END_TIME"));

                endTimeHoursNum = Integer.parseInt(endParts.get(0));
                endCalendar.set(Calendar.HOUR_OF_DAY,endTimeHoursNum);
                endCalendar.set(Calendar.MINUTE, Integer.parseInt(endParts.get(1)));
                endTime.setTime(endCalendar.getTime());
            }
        }

        else {
            // Times, flag and weekdays come from saved state; controller, id and index still come
            // from the arguments.
            startTime = (GregorianCalendar)savedInstanceState.getSerializable("eu.jaltador.heating.STATE_START_TIME");
            // Uses the same shorter key as onSaveInstanceState; the two must change together.
            endTime = (GregorianCalendar)savedInstanceState.getSerializable("eu.jaltador.STATE_END_TIME");
            endTimeFromMidnight = savedInstanceState.getString("eu.jaltador.heating.STATE_END_TIME_FROM_MIDNIGHT");
            startTimeFromMidnight = savedInstanceState.getString("eu.jaltador.heating.STATE_START_TIME_FROM_MIDNIGHT");
            dateTimePicked = savedInstanceState.getBoolean("eu.jaltador.heating.STATE_DATE_TIME_PICKED");
            weekdays = (ArrayList<String>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_WEEKDAYS");
        }

    }

    @Override
    public void onWeekdaysConfirmed(DialogFragment dialog, ArrayList<String> selectedDays) {
        // The list is kept for the next time the weekday picker opens.
        this.weekdays = selectedDays;
        String weekdaysNames = selectedDays.isEmpty()? "" : AppUtils.getShortNames(selectedDays).toString();
        this.dateText.setText(getString(R.string.text_selected_weekdays, weekdaysNames));
        if (!TextUtils.isEmpty(dateText.getText()) && !TextUtils.isEmpty(startTimeText.getText()) && !TextUtils.isEmpty(endTimeText.getText()))
        {
            dateTimePicked = true;
            this.doneButton.setEnabled(true);
        }
    }

    @Override
    public void onDurationCancelled(int requestCode) {

    }

    @Override
    public void onWeekdaysCancelled(DialogFragment dialog, ArrayList<String> selectedDays) {

        logger.debug("onWeekDayPickerNegativeButtonClicked");
        // The list the picker passes even on cancel replaces the current one, but the displayed
        // text is left unchanged.
        weekdays = selectedDays;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here must match the key read back in onCreate.
        outState.putBoolean("eu.jaltador.heating.STATE_DATE_TIME_PICKED", this.dateTimePicked);
        outState.putSerializable("eu.jaltador.heating.STATE_START_TIME", this.startTime);
        outState.putSerializable("eu.jaltador.STATE_END_TIME", this.endTime);
        outState.putString("eu.jaltador.heating.STATE_END_TIME_FROM_MIDNIGHT", this.endTimeFromMidnight);
        outState.putString("eu.jaltador.heating.STATE_START_TIME_FROM_MIDNIGHT", this.startTimeFromMidnight);
        outState.putSerializable("eu.jaltador.heating.STATE_WEEKDAYS", this.weekdays);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getTimerListener()!= null) {
            getTimerListener().onTimerCancelled();
        }
    }



}
