/*
 * Shows a zone's or relay's timers in an expandable section, where they can be added, edited and
 * deleted. The timers are loaded from the local database first and fetched again from the
 * controller each time the section is expanded. Requests go through dataStore, and their results
 * come back through the Otto @Subscribe methods. Those methods update `timers` and call
 * setUpTimersList, which rebuilds the rows. onTimerCreated must store pendingTimer, and
 * deleteTimer must store deletingTimer, before their responses arrive. selectedTimerPosition,
 * inActionMode and actionMode together track the contextual delete mode, and -1 means no row is
 * selected.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.TimerAdapter;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.ZoneTimer;
import eu.jaltador.heating.data.response.DeleteTimerResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetAllZoneTimersResp;
import eu.jaltador.heating.data.response.SetTimerResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.ThrottledToast;
import eu.jaltador.heating.util.model.ZoneTimerGroup;

import java.util.ArrayList;

/**
 * Expandable fragment subclass used to show the timers set for the zone/relay and to provide functionality to add new or
 * edit old timers. The fragment uses action mode for deleting a timer. A dialog is provided for creating a timer.
 * <p/>
 * For use of this fragment, use {@link #newInstance(eu.jaltador.heating.data.Controller, String, int)} method.
 */
public class TimerFragment extends ExpandableHeaderFragment implements TimerAdapter.TimerListener, CreateTimerDialog.OnTimerCreatedListener {
    /**
     * Request code passed with this fragment when opening CreateTimerDialog, for both adding and
     * editing a timer.
     */
    private static int ADD_TIMER_REQUEST_CODE = 0;
    /**
     * Request code passed with this fragment when opening the progress dialog during a set-timer
     * request.
     */
    private static int PROGRESS_REQUEST_CODE = 1;

    /**
     * Comes from the arguments on first creation and from saved state after recreation; its CID
     * goes into every controller request.
     */
    private Controller controller;
    /**
     * Matched case-insensitively against response IDs, and parsed with Long.parseLong in
     * getAllTimersSuccess, which throws if it is not numeric.
     */
    private String zoneId;
    private LinearLayout timerListContainer;
    private boolean expanded;
    private TimerAdapter adapter;
    /**
     * Current timer list; it is saved in instance state and may be null after a database load or
     * restore, so readers check it.
     */
    private ArrayList<ZoneTimer> timers;
    private int zoneType;
    /**
     * Upper limit of timers; the add button is disabled once the list reaches it.
     */
    private int maxTimers;

    /**
     * Timer sent by setTimer and awaiting setTimerSuccess, which gives it the index returned by
     * the controller.
     */
    private ZoneTimer pendingTimer;

    /**
     * Kept so deleteTimerSuccess removes the timer whose deletion was requested, even after
     * selectedTimerPosition has been reset.
     */
    private ZoneTimer deletingTimer;

    private ExpandableLayout expandableLayout;

    private TextView emptyView;
    private ImageButton addButton;

    /**
     * Index of the selected child view in timerListContainer, or -1 when nothing is selected.
     */
    private int selectedTimerPosition;

    private ActionMode actionMode;

    /**
     * Saved in instance state; while it is true, setUpTimersList starts action mode again after
     * each rebuild.
     */
    private boolean inActionMode;

    private ToggleButton toggleButton;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.context_menu, menu);
            // Editing is reached by a plain click through onTimerClicked, so only delete is
            // offered here.
            menu.findItem(R.id.menu_edit).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows position + 1, so the first row, at position 0, appears as timer 1.
            if (selectedTimerPosition > -1) {
                mode.setTitle(getActivity().getResources().getString(R.string.text_timer_x, selectedTimerPosition + 1));

                if (timerListContainer != null) {
                    timerListContainer.getChildAt(selectedTimerPosition).setSelected(true);
                }
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                    inActionMode = false;
                }
            }
            // Returning false tells the framework that the menu itself was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean clicked = true;

            if (item.getItemId() == R.id.menu_delete) {
                if (selectedTimerPosition > -1) {
                    // Only the request is sent here. The row is removed in deleteTimerSuccess.
                    deleteTimer(adapter.getTimer(selectedTimerPosition));
                } else {
                    ThrottledToast.makeThrottled(getActivity(),
                            getActivity().getResources().getString(R.string.text_no_timers_selected), Toast.LENGTH_LONG).show();
                    clicked = false;
                }
            }
            return clicked;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The highlight is cleared before selectedTimerPosition is reset because it needs the
            // index. The rebuild runs with inActionMode already false, so it does not restart
            // action mode.
            mode.finish();
            inActionMode = false;
            if (selectedTimerPosition != -1) {
                timerListContainer.getChildAt(selectedTimerPosition).setSelected(false);
            }
            setUpTimersList(timers);
            selectedTimerPosition = -1;
        }
    };

    /**
     * Method used for creating a new instance.
     * @param controller {@link Controller} depending on which zone or relay of which the timer fragment has been initialized
     * @param zoneOrRelayId ID of the zone or relay in the respective controller
     *
     * @param type type of the zone or relay, decides the maximum number of timers
     * @return new instance of {@link TimerFragment}
     */
    public static TimerFragment newInstance(Controller controller, String zoneOrRelayId, int type) {
        // Arguments are read again in onCreateView; the type is boxed here and read back with
        // getInt.
        TimerFragment fragment = new TimerFragment();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        args.putString("eu.jaltador.heating.ARG_ZONE_OR_RELAY_ID", zoneOrRelayId);
        args.putSerializable("eu.jaltador.heating.ARG_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.timer_fragment_layout, null);

        expandableLayout = (ExpandableLayout) rootView.findViewById(R.id.expandable_zone_timer);

        FrameLayout headerLayout = expandableLayout.getHeaderLayout();
        FrameLayout contentLayout = expandableLayout.getContentLayout();

        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        timerListContainer = (LinearLayout) contentLayout.findViewById(R.id.view_list_item_timer_container);

        toggleButton = (ToggleButton) headerLayout.findViewById(R.id.header_toggle);

        // The parent fragment must be a TimerHostFragment; it receives expand and toggle events.
        final TimerHostFragment host = (TimerHostFragment) getParentFragment();

        FontManager fontManager = FontManager.getInstance(getActivity());
        fontManager.applyFont(rootView);
        fontManager.applyFont(headerLayout);
        fontManager.applyFont(contentLayout);

        setUpHeader(expandableLayout, getActivity().getResources().getString(R.string.title_timer), getActivity().getResources().getDrawable(R.drawable.ic_timer));

        // On a fresh start, timers load from the local database and arrive in timersLoaded under
        // the TAG_LOAD_TIMERS label. On recreation, state comes from the bundle instead.
        if (savedInstanceState == null) {
            controller = (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
            zoneId = getArguments().getString("eu.jaltador.heating.ARG_ZONE_OR_RELAY_ID");
            timers = new ArrayList<ZoneTimer>();
            zoneType = getArguments().getInt("eu.jaltador.heating.ARG_TYPE");
            selectedTimerPosition = -1;

            dataStore.loadZoneTimers(getActivity(), zoneId, "eu.jaltador.heating.TAG_LOAD_TIMERS");
        } else {
            controller = (Controller) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER");
            zoneId = savedInstanceState.getString("eu.jaltador.heating.STATE_ZONE_OR_RELAY_ID");
            timers = (ArrayList<ZoneTimer>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_TIMERS");
            selectedTimerPosition = savedInstanceState.getInt("eu.jaltador.heating.STATE_SELECTED_TIMER_POSITION");
            inActionMode = savedInstanceState.getBoolean("eu.jaltador.heating.STATE_IS_IN_ACTION_MODE");
            // the type is not part of the saved state, the arguments still hold it
            zoneType = getArguments().getInt("eu.jaltador.heating.ARG_TYPE");
        }

        // For example, type 1 allows 28 timers and any other type allows 10.
        maxTimers = zoneType == 1 ? 28 : 10;

        addButton = (ImageButton) contentLayout.findViewById(R.id.btn_add_timer);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An open delete selection is ended and its highlight cleared before the create
                // dialog opens.
                if (selectedTimerPosition != -1 && actionMode != null) {
                    actionMode.finish();
                    inActionMode = false;
                    timerListContainer.getChildAt(selectedTimerPosition).setSelected(false);
                }

                // The result arrives in onTimerCreated or onTimerCancelled, which this fragment
                // implements.
                CreateTimerDialog dialog = CreateTimerDialog.newInstance(controller, zoneId);
                DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, "eu.jaltador.heating.TAG_CREATE_TIMER_FRAGMENT", TimerFragment.this, ADD_TIMER_REQUEST_CODE);
            }
        });

        // Only a restored state can start expanded; a fresh fragment always starts collapsed.
        expanded = savedInstanceState != null && savedInstanceState.getBoolean("eu.jaltador.heating.STATE_ITEM_EXPANDED");
        if (expanded) {
            // When expanded, the rows are rebuilt from the restored list; when collapsed, only the
            // header count is updated.
            setUpTimersList(timers);
            expandableLayout.show();
        } else {
            expandableLayout.hide();
            updateTimerCount();
        }

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // onHeaderClick toggles the layout and returns the new expanded state.
                expanded = onHeaderClick(expandableLayout);

                if (expanded) {
                    // 300 ms after expanding, the host is told, the header count is hidden, and
                    // timers are requested from the controller.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            host.onChildExpanded(0);
                            setSecondaryVisible(false);
                            reloadTimers();
                        }
                    }, 300);
                } else {
                    // Collapsing ends any delete selection; the header count appears only if there
                    // is at least one timer.
                    if (actionMode != null) {
                        actionMode.finish();
                        selectedTimerPosition = -1;
                        inActionMode = false;
                    }
                    if (timers != null && timers.size() != 0) {
                        setSecondaryVisible(true);
                    }
                }
            }
        });

        // A selection that survived recreation restarts the contextual action mode.
        if (selectedTimerPosition == -1) {
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }

        if (!expanded) {
            updateTimerCount();
        }

        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                logger.debug("onClick toggle button");
                // isPressed() ignores changes made in code, such as setChecked at the end of this
                // method or in setToggleState. A command is sent only for a user tap with a host
                // and a network connection.
                if (host != null && buttonView.isPressed() && AppUtils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getContext(), getString(R.string.zone_command_Send), Toast.LENGTH_SHORT).show();
                    host.setEditable(toggleButton.isChecked());
                }
            }
        });

        toggleButton.setChecked(host.isEditable());

        return rootView;
    }

    @Override
    public void collapse() {
        super.collapse();

        // Collapsing from outside also ends any selection and refreshes the header count.
        if (actionMode != null) {
            selectedTimerPosition = -1;
            actionMode.finish();
            inActionMode = false;
            updateTimerCount();
        }
        expanded = false;
    }

    @SuppressWarnings("ConstantConditions")
    private void updateTimerCount() {
        // The count is hidden when there are no timers and shown only while collapsed. For
        // example, 3 timers in a collapsed section show the plural string for 3.
        if (timers == null || timers.size() == 0) {
            setSecondaryVisible(false);
        } else {
            setSecondaryVisible(!expanded);
            setSecondaryText(getActivity().getResources().getQuantityString(R.plurals.text_x_timers, timers.size(), timers.size()));
        }
    }

    private void reloadTimers() {
        // The result arrives in getAllTimersSuccess, or in requestFailure under
        // TAG_GET_ALL_ZONE_TIMERS_FAILED.
        if (TextUtils.isEmpty(zoneId)) {
            logger.debug("zone null");
        } else {
            dataStore.getAllZoneTimers(controller.getCID(), zoneId, "eu.jaltador.heating.TAG_TIMER_FRAGMENT");
        }
    }

    @Override
    public void onTimerClicked(ZoneTimer timer) {
        // A click ends any action mode and clears the selected row's highlight before the edit
        // dialog opens.
        if (inActionMode && actionMode != null) {
            actionMode.finish();
            inActionMode = false;
        }

        if (selectedTimerPosition != -1 && actionMode != null && timerListContainer != null) {
            actionMode.finish();
            inActionMode = false;
            if (timerListContainer.getChildAt(selectedTimerPosition) != null) {
                timerListContainer.getChildAt(selectedTimerPosition).setSelected(false);
            }
        }

        // The edit dialog carries the timer's index; setTimerSuccess later replaces the list entry
        // with a matching index.
        CreateTimerDialog dialog = CreateTimerDialog.newEditInstance(controller, zoneId, timer.getWeekday(),
                timer.getStartTime(), timer.getEndTime(), timer.getIndex());
        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, "eu.jaltador.heating.TAG_CREATE_TIMER_FRAGMENT", this, ADD_TIMER_REQUEST_CODE);
    }

    /**
     * Sets the toggle button to represent the given states.
     *
     * @param isToggled       state of the toggle button
     * @param isToggleEnabled enabled state of the toggle button
     */
    public void setToggleState(boolean isToggled, boolean isToggleEnabled) {
        // toggleButton is null until onCreateView has run, so earlier calls are ignored.
        if (toggleButton != null) {
            toggleButton.setChecked(isToggled);
            toggleButton.setEnabled(isToggleEnabled);
        }
    }

    /**
     * Rebuilds the views of the timer list from the given timers.
     *
     * @param list the timers to show
     */
    private void setUpTimersList(ArrayList<ZoneTimer> list) {
        logger.debug("setUpTimersList()");
        if (timerListContainer == null) {
            logger.debug("setUpTimersList() list null");
        } else {
            // A new adapter is built over the given list on every rebuild, and each row view is
            // created fresh with no recycling. deleteTimerSuccess removes entries from this
            // adapter's list.
            adapter = new TimerAdapter(list, getActivity(), this);
            timerListContainer.removeAllViews();

            for (int i = 0; i < adapter.getCount(); i++) {
                timerListContainer.addView(adapter.getView(i, null, null));
            }

            timerListContainer.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);

            // For example, a zone that is not type 1 holding 10 timers gets a disabled add button.
            if (list.size() >= maxTimers) {
                addButton.setEnabled(false);
            } else {
                addButton.setEnabled(true);
            }

            updateTimerCount();

            // After the rows are recreated, action mode and the selected row's highlight are
            // applied again.
            if (inActionMode) {
                actionMode = getActivity().startActionMode(actionModeCallback);
                if (selectedTimerPosition != -1 && timerListContainer != null && timerListContainer.getChildAt(selectedTimerPosition) != null) {
                    timerListContainer.getChildAt(selectedTimerPosition).setSelected(true);
                    actionMode.setTitle(getActivity().getResources().getString(R.string.text_schedule_x, selectedTimerPosition + 1));
                }
            }
        }
    }

    @Override
    public void onTimerCancelled() {
        logger.debug("onCreateScheduleDialogFragmentCanceled");
    }

    @Override
    public void onTimerCreated(ZoneTimer timer) {
        // pendingTimer must be set before the response, which setTimerSuccess reads. The progress
        // dialog is dismissed on success or on TAG_SET_TIMER_FAILED.
        pendingTimer = timer;
        dataStore.setTimer(controller.getCID(), zoneId, timer);
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(getActivity().getResources().getString(R.string.title_setting_timer),
                getActivity().getResources().getString(R.string.text_please_wait));
        DialogUtils.showDialogFragmentWithTarget(getActivity(), progressDialog, "eu.jaltador.heating.TAG_PROGRESS_ADD_TIMER",
                this, PROGRESS_REQUEST_CODE);
    }

    private void deleteTimer(ZoneTimer timer) {
        if (TextUtils.isEmpty(zoneId)) {
            logger.debug("zone null");
        } else {
            // Deletion is by the timer's index; the list changes only in deleteTimerSuccess.
            deletingTimer = timer;
            dataStore.deleteTimer(controller.getCID(), zoneId, timer.getIndex());
        }
    }

    /**
     * Called upon successful deletion of the selected timer to remove it from the list and the local database.
     * @param deleteTimerResp {@link eu.jaltador.heating.data.response.DeleteTimerResp} on successful delete of a timer
     */
    @com.squareup.otto.Subscribe
    public void deleteTimerSuccess(DeleteTimerResp deleteTimerResp) {
        logger.debug("deleteTimerSuccess");
        // The timer whose deletion was requested, wherever the selection has moved since.
        adapter.getTimers().remove(deletingTimer);
        selectedTimerPosition = -1;
        if (actionMode != null) {
            actionMode.finish();
            inActionMode = false;
        }
        // The saved list comes back in timersSaved, which rebuilds the rows.
        dataStore.saveZoneTimers(getActivity(), zoneId, adapter.getTimers(), "eu.jaltador.heating.TAG_UPDATE_DB_TIMERS");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is saved as a Serializable Integer and read back with getInt in
        // onCreateView.
        outState.putSerializable("eu.jaltador.heating.STATE_ITEM_EXPANDED", expanded);
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
        outState.putSerializable("eu.jaltador.heating.STATE_TIMERS", timers);
        outState.putSerializable("eu.jaltador.heating.STATE_SELECTED_TIMER_POSITION", selectedTimerPosition);
        outState.putString("eu.jaltador.heating.STATE_ZONE_OR_RELAY_ID", zoneId);
        outState.putBoolean("eu.jaltador.heating.STATE_IS_IN_ACTION_MODE", inActionMode);
    }

    @Override
    public void onTimerLongClicked(int timerPosition) {
        // An existing selection is cleared and its mode finished before a new mode starts for the
        // long-clicked row.
        if (selectedTimerPosition != -1 && actionMode != null) {
            selectedTimerPosition = -1;
            actionMode.finish();
            inActionMode = false;
        }
        this.selectedTimerPosition = timerPosition;
        actionMode = getActivity().startActionMode(actionModeCallback);
    }

    /**
     * Called upon success of {@link eu.jaltador.heating.data.response.GetAllZoneTimersResp} to store the timers of the zone to local database.
     * @param getAllZoneTimersResp {@link eu.jaltador.heating.data.response.GetAllZoneTimersResp} on successful retrieve of timers from controller
     */
    @com.squareup.otto.Subscribe
    public void getAllTimersSuccess(GetAllZoneTimersResp getAllZoneTimersResp) {
        // Every registered subscriber receives each response, so responses for other zones are
        // ignored.
        if (getAllZoneTimersResp.getTimerZoneOrRelayId().equalsIgnoreCase(zoneId)) {

            timers = getAllZoneTimersResp.getZoneTimers();

            for (ZoneTimer timer : timers) {
                // Each fetched timer gets id -1 and the numeric zone ID before saving. The rows
                // are rebuilt later, in timersSaved.
                timer.setId(-1L);
                timer.setZoneOrRelayId(Long.parseLong(zoneId));
            }

            updateTimerCount();
            dataStore.saveZoneTimers(getActivity(), zoneId, timers,
                    "eu.jaltador.heating.TAG_UPDATE_DB_TIMERS");
        }
    }

    /**
     * Called upon failure to retrieve or send timer data to controller.
     *
     * @param errorResp the {@link eu.jaltador.heating.data.response.ErrorResp} holding data on the failure
     */
    @com.squareup.otto.Subscribe
    public void requestFailure(ErrorResp errorResp) {
        // Tags other than these three are ignored. A failed fetch falls back to the timers in the
        // local database.
        switch (errorResp.getTag()) {
            case "eu.jaltador.heating.TAG_SET_TIMER_FAILED":
                logger.debug("setTimerFailed");

                DialogUtils.dismissDialogFragment(getActivity(), this, "eu.jaltador.heating.TAG_PROGRESS_ADD_TIMER");
                AppUtils.showErrors(getActivity(), errorResp.getErrors());
                break;

            case "eu.jaltador.heating.TAG_DELETE_TIMER_FAILED":
                logger.debug("deleteTimerFailed");

                AppUtils.showErrors(getActivity(), errorResp.getErrors());
                break;

            case "eu.jaltador.heating.TAG_GET_ALL_ZONE_TIMERS_FAILED":
                logger.debug("getAllZoneTimersFailure");

                AppUtils.showErrors(getActivity(), errorResp.getErrors());
                dataStore.loadZoneTimers(getActivity(), zoneId, "eu.jaltador.heating.TAG_LOAD_TIMERS");
                break;
        }
    }

    /**
     * Called upon success of {@link eu.jaltador.heating.data.response.SetTimerResp} to store the timers of the zone to local database.
     * @param setTimerResp {@link eu.jaltador.heating.data.response.SetTimerResp} on successful set of timer to controller
     */
    @com.squareup.otto.Subscribe
    public void setTimerSuccess(SetTimerResp setTimerResp) {
        logger.debug("onSetTimerSuccess");

        DialogUtils.dismissDialogFragment(getActivity(), this, "eu.jaltador.heating.TAG_PROGRESS_ADD_TIMER");

        // The controller's index is given to pendingTimer. An existing timer with the same index,
        // compared ignoring case, is replaced in place and keeps its id. For example, index "3"
        // found at position 1 replaces that entry, and the method returns after rebuilding.
        if (timers != null) {
            pendingTimer.setIndex(setTimerResp.getIndex());
            for (int i = 0; i < timers.size(); i++) {
                if (timers.get(i).getIndex().equalsIgnoreCase(setTimerResp.getIndex())) {
                    pendingTimer.setId(timers.get(i).getId());
                    timers.set(i, pendingTimer);
                    setUpTimersList(timers);
                    return;
                }
            }
        } else {
            // With no list yet, an empty one is created so the new timer becomes its first entry.
            timers = new ArrayList<ZoneTimer>();
        }
        // A timer with no matching index is appended and saved, and timersSaved then rebuilds the
        // rows.
        timers.add(pendingTimer);
        dataStore.saveZoneTimers(getActivity(), zoneId, timers,
                "eu.jaltador.heating.TAG_UPDATE_DB_TIMERS");

        setUpTimersList(timers);
    }

    /**
     * Called upon the timers finish loading from the database.
     * @param timerGroup {@link eu.jaltador.heating.util.model.ZoneTimerGroup} holder of the data from the database
     */
    @com.squareup.otto.Subscribe
    public void timersLoaded(ZoneTimerGroup timerGroup) {
        logger.debug("timersLoaded()");
        // timersLoaded and timersSaved receive the same ZoneTimerGroup events, so the label
        // decides which handler acts.
        if (timerGroup != null && timerGroup.getLabel().equals("eu.jaltador.heating.TAG_LOAD_TIMERS")) {
            setUpTimersList(timerGroup.getTimers());
            // `timers` is assigned before updateTimerCount, which counts that field.
            timers = timerGroup.getTimers();
            updateTimerCount();
        }
    }

    /**
     * Called upon the timers finish saving to the database.
     * @param timerGroup {@link eu.jaltador.heating.util.model.ZoneTimerGroup} holder of the data from the database
     */
    @com.squareup.otto.Subscribe
    public void timersSaved(ZoneTimerGroup timerGroup) {
        logger.debug("timersSaved");

        // Only the rows are rebuilt here; `timers` is not reassigned from the saved group.
        if (timerGroup != null && timerGroup.getLabel().equals("eu.jaltador.heating.TAG_UPDATE_DB_TIMERS")) {
            setUpTimersList(timerGroup.getTimers());
        }
    }
}
