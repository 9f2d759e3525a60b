/*
 * Lets the user pick a date, time, on/off action and optional repeat period, then hands an
 * EcoSchedule to a listener. onCreate reads the arguments into the calendar and fields, and saved
 * state takes over when the dialog is recreated; onCreateView then builds the form and wires the
 * pickers. The date and time pickers call back into onDatePicked and onTimeChosen, which change
 * the shared calendar and enable Done once both text fields hold text. Done builds the schedule in
 * saveSchedule and refuses a one-off time that is not in the future. The listener is the target
 * fragment or, failing that, the host activity.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.GenericListAdapter;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.EcoSchedule;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.ThrottledToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class EcoTimerDialogFragment extends DialogBaseFragment implements TimePickerFragment.TimeSetListener, DatePickerFragment.OnDatePickedListener
{

	/**
	 * Controller passed through newInstance and read in onCreate.
	 */
	protected Controller controller;
	/**
	 * Chosen start date and time, shared by the pickers, the display and saveSchedule; it is
	 * seeded from the start-time argument or the current time.
	 */
	protected GregorianCalendar calendar;

	/**
	 * Drives the Done button's enabled state; it comes from arguments or saved state, or is set
	 * once both date and time text are non-empty.
	 */
	private boolean datetimePicked;
	private String startTime;
	private String repeatValue;
	private String timerSlot;
	/**
	 * "on" or "off" as sent in the schedule; it can be null until onCreateView sets it from the
	 * checkboxes.
	 */
	private String action;
	protected CheckBox repeatCheckBox;
	protected Spinner periodSpinner;
	protected CheckBox onCheckBox;
	protected CheckBox offCheckBox;
	protected EditText dateText;
	protected EditText timeText;
	protected Button doneButton;

	private GregorianCalendar newCalendar()
	{ return new GregorianCalendar(); }

	private void saveSchedule()
	{
		logger.debug("createSchedule");

		// Repeating schedules skip the past-time check; only a one-off needs a future time.
		String repeat = "NoRepeat";
		if (repeatCheckBox.isChecked())
		{
			repeat = repeatForIndex(periodSpinner.getSelectedItemPosition());
		}
		else
		{
			// Example: a calendar one second behind the clock gives diffMillis -1000, so a toast
			// is shown and the dialog stays open.
			long diffMillis = (calendar.getTimeInMillis() - System.currentTimeMillis());
			if (diffMillis <= 0)
			{
				ThrottledToast toast = ThrottledToast.makeThrottled(getContext(), getContext().getResources().getString(R.string.text_time_cannot_be_in_past), Toast.LENGTH_LONG);
				toast.display();
				return;
			}
		}
		logger.debug(calendar.getTimeInMillis());
		// Uses id -1 and the time in whole seconds, so 90500 ms becomes "90" after integer
		// division; a null slot is sent as an empty string.
		EcoSchedule ecoSchedule = new EcoSchedule(-1L, timerSlot != null ? timerSlot : "", String.valueOf(calendar.getTimeInMillis() / 1000L), repeat, action);

		if (getListener() != null)
		{ getListener().onScheduleCreated(ecoSchedule); }

		// Dismissed only after a valid save, because the past-time branch returns early.
		dismiss();
	}

	/**
	 * The target fragment is checked before the activity; null when neither implements EcoScheduleListener.
	 */
	private EcoScheduleListener getListener()
	{
		return getTargetFragment() instanceof EcoScheduleListener ? (EcoScheduleListener) getTargetFragment() : getActivity() instanceof EcoScheduleListener ? (EcoScheduleListener) getActivity() : null;
	}

	/**
	 * startTime is a start time in epoch seconds, as read back by AppUtils.parseEpochSeconds. Date
	 * and time are always marked as picked, and that value sets the Done button's enabled state.
	 */
	public static EcoTimerDialogFragment newInstance(Controller controller, String startTime, String repeatValue, String action, String timerSlot)
	{
		EcoTimerDialogFragment fragment = new EcoTimerDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
		args.putString("eu.jaltador.heating.ARG_START_TIME", startTime);
		// The repeat value is stored under this short key, and onCreate reads it back with the
		// same key, so both must change together.
		args.putString("eu.jaltador.heating", repeatValue);
		args.putBoolean("eu.jaltador.heating.ARG_ARE_DATETIME_PICKED", true);
		args.putString("eu.jaltador.heating.ARG_TIMER_SLOT", timerSlot);
		args.putString("eu.jaltador.heating.ARG_ACTION", action);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fixed title, ignoring any title argument.
	 */
	@Override protected String getTitle()
	{
		return getString(R.string.title_create_eco_schedule);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base layout must be inflated first, because setContent needs it to be in place.
		View dialog = inflateDialog(inflater);
		// Form layout that setContent places inside the base layout's content area.
		View contentView = inflater.inflate(R.layout.create_eco_timer_dialog_fragment_layout, container);
		setContent(contentView);

		doneButton = (Button)contentView.findViewById(R.id.btn_schedule_done);

		dateText = (EditText) contentView.findViewById(R.id.date_text);
		dateText.setHint(getActivity().getString(R.string.text_hint_select_date));

		timeText = (EditText) contentView.findViewById(R.id.time_text);
		repeatCheckBox = (CheckBox) contentView.findViewById(R.id.repeat_checkbox);
		periodSpinner = (Spinner) contentView.findViewById(R.id.period_spinner);

		onCheckBox = (CheckBox)contentView.findViewById(R.id.on_checkbox);
		offCheckBox = (CheckBox)contentView.findViewById(R.id.off_checkbox);

		// Tapping the repeat label toggles the checkbox as if the checkbox itself were clicked.
		View tempText = contentView.findViewById(R.id.text_repeat);
		tempText.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ) {
				repeatCheckBox.performClick();
			}
		});


		repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			// The period can be chosen only while repeat is checked.
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{ periodSpinner.setEnabled(isChecked); }
		});

		// selectRepeat and repeatForIndex treat positions 0 to 3 as daily, weekly, monthly and
		// yearly, so this option list must follow that order.
		List<String> freq = AppUtils.getFrequencyOptions(getActivity());
		GenericListAdapter<String> frequencyAdapter = new GenericListAdapter<>(getActivity(), R.layout.generic_spinner_item_2, freq);
		frequencyAdapter.setDropDownViewResource(R.layout.generic_spinner_dropdown_item);
		periodSpinner.setAdapter(frequencyAdapter);

		// An "on" or "off" action checks the matching box, any other string leaves both unchecked,
		// and a missing action checks On.
		if (action != null)
		{
			onCheckBox.setChecked(action.equalsIgnoreCase("on"));
			offCheckBox.setChecked(action.equalsIgnoreCase("off"));
		}
		else
		{ onCheckBox.setChecked(true); }



		// Clicks act like radio buttons: the clicked box stays checked even when it is clicked
		// while already checked, and the other box is cleared.
		onCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				onCheckBox.setChecked(true);
				offCheckBox.setChecked(false);
				action = "on";
			}
		});

		offCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				onCheckBox.setChecked(false);
				offCheckBox.setChecked(true);
				action = "off";
			}
		});


		// Sets action from the boxes, so an unrecognised argument ends as "off" because neither
		// box is checked.
		action = onCheckBox.isChecked() ? "on" : "off";

		// Change listeners also clear the other box and set action whenever a box becomes checked,
		// not only on a click.
		onCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					offCheckBox.setChecked(false);
					action = "on";
				}

			}
		});

		offCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					onCheckBox.setChecked(false);
					action = "off";
				}

			}
		});

		dateText.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Opens at the current choice, or today when there is no calendar; request code 1
				// marks the date picker.
				DialogFragment fragment = DatePickerFragment.newInstance(calendar != null ? calendar.getTime() : new Date());
				fragment.setTargetFragment(EcoTimerDialogFragment.this, 1);
				fragment.show(getFragmentManager(), "eu.jaltador.heating.TAG_WEEKDAY_PICKER");
				// The date field, unlike the time field, stays focusable, so the keyboard is
				// hidden after the picker opens.
				AppUtils.hideKeyboard(getActivity(), dateText);
			}
		});

		// Not focusable, so taps go straight to the click listener.
		timeText.setFocusable(false);
		timeText.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Reads calendar directly as set in onCreate; request code 2 marks the time
				// picker.
				TimePickerFragment fragment = TimePickerFragment.newInstance(0, new Date(calendar.getTimeInMillis()));
				fragment.setTargetFragment(EcoTimerDialogFragment.this, 2);
				fragment.show(getFragmentManager(), "eu.jaltador.heating.TAG_TIME_PICKER");
			}
		});


		// Fields are filled only when editing a start time or after recreation; otherwise the date
		// field shows its hint.
		if (savedInstanceState != null || startTime != null)
		{
			// On recreation the fields are refilled from the restored calendar, so earlier picks
			// are shown again.
			updateDisplay(calendar, true);
			if (this.repeatValue != null)
			{
				selectRepeat(repeatValue);
			}
		}

		// newInstance sets this flag to true, so Done starts enabled.
		doneButton.setEnabled(datetimePicked);

		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveSchedule();
			}
		});

		return dialog;
	}

	@Override public void onTimeChosen(int requestCode, int hour, int min)
	{
		// Keeps the chosen date and sets hour and minute with seconds at zero; milliseconds are
		// left as they were.
		calendar.set(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH), hour, min, 0);
		String minStr = String.valueOf(min);
		String hourStr = String.valueOf(hour);

		// Only minutes are padded: hour 9 and minute 5 display as "9" and "05".
		if (min < 10)
		{ minStr = "0" + minStr; }

		timeText.setText(getActivity().getResources().getString(R.string.text_time_selector_time, hourStr, minStr));
		// Done is enabled only once both fields show text, and it is never disabled here.
		if( !TextUtils.isEmpty(dateText.getText()) && !TextUtils.isEmpty(timeText.getText())){
			datetimePicked = true;
			doneButton.setEnabled(true);
		}

	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments are read first; saved state below replaces the calendar, the action and the
		// picked flag.
		controller = (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
		datetimePicked = getArguments().getBoolean("eu.jaltador.heating.ARG_ARE_DATETIME_PICKED");
		action = getArguments().getString("eu.jaltador.heating.ARG_ACTION");
		timerSlot = getArguments().getString("eu.jaltador.heating.ARG_TIMER_SLOT");
		startTime = getArguments().getString("eu.jaltador.heating.ARG_START_TIME");
		repeatValue = getArguments().getString("eu.jaltador.heating");
		// A null start time means now; otherwise it is parsed as epoch seconds.
		calendar = startTime == null ? newCalendar() : AppUtils.parseEpochSeconds(startTime);
		// A recreated dialog keeps the date, time and action picked before.
		if (savedInstanceState != null)
		{
			datetimePicked = savedInstanceState.getBoolean("eu.jaltador.heating.BUTTON_STATE");
			calendar = (GregorianCalendar) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CALENDAR");
			action = savedInstanceState.getString("eu.jaltador.heating.STATE_ACTION");
		}
	}

	/**
	 * Maps a stored repeat name to the checkbox and spinner position; an unknown name unchecks
	 * repeat and leaves the spinner as it is. Callers must pass a non-null value, because a switch
	 * on null throws.
	 */
	public void selectRepeat(String repeatValue)
	{

		switch (repeatValue)
		{
			case "RepeatDaily":
				repeatCheckBox.setChecked(true);
				periodSpinner.setSelection(0);
				break;
			case "RepeatWeekly":
				repeatCheckBox.setChecked(true);
				periodSpinner.setSelection(1);
				break;
			case "RepeatMonthly":
				repeatCheckBox.setChecked(true);
				periodSpinner.setSelection(2);
				break;
			case "RepeatYearly":
				repeatCheckBox.setChecked(true);
				periodSpinner.setSelection(3);
				break;
			default:
				repeatCheckBox.setChecked(false);
				break;
		}
	}

	public void updateDisplay(GregorianCalendar calendar, boolean pickTime)
	{
		// Parts are read by index as year 0, month 1, day 2, weekday 3, hour 4 and minute 5, and
		// are parsed as numbers where a name or suffix is looked up.
		ArrayList<String> dateTimeParts = AppUtils.getDateTimeParts(calendar);
		String weekdayName = AppUtils.getWeekdayName(getActivity(), false, Integer.parseInt(dateTimeParts.get(3)));
		String dayOfMonth = dateTimeParts.get(2);
		String suffix = AppUtils.getDaySuffix(getActivity(), Integer.parseInt(dayOfMonth));
		String month = AppUtils.getMonthName(getActivity(), true, Integer.parseInt(dateTimeParts.get(1)));
		String year = dateTimeParts.get(0);
		String hourOfDay = dateTimeParts.get(4);
		String minOfHour = dateTimeParts.get(5);

		dateText.setText(getActivity().getResources().getString(R.string.text_date_selector_date, weekdayName, dayOfMonth, suffix, month, year));
		// Date picks pass false, so time text chosen earlier stays.
		if (pickTime)
		{ timeText.setText(getActivity().getResources().getString(R.string.text_time_selector_time, hourOfDay, minOfHour)); }
	}

	/**
	 * Inverse of selectRepeat; any index outside 0 to 3, such as -1 for no selection, gives
	 * NoRepeat.
	 */
	public String repeatForIndex(int index)
	{
		switch (index)
		{
			case 0:
				return "RepeatDaily";
			case 1:
				return "RepeatWeekly";
			case 2:
				return "RepeatMonthly";
			case 3:
				return "RepeatYearly";
		}

		return "NoRepeat";
	}

	@Override public void onDatePicked(int year, int month, int day)
	{
		// Changes only year, month and day, leaving hour and minute as they were; the month goes
		// straight to Calendar, so it must be zero-based.
		calendar.set(year, month, day);
		updateDisplay(calendar, false);

		if( !TextUtils.isEmpty(dateText.getText()) && !TextUtils.isEmpty(timeText.getText())){
			datetimePicked = true;
			doneButton.setEnabled(true);
		}
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves exactly what onCreate restores: the picked flag, the calendar and the action.
		outState.putBoolean("eu.jaltador.heating.BUTTON_STATE", datetimePicked);
		outState.putSerializable("eu.jaltador.heating.STATE_CALENDAR", calendar);
		outState.putString("eu.jaltador.heating.STATE_ACTION", action);
	}

	@Override public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Runs only on cancellation such as the back key, not after Done, which calls dismiss().
		if(getListener() != null)
		{
			getListener().onScheduleCancelled();
		}
	}

	/**
	 * Receives the created schedule or the cancellation through whichever listener getListener
	 * finds.
	 */
	public static interface EcoScheduleListener
	{
		void onScheduleCreated(EcoSchedule schedule);
		void onScheduleCancelled();
	}
}
