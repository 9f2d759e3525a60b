/*
 * Shows a zone's floor temperature and its minimum and maximum floor limits inside an expandable
 * section of a parent EditZoneFragment. The controller and zone come from the arguments, or from
 * saved state after a restore. Tapping a limit row opens TemperatureDialogFragment with request
 * code 1 for the minimum or 2 for the maximum. onTemperatureConfirmed writes the choice into the
 * zone's parameters, sends them with setZoneParameters and redraws. A Parameters bus event also
 * redraws.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.andexert.expandablelayout.library.ExpandableLayout;

import eu.jaltador.heating.R;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.adapters.ListItemAdapter;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.ListItem;
import eu.jaltador.heating.data.Parameters;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.TemperatureUtils;

import java.util.ArrayList;

public class FloorTemperatureFragment  extends ExpandableHeaderFragment implements ListItemAdapter.ListItemListener, TemperatureDialogFragment.TemperatureSelectionListener {

    private TextView tempText;
    private TextView tempUnitText;
    private RecyclerView floorTempList;
    private ArrayList<ListItem> listItems;
    private ListItemAdapter adapter;
    private ExpandableLayout expandableLayout;
    private FrameLayout headerLayout;
    /**
     * Tracks whether the section is open, so the state survives a restore through
     * onSaveInstanceState.
     */
    private boolean itemExpanded;

    private Controller controller;
    private Zone zone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.floor_temperature_fragment_layout, container, false);

        expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandable_floor_temperature);
        headerLayout = expandableLayout.getHeaderLayout();
        FrameLayout contentLayout = expandableLayout.getContentLayout();

        // Saved state takes precedence over the arguments, so edits made to the zone object before
        // a restore are kept.
        controller = (Controller) ((savedInstanceState != null) ? savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER") : getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER"));
        zone = (savedInstanceState != null) ? (Zone) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_ZONE") : (Zone) getArguments().getSerializable("eu.jaltador.heating.ARG_ZONE");

        final FontManager fontManager = FontManager.getInstance(getActivity());
        fontManager.applyFont(view);
        fontManager.applyFont(headerLayout);
        fontManager.applyFont(contentLayout);
        setUpHeader(expandableLayout, getActivity().getResources().getString(R.string.title_floor_temperature),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_floor_heating));

        // A fresh fragment always starts collapsed.
        itemExpanded = savedInstanceState != null && savedInstanceState.getBoolean("eu.jaltador.heating.STATE_ITEM_EXPANDED");

        tempText = (TextView) contentLayout.findViewById(R.id.text_floor_temp);
        tempUnitText = (TextView) contentLayout.findViewById(R.id.text_floor_temp_unit);
        floorTempList = (RecyclerView) contentLayout.findViewById(R.id.view_list_item_floor_temp_container);
        floorTempList.setHasFixedSize(false);
        floorTempList.setItemAnimator(new DefaultItemAnimator());

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        floorTempList.setLayoutManager(layoutManager);

        if (itemExpanded) {
            expandableLayout.show();
        } else {
            expandableLayout.hide();
        }

        headerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // onHeaderClick returns the new expanded state. Only opening notifies the parent,
                // 300 ms later, which requires the parent fragment to be an EditZoneFragment.
                itemExpanded = onHeaderClick(expandableLayout);
                if (itemExpanded) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((EditZoneFragment) getParentFragment()).onChildExpanded(3);
                        }
                    }, 300);
                }
            }
        });

        refreshDisplay();
        return view;
    }


    /**
     * Called from onCreateView, after each dialog result and on each save event. It rebuilds the
     * rows and adapter each time.
     */
    private void refreshDisplay() {

        // Without a zone or a floor reading, nothing is drawn and the list keeps its old adapter,
        // or has none.
        if (zone == null || zone.getParameters().getFloorTemp() == null) return;
        Logger.debug("display()");

        tempText.setText(TemperatureUtils.formatOutsideTemp(getActivity(), zone.getParameters().getFloorTemp()));
        tempUnitText.setText(TemperatureUtils.getTempUnitLabel(getActivity()));

        listItems = buildListItems();

        adapter = new ListItemAdapter(getActivity(), listItems, this);
        floorTempList.setAdapter(adapter);

        // size the list so that all items are shown, including the separators between them
        ViewGroup.LayoutParams params = floorTempList.getLayoutParams();
        // Each row gets the minimum item height, and a separator sits between rows. With the two
        // rows from buildListItems this is 2 × item height + 1 × separator.
        params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.min_height_generic_list_item) * adapter.getItemCount()
                + getActivity().getResources().getDimensionPixelSize(R.dimen.size_separator) * (adapter.getItemCount() - 1);
    }

    @Override
    public void onDismissed(int requestCode) {

    }

    @Override
    public void onTemperatureConfirmed(int requestCode, int temperature, boolean na) {
        Logger.debug("onAlarmChoiceDialogFragment requestCode: " + requestCode + " value: " + temperature);
        switch (requestCode) {
            case 1:
                if (!na) {
                    zone.getParameters().setMinFloorTemp(String.valueOf((double) temperature));
                } else {
                    zone.getParameters().setMinFloorTemp("NA");
                }
                sendParameters();
                break;
            case 2:
                if (!na) {
                    zone.getParameters().setMaxFloorTemp(String.valueOf((double) temperature));
                } else {
                    zone.getParameters().setMaxFloorTemp("NA");
                }
                sendParameters();
                break;
        }

        refreshDisplay();
    }

    /**
     * Always builds two rows, with ids 15 and 16, which onItemClicked maps to the min and max
     * dialogs. An empty or "NA" value shows the n/a label, and any other value is formatted by
     * TemperatureUtils.formatDelta.
     */
    private ArrayList<ListItem> buildListItems() {
        ArrayList<ListItem> listItems = new ArrayList<>();
        listItems.add(new ListItem(15L,
                getActivity().getResources().getString(R.string.label_set_min_floor_temp),
                (TextUtils.isEmpty(zone.getParameters().getMinFloorTemp()) || TextUtils.equals(
                        zone.getParameters().getMinFloorTemp(), "NA")) ?
                        getActivity().getResources().getString(R.string.text_n_a)
                        : TemperatureUtils.formatDelta(getActivity(), zone.getParameters().getMinFloorTemp(), false), true));

        listItems.add(new ListItem(16L,
                getActivity().getResources().getString(R.string.label_set_max_floor_temp),
                (TextUtils.isEmpty(zone.getParameters().getMaxFloorTemp()) || TextUtils.equals(
                        zone.getParameters().getMaxFloorTemp(), "NA")) ?
                        getActivity().getResources().getString(R.string.text_n_a)
                        : TemperatureUtils.formatDelta(getActivity(), zone.getParameters().getMaxFloorTemp(), false), true));

        return listItems;
    }

    @Override
    public void onItemClicked(long id, int position) {
        if (id == 15L) {
            showMinFloorTempDialog();
        }
        if (id == 16L) {
            showMaxFloorTempDialog();
        }
    }

    /**
     * The dialog starts at 5 when the minimum is empty or equals the n/a string, ignoring case.
     * Otherwise the stored text is parsed and truncated, so "22.5" opens at 22. The same
     * empty-or-n/a test is the fourth argument, and the range is 5 to 30.
     */
    private void showMinFloorTempDialog() {
        Logger.debug("changeMinFloorTemp");
        TemperatureDialogFragment dialog = TemperatureDialogFragment.newInstance(
                getActivity().getResources().getString(R.string.label_set_min_floor_temp),
                (TextUtils.isEmpty(zone.getParameters().getMinFloorTemp()) || zone.getParameters().getMinFloorTemp().equalsIgnoreCase(getString(R.string.text_na))) ? 5 : (int) Double.parseDouble(zone.getParameters().getMinFloorTemp()),
                getString(R.string.text_turn_off),
                TextUtils.isEmpty(zone.getParameters().getMinFloorTemp()) || zone.getParameters().getMinFloorTemp().equalsIgnoreCase(getString(R.string.text_na)),
                5,
                30,
                true);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, "eu.jaltador.heating.TAG_ZONE_FLOOR_TEMP_MIN", this,
                1);
    }

    /**
     * Mirrors the minimum dialog, but an empty or n/a maximum opens at 30. It has the same 5 to 30
     * range and returns request code 2.
     */
    private void showMaxFloorTempDialog() {
        Logger.debug("changeMaxFloorTemp");
        TemperatureDialogFragment dialog = TemperatureDialogFragment.newInstance(
                getActivity().getResources().getString(R.string.label_set_max_floor_temp),
                (TextUtils.isEmpty(zone.getParameters().getMaxFloorTemp()) || zone.getParameters().getMaxFloorTemp().equalsIgnoreCase(getString(R.string.text_na))) ? 30 : (int) Double.parseDouble(zone.getParameters().getMaxFloorTemp()),
                getString(R.string.text_turn_off),
                TextUtils.isEmpty(zone.getParameters().getMaxFloorTemp()) || zone.getParameters().getMaxFloorTemp().equalsIgnoreCase(getString(R.string.text_na)),
                5,
                30,
                true);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog, "eu.jaltador.heating.TAG_ZONE_FLOOR_TEMP_MAX", this,
                2);
    }

    /**
     * Sends the zone's whole parameter set, not only the changed limit, under the controller's CID
     * and the zone number. When dataStore is null the change stays local.
     */
    private void sendParameters() {
        Logger.debug("startSendingParameters()");

        if (dataStore != null) {
            dataStore.setZoneParameters(controller.getCID(), zone.getZoneNumber(), zone.getParameters(), "eu.jaltador.heating.TAG_SET_ZONE_PARAMETERS");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("eu.jaltador.heating.STATE_ITEM_EXPANDED", itemExpanded);
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
        outState.putSerializable("eu.jaltador.heating.STATE_ZONE", zone);
    }

    public static FloorTemperatureFragment newInstance(Controller controller,
                                                       Zone zone) {
        FloorTemperatureFragment fragment = new FloorTemperatureFragment();
        Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        args.putSerializable("eu.jaltador.heating.ARG_ZONE", zone);
        fragment.setArguments(args);

        return fragment;
    }

    @Subscribe
    public void zoneParametersSaved(Parameters parameters) {
        Logger.debug("onParametersSaved()");
        refreshDisplay();
    }
}
