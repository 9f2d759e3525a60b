/*
 * Lists the user's controllers in a RecyclerView split into an admin section and a user section,
 * and lets the user rename a controller, remove themselves from it, or unpair it. Picking a
 * controller starts the contextual ActionModeCallback. Its menu opens an InputDialog or a
 * MessageDialogFragment, whose results come back through onInputSubmitted and
 * onMessageButtonPressed and turn into dataStore requests. The replies arrive as Otto events: the
 * subscriber methods dismiss progress dialogs, update controllers, set the activity result, and
 * either redraw or finish. selectedController and inActionMode are shared by the action mode, the
 * dialogs and the event handlers, and both survive recreation through the Bundle.
 */
package eu.jaltador.heating.fragments;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.Toast;

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.ControllerListAdapter;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.MultiPartListItem;
import eu.jaltador.heating.data.User;
import eu.jaltador.heating.data.response.ControllerUpdatedResponse;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetCurrentUserResp;
import eu.jaltador.heating.data.response.RemoveUserFromControllerResp;
import eu.jaltador.heating.data.response.UnpairResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.ThrottledToast;
import eu.jaltador.heating.util.model.ControllerGroup;

import java.util.ArrayList;

public class ManageDevicesFragment extends BaseFragment implements
        ControllerListAdapter.ControllerSelectionListener, InputDialog.InputListener,
        MessageDialogFragment.MessageDialogListener{


    // UI Components
    private RecyclerView devicesRecycler;

    // attributes
    private ActionMode actionMode;
    /**
     * Set true in onCreateActionMode and false wherever the mode ends; onCreateView restarts the
     * mode when the saved value is true.
     */
    private boolean inActionMode = false;

    /**
     * Set by onControllerSelected or restored from saved state, and cleared in
     * onDestroyActionMode. The dialog callbacks and the event handlers all act on this controller.
     */
    private Controller selectedController;
    private ArrayList<Controller> controllers;
    /**
     * Null until getCurrentUserSuccess runs; removeController and the remove-or-unpair dialog do
     * nothing while it is null.
     */
    private User currentUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.manage_devices_fragment_layout, container, false);

        devicesRecycler = (RecyclerView)view.findViewById(R.id.list_devices_controllers);

        devicesRecycler.setHasFixedSize(false);
        devicesRecycler.setItemAnimator(new DefaultItemAnimator());

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        devicesRecycler.setLayoutManager(mLayoutManager);

        if (savedInstanceState != null) {
            controllers = (ArrayList<Controller>)savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLERS");

            if (savedInstanceState.getBoolean("eu.jaltador.heating.STATE_IS_IN_ACTION_MODE", false)) {
                // selectedController is restored before the action mode starts because
                // onCreateActionMode and onPrepareActionMode read it.
                selectedController = (Controller)savedInstanceState.getSerializable("eu.jaltador.heating.STATE_SELECTED_CONTROLLER");
                actionMode = getActivity().startActionMode(new ActionModeCallback());
            }
        }

        // Both loads run on every creation, including after a restore, so the restored list is
        // replaced once onControllersLoaded delivers the fresh one.
        loadControllers();
        loadCurrentUser();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLERS", controllers);
        // Only the flag is saved. The ActionMode object itself is rebuilt in onCreateView().
        outState.putBoolean("eu.jaltador.heating.STATE_IS_IN_ACTION_MODE", inActionMode);
        outState.putSerializable("eu.jaltador.heating.STATE_SELECTED_CONTROLLER", selectedController);
    }

    @Override
    public void onMessageButtonPressed(int requestCode, int button) {
        logger.debug("onMessageDialogFragmentButtonPressed");

        // request code 2: remove-or-unpair dialog; button 0: positive, button 2: neutral
        if (requestCode == 2 && button == 0) {
            removeController(selectedController);

        } else if (requestCode == 2 && button == 2) {
            unpairController(selectedController);

        } else if (requestCode == 111 && button == 0) {
            getActivity().finish();
        }
    }

    @Override
    public void onMessageCanceled(int requestCode) {
        logger.debug("onMessageDialogFragmentCanceled");
    }

    @Override
    public void onInputSubmitted(int requestCode, String input) {
        logger.debug("onInputDialogFragmentDone");

        // request code 1: change controller name
        if (requestCode == 1 && !TextUtils.isEmpty(input)) {
            // The name is changed on the in-memory object first. On success
            // controllerUpdateSuccessful saves this same object; on failure requestFailure reloads
            // the list.
            selectedController.setName(input);
            dataStore.updateControllerAndZones(selectedController, null);
        }
    }

    @Override
    public void onInputCancelled(int requestCode) {
        logger.debug("onInputDialogFragmentCanceled");
    }

    /**
     * Works as a toggle: the first pick starts the action mode; any pick while one is selected
     * ends the mode, and onDestroyActionMode then clears the selection.
     */
    @Override
    public void onControllerSelected(Controller controller) {
        if (selectedController == null) {
            selectedController = controller;
            actionMode = getActivity().startActionMode(new ActionModeCallback());
        }else{
            if(actionMode != null) {
                inActionMode = false;
                actionMode.finish();
            }
        }

    }


    /**
     * Rebuilds the adapter from controllers, which must be non-null here. Controllers whose
     * permission level is neither "admin" nor "user" are left out of both sections.
     */
    private void displayContent(){
        logger.debug("displayContent()");

        // get list of system controllers and CU controllers
        ArrayList<MultiPartListItem> systemControllers = new ArrayList<>();
        ArrayList<MultiPartListItem> cuControllers = new ArrayList<>();

        for(Controller controller : controllers){
            // For example, levels "admin", "user" and "guest" put one controller in each section
            // and drop the third.
            if (controller.getPermissionLevel().equals("admin")){
                systemControllers.add(new MultiPartListItem(controller));

            }else if (controller.getPermissionLevel().equals("user")){
                cuControllers.add(new MultiPartListItem(controller));
            }
        }


        ControllerListAdapter controllerListAdapter = new ControllerListAdapter(getActivity(),
                getActivity().getString(R.string.text_admin_controllers_header), systemControllers,
                getActivity().getString(R.string.text_user_controllers_header), cuControllers, this);

        // set the controllers to recycler view
        devicesRecycler.setAdapter(controllerListAdapter);


        // set correct height of the recyclerView
        ViewGroup.LayoutParams params = devicesRecycler.getLayoutParams();
        int height = controllerListAdapter.getItemCount()
                * getActivity().getResources().getDimensionPixelSize(R.dimen.min_height_generic_list_item);

        // Total height is rows times item height plus one separator between each pair of rows; for
        // example 4 adapter items at 48 px with 1 px separators give 192 + 3 = 195 px.
        params.height = height + (controllerListAdapter.getItemCount() - 1)
                * getActivity().getResources().getDimensionPixelSize(R.dimen.size_separator);

    }

    private void loadCurrentUser() {
        dataStore.getCurrentUser();
    }

    private void loadControllers() {
        dataStore.loadControllers("eu.jaltador.heating.TAG_MANAGE_DEVICES_LOAD_CONTROLLERS");
    }

    private void removeController(Controller contr) {

        // Does nothing until getCurrentUserSuccess has set currentUser, and does nothing for
        // the demo user.
        if (contr != null && currentUser != null && !AppUtils.isDemoUser(currentUser)) {
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstanceWithRequestCode(
                    getString(R.string.title_removing_controller),
                    getString(R.string.text_please_wait),
                    false,
                    true,
                    5);

            // The tag must match the one passed to dismissDialog in
            // removeUserFromControllerSuccess and requestFailure.
            DialogUtils.showDialogFragmentWithTarget(getActivity(), progressDialog,
                    "eu.jaltador.heating.TAG_REMOVE_CONTROLLER_PROGRESS_DIALOG", this,
                    6);

            // Removes only the current user's access, identified by currentUser's id as a string,
            // from the controller's CID.
            dataStore.removeUserFromController(contr.getCID(), String.valueOf(currentUser.getId()));
        }
    }

    private void unpairController(Controller contr) {
        // Unlike removeController this has no currentUser or demo-user check, and contr must be
        // non-null because the log line already calls getCID on it.
        logger.debug("unpairController with cid: " + contr.getCID());

        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstanceWithRequestCode(
                getString(R.string.title_unpairing_controller),
                getString(R.string.text_please_wait),
                false,
                true,
                3);

        // The tag must match the one dismissed in onControllerUnpaired and requestFailure.
        DialogUtils.showDialogFragmentWithTarget(getActivity(), progressDialog, "eu.jaltador.heating.TAG_UNPAIR_CONTROLLER_PROGRESS_DIALOG",
                this,
                4);


        dataStore.unpair(contr.getCID(), contr.getId());

    }

    /**
     * Runs after a successful rename. It saves selectedController locally, reports the changed CID
     * to the calling activity, and ends the action mode.
     */
    @com.squareup.otto.Subscribe
    public void controllerUpdateSuccessful(ControllerUpdatedResponse resp){
        if(resp.getController() != null){
            dataStore.saveController(getActivity(), selectedController, "eu.jaltador.heating.TAG_MANAGE_DEVICES_SAVE_CONTROLLERS");

            Intent intent = new Intent();
            intent.putExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS", "eu.jaltador.heating.EXTRA_MANAGE_DEVICES_EDIT");
            intent.putExtra("eu.jaltador.heaitng.EXTRA_CONTROLLER_CHANGED_NAME_CID", selectedController.getCID());
            getActivity().setResult(3, intent);


            if(actionMode != null) {
                inActionMode = false;
                actionMode.finish();
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void getCurrentUserSuccess(GetCurrentUserResp resp){
        // Builds currentUser from the response fields, which unblocks removal and the
        // remove-or-unpair dialog.
        currentUser = new User(
                resp.getId(),
                resp.getEmail(),
                resp.getFirstname(),
                resp.getLastname());
    }

    @com.squareup.otto.Subscribe
    public void onControllerDeleted(String cid) {
        boolean found = false;
        int i = 0;
        while(!found && i < controllers.size()) {
            if (controllers.get(i).getCID().equals(cid)) {
                controllers.remove(i);
                found = true;
            }
            i++;
        }

        if (controllers != null && controllers.size() != 0) {
            // go back to plan activity
            Intent resultIntent = new Intent();
            resultIntent.putExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS", "eu.jaltador.heating.EXTRA_MANAGE_DEVICES_EDIT");
            getActivity().setResult(3, resultIntent);

            displayContent();
        } else {

            Intent resultIntent = new Intent();
            resultIntent.putExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS", "eu.jaltador.heating.EXTRA_MANAGE_ALL_DEVICES_DELETED");
            getActivity().setResult(3, resultIntent);

            getActivity().finish();
        }
    }

    @com.squareup.otto.Subscribe
    public void onControllerUnpairFailed(ErrorResp resp){
        // Requests the same tag also reach requestFailure, which dismisses the progress dialog and
        // shows the errors. An unpair failure therefore produces both that and this toast.
        if (resp != null && resp.getTag().equals("eu.jaltador.heating.TAG_UNPAIRING_FAILED")) {
            ThrottledToast.makeThrottled(
                    getActivity(),
                    getActivity().getResources().getString(R.string.text_unpair_failed),
                    Toast.LENGTH_LONG).show();
        }
    }



    @com.squareup.otto.Subscribe
    public void onControllerUnpaired(UnpairResp resp){
        logger.debug("oncontrollerUnpaired successful");
        // Only the success tag is handled. After the progress dialog is dismissed and the action
        // mode ended, the controller is deleted locally only if the response carries a CID.
        if (resp != null && resp.getTag().equals("eu.jaltador.heating.TAG_UNPAIRED_SUCCESSFULLY")) {
            DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_UNPAIR_CONTROLLER_PROGRESS_DIALOG");
            actionMode.finish();
            inActionMode = false;

            if (!TextUtils.isEmpty(resp.getDeletedControllerCid())) {
                dataStore.deleteController(resp.getDeletedControllerCid());
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onControllersLoaded(ControllerGroup contrGroup) {
        logger.debug("onControllersLoaded");

        // Unlike InviteUserFragment there is no tag check here, so any delivered ControllerGroup
        // replaces the list and redraws it.
        if (contrGroup != null) {

            // initialize controllers
            this.controllers = contrGroup.getControllers();

            // display content
            this.displayContent();
        }
    }

    @com.squareup.otto.Subscribe
    public void removeUserFromControllerSuccess(RemoveUserFromControllerResp resp){

        DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_REMOVE_CONTROLLER_PROGRESS_DIALOG");
        // The controller leaves the local database too, as an unpaired one does.
        dataStore.deleteController(selectedController.getCID());

        boolean found = false;
        int i = 0;
        while(!found && i < controllers.size()) {
            if (controllers.get(i).getCID().equals(selectedController.getCID())) {
                controllers.remove(i);
                found = true;
            }
            i++;
        }

        if (controllers != null && controllers.size() != 0) {
            // go back to plan activity
            Intent resultIntent = new Intent();
            resultIntent.putExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS", "eu.jaltador.heating.EXTRA_MANAGE_DEVICES_EDIT");
            getActivity().setResult(3, resultIntent);

            displayContent();
        } else {

            Intent resultIntent = new Intent();
            resultIntent.putExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS", "eu.jaltador.heating.EXTRA_MANAGE_ALL_DEVICES_DELETED");
            getActivity().setResult(3, resultIntent);

            getActivity().finish();
        }
    }

    @com.squareup.otto.Subscribe
    public void requestFailure(ErrorResp resp){
        logger.error("requestFailure");

        // Dispatches on the tag. A failed rename reloads controllers, which drops the name already
        // set locally, and ends the action mode; the other tags dismiss their own progress dialog
        // where one exists and show the errors.
        if (resp.getTag().equals("eu.jaltador.heating.TAG_UPDATING_CONTROLLER_AND_ZONES")) {
            loadControllers();

            if (actionMode != null) {
                actionMode.finish();
            }
            AppUtils.showErrors(getActivity(), resp.getErrors());
        } else if (resp.getTag().equals("eu.jaltador.heating.TAG_REMOVE_USER_FROM_CONTROLLER_REQUEST_FAILED")) {
            DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_REMOVE_CONTROLLER_PROGRESS_DIALOG");
            AppUtils.showErrors(getActivity(), resp.getErrors());
        } else if (resp.getTag().equals("eu.jaltador.heating.TAG_CREATE_ACCOUNT_FAILED")) {

            AppUtils.showErrors(getActivity(), resp.getErrors());
        } else if (resp.getTag().equals("eu.jaltador.heating.TAG_UNPAIRING_FAILED")) {
            DialogUtils.dismissDialog(getActivity(), "eu.jaltador.heating.TAG_UNPAIR_CONTROLLER_PROGRESS_DIALOG");

            AppUtils.showErrors(getActivity(), resp.getErrors());
        }

    }

    public static ManageDevicesFragment newInstance() {
        return new ManageDevicesFragment();
    }


    /**
     * Lives only while a controller is selected; its menu actions all work on selectedController.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // inflate context menu
            inActionMode = true;
            // Sets the flag so onSaveInstanceState() can save it and onCreateView() can restart the mode.
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);

            if (selectedController != null) {
                MenuItem deleteBtn = menu.findItem(R.id.menu_delete);
                // regular user can only edit name
                if (selectedController.getPermissionLevel().equalsIgnoreCase("user")) {
                    deleteBtn.setVisible(false);
                } else {
                    deleteBtn.setVisible(true);
                }
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            if (selectedController != null) {
                mode.setTitle(selectedController.getName());
            } else {
                inActionMode = false;
                mode.finish();
            }

            // Returns false because only the title changes here, not the menu.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Returned as the handled flag: true only when delete is pressed with a controller
            // selected; edit returns false.
            boolean editActive = false;

            if (item.getItemId() == R.id.menu_delete) {

                if (selectedController == null) {
                    mode.finish();
                    inActionMode = false;

                    Toast.makeText(getActivity(), getString(R.string.err_no_device_selected), Toast.LENGTH_SHORT).show();
                    dataStore.loadControllers("eu.jaltador.heating.TAG_MANAGE_DEVICES_LOAD_CONTROLLERS");

                } else {

                    // Only admin controllers open a dialog, and only for non-regular users once the
                    // current user has arrived. The request code 2 here must match the check in
                    // onMessageButtonPressed: positive removes the user, neutral unpairs.
                    switch (selectedController.getPermissionLevel()) {
                        case "admin":
                            // Show dialog where user chooses to whether completely unpair con. or remove user from CU
                            // only in case that the user is registered user
                            if (currentUser != null && !AppUtils.isDemoUser(currentUser)) {
                                MessageDialogFragment messageDialog = MessageDialogFragment.newInstance(
                                        getActivity().getString(R.string.title_remove_user_or_unpair),
                                        getActivity().getString(R.string.message_remove_user_or_unpair),
                                        getActivity().getString(R.string.btn_remove_user),
                                        getActivity().getString(R.string.btn_unpair),
                                        getActivity().getString(R.string.btn_cancel));

                                DialogUtils.showDialogFragmentWithTarget(getActivity(), messageDialog,
                                        "eu.jaltador.heating.TAG_REMOVE_OR_UNPAIR_CONTROLLER_DIALOG", ManageDevicesFragment.this,
                                        2);
                            }
                            break;
                    }
                    editActive = true;
                }
            } else if (item.getItemId() == R.id.menu_edit) {
                // The prompt is prefilled with the current name. The last argument to
                // showDialogFragmentWithTarget, 1, is the request code that onInputSubmitted
                // checks.
                InputDialog inputDialog = InputDialog.newInstance(
                        getActivity().getString(R.string.title_change_CU_name),
                        getActivity().getString(R.string.hint_controller_1),
                        getActivity().getString(R.string.btn_change),
                        1,
                        0,
                        selectedController.getName(), "");

                DialogUtils.showDialogFragmentWithTarget(getActivity(), inputDialog, "eu.jaltador.heating.TAG_CHANGE_CU_NAME",
                        ManageDevicesFragment.this, 1);
            }

            return editActive;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Any end of the mode clears the selection and rebuilds the adapter, so the next pick
            // in onControllerSelected starts a new mode.
            selectedController = null;
            inActionMode = false;
            ManageDevicesFragment.this.displayContent();
        }
    }
}
