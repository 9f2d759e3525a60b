/*
 * Shows a controller's house alarm limits as three rows under an expandable header that also holds
 * a notification toggle. onCreateView restores or creates the controller and limits, then asks the
 * data store for the local copy; results arrive later through the @Subscribe methods, which
 * replace alarmLimits and redraw. Row clicks open temperature or on/off dialogs aimed at this
 * fragment, and their callbacks edit alarmLimits, pass it to saveAlarmLimits and redraw.
 * displayContent is the single drawing path, and alarmLimits and controller are the state every
 * path shares.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.andexert.expandablelayout.library.ExpandableLayout;
import com.squareup.otto.Subscribe;

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.AlarmAdapter;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.HouseAlarmLimits;
import eu.jaltador.heating.data.ListItem;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetHouseAlarmLimitsResp;
import eu.jaltador.heating.data.response.SetHouseAlarmLimitsResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FlagStore;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.TemperatureUtils;

import java.util.ArrayList;

/**
 * The three interfaces bring back row clicks from AlarmAdapter and the results of the two dialogs
 * opened from onItemClicked.
 */
public class HouseAlarmsFragment extends ExpandableHeaderFragment
        implements AlarmAdapter.AlarmAdapterListener,
        TemperatureDialogFragment.TemperatureSelectionListener,
        OnOffDialogFragment.OnOffListener {

    /**
     * Both dialogs are shown under this one tag; the request code, not the tag, tells their
     * results apart.
     */
    private static final String TAG_ALARM_CHANGE = "eu.jaltador.heating.TAG_ALARM_CHANGE";

    /**
     * Request codes handed to the dialogs and matched in the callbacks; they must stay distinct.
     */
    private static final int ACTION_LOW_OUTDOOR_TEMP = 0;
    private static final int ACTION_HIGH_OUTDOOR_TEMP = 1;
    private static final int ACTION_SYSTEM_ERROR = 2;
    /**
     * Bundle keys for onSaveInstanceState; onCreateView reads the same keys back.
     */
    private static final String STATE_ITEM_EXPANDED = "eu.jaltador.heating.STATE_ITEM_EXPANDED";
    private static final String STATE_ALARM_LIMITS = "eu.jaltador.heating.STATE_ALARM_LIMITS";

    private AlarmAdapter adapter;
    /**
     * Replaced by a fresh list on every displayContent, never edited in place.
     */
    private ArrayList<ListItem> listItems;
    /**
     * The only copy of the limits on screen; dialogs edit it, and server or local loads replace it
     * whole.
     */
    private HouseAlarmLimits alarmLimits;
    private Controller controller;
    /**
     * Written by header clicks and collapse, and saved so a recreated fragment reopens in the same
     * state.
     */
    private boolean itemExpanded;
    private ToggleButton headerToggle;
    private FrameLayout headerLayout;
    private FrameLayout contentLayout;
    private ExpandableLayout expandableLayout;
    private ImageView expandIcon;
    private LinearLayout alarmContainer;

    public HouseAlarmsFragment() {
    }

    /**
     * The controller travels as a Serializable argument, which onCreateView reads when there is no
     * saved state.
     */
    public static HouseAlarmsFragment newInstance(Controller controller) {
        HouseAlarmsFragment fragment = new HouseAlarmsFragment();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        View rootView = inflater.inflate(R.layout.alarms_fragment_layout, null);
        expandableLayout = (ExpandableLayout) rootView.findViewById(R.id.expandable_alarms);
        alarmContainer = (LinearLayout) rootView.findViewById(R.id.view_list_item_alarm_container);


        // The controller comes from saved state when there is one, otherwise from the argument set
        // in newInstance. onSaveInstanceState writes it back under the same key.
        controller = (Controller) (savedInstanceState != null ? savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER") : getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER"));
        // On first creation the limits start empty and are filled when the load or fetch arrives.
        alarmLimits = (savedInstanceState != null ? (HouseAlarmLimits) savedInstanceState.getSerializable(STATE_ALARM_LIMITS) : new HouseAlarmLimits());
        // Header and content are separate layouts owned by the ExpandableLayout; the toggle and
        // expand icon are looked up in the header.
        headerLayout = expandableLayout.getHeaderLayout();
        contentLayout = expandableLayout.getContentLayout();
        headerToggle = (ToggleButton) headerLayout.findViewById(R.id.header_toggle);
        FontManager fontManager = FontManager.getInstance(getActivity());
        fontManager.applyFont(rootView);
        fontManager.applyFont(headerLayout);
        fontManager.applyFont(contentLayout);
        expandIcon = (ImageView) headerLayout.findViewById(R.id.img_expand);

        setUpHeader(expandableLayout,
                getActivity().getResources().getString(R.string.title_alarms),
                getActivity().getResources().getDrawable(R.drawable.ic_alarms));
        // The section starts collapsed unless saved state says it was expanded.
        itemExpanded = (savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_ITEM_EXPANDED));
        if (itemExpanded) {
            expandableLayout.show();
        } else {
            expandableLayout.hide();
        }

        headerLayout.setOnClickListener
                (new View.OnClickListener() {
                     @Override
                     public void onClick(final View view) {
                         // Reload only when the section opens, and only after a 300 ms delay. The
                         // parent must be a FullHouseFragment, or the cast throws.
                         itemExpanded = onHeaderClick(expandableLayout);
                         // A click that closes the section does nothing more; its rows stay as
                         // drawn.
                         if (itemExpanded) {
                             // notify the parent and reload after a short delay
                             view.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     FullHouseFragment parentFragment = (FullHouseFragment) getParentFragment();
                                     parentFragment.onChildExpanded(2);
                                     // The reload runs inside the delayed task, so it starts only
                                     // after the parent has been told about the expansion.
                                     reloadAlarmLimits();
                                 }
                             }, 300);
                         }
                     }
                 }

                );
// toggle button for alarm limit notification
                headerToggle.setVisibility(View.VISIBLE);
        // The toggle is set before its listener is attached below, so restoring it never writes
        // the stored flag or triggers a reload. Saved state wins; otherwise the stored flag for
        // this controller CID and user e-mail is used.
        if(savedInstanceState!=null){
            headerToggle.setChecked(savedInstanceState.getBoolean("eu.jaltador.heating.STATE_TOGGLE"));
        }else
        {
            FlagStore notificationFlags = SharedPrefsHelper.getHouseNotificationMap(getActivity());
            String userEmail = SharedPrefsHelper.getUserEmail(getActivity());
            headerToggle.setChecked(notificationFlags.getFlag(controller.getCID(),userEmail));
        }
        headerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String userEmail = SharedPrefsHelper.getUserEmail(getActivity());
                // The flag is stored per controller CID and user e-mail. Switching on fetches
                // fresh limits from the server. Switching off only redraws, because every row
                // carries the toggle state.
                SharedPrefsHelper.addHouseNotification(getActivity(), controller.getCID(), userEmail, isChecked);
                // The reload runs whether or not the section is currently open.
                if (isChecked)
                    reloadAlarmLimits();
                else
                    displayContent();
            }
        });
        // The result arrives later in alarmLimitsLoaded, not here.
        loadAlarmLimits();
        return rootView;
    }


    @Override
    public void collapse() {
        super.collapse();
        // Keeps itemExpanded in step when the section is closed, so onSaveInstanceState records it
        // as collapsed.
        itemExpanded = false;
    }

    private void loadAlarmLimits() {
        // Reads the locally stored copy keyed by getId(). Server requests use getCID() instead.
        dataStore.loadHouseAlarmLimits(getActivity(), controller.getId());
    }

    /**
     * Hands the edited limits to the data store under the controller CID; with a null controller
     * nothing is sent and only a debug line is written.
     */
    private void saveAlarmLimits() {
        if (controller == null)
            Logger.debug("controller null");
        else {
            dataStore.setHouseAlarmLimits(controller.getCID(), alarmLimits);
        }

    }

    /**
     * Fetches by CID; with a null controller only a debug line is written and the screen keeps its
     * current limits.
     */
    private void reloadAlarmLimits() {
        if (controller == null)
            Logger.debug("controller null");
        else {
            dataStore.getHouseAlarmLimits(controller.getCID());
        }

    }

    @Override
    public void onTemperatureConfirmed(int requestCode, int temperature, boolean alarmOff) {
        // Values are stored as strings. "Off" stores the alarm-off text, so isAlarmOff and
        // buildAlarmItems recognise it. Any other request code still saves and redraws the
        // unchanged limits.
        if (requestCode == ACTION_LOW_OUTDOOR_TEMP) {
            // Example: a confirmed 12 stores "12"; with the box checked the temperature is ignored
            // and the alarm-off text is stored.
            if (alarmOff)
                alarmLimits.setAlarmLowOutdoorTemp(getActivity().getString(R.string.text_alarm_off));
            else
                alarmLimits.setAlarmLowOutdoorTemp(String.valueOf(temperature));
        } else if (requestCode == ACTION_HIGH_OUTDOOR_TEMP) {
            if (alarmOff)
                alarmLimits.setAlarmHighOutdoorTemp(getActivity().getString(R.string.text_alarm_off));
            else
                alarmLimits.setAlarmHighOutdoorTemp(String.valueOf(temperature));
        }
        // displayContent reads alarmLimits directly, so the new value shows at once whatever
        // happens to the save.
        saveAlarmLimits();
        displayContent();
    }

    @Override
    public void onOptionSelected(int requestCode, String option) {
        // on/off dialog fragment
        switch (requestCode) {
            case ACTION_SYSTEM_ERROR:
                // Lower-cased before storing; isAlarmOff compares without case anyway.
                alarmLimits.setAlarmSystemError(option.toLowerCase());
                break;
        }
        // Reached for any request code; only ACTION_SYSTEM_ERROR changed a value above, yet every
        // code saves and redraws.
        saveAlarmLimits();
        displayContent();
    }

    @Override
    public void onItemClicked(ListItem item) {
        // The dialog opens at 5 when the alarm is off or unset. The allowed range is -15 to 30.
        int temp = 5;
        // The row id is a long cast to int for the switch; an id with no case opens no dialog.
        switch ((int) item.getId()) {
            // Ids 10, 11 and 14 must match the ids given to the rows in buildAlarmItems.
            case 10: // low outdoor temperature

                // Only a set value that is not the alarm-off text seeds the dialog; with "Off"
                // stored, it opens at 5 with the disable box checked.
                if (!isAlarmOff(alarmLimits.getAlarmLowOutdoorTemp()) && alarmLimits != null && alarmLimits.getAlarmLowOutdoorTemp() != null)
                    temp = TemperatureUtils.roundToInt(alarmLimits.getAlarmLowOutdoorTemp(), 5);
                // The disable box starts checked when the alarm is off and is always enabled for
                // the outdoor rows.
                showNumberDialog(item.getName(), temp, getActivity().getString(R.string.label_checkbox_alarm_disabled),
                        isAlarmOff(alarmLimits.getAlarmLowOutdoorTemp()), -15, 30,
                        true, TAG_ALARM_CHANGE, ACTION_LOW_OUTDOOR_TEMP);
                break;
            case 11: // high outdoor temperature

                // Same seeding rule as the low row, applied to the high limit.
                if (!isAlarmOff(alarmLimits.getAlarmHighOutdoorTemp()) && alarmLimits != null && alarmLimits.getAlarmHighOutdoorTemp() != null)
                    temp = TemperatureUtils.roundToInt(alarmLimits.getAlarmHighOutdoorTemp(), 5);
                showNumberDialog(item.getName(), temp, getActivity().getString(R.string.label_checkbox_alarm_disabled),
                        isAlarmOff(alarmLimits.getAlarmHighOutdoorTemp()), -15, 30,
                        true, TAG_ALARM_CHANGE, ACTION_HIGH_OUTDOOR_TEMP);
                break;
            case 14: // system error
                // The dialog receives whether the system error alarm is currently off.
                showOnOffDialog(item.getName(), isAlarmOff(alarmLimits.getAlarmSystemError()), TAG_ALARM_CHANGE, ACTION_SYSTEM_ERROR);
                break;
        }
    }

    /**
     * Shown with this fragment as target and the request code, so the dialog can report back
     * through TemperatureSelectionListener with that code.
     */
    public void showNumberDialog(String title, int checkedValue, String checkboxLabel, boolean checkboxChecked, int minValue, int maxValue, boolean checkboxEnabled, String tag, int requestCode) {
        TemperatureDialogFragment dialog = TemperatureDialogFragment.newInstance(title, checkedValue, checkboxLabel, checkboxChecked, minValue, maxValue, checkboxEnabled);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, tag, this, requestCode);
    }

    /**
     * Same as showNumberDialog for the on/off dialog, whose choice returns through
     * onOptionSelected.
     */
    public void showOnOffDialog(String title, boolean checkedValue, String tag, int requestCode) {
        OnOffDialogFragment dialog = OnOffDialogFragment.newInstance(title, checkedValue);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, tag, this, requestCode);
    }

    @Override
    public void onDialogCancelled(int requestCode) {
        // A cancelled dialog changes nothing; alarmLimits and the rows stay as they were.
        Logger.debug("onAlarmChoiceOnOfDialogFragmentCanceled");
    }

    @Subscribe
    public void alarmLimitsLoaded(HouseAlarmLimits limits) {
        // Only the load result tagged with this controller's id replaces the limits. The "saved"
        // tag is only logged.
        if (limits.getTag().equals(String.format("eu.jaltador.heating.TAG_HOUSE_ALAM_LIMITS_LOADED_%1$s", controller.getId()))) {
            // The loaded object replaces the limits whole, so edits made before it arrives are
            // lost.
            alarmLimits = limits;
            // The event can arrive while the fragment is detached; the new limits are still kept,
            // since displayContent needs the activity for its strings.
            if (getActivity() != null)
                displayContent();
        } else if (limits.getTag().equals("eu.jaltador.heating.TAG_HOUSE_ALAM_LIMITS_SAVED")) {
            Logger.debug("HouseAlarmLimits saved");
        }
    }

    public boolean isAlarmOff(String alarmValue) {
        // Null never counts as off. The match ignores case.
        return alarmValue != null && alarmValue.equalsIgnoreCase(getActivity().getResources().getString(R.string.text_alarm_off));
    }

    @Override
    public void onDismissed(int requestCode) {
        // Dismissal only logs, like cancellation.
        Logger.debug("onAlarmChoiceDialogFragmentCanceled");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key onCreateView reads first, so a restored fragment never falls back to
        // its arguments.
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
        // Stored as a Boolean, so getBoolean reads it back on restore.
        outState.putSerializable(STATE_ITEM_EXPANDED, itemExpanded);
        outState.putSerializable(STATE_ALARM_LIMITS, alarmLimits);
        // The toggle is saved so a restore takes it from the bundle and not from the stored flag.
        outState.putBoolean("eu.jaltador.heating.STATE_TOGGLE", headerToggle.isChecked());
    }

    /**
     * Rows are always in the order low, high, system error. A value the server did not send, or
     * the alarm-off text, shows as the power-off text. Every row carries the current toggle state.
     */
    private ArrayList<ListItem> buildAlarmItems() {
        ArrayList<ListItem> list = new ArrayList<>();
        // default values
        if (alarmLimits.getAlarmLowOutdoorTemp() == null) {
            // Each row is id, label, shown value and the current toggle state.
            list.add(new ListItem(

                    10L,
                    getActivity().getResources().getString(R.string.label_low_outdoor_temp),
                    getActivity().getString(R.string.text_power_off), headerToggle.isChecked()));
        } else {
            // Example: "-5" goes through formatDelta, the alarm-off text in any case shows as
            // power-off, and an empty string, which is not null, also reaches formatDelta.
            list.add(new ListItem(

                    10L,
                    getActivity().getResources().getString(R.string.label_low_outdoor_temp),
                    !TextUtils.isEmpty(alarmLimits.getAlarmLowOutdoorTemp()) && alarmLimits.getAlarmLowOutdoorTemp().equalsIgnoreCase(getActivity().getString(R.string.text_alarm_off)) ?
                            getActivity().getString(R.string.text_power_off) : TemperatureUtils.formatDelta(getActivity(), alarmLimits.getAlarmLowOutdoorTemp(), false), headerToggle.isChecked()));
        }
        // default values if not received
        if (alarmLimits.getAlarmHighOutdoorTemp() == null) {
            // A missing high limit shows as power-off, like the low row; a present one follows the
            // same rules as the low row.
            list.add(new ListItem(

                    11L,
                    getActivity().getResources().getString(R.string.label_high_outdoor_temp),
                    getActivity().getString(R.string.text_power_off), headerToggle.isChecked()));
        } else {
            list.add(new ListItem(

                    11L,
                    getActivity().getResources().getString(R.string.label_high_outdoor_temp),
                    !TextUtils.isEmpty(alarmLimits.getAlarmHighOutdoorTemp()) && alarmLimits.getAlarmHighOutdoorTemp().equalsIgnoreCase(getActivity().getString(R.string.text_alarm_off)) ?
                            getActivity().getString(R.string.text_power_off) : TemperatureUtils.formatDelta(getActivity(), alarmLimits.getAlarmHighOutdoorTemp(), false), headerToggle.isChecked()));

        }
        // default value if not received
        if (alarmLimits.getAlarmSystemError() == null) {
            list.add(new ListItem(

                    14L,
                    getActivity().getResources().getString(R.string.label_system_error),
                    getActivity().getString(R.string.text_power_off), headerToggle.isChecked()));
        } else {
            // Any value other than the alarm-off text is shown as received.
            list.add(new ListItem(

                    14L,
                    getActivity().getResources().getString(R.string.label_system_error), alarmLimits.getAlarmSystemError().equalsIgnoreCase(getActivity().getString(R.string.text_alarm_off)) ?
                    getActivity().getString(R.string.text_power_off) : alarmLimits.getAlarmSystemError(), headerToggle.isChecked()));

        }
        return list;
    }


    @Subscribe
    public void getHouseAlarmLimitsSuccess(GetHouseAlarmLimitsResp response) {
        Logger.debug("getHouseAlarmLimitsSuccess "+response);
        // Responses for other controllers are ignored. A matching one is cached locally under
        // getId() and then drawn.
        if (response.getCID().equals(controller.getCID())) {
            // The response object replaces alarmLimits whole; if its limits are null,
            // displayContent draws nothing.
            alarmLimits = response.getAlarmLimits();
            // Saved under getId(), so the next loadAlarmLimits, or the fallback in requestFailure,
            // reads these values.
            dataStore.saveHouseAlarmLimits(getActivity(), controller.getId(), alarmLimits);
            displayContent();
        }
    }


    @Subscribe
    public void requestFailure(ErrorResp resp) {
        // Every ErrorResp event reaches this method; only the two house-alarm tags are acted on
        // and any other tag is ignored.
        if ("eu.jaltador.heating.TAG_GET_HOUSE_ALARM_LIMITS_FAILED".equals(resp.getTag())) {
            Logger.debug("getHouseAlarmLimitsRequest failed");
            AppUtils.showErrors(getActivity(), resp.getErrors());
            // If the server fetch fails, the errors are shown and the locally stored copy is
            // loaded instead.
            dataStore.loadHouseAlarmLimits(getActivity(), controller.getId());
        } else if ("eu.jaltador.heating.TAG_SET_HOUSE_ALARM_LIMITS_FAILED".equals(resp.getTag())) {
            Logger.debug("setHouseAlarmLimitsRequest failed");
            // A failed save shows the errors and leaves alarmLimits as edited.
            AppUtils.showErrors(getActivity(), resp.getErrors());
        }
    }

    @Subscribe
    public void setHouseAlarmLimitsSuccess(SetHouseAlarmLimitsResp resp) {
        Logger.debug("setHouseAlarmLimitsSuccess : "+resp);
        // The local copy is rewritten only after the server accepts a change. After a failed save
        // the edited values stay on screen but are not stored locally.
        dataStore.saveHouseAlarmLimits(getActivity(), controller.getId(), alarmLimits);
    }
    private void displayContent() {
        Logger.debug("displayContent()");
        // Does nothing before the view exists or without limits. All rows are rebuilt each time,
        // and the old views are removed first so they are not duplicated.
        if (alarmContainer!= null && alarmLimits != null) {
            listItems = buildAlarmItems();
            // The adapter serves only as a row factory; its views are added straight into the
            // LinearLayout.
            adapter = new AlarmAdapter(listItems, getActivity(), this);
            alarmContainer.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                Logger.debug(adapter.getItemAt(i).getName());
                // No recycled view is passed, so every row is created afresh, in list order at
                // index i.
                alarmContainer.addView(adapter.getView(i, null, null), i);
            }
        }
    }

}
