/*
 * Lets the user invite someone by email to one of their controllers. On a fresh start onCreateView
 * asks dataStore for the controller list and the current user, with tags that onControllersLoaded
 * and onUserLoaded filter on; after recreation it restores the list, selection, owner and button
 * state from the Bundle instead. displayContent fills the ListView and re-checks the rows whose
 * controller ids are in selectedItems, and row clicks keep that set in step. startInvite checks
 * the input and calls dataStore.inviteUser; the Otto subscribers then either show errors or
 * confirm and close the activity.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.User;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.InviteUserResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.InputValidator;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.ThrottledToast;
import eu.jaltador.heating.util.model.ControllerGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class InviteUserFragment extends BaseFragment {

    private EditText emailInput;
    private Button inviteButton;
    private ListView devicesList;

    // attributes
    private ArrayAdapter adapter;
    private ArrayList<Controller> controllers;
    /**
     * Holds controller ids (from getId), not row positions, so a restored selection still matches
     * after the list is rebuilt. Null until displayContent creates it or saved state restores it.
     */
    private HashSet<Object> selectedItems;
    /**
     * Set only by onUserLoaded for the invite tag; while it is null startInvite skips the
     * same-email check.
     */
    private User owner;

    /**
     * Offset between list positions and indices into controllers; displayContent resets it to 0,
     * so row i maps to controllers.get(i).
     */
    private int headerCount;

    public static InviteUserFragment newInstance(){
        return new InviteUserFragment();
    }


    private void startInvite(){
        logger.debug("startInvite");

        // Checks run in a fixed order (email, then selection, then owner), so only the first
        // failing one is reported. For example, an empty email sets the field error and the
        // selection is not looked at.
        if (TextUtils.isEmpty(emailInput.getText().toString()) || !InputValidator.isValidEmail(emailInput.getText().toString())) {
            emailInput.setError(getActivity().getResources().getString(R.string.text_input_invalid_email));
        } else {
            if (selectedItems.isEmpty()) {
                ThrottledToast.makeThrottled(
                        getActivity(),
                        getActivity().getResources().getString(R.string.text_please_select_at_least_one_device),
                        Toast.LENGTH_LONG).show();
            } else if (owner != null && owner.getEmail().equals(emailInput.getText().toString())){
                emailInput.setError(getActivity().getResources().getString(R.string.text_use_different_email));
            } else{
                // Only one CID is sent: the CID of the controller whose id selectedItems holds, or
                // an empty string if none match.
                String cids = "";
                for (Controller controller : controllers) {
                    // If more than one controller matched, the one later in list order would win,
                    // because each match overwrites cids.
                    cids = selectedItems.contains(controller.getId()) ? controller.getCID() : cids;
                }

                // Nothing is returned here; this fragment reacts to the InviteUserResp and
                // ErrorResp events its subscribers receive.
                dataStore.inviteUser(getActivity(), // context
                            emailInput.getText().toString(), // email
                            cids); // controllers
            }
        }
    }

    /**
     * Needs both controllers and the list view. It runs after the list arrives from
     * onControllersLoaded, or straight from saved state in onCreateView().
     */
    private void displayContent(){
        logger.debug("displayContent");
        // Runs from two paths, and either field can still be null on the first of them, so the
        // guard makes an early call a no-op.
        if (controllers != null && devicesList != null){
            headerCount = 0;
            String[] controllerNames = new String[controllers.size()];

            for(int i = 0; i < controllers.size(); i++){

                // A blank name gets a numbered label instead, counted from 1; for example, the
                // third controller unnamed gets text_controller_x formatted with 3.
                if (TextUtils.isEmpty(controllers.get(i).getName())) {
                    controllerNames[i] = getActivity().getResources()
                            .getString(R.string.text_controller_x, (i + 1));
                } else {
                    controllerNames[i] = controllers
                            .get(i)
                            .getName()
                            .toUpperCase(Locale.ENGLISH);
                }
            }
            // controllerNames has the same order as controllers, which is what lets the click
            // listener use the row position as an index into controllers.
            adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_device_list, controllerNames);

            devicesList.setAdapter(adapter);
            // single choice mode
            devicesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            devicesList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Writes back the row's current checked state, then saveCheckedItems rebuilds
                    // selectedItems from the list.
                    if (devicesList.getCheckedItemPositions().get(position)) {
                        devicesList.setItemChecked(position, true);
                    } else {
                        devicesList.setItemChecked(position, false);
                    }
                    saveCheckedItems();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Checking a row enables the invite button. Unchecking a row does not disable
                    // it again. In single choice mode the checked row replaces the earlier one.
                    if (devicesList.getCheckedItemPositions().get(position)) {
                        selectedItems.clear();
                        // The row position is used directly as the controllers index, which holds
                        // because headerCount is 0.
                        selectedItems.add(controllers.get(position).getId());
                        inviteButton.setEnabled(true);


                    } else {
                        selectedItems.remove(controllers.get(position).getId());
                    }
                }
            });

            int listItemHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.min_height_generic_list_item);
            ViewGroup.LayoutParams layoutParams = devicesList.getLayoutParams();
            // Sizes the list to fit every row, for example 3 rows with a 48 px item height gives
            // 144 px. The LayoutParams object is changed in place.
            layoutParams.height = listItemHeight * adapter.getCount();

            if (selectedItems == null){
                // On a fresh start no set exists yet, and the click listener and the loop below
                // both need one.
                selectedItems = new HashSet<>();
            }

            for(int i = 0; i < controllers.size(); i++){
                // Re-checks each row whose controller id survived in selectedItems, at position i
                // plus headerCount.
                devicesList.setItemChecked(i+headerCount, selectedItems.contains(controllers.get(i).getId()));
                logger.debug("displayContent - selected: " + controllers.get(i).getId());
            }

        }else{
            logger.debug("controllers or list null");
        }
    }

    /**
     * Clears selectedItems and re-adds the ids of the checked rows, so rows no longer checked drop
     * out. It walks the list's child views and maps position i to controllers index i minus
     * headerCount.
     */
    private void saveCheckedItems(){
        if(devicesList != null && selectedItems != null){
            // save checked checkboxes
            SparseBooleanArray areChecked = devicesList.getCheckedItemPositions();
            selectedItems.clear();
            for (int i = 0; i < devicesList.getChildCount(); i++) {
                if (areChecked.get(i) == true) {
                    logger.debug("onSaveInstanceState - Item " + i + " is checked");
                    selectedItems.add(controllers.get(i-headerCount).getId());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.invite_users_fragment_layout, container, false);


        emailInput = (EditText)view.findViewById(R.id.edit_text_invitee);
        inviteButton = (Button)view.findViewById(R.id.button_invite);
        devicesList = (ListView)view.findViewById(R.id.list_of_devices);


        // The two tag strings passed here must match the ones checked in onControllersLoaded and
        // onUserLoaded, or the replies are ignored.
        if (savedInstanceState == null) {
            dataStore.loadControllers("eu.jaltador.heating.TAG_LOAD_CONTROLLERS");
            dataStore.loadUser(getActivity(), SharedPrefsHelper.getUserEmail(getActivity()), "eu.jaltador.heating.TAG_LOAD_USER_INVITE");
        } else {
            // get controllers and selected items
            controllers = (ArrayList<Controller>)savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLERS");
            selectedItems = (HashSet< Object >)savedInstanceState.getSerializable("eu.jaltador.heating.STATE_SELECTED_ITEMS");
            owner = (User)savedInstanceState.getSerializable("eu.jaltador.heating.STATE_OWNER_EMAIL");
            // The fields are restored before displayContent so that it can re-check the saved
            // rows.
            displayContent();

            // Bundle.getBoolean returns false when the key is absent, so a missing entry leaves
            // the button disabled.
            inviteButton.setEnabled(savedInstanceState.getBoolean("eu.jaltador.heating.STATE_INVITE_BUTTON_ENABLED"));
        }

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInvite();
            }
        });


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreateView. The owner key stores the whole
        // User object.
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLERS", controllers);
        outState.putSerializable("eu.jaltador.heating.STATE_SELECTED_ITEMS", selectedItems);
        outState.putSerializable("eu.jaltador.heating.STATE_OWNER_EMAIL", owner);
        outState.putBoolean("eu.jaltador.heating.STATE_INVITE_BUTTON_ENABLED", inviteButton.isEnabled());
    }

    @com.squareup.otto.Subscribe
    public void onControllersLoaded(ControllerGroup contrGroup) {
        logger.debug("onControllersLoaded");

        // Groups loaded under any other tag are ignored, for example the one ManageDevicesFragment
        // requests.
        if (contrGroup != null && contrGroup.getGroupName().equals("eu.jaltador.heating.TAG_LOAD_CONTROLLERS")) {

            // initialize controllers
            this.controllers = contrGroup.getControllers();

            this.displayContent();
        }
    }

    @com.squareup.otto.Subscribe
    public void onRequestFailed(ErrorResp err){
        // Only invite failures are shown here; other ErrorResp tags pass through untouched.
        if (err.getTag().equals("eu.jaltador.heating.TAG_INVITE_USER_FAILED")) {
            logger.debug("onRequestFailed");
            AppUtils.showErrors(getActivity(), err.getErrors());
        }
    }

    @com.squareup.otto.Subscribe
    public void onUserInvited(InviteUserResp resp){
        logger.debug("onUserInvited");

        ThrottledToast.makeThrottled(
                getActivity(),
                getActivity().getResources().getString(R.string.text_invitation_sent),
                Toast.LENGTH_LONG).show();

        getActivity().finish();
    }

    @com.squareup.otto.Subscribe
    public void onUserLoaded(User user){
        // Ignores users loaded under other tags, so only the reply to this fragment's own request
        // sets owner.
        if (user != null && user.getTag().equals("eu.jaltador.heating.TAG_LOAD_USER_INVITE")) {
            owner = user;
        }
    }


}
