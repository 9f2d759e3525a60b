/*
 * Shows one heating controller's whole-house screen: its name, outside temperature and sorted zone
 * rows, plus alarm, relay and eco-timer child fragments placed in their own containers. Every
 * request goes through dataStore with a tag, most of them ending in the controller CID, and each
 * reply arrives as an Otto bus event. Each handler checks the tag, and usually the controller,
 * before it acts. Zones are loaded from the database, then refreshed from the server, merged by
 * zone number, saved, and rendered from the saved copy. Server system parameters set the eco flag,
 * are saved to show the outside temperature, and start a relay load whose result goes to the relay
 * child. The controller, zones, relays and eco flag live in fields and are kept across
 * instance-state saves.
 */
package eu.jaltador.heating.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.activity.EditZoneActivity;
import eu.jaltador.heating.activity.RegisterControllerInitActivity;
import eu.jaltador.heating.adapters.ZoneAdapter;
import eu.jaltador.heating.data.ActiveZones;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetActiveZoneBasicInfoResp;
import eu.jaltador.heating.data.response.GetControllersResp;
import eu.jaltador.heating.data.response.GetSystemParametersResp;
import eu.jaltador.heating.data.response.SetSystemParametersResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.TemperatureUtils;
import eu.jaltador.heating.util.model.RelayGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * Receives zone-row clicks through ZoneAdapter.ZoneClickListener; dataStore and logger come from
 * BaseFragment.
 */
public class FullHouseFragment extends BaseFragment implements ZoneAdapter.ZoneClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView lastUpdateText;
    private AutofitTextView controllerNameText;
    private TextView outsideTempText;
    private LinearLayout zonesList;
    private TextView emptyZonesText;
    /**
     * Replaced as a whole by each accepted ActiveZones event; an empty list means no zones are
     * known yet, which activeZonesBasicInfoSuccess treats as "take every server zone as new".
     */
    private ArrayList<Zone> zones;
    /**
     * Set in onCreateView from arguments or saved state and replaced by the server copy in
     * getControllerSuccess; most handlers dereference it with no null check, so it must be set
     * before any reply arrives.
     */
    private Controller controller;
    /**
     * Taken from the last server system parameters and passed to ZoneAdapter, the timer child and
     * the zone editor.
     */
    private boolean globalEcoActivated;
    private LinearLayout progressContainer;
    /**
     * Null until a server reply or a database load under this fragment's tags sets it.
     */
    private SystemParameters systemParameters;
    private FrameLayout relaysContainer;
    private FrameLayout alarmsContainer;
    private FrameLayout timerContainer;
    /**
     * Filled in place by updateRelayList, so the list object itself stays the same.
     */
    private ArrayList<Relay> relays;
    private ScrollView scrollView;

    public FullHouseFragment() {
        // Required empty public constructor
    }

    /**
     * The tag carries the CID, e.g. CID "A1" gives "..._GET_CONTROLLERS_A1"; getControllerSuccess
     * matches it without regard to case.
     */
    private void requestControllers() {
        dataStore.getControllers(String.format("eu.jaltador.heating.TAG_FULL_HOUSE_GET_CONTROLLERS_%1$s", controller.getCID()));
    }

    private void updateControllerName() {
        controllerNameText.setText(controller.getName());
    }

    /**
     * The tag is fixed and carries no CID; in this class only a failure under it is handled, in
     * requestFailed.
     */
    private void loadAlarms() {
        dataStore.getAlarms("eu.jaltador.heating.TAG_FULL_HOUSE_GET_ALARMS");
    }

    /**
     * Server fetch, a no-op without a controller; the reply is handled by
     * getSystemParametersSuccess under the same CID tag.
     */
    private void loadSystemParameters() {
        if (controller != null) {
            logger.debug("updateSystemParameters");
            dataStore.getSystemParameters(controller.getCID(), String.format("eu.jaltador.heating.TAG_FULL_HOUSE_FRAGMENT_GET_PARAMETERS_%1$s", controller.getCID()));
        }
    }

    /**
     * Database fallback used when the server zone request fails; the reply tag starts
     * "eu.jaltador.TAG_" with no "heating", and activeZonesSavedOrLoaded matches that exact text
     * and renders the zones without another server call.
     */
    private void loadZones() {
        logger.debug("loadZones()");
        // Returning here leaves the spinner in whatever state it was in.
        if (controller == null || controller.getCID() == null) {
            logger.debug("controller or controller cid is null");
            return;
        }

        progressContainer.setVisibility(View.VISIBLE);
        dataStore.loadActiveZones(getActivity(), controller.getId(), String.format("eu.jaltador.TAG_LOAD_DB_ACTIVE_ZONES_%1$s", controller.getCID()));
    }

    /**
     * onCreateView reads the controller back under this key only when there is no saved state.
     */
    public static FullHouseFragment newInstance(Controller controller) {
        FullHouseFragment fullHouseFragment =  new FullHouseFragment();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        fullHouseFragment.setArguments(args);
        return fullHouseFragment;
    }

    /**
     * The relay child gets the new list only if it is already attached under its tag; otherwise
     * the data waits in the field.
     */
    private void updateRelayList(SystemParameters systemParametersCopy, List<Relay> response) {
        logger.debug("updateRelayList");
        if (relays == null) relays = new ArrayList<>();
        relays.clear();
        relays.addAll(response);

        RelayListFragment child = (RelayListFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_FRAGMENT");
        if (child != null) {
            child.updateRelays(relays, systemParametersCopy);
        }
    }

    /**
     * Returns early before the view exists or once the fragment is detached.
     */
    private void setOutsideTemp(String outdoorTemperature) {
        if (outsideTempText == null || getActivity() == null) {
            return;
        }

        // Any value that is not the N/A string, null included, goes to formatDelta; only the exact
        // N/A text, ignoring case, shows the empty placeholder.
        if (outdoorTemperature == null || !outdoorTemperature.equalsIgnoreCase(getActivity().getResources().getString(R.string.text_n_a))) {
            outsideTempText.setText(TemperatureUtils.formatDelta(getActivity(), outdoorTemperature, false));
        } else {
            // Outdoor temperature N/A
            switch (TemperatureUtils.getTemperatureUnit(getActivity())) {
                case 0:
                    outsideTempText.setText(getActivity().getResources().getString(R.string.text_empty_celcius));
                    break;
                case 1:
                    outsideTempText.setText(getActivity().getResources().getString(R.string.text_empty_fahrenheit));
                    break;
            }
        }
    }

    /**
     * Reply tag "..._FULL_HOUSE_FRAGMENT_<CID>" is handled by activeZonesBasicInfoSuccess; a
     * failure reaches requestFailed and falls back to loadZones.
     */
    private void refreshZones() {
        logger.debug("updateZones");

        // The spinner stays up and the list hidden until setUpZonesList accepts zones for this
        // controller.
        progressContainer.setVisibility(View.VISIBLE);
        zonesList.setVisibility(View.GONE);

        // With no controller nothing is requested, so the spinner stays up.
        if (controller != null)
            dataStore.getActiveZoneBasicInfo(controller.getCID(), String.format("eu.jaltador.heating.TAG_FULL_HOUSE_FRAGMENT_%1$s", controller.getCID()));
    }

    /**
     * The time is also stored in shared preferences so the next onCreateView can show it before
     * any refresh.
     */
    private void updateLastUpdateTime() {
        String date = AppUtils.formatDateTime(System.currentTimeMillis());
        SharedPrefsHelper.setLastZonesUpdate(getActivity(), date);
        lastUpdateText.setText(getActivity().getResources().getString(R.string.text_last_update_date_x, date));
    }

    private void setUpZonesList() {
        logger.debug("setUpZonesList()");
        if (zonesList != null && zones != null) {
            // Only the first zone's controller id is checked, so a late list for another
            // controller is ignored and the spinner stays; an empty list always passes.
            if (zones.size() == 0 || zones.get(0).getControllerId() == controller.getId()) {
                // Zone must be Comparable; its sort order decides the row order.
                Collections.sort(zones);

                progressContainer.setVisibility(View.GONE);

                if (zones == null || (zones != null && zones.size() == 0)) {
                    emptyZonesText.setVisibility(View.VISIBLE);
                    zonesList.setVisibility(View.GONE);
                } else {
                    zonesList.setVisibility(View.VISIBLE);
                    emptyZonesText.setVisibility(View.GONE);
                }

                // A new adapter each time carries the current eco flag into every row.
                ZoneAdapter adapter = new ZoneAdapter(zones, getActivity(), globalEcoActivated, this);
                // Rows are rebuilt from scratch: all old views are removed and one view is made
                // per position, with none reused.
                zonesList.removeAllViews();

                for (int i = 0; i < adapter.getCount(); i++) {
                    logger.debug("add zone to list");
                    zonesList.addView(adapter.getView(i, null, null));
                }

                // The timer child gets the same zones, system parameters and eco flag that were
                // just rendered.
                updateTimerFragment();
            }
        } else
            logger.debug("setUpZonesList() list null");
    }

    private void updateTimerFragment() {
        EcoTimerFragment timerFragment = (EcoTimerFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_TIMER_FRAGMENT");
        if (timerFragment != null) timerFragment.updateData(zones, systemParameters, globalEcoActivated);
    }

    private void setUpAlarmsFragment() {
        logger.debug("setUpAlarmsFragment()");
        // A child found by its tag was restored by the child fragment manager, so it is added only
        // when missing; adding it again would put a second copy in the container.
        HouseAlarmsFragment alarmsFragment = (HouseAlarmsFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ALARMS_FRAGMENT");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (alarmsFragment == null) {
            transaction = transaction.add(R.id.container_alarms, HouseAlarmsFragment.newInstance(controller), "eu.jaltador.heating.TAG_ALARMS_FRAGMENT");
            transaction.commit();
        }
    }

    private void setUpTimerFragment() {
        logger.debug("setUpTimerFragment()");
        EcoTimerFragment timerFragment = (EcoTimerFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_TIMER_FRAGMENT");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (timerFragment == null) {
            // Built from the fields as they are now, which may still be empty zones and null
            // parameters on first creation; later data reaches it through updateTimerFragment.
            transaction = transaction.add(R.id.container_timer, EcoTimerFragment.newInstance(zones, systemParameters, controller), "eu.jaltador.heating.TAG_TIMER_FRAGMENT");
            transaction.commit();
        }
    }

    private void setUpRelaysFragment() {
        logger.debug("setUpRelays");
        RelayListFragment relayFragment = (RelayListFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_FRAGMENT");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (relayFragment == null) {
            // On first creation relays is still empty; the list arrives later through
            // updateRelayList.
            transaction = transaction.add(R.id.container_relays, RelayListFragment.newInstance(relays, systemParameters, controller), "eu.jaltador.heating.TAG_RELAY_FRAGMENT");
            transaction.commit();
        }
    }

    /**
     * Fetches the stored controller by CID; updateControllerByCIDSuccessful copies only the name
     * from the reply.
     */
    public void updateController() {
        dataStore.fetchController(getActivity(), controller.getCID(), String.format("eu.jaltador.heating.TAG_UPDATE_CONTROLLER_%1$s", controller.getCID()));
    }

    public Controller getController() {
        return controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before state is restored, because setUpZonesList uses them right
        // away.
        View rootView = inflater.inflate(R.layout.full_house_fragment_layout, container, false);

        FontManager.getInstance(getActivity()).applyFont(rootView);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_full_house);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Every child panel is collapsed before the four requests start; the spinner is
                // stopped by onActiveZonesUpdated or by any failure in requestFailed.
                collapseExcept(-1);
                loadSystemParameters();
                refreshZones();
                loadAlarms();
                requestControllers();
            }
        });

        controllerNameText = (AutofitTextView) rootView.findViewById(R.id.text_controller_name);
        outsideTempText = (TextView) rootView.findViewById(R.id.text_outside_temp);
        zonesList = (LinearLayout) rootView.findViewById(R.id.list_zones);
        emptyZonesText = (TextView) rootView.findViewById(R.id.empty_zones_list);
        progressContainer = (LinearLayout) rootView.findViewById(R.id.container_progress);

        relaysContainer = (FrameLayout) rootView.findViewById(R.id.container_relays);
        alarmsContainer = (FrameLayout) rootView.findViewById(R.id.container_alarms);
        timerContainer = (FrameLayout) rootView.findViewById(R.id.container_timer);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView_fullhouse);

        lastUpdateText = (TextView) rootView.findViewById(R.id.text_last_update_time);
        // Shows the time stored by updateLastUpdateTime before any new data arrives.
        lastUpdateText.setText(getActivity().getResources().getString(R.string.text_last_update_date_x, SharedPrefsHelper.getLastZonesUpdate(getActivity())));

        // On restore the saved zones are rendered at once and no zone refresh is started here.
        if (savedInstanceState != null) {
            controller = (Controller) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER");
            zones = (ArrayList<Zone>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_ZONES");
            globalEcoActivated = savedInstanceState.getBoolean("eu.jaltador.heating.STATE_GLOBAL_ECO_ACTIVATED");
            relays = (ArrayList<Relay>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_LIST_OF_RELAYS");
            setUpZonesList();
        } else {
            controller = (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
            zones = new ArrayList<>();
            // Its LOADED tag makes activeZonesSavedOrLoaded keep the database zones and then call
            // refreshZones, so a fresh screen shows database zones merged with server data.
            dataStore.loadActiveZones(getActivity(), controller.getId(), String.format("eu.jaltador.heating.TAG_ACTIVE_ZONES_LOADED_%1$s", controller.getCID()));
            relays = new ArrayList<>();
        }

        // Both paths fetch system parameters, and this needs controller to be set already.
        dataStore.getSystemParameters(controller.getCID(), String.format("eu.jaltador.heating.TAG_FULL_HOUSE_FRAGMENT_GET_PARAMETERS_%1$s", controller.getCID()));

        setUpTimerFragment();
        setUpAlarmsFragment();
        setUpRelaysFragment();
        // Alarms are requested on every view creation, restored or not.
        loadAlarms();

        updateControllerName();

        return rootView;
    }

    /**
     * Database load; systemParametersDatabaseInterAction takes the reply under this tag, stores it
     * and loads relays.
     */
    public void requestSystemParams() {
        dataStore.loadSystemParameters(getActivity(), controller.getId(), controller.getCID(), "eu.jaltador.heating.TAG_LOAD_SYSTEM_PARAMS_FULL_HOUSE");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        logger.debug("onActivityResult");

        // Request code 0 is the zone editor started from onZoneClicked, so zones are fetched
        // again when it returns.
        if (requestCode == 0) {
            refreshZones();
        } else if (requestCode == 1) {
            // Request code 1 reloads system parameters from the server.
            loadSystemParameters();
        }
    }

    @Override
    public void onZoneClicked(Zone zone) {
        logger.debug("onZoneClicked()");
        Intent intent = new Intent(getActivity(), EditZoneActivity.class);
        intent.putExtra("eu.jaltador.heating.EXTRA_ZONE", zone);
        intent.putExtra("eu.jaltador.heating.EXTRA_CONTROLLER", controller);
        // The editor gets the zone, its controller and the current eco flag.
        intent.putExtra("eu.jaltador.heating.EXTRA_IS_GLOBAL_ECO", globalEcoActivated);
        // Open child panels are collapsed before the editor opens.
        collapseExcept(-1);
        startActivityForResult(intent, 0);
    }

    @com.squareup.otto.Subscribe
    public void activeZonesBasicInfoSuccess(GetActiveZoneBasicInfoResp response) {
        // The tag and the reply's own CID must both match this controller.
        if (response.getTag().equals(String.format("eu.jaltador.heating.TAG_FULL_HOUSE_FRAGMENT_%1$s", controller.getCID())) && response.getCID().equals(controller.getCID())) {
            logger.debug("activeZonesBasicInfoSuccess");

            ArrayList<Zone> zonesFromResponse = new ArrayList<>();

            // When zones is null, zonesFromResponse stays empty and an empty list is saved.
            if (zones != null) {

                // With no local zones yet, every zone in the reply is taken as new. Both ids are
                // reset to -1, and the controller id is set so that setUpZonesList accepts the
                // list for this controller.
                if (zones.size() == 0) {
                    zonesFromResponse = response.getZones();

                    for (Zone zone :
                            zonesFromResponse) {
                        zone.setId(-1L);
                        zone.getParameters().setId(-1L);
                        zone.setControllerId(controller.getId());
                    }
                } else {
                    // Matched by zone number: reply zones with no local match are dropped, and so
                    // are local zones missing from the reply. For example, local zones 1 and 2
                    // with reply zones 2 and 3 save only local zone 2, carrying the reply's name
                    // and parameters.
                    for (Zone zoneFromResponse :
                            response.getZones()) {
                        for (Zone zone :
                                zones) {
                            if (TextUtils.equals(zoneFromResponse.getZoneNumber(), zone.getZoneNumber())) {
                                zone.setName(zoneFromResponse.getName());
                                Parameters newParams = zoneFromResponse.getParameters();
                                // The new parameters take the local parameters' id, so the saved
                                // record keeps its database identity.
                                newParams.setId(zone.getParameters().getId());
                                zone.setParameters(newParams);

                                // The local object is added, not the reply's, so it keeps its own
                                // zone id, controller id and parameters' id, while the parameter
                                // values come from the reply.
                                zonesFromResponse.add(zone);
                            }
                        }
                    }
                }
            }

            // The saved list returns as ActiveZones under the SAVED tag, which both ActiveZones
            // handlers in this class receive.
            updateLastUpdateTime();
            dataStore.updateActiveZones(getActivity(), controller.getId(), zonesFromResponse, String.format("eu.jaltador.heating.TAG_ACTIVE_ZONES_SAVED_%1$s", controller.getCID()));
        }
    }

    @com.squareup.otto.Subscribe
    public void activeZonesSavedOrLoaded(ActiveZones activeZones) {
        if (String.format("eu.jaltador.heating.TAG_ACTIVE_ZONES_SAVED_%1$s", controller.getCID()).equals(activeZones.getTag())
                && activeZones.getControllerId() == controller.getId()) {
            logger.debug("Zones saved");
            this.zones = activeZones.getActiveZones();
            setUpZonesList();
        }

        if (String.format("eu.jaltador.heating.TAG_ACTIVE_ZONES_LOADED_%1$s", controller.getCID()).equals(activeZones.getTag())
                && activeZones.getControllerId() == controller.getId()) {
            logger.debug("onActiveZonesLoaded for controller: ");
            this.zones = activeZones.getActiveZones();
            // The zones are stored first so the merge in activeZonesBasicInfoSuccess sees them; an
            // empty set means every server zone is treated as new.
            refreshZones();
        }

        if (String.format("eu.jaltador.TAG_LOAD_DB_ACTIVE_ZONES_%1$s", controller.getCID()).equals(activeZones.getTag())) {
            logger.debug("onActiveZonesLoaded from database");
            if (activeZones.getControllerId() == controller.getId()) {
                this.zones = activeZones.getActiveZones();
                setUpZonesList();
            }
        }

    }

    public void loadRelays() {
        logger.debug("loadRelays");
        dataStore.getRelays(controller.getCID(), "eu.jaltador.heating.TAG_FULL_HOUSE_LOAD_RELAYS");
    }

    public long getControllerId() {
        // Gives -1 until a controller is set.
        return controller == null ? -1 : controller.getId();
    }

    /**
     * Positions 2, 3 and 4 are the alarm, relay and timer panels, the same numbers collapseExcept
     * keeps open; any other position scrolls to the top.
     */
    public void onChildExpanded(int position) {
        logger.debug("onChildExpanded() itemId: " + position);

        int scrollPositionY = 0;

        collapseExcept(position);

        switch (position) {
            case 2:
                if (alarmsContainer != null) {
                    scrollPositionY = alarmsContainer.getTop();
                }
                break;
            case 3:
                if (relaysContainer != null) {
                    scrollPositionY = relaysContainer.getTop();
                }
                break;
            case 4:
                if (timerContainer != null) {
                    scrollPositionY = timerContainer.getTop();
                }
                break;
            default:
                break;
        }

        // The target is read from the layout now, and the scroll runs 100 ms later on the view's
        // queue.
        final int scrollTarget = scrollPositionY;
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, scrollTarget);
            }
        }, 100);
    }

    /**
     * The panel whose number matches position stays open; -1, or any number other than 2, 3 or 4,
     * collapses all three.
     */
    public void collapseExcept(int position) {
        RelayListFragment relayFragment = (RelayListFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_RELAY_FRAGMENT");
        HouseAlarmsFragment alarmsFragment = (HouseAlarmsFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_ALARMS_FRAGMENT");
        EcoTimerFragment timerFragment = (EcoTimerFragment) getChildFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_TIMER_FRAGMENT");

        if (position != 3 && relayFragment != null) {
            relayFragment.collapse();
        }

        if (position != 4 && timerFragment != null) {
            timerFragment.collapse();
        }

        if (position != 2 && alarmsFragment != null) {
            alarmsFragment.collapse();
        }

        // This extra step applies only when all three children exist.
        if (position == -1 && relayFragment != null && timerFragment != null && alarmsFragment != null) {
            relayFragment.collapse();
            timerFragment.collapse();
            alarmsFragment.collapse();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreateView reads back; relays and zones go in as
        // Serializable lists.
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
        outState.putSerializable("eu.jaltador.heating.STATE_ZONES", zones);
        outState.putSerializable("eu.jaltador.heating.STATE_GLOBAL_ECO_ACTIVATED", globalEcoActivated);
        outState.putSerializable("eu.jaltador.heating.STATE_LIST_OF_RELAYS", relays);
    }

    @com.squareup.otto.Subscribe
    public void getControllerSuccess(GetControllersResp response) {
        logger.debug("getControllerSuccess");
        // Only replies to requestControllers for this CID are handled, compared without regard to
        // case.
        if (response.getTag().equalsIgnoreCase(String.format("eu.jaltador.heating.TAG_FULL_HOUSE_GET_CONTROLLERS_%1$s", controller.getCID()))) {
            if (response.getControllers() != null && response.getControllers().size() != 0) {

                for (Controller fromResponse :
                        response.getControllers()) {
                    // The entry whose CID matches replaces the local controller and is saved; each
                    // other controller has its id set to -1 before all are synced.
                    if (fromResponse.getCID().equalsIgnoreCase(controller.getCID())) {
                        controller = fromResponse;
                        dataStore.saveController(getContext(), controller, String.format("eu.jaltador.heating.TAG_FULL_HOUSE_SAVE_CONTROLLER_%1$s", controller.getCID()));

                        updateControllerName();
                    } else {
                        fromResponse.setId(-1L);
                    }
                }

                dataStore.syncControllers("eu.jaltador.heating.TAG_FULL_HOUSE_UPDATE_CONTROLLERS", response.getControllers());
            } else {
                // no controllers returned, start controller registration
                startActivity(new Intent(getActivity(), RegisterControllerInitActivity.class));
                getActivity().finish();
            }
        }


    }

    @com.squareup.otto.Subscribe
    public void getSystemParametersSuccess(GetSystemParametersResp getSystemParametersResp) {
        logger.debug("getSystemParametersSuccess");

        // Ignored while there is no controller or the fragment is detached.
        if (controller != null && getActivity() != null) {
            if (getSystemParametersResp.getTag().equals(String.format("eu.jaltador.heating.TAG_FULL_HOUSE_FRAGMENT_GET_PARAMETERS_%1$s", controller.getCID()))) {
                systemParameters = getSystemParametersResp.getParameters();
                // The eco flag comes from the server copy, and rows and the timer pick it up in
                // setUpZonesList.
                globalEcoActivated = getSystemParametersResp.getParameters().isGlobalEcoActive();
                // Controller id and CID are stamped before saving, so
                // systemParametersDatabaseInterAction can match the saved copy by CID.
                systemParameters.setControllerId(String.valueOf(controller.getId()));
                systemParameters.setCid(controller.getCID());
                // The relay reply later passes this systemParameters field to the relay child.
                loadRelays();

                dataStore.saveSystemParameters(getActivity(), controller.getId(), systemParameters, "eu.jaltador.TAG_FULL_HOUSE_SAVE_PARAMETERS");

                // The zones are rendered again so the new eco flag reaches every row and the
                // timer.
                if (zones != null) setUpZonesList();
            }
        } else {
            logger.debug("getSystemParametersSuccess controller or activity null");
        }
    }

    @com.squareup.otto.Subscribe
    public void onActiveZonesUpdated(ActiveZones activeZones) {
        logger.debug("Zones updated");

        if (activeZones.getControllerId() == controller.getId() && activeZones.getTag().equals(String.format("eu.jaltador.heating.TAG_ACTIVE_ZONES_SAVED_%1$s", controller.getCID()))) {
            swipeRefreshLayout.setRefreshing(false);
            this.zones = activeZones.getActiveZones();
            setUpZonesList();
        }

    }

    @com.squareup.otto.Subscribe
    public void onRelayNamesLoaded(RelayGroup relayGroup) {
        logger.debug("onRelayNamesLoaded: " + relayGroup.getName());
        if (relayGroup.getName().equalsIgnoreCase("eu.jaltador.heating.TAG_FULL_HOUSE_LOAD_RELAYS") && relayGroup.getCid().equalsIgnoreCase(controller.getCID())) {
            updateRelayList(systemParameters, relayGroup.getRelays());
        }
    }

    @com.squareup.otto.Subscribe
    public void requestFailed(ErrorResp response) {
        logger.debug("requestFailure");
        // The swipe spinner stops on every failure, whatever its tag.
        swipeRefreshLayout.setRefreshing(false);

        // Failure tags here are fixed and carry no CID, so any failure under them is handled by
        // this fragment whatever controller it concerned.
        if (response.getTag().equals("eu.jaltador.heating.TAG_GET_SYSTEM_PARAMETERS_FAILED")) {
            logger.debug("getSystemParametersRequest failed");
            if (controller == null) {
                logger.debug("getSystemParametersRequest failed controller id null");
            } else {
                // Falls back to the database copy, which systemParametersDatabaseInterAction takes
                // under this tag.
                dataStore.loadSystemParameters(getActivity(), controller.getId(), controller.getCID(), "eu.jaltador.heating.TAG_LOAD_SYSTEM_PARAMS_FULL_HOUSE");
            }
            AppUtils.showErrors(getActivity(), response.getErrors());

        } else if (response.getTag().equals("eu.jaltador.heating.TAG_GET_ACTIVE_ZONE_BASIC_INFO_FAILED")) {
            logger.debug("activeZonesBasicInfoFailed");
            // Falls back to database zones, which are shown without another server call.
            loadZones();
            AppUtils.showErrors(getActivity(), response.getErrors());

        } else if (response.getTag().equalsIgnoreCase("eu.jaltador.heating.TAG_FULL_HOUSE_GET_ALARMS")) {
            logger.debug("getAlarmsFailed");
            AppUtils.showErrors(getActivity(), response.getErrors());

        } else if (response.getTag().equalsIgnoreCase("eu.jaltador.heating.TAG_GET_CONTROLLERS_FAILED")) {
            logger.debug("getControllers failed");

            AppUtils.showErrors(getActivity(), response.getErrors());

        } else if (response.getTag().equalsIgnoreCase(String.format("eu.jaltador.heating.TAG_FULL_HOUSE_SAVE_CONTROLLER_%1$s", controller.getCID()))) {
            logger.debug("saving controller failed");
        }
    }

    @com.squareup.otto.Subscribe
    public void setSystemParametersSuccess(SetSystemParametersResp response) {
        // The field copy is saved before the server copy is fetched again.
        dataStore.saveSystemParameters(getActivity(), controller.getId(), systemParameters, "eu.jaltador.TAG_FULL_HOUSE_SAVE_PARAMETERS");
        loadSystemParameters();
        // An empty tag skips the zone check.
        if (!response.getTag().isEmpty()) {
            // The CID is appended with no separator, e.g. "...TAG_SET_ZONE_PARAMETERSA1"; on a
            // match zones are fetched again without showing the spinner.
            if (response.getTag().equals("eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS" + controller.getCID()))
                dataStore.getActiveZoneBasicInfo(controller.getCID(), String.format("eu.jaltador.heating.TAG_FULL_HOUSE_FRAGMENT_%1$s", controller.getCID()));
        }
    }

    @com.squareup.otto.Subscribe
    public void systemParametersDatabaseInterAction(SystemParameters systemParameters) {
        if (systemParameters != null) {
            // The outside temperature is shown only once this controller's saved copy comes back
            // under this tag, after getSystemParametersSuccess has saved it.
            if (systemParameters.getTag().equals("eu.jaltador.TAG_FULL_HOUSE_SAVE_PARAMETERS")) {
                if (controller.getCID().equalsIgnoreCase(systemParameters.getCid())) {
                    logger.debug("systemParametersSaved");
                    setOutsideTemp(systemParameters.getOutdoorTemp());
                }
            } else if (systemParameters.getTag().equals("eu.jaltador.heating.TAG_LOAD_SYSTEM_PARAMS_FULL_HOUSE")) {
                if (systemParameters.getCid().equalsIgnoreCase(controller.getCID())) {
                    logger.debug("onSystemParametersLoaded");
                    this.systemParameters = systemParameters;
                    loadRelays();
                }
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void updateControllerByCIDSuccessful(Controller controller) {
        if (controller.getTag().equals(String.format("eu.jaltador.heating.TAG_UPDATE_CONTROLLER_%1$s", this.controller.getCID()))) {
            logger.debug("updateControllerByCIDSuccessful");

            // Only the name is copied; the rest of the local controller stays as it was.
            this.controller.setName(controller.getName());
            updateControllerName();
        } else if (controller.getTag().equalsIgnoreCase(String.format("eu.jaltador.heating.TAG_FULL_HOUSE_SAVE_CONTROLLER_%1$s", this.controller.getCID()))) {
            logger.debug("save successful");
        }
    }
}
