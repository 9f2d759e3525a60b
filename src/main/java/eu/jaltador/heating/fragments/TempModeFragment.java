/*
 * Shows a collapsible section of the relay detail screen for the temperature mode. A header toggle
 * switches the relay between "temp_mode" and "off", and a one-row list shows the outdoor
 * temperature threshold, which opens TemperatureDialogFragment when tapped. Confirmed changes are
 * written to the relay and passed to the parent RelayDetailFragment through applyRelay.
 * systemParameters is not among the arguments: it arrives through the onSystemParametersLoaded
 * subscription or from saved state, and toggle changes are only applied once it is set. The parent
 * must be a RelayDetailFragment, since the code casts to it in several places.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.squareup.otto.Subscribe;
import com.andexert.expandablelayout.library.ExpandableLayout;

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.ListItemAdapter;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.ListItem;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.Relay;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.TemperatureUtils;

import java.util.ArrayList;

public class TempModeFragment extends
        ExpandableHeaderFragment implements ListItemAdapter.ListItemListener,
        TemperatureDialogFragment.TemperatureSelectionListener {

    private ArrayList<ListItem> items;
    private RecyclerView tempModeList;
    private ListItemAdapter adapter;
    private ExpandableLayout expandableLayout;
    private boolean expanded;
    private ToggleButton headerToggle;

    //Data
    private Controller controller;
    /**
     * Null after first creation until a matching parameters event arrives; saveRelay checks it
     * before applying toggle changes.
     */
    private SystemParameters systemParameters;
    private Relay relay;
    /**
     * Saved and restored with the rest of the state and passed to buildItems.
     */
    private int type;

    public static TempModeFragment newInstance(Controller controller, Relay relay, int type) {
        TempModeFragment fragment = new TempModeFragment();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        args.putSerializable("eu.jaltador.heating.ARG_RELAY", relay);
        args.putSerializable("eu.jaltador.heating.ARG_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When relay or systemParameters is null, the mode change stays only on this fragment's relay
     * object and the parent is not told.
     */
    private void saveRelay() {
        if (relay != null) {
            if (systemParameters != null) {
                ((RelayDetailFragment) getParentFragment()).applyRelay(relay);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.temp_mode_fragment_layout, null);

        // Init expandable layout
        expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandable_temp_mode);
        FrameLayout headerLayout = expandableLayout.getHeaderLayout();
        FrameLayout contentLayout = expandableLayout.getContentLayout();

        // Setup roll up switch
        headerToggle = (ToggleButton) headerLayout.findViewById(R.id.header_toggle);
        headerToggle.setVisibility(View.VISIBLE);
        headerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a user press saves; setChecked calls from onCreateView or setToggleState
                // also fire this listener but are ignored here.
                if (buttonView.isPressed()) {

                    // Without a network connection, checking the toggle still stores "off", so the
                    // mode is never set to "temp_mode" offline.
                    if (isChecked && AppUtils.isNetworkConnected(getActivity())) {
                        relay.setRelayMode("temp_mode");
                    } else {
                        relay.setRelayMode("off");
                    }

                    saveRelay();

                }
            }
        });

        // Parent must be a relay host fragment
        RelayDetailFragment hostFragment = (RelayDetailFragment) getParentFragment();

        // Apply typeface to views
        FontManager fm = FontManager.getInstance(getActivity());
        // Fonts are applied to the whole view and then to the header and content layouts
        // separately.
        fm.applyFont(view);
        fm.applyFont(headerLayout);
        fm.applyFont(contentLayout);

        // Setup list
        tempModeList = (RecyclerView) contentLayout.findViewById(R.id.list_temp_mode_settings);
        tempModeList.setHasFixedSize(false);
        tempModeList.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        tempModeList.setLayoutManager(layoutManager);

        // Setup header
        setUpHeader(expandableLayout, getActivity().getResources().getString(R.string.title_temp_mode),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_relay_temp_mode));

        // Register header listener
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // onHeaderClick returns the new expanded state, which is kept so that
                // onSaveInstanceState writes the current value.
                expanded = onHeaderClick(expandableLayout);
                if (expanded) {
                    // Notify parent if this child is expanded (to collapse another expandable)
                    view.postDelayed(new Runnable() {
                        // After 100 ms the parent RelayDetailFragment is told that child 3
                        // expanded, so it can collapse the other sections.
                        @Override
                        public void run() {
                            ((RelayDetailFragment) getParentFragment()).onChildExpanded(3);
                        }
                    }, 100);
                }
            }
        });

        // On first creation systemParameters stays null; only a restore or the subscription fills
        // it.
        if (savedInstanceState == null) {
            // Set data
            controller = (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
            relay = (Relay) getArguments().getSerializable("eu.jaltador.heating.ARG_RELAY");
            type = getArguments().getInt("eu.jaltador.heating.ARG_TYPE");
        } else {
            // Fragment is restored from some saved state
            controller = (Controller) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER");
            relay = (Relay) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_RELAY");
            systemParameters = (SystemParameters) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_SYSTEM_PARAMETERS");
            type = savedInstanceState.getInt("eu.jaltador.heating.STATE_TYPE");
        }

        // Needs a non-null relay; a null mode compares as not equal, so the toggle starts
        // unchecked.
        headerToggle.setChecked(TextUtils.equals(relay.getRelayMode(), "temp_mode"));

        // Is it expanded?
        expanded = false;
        // A fresh fragment always starts collapsed; only a saved state can reopen it.
        if (savedInstanceState != null) {
            expanded = savedInstanceState.getBoolean("eu.jaltador.heating.STATE_ITEM_EXPANDED");
        }
        if (expanded) {
            expandableLayout.show();
        } else {
            expandableLayout.hide();
        }

        // Set list
        setupList();

        // setupList has already run here, because it reads relay and type, which are set just
        // above.
        return view;
    }


    /**
     * Closing the temperature dialog without confirming changes nothing.
     */
    @Override
    public void onDismissed(int requestCode) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save controller
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
        // Save state of header
        outState.putBoolean("eu.jaltador.heating.STATE_ITEM_EXPANDED", expanded);
        // Save relay
        outState.putSerializable("eu.jaltador.heating.STATE_RELAY", relay);
        // Save system params
        outState.putSerializable("eu.jaltador.heating.STATE_SYSTEM_PARAMETERS", systemParameters);
        // Save sensor type
        outState.putInt("eu.jaltador.heating.STATE_TYPE", type);
    }

    @Subscribe
    public void onSystemParametersLoaded(SystemParameters parameters) {

        // Both the tag and the controller id must match, case-insensitively, so parameters loaded
        // for another screen or controller are ignored; controller must be set before an event
        // arrives.
        if (parameters.getTag().equalsIgnoreCase("eu.jaltador.heating.TAG_LOAD_SYSTEM_PARAMS_RELAY_SETTINGS")) {
            if (parameters.getCid().equalsIgnoreCase(controller.getCID())) {
                // It's for current controller
                this.systemParameters = parameters;
                // The list is rebuilt with a new adapter rather than updated in place.
                setupList();
            }
        }
    }


    /**
     * Setup profile list
     */
    private void setupList() {
        items = buildItems(type);
        adapter = new ListItemAdapter(getActivity(), items, this);
        tempModeList.setAdapter(adapter);
        ViewGroup.LayoutParams params = tempModeList.getLayoutParams();
        // With the single threshold row this is 1 item height plus 0 separators; unlike the relay
        // list, no top margin is added.
        int height = adapter.getItemCount() * getActivity().getResources().getDimensionPixelSize(R.dimen.min_height_generic_list_item) +
                (adapter.getItemCount() - 1) * getActivity().getResources().getDimensionPixelSize(R.dimen.size_separator);
        params.height = height;
    }

    /**
     * Build items to be displayed in list
     */
    private ArrayList<ListItem> buildItems(int sensorType) {
        ArrayList<ListItem> items = new ArrayList<>();

        // Id 13 is the key onItemClicked checks. An empty threshold shows the "off" text instead of
        // a temperature.
        items.add(new ListItem(ListItem.ID_OUTDOOR_TEMP_TRESHLOD,
                getActivity().getString(R.string.label_outdoor_temp_treshold),
                TextUtils.isEmpty(relay.getOutdoorTempThreshold()) ? getActivity().getString(R.string.text_alarm_off) : TemperatureUtils.formatDelta(getActivity(), relay.getOutdoorTempThreshold(), false),
                true));
        return items;
    }

    /**
     * Called when a user clicks on item
     */
    @Override
    public void onItemClicked(long id, int type) {

        // Any other id is ignored.
        if (id == ListItem.ID_OUTDOOR_TEMP_TRESHLOD) {
            showThresholdDialog();
        }
    }

    /**
     * Show dialog to change the outdoor temperature threshold
     */
    private void showThresholdDialog() {

        // An empty threshold (shown as off) opens the picker at 0. The cast cuts toward zero, so
        // "-2.5" becomes -2. The picker range is -15 to 10.
        TemperatureDialogFragment dialog = TemperatureDialogFragment.newInstance(
                getActivity().getString(R.string.title_change_outdoor_temp_treshold),
                TextUtils.isEmpty(relay.getOutdoorTempThreshold()) ? 0 : (int) Double.parseDouble(relay.getOutdoorTempThreshold()),
                getActivity().getString(R.string.lable_disable), false,
                Parameters.DEFAULT_MIN_OUTDOOR_TEMP,
                Parameters.DEFAULT_TRESHOLD_MAX_TEMP,
                false);
        // Request code 1 is the one onTemperatureConfirmed matches.
        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, "eu.jaltador.heating.TAG_ALARM_CHANGE_OUTDOOR_TEMP_TRESHOLD", this, 1);
    }

    @Override
    public void onTemperatureConfirmed(int requestCode, int tempToSave, boolean valueDisabled) {
        // Request code 1 is the code showThresholdDialog passes; a confirmed -3 becomes the string
        // "-3.0".
        switch (requestCode) {
            case 1:
                // Other request codes fall through, but the relay is still passed to applyRelay
                // below, without the systemParameters check that saveRelay makes.
                relay.setOutdoorTempTreshholdRelayTempMode(String.valueOf((double) tempToSave));
                break;
            default:
                break;
        }
        // Save relay
        ((RelayDetailFragment) getParentFragment()).applyRelay(relay);
    }

    /**
     * Does nothing before onCreateView has set headerToggle; the checked state set here is not
     * saved, because the toggle listener only reacts to presses.
     */
    public void setToggleState(boolean isChecked, boolean enabled) {
        if (headerToggle != null) {
            headerToggle.setChecked(isChecked);
            headerToggle.setEnabled(enabled);
        }
    }
}
