/*
 * Shows a zone's alarm limits as a collapsible list of rows under a header that carries a
 * notification toggle, and lets the user edit each limit through a range dialog or an on/off
 * dialog. Controller and zone come from the fragment arguments or from saved state. onCreateView
 * loads locally stored limits, and expanding the header or switching the toggle on requests fresh
 * limits. Replies arrive through the Otto @Subscribe handlers, which put the limits on the zone
 * and rebuild the rows with displayContent. A dialog result comes back with the tag passed in
 * onItemClicked, updates the matching field, is stored through saveAlarmLimits and redraws.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.andexert.expandablelayout.library.ExpandableLayout;
import com.squareup.otto.Subscribe;

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.AlarmAdapter;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.ListItem;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.ZoneAlarmLimits;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetZoneAlarmLimitsResp;
import eu.jaltador.heating.data.response.SetZoneAlarmLimitsResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.BoolKeyMap;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.TemperatureUtils;

import java.util.ArrayList;

public class AlarmsFragment extends ExpandableHeaderFragment implements AlarmAdapter
        .AlarmAdapterListener, TemperatureDialogFragment.TemperatureSelectionListener,
        OnOffDialogFragment.OnOffListener {


    /**
     * Notification switch in the header. Its checked state is copied into every row
     * buildAlarmItems creates, and it is stored in shared preferences under controller CID, user
     * email and zone number.
     */
    private ToggleButton headerToggle;

    private ExpandableLayout expandableLayout;
    private FrameLayout headerLayout;

    private Controller controller;
    private Zone zone;
    private ArrayList<ListItem> listItems;
    /**
     * Last limits received from a get reply or edited through a dialog; saveAlarmLimits and
     * setZoneAlarmLimitsSuccess both send this object. Stays null until one of those paths sets
     * it, which is why getZoneAlarmLimitsSuccess gives a new object the id -1 when it is still
     * null.
     */
    private ZoneAlarmLimits alarmLimits;

    /**
     * True while the content part is open. It is restored from saved state, set from the header
     * click result, and cleared by collapse.
     */
    private boolean itemExpanded;

    /**
     * Receives one child view per list item from displayContent; rows are added by hand rather
     * than through a list view bound to the adapter.
     */
    private LinearLayout alarmContainer;
    private AlarmAdapter alarmAdapter;

    /**
     * Passes the current alarmLimits to the data store, keyed by controller CID and zone number;
     * with no zone it only logs. The set replies are handled by setZoneAlarmLimitsSuccess and by
     * the set-failure branch of requestFailure.
     */
    private void saveAlarmLimits(){
        if(zone == null){
            logger.debug("zone null");
            return;
        }
        dataStore.setZoneAlarmLimits(controller.getCID(), zone.getZoneNumber(), alarmLimits);
    }

    /**
     * Item ids are fixed keys that onItemClicked switches on: 3/4 room temperature, 5/6 floor
     * temperature, 18/19 room humidity, 7 low battery, 8 communication failure. An empty limit, or
     * one equal to the alarm-off text, shows as the power-off text. Every row carries the header
     * toggle state. The list is empty when zone, its limits or the activity is missing.
     */
    private ArrayList<ListItem> buildAlarmItems() {
        ArrayList<ListItem> items;

        // All three are needed because every row reads the limits and every label and value text
        // comes from the activity; if any is missing, the else branch returns an empty list.
        if (zone != null && zone.getAlarmLimits() != null && getActivity() != null) {
            items = new ArrayList<>();

            items.add(new ListItem(3L, getActivity().getResources().getString(R.string.label_low_room_temp),
                    TextUtils.isEmpty(zone.getAlarmLimits().getAlarmLowRoomTemp()) ?
                            getActivity().getString(R.string.text_power_off) :
                            zone.getAlarmLimits().getAlarmLowRoomTemp().equals(getActivity().getString(R.string.text_alarm_off)) ?
                                    getActivity().getString(R.string.text_power_off) :
                                    TemperatureUtils.formatDelta(getActivity(), zone.getAlarmLimits().getAlarmLowRoomTemp(), false),
                    headerToggle.isChecked()));

            items.add(new ListItem(4L, getActivity().getResources().getString(R.string.label_high_room_temp),
                    TextUtils.isEmpty(zone.getAlarmLimits().getAlarmHighRoomTemp()) ?
                            getActivity().getString(R.string.text_power_off) :
                            zone.getAlarmLimits().getAlarmHighRoomTemp().equals(getActivity().getString(R.string.text_alarm_off)) ?
                                    getActivity().getString(R.string.text_power_off) :
                                    TemperatureUtils.formatDelta(getActivity(), zone.getAlarmLimits().getAlarmHighRoomTemp(), false),
                    headerToggle.isChecked()));

            // Floor rows appear only when the zone's floor temperature is non-null, non-empty and
            // not equal, ignoring case, to the not-available text, so ids 5 and 6 can be absent
            // from the list.
            if (zone.getParameters().getFloorTemp() != null && !zone.getParameters().getFloorTemp().isEmpty() && !zone
                    .getParameters().getFloorTemp().equalsIgnoreCase(getActivity().getResources().getString(R.string
                            .text_na))) {
                items.add(new ListItem(5L, getActivity().getResources().getString(R
                        .string.label_low_floor_temp),
                        TextUtils.isEmpty(zone.getAlarmLimits().getAlarmLowFloorTemp()) ?
                                getActivity().getString(R.string.text_power_off) :
                                zone.getAlarmLimits().getAlarmLowFloorTemp().equals(getActivity().getString(R.string.text_alarm_off)) ?
                                        getActivity().getString(R.string.text_power_off) :
                                        TemperatureUtils.formatDelta(getActivity(), zone.getAlarmLimits().getAlarmLowFloorTemp(), false),
                        headerToggle.isChecked()));


                items.add(new ListItem(6L, getActivity().getResources().getString(R
                        .string.label_high_floor_temp),
                        TextUtils.isEmpty(zone.getAlarmLimits().getAlarmHighFloorTemp()) ?
                                getActivity().getString(R.string.text_power_off) :
                                zone.getAlarmLimits().getAlarmHighFloorTemp().equals(getActivity().getString(R.string.text_alarm_off)) ?
                                        getActivity().getString(R.string.text_power_off) :
                                        TemperatureUtils.formatDelta(getActivity(), zone.getAlarmLimits().getAlarmHighFloorTemp(), false),
                        headerToggle.isChecked()));
            }

            // Humidity rows follow the same rule on room humidity; their values are put unparsed
            // into the percent format text, so a stored "45" is shown through text_x_percent with
            // "45".
            if(zone.getParameters().getRoomHumidity()!= null && !zone.getParameters().getRoomHumidity().isEmpty() && !zone
                    .getParameters().getRoomHumidity().equalsIgnoreCase(getActivity().getResources().getString(R.string
                            .text_na))) {
                items.add(new ListItem(18L, getActivity().getResources().getString(R
                                .string.label_low_room_humidity),
                        TextUtils.isEmpty(zone.getAlarmLimits().getAlarmLowRoomHumidity())?
                                getActivity().getString(R.string.text_power_off):
                                zone.getAlarmLimits().getAlarmLowRoomHumidity().equals(getActivity().getString(R.string.text_alarm_off)) ?
                                        getActivity().getString(R.string.text_power_off) :
                                        getActivity().getString(R.string.text_x_percent,
                                                zone.getAlarmLimits().getAlarmLowRoomHumidity()),
                        headerToggle.isChecked()));

                items.add(new ListItem(19L, getActivity().getResources().getString
                        (R.string.label_high_room_humidity),
                        TextUtils.isEmpty(zone.getAlarmLimits().getAlarmHighRoomHumidity()) ?
                                getActivity().getString(R.string.text_power_off) :
                                zone.getAlarmLimits().getAlarmHighRoomHumidity().equals(getActivity().getString(R.string.text_alarm_off)) ?
                                        getActivity().getString(R.string.text_power_off) :
                                        getActivity().getString(R.string.text_x_percent,
                                                zone.getAlarmLimits().getAlarmHighRoomHumidity()),
                        headerToggle.isChecked()));
            }

            // Battery and communication rows show only on or off: any stored value other than
            // empty or exactly the alarm-off text is shown as the on text, whatever it contains.
            items.add(new ListItem(7L, getActivity().getResources().getString(R.string
                    .label_ru_low_battery),
                    TextUtils.isEmpty(zone.getAlarmLimits().getAlarmRuLowBattery()) ?
                            getActivity().getString(R.string.text_power_off) :
                            zone.getAlarmLimits().getAlarmRuLowBattery().equals(getActivity().getString(R.string.text_alarm_off)) ?
                                    getActivity().getString(R.string.text_power_off) :
                                    getActivity().getString(R.string.text_on),
                    headerToggle.isChecked()));

            items.add(new ListItem(8L, getActivity().getResources().getString(R.string
                    .label_ru_comm_failure),
                    TextUtils.isEmpty(zone.getAlarmLimits().getAlarmRuCommFailure()) ?
                            getActivity().getString(R.string.text_power_off) :
                            zone.getAlarmLimits().getAlarmRuCommFailure().equals(getActivity().getString(R.string.text_alarm_off)) ?
                                    getActivity().getString(R.string.text_power_off) :
                                    getActivity().getString(R.string.text_on),
                    headerToggle.isChecked()));


        } else {
            logger.debug("createSettingsItems zone or alarm limits are null");
            items = new ArrayList<>();
        }

        return items;
    }

    /**
     * Rebuilds every row from the zone's current limits, replacing all children of the container
     * and creating a new adapter each time; views are requested with no convertView and no parent.
     * Does nothing when zone is null or before onCreateView has found alarmContainer.
     */
    private void displayContent() {
        logger.debug("displayContent()");

        if (zone != null && alarmContainer != null) {

            listItems = buildAlarmItems();
            alarmAdapter = new AlarmAdapter(listItems, getActivity(), this);

            // Old rows are removed first so repeated refreshes do not add duplicates.
            alarmContainer.removeAllViews();
            for (int i = 0; i < alarmAdapter.getCount(); i++) {
                alarmContainer.addView(alarmAdapter.getView(i, null, null));
            }

        }
    }
    /**
     * Stores controller and zone as Serializable arguments; onCreateView reads them back only when
     * there is no saved state.
     */
    public static AlarmsFragment newInstance(Controller controller, Zone zone) {
        AlarmsFragment fragment = new AlarmsFragment();

        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        args.putSerializable("eu.jaltador.heating.ARG_ZONE", zone);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Asks the data store for locally stored limits, keyed by the zone number parsed as an int and
     * the controller id. Integer.parseInt throws NumberFormatException if the zone number is not a
     * decimal integer. A result tagged as loaded is handled by zoneAlarmLimitsSavedOrLoaded.
     */
    private void loadAlarmLimits() {
        dataStore.loadZoneAlarmLimits(getActivity(), Integer.parseInt(zone.getZoneNumber()), controller.getId());
    }

    /**
     * Unlike loadAlarmLimits, this keys the request by controller CID and the zone number string.
     * The reply is handled by getZoneAlarmLimitsSuccess or by the get-failure branch of
     * requestFailure.
     */
    private void requestAlarmLimits() {
        if(zone == null){
            logger.debug("zone null");
            return;
        }

         dataStore.getZoneAlarmLimits(controller.getCID(), zone.getZoneNumber());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the root does not take layout parameters from container.
        View v = inflater.inflate(R.layout.alarms_fragment_layout, null);

        expandableLayout = (ExpandableLayout) v.findViewById(R.id.expandable_alarms);
        headerLayout = expandableLayout.getHeaderLayout();
        FrameLayout frameContent = expandableLayout.getContentLayout();
        headerToggle = (ToggleButton) headerLayout.findViewById(R.id.header_toggle);

        // Saved state takes precedence over the arguments, so after recreation the zone keeps the
        // limits it held at onSaveInstanceState, including any edits.
        controller = savedInstanceState!=null? (Controller)savedInstanceState.getSerializable
                ("eu.jaltador.heating.STATE_CONTROLLER") : (Controller)getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
        zone = savedInstanceState!=null? (Zone)savedInstanceState.getSerializable
                ("eu.jaltador.heating.STATE_ZONE") : (Zone)getArguments().getSerializable("eu.jaltador.heating.ARG_ZONE");

        FontManager fontManager = FontManager.getInstance(getActivity());
        fontManager.applyFont(v);
        fontManager.applyFont(headerLayout);
        fontManager.applyFont(frameContent);

        setUpHeader(expandableLayout, getActivity().getResources().getString(R.string.title_alarms), getActivity()
                .getResources().getDrawable(R.drawable.ic_alarms));


        // putSerializable stored a Boolean under this key, so getBoolean reads it back; a fresh
        // start opens collapsed.
        itemExpanded = savedInstanceState!=null? savedInstanceState.getBoolean("eu.jaltador.heating.STATE_ITEM_EXPANDED") : false;

        alarmContainer = (LinearLayout) v.findViewById(R.id.view_list_item_alarm_container);

        if (itemExpanded) {
            expandableLayout.show();
        } else {
            expandableLayout.hide();
        }

        // Only a click that leaves the section expanded schedules follow-up work; collapsing just
        // records the new state.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                itemExpanded = onHeaderClick(expandableLayout);

                if (itemExpanded) {
                    // The delayed work runs 300 ms later on the view's thread. It first calls
                    // onChildExpanded(2) on the parent, which must be an EditZoneFragment or the
                    // cast throws ClassCastException, and then requests fresh limits.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((EditZoneFragment) getParentFragment()).onChildExpanded(2);

                            requestAlarmLimits();
                        }
                    }, 300);
                }
            }
        });

        headerToggle.setVisibility(View.VISIBLE);
        // The toggle state is set before its listener is attached, so restoring it neither writes
        // preferences nor starts a request. Without saved state, the stored flag for this
        // controller CID, user email and zone number is used.
        if(savedInstanceState!=null){
            headerToggle.setChecked(savedInstanceState.getBoolean("eu.jaltador.heating.STATE_TOGGLE"));
        } else{
            BoolKeyMap zoneNotificationMap = SharedPrefsHelper.getZoneNotificationMap(getActivity());
            String email = SharedPrefsHelper.getUserEmail(getActivity());
            headerToggle.setChecked(zoneNotificationMap.getValue(controller.getCID(),
                    email, zone.getZoneNumber()));
        }

        // Each user change stores the flag under the same keys. Switching on requests fresh
        // limits; switching off only redraws, so the rows pick up the unchecked state.
        headerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                logger.debug("AlarmNotificationDisplay: setOnCheckedListener");


                String email = SharedPrefsHelper.getUserEmail(getActivity());
                SharedPrefsHelper.addZoneNotification(getActivity(), controller.getCID(), email, zone
                        .getZoneNumber(), isChecked);
                if (isChecked) {
                    requestAlarmLimits();
                } else {
                    displayContent();
                }
            }
        });

        // Stored limits are loaded on every view creation, whatever the expanded state, so rows
        // can be filled before any fresh request returns.
        loadAlarmLimits();

        return v;
    }

    /**
     * Keeps itemExpanded in step when the section is collapsed from outside, so
     * onSaveInstanceState does not store it as open.
     */
    @Override
    public void collapse() {
        super.collapse();

        itemExpanded = false;
    }

    /**
     * The confirmed integer is stored as text; for example, 22 with tag 3 sets the low floor limit
     * to "22". When the dialog reports the alarm off, room temperature limits receive the
     * power-off text in lower case, while floor and humidity limits receive the alarm-off text. An
     * unknown tag changes nothing, but the method still saves and redraws.
     */
    @Override
    public void onTemperatureConfirmed(int tag, int value, boolean isAlarmOff) {
        // tags are the request codes passed in onItemClicked()
        switch (tag) {
            case 1:
                if (!isAlarmOff) {
                    zone.getAlarmLimits().setAlarmLowRoomTemp(String.valueOf(value));
                } else {
                    zone.getAlarmLimits().setAlarmLowRoomTemp(getActivity().getString(R.string
                            .text_power_off).toLowerCase());
                }
                break;
            case 2:
                if (!isAlarmOff) {
                    zone.getAlarmLimits().setAlarmHighRoomTemp(String.valueOf(value));
                } else {
                    zone.getAlarmLimits().setAlarmHighRoomTemp(getActivity().getString(R.string
                            .text_power_off).toLowerCase());
                }
                break;
            case 3:
                if (!isAlarmOff) {
                    zone.getAlarmLimits().setAlarmLowFloorTemp(String.valueOf(value));
                } else {
                    zone.getAlarmLimits().setAlarmLowFloorTemp(getActivity().getString(R.string
                            .text_alarm_off));
                }
                break;
            case 4:
                if (!isAlarmOff) {
                    zone.getAlarmLimits().setAlarmHighFloorTemp(String.valueOf(value));
                } else {
                    zone.getAlarmLimits().setAlarmHighFloorTemp(getActivity().getString(R.string
                            .text_alarm_off));
                }
                break;
            case 8:
                if (!isAlarmOff) {
                    zone.getAlarmLimits().setAlarmLowRoomHumidity(String.valueOf(value));
                } else {
                    zone.getAlarmLimits().setAlarmLowRoomHumidity(getActivity().getString(R.string
                            .text_alarm_off));
                }
                break;
            case 9:
                if (!isAlarmOff) {
                    zone.getAlarmLimits().setAlarmHighRoomHumidity(String.valueOf(value));
                } else {
                    zone.getAlarmLimits().setAlarmHighRoomHumidity(getActivity().getString(R.string
                            .text_alarm_off));
                }
                break;
        }

        // Points alarmLimits at the zone's object so saveAlarmLimits sends the edited values even
        // when no get reply has set it yet.
        alarmLimits = zone.getAlarmLimits();
        saveAlarmLimits();
        displayContent();
    }

    /**
     * Stores the chosen option text, lower-cased, as the battery or communication limit for tags
     * 5, 6 and 7, then saves and redraws in the same way as onTemperatureConfirmed. text must be
     * non-null or toLowerCase throws.
     */
    @Override
    public void onOptionSelected(int tag, String text) {
        switch (tag) {
            case 5:
                zone.getAlarmLimits().setAlarmRuLowBattery(text.toLowerCase());
                break;
            case 6:
                zone.getAlarmLimits().setAlarmRuCommFailure(text.toLowerCase());
                break;
            case 7:
                zone.getAlarmLimits().setAlarmTrvCommFailure(text.toLowerCase());
                break;
        }

        alarmLimits = zone.getAlarmLimits();
        saveAlarmLimits();
        displayContent();
    }

    /**
     * Item ids map to dialog tags as 3→1, 4→2, 5→3, 6→4, 18→8, 19→9, 7→5, 8→6, 9→7. The tag comes
     * back in onTemperatureConfirmed or onOptionSelected. getRoomTemp must parse as a double,
     * or Double.valueOf throws. The value is truncated toward zero, so "21.7" gives 21.
     */
    @Override
    public void onItemClicked(ListItem settingsItem) {
        if (zone != null && zone.getParameters() != null) {
            // This parsed room temperature seeds every range dialog whose limit is currently off,
            // the humidity dialogs included.
            int zoneTemperature = Double.valueOf(zone.getParameters().getRoomTemp()).intValue();
            // item ids match those set in buildAlarmItems()
            switch ((int) settingsItem.getId()) {

                case 4:
                    int hRoomTemp = zoneTemperature;
                    // A limit that is set seeds the dialog through TemperatureUtils.roundToInt
                    // instead. isAlarmOff is also passed so the dialog's disable option opens
                    // checked for a limit that is off.
                    if (!isAlarmOff(zone.getAlarmLimits().getAlarmHighRoomTemp())) {
                        hRoomTemp = TemperatureUtils.roundToInt(zone.getAlarmLimits()
                                .getAlarmHighRoomTemp(), 5);
                    }
                    // Temperature dialogs span 5 to 30. The final argument is the tag that
                    // onTemperatureConfirmed switches on; here 2, the high room limit.
                    showRangeDialog(settingsItem.getName(), hRoomTemp, getActivity().getString(R.string
                                    .label_checkbox_alarm_disabled),
                            isAlarmOff(zone.getAlarmLimits().getAlarmHighRoomTemp()), 5, 30,
                            true, "eu.jaltador.heating.TAG_CHANGE_ALARM", 2);
                    break;
                case 3:
                    int lRoomTemp = zoneTemperature;
                    if (!isAlarmOff(zone.getAlarmLimits().getAlarmLowRoomTemp())) {
                        lRoomTemp = TemperatureUtils.roundToInt(zone.getAlarmLimits()
                                .getAlarmLowRoomTemp(), 5);
                    }
                    showRangeDialog(settingsItem.getName(), lRoomTemp,
                            getActivity().getString(R.string.label_checkbox_alarm_disabled),
                            isAlarmOff(zone.getAlarmLimits().getAlarmLowRoomTemp()), 5, 30, true,
                            "eu.jaltador.heating.TAG_CHANGE_ALARM", 1);
                    break;
                case 6:
                    int hFloorTemp = zoneTemperature;
                    if (!isAlarmOff(zone.getAlarmLimits().getAlarmHighFloorTemp())) {
                        hFloorTemp = TemperatureUtils.roundToInt(zone.getAlarmLimits()
                                .getAlarmHighFloorTemp(), 5);
                    }
                    showRangeDialog(settingsItem.getName(), hFloorTemp, getActivity().getString(R.string
                                    .label_checkbox_alarm_disabled),
                            isAlarmOff(zone.getAlarmLimits().getAlarmHighFloorTemp()), 5, 30,
                            true, "eu.jaltador.heating.TAG_CHANGE_ALARM", 4);
                    break;
                case 5:
                    int lFloorTemp = zoneTemperature;
                    if (!isAlarmOff(zone.getAlarmLimits().getAlarmLowFloorTemp())) {
                        lFloorTemp = TemperatureUtils.roundToInt(zone.getAlarmLimits()
                                .getAlarmLowFloorTemp(), 5);
                    }
                    showRangeDialog(settingsItem.getName(), lFloorTemp, getActivity().getString(R.string
                                    .label_checkbox_alarm_disabled),
                            isAlarmOff(zone.getAlarmLimits().getAlarmLowFloorTemp()), 5, 30, true,
                            "eu.jaltador.heating.TAG_CHANGE_ALARM", 3);
                    break;
                case 7:
                    // On/off rows pass whether the alarm is currently off as the dialog's selected
                    // flag; the answer returns through onOptionSelected with tag 5, 6 or 7.
                    showOnOffDialog(settingsItem.getName(),
                            isAlarmOff(zone.getAlarmLimits().getAlarmRuLowBattery()), "eu.jaltador.heating.TAG_CHANGE_ALARM",
                            5);
                    break;
                case 8:

                    showOnOffDialog(settingsItem.getName(),
                            isAlarmOff(zone.getAlarmLimits().getAlarmRuCommFailure()), "eu.jaltador.heating.TAG_CHANGE_ALARM",
                            6);
                    break;
                case 9:
                    showOnOffDialog(settingsItem.getName(),
                            isAlarmOff(zone.getAlarmLimits().getAlarmTrvCommFailure()), "eu.jaltador.heating.TAG_CHANGE_ALARM",
                            7);
                    break;
                case 18:
                    int lRoomHum = zoneTemperature;
                    if (!isAlarmOff(zone.getAlarmLimits().getAlarmLowRoomHumidity())) {
                        lRoomHum = TemperatureUtils.roundToInt(zone.getAlarmLimits()
                                .getAlarmLowRoomHumidity(), 30);
                    }
                    // Humidity dialogs span 0 to 99 and pass 30 for the low limit, or 70 for the
                    // high limit, to roundToInt in place of the 5 used for temperatures.
                    showRangeDialog(settingsItem.getName(), lRoomHum, getActivity().getString(R.string
                                    .label_checkbox_alarm_disabled),
                            isAlarmOff(zone.getAlarmLimits().getAlarmLowRoomHumidity()), 0, 99,
                            true, "eu.jaltador.heating.TAG_CHANGE_ALARM", 8);
                    break;
                case 19:
                    int hRoomHum = zoneTemperature;
                    if (!isAlarmOff(zone.getAlarmLimits().getAlarmHighRoomHumidity())) {
                        hRoomHum = TemperatureUtils.roundToInt(zone.getAlarmLimits()
                                .getAlarmHighRoomHumidity(), 70);
                    }
                    showRangeDialog(settingsItem.getName(), hRoomHum, getActivity().getString(R.string
                                    .label_checkbox_alarm_disabled),
                            isAlarmOff(zone.getAlarmLimits().getAlarmHighRoomHumidity()), 0, 99,
                            true, "eu.jaltador.heating.TAG_CHANGE_ALARM", 9);
                    break;

            }
        } else {
            logger.debug("zone or its parameters are null");
        }
    }



    /**
     * Builds a TemperatureDialogFragment with the given bounds and disable-button settings, then
     * hands it to DialogUtils with this fragment as target and tag, so the result can reach
     * onTemperatureConfirmed here.
     */
    public void showRangeDialog(String dialogTitle, int value, String buttonText,
                                boolean isButtonChecked,
                                int min, int max, boolean hasButton, String dialogTag, int tag) {
        TemperatureDialogFragment dialog = TemperatureDialogFragment.newInstance(dialogTitle,
                value, buttonText, isButtonChecked, min, max, hasButton);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, dialogTag, AlarmsFragment.this, tag);
    }

    /**
     * Same pattern for a two-choice dialog; its result reaches onOptionSelected with the given
     * tag.
     */
    public void showOnOffDialog(String dialogTitle, boolean isSelected, String dialogTag, final
    int tag) {
        OnOffDialogFragment dialog = OnOffDialogFragment.newInstance(dialogTitle, isSelected);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, dialogTag, this, tag);
    }

    /**
     * Cancelling an on/off dialog only logs, so the stored limit and the rows stay as they were.
     */
    @Override
    public void onDialogCancelled(int tag) {
        logger.debug("onAlarmChoiceOnOffDialogFragmentCanceled");
    }

    /**
     * Null, empty, or equal to the alarm-off text ignoring case counts as off; any other value,
     * including a non-numeric one, counts as on.
     */
    public boolean isAlarmOff(String value) {
        return (TextUtils.isEmpty(value) || value.equalsIgnoreCase(getActivity().getResources().getString
                (R.string.text_alarm_off)));
    }

    /**
     * Dismissing a range dialog without confirming only logs and changes no limit.
     */
    @Override
    public void onDismissed(int tag) {
        logger.debug("onAlarmChoiceDialogFragmentCanceled");
    }

    /**
     * Writes every key onCreateView reads when savedInstanceState is non-null: expanded state,
     * controller, zone with its current limits, and toggle state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("eu.jaltador.heating.STATE_ITEM_EXPANDED", itemExpanded);
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
        outState.putSerializable("eu.jaltador.heating.STATE_ZONE", zone);
        outState.putBoolean("eu.jaltador.heating.STATE_TOGGLE", headerToggle.isChecked());
    }

    /**
     * Replaces the zone's limits with the reply's, carrying over the previous alarmLimits id, or
     * -1 when there was none; for example, a previous id of 12 is kept on the new object. The
     * result is then saved locally under zone number and controller id, and the rows are rebuilt.
     * Replies arriving while zone is null are dropped.
     */
    @Subscribe
    public void getZoneAlarmLimitsSuccess(GetZoneAlarmLimitsResp resp){
        logger.debug("getZoneAlarmLimistSuccess: + " + resp.getAlarmLimits());

        if(zone != null) {
            ZoneAlarmLimits newAlarmLimits = resp.getAlarmLimits();
            if(alarmLimits!=null) {
                newAlarmLimits.setId(alarmLimits.getId());
            } else {
                newAlarmLimits.setId(-1L);
            }
            alarmLimits = newAlarmLimits;
            zone.setAlarmLimits(alarmLimits);
            dataStore.saveZoneAlarmLimits(getActivity(), Integer.valueOf(zone.getZoneNumber()), controller.getId(),
                    alarmLimits);
            displayContent();
        }
    }

    /**
     * Only two failure tags are handled: a failed get falls back to the locally stored limits, and
     * a failed set shows the reply's errors. Any other ErrorResp is ignored here.
     */
    @Subscribe
    public void requestFailure(ErrorResp resp) {
        if("eu.jaltador.heating.TAG_GET_ZONE_ALARM_LIMITS_FAILED".equals(resp.getTag())){
            logger.debug("getZoneAlarmLimitsFailed");

            dataStore.loadZoneAlarmLimits(getActivity(), Integer.valueOf(zone.getZoneNumber()), controller.getId());

        } else if("eu.jaltador.heating.TAG_SET_ZONE_ALARM_LIMITS_FAILED".equals(resp.getTag())){
            logger.debug("onSetZoneAlarmLimitsFailed");

            AppUtils.showErrors(getActivity(), resp.getErrors());
        }
    }

    /**
     * After a successful set, the same alarmLimits is also written to local storage, so a later
     * loadAlarmLimits returns the edited values.
     */
    @Subscribe
    public void setZoneAlarmLimitsSuccess(SetZoneAlarmLimitsResp resp) {
        logger.debug("onSetZoneAlarmLimitsSuccess");

        if(resp != null){
            dataStore.saveZoneAlarmLimits(getActivity(), Integer.parseInt(zone.getZoneNumber()), controller.getId(),
                    alarmLimits);

        }
    }

    /**
     * Dispatches the data store's ZoneAlarmLimits events by tag: loaded limits replace the zone's
     * and redraw the rows, and saved ones are only logged. Null or untagged events are ignored,
     * and alarmLimits itself is left unchanged here.
     */
    @Subscribe
    public void zoneAlarmLimitsSavedOrLoaded(ZoneAlarmLimits limits) {
        if (limits != null) {
            if (limits.getTag() != null) {
                if(limits.getTag().equals("eu.jaltador.heating.TAG_ZONE_ALARM_LIMITS_LOADED")) {
                    zone.setAlarmLimits(limits);
                    displayContent();
                } else if(limits.getTag().equals("eu.jaltador.heating.TAG_ZONE_ALARM_LIMITS_SAVED")) {
                    logger.debug("onZoneAlarmsSaved");
                }
            }
        }
    }
}
