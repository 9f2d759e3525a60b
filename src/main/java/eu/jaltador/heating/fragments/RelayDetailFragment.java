/*
 * Shows and edits one relay of a heating controller. The relay, the shared SystemParameters and
 * the controller come from arguments or saved state, and they drive the power toggle, the mode
 * texts, the outside temperature and three tagged child fragments: temp mode, timer and settings.
 * User actions change the relay mode, copy it into the matching relay slot of SystemParameters,
 * and send both through dataStore behind a progress dialog. Otto events carry the results back. A
 * successful set saves the parameters with a "_AND_GET" tag, that save triggers a relay fetch, and
 * the fetch result repaints the screen, writes mode, status and threshold back, saves them and
 * refreshes the settings child and toolbar.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import eu.jaltador.heating.R;
import eu.jaltador.heating.activity.RelayDetailActivity;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.TemperatureUtils;
import eu.jaltador.heating.util.model.RelayGroup;
import eu.jaltador.heating.util.model.RelayNameHelper;

/**
 * Relies on the inherited logger and dataStore, and overrides the setEditable, isEditable and
 * onChildExpanded hooks that its superclass hierarchy declares.
 */
public class RelayDetailFragment extends TimerHostFragment {

    private SwipeRefreshLayout refreshLayout;
    private TextView currentModeText, currentModeLabel, timerLabel, outsideTempLimitText, lastUpdateText;
    private TextView outsideTempText;
    private FrameLayout tempModeContainer;
    private ToggleButton powerButton;
    /**
     * Current relay. It is replaced by applyRelay, by the entry with the same index in a fetched
     * RelayGroup, and by the saved-state copy on recreation.
     */
    private Relay relay;
    /**
     * Holds per-relay mode, status and threshold slots, chosen by relay index. It is mutated in
     * place before every send and save.
     */
    private SystemParameters systemParameters;
    /**
     * Always read from the arguments, even when saved state exists. Its CID builds request tags
     * and filters fetch results and errors.
     */
    private Controller controller;
    /**
     * Their getTop values are the scroll targets in onChildExpanded.
     */
    private FrameLayout timerContainer, settingsContainer;
    private ScrollView scrollView;

    /**
     * The framework re-creates fragments through this no-argument constructor, so any data must
     * arrive through newInstance arguments.
     */
    public RelayDetailFragment() {
    }

    /**
     * The last-update time is stamped when the fetch starts, not when it succeeds. The
     * pull-to-refresh spinner is stopped later by the RelayGroup or error subscriber.
     */
    private void refresh() {
        logger.debug("update()");
        showLastUpdate(System.currentTimeMillis());
        requestRelays();
    }

    /**
     * Syncs the toggle with the mode: "on" and "timer" check it, "off" unchecks it, and any other
     * mode such as "temp_mode" leaves it as it was.
     */
    private void setUpButtons() {
        logger.debug("setUpButtons");
        updateOutsideTempText();

        switch (relay.getRelayMode()) {
            case "on":
                powerButton.setChecked(true);
                break;
            case "timer":
                powerButton.setChecked(true);
                break;
            case "off":
                powerButton.setChecked(false);
                break;
            default:
                break;
        }

        // By the time onClick runs, the ToggleButton has already flipped its checked state, so
        // isChecked gives the new state.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, the click sends nothing, although the toggle keeps its flipped state.
                if (AppUtils.isNetworkConnected(getContext())) {

                    // Only an "off" relay takes its mode from the toggle. A relay in "timer" or
                    // "temp_mode" that stays checked keeps its mode, and that mode is re-sent.
                    if (relay.getRelayMode().equalsIgnoreCase("off")) {
                        relay.setRelayMode(powerButton.isChecked() ? "on" : "off");
                    }

                    // Unchecking forces "off" from any mode and leaves the timer child unchecked
                    // but enabled. For example, mode "timer" plus an uncheck sends mode "off".
                    if(!powerButton.isChecked()) {
                        updateTimerToggle(false, true);
                        relay.setRelayMode("off");
                    }

                    // Runs for every online click, including a checked click on a "timer" relay
                    // that changed nothing.
                    saveRelayState();
                }
            }
        });
    }

    /**
     * Copies the mode into the SystemParameters slot that matches the relay index. An index
     * outside the three constants leaves the parameters untouched, but the send still happens.
     */
    private void saveRelayState() {

        switch (relay.getIndex()) {
            case Relay.RELAY_1_INDEX:
                systemParameters.setOutputRelay1Mode(relay.getRelayMode());
                break;
            case Relay.RELAY_2_INDEX:
                systemParameters.setOutputRelay2Mode(relay.getRelayMode());
                break;
            case Relay.RELAY_3_INDEX:
                systemParameters.setOutputRelay3Mode(relay.getRelayMode());
                break;
        }
        sendRelaySettings(controller.getCID(), relay, systemParameters);
    }

    /**
     * The temp-mode container is visible only while an outdoor reading exists and differs from
     * text_na. Hiding the reading therefore hides the whole temp-mode section, because the same
     * container hosts TempModeFragment.
     */
    private void updateOutsideTempText() {

        logger.debug("updateOutsideTempText");
        if (outsideTempText != null && systemParameters != null
                && systemParameters.getOutdoorTemp() != null
                && !systemParameters.getOutdoorTemp()
                .equalsIgnoreCase(getContext().getResources().getString(R.string.text_na))) {

            setOutsideTempButtonVisible(true);
            String outsideText = systemParameters.getOutdoorTemp();
            if (outsideTempText == null && TextUtils.isEmpty(outsideText)) {
                return;
            } else if (outsideText.equalsIgnoreCase(getContext().getResources().getString(R.string.text_n_a))) {
                // Unit 0 picks the empty Celsius text and 1 picks the Fahrenheit one. Any other
                // value leaves the text unchanged.
                switch (TemperatureUtils.getTemperatureUnit(getContext())) {
                    case 0:
                        outsideTempText.setText(getContext().getResources().getString(R.string.text_empty_celcius));
                        break;
                    case 1:
                        outsideTempText.setText(getContext().getResources().getString(R.string.text_empty_fahrenheit));
                        break;
                }
            } else {
                outsideTempText.setText(TemperatureUtils.formatDelta(getContext(), outsideText, false));
            }
        } else {
            setOutsideTempButtonVisible(false);
        }
    }

    /**
     * Passes 11, the same code setUpSettingsFragment used to create this child. Nothing happens if
     * the child has not been added yet.
     */
    private void updateSettingsFragment() {
        logger.debug("updateSettings()");
        SettingsFragment settings = (SettingsFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_SETTINGS_FRAGMENT");
        if (settings != null) {
            settings.notifySettingsUpdated(11);
        }
    }

    /**
     * Adds the child only when no fragment carries its tag. After recreation the restored child is
     * reused, so no duplicate is created.
     */
    private void setUpTempModeFragment() {
        logger.debug("setUpTempMode");
        TempModeFragment tempModeFragment = (TempModeFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_TEMP_MODE_FRAGMENT");
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        if (tempModeFragment == null && controller != null && relay != null) {
            t.add(R.id.container_relay_temp_mode, TempModeFragment.newInstance(controller, relay, 2),
                    "eu.jaltador.heating.TAG_RELAY_TEMP_MODE_FRAGMENT").commit();
        }
    }

    /**
     * The timer child receives the relay number that Relay.getRelayNumber derives from the index,
     * not the Relay object itself.
     */
    private void setUpTimerFragment() {
        logger.debug("setUpTimerFragment()");
        TimerFragment timerFragment = (TimerFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_TIMER_FRAGMENT");
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        if (timerFragment == null && controller != null) {
            t.add(R.id.container_relay_timer,
                    TimerFragment.newInstance(controller, Relay.getRelayNumber(relay.getIndex()), 2),
                    "eu.jaltador.heating.TAG_RELAY_TIMER_FRAGMENT").commit();
        }
    }

    /**
     * Arguments are stored as Serializable under the keys onCreateView reads. On recreation, relay
     * and parameters come from the STATE_ keys instead.
     */
    public static RelayDetailFragment newInstance(Relay relay,
                                                  SystemParameters systemParameters,
                                                  Controller controller) {

        RelayDetailFragment fragment = new RelayDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_RELAY", relay);
        args.putSerializable("eu.jaltador.heating.ARG_SYSTEM_PARAMETERS", systemParameters);
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The dialog tag is dismissed by showRelayState and requestFailure. The request tag is matched
     * by setControllerRelaysSuccess and requestFailure, which is how the set result comes back.
     */
    private void sendRelaySettings(String CID, Relay relay, SystemParameters parameters) {
        if (AppUtils.isNetworkConnected(getContext())) {
            DialogUtils.showProgressDialogFragment(getContext(),
                    getContext().getString(R.string.text_relay_process), false,
                    "eu.jaltador.heating.TAG_SET_RELAY_PROGRESS", null, 3);
            dataStore.applyRelayParameters(CID, relay, parameters, "eu.jaltador.heating.TAG_RELAY_DETAILS_SET_CONTROLLER_RELAYS");
        }
        // The local relay is painted right away, whether or not a request was sent.
        showRelayState(relay);
    }

    /**
     * Nothing happens until the timer child exists. During the first onCreateView, showRelayState
     * runs before the children are added, so its toggle updates find nothing.
     */
    private void updateTimerToggle(boolean checked, boolean enabled) {
        TimerFragment fragment = (TimerFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_TIMER_FRAGMENT");
        if (fragment != null) {
            logger.debug("updateTimerToggleButton");
            fragment.setToggleState(checked, enabled);
        }
    }

    private void setUpSettingsFragment() {
        logger.debug("setUpSettings()");
        SettingsFragment settings = (SettingsFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_SETTINGS_FRAGMENT");
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        if (settings == null && controller != null && relay != null) {
            t.add(R.id.container_relay_settings,
                    SettingsFragment.newRelayInstance(controller, relay, 11, systemParameters),
                    "eu.jaltador.heating.TAG_RELAY_SETTINGS_FRAGMENT").commit();
        }
    }

    /**
     * Called on pull-to-refresh. It collapses the settings and timer sections but leaves the
     * temp-mode section as it is.
     */
    private void resetFragments() {
        SettingsFragment settings = (SettingsFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_SETTINGS_FRAGMENT");
        TimerFragment timerFragment = (TimerFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_TIMER_FRAGMENT");
        if (settings != null) {
            settings.collapse();
        }

        if (timerFragment != null) {
            timerFragment.collapse();
        }
    }

    private void setOutsideTempButtonVisible(boolean visible) {
        logger.debug("setOutsideTempButtonVisible");
        if(tempModeContainer != null) {
            tempModeContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Like updateTimerToggle, this does nothing while the temp-mode child is absent.
     */
    private void updateTempModeToggle(boolean checked, boolean enabled) {
        TempModeFragment fragment = (TempModeFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_TEMP_MODE_FRAGMENT");
        if (fragment != null) {
            logger.debug("updateTempModeToggleButton");
            fragment.setToggleState(checked, enabled);
        }
    }

    /**
     * The tag carries the controller CID so that responses can be matched to this controller. For
     * CID "123" the tag is "eu.jaltador.heating.TAG_GET_RELAYS_123", and
     * getControllerRelaysSuccess compares against the same format.
     */
    private void requestRelays() {
        logger.debug("getRelays()");
        dataStore.getRelays(controller.getCID(), String.format("eu.jaltador.heating.TAG_GET_RELAYS_%1$s", controller.getCID()));
    }

    /**
     * Relay and parameters prefer saved state over arguments, while the controller always comes
     * from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.relay_detail_fragment_layout, null);

        relay = savedInstanceState != null ?
                (Relay) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_RELAY") :
                (Relay) getArguments().getSerializable("eu.jaltador.heating.ARG_RELAY");

        systemParameters = savedInstanceState != null ?
                (SystemParameters) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_SYSTEM_PARAMETERS") :
                (SystemParameters) getArguments().getSerializable("eu.jaltador.heating.ARG_SYSTEM_PARAMETERS");

        controller = (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");

        scrollView = (ScrollView) view.findViewById(R.id.scrollView_relay_detail);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_relay);
        currentModeText = (TextView) view.findViewById(R.id.text_current_mode);
        currentModeLabel = (TextView) view.findViewById(R.id.text_current_mode_label);
        lastUpdateText = (TextView) view.findViewById(R.id.text_last_relay_update);
        // Starts with the stored last zones update value, which showLastUpdate replaces on each
        // pull-to-refresh.
        lastUpdateText.setText(getContext().getString(R.string.text_last_update_date_x,
                SharedPrefsHelper.getLastZonesUpdate(getContext())));

        outsideTempText = (TextView) view.findViewById(R.id.text_outside_temp);
        tempModeContainer = (FrameLayout) view.findViewById(R.id.container_relay_temp_mode);
        timerContainer = (FrameLayout) view.findViewById(R.id.container_relay_timer);
        settingsContainer = (FrameLayout) view.findViewById(R.id.container_relay_settings);
        timerLabel = (TextView) view.findViewById(R.id.text_timer_enabled_label);
        outsideTempLimitText = (TextView) view.findViewById(R.id.text_relay_outside_temp_limit);

        powerButton = (ToggleButton) view.findViewById(R.id.btn_power);
        // Both calls dereference relay and its mode, so the arguments or saved state must supply a
        // relay with a non-null mode.
        setUpButtons();
        showRelayState(relay);

        // Fetches only on a fresh creation. After recreation, the saved relay stays on screen
        // until the user pulls to refresh.
        if (savedInstanceState == null) {
            if (controller != null) {
                requestRelays();
            }
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetFragments();
                refresh();
            }
        });

        // The children are added last. Their containers come from the inflated layout, and their
        // add methods skip any child that is already restored.
        setUpTempModeFragment();
        setUpTimerFragment();
        setUpSettingsFragment();
        return view;
    }

    public void showLastUpdate(long lastUpdate) {
        String date = AppUtils.formatDateTime(lastUpdate);
        lastUpdateText.setText(getContext().getResources().getString(R.string.text_last_update_date_x, date));
    }

    /**
     * Each known mode sets the toggle, the label, the mode text, the timer label, the limit text
     * and both child toggles, then dismisses the set progress dialog. An unknown mode changes none
     * of these and leaves the dialog open.
     */
    public void showRelayState(Relay relay) {
        switch (relay.getRelayMode()) {
            case "off":
                tempModeContainer.setEnabled(false);
                powerButton.setChecked(false);
                currentModeLabel.setText(getContext().getString(R.string.text_manually_turned));
                currentModeText.setText(getContext().getString(R.string.text_relay_off));
                timerLabel.setVisibility(View.INVISIBLE);
                outsideTempLimitText.setVisibility(View.GONE);
                updateTimerToggle(false, true);
                updateTempModeToggle(false, true);
                DialogUtils.dismissDialog(getContext(), "eu.jaltador.heating.TAG_SET_RELAY_PROGRESS");
                break;
            case "on":
                currentModeLabel.setText(getContext().getString(R.string.text_manually_turned));
                currentModeText.setText(getContext().getString(R.string.text_on));
                powerButton.setChecked(true);
                updateOutsideTempText();
                timerLabel.setVisibility(View.INVISIBLE);
                outsideTempLimitText.setVisibility(View.GONE);
                updateTimerToggle(false, true);
                updateTempModeToggle(false, true);
                DialogUtils.dismissDialog(getContext(), "eu.jaltador.heating.TAG_SET_RELAY_PROGRESS");
                break;
            case "timer":
                powerButton.setChecked(true);
                currentModeLabel.setText(getContext().getString(R.string.text_currently));
                updateTimerToggle(true, true);
                updateTempModeToggle(false, true);
                timerLabel.setVisibility(View.VISIBLE);
                outsideTempLimitText.setVisibility(View.GONE);
                // In "timer" and "temp_mode" the relay status must be non-null. Any status other
                // than "on" shows as off.
                if (relay.getRelayStatus().equals("on")) {
                    currentModeText.setText(getContext().getString(R.string.text_on));
                } else {
                    currentModeText.setText(getContext().getString(R.string.text_relay_off));
                }

                DialogUtils.dismissDialog(getContext(), "eu.jaltador.heating.TAG_SET_RELAY_PROGRESS");
                break;
            // For example, "temp_mode" with status "off" shows "currently" and "off", shows the
            // formatted threshold limit, checks the temp-mode toggle and unchecks the timer
            // toggle.
            case "temp_mode":
                powerButton.setChecked(true);
                currentModeLabel.setText(getContext().getString(R.string.text_currently));
                timerLabel.setVisibility(View.GONE);
                outsideTempLimitText.setVisibility(View.VISIBLE);
                outsideTempLimitText.setText(getString(R.string.text_outside_temp_limit,
                        TemperatureUtils.formatDelta(getContext(),
                                relay.getOutdoorTempThreshold(), false)));
                updateTimerToggle(false, true);
                updateTempModeToggle(true, true);
                if (relay.getRelayStatus().equals("on")) {
                    currentModeText.setText(getContext().getString(R.string.text_on));
                } else {
                    currentModeText.setText(getContext().getString(R.string.text_relay_off));
                }
                DialogUtils.dismissDialog(getContext(), "eu.jaltador.heating.TAG_SET_RELAY_PROGRESS");
                break;
        }
        // Runs for every mode, including unknown ones, so the temp-mode container visibility
        // always follows the current outdoor reading.
        updateOutsideTempText();
    }

    /**
     * The cast requires the host to be RelayDetailActivity. A null or empty name falls back to the
     * title_relay string.
     */
    public void updateToolbarTitle(String relayTitle) {
        logger.debug("updateToolbarTitle");
        if (getContext() != null) {
            String title = TextUtils.isEmpty(relayTitle) ? getActivity().getString(R.string.title_relay) : relayTitle;
            ((RelayDetailActivity) getContext()).setToolbarTitle(title, true);

        }
    }

    /**
     * Editable switches to "timer" and shows the timer label, while non-editable switches to "on".
     * Both keep the power toggle checked. The mode changes only when mode, status and threshold
     * are all non-null, and the send at the end runs whether or not that guard passed.
     */
    @Override
    public void setEditable(boolean editable) {
        if (relay != null && relay.getRelayMode() != null
                && relay.getRelayStatus() != null
                && relay.getOutdoorTempThreshold() != null) {
            if (editable) {
                relay.setRelayMode("timer");
                timerLabel.setVisibility(View.VISIBLE);
                outsideTempLimitText.setVisibility(View.GONE);
                powerButton.setChecked(true);
            } else {
                relay.setRelayMode("on");
                timerLabel.setVisibility(View.INVISIBLE);
                powerButton.setChecked(true);
            }

            switch (relay.getIndex()) {
                case Relay.RELAY_1_INDEX:
                    systemParameters.setOutputRelay1Mode(relay.getRelayMode());
                    break;
                case Relay.RELAY_2_INDEX:
                    systemParameters.setOutputRelay2Mode(relay.getRelayMode());
                    break;
                case Relay.RELAY_3_INDEX:
                    systemParameters.setOutputRelay3Mode(relay.getRelayMode());
                    break;
            }
        }

        sendRelaySettings(controller.getCID(), relay, systemParameters);
    }

    @Override
    public boolean isEditable() {
        // True only for a mode equal to "timer" ignoring case, so "TIMER" gives true and "on"
        // gives false. A null or empty mode gives false through TextUtils.isEmpty.
        return !(TextUtils.isEmpty(relay.getRelayMode()) || !relay.getRelayMode().equalsIgnoreCase("timer"));
    }

    /**
     * Stores the threshold in the slot for the relay index and adopts the passed relay. With an
     * unknown index, the field keeps the old relay.
     */
    public void applyRelay(Relay relay) {
        switch (relay.getIndex()) {
            case Relay.RELAY_1_INDEX:
                systemParameters.setOutdoorTempTreshholdRelay1TempMode(relay.getOutdoorTempThreshold());
                this.relay = relay;
                break;
            case Relay.RELAY_2_INDEX:
                systemParameters.setOutdoorTempTreshholdRelay2TempMode(relay.getOutdoorTempThreshold());
                this.relay = relay;
                break;
            case Relay.RELAY_3_INDEX:
                systemParameters.setOutdoorTempTreshholdRelay3TempMode(relay.getOutdoorTempThreshold());
                this.relay = relay;
                break;
        }

        // This uses the parameter, not the field, so the passed relay is sent even when its index
        // matched no case.
        sendRelaySettings(controller.getCID(), relay, systemParameters);
    }

    /**
     * Section ids are 0 for the timer, 1 for the settings and 3 for temp mode. Any other id
     * collapses all three sections and scrolls to 0. For example, id 1 collapses the timer and
     * temp mode and scrolls to the settings container top.
     */
    @Override
    public void onChildExpanded(int sectionId) {
        super.onChildExpanded(sectionId);
        logger.debug("onChildExpanded() itemId: " + sectionId);
        int top = 0;
        closeOtherSections(sectionId);

        // The top offset is read now, before the delay, and then reused in the delayed scroll.
        switch(sectionId) {
            case 0:
                if(timerContainer != null) {
                    top = timerContainer.getTop();
                }
                break;
            case 1:
                if(settingsContainer != null) {
                    top = settingsContainer.getTop();
                }
                break;
            case 3:
                if(tempModeContainer != null) {
                    top = tempModeContainer.getTop();
                }
                break;
        }

        // Scroll to the expanded section after a short delay
        final int finalTop = top;
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, finalTop);
            }
        }, 100);
    }

    // Collapses every section except the one with the given id
    public void closeOtherSections(int sectionId) {
        TimerFragment timerFragment =
                (TimerFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_TIMER_FRAGMENT");
        SettingsFragment settingsFragment =
                (SettingsFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_SETTINGS_FRAGMENT");
        TempModeFragment tempModeFragment =
                (TempModeFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_TEMP_MODE_FRAGMENT");

        if(sectionId != 0
                && timerFragment != null) {
            timerFragment.collapse();
        }

        if(sectionId != 1
                && settingsFragment != null) {
            settingsFragment.collapse();
        }

        if(sectionId != 3
                && tempModeFragment != null) {
            tempModeFragment.collapse();
        }
    }

    /**
     * The controller is written out, but onCreateView reads it only from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("eu.jaltador.heating.STATE_RELAY", relay);
        outState.putSerializable("eu.jaltador.heating.STATE_SYSTEM_PARAMETERS", systemParameters);
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
    }

    @com.squareup.otto.Subscribe
    public void getControllerRelaysSuccess(RelayGroup relayGroup) {
        logger.debug("getControllerRelaysSuccess()");
        refreshLayout.setRefreshing(false);

        // Accepts only fetch results whose tag was built with this controller's CID, as in
        // requestRelays.
        if(!relayGroup.getName().equalsIgnoreCase(String.format("eu.jaltador.heating.TAG_GET_RELAYS_%1$s", controller.getCID()))) {
            return;
        }

        // Adopts the fetched relay with the same index. If none matches, the current relay stays.
        for (Relay r : relayGroup.getRelays()) {
            if (r.getIndex() == relay.getIndex()) {
                this.relay = r;
            }
        }

        showRelayState(relay);

        switch (relay.getIndex()) {
            case Relay.RELAY_1_INDEX:
                systemParameters.setOutputRelay1Mode(relay.getRelayMode());
                systemParameters.setOutputRelay1Status(relay.getRelayStatus());
                systemParameters.setOutdoorTempTreshholdRelay1TempMode(relay.getOutdoorTempThreshold());
                break;
            case Relay.RELAY_2_INDEX:
                systemParameters.setOutputRelay2Mode(relay.getRelayMode());
                systemParameters.setOutputRelay2Status(relay.getRelayStatus());
                systemParameters.setOutdoorTempTreshholdRelay2TempMode(relay.getOutdoorTempThreshold());
                break;
            case Relay.RELAY_3_INDEX:
                systemParameters.setOutputRelay3Mode(relay.getRelayMode());
                systemParameters.setOutputRelay3Status(relay.getRelayStatus());
                systemParameters.setOutdoorTempTreshholdRelay3TempMode(relay.getOutdoorTempThreshold());
                break;
        }
        // The plain save tag keeps onSystemParametersSaved from fetching again. Only the
        // "_AND_GET" save sent after a set triggers a fetch, which ends the cycle after one round.
        dataStore.saveSystemParameters(getContext(), controller.getId(), systemParameters,
                "eu.jaltador.heating.TAG_SAVE_SYSTEM_PARAMETERS");
        updateSettingsFragment();
        // Uses the fetched relay name. A null or empty name gives the generic title.
        updateToolbarTitle(relay.getRelayName());
    }

    @com.squareup.otto.Subscribe
    public void onRelayNameLoaded(RelayNameHelper relayNameHelper) {
        if (relayNameHelper != null
                && relayNameHelper.getTag().equals("eu.jaltador.heating.TAG_RELAY_DETAILS_LOAD_RELAY_NAMES")) {
            relay.setRelayName(
                    relayNameHelper.getNameMap()
                            .containsKey(String.valueOf(relay.getIndex())) ?
                            relayNameHelper.getNameMap().get(String.valueOf(relay.getIndex())) :
                            relay.getRelayName());
        }
    }

    @com.squareup.otto.Subscribe
    public void onSystemParametersSaved(SystemParameters parameters) {
        logger.debug("parametersSaved");
        // Saved after a set: read the relays back for the status the controller now reports.
        if ("eu.jaltador.heating.TAG_SAVE_SYSTEM_PARAMETERS_AND_GET".equals(parameters.getTag())) {
            requestRelays();
        }
    }

    @com.squareup.otto.Subscribe
    public void requestFailure(ErrorResp errors) {
        refreshLayout.setRefreshing(false);

        // Both branches also require the error CID to match this controller, ignoring case.
        if(errors.getTag().equals("eu.jaltador.heating.TAG_GET_RELAYS_FAILED")
                && controller.getCID().equalsIgnoreCase(errors.getCID())) {
            AppUtils.showErrors(getContext(), errors.getErrors());
        } else if(errors.getTag().equalsIgnoreCase("eu.jaltador.heating.TAG_RELAY_DETAILS_SET_CONTROLLER_RELAYS")
                && controller.getCID().equalsIgnoreCase(errors.getCID())) {
            DialogUtils.dismissDialog(getContext(), "eu.jaltador.heating.TAG_SET_RELAY_PROGRESS");
            AppUtils.showErrors(getContext(), errors.getErrors());
        }
    }

    @com.squareup.otto.Subscribe
    public void setControllerRelaysSuccess(RelayGroup relayGroup) {
        logger.debug("setControllerRelaysSuccess");
        if(relayGroup.getName().equals("eu.jaltador.heating.TAG_RELAY_DETAILS_SET_CONTROLLER_RELAYS")){
            // The local parameters, already holding the new mode, are saved with the "_AND_GET"
            // tag so that the save event fetches the relay status back.
            dataStore.saveSystemParameters(getContext(), controller.getId(), systemParameters, "eu.jaltador.heating.TAG_SAVE_SYSTEM_PARAMETERS_AND_GET");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
