/*
 * Shows and edits one heating zone. Zone and controller come from the arguments on first creation,
 * or from saved state after recreation. The fragment hosts timer, alarms, settings and
 * floor-temperature child fragments, each added once by tag, and fills its views from the zone's
 * Parameters in refreshDisplay. The mode buttons, the picker and setEditable change that
 * Parameters object in place and pass it to dataStore.setZoneParameters. The buttons send at once;
 * the picker and setEditable send through a one-second debounce. Replies come back through Otto
 * @Subscribe methods, which check tag strings, store the new parameters on the zone and call
 * refreshDisplay again.
 */
package eu.jaltador.heating.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import eu.jaltador.heating.R;
import eu.jaltador.heating.activity.EditZoneActivity;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetZoneParametersResp;
import eu.jaltador.heating.data.response.SetZoneParametersResp;
import eu.jaltador.heating.ui.NumberPicker;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.TemperatureUtils;
import eu.jaltador.heating.util.ThrottledToast;

/**
 * Besides the dialog and picker callbacks, setEditable, isEditable and onChildExpanded override
 * TimerHostFragment members.
 */
public class EditZoneFragment extends TimerHostFragment implements
        MessageDialogFragment.MessageDialogListener, NumberPicker.OnSelectedStateChangeListener {

    private TextView currentTempText, floorText,
            humidityText, activeModeText, lastUpdateText;
    private FrameLayout timerContainer, settingsContainer, alarmsContainer,
            floorContainer, minContainer, normContainer;
    private SwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;
    private CheckBox minButton, normButton;
    private ImageView heatingIcon, batteryIcon, timerIcon, radioIcon, ecoModeIcon;
    /**
     * Shared state behind nearly every method: its Parameters object is changed in place by the
     * mode buttons, the picker, setEditable and server replies, and it is written to saved state
     * so it survives recreation.
     */
    private Zone zone;
    private NumberPicker picker;
    private Controller controller;
    /**
     * targetTemp holds the last chosen setpoint as text and is preferred by setUpNumberPicker.
     * fallbackTemp comes from the actual room setpoint and is used wherever the setpoint is empty.
     * Both are carried across recreation.
     */
    private String lastUpdated, targetTemp, fallbackTemp;
    /**
     * tempChanged becomes true on the first picker selection and no shown code clears it. While it
     * is set, getZoneParametersSuccess keeps the local setpoint over the fetched one.
     * heatingActivated mirrors the heating icon's enabled state so it can be restored.
     */
    private boolean tempChanged, heatingActivated;
    /**
     * Created lazily on the main looper. It only ever holds the single pending debounced save.
     */
    private Handler handler;


    /**
     * Picker bounds are set only when a room setpoint is reported. The listener is attached
     * whenever picker and zone exist, so selections work even before parameters arrive.
     */
    private void setUpNumberPicker() {
        logger.debug("setUpNumberPicker");
        if (picker != null && zone != null) {
            if (zone.getParameters() != null && zone.getParameters().getRoomTempSetpoint() != null) {
                // Min mode pins the picker to a single value, so the user cannot choose a
                // different temperature.
                if (zone.getParameters().isMinMode()) {
                    picker.setMinValue(5);
                    picker.setMaxValue(5);
                    picker.setTargetTemp(5.0);
                } else {
                    picker.setMinValue(5);
                    picker.setMaxValue(30);
                    // A held targetTemp wins over the zone's setpoint. For example, targetTemp
                    // "21.5" with setpoint "20" shows 21.5, which keeps a picked value across
                    // recreation.
                    picker.setTargetTemp(targetTemp != null ?
                            Double.parseDouble(targetTemp) :
                            Double.parseDouble(zone.getParameters().getRoomTempSetpoint()));
                }
            }
            // Registering this fragment routes every selection to onSelected.
            picker.setOnSelectedStateChangeListener(this);
        }
    }

    /**
     * Like the other setUp methods, this looks up the child by tag and adds it only when absent.
     * After recreation the restored child is kept and not duplicated.
     */
    private void setUpFloorTemperatureFragment() {
        logger.debug("setUpFloorTemperature");
        FloorTemperatureFragment fragment = (FloorTemperatureFragment) getChildFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_ZONE_FLOOR_TEMPERATURE_FRAGMENT");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // The add is committed here, but a commit runs later, so the tag lookup can still return
        // null right after this call.
        if (fragment == null) {
            transaction.add(R.id.container_zone_floor_temperature,
                    FloorTemperatureFragment.newInstance(controller, zone),
                    "eu.jaltador.heating.TAG_ZONE_FLOOR_TEMPERATURE_FRAGMENT").commit();
        }
    }

    private void setUpSettingsFragment() {
        logger.debug("setUpSettings()");

        SettingsFragment fragment = (SettingsFragment)
                getChildFragmentManager()
                        .findFragmentByTag("eu.jaltador.heating.TAG_ZONE_SETTINGS_FRAGMENT");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (fragment == null) {
            // The same 10 is passed to notifySettingsUpdated in updateSettings.
            transaction.add(R.id.container_zone_settings,
                    SettingsFragment.newZoneInstance(controller, zone, 10),
                    "eu.jaltador.heating.TAG_ZONE_SETTINGS_FRAGMENT").commit();
        }
    }

    private void setUpAlarmsFragment() {
        logger.debug("setUpAlarmsFragment()");
        AlarmsFragment fragment = (AlarmsFragment)
                getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_ALARMS_FRAGMENT");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (fragment == null) {
            transaction.add(R.id.container_zone_alarms,
                    AlarmsFragment.newInstance(controller, zone),
                    "eu.jaltador.heating.TAG_ZONE_ALARMS_FRAGMENT").commit();
        }

    }

    /**
     * The timer child is built from the zone number rather than the whole zone, plus the constant
     * 1.
     */
    private void setUpTimerFragment() {
        logger.debug("setUpTimerFragment()");

        TimerFragment timerFragment = (TimerFragment) getChildFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_ZONE_TIMER_FRAGMENT");

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Reads zone.getZoneNumber(), so zone must already be set when this runs. onCreateView
        // sets it before calling this method.
        if (timerFragment == null) {
            transaction.add(R.id.container_zone_timer,
                    TimerFragment.newInstance(controller, zone.getZoneNumber(), 1),
                    "eu.jaltador.heating.TAG_ZONE_TIMER_FRAGMENT").commit();
        }
    }


    /**
     * Collapses settings, timer and alarms but not the floor child. It runs before mode changes,
     * picker selections and pull-to-refresh. A child whose add has not run yet is simply skipped.
     */
    private void collapseFragments() {

        SettingsFragment sf = (SettingsFragment)
                getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_SETTINGS_FRAGMENT");

        TimerFragment tf = (TimerFragment)
                getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_TIMER_FRAGMENT");

        AlarmsFragment af = (AlarmsFragment)
                getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_ALARMS_FRAGMENT");

        if (sf != null) {
            sf.collapse();
        }

        if (tf != null) {
            tf.collapse();
        }

        if (af != null) {
            af.collapse();
        }
    }


    //sends after 1 second delay
    private void scheduleParametersSave() {
        // Any earlier pending save is cancelled first, so a burst of picker selections sends once.
        // Selections at 0 ms and 600 ms produce a single send at about 1600 ms.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacksAndMessages(null);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The runnable reads zone.getParameters() when it fires, not when it was posted,
                // so it sends the latest edits made during the delay.
                if (dataStore != null) {
                    dataStore.setZoneParameters(controller.getCID(), zone.getZoneNumber(),
                            zone.getParameters(), "eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS");
                }
            }
        };

        handler.postDelayed(runnable, 1000);
    }

    /**
     * Zone and controller travel as Serializable arguments. onCreateView reads them back only when
     * there is no saved state.
     */
    public static EditZoneFragment newInstance(Zone zone, Controller controller) {

        EditZoneFragment fragment = new EditZoneFragment();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_ZONE", zone);
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Does nothing when the picker view is absent. Callers pass equal min, max and target to lock
     * the picker on one value.
     */
    private void setPickerRange(int min, int max, int target) {
        if (picker != null) {

            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setTargetTemp(target);

        }
    }


    //updates the toggle state of the timer fragment
    private void updateTimerToggle(boolean isChecked, boolean isEnabled) {


        // Nothing happens when the timer child is not yet attached, for example during the first
        // refreshDisplay in onCreateView.
        TimerFragment frag = (TimerFragment)
                getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_TIMER_FRAGMENT");

        if (frag != null) {
            logger.debug("updateTimerToggleButton");
            frag.setToggleState(isChecked, isEnabled);
        }
    }

    //notify settings fragment that a config change took place
    private void updateSettings() {
        logger.debug("updateSettings()");

        SettingsFragment fragment = (SettingsFragment)
                getChildFragmentManager()
                        .findFragmentByTag("eu.jaltador.heating.TAG_ZONE_SETTINGS_FRAGMENT");

        if (fragment != null) {
            // Passes the same constant the settings child was created with in
            // setUpSettingsFragment.
            fragment.notifySettingsUpdated(10);
        }
    }


    /**
     * Runs in a fixed order: rebuild the picker, decide eco state and the effective mode, enable
     * or disable controls, fill texts and icons, then set picker bounds by mode. The mode branch
     * is last so its bounds override setUpNumberPicker's.
     */
    private void refreshDisplay() {
        logger.debug("display");

        setUpNumberPicker();

        // True when parameters exist, global eco is flagged or reported as the current mode, and
        // the selected operating mode is non-empty and not "min". For example, global eco with
        // operating mode "min" gives false, so min mode keeps its normal controls.
        boolean isEcoActive = (zone.getParameters() != null &&
                (zone.getParameters().isGlobalEcoActive() ||
                        (!TextUtils.isEmpty(zone.getParameters().getCurrentOperatingMode())
                                && zone.getParameters().getCurrentOperatingMode().equals("global_eco")))
                && !TextUtils.isEmpty(zone.getParameters().getOperatingMode())
                && !zone.getParameters().getOperatingMode().equalsIgnoreCase(
                "min") ? true : false);


        //get current mode for setting UI state
        String currentMode;

        //if no mode reported, assume normal
        if (zone.getParameters() != null &&
                !TextUtils.isEmpty(zone.getParameters().getCurrentOperatingMode())) {
            // The device-reported current mode is the first choice.
            currentMode = zone.getParameters().getCurrentOperatingMode();
        } else {
            currentMode = "normal";
        }

        //selected mode takes precedence whenever it is reported
        if (zone.getParameters() != null &&
                !TextUtils.isEmpty(zone.getParameters().getOperatingMode())) {
            // The selected mode replaces it whenever present. Current "global_eco" with selected
            // "normal" yields currentMode "normal".
            currentMode = zone.getParameters().getOperatingMode();
        }

        //disable mode buttons if ECO
        minButton.setEnabled(!isEcoActive);

        //update timer toggle button
        updateTimerToggle(currentMode.equalsIgnoreCase("timer_eco"), !isEcoActive);
        // The containers are disabled together with the check boxes so their click areas follow
        // the same eco rule.
        minContainer.setEnabled(!isEcoActive);

        normContainer.setEnabled(!isEcoActive);
        normButton.setEnabled(!isEcoActive);

        //query room temp from parameters
        currentTempText
                .setText(TemperatureUtils.formatDelta(getActivity(), zone.getParameters().getRoomTemp(), false));

        // formatDelta is passed the floor value even when it is missing. updateFloorVisibility
        // later hides the whole row in that case.
        floorText.setText(TemperatureUtils.formatDelta(getActivity(), zone.getParameters().getFloorTemp(), false));

        // When humidity is empty the text is left unchanged, so a value from an earlier refresh
        // stays on screen.
        if (!TextUtils.isEmpty(zone.getParameters().getRoomHumidity())) {
            humidityText.setText(getActivity().getString(
                    R.string.text_x_percent, zone.getParameters().getRoomHumidity()));
        }

        //update operation mode text field
        String operatingMode = isEcoActive && !TextUtils.isEmpty(zone.getParameters()
                .getOperatingMode()) && !zone.getParameters().getOperatingMode()
                .equalsIgnoreCase("min") ?
                getResources().getString(R.string.text_global_eco)
                : (zone.getParameters() != null && !TextUtils
                .isEmpty(zone.getParameters().getOperatingMode())  &&
                zone.getParameters().getOperatingMode().equalsIgnoreCase("timer_eco") ?
                getResources().getString(R.string.text_timer_eco) : zone.getParameters().getOperatingMode());


        // The label shows the global eco string when eco is active, the timer eco string for
        // "timer_eco", and otherwise the raw operating mode, all upper-cased.
        activeModeText.setText(operatingMode.toUpperCase());

        updateTimerIcon();
        updateRadioIcon();

        //update picker temp based on operation mode
        if (currentMode.equalsIgnoreCase("normal")) {

            //update button states
            minButton.setChecked(false);
            // This second toggle call passes enabled = true, which overrides the !isEcoActive flag
            // set a few lines above. In normal mode the timer toggle is therefore enabled even
            // under global eco.
            updateTimerToggle(false, true);
            normButton.setChecked(true);

            //if eco active then set set temperature to eco temperature
            if (isEcoActive) {
                // Under global eco the picker is pinned (min = max = target) to the eco setpoint,
                // then to fallbackTemp, with 25 passed as the roundToInt fallback.
                int temp;

                // The eco setpoint is preferred, then fallbackTemp.
                if (zone.getParameters() != null
                        && !TextUtils.isEmpty(zone.getParameters()
                        .getGlobalEcoRoomTempSetpoint())) {

                    temp = TemperatureUtils.roundToInt(zone.getParameters()
                            .getGlobalEcoRoomTempSetpoint(), 25);
                } else {

                    temp = TemperatureUtils.roundToInt(fallbackTemp,
                            25);
                }


                // With min = max = target the user cannot move away from the eco setpoint while
                // global eco applies.
                setPickerRange(temp, temp, temp);

            } else {
                //otherwise use default  target temp
                int targetTemp = (zone.getParameters() != null
                        && !TextUtils.isEmpty(zone.getParameters().getRoomTempSetpoint())) ?
                        TemperatureUtils.roundToInt(zone.getParameters().getRoomTempSetpoint(),
                                25) : TemperatureUtils.roundToInt(fallbackTemp,
                        25);

                // Normal mode without eco allows the full 5 to 30 range, starting at the rounded
                // setpoint, or at fallbackTemp when the setpoint is empty.
                setPickerRange(5, 30, targetTemp);
            }

        } else if (currentMode.equalsIgnoreCase("min")) {

            //update button states
            minButton.setChecked(true);
            updateTimerToggle(false, true);
            // Min mode always shows 5, whatever setpoint is stored.
            setPickerRange(5, 5, 5);
            normButton.setChecked(false);

            //disable clicking on all buttons is global eco is active
            if (isEcoActive) {
                // Under eco in min mode the containers are disabled here again, after the earlier
                // enable pass.
                minContainer.setEnabled(false);
                normContainer.setEnabled(false);
            }

        } else {

            //update button states
            minButton.setChecked(false);
            // This branch covers "timer_eco" and every other mode string not matched above, so the
            // timer toggle is checked for any unrecognised mode.
            updateTimerToggle(true, true);
            normButton.setChecked(false);


            if (isEcoActive) {
                int temp;

                if (zone.getParameters() != null &&
                        !TextUtils.isEmpty(zone.getParameters()
                                .getGlobalEcoRoomTempSetpoint())) {

                    // Unlike the normal branch, 0 is the roundToInt fallback here.
                    temp = TemperatureUtils.roundToInt(zone.getParameters()
                            .getGlobalEcoRoomTempSetpoint(), 0);
                } else {

                    // fallbackTemp may be null on a fresh instance without an actual setpoint. In
                    // that case the rounding fallback decides the value.
                    temp = TemperatureUtils.roundToInt(fallbackTemp, 0);
                }


                setPickerRange(temp, temp, temp);

            } else {

                // With timer eco active, the picker is locked to the timer eco setpoint, using 21
                // as the rounding fallback.
                if (zone.getParameters().isTimerEcoActive()) {
                    int temp = (zone.getParameters() != null &&
                            !TextUtils.isEmpty(zone.getParameters()
                                    .getTimerEcoRoomTempSetpoint())) ?
                            TemperatureUtils.roundToInt(zone.getParameters()
                                            .getTimerEcoRoomTempSetpoint(),
                                    21) : TemperatureUtils.roundToInt(fallbackTemp,
                                    21);

                    setPickerRange(temp, temp, temp);

                } else {

                    // A setpoint equal to the localized text_na string counts as missing. In that
                    // case fallbackTemp is rounded instead.
                    int targetTemp = TemperatureUtils.roundToInt((!TextUtils.isEmpty
                                    (zone.getParameters().getRoomTempSetpoint()) && !zone
                                    .getParameters()
                                    .getRoomTempSetpoint().equalsIgnoreCase(getActivity()
                                            .getResources().getString(R.string.text_na)) ?
                                    zone.getParameters().getRoomTempSetpoint() :
                                    fallbackTemp),
                            25);

                    setPickerRange(5, 30, targetTemp);
                }
            }
        }


        // Icons that depend only on parameters are updated after the mode logic, and the floor row
        // is shown or hidden last.
        updateBatteryIcon();

        updateFloorVisibility();
    }


    /**
     * The floor row is shown only for a non-null, non-empty value that differs from the text_na
     * string; otherwise it is removed from layout with GONE.
     */
    private void updateFloorVisibility(){

        if(zone.getParameters().getFloorTemp() != null &&
                !zone.getParameters().getFloorTemp().isEmpty() &&
                !zone.getParameters().getFloorTemp()
                        .equalsIgnoreCase(getActivity()
                                .getResources().getString(R.string.text_na))) {
            floorContainer.setVisibility(View.VISIBLE);
        }else{
            floorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A missing level returns early and leaves whatever icon was shown before.
     */
    private void updateBatteryIcon() {

        if (zone.getParameters().getBatteryLevel() == null) {
            logger.debug("battery level missing");
            return;
        }

        // Bands: above 66 is full, 34 to 66 and 11 to 33 are the middle icons, and 10 or below is
        // empty. For example, "45" picks ic_battery_66, and the fallback 50 also lands there.
        int batteryPercent = TemperatureUtils
                .roundToInt(zone.getParameters().getBatteryLevel(), 50);

        if (batteryPercent > 66) {
            batteryIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_battery_100));
        } else if (batteryPercent <= 66 && batteryPercent > 33) {
            batteryIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_battery_66));
        } else if (batteryPercent <= 33 && batteryPercent > 10) {
            batteryIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_battery_33));
        } else {
            batteryIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_battery_0));
        }
    }


    /**
     * The timer icon is on only when timer eco is active and the mode equals "timer_eco" exactly;
     * this comparison is case-sensitive, unlike elsewhere.
     */
    private void updateTimerIcon() {

        if (zone.getParameters().isTimerEcoActive() && zone.getParameters()
                .getOperatingMode().equals("timer_eco")) {

            timerIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_timer_status));
        } else {
            // The eco icon is updated only in this branch, so while the timer icon is on, the eco
            // icon keeps its last drawable and enabled state.
            timerIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_timer_status_off));
            ecoModeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_eco_mode_state));
            ecoModeIcon.setEnabled(zone.getParameters().isGlobalEcoActive() ? true : false);
        }
    }


    /**
     * A missing quality value returns early and leaves the previous icon.
     */
    private void updateRadioIcon() {

        if (zone.getParameters().getRadioLinkQuality() == null) {
            logger.debug("radio link quality missing");
            return;
        }

        // Bands: above 75, 51 to 75, 26 to 50, 11 to 25, and 10 or below. For example, "60" picks
        // ic_radio_75, and the fallback 50 picks ic_radio_50.
        int signalPercent = TemperatureUtils
                .roundToInt(zone.getParameters().getRadioLinkQuality(), 50);

        if (signalPercent > 75) {
            radioIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_radio_100));
        } else if (signalPercent <= 75 && signalPercent > 50) {
            radioIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_radio_75));
        } else if (signalPercent <= 50 && signalPercent > 25) {
            radioIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_radio_50));
        } else if (signalPercent <= 25 && signalPercent > 10) {
            radioIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_radio_25));
        } else {
            radioIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_radio_0));
        }
    }


    /**
     * Syncs the two check boxes and the timer toggle to the selected mode. Any other mode string
     * leaves all three as they were. It is called only when the eco mode status is 0.
     */
    private void updateOperationMode() {
        if (zone == null) {
            logger.debug("setOperationMode zone is null");
            return;
        }

        if (zone.getParameters() != null && zone.getParameters().getOperatingMode() != null) {
            switch (zone.getParameters().getOperatingMode()) {
                case "min":
                    normButton.setChecked(false);
                    minButton.setChecked(true);
                    updateTimerToggle(false, true);

                    break;
                case "normal":
                    updateTimerToggle(false, true);
                    normButton.setChecked(true);
                    minButton.setChecked(false);
                    break;
                case "timer_eco":
                    updateTimerToggle(true, true);
                    normButton.setChecked(false);
                    minButton.setChecked(false);
                    break;
            }
        }
    }


    /**
     * Triggered by pull-to-refresh. Both requests use the tag that getZoneParametersSuccess
     * accepts, so that reply is what stops the spinner.
     */
    private void sendZoneUpdate() {

        if (zone != null && controller != null) {
            logger.debug("update zone & system  parameters");
            dataStore.getZoneParameters(controller.getCID(),
                    zone.getZoneNumber(), "eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT");

            dataStore.getSystemParameters(controller.getCID(), "eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT");

        } else {
            // No request is sent on this path, so only an ErrorResp event would stop the refresh
            // spinner.
            logger.debug("zone or controller null");
        }
    }


    /**
     * Otto delivers every posted Parameters event here. No tag is checked, so any saved parameters
     * refresh the settings child and the display.
     */
    @Subscribe
    public void zoneParametersSaved(Parameters parameters) {
        logger.debug("onParametersSaved()");
        updateSettings();
        refreshDisplay();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.edit_zone_fragment_layout, null);

        //zone parameter is initialised differently if screen is being recreated
        zone = (savedInstanceState != null ? (Zone) savedInstanceState.getSerializable(
                "eu.jaltador.heating.STATE_ZONE") : (Zone) getArguments().getSerializable("eu.jaltador.heating.ARG_ZONE"));

        //controller is initialised differently if screen is being recreated
        controller = (savedInstanceState != null ? (Controller) savedInstanceState.getSerializable(
                "eu.jaltador.heating.STATE_CONTROLLER") : (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER"));

        // Defaults to false on first creation, so a fresh screen accepts the fetched setpoint.
        tempChanged = (savedInstanceState != null && savedInstanceState.getBoolean("eu.jaltador.heating.STATE_IS_TEMP_CHANGED"));


        picker = (NumberPicker) view.findViewById(R.id.picker);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_zone);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // Refreshing first collapses the expanded children and then re-fetches zone and system
        // parameters.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                collapseFragments();
                sendZoneUpdate();
            }
        });


        currentTempText = (TextView) view.findViewById(R.id.text_current_temp);
        floorText = (TextView) view.findViewById(R.id.text_floor);
        humidityText = (TextView) view.findViewById(R.id.text_humidity);
        activeModeText = (TextView) view.findViewById(R.id.text_active_mode);
        heatingIcon = (ImageView) view.findViewById(R.id.icn_heating);
        ecoModeIcon = (ImageView) view.findViewById(R.id.ic_global_eco_mode);
        timerIcon = (ImageView) view.findViewById(R.id.image_timer);
        radioIcon = (ImageView) view.findViewById(R.id.icn_radio_link_quality);
        batteryIcon = (ImageView) view.findViewById(R.id.icn_battery);

        // A recreated screen takes both temperatures and the heating icon from saved state. A
        // fresh one derives them from the zone.
        if (savedInstanceState != null) {
            targetTemp = savedInstanceState.getString("eu.jaltador.heating.STATE_TARGET_TEMP");
            fallbackTemp = savedInstanceState.getString("eu.jaltador.heating.STATE_FALLBACK_TEMP");
            heatingIcon.setEnabled(savedInstanceState.getBoolean("eu.jaltador.heating.STATE_HEATING_ACTIVATED"));
        } else {

            // When no actual setpoint is reported, fallbackTemp is assigned its own value, which
            // is null on a new instance.
            fallbackTemp = (zone.getParameters() != null && !TextUtils
                    .isEmpty(zone.getParameters().getActualRoomTempSetpoint()) ?
                    String.valueOf(zone.getParameters().getActualRoomTempSetpoint()) : fallbackTemp);

            // The setpoint is used unless it is empty or equals the text_na string. Otherwise
            // targetTemp takes fallbackTemp.
            targetTemp = zone.getParameters() != null && !TextUtils
                    .isEmpty(zone.getParameters().getRoomTempSetpoint()) && !zone.getParameters()
                    .getRoomTempSetpoint()
                    .equalsIgnoreCase(getActivity().getResources().getString(R.string.text_na)) ?
                    String.valueOf(zone.getParameters().getRoomTempSetpoint()) : fallbackTemp;
            // The heating icon stays disabled until getZoneParametersSuccess reads the heating
            // status.
            heatingIcon.setEnabled(false);
        }

        // This key lacks the ".heating" part used by the other keys, and it matches the key
        // written in onSaveInstanceState.
        lastUpdated = savedInstanceState != null ? (savedInstanceState.getString("eu.jaltador.STATE_LAST_UPDATED_TIME")) :
                SharedPrefsHelper.getLastZonesUpdate(getActivity());

        lastUpdateText = (TextView) view.findViewById(R.id.text_last_update);
        lastUpdateText.setText(getActivity().getResources()
                .getString(R.string.text_last_update_date_x, lastUpdated));

        minContainer = (FrameLayout) view.findViewById(R.id.btn_min_container);
        normContainer = (FrameLayout) view.findViewById(R.id.btn_norm_container);
        minButton = (CheckBox) view.findViewById(R.id.btn_min);
        normButton = (CheckBox) view.findViewById(R.id.btn_norm);

        settingsContainer = (FrameLayout) view.findViewById(R.id.container_zone_settings);
        timerContainer = (FrameLayout) view.findViewById(R.id.container_zone_timer);
        alarmsContainer = (FrameLayout) view.findViewById(R.id.container_zone_alarms);
        floorContainer = (FrameLayout) view.findViewById(R.id.container_zone_floor_temperature);

        //mode specific buttons
        minButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //trigger on check
                minButton.setChecked(true);

                // Expanded children are collapsed before the mode changes. The check states above
                // are set even when the zone has no parameters.
                collapseFragments();
                normButton.setChecked(false);
                updateTimerToggle(false, true);

                if (zone != null && zone.getParameters() != null) {

                    // The mode is written into the shared Parameters, the picker is locked at 5,
                    // and the change is sent at once without the debounce.
                    zone.getParameters().setOperatingMode("min");
                    setPickerRange(5, 5, 5);
                    Toast.makeText(getContext(),
                            getString(R.string.zone_command_Send),
                            Toast.LENGTH_SHORT).show();

                    dataStore.setZoneParameters(controller.getCID(),
                            zone.getZoneNumber(),
                            zone.getParameters(),
                            "eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS");
                    // refreshDisplay re-derives every control from the parameters just changed, so
                    // buttons, label and picker agree with "min".
                    refreshDisplay();
                }
            }
        });

        normButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //trigger on check
                normButton.setChecked(true);

                collapseFragments();
                minButton.setChecked(false);
                updateTimerToggle(false, true);


                if (zone != null && zone.getParameters() != null) {

                    // Switching to normal writes the mode into the shared parameters before they
                    // are sent.
                    zone.getParameters().setOperatingMode("normal");
                    zone.getParameters().setRoomTempSetpoint(zone.getParameters().getRoomTempSetpoint());

                    // This local targetTemp shadows the field, which stays unchanged. A setpoint
                    // of "22" gives 22; an empty setpoint rounds fallbackTemp instead.
                    int targetTemp = zone.getParameters() != null && !TextUtils.isEmpty(zone.getParameters().getRoomTempSetpoint()) ?
                            TemperatureUtils.roundToInt(zone.getParameters().getRoomTempSetpoint(), 25) :
                            TemperatureUtils.roundToInt(fallbackTemp, 25);

                    setPickerRange(5, 30, targetTemp);
                    Toast.makeText(getContext(), getString(R.string.zone_command_Send),
                            Toast.LENGTH_SHORT).show();

                    // Sent immediately. Any debounced picker save still pending fires later with
                    // these same parameters.
                    dataStore.setZoneParameters(controller.getCID(),
                            zone.getZoneNumber(),
                            zone.getParameters(),
                            "eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS");

                    refreshDisplay();
                }

            }
        });

        // Children are added before the first refreshDisplay, but their adds run after this
        // method, so timer toggle updates in that first pass find no child.
        setUpTimerFragment();
        setUpAlarmsFragment();
        setUpSettingsFragment();
        setUpFloorTemperatureFragment();

        // The first pass draws from the argument or saved zone before any fetched data arrives.
        refreshDisplay();

        // Fetching happens only on fresh creation. A recreated screen relies on its saved zone
        // until the user pulls to refresh.
        if (savedInstanceState == null) {
            if (AppUtils.isNetworkConnected(getActivity())) {

                // Online, zone and system parameters are requested under the tag that
                // getZoneParametersSuccess accepts.
                dataStore.getZoneParameters(controller.getCID(), zone.getZoneNumber(),
                        "eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT");

                dataStore.getSystemParameters(controller.getCID(), "eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT");
            } else {
                // Without a network connection the stored system parameters are loaded under a
                // different tag, so getZoneParametersSuccess ignores that reply.
                dataStore.loadSystemParameters(getActivity(), controller.getId(),
                        controller.getCID(), "eu.jaltador.heating.TAG_LOAD_SYSTEM_PARAMETERS_EDIT_ZONE");
            }
        }


        return view;
    }


    @Override
    public void onSelected(double newTemp) {
        // Setting tempChanged makes later fetched replies keep this setpoint instead of the
        // server's.
        tempChanged = true;
        collapseFragments();
        picker.setTargetTemp(newTemp);
        // The value is stored as text in both targetTemp and the shared parameters. 21.5 becomes
        // "21.5", so the next setUpNumberPicker and the debounced save both use it.
        targetTemp = String.valueOf(newTemp);
        zone.getParameters().setRoomTempSetpoint(String.valueOf(newTemp));
        scheduleParametersSave();
    }


    @Override
    public void onMessageButtonPressed(int requestCode, int buttonId) {
        // Only request code 111 with button id 0 closes the activity. Every other combination is
        // ignored.
        if (requestCode == 111 && buttonId == 0) {
            getActivity().finish();
        }
    }

    public void updateLastUpdated(long lastUpdatedMillis) {
        // lastUpdated stays a formatted string, which onSaveInstanceState stores and onCreateView
        // restores as is.
        lastUpdated = AppUtils.formatDateTime(lastUpdatedMillis);
        lastUpdateText.setText(getActivity().getResources()
                .getString(R.string.text_last_update_date_x, lastUpdated));
    }


    //sends the updated zone parameters
    public void updateZoneParameters(Parameters parameters) {
        logger.debug("updateZoneParameters " + parameters);
        // The zone's parameters are replaced by the caller's object and sent right away, without
        // the debounce or a display refresh.
        zone.setParameters(parameters);
        dataStore.setZoneParameters(controller.getCID(), zone.getZoneNumber(), parameters, "eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS");
    }


    public void updateToolbarTitle(String name) {
        logger.debug("updateToolbarTitle");

        // Without an attached activity the title is not updated.
        if (getActivity() != null) {

            if (TextUtils.isEmpty(name) && zone != null) {
                // An empty name is replaced by the default format filled with the zone number.
                name = String.format(getActivity()
                        .getString(R.string.zone_default_name), zone.getZoneNumber());
            }

            ((EditZoneActivity) getActivity()).setToolbarTitle(name, true);
        }
    }

    /**
     * Switches between timer eco (isOn) and normal. The change is applied to the shared parameters
     * and the picker, then sent through the debounced save. refreshDisplay is not called here.
     */
    @Override
    public void setEditable(boolean isOn) {


        if (isOn) {
            zone.getParameters().setOperatingMode(isOn ? "timer_eco" :
                    "normal");
            normButton.setChecked(false);
            minButton.setChecked(false);

            if (zone != null && zone.getParameters() != null) {

                // The timer eco setpoint is copied into the room setpoint only when timer eco is
                // active. Otherwise the previous setpoint is sent unchanged.
                zone.getParameters().setOperatingMode("timer_eco");
                if (zone.getParameters().isTimerEcoActive()) {
                    zone.getParameters().setRoomTempSetpoint(zone.getParameters().getTimerEcoRoomTempSetpoint());

                    // Locking min, max and target to the same rounded value (fallback 21) matches
                    // the timer eco lock in refreshDisplay.
                    setPickerRange(TemperatureUtils.roundToInt(zone.getParameters().getTimerEcoRoomTempSetpoint(),
                            21), TemperatureUtils.roundToInt(zone.getParameters().getTimerEcoRoomTempSetpoint(),
                            21), TemperatureUtils.roundToInt(zone.getParameters().getTimerEcoRoomTempSetpoint(),
                            21));
                }
            }
        } else {
            normButton.setChecked(true);
            minButton.setChecked(false);

            if (zone != null && zone.getParameters() != null) {

                zone.getParameters().setOperatingMode("normal");
                // The setpoint becomes "24". setUpNumberPicker then opens 5 to 30, but its target
                // prefers targetTemp, so the picker shows 24 only when targetTemp is null.
                zone.getParameters().setRoomTempSetpoint("24");

                setUpNumberPicker();
            }
        }

        // Only the timer icon is refreshed; the label and buttons wait for the next
        // refreshDisplay.
        updateTimerIcon();
        scheduleParametersSave();
    }


    /**
     * This reads the device-reported current mode, not the selected mode that setEditable writes.
     * A local toggle therefore does not change the result until parameters with a new current mode
     * arrive.
     */
    @Override
    public boolean isEditable() {
        // True only when a current operating mode is reported and it is "timer_eco".
        return (zone.getParameters() != null && !TextUtils.isEmpty(zone.getParameters()
                .getCurrentOperatingMode()) ? zone.getParameters().getCurrentOperatingMode().equalsIgnoreCase(
                "timer_eco") : false);
    }

    @Override
    public void onMessageCanceled(int requestCode) {
        // do not implement
        logger.debug("onMessageDialogFragmentCanceled");
    }


    /**
     * Section ids: 0 timer, 1 settings, 2 alarms, 3 floor; other children collapse first. An
     * unknown id scrolls to the top. getTop is read now, and the scroll happens 100 ms later.
     */
    @Override
    public void onChildExpanded(int sectionId) {
        logger.debug("onChildExpanded() itemId: " + sectionId);

        // Section ids outside 0 to 3 keep offset 0, which scrolls to the top.
        int offset = 0;
        closeFragmentsExcept(sectionId);

        switch (sectionId) {
            case 0:
                offset = timerContainer == null ? 0 : timerContainer.getTop();
                break;
            case 1:
                offset = settingsContainer == null ? 0 : settingsContainer.getTop();
                break;
            case 2:
                offset = alarmsContainer == null ? 0 : alarmsContainer.getTop();
                break;
            case 3:
                offset = floorContainer == null ? 0 : floorContainer.getTop();
                break;
        }


        // A final copy is needed so the delayed runnable can read the offset.
        final int scrollY = offset;

        // The offset is read before the other children finish collapsing, so it is the container's
        // top at expand time.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, scrollY);
            }
        }, 100);
    }


    /**
     * Only the in-memory zone is renamed. Nothing is sent from here.
     */
    public void setZoneName(String zoneName) {
        if (zone != null) {
            zone.setName(zoneName);
        }
    }

    /**
     * Ids match onChildExpanded: 0 keeps the timer, 1 keeps settings, 2 keeps alarms. Any other id
     * collapses all three, and the floor child is never touched.
     */
    public void closeFragmentsExcept(int itemId) {

        //close settings
        SettingsFragment sf = (SettingsFragment)
                getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_SETTINGS_FRAGMENT");

        if (itemId != 1 && sf != null) {
            sf.collapse();
        }

        //close timer
        TimerFragment tf = (TimerFragment)
                getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_TIMER_FRAGMENT");

        if (itemId != 0 && tf != null) {
            tf.collapse();
        }

        //close alarms
        AlarmsFragment af = (AlarmsFragment)
                getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ZONE_ALARMS_FRAGMENT");

        if (itemId != 2 && af != null) {
            af.collapse();
        }


    }


    /**
     * Every value read back in onCreateView is written here under the same keys. A null
     * lastUpdated is stored as the text "null".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("eu.jaltador.heating.STATE_ZONE", zone);
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
        outState.putString("eu.jaltador.STATE_LAST_UPDATED_TIME", String.valueOf(lastUpdated));
        outState.putBoolean("eu.jaltador.heating.STATE_IS_TEMP_CHANGED", tempChanged);
        outState.putString("eu.jaltador.heating.STATE_TARGET_TEMP", targetTemp);
        outState.putString("eu.jaltador.heating.STATE_FALLBACK_TEMP", fallbackTemp);
        // The heating icon's enabled state is restored from this flag after recreation.
        outState.putBoolean("eu.jaltador.heating.STATE_HEATING_ACTIVATED", heatingActivated);
    }

    @Subscribe
    public void getZoneParametersSuccess(GetZoneParametersResp resp) {
        logger.debug("getzoneParametersSuccess");

        // Replies under any other tag are ignored, including the offline system-parameter load
        // started in onCreateView.
        if (resp != null && resp.getTag().equals("eu.jaltador.heating.TAG_EDIT_ZONE_FRAGMENT")) {

            refreshLayout.setRefreshing(false);

            // The timestamp is refreshed even when the reply carries no parameters.
            updateLastUpdated(System.currentTimeMillis());

            if (zone != null) {


                if (!resp.hasParameters()) {

                    logger.debug("ZoneParams Error");

                } else {
                    Parameters parameters = resp.getParameters();

                    if (tempChanged) {
                        // While a local selection exists, the fetched setpoint is overwritten so
                        // the user's value is not lost.
                        parameters.setRoomTempSetpoint(zone.getParameters().getRoomTempSetpoint());
                    }

                    // Ids are copied from the current parameters before replacing them. The zone's
                    // controller id is also copied, so the stored record stays linked to this zone
                    // and controller.
                    parameters.setId(zone.getParameters().getId());
                    parameters.setControllerId(zone.getControllerId());
                    zone.setParameters(parameters);
                    // The merged parameters are saved locally before the display uses them.
                    dataStore.saveParameters(getActivity(), controller.getId(), parameters);

                    // Buttons are re-synced from the selected mode only when the eco mode status
                    // is 0.
                    if (parameters.getEcoModeStatus() == 0) {
                        updateOperationMode();
                    }

                    if (zone != null && zone.getParameters() != null &&
                            zone.getParameters().getHeatingStatus() != null) {
                        // The heating icon is enabled only for heating status "1", and the result
                        // is kept in heatingActivated for saved state.
                        heatingIcon.setEnabled(zone.getParameters()
                                .getHeatingStatus().equals("1"));
                        heatingActivated = heatingIcon.isEnabled();
                    }
                    refreshDisplay();
                }
            }
        }
    }


    @Subscribe
    public void requestFailure(ErrorResp errorResp) {
        // The spinner stops for every error event, whatever its tag.
        refreshLayout.setRefreshing(false);

        // Errors with status code 200 or no tag are ignored after the spinner stops.
        if (errorResp.getTag() != null && errorResp.getStatusCode() != 200) {

            switch (errorResp.getTag()) {
                // Only a failed set shows a toast to the user. A failed system fetch shows the
                // error list through AppUtils; the other tags are only logged.
                case "eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS_FAILED":
                    Toast.makeText(getContext(), getString(R.string.zone_command_failed),
                            Toast.LENGTH_LONG).show();
                    logger.debug("setZoneParametersRequest failed");
                    break;
                case "eu.jaltador.heating.TAG_GET_ZONE_PARAMETERS_FAILED":
                    logger.debug("getZoneParametersRequest failed");
                    break;
                case "eu.jaltador.heating.TAG_GET_SYSTEM_PARAMETERS_FAILED":
                    logger.debug("getSystemParametersRequest failed");

                    if (controller == null) {
                        logger.debug("getSystemParametersRequest failed controller id null");
                    }

                    AppUtils.showErrors(getActivity(), errorResp.getErrors());
                    break;
                case "eu.jaltador.heating.TAG_GET_ZONE_ALARM_LIMITS_FAILED":
                    logger.debug("getZoneAlarmLimitsFailed");
                    break;
            }
        }
    }

    @Subscribe
    public void setZoneParametersSuccess(SetZoneParametersResp resp) {
        logger.debug("setZoneParametersSuccess");
        // No tag is checked. Any set success persists the zone's current parameters and shows the
        // success toast.
        dataStore.saveParameters(getActivity(), controller.getId(), zone.getParameters());
        Toast.makeText(getContext(), getString(R.string.zone_command_success),
                Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void zoneSaved(Zone zone) {
        // The parameter shadows the zone field, so the tag is read from the posted zone.
        if (zone.getTag().equals("eu.jaltador.heating.TAG_ZONE_SAVED")) {
            logger.debug("onZoneSaved");
            if (getActivity() != null) {
                ThrottledToast.makeThrottled(getActivity(), getActivity()
                                .getResources().getString(R.string.text_new_conf_applied),
                        Toast.LENGTH_LONG).show();
                // RESULT_OK is set only while attached, so the activity's caller learns a
                // configuration was applied.
                getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }
    
}
