/*
 * Shows a collapsible settings section for one heating zone (type 10) or one relay (type 11),
 * rebuilt from the arguments or from saved state and drawn as a list of tappable rows. Expanding
 * the header asks the data store for fresh zone parameters or the controller's relays. Results
 * come back to the methods marked with Otto's @Subscribe, which match on tags before they replace
 * zone, relay or systemParameters and rebuild the rows. Tapping a row opens a text or temperature
 * dialog that targets this fragment with a request code. The confirmed value is written into the
 * zone or relay, then sent through the data store or handed to the parent fragment, which must be
 * an EditZoneFragment for type 10 and a RelayDetailFragment for type 11.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.andexert.expandablelayout.library.ExpandableLayout;

import eu.jaltador.heating.R;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.adapters.ListItemAdapter;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.ListItem;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.response.ControllerUpdatedResponse;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetZoneParametersResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DataTasks;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.TemperatureUtils;
import eu.jaltador.heating.util.ThrottledToast;
import eu.jaltador.heating.util.model.RelayGroup;
import eu.jaltador.heating.util.model.RelayNameHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Implements four callback interfaces so that others can call back into it: the list adapter for
 * row taps, the temperature and input dialogs for results keyed by request code, and the data
 * layer for finished zone saves.
 */
public class SettingsFragment extends ExpandableHeaderFragment implements ListItemAdapter.ListItemListener, TemperatureDialogFragment
        .TemperatureSelectionListener, InputDialog.InputListener, DataTasks.ZoneSavedListener {

    private RecyclerView settingsList;

    /**
     * The zone being edited, or null in a relay instance. Dialog results change its name and
     * parameters in place, and onZoneLoaded replaces the whole object.
     */
    private Zone zone;
    /**
     * The relay being edited, or null in a zone instance. getControllerRelaysSuccess replaces it
     * with the fetched relay that has the same index.
     */
    private Relay relay;
    /**
     * Supplies getCID() for network requests and getId() for local loads.
     */
    private Controller controller;
    private FrameLayout headerLayout;
    private FrameLayout contentLayout;
    /**
     * Set only from relay arguments, from saved state, or by onSystemParametersLoaded for this
     * controller's CID.
     */
    private SystemParameters systemParameters;
    // 10 for zone settings, 11 for relay settings
    private int settingsType;

    /**
     * Replaced as a whole on each displayContent call, together with a new adapter.
     */
    private ArrayList<ListItem> listItems;
    private ExpandableLayout expandableLayout;
    private ListItemAdapter adapter;
    /**
     * Restored from saved state, so a recreated fragment reopens the section and fetches again.
     */
    private boolean itemExpanded;

    /**
     * Stores the current zone through the data store. onZoneSaved redraws the rows when it
     * receives a zone tagged TAG_ZONE_SAVED.
     */
    private void saveZone() {
        Logger.debug("saveZone");
        dataStore.saveZone(getActivity(), zone);
    }

    /**
     * Packs the relay-side arguments that onCreateView reads back. The relay row is built only if
     * settingsType is 11.
     */
    public static SettingsFragment newRelayInstance(Controller controller, Relay relay, int settingsType, SystemParameters systemParameters) {
        SettingsFragment settingsFragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        args.putSerializable("eu.jaltador.heating.ARG_RELAY", relay);
        args.putInt("eu.jaltador.heating.ARG_TYPE", settingsType);
        args.putSerializable("eu.jaltador.heating.ARG_SYSTEM_PARAMETERS", systemParameters);

        settingsFragment.setArguments(args);

        return settingsFragment;
    }

    /**
     * Zone variant: no system parameters are passed, so systemParameters stays null for this
     * instance.
     */
    public static SettingsFragment newZoneInstance(Controller controller, Zone zone, int settingsType) {
        SettingsFragment settingsFragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_ZONE", zone);
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        args.putInt("eu.jaltador.heating.ARG_TYPE", settingsType);

        settingsFragment.setArguments(args);

        return settingsFragment;
    }

    /**
     * Opens the temperature picker with request code 1, bounded by the calibration minimum and
     * maximum. An empty calibration starts at the default. Otherwise the stored text is parsed and
     * cast, which truncates toward zero: "2.7" starts at 2 and "-1.5" at -1. The choice returns
     * through onTemperatureConfirmed.
     */
    private void changeRoomCalibration() {
        Logger.debug("changeRoomCalibration");

        TemperatureDialogFragment roomTempCalibrationDialog = TemperatureDialogFragment.newInstance(getActivity().getResources().getString(R.string
                .title_change_room_temp_calibration), TextUtils.isEmpty(zone.getParameters().getRoomTempCalibration()) ? Parameters.DEFAULT_ROOM_CALIBRATION : (int) Double
                .parseDouble(zone.getParameters().getRoomTempCalibration()), getActivity().getResources().getString(R.string.lable_disable), false, Parameters.MIN_ROOM_CALIBRATION,
                Parameters.MAX_ROOM_CALIBRATION, false);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), roomTempCalibrationDialog, "eu.jaltador.heating.TAG_ALARM_CHANGE_ROOM_CALIBRATION",
                this, 1);
    }

    /**
     * Same flow as the calibration picker, with request code 2 and the eco setpoint limits. An
     * empty setpoint starts at 21, and "18.0" starts at 18.
     */
    private void changeEcoSetPoint() {
        Logger.debug("changeTimerEcoSetPoint");

        TemperatureDialogFragment ecoSetPointDialog = TemperatureDialogFragment.newInstance(getActivity().getResources().getString(R.string
                .title_change_eco_offset), TextUtils.isEmpty(zone.getParameters().getTimerEcoRoomTempSetpoint()) ? 21 : (int) Double
                .parseDouble(
                        zone.getParameters()
                                .getTimerEcoRoomTempSetpoint()), getActivity().getResources().getString(R.string.lable_disable), false, Parameters.MIN_ECO_SETPOINT, Parameters.MAX_ECO_SETPOINT, false);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), ecoSetPointDialog, "eu.jaltador.heating.TAG_ALARM_CHANGE_ECO_OFFSET", this, 2);
    }

    /**
     * Updates the parent's toolbar title, then rebuilds every row and resizes the list. It bails
     * out when the view or the needed zone or relay is missing, so a call before onCreateView
     * changes nothing.
     */
    private void displayContent(int settingsType) {
        Logger.debug("displayContent()");
        // With an empty zone name, the title is the default name formatted with the zone number.
        if (settingsType == 10) {
            if (zone == null || settingsList == null) {
                return;
            }
            ((EditZoneFragment) getParentFragment()).updateToolbarTitle(TextUtils.isEmpty(zone
                    .getName()) ? String.format(getActivity().getString(R.string.zone_default_name), zone.getZoneNumber()) : zone.getName());
        } else if (settingsType == 11) {
            if (relay == null || settingsList == null) {
                return;
            }

            ((RelayDetailFragment) getParentFragment()).updateToolbarTitle(relay.getRelayName());
        }

        listItems = createSettingsItems(settingsType);
        // The adapter reports taps back to onItemClicked through this fragment.
        adapter = new ListItemAdapter(getActivity(), listItems, this);
        settingsList.setAdapter(adapter);

        // Sizes the RecyclerView to hold every row without scrolling: the row count times the row
        // height, plus one separator between each pair of rows. Four zone rows with 144 px rows
        // and 3 px separators give 4*144 + 3*3 = 585 px. A relay's single row gets no separator.
        settingsList.getLayoutParams().height = (adapter.getItemCount() * getActivity().getResources().getDimensionPixelSize(R.dimen
                .min_height_generic_list_item)) + ((adapter.getItemCount() - 1) * getActivity().getResources().getDimensionPixelSize(R.dimen
                .size_separator));
    }

    /**
     * Builds four rows for a zone and one for a relay. When the needed objects or the activity are
     * missing it returns an empty list, which leaves the section blank.
     */
    private ArrayList<ListItem> createSettingsItems(int settingsType) {
        ArrayList<ListItem> settingsItems = new ArrayList<>();

        if (settingsType == 10) {
            if (zone == null || zone.getParameters() == null || getActivity() == null) {
                Logger.debug("createSettingsItems zone, parameter or activity is null");
                return settingsItems;
            }

            // Row ids drive onItemClicked: 0 is the name, 1 the eco setpoint and 2 the
            // calibration. Id 17 has no branch there, so selecting the zone number row does
            // nothing.
            settingsItems.add(new ListItem(ListItem.ID_NAME, getActivity().getResources().getString(R.string
                    .label_name), TextUtils.isEmpty
                    (zone
                            .getName()) ? getActivity().getResources().getString(R.string.text_name_not_set) : zone.getName(), true));
            // The "#00" pattern pads to at least two digits, so zone number 3 shows as "03" and 12
            // as "12".
            settingsItems.add(new ListItem(ListItem.ID_ZONE, getActivity().getResources().getString(R.string.label_zone),
                    new DecimalFormat("#00").format(AppUtils.parseIntOrMinusOne(zone.getZoneNumber())), false));
            // An empty eco setpoint shows the off text. Otherwise formatDelta renders it with
            // false, while the calibration row below passes true.
            settingsItems.add(new ListItem(ListItem.ID_ECO_TIMER_SET_POINT, getActivity().getResources()
                    .getString(R.string.label_timer_eco_setpoint), TextUtils.isEmpty
                    (zone.getParameters().getTimerEcoRoomTempSetpoint()) ?
                    getActivity().getResources()
                            .getString(R.string.text_alarm_off) : TemperatureUtils.formatDelta(getActivity(), zone.getParameters()
                    .getTimerEcoRoomTempSetpoint(), false), true));
            settingsItems.add(new ListItem(ListItem.ID_ROOM_CALIBRATION, getActivity().getResources()
                    .getString(R.string.label_room_temp_calibration), TextUtils.isEmpty
                    (zone
                            .getParameters()
                            .getRoomTempCalibration()) ? getActivity().getResources().getString(R.string.text_alarm_off) : TemperatureUtils
                    .formatDelta(getActivity(), zone.getParameters().getRoomTempCalibration(), true), true));
        } else if (settingsType == 11) {
            // A relay instance offers only its name row, so only the name branch of onItemClicked
            // can fire.
            if (relay == null || getActivity() == null) {
                Logger.debug("createSettingsItemas relay, system parameters or activity is null");
                return settingsItems;
            }

            settingsItems.add(new ListItem(ListItem.ID_NAME, getActivity().getString(R.string.label_name_of_relay), TextUtils
                    .isEmpty
                            (relay
                                    .getRelayName()) ? getActivity().getString(
                    R.string.text_name_not_set) : relay.getRelayName(), true));
        }

        return settingsItems;
    }

    /**
     * Opens the rename dialog with request code 0 for a zone or 4 for a relay. onInputSubmitted
     * uses these codes to tell the results apart.
     */
    private void showNameInputDialog(int settingsType) {
        if (settingsType == 10) {
            InputDialog dialog = InputDialog.newInstance(getActivity().getResources().getString(R.string.title_change_zone_name), getActivity().getResources()
                            .getString(R.string.hint_name), getActivity().getResources()
                            .getString(R.string.btn_ok), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 2, TextUtils
                            .isEmpty(zone.getName
                                            ()) ? "" : zone.getName(),
                    getActivity().getResources()
                            .getString(R.string.text_set_a_new_name_for_the_zone));

            DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, "eu.jaltador.heating.TAG_CHANGE_ZONE_NAME", this, 0);
        } else if (settingsType == 11) {
            // TextUtils.isDigitsOnly is true for an empty name or one made only of digits, and in
            // both cases the field opens blank. Any other relay name is prefilled.
            InputDialog dialog = InputDialog.newInstance(getActivity().getString(R.string.title_chane_relay_name), getActivity()
                            .getString(R.string.hint_name),
                    getActivity().getString(R.string.btn_ok), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 2, TextUtils
                            .isDigitsOnly(relay
                                    .getRelayName()) ? "" : relay.getRelayName(), getActivity().getString(R.string.text_set_new_name_for_relay));

            DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, "eu.jaltador.heating.TAG_CHANGE_RELAY_NAME", this, 4);
        }
    }

    /**
     * Runs only while the network is connected, so offline it sends nothing and the rows keep
     * their last content. The tags let the matching success handlers ignore responses meant for
     * other screens.
     */
    private void openSettings(int settingsType) {
        if (settingsType == 10) {
            if (zone != null && AppUtils.isNetworkConnected(getActivity())) {
                dataStore.getZoneParameters(controller.getCID(), zone.getZoneNumber(), "eu.jaltador.heating.TAG_ZONE_SETTINGS_FRAGMENT");
            }
        } else if (settingsType == 11) {
            if (relay != null && controller != null && AppUtils.isNetworkConnected(getActivity())) {
                dataStore.getRelays(controller.getCID(), "eu.jaltador.heating.TAG_RELAY_SETTINGS_FRAGMENT");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View rootView = inflater.inflate(R.layout.zone_settings_fragment_layout, null);
        expandableLayout = (ExpandableLayout) rootView.findViewById(R.id.expandable_zone_settings);
        headerLayout = expandableLayout.getHeaderLayout();
        contentLayout = expandableLayout.getContentLayout();

        // Saved state wins over the arguments. The STATE_* keys are the ones written in onSaveInstanceState.
        // A zone instance has no relay or system parameters, and a relay instance has no zone, so
        // those fields stay null.
        zone = savedInstanceState != null ? (Zone) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_ZONE") : (Zone) getArguments()
                .getSerializable("eu.jaltador.heating.ARG_ZONE");
        controller = savedInstanceState != null ? (Controller) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER")
                : (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
        relay = savedInstanceState != null ? (Relay) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_RELAY") : (Relay) getArguments()
                .getSerializable("eu.jaltador.heating.ARG_RELAY");
        settingsType = savedInstanceState != null ? savedInstanceState.getInt("eu.jaltador.heating.STATE_TYPE") : getArguments()
                .getInt("eu.jaltador.heating.ARG_TYPE");
        systemParameters = savedInstanceState != null ? (SystemParameters) savedInstanceState.getSerializable(
                "eu.jaltador.heating.STATE_SYSTEM_PARAMETERS") : (SystemParameters) getArguments().getSerializable(
                "eu.jaltador.heating.ARG_SYSTEM_PARAMETERS");

        final FontManager fontManager = FontManager.getInstance(getActivity());
        fontManager.applyFont(rootView);
        fontManager.applyFont(headerLayout);
        fontManager.applyFont(contentLayout);

        // The list lives inside the expandable content, so it is looked up there and not in
        // rootView.
        settingsList = (RecyclerView) contentLayout.findViewById(R.id.list_settings);
        settingsList.setHasFixedSize(false);
        settingsList.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        settingsList.setLayoutManager(layoutManager);

        setUpHeader(expandableLayout, getActivity().getResources().getString(R.string.title_settings), android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable
                .ic_settings));
        // Only saved state can set this to true, so a new fragment always starts collapsed.
        itemExpanded = savedInstanceState != null && savedInstanceState.getBoolean("eu.jaltador.heating.STATE_ITEM_EXPANDED");

        // onCreateView builds no rows itself. They first appear when a fetch or load callback
        // calls displayContent, so a restored open section fetches again at once.
        if (itemExpanded) {
            expandableLayout.show();
            openSettings(settingsType);
        } else {
            expandableLayout.hide();
        }

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The header toggles the section, and the returned state becomes the expanded
                // flag. Collapsing sends no request.
                itemExpanded = onHeaderClick(expandableLayout);

                if (itemExpanded) {
                    // Waits 100 ms before calling onChildExpanded(1). The type decides the cast:
                    // type 10 needs getParentFragment() to be an EditZoneFragment and type 11 a
                    // RelayDetailFragment, or the cast throws ClassCastException.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (settingsType == 10) {
                                ((EditZoneFragment) getParentFragment()).onChildExpanded(1);
                            } else if (settingsType == 11) {
                                ((RelayDetailFragment) getParentFragment()).onChildExpanded(1);
                            }
                        }
                    }, 100);
                    // Each expansion fetches again, so the rows reflect the server every time the
                    // section opens.
                    openSettings(settingsType);
                }
            }
        });

        return rootView;
    }

    @Override
    public void collapse() {
        super.collapse();
        // Cleared so the next state saved in onSaveInstanceState does not reopen the section.
        itemExpanded = false;
    }

    /**
     * Request code 2 sets the eco setpoint and 1 sets the calibration, then the rows are redrawn.
     * applySettings runs after the switch for every code, handing the result to the parent.
     */
    @Override
    public void onTemperatureConfirmed(int requestCode, int temperature, boolean conditionsConfirmed) {
        Logger.debug("onAlarmChoiceDialogFragment requestCode: " + requestCode + " value: " + temperature);

        switch (requestCode) {
            case 2:
                // The cast to double stores text such as "19.0", the decimal form that
                // Double.parseDouble reads back when the dialog reopens.
                zone.getParameters().setTimerEcoRoomTempSetpoint(String.valueOf((double) temperature));
                displayContent(settingsType);
                break;
            case 1:
                zone.getParameters().setRoomTempCalibration(String.valueOf((double) temperature));
                displayContent(settingsType);
                break;
        }

        applySettings(settingsType);
    }

    /**
     * Request code 0 renames the zone and 4 renames the relay, matching showNameInputDialog.
     */
    @Override
    public void onInputSubmitted(int requestCode, String inputText) {
        Logger.debug("onInputDialogFragmentDone");

        ArrayList<Zone> zones;

        switch (requestCode) {
            case 0:
                zone.setName(inputText);

                // The update call takes a list, so the single zone is wrapped in one. Without a
                // controller, nothing is sent and the new name stays only on this zone object.
                zones = new ArrayList<>();
                zones.add(zone);
                if (controller != null) {
                    dataStore.updateControllerAndZones(controller, zones);
                }

                break;
            case 4:
                relay.setRelayName(inputText);

                // The tag lets onControllerRelayNameSaved confirm the save with a toast. The rows
                // are redrawn at once with the new name, without waiting for that reply.
                dataStore.updateControllerRelay(controller, relay, "eu.jaltador.heating.TAG_RELAY_SETTINGS_SAVE_UPDATE_RELAY_NAME");
                displayContent(11);
                break;
        }
    }

    /**
     * Cancelling leaves the zone and relay as they were.
     */
    @Override
    public void onInputCancelled(int requestCode) {
        Logger.debug("onInputDialogFragmentCanceled");
    }

    @Override
    public void onDismissed(int requestCode) {
        Logger.debug("onAlarmChoiceDialogFragmentCanceled");
    }

    /**
     * Routes by row id rather than position, so the row order in createSettingsItems can change
     * without touching this method.
     */
    @Override
    public void onItemClicked(long id, int position) {
        if (id == ListItem.ID_NAME) {
            showNameInputDialog(settingsType);
        } else if (id == ListItem.ID_ECO_TIMER_SET_POINT) {
            changeEcoSetPoint();
        } else if (id == ListItem.ID_ROOM_CALIBRATION) {
            changeRoomCalibration();
        }
    }

    /**
     * Called from outside to reload after a change. A zone is reloaded locally and redrawn by
     * onZoneLoaded when it is tagged TAG_ZONE_LOADED. A relay instance reloads the system
     * parameters, and onSystemParametersLoaded receives them.
     */
    public void notifySettingsUpdated(int settingsType) {
        if (settingsType == 10) {
            Logger.debug("zone  settings updated");
            if (zone != null) {
                dataStore.loadZone(getActivity(), zone.getId(), controller.getId());
            }
        } else if (settingsType == 11) {
            Logger.debug("relay settings updated");
            if (relay != null && controller != null) {
                dataStore.loadSystemParameters(getActivity(), controller.getId(), controller.getCID(),
                        "eu.jaltador.heating.TAG_LOAD_SYSTEM_PARAMS_RELAY_SETTINGS");
            }
        }
    }

    /**
     * Every key here must match a STATE_* key read in onCreateView. Fields that are null for this
     * instance type are saved as null.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("eu.jaltador.heating.STATE_ZONE", zone);
        state.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
        state.putBoolean("eu.jaltador.heating.STATE_ITEM_EXPANDED", itemExpanded);
        state.putSerializable("eu.jaltador.heating.STATE_RELAY", relay);
        state.putSerializable("eu.jaltador.heating.STATE_SYSTEM_PARAMETERS", systemParameters);
        state.putInt("eu.jaltador.heating.STATE_TYPE", settingsType);
    }

    /**
     * Hands the edited data to the parent: zone parameters to an EditZoneFragment for type 10, the
     * relay to a RelayDetailFragment for type 11. For type 10 the zone must be non-null.
     */
    public void applySettings(int settingsType) {
        if (settingsType == 10) {
            Logger.debug("start setZoneParameters");
            ((EditZoneFragment) getParentFragment()).updateZoneParameters(zone.getParameters());
        } else if (settingsType == 11) {
            Logger.debug("start setRelayParams");
            ((RelayDetailFragment) getParentFragment()).applyRelay(relay);
        }
    }

    /**
     * Otto delivers every RelayGroup to each registered subscriber, so the name is compared
     * without case to keep only this fragment's request. If several relays share the index the
     * last one wins. If none matches, the old relay is kept, but the rows are still redrawn.
     */
    @Subscribe
    public void getControllerRelaysSuccess(RelayGroup relayGroup) {
        if (relayGroup.getName().equalsIgnoreCase("eu.jaltador.heating.TAG_RELAY_SETTINGS_FRAGMENT")) {
            for (Relay relay : relayGroup.getRelays()) {
                if (relay.getIndex() == this.relay.getIndex()) {
                    this.relay = relay;
                }
            }

            displayContent(settingsType);
        }
    }

    /**
     * Accepts only non-null parameters under this fragment's tag. The fresh parameters take over
     * the old parameters' id before the zone is saved. The rows are not redrawn here; that waits
     * for onZoneSaved.
     */
    @Subscribe
    public void getZoneParametersSuccess(GetZoneParametersResp zoneParametersResp) {
        Logger.debug("getZoneParametesSuccess");
        if (zoneParametersResp.getParameters() != null && zoneParametersResp.getTag().equals(
                "eu.jaltador.heating.TAG_ZONE_SETTINGS_FRAGMENT")) {
            Parameters oldParams = zone.getParameters();
            Parameters newParams = zoneParametersResp.getParameters();
            newParams.setId(oldParams.getId());

            zone.setParameters(newParams);
            saveZone();
        }
    }

    @Subscribe
    public void onControllerAndZonesUpdated(ControllerUpdatedResponse controllerUpdatedResponse) {
        Logger.debug("onControllerAndZonesUpdated");
        // A null response, or one reaching a relay instance, is ignored. Otherwise the zone's
        // current name is pushed to the parent's title and name.
        if (controllerUpdatedResponse == null || settingsType != 10) {
            return;
        }

        ((EditZoneFragment) getParentFragment()).updateToolbarTitle(zone.getName());
        ((EditZoneFragment) getParentFragment()).setZoneName(zone.getName());
        // Storing the renamed zone lets onZoneSaved redraw the name row once the save reports back
        // with its tag.
        saveZone();
    }

    /**
     * Shows the toast only for renames sent by onInputSubmitted under this tag and ignores other
     * relay name saves.
     */
    @Subscribe
    public void onControllerRelayNameSaved(RelayNameHelper relayNameHelper) {
        if (relayNameHelper.getTag().equals("eu.jaltador.heating.TAG_RELAY_SETTINGS_SAVE_UPDATE_RELAY_NAME")) {
            Toast.makeText(getContext(), R.string.text_relay_name_saved, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the parameters only when both the tag and the controller CID match, compared without
     * case, so a load for another controller cannot overwrite this one.
     */
    @Subscribe
    public void onSystemParametersLoaded(SystemParameters systemParameters) {
        if (systemParameters.getTag().equalsIgnoreCase("eu.jaltador.heating.TAG_LOAD_SYSTEM_PARAMS_RELAY_SETTINGS") && systemParameters
                .getCid().equalsIgnoreCase(controller.getCID())) {
            this.systemParameters = systemParameters;
        }
    }

    /**
     * Replaces the whole zone object, including parameters, with the loaded one, then redraws the
     * rows.
     */
    @Subscribe
    public void onZoneLoaded(Zone zone) {
        if (zone.getTag().equals("eu.jaltador.heating.TAG_ZONE_LOADED")) {
            Logger.debug("onZoneLoaded");

            this.zone = zone;

            displayContent(settingsType);
        }
    }

    /**
     * Redraws only for zones tagged TAG_ZONE_SAVED, which covers saves started by saveZone.
     */
    @Subscribe
    @Override
    public void onZoneSaved(Zone zone) {
        Logger.debug("onZoneSaved");
        if (zone.getTag().equals("eu.jaltador.heating.TAG_ZONE_SAVED")) {
            displayContent(settingsType);
        }
    }

    /**
     * Responses with the success status code are ignored. Failures to send parameters and failures
     * to update relay names share one message, and failures to fetch zone parameters get their
     * own. The activity check skips the toast when the fragment is no longer attached.
     */
    @Subscribe
    public void requestFailure(ErrorResp response) {
        if (response.getStatusCode() != ErrorResp.STATUS_CODE_SUCCESSFUL) {
            if (response.getTag().equals("eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS_FAILED")) {
                Logger.debug("setZoneParametersRequest failed");
                if (getActivity() != null) {
                    ThrottledToast.makeText(getActivity(), getActivity().getResources().getString(R.string.err_msg_failed_to_send_parameters), Toast.LENGTH_LONG)
                            .show();
                }
            } else if (response.getTag().equals("eu.jaltador.heating.TAG_GET_ZONE_PARAMETERS_FAILED")) {
                Logger.debug("getZoneParametersRequest failed");

                if (getActivity() != null) {
                    ThrottledToast.makeText(getActivity(), getActivity().getResources().getString(R.string.err_failed_to_get_zone_params), Toast.LENGTH_LONG).show();
                }
            } else if (response.getTag().equals("eu.jaltador.heating.TAG_UPDATING_RELAY_NAMES_FAILED")) {
                if (getActivity() != null) {
                    ThrottledToast.makeText(getActivity(), getActivity().getResources().getString(R.string.err_msg_failed_to_send_parameters), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
