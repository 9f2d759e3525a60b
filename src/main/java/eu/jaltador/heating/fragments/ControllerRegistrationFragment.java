/*
 * A step of the controller registration wizard where the user names the controller and its zones,
 * then both are sent for saving. onCreateView restores or reads the controller, asks the data
 * store for the controller list and, on a fresh start, for the controller's active zones. Results
 * come back through Otto @Subscribe methods that are matched by tag. The zones list is the shared
 * state: it is filled by activeZonesBasicInfoSuccess or saved state, edited in place by
 * onNameChanged, and sent by the done button. Saving runs in two steps, controller and zones first
 * and then active zones, and the wizard gets the controller once the last step completes.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.ZoneNameAdapter;
import eu.jaltador.heating.data.ActiveZones;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.Zone;
import eu.jaltador.heating.data.response.ControllerUpdatedResponse;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetActiveZoneBasicInfoResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.model.ControllerGroup;

import java.util.ArrayList;
import java.util.Collections;

public class ControllerRegistrationFragment extends RegistrationBaseFragment implements ZoneNameAdapter
        .ZoneNameListener {

    private ZoneNameAdapter zonesAdapter;
    private EditText controllerNameField;
    private LinearLayout zonesContainer;
    /**
     * Zone list shared by display, name edits, saving and saved state. It stays null when zones
     * were never loaded, and then saving skips the active-zone step.
     */
    private ArrayList<Zone> zones;
    private Controller controller;
    private TextView emptyView;

    /**
     * Rebuilds the rows from scratch on each call, inflating one view per zone through the adapter
     * with no parent, so repeated calls do not duplicate rows. On a null or empty list it only
     * logs, leaving the container and the empty view at their current visibility.
     */
    private void displayZones() {
        if (zones != null && zones.size() != 0) {
            zonesContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            zonesAdapter = new ZoneNameAdapter(getActivity(), zones, this);
            zonesContainer.removeAllViews();
            for (int i = 0; i < zonesAdapter.getCount(); i++) {
                logger.debug("add zone to list");
                View item = zonesAdapter.getView(i, null, null);
                zonesContainer.addView(item);
            }
        } else {
            logger.debug("displayContent list of zones is empty");
        }
    }

    /**
     * Passes the controller as a serializable argument, which onCreateView reads back under the
     * same key when there is no saved state.
     */
    public static ControllerRegistrationFragment newInstance(Controller controller) {
        ControllerRegistrationFragment fragment = new ControllerRegistrationFragment();
        Bundle data = new Bundle();
        data.putSerializable("eu.jaltador.heating.ARG_CONTROLLER", controller);
        fragment.setArguments(data);
        return fragment;
    }

    private void requestZones() {
        // Without a network connection nothing is requested and no dialog appears, so zones stays
        // null and the list is not drawn. Otherwise the progress dialog is shown with target
        // request code 0, under the tag that the success and failure handlers dismiss.
        if (AppUtils.isNetworkConnected(getActivity())) {
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(getActivity().getResources().getString(R.string.title_loading_active_zones),
                    getActivity().getResources().getString(R.string.text_please_wait));
            DialogUtils.showDialogFragmentWithTarget(getActivity(), progressDialog, "eu.jaltador.heating.TAG_PROGRESS_LOADING_ZONES", this, 0);
            dataStore.getActiveZoneBasicInfo(controller.getCID(), "eu.jaltador.heating.TAG_GET_ACTIVE_ZONES");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.registration_wifi_s4_fragment_layout, null);
        FontManager.getInstance(getActivity()).applyFont(view);

        setProgress(view, 80);
        controllerNameField = (EditText) view.findViewById(R.id.edit_text_controller_name);
        zonesContainer = (LinearLayout) view.findViewById(R.id.container_zones_list);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        Button doneButton = (Button) view.findViewById(R.id.button_done);

        // Saved state wins over the arguments, so a controller renamed before recreation is not
        // reset. This must run before requestZones, which reads the CID.
        if (savedInstanceState != null) {
            controller = (Controller) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER");
        } else {
            controller = (Controller) getArguments().getSerializable("eu.jaltador.heating.ARG_CONTROLLER");
        }
        // The answer arrives in onControllersLoaded, which fills the name field.
        dataStore.loadControllers("eu.jaltador.heating.TAG_FINISH_CONTROLLER_REGISTRATION_LOAD_CONTROLLERS");

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus leaves any zone row before the name is read and the update is sent.
                zonesContainer.clearFocus();
                controller.setName(controllerNameField.getText().toString());
                ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance
                        (getActivity().getResources().getString(R.string.title_finishing_registration),
                                getActivity().getResources().getString(R.string.text_please_wait));
                DialogUtils.showDialogFragmentWithTarget(getActivity(), progressDialog, "eu.jaltador.heating.TAG_FINISH_CONTROLLER_REGISTRATION", ControllerRegistrationFragment.this, 1);
                // The outcome reaches onControllerAndZonesUpdated or
                // onControllerAndZonesUpdateFailed, and both of them dismiss the dialog opened
                // here.
                dataStore.updateControllerAndZones(controller, zones);
            }
        });

        // Zones are fetched only on a fresh start. After recreation the saved list is shown
        // directly, and it may be null if it was never loaded.
        if (savedInstanceState == null) {
            requestZones();
        } else {
            zones = (ArrayList<Zone>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_ZONES");
            displayZones();
        }

        return view;
    }

    /**
     * Stores the changed name on the zone with the given number.
     *
     * @param name new name of the zone
     * @param zoneNumber number of the zone
     */
    @Override
    public void onNameChanged(String name, String zoneNumber) {
        logger.debug("onZoneNameChanged() zoneNumber: " + zoneNumber + " name: " + name);
        // Every zone with a matching number is renamed, and an unmatched number changes nothing.
        for (Zone z : zones) {
            if (z.getZoneNumber().equals(zoneNumber)) {
                z.setName(name);
            }
        }
    }


    @Subscribe
    public void activeZonesBasicInfoSuccess(GetActiveZoneBasicInfoResp response) {
        // The loading dialog is dismissed before the tag check, so it closes for any response of
        // this type.
        DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_PROGRESS_LOADING_ZONES");
        if (response.getTag().equals("eu.jaltador.heating.TAG_GET_ACTIVE_ZONES")) {
            logger.debug("activeZonesBasicInfoSuccess");
            ArrayList<Zone> items = response.getZones();
            // Before display, each zone's ids are reset to -1 and the zone is linked to this
            // controller's id.
            for (Zone z : items) {
                z.setId(-1L);
                z.getParameters().setId(-1L);
                z.setControllerId(controller.getId());
            }
            // Reverses the received order, so the last zone in the response is shown first.
            Collections.reverse(items);
            zones = items;
            displayZones();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // zones may be null here, and it is then restored as null.
        outState.putSerializable("eu.jaltador.heating.STATE_ZONES", zones);
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
    }

    @Subscribe
    public void onControllerAndZonesUpdateFailed(ErrorResp errorResponse) {
        // Otto hands every ErrorResp to both this method and onRequestFailed, so each method
        // filters by tag. The finishing dialog is dismissed here for any error, whether its tag
        // matches or not.
        if (errorResponse != null && "eu.jaltador.heating.TAG_UPDATING_CONTROLLER_AND_ZONES".equals(errorResponse.getTag())) {
            logger.debug("onControllerAndZonesUpdateFailed");
            AppUtils.showErrors(getActivity(), errorResponse.getErrors());
        }
        DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_FINISH_CONTROLLER_REGISTRATION");
    }

    @Subscribe
    public void onControllerAndZonesUpdated(ControllerUpdatedResponse response) {
        if (response != null) {
            if (zones != null) {
                // Ids are reset to -1 again before the active zones are sent.
                for (Zone z : zones) {
                    z.getParameters().setId(-1L);
                    z.setId(-1L);
                }
                // The tag carries the CID: a CID of "42" gives
                // "eu.jaltador.heating.TAG_ACTIVE_ZONES_SAVED_42".
                dataStore.updateActiveZones(getActivity(), controller.getId(), zones, String.format("eu.jaltador.heating.TAG_ACTIVE_ZONES_SAVED_%1$s", controller.getCID()));
            }
            DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_FINISH_CONTROLLER_REGISTRATION");
            // With zones, onZonesSaved finishes the registration once they are stored.
            if (zones == null) {
                getWizard().setConfiguredController(controller);
            }
        }
    }

    @Subscribe
    public void onControllersLoaded(ControllerGroup group) {
        if (group.getGroupName().equals("eu.jaltador.heating.TAG_FINISH_CONTROLLER_REGISTRATION_LOAD_CONTROLLERS")) {
            // Builds the default name from the controller count. With 3 controllers the field gets
            // the hint text plus " 3", and with 0 or 1 there is no suffix. A name the controller
            // already has is kept instead.
            int controllerCount = group.getControllers().size();
            String nameSuffix = "";
            if (controllerCount > 1) {
                nameSuffix = " " + controllerCount;
            }
            controllerNameField.setText((controller == null || TextUtils.isEmpty(controller.getName())) ?
                            getActivity().getResources().getString(R.string.hint_controller_1) + nameSuffix
                            : controller.getName()
            );
        }
    }

    /**
     * Eventbus callbek koji prihvata callback kod bilo kojeg requesta sa servera kojem je doslo do greske.
     */
    @Subscribe
    public void onRequestFailed(ErrorResp errorParcel) {
        // Closes the zone loading dialog on every error, whatever its tag.
        DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_PROGRESS_LOADING_ZONES");
        logger.debug("onRequestFailed");
        if (errorParcel != null && "eu.jaltador.heating.TAG_GET_ACTIVE_ZONE_BASIC_INFO_FAILED".equals(errorParcel.getTag())) {
            AppUtils.showErrors(getActivity(), errorParcel.getErrors());
            // After a zone loading error, whatever list is already held is drawn again.
            displayZones();
        } else if (errorParcel != null && "eu.jaltador.heating.TAG_ACTIVE_ZONES_SAVED_%1$s".equals(errorParcel.getTag())) {
            DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_FINISH_CONTROLLER_REGISTRATION");
        }
    }

    @Subscribe
    public void onZonesSaved(ActiveZones savedZones) {
        logger.debug("onZonesSaved");
        DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_FINISH_CONTROLLER_REGISTRATION");
        // The name is read from the field again, so the controller handed to the wizard carries
        // the latest text.
        controller.setName(controllerNameField.getText().toString());
        getWizard().setConfiguredController(controller);
    }
}
