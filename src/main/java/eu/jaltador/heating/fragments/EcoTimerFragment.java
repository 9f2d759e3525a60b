/*
 * Shows an expandable eco timer section with three parts: a header toggle that switches global eco
 * mode, a list of zones with their global eco setpoints, and a list of eco schedules for one
 * controller. onCreateView reads the controller, zones and flags from its arguments or from saved
 * state, and updateData replaces them later. Schedule and setpoint changes go out through
 * dataStore, and the server's answers arrive in the @Subscribe handlers, which apply the pending
 * selectedSchedule to the local list and rebuild the rows. Dialogs target this fragment and answer
 * through the listener callbacks, told apart by request code: 0 for the schedule dialog, 1 for the
 * eco-mode confirmation and 3 for the setpoint dialog. A long click starts an action mode that
 * tracks selectedSchedulePosition and offers delete.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.andexert.expandablelayout.library.ExpandableLayout;
import com.squareup.otto.Subscribe;

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.EcoListAdapter;
import eu.jaltador.heating.adapters.ListItemAdapter;
import eu.jaltador.heating.adapters.ScheduleAdapter;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.EcoSchedule;
import eu.jaltador.heating.data.GlobalEcoListItem;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.response.DeleteEcoScheduleResp;
import eu.jaltador.heating.data.response.GetEcoScheduleResp;
import eu.jaltador.heating.data.response.SetEcoScheduleResp;
import eu.jaltador.heating.data.response.UpdateEcoScheduleResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.TemperatureUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class EcoTimerFragment extends ExpandableHeaderFragment implements ScheduleAdapter.ScheduleListener, ListItemAdapter.ListItemListener, TemperatureDialogFragment.TemperatureSelectionListener, EcoTimerDialogFragment.EcoScheduleListener, MessageDialogFragment.MessageDialogListener {


    /**
     * Holds the schedule rows that displaySchedules builds. It is looked up by the same id as
     * scheduleContainer.
     */
    private LinearLayout contentContainer;

    /**
     * Used only to mark the row at selectedSchedulePosition as selected or not. This relies on
     * each row's index matching its schedule's position.
     */
    private LinearLayout scheduleContainer;

    /**
     * Local copy of the controller's schedules. A load replaces it whole, the response handlers
     * edit it, and it is saved with the instance state.
     */
    private ArrayList<EcoSchedule> schedules;

    private boolean expanded;
    private ExpandableLayout expandableLayout;

    /**
     * Last known global eco state. The header toggle is reset to it whenever the toggle may not
     * match the controller.
     */
    private boolean globalEcoActivated;

    private ArrayList<Zone> zones;
    private TextView emptyView;
    private ImageButton addButton;

    private ToggleButton headerToggle;
    private Controller controller;

    private ScheduleAdapter scheduleAdapter;

    /**
     * Schedule of the request still waiting for an answer. The response handlers apply it and then
     * null it, and while it is null they ignore responses.
     */
    private EcoSchedule selectedSchedule;

    private boolean inActionMode;
    /**
     * Position of the long-clicked schedule row, or -1 when no row is selected.
     */
    private int selectedSchedulePosition;
    private ActionMode actionMode;

    private RecyclerView zoneRecyclerView;

    private ArrayList<GlobalEcoListItem> ecoListItems;

    private EcoListAdapter ecoAdapter;

    /**
     * Set only from the arguments or from updateData. sendGlobalEcoCommand does nothing while it
     * is null.
     */
    private SystemParameters systemParameters;
    /**
     * Index into zones of the zone whose setpoint dialog is open. It is -1 after a dismissal,
     * which updateZoneSetpoint's range check rejects.
     */
    int editZonePosition;

    /**
     * Action mode for a selected schedule. It reuses the context menu with the edit entry hidden,
     * so delete is the only action handled.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            menu.findItem(R.id.menu_edit).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // With a selection, the title number is the position plus one, so row 0 is shown as
            // schedule 1. Without a selection the mode ends at once.
            if (selectedSchedulePosition > -1) {
                mode.setTitle(getActivity().getResources().getString(R.string.text_schedule_x, selectedSchedulePosition + 1));

                if (scheduleContainer != null && scheduleContainer.getChildAt(selectedSchedulePosition) != null) {
                    scheduleContainer.getChildAt(selectedSchedulePosition).setSelected(true);
                }
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                    inActionMode = false;
                }
            }
            // False tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_delete) {
                // deleteSchedule records the schedule so that onEcoScheduleDeleted can take it out
                // of the list when the server answers.
                deleteSchedule(scheduleAdapter.getSchedule(selectedSchedulePosition));
                mode.finish();
                inActionMode = false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the flag and unselects the row, but leaves selectedSchedulePosition as it is;
            // callers that want it reset set -1 themselves.
            mode.finish();
            inActionMode = false;
            if (selectedSchedulePosition != -1 && scheduleContainer.getChildAt(selectedSchedulePosition) != null) {
                scheduleContainer.getChildAt(selectedSchedulePosition).setSelected(false);
            }
        }
    };

    /**
     * Builds one item per zone, in list order, so an adapter position equals the zone index that
     * showSetpointDialog and editZonePosition use. A null zones list gives an empty list.
     */
    private ArrayList<GlobalEcoListItem> buildEcoListItems() {

        ArrayList<GlobalEcoListItem> listItems = new ArrayList<>();
        if (zones != null) {
            for (Zone zone : zones) {
                // Pads the zone number to at least two digits: "3" gives "03". A number that does
                // not parse becomes -1 and formats as "-01".
                DecimalFormat format = new DecimalFormat("00");
                // The zone's own name is used when set; otherwise the default name built from the
                // padded number is used.
                String zonename = (!TextUtils.isEmpty(zone.getName())) ? zone.getName() : String.format(getString(R.string.zone_default_name), format.format(AppUtils.parseIntOrMinusOne(zone.getZoneNumber())));
                String zonenumber = "(" + String.format(getString(R.string.zone_default_name), format.format(AppUtils.parseIntOrMinusOne(zone.getZoneNumber()))) + ")";
                // The value column shows the setpoint formatted as a delta, or the off text when
                // no setpoint is stored.
                listItems.add(new GlobalEcoListItem(12, zonename, zonenumber, (!TextUtils.isEmpty(zone.getParameters().getGlobalEcoRoomTempSetpoint())) ?
                        TemperatureUtils.formatDelta(getActivity(), zone.getParameters().getGlobalEcoRoomTempSetpoint(), false) : getActivity().getResources().getString(R.string.text_alarm_off), true));
            }
        }
        return listItems;
    }


    /**
     * Packs the inputs as serializable arguments. onCreateView reads them only when there is no
     * saved state.
     */
    public static EcoTimerFragment newInstance(ArrayList<Zone> zones, SystemParameters parameters, Controller controller) {

        EcoTimerFragment fragment = new EcoTimerFragment();

        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        args.putSerializable("eu.jaltador.heating.ARG_ZONES", zones);
        args.putSerializable("eu.jaltador.heating.ARG_SYSTEM_PARAMETERS", parameters);


        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends nothing without a controller or parameters. The request tag ends with the controller's
     * CID.
     */
    private void sendSystemParameters(SystemParameters systemParameters, int position) {
        if (controller != null) {
            Logger.debug("setSystemParameters");
            if (systemParameters != null) {
                dataStore.setSystemParameters(controller.getCID(), position, systemParameters,
                        "eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS" + controller.getCID());
            }
        }
    }


    /**
     * Turning eco on first asks for confirmation with request code 1. onMessageButtonPressed sends
     * the command on choice 0, and onMessageCanceled puts the toggle back. Turning it off sends
     * command 2 directly.
     */
    private void setEcoMode(boolean newState) {
        if (newState) {
            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(getActivity().getString(R.string.title_eco_mode), getActivity().getString(R.string.msg_eco_mode), getActivity().getString(R.string.btn_ok));
            messageDialogFragment.setCancelable(true);
            DialogUtils.showDialogFragmentWithTarget(getActivity(), messageDialogFragment, "eu.jaltador.heating.TAG_ECO_MODE_DIALOG", this, 1);
        } else {
            sendGlobalEcoCommand(2);
        }
    }

    /**
     * Only acts once onCreateView has created the recycler view. Each call builds a new adapter
     * from fresh items.
     */
    private void refreshZoneList() {
        if (zoneRecyclerView != null) {
            headerToggle.setChecked(globalEcoActivated);
            ecoListItems = buildEcoListItems();
            ecoAdapter = new EcoListAdapter(getActivity(), ecoListItems, this);
            zoneRecyclerView.setAdapter(ecoAdapter);
            // The height is fixed to fit every row without scrolling: with 3 zones, 48px rows and
            // a 1px separator it is 3*48 + 2*1 = 146px.
            zoneRecyclerView.getLayoutParams().height = ecoAdapter.getItemCount() * getActivity().getResources().getDimensionPixelSize(R.dimen.min_height_generic_list_item) +
                    (ecoAdapter.getItemCount() - 1) * (getActivity().getResources().getDimensionPixelSize(R.dimen.size_separator));
        }
    }

    /**
     * Without a controller only a debug line is logged and selectedSchedule stays unchanged.
     */
    private void deleteSchedule(EcoSchedule schedule) {
        if (controller == null) {
            Logger.debug("controller null");
        } else {
            selectedSchedule = schedule;
            dataStore.deleteEcoSchedule(schedule.getSlot(), controller.getCID());
        }
    }

    /**
     * Command 0 stores "1" and command 2 stores "0" in the parameters. Any other command only
     * shows the toast and refreshes. The local flag changes at once, without waiting for an
     * answer.
     */
    private void sendGlobalEcoCommand(int command) {
        if (systemParameters != null) {
            Toast.makeText(getContext(), getString(R.string.zone_command_Send), Toast.LENGTH_SHORT).show();
            switch (command) {
                case 0:
                    systemParameters.setGlobalEcoActive("1");
                    sendSystemParameters(systemParameters, 0);
                    globalEcoActivated = true;
                    break;
                case 2:
                    systemParameters.setGlobalEcoActive("0");
                    sendSystemParameters(systemParameters, 0);
                    globalEcoActivated = false;
                    break;
            }
            // The zone list is refreshed only when the first zone belongs to this controller,
            // compared by id.
            if (zones != null && zones.size() != 0) {
                if (controller.getId() == zones.get(0).getControllerId()) {
                    refreshZoneList();
                }
            }
        }
    }


    /**
     * The dialog starts at the stored setpoint truncated to an int, so "21.5" gives 21, or at 0
     * when none is stored. Its range is 5 to 30.
     */
    private void showSetpointDialog(int zonePosition) {
        TemperatureDialogFragment temperatureDialogFragment = TemperatureDialogFragment
                .newInstance(getActivity().getResources().getString(R.string.title_global_eco_setpoint),
                        (TextUtils.isEmpty(zones.get(zonePosition).getParameters().getGlobalEcoRoomTempSetpoint())) ? 0 : (int) Double.parseDouble(zones.get(zonePosition).getParameters().getGlobalEcoRoomTempSetpoint()),
                        getActivity().getResources().getString(R.string.lable_disable),
                        false, 5, 30, false);

        DialogUtils.showDialogFragmentWithTarget(getActivity(), temperatureDialogFragment, "eu.jaltador.heating.TAG_ALARM_CHANGE_ROOM_GLOBAL_ECO_SETPOINT", this, 3);
        // Recorded so that onTemperatureConfirmed, with code 3, knows which zone to update.
        editZonePosition = zonePosition;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of steps matters. The views are found and the state restored before any
        // listeners are set. The schedules are displayed before a saved action mode restarts, so
        // onPrepareActionMode can find the row to mark.
        View view = inflater.inflate(R.layout.eco_timer_fragment_layout, null);
        expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandable_timer);
        final FrameLayout headerLayout = expandableLayout.getHeaderLayout();
        FrameLayout contentLayout = expandableLayout.getContentLayout();
        headerToggle = (ToggleButton) headerLayout.findViewById(R.id.header_toggle);

        headerToggle.setVisibility(View.VISIBLE);


        //Setting up our system zones recycler view
        zoneRecyclerView = (RecyclerView) contentLayout.findViewById(R.id.view_list_item_zone_eco_container);
        zoneRecyclerView.setHasFixedSize(false);
        zoneRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager((getActivity()));
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        zoneRecyclerView.setLayoutManager(linearLayoutManager);

        scheduleContainer = (LinearLayout) view.findViewById(R.id.view_list_item_eco_timer_container);

        // Both selection values come back only after a recreation. A first view starts with no
        // action mode and position -1.
        inActionMode = savedInstanceState != null && savedInstanceState.getBoolean("eu.jaltador.heating.STATE_IS_IN_ACTION_MODE");
        selectedSchedulePosition = savedInstanceState != null ? savedInstanceState.getInt("eu.jaltador.heating.STATE_SELECTED_SCHEDULE_POSITION") : -1;

        FontManager fontManager = FontManager.getInstance(getActivity());

        fontManager.applyTypeface(view);
        fontManager.applyTypeface(headerLayout);

        fontManager.applyTypeface(contentLayout);

        setUpHeader(expandableLayout, getActivity().getResources().getString(R.string.title_eco_timer), ContextCompat.getDrawable(getActivity(), R.drawable.ic_away));

        // Recreation restores the controller, zones, eco flag and edit position from the saved
        // state. systemParameters is read only from the arguments.
        if (savedInstanceState != null) {
            controller = (Controller) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER");
            zones = (ArrayList<Zone>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_ZONES");
            globalEcoActivated = savedInstanceState.getBoolean("eu.jaltador.heating.STATE_GLOBAL_ECO_ACTIVATED");
            editZonePosition = savedInstanceState.getInt("eu.jaltador.heating.STATE_IS_IN_EDIT_ZONE_POSITION");
        } else {
            controller = (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
            zones = (ArrayList<Zone>) getArguments().getSerializable("eu.jaltador.heating.ARG_ZONES");
            systemParameters = (SystemParameters) getArguments().getSerializable("eu.jaltador.heating.ARG_SYSTEM_PARAMETERS");
        }

        // A first view always starts collapsed.
        expanded = savedInstanceState != null && savedInstanceState.getBoolean("eu.jaltador.heating.STATE_ITEM_EXPANDED");

        if (this.expanded) {
            expandableLayout.show();
        } else {
            expandableLayout.hide();
        }

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onHeaderClick toggles the layout and returns the new expanded state.
                expanded = onHeaderClick(expandableLayout);
                if (expanded) {
                    // Expanding asks the server for this controller's schedules;
                    // onEcoSchedulesLoaded fills them in when they arrive.
                    dataStore.getEcoSchedules(controller.getCID());
                    // After a 300 ms delay the parent fragment is told that this child expanded.
                    // Then the secondary header content is hidden and the zones are listed.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((FullHouseFragment) getParentFragment()).onChildExpanded(4);
                            setSecondaryVisible(false);
                            refreshZoneList();
                        }
                    }, 300);
                } else {
                    // Collapsing ends any open selection and resets it to -1, the same as
                    // collapse.
                    if (actionMode != null) {
                        actionMode.finish();
                        inActionMode = false;
                        selectedSchedulePosition = -1;
                    }
                    // When collapsed, the secondary header content shows only if there are
                    // schedules.
                    if (schedules != null && schedules.size() != 0) {
                        setSecondaryVisible(true);
                    }
                }
            }
        });

        // Set before the listener is attached, so restoring the state here starts no eco command.
        headerToggle.setChecked(globalEcoActivated);

        headerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user taps count. refreshZoneList and onMessageCanceled call
                // setChecked themselves, and without this check those calls would start setEcoMode
                // again.
                if (buttonView.isPressed()) {
                    setEcoMode(isChecked);
                }
            }
        });

        contentContainer = (LinearLayout) contentLayout.findViewById(R.id.view_list_item_eco_timer_container);
        emptyView = (TextView) contentLayout.findViewById(R.id.empty_view);
        addButton = (ImageButton) contentLayout.findViewById(R.id.btn_add_eco_schedule);
        // Opens the schedule dialog empty, with request code 0. Its result comes back through
        // onScheduleCreated.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EcoTimerDialogFragment ecoTimerDialogFragment = EcoTimerDialogFragment.newInstance(controller, null, null, null, null);
                DialogUtils.showDialogFragmentWithTarget(getActivity(), ecoTimerDialogFragment, "eu.jaltador.heating.TAG_CREATE_ECO_SCHEDULE_FRAGMENT", EcoTimerFragment.this, 0);
            }
        });

        // The schedules saved with the state are listed again; a first view starts with none.
        if (savedInstanceState != null) {
            schedules = (ArrayList<EcoSchedule>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_SCHEDULES");
        }
        if (schedules == null) {
            schedules = new ArrayList<>();
        }
        displaySchedules();
        // A screen recreated while a schedule was selected gets its action mode back.
        if (inActionMode) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }

        return view;
    }

    /**
     * Rebuilds the schedule rows from schedules through scheduleAdapter, in list order, so a row's
     * index is its schedule's position. The empty view shows while there is none; add stops at
     * MAX_CU_SCHEDULES_SIZE.
     */
    private void displaySchedules() {
        if (contentContainer != null && schedules != null) {
            scheduleAdapter = new ScheduleAdapter(schedules, getActivity(), this);
            contentContainer.removeAllViews();
            for (int i = 0; i < scheduleAdapter.getCount(); i++) {
                contentContainer.addView(scheduleAdapter.getView(i, null, null));
            }
            emptyView.setVisibility(schedules.isEmpty() ? View.VISIBLE : View.GONE);
            addButton.setEnabled(schedules.size() < EcoSchedule.MAX_CU_SCHEDULES_SIZE);
        }
    }

    /**
     * The server's schedules of this page's controller replace the listed ones.
     */
    @Subscribe
    public void onEcoSchedulesLoaded(GetEcoScheduleResp resp) {
        // A response for another controller, or one without a list, is ignored. A matching one
        // replaces the whole local list.
        if (controller.getCID().equals(resp.getCid()) && resp.getActiveGlobalEco() != null) {
            schedules = resp.getActiveGlobalEco();
            displaySchedules();
        }
    }

    /**
     * The schedule sent for creation is listed under the slot the server gave it. Only the page
     * that sent a schedule holds one, and it lets it go once answered.
     */
    @Subscribe
    public void onEcoScheduleSet(SetEcoScheduleResp resp) {
        if (selectedSchedule != null && schedules != null) {
            // The new row uses the pending schedule's time, repeat and action, with the slot from
            // the response.
            schedules.add(new EcoSchedule(-1L, resp.getSlot(), selectedSchedule.getTime(), selectedSchedule.getRepeat(), selectedSchedule.getAction()));
            selectedSchedule = null;
            displaySchedules();
        }
    }

    /**
     * The edited schedule replaces the listed one with the same slot.
     */
    @Subscribe
    public void onEcoScheduleUpdated(UpdateEcoScheduleResp resp) {
        if (selectedSchedule != null && schedules != null) {
            for (int i = 0; i < schedules.size(); i++) {
                // Rows are matched by slot with a null-safe compare. Every row with that slot is
                // replaced by the pending schedule.
                if (TextUtils.equals(schedules.get(i).getSlot(), selectedSchedule.getSlot())) {
                    schedules.set(i, selectedSchedule);
                }
            }
            selectedSchedule = null;
            displaySchedules();
        }
    }

    /**
     * The deleted schedule leaves the list.
     */
    @Subscribe
    public void onEcoScheduleDeleted(DeleteEcoScheduleResp resp) {
        if (selectedSchedule != null && schedules != null) {
            // List.remove(Object) removes the first entry that equals the pending schedule; if
            // none matches, the list stays as it was.
            schedules.remove(selectedSchedule);
            selectedSchedule = null;
            displaySchedules();
        }
    }

    @Override
    public void collapse() {
        // Besides the base collapse, this ends any open selection and records the collapsed state
        // so it is saved.
        super.collapse();
        if (actionMode != null) {
            actionMode.finish();
            inActionMode = false;
            selectedSchedulePosition = -1;
        }
        expanded = false;
    }


    @Override
    public void onMessageButtonPressed(int requestCode, int choice) {

        // Only choice 0 acts: request 1 turns global eco on. Request 111 (controller not paired)
        // needs nothing more here: BaseFragment.onError has already flagged and removed it.
        if (requestCode == 1 && choice == 0) {
            sendGlobalEcoCommand(0);
        }
    }

    @Override
    public void onTemperatureConfirmed(int requestCode, int temperature, boolean isEnabled) {
        // Only code 3, the zone setpoint dialog, is handled. The isEnabled flag is not read.
        Logger.debug("onAlarmChoiceDialogFragment requestCode: " + requestCode + " value: " + temperature);
        switch (requestCode) {
            case 3:
                updateZoneSetpoint(temperature);
                break;
        }
    }

    @Override
    public void onItemClicked(long id, int position) {
        // The position is the zone's index in zones, because buildEcoListItems keeps zone order.
        showSetpointDialog(position);
    }


    @Override
    public void onScheduleClicked(EcoSchedule schedule) {

        // Any open action mode and row selection end before editing, so no row stays selected
        // under the dialog.
        if (inActionMode) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }


        if (selectedSchedulePosition != -1 && actionMode != null) {
            actionMode.finish();
            inActionMode = false;
            if (scheduleContainer.getChildAt(selectedSchedulePosition) != null) {
                scheduleContainer.getChildAt(selectedSchedulePosition).setSelected(false);
            }
        }

        // The dialog opens filled with the schedule's time, repeat, action and slot, with request
        // code 0 as for adding.
        EcoTimerDialogFragment ecoTimerDialogFragment = EcoTimerDialogFragment.newInstance(controller,
                schedule.getTime(), schedule.getRepeat(), schedule.getAction(), schedule.getSlot());
        DialogUtils.showDialogFragmentWithTarget(getActivity(), ecoTimerDialogFragment, "eu.jaltador.heating.TAG_CREATE_ECO_SCHEDULE_FRAGMENT", this, 0);

    }

    /**
     * Replaces the zones, parameters and eco flag with the caller's objects, then refreshes the
     * zone list and toggle.
     */
    public void updateData(ArrayList<Zone> zones, SystemParameters systemParameters, boolean ecoActivated) {
        if (this.zones == null) {
            this.zones = new ArrayList<>();
        }
        this.zones = zones;
        this.systemParameters = systemParameters;
        this.globalEcoActivated = ecoActivated;
        refreshZoneList();
    }


    @Override
    public void onScheduleCancelled() {
        Logger.debug("CreateEcoTimerDialogCancel");
    }

    @Override
    public void onMessageCanceled(int requestCode) {
        Logger.debug("onMessageDialogFragmentCanceled");
        // The user's tap has already flipped the toggle, so it is set back to the stored state.
        // The isPressed check keeps this call from sending a command.
        headerToggle.setChecked(globalEcoActivated);
    }

    @Override
    public void onScheduleCreated(EcoSchedule schedule) {
        // Stored before the request so the matching response handler can apply this schedule to
        // the list.
        selectedSchedule = schedule;
        // An empty slot marks a schedule that does not exist yet, so it is created. Any other slot
        // updates that schedule. setEcoSchedule passes its first argument on as the Time.
        if (TextUtils.isEmpty(schedule.getSlot())) {
            dataStore.setEcoSchedule(schedule.getTime(), schedule.getRepeat(), schedule.getAction(), controller.getCID());
        } else {
            dataStore.updateEcoSchedule(schedule.getSlot(), schedule.getRepeat(), schedule.getTime(), controller.getCID(), schedule.getAction());
        }
    }

    @Override
    public void onScheduleLongClicked(int rowNumber) {
        // Ensures there can be only one selected layout at a time
        if (selectedSchedulePosition != -1 && actionMode != null) {
            // Position -1 is set before finish so onDestroyActionMode skips the unselect step.
            // inActionMode then falls to false, so the new row is taken below.
            selectedSchedulePosition = -1;
            actionMode.finish();
            inActionMode = false;
        }
        if (!inActionMode) {
            selectedSchedulePosition = rowNumber;
            actionMode = getActivity().startActionMode(actionModeCallback);
            inActionMode = true;
        }
    }

    public void updateZoneSetpoint(int value) {
        // The range check also rejects -1, so a confirmation that arrives after a dismissal
        // changes nothing.
        if (editZonePosition >= 0 && editZonePosition < zones.size()) {

            Logger.debug("updateZoneParameters ");
            // Stored as a decimal string, so 21 becomes "21.0". The zone's parameters are sent
            // under its zone number, and the list is redrawn at once.
            zones.get(editZonePosition).getParameters().setGlobalEcoRoomTempSetpoint(String.valueOf((double) value));
            dataStore.setZoneParameters(controller.getCID(), zones.get(editZonePosition).getZoneNumber(), zones.get(editZonePosition).getParameters(), "eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS");
            refreshZoneList();
        }
    }

    @Override
    public void onDismissed(int requestCode) {
        // Clears the edit target whenever the setpoint dialog goes away.
        editZonePosition = -1;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the ones onCreateView reads. The booleans and ints are boxed by
        // putSerializable and read back with getBoolean and getInt.
        super.onSaveInstanceState(outState);
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
        outState.putSerializable("eu.jaltador.heating.STATE_ZONES", zones);
        outState.putSerializable("eu.jaltador.heating.STATE_GLOBAL_ECO_ACTIVATED", globalEcoActivated);
        outState.putSerializable("eu.jaltador.heating.STATE_ITEM_EXPANDED", expanded);
        outState.putSerializable("eu.jaltador.heating.STATE_SCHEDULES", schedules);
        outState.putSerializable("eu.jaltador.heating.STATE_SELECTED_SCHEDULE_POSITION", selectedSchedulePosition);
        outState.putSerializable("eu.jaltador.heating.STATE_IS_IN_ACTION_MODE", inActionMode);
        outState.putInt("eu.jaltador.heating.STATE_IS_IN_EDIT_ZONE_POSITION", editZonePosition);
    }
}
