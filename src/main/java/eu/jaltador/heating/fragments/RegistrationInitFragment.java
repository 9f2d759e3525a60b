/*
 * Lets a signed-in user choose between registering a controller, joining an existing account with
 * an invitation code, or logging out. Controller registration runs RegisterControllerActivity for
 * a result and finishes the host when it returns RESULT_OK. Joining goes input dialog,
 * onInputSubmitted (request plus progress dialog), onJoinAccountSuccess (controller saved locally
 * with id -1), then onControllerSaved, which closes the progress dialog, starts MainActivity with
 * the controller and finishes; a join failure instead closes the progress dialog and shows the
 * errors. The current user is loaded from the database on first creation and carried across
 * recreation as a serializable state value.
 */
package eu.jaltador.heating.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import eu.jaltador.heating.R;
import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.activity.RegisterControllerActivity;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.User;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetCurrentUserResp;
import eu.jaltador.heating.data.response.JoinAccountResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.util.ArrayList;

/**
 * Fragment offering to register a controller or to join an account with an invitation code
 */
public class RegistrationInitFragment extends BaseFragment implements SingleChoiceDialogFragment.ChoiceListener, InputDialog.InputListener {

    /**
     * Request codes route results back: 2 for the controller-registration activity, 3 for the
     * invitation-code input, 4 attached to the join progress dialog.
     */
    private static final int REQ_CODE_REGISTER_CONTROLLER = 2;
    private static final int REQ_CODE_INPUT_ACCOUNT_DIALOG = 3;
    private static final int REQ_CODE_JOIN_ACCOUNT_PROGRESS_DIALOG = 4;

    private static final String ARG_SHOW_LOGOUT_BUTTON = "eu.jaltador.heating.ARG_SHOW_LOGOUT_BUTTON";
    private static final String ARG_CONTROLLERS = "eu.jaltador.heating.ARG_CONTROLLERS";
    private static final String STATE_USER = "eu.jaltador.heating.STATE_USER";

    private static final String TAG_INPUT_USE_INVITATION_CODE = "eu.jaltador.heating.TAG_INPUT_USE_INVITATION_CODE";
    private static final String TAG_REGISTRATION_USER_LOADED = "eu.jaltador.heating.TAG_REGISTRATION_USER_LOADED";
    private static final String TAG_REGISTER_INIT_SAVE_USER = "eu.jaltador.heating.TAG_REGISTER_INIT_SAVE_USER";
    private static final String TAG_PROGRESS_JOIN = "eu.jaltador.heating.TAG_PROGRESS_JOIN";
    private static final String TAG_DELETE_USER_FROM_DB_ON_LOGOUT = "eu.jaltador.heating.TAG_DELETE_USER_FROM_DB_ON_LOGOUT";
    private static final String TAG_JOIN_ACCOUNT = "eu.jaltador.heating.TAG_JOIN_ACCOUNT";
    private static final String TAG_SAVE_JOINED_CONTROLLERS = "eu.jaltador.heating.TAG_SAVE_JOINED_CONTROLLERS";
    private static final String TAG_CREATE_ACCOUNT_FAILED = "eu.jaltador.heating.TAG_CREATE_ACCOUNT_FAILED";
    private static final String TAG_JOIN_ACCOUNT_FAILED = "eu.jaltador.heating.TAG_JOIN_ACCOUNT_FAILED";

    /**
     * Filled either by onUserLoaded after the load started in onCreateView, or from saved state
     * after recreation.
     */
    private User user;

    public static RegistrationInitFragment newInstance(boolean showLogoutButton) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_LOGOUT_BUTTON, showLogoutButton);

        RegistrationInitFragment rif = new RegistrationInitFragment();
        rif.setArguments(args);

        return rif;
    }

    /**
     * Start joining member account by user entering an activation code
     */
    private void startJoiningAccount() {
        logger.debug("startJoiningAccount");

        // The input starts empty and uses plain text input; the validation type value is handed to
        // InputDialog unchanged.
        String title = getString(R.string.text_title_enter_invitation_code);
        String hint = getString(R.string.text_invitation_code);
        String positive = getString(R.string.btn_ok);
        String description = getString(R.string.text_enter_invitation_code_description);
        String inputText = "";
        int inputType = InputType.TYPE_CLASS_TEXT;
        int validationType = 2;

        InputDialog idf = InputDialog.newInstance(title, hint, positive,
                inputType, validationType, inputText, description);
        // Targeting this fragment with request code 3 is what routes the submitted code to
        // onInputSubmitted.
        DialogUtils.showDialogFragmentWithTarget(getActivity(), idf, TAG_INPUT_USE_INVITATION_CODE,
                this, REQ_CODE_INPUT_ACCOUNT_DIALOG);
    }

    private void startRegisterController() {
        startActivityForResult(new Intent(getActivity(), RegisterControllerActivity.class),
                REQ_CODE_REGISTER_CONTROLLER);
    }

    /**
     * Logout the user by deleting them from the database
     */
    private void logout() {
        // The user to delete is identified by the email stored in shared preferences; the tag lets
        // the result be told apart on the bus.
        dataStore.deleteUser(getActivity(), SharedPrefsHelper.getUserEmail(getActivity()),
                TAG_DELETE_USER_FROM_DB_ON_LOGOUT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_init_fragment_layout, null);

        FontManager.getInstance(getActivity()).applyFont(view);

        // The database load happens only on first creation; after recreation the user comes from
        // saved state instead, avoiding a second load.
        if (savedInstanceState == null) {
            dataStore.loadUser(getActivity(), SharedPrefsHelper.getUserEmail(getActivity()), TAG_REGISTRATION_USER_LOADED);
        } else {
            user = (User) savedInstanceState.getSerializable(STATE_USER);
        }

        Button registrationInitButton = (Button) view.findViewById(R.id.button_registration_init_wifi);
        Button useInvitationCodeButton = (Button) view.findViewById(R.id.button_use_invitation_code);
        Button logoutButton = (Button) view.findViewById(R.id.button_logout);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        registrationInitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegisterController();
            }
        });

        useInvitationCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJoiningAccount();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful registration closes the host; a cancelled one returns to this screen.
        if (requestCode == REQ_CODE_REGISTER_CONTROLLER && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public void onInputSubmitted(int requestCode, String input) {
        logger.debug("onInputDialogFragmentDone");

        // Only request code 3 is handled; other codes are ignored.
        switch (requestCode) {
            case REQ_CODE_INPUT_ACCOUNT_DIALOG:
                // The request is sent before the progress dialog is shown; the dialog stays up
                // until onControllerSaved or a join failure dismisses it by TAG_PROGRESS_JOIN.
                dataStore.joinAccount(getActivity(), input,
                        TAG_JOIN_ACCOUNT);
                // This overload makes the dialog cancellable without keeping the screen on.
                ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(getActivity().getResources()
                                .getString(R.string.text_joining_account),
                        getActivity().getResources().getString(R.string.text_please_wait));
                // The target is null, so ProgressDialogFragment.getCallback falls back to the host
                // activity if it implements DialogCallback.
                DialogUtils.showDialogFragmentWithTarget(getActivity(), progressDialogFragment, TAG_PROGRESS_JOIN, null, REQ_CODE_JOIN_ACCOUNT_PROGRESS_DIALOG);
                break;
        }
    }


    @Override
    public void onChoiceSelected(int requestCode, int which) {
        logger.debug("onSingleChoicePicked");

        // Request code 1 starts controller registration whichever item was chosen.
        switch (requestCode) {
            case 1:
                startRegisterController();
                break;
        }
    }

    @Override
    public void onInputCancelled(int requestCode) {
        logger.debug("onInputDialogFragmentCanceled");
    }

    @Override
    public void onChoiceCancelled(int requestCode) {
        logger.debug("onSingleChoiceCancelled");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The user may still be null here if the load has not returned yet, and is restored as
        // null in that case.
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_USER, user);
    }

    /**
     * Get current user successful event
     *
     * @param resp user details info
     */
    @Subscribe
    public void getCurrentUserSuccessful(GetCurrentUserResp resp) {
        // Builds a local User from the response's id, email and names and saves it under
        // TAG_REGISTER_INIT_SAVE_USER.
        User user = new User(resp.getId(),resp.getEmail(), resp.getFirstname(), resp.getLastname());
        dataStore.updateUser(getActivity(), user, TAG_REGISTER_INIT_SAVE_USER);
    }

    /**
     * Controller saved event
     *
     * @param controller controller saved on event bus
     */
    @Subscribe
    public void onControllerSaved(Controller controller) {
        if (controller != null) {
            // Only controllers saved by the join flow trigger navigation; other saved-controller
            // events pass through.
            if (controller.getTag().equals(TAG_SAVE_JOINED_CONTROLLERS)) {
                logger.debug("onControllerSaved");
                // MainActivity receives a one-element list under this class's ARG_CONTROLLERS key.
                ArrayList<Controller> controllerArrayList = new ArrayList<>();
                controllerArrayList.add(controller);
                DialogUtils.dismissDialog(getActivity(), TAG_PROGRESS_JOIN);
                Intent i = new Intent(getActivity(), MainActivity.class);
                i.putExtra(ARG_CONTROLLERS, controllerArrayList);
                // The progress dialog is dismissed before MainActivity starts and this activity
                // finishes.
                getActivity().startActivity(i);
                getActivity().finish();
            }
        }
    }

    /**
     * Join account success event
     *
     * @param resp controller which account the user has joined
     */
    @Subscribe
    public void onJoinAccountSuccess(JoinAccountResp resp) {
        logger.debug("onJoinAccountSuccess");
        if (resp != null) {
            // Only the response to this fragment's own join request is saved; its local save
            // result comes back as onControllerSaved.
            if (resp.getTag().equals(TAG_JOIN_ACCOUNT)) {
                Controller controller = resp.getController();
                controller.setId(-1L);//set controller's ID to -1
                dataStore.saveController(getActivity(), controller,
                        TAG_SAVE_JOINED_CONTROLLERS);
            }
        }
    }

    /**
     * User loaded event
     *
     * @param loadedUser user loaded on event bus
     */
    @Subscribe
    public void onUserLoaded(User loadedUser) {
        // Users loaded for other tags are ignored, so only the load started in onCreateView fills
        // the field.
        if (loadedUser.getTag().equals(TAG_REGISTRATION_USER_LOADED)) {
            logger.debug("onUserLoaded " + loadedUser.getEmail());
            user = loadedUser;
        }
    }

    /**
     * Request failure event
     *
     * @param resp error info
     */
    @Subscribe
    public void requestFailure(ErrorResp resp) {
        logger.debug("Request failed");

        if (resp != null) {
            if (resp.getTag().equals(TAG_CREATE_ACCOUNT_FAILED)) {
                // A failure tagged TAG_CREATE_ACCOUNT_FAILED only shows a toast; the progress
                // dialog is left alone.
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.text_getting_current_user_failed), Toast.LENGTH_LONG).show();
            }
        }
        if (resp != null) {
            if (!TextUtils.isEmpty(resp.getTag())) {
                // A join failure closes the progress dialog from onInputSubmitted and shows the
                // returned errors; failures with other tags are only logged.
                if (resp.getTag().equals(TAG_JOIN_ACCOUNT_FAILED)) {
                    DialogUtils.dismissDialog(getActivity(), TAG_PROGRESS_JOIN);
                    AppUtils.showErrors(getActivity(), resp.getErrors());
                }
            }
        }
    }
}
