/*
 * Collects first name, last name, email and a repeated password, validates them locally and asks
 * dataStore to register the user; results come back as Otto bus events handled by the @Subscribe
 * methods. A plain registration success opens an email-confirmation message dialog targeted at
 * this fragment, and pressing its first button (which 0, request code 0) finishes the host with
 * result code 30. A social-network registration stores the session token, its time and the email
 * in shared preferences, then saves the user under TAG_REGISTER_SAVE_USER; onUserSaved sees that
 * tag and finishes the host with RESULT_OK. Field text survives recreation through
 * onSaveInstanceState.
 */
package eu.jaltador.heating.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import eu.jaltador.heating.R;
import eu.jaltador.heating.activity.BaseActivity;
import eu.jaltador.heating.data.User;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.SocialNetworkRegisterResp;
import eu.jaltador.heating.data.response.UserRegisteredResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.InputValidator;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.ThrottledToast;

/**
 * Register fragment
 */
public class RegisterFragment extends BaseFragment implements MessageDialogFragment.MessageDialogListener {

    /**
     * Argument key for the email pre-filled on first creation; the STATE_ keys below hold each
     * field's text across recreation.
     */
    private static final String ARG_EMAIL = "eu.jaltador.heating.ARG_EMAIL";
    private static final String STATE_FIRST_NAME = "eu.jaltador.heating.STATE_FIRST_NAME";
    private static final String STATE_LAST_NAME = "eu.jaltador.heating.STATE_LAST_NAME";
    private static final String STATE_EMAIL = "eu.jaltador.heating.STATE_EMAIL";
    private static final String STATE_PASSWORD = "eu.jaltador.heating.STATE_PASSWORD";
    private static final String STATE_PASSWORD_REPEAT = "eu.jaltador.heating.STATE_PASSWORD_REPEAT";

    /**
     * Tags passed with requests and compared against the tag carried by the returned event, so
     * each handler reacts only to its own request.
     */
    private static final String TAG_REGISTER_GOOGLE = "eu.jaltador.heating.TAG_REGISTER_GOOGLE";
    private static final String TAG_REGISTER_FB = "eu.jaltador.heating.TAG_REGISTER_FB";
    private static final String TAG_EMAIL_VERIFICATION_DIALOG = "eu.jaltador.heating.TAG_EMAIL_VERIFICATION_DIALOG";
    private static final String TAG_SIGN_IN_PROGRESS_DIALOG = "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG";
    private static final String TAG_REGISTER_SAVE_USER = "eu.jaltador.heating.TAG_REGISTER_SAVE_USER";
    private static final String TAG_USER_AUTHENTICATION_FAILED = "eu.jaltador.heating.TAG_USER_AUTHENTICATION_FAILED";
    private static final String TAG_SOCIAL_NETWORK_REGISTER_REQUEST_FAILED = "eu.jaltador.heating.TAG_SOCIAL_NETWORK_REGISTER_REQUEST_FAILED";

    /**
     * Set by onUserSaved from every saved-user event, whatever its tag.
     */
    private User user;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText repeatPasswordEdit;
    private Button registerButton;
    private View googleLoginButton;
    private View facebookLoginButton;

    /**
     * initEmail may be null or empty, in which case onCreateView leaves the email field blank.
     */
    public static RegisterFragment newInstance(String initEmail) {
        RegisterFragment rf = new RegisterFragment();

        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, initEmail);
        rf.setArguments(args);
        return rf;
    }

    /**
     * Dismiss progress dialog
     */
    private void dismissProgress() {
        // Dismisses by tag, so it only affects a dialog shown under TAG_SIGN_IN_PROGRESS_DIALOG.
        logger.debug("dismissProgress");
        DialogUtils.dismissDialog(getActivity(), TAG_SIGN_IN_PROGRESS_DIALOG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View registerView = inflater.inflate(R.layout.fragment_register, null);
        firstNameEdit = (EditText) registerView.findViewById(R.id.edit_text_first_name);
        lastNameEdit = (EditText) registerView.findViewById(R.id.edit_text_last_name);
        emailEdit = (EditText) registerView.findViewById(R.id.edit_text_email);
        passwordEdit = (EditText) registerView.findViewById(R.id.edit_text_password);
        repeatPasswordEdit = (EditText) registerView.findViewById(R.id.edit_text_repeat_password);
        registerButton = (Button) registerView.findViewById(R.id.button_register);
        facebookLoginButton = registerView.findViewById(R.id.button_login_fb);
        googleLoginButton = registerView.findViewById(R.id.button_login_google);

        // Saved state wins over arguments: after recreation the email field shows what the user
        // typed, not the initial argument.
        if (savedInstanceState != null) {
            firstNameEdit.setText(savedInstanceState.getString(STATE_FIRST_NAME));
            lastNameEdit.setText(savedInstanceState.getString(STATE_LAST_NAME));
            emailEdit.setText(savedInstanceState.getString(STATE_EMAIL));
            passwordEdit.setText(savedInstanceState.getString(STATE_PASSWORD));
            repeatPasswordEdit.setText(savedInstanceState.getString(STATE_PASSWORD_REPEAT));
        } else {
            // Arguments are only consulted on first creation and only when the email is non-empty.
            if (!TextUtils.isEmpty(getArguments().getString(ARG_EMAIL))) {
                emailEdit.setText(getArguments().getString(ARG_EMAIL));
            }
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });

        // Both social buttons cast the host to BaseActivity. Hosting this fragment in any other
        // activity throws ClassCastException on click.
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).loginWithFacebook(dataStore, TAG_REGISTER_FB);
            }
        });

        googleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).beginSignIn(TAG_REGISTER_GOOGLE);
            }
        });

        return registerView;
    }

    /**
     * Attempts to register
     */
    public void attemptRegister() {
        // check if all fields are properly filled
        String email = emailEdit.getText().toString();
        // All five values are read before checking so the error chain and the final gate below
        // test the same snapshot.
        String password = passwordEdit.getText().toString();
        String repeatPassword = repeatPasswordEdit.getText().toString();
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();

            // The else-if chain marks only the first failing field per attempt, in this order:
            // names, email, both passwords, password validity, match, then email format. For
            // example an invalid password that also mismatches shows only the validity error until
            // it is corrected.
            if (isFieldEmpty(firstName)) {
                firstNameEdit.setError(getActivity().getString(R.string.err_first_name_field_empty));
            } else if (isFieldEmpty(lastName)) {
                lastNameEdit.setError(getActivity().getString(R.string.err_last_name_field_empty));
            } else if (isFieldEmpty(email)) {
                emailEdit.setError(getActivity().getString(R.string.err_email_field_empty));
            } else if (isFieldEmpty(password)) {
                passwordEdit.setError(getActivity().getString(R.string.err_password_field_empty));
            } else if (isFieldEmpty(repeatPassword)) {
                repeatPasswordEdit.setError(getActivity().getString(R.string.err_password_repeat_field_empty));
            } else if (!InputValidator.isValidPassword(password)) {
                passwordEdit.setError(getActivity().getString(R.string.err_password_not_valid));
            } else if (!password.equals(repeatPassword)) {
                repeatPasswordEdit.setError(getActivity().getString(R.string.err_passwords_dont_match));
            } else if (!InputValidator.isValidEmail(email)) {
                emailEdit.setError(getActivity().getString(R.string.err_email_is_not_valid));
            }

        // if all input is valid attempt to create a new account
        if (!isFieldEmpty(firstName) && !isFieldEmpty(lastName)
                && InputValidator.isValidPassword(password) && password.equals(repeatPassword)
                && InputValidator.isValidEmail(email)) {
            // The role is always sent as null from this screen.
            String registerRole = null;
            // Runs only when the gate above passes; no progress dialog is shown here, and the
            // reply arrives later as registerSuccessful or registerFailed.
            dataStore.registerUser(email, password, repeatPassword, firstName, lastName, true,
                    registerRole);
        }
    }

    @Override
    public void onMessageButtonPressed(int requestCode, int which) {
        // Request code 0 is the one registerSuccessful uses for the email-confirmation dialog;
        // which 0 is its first button, and any other button or code does nothing.
        if (requestCode == 0) {
            if (which == 0) {

                getActivity().setResult(30);
                getActivity().finish();

            }
        }
    }

    @Override
    public void onMessageCanceled(int requestCode) {
        logger.debug("onMessageDialogFragmentCanceled");
    }

    /**
     * Is edit text field empty
     *
     * @param text edit text to check
     * @return true if field is empty
     */
    public boolean isFieldEmpty(String text) {
        // Treats both null and zero-length text as empty.
        return TextUtils.isEmpty(text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All five fields are saved, including both password texts, so onCreateView can restore
        // them as typed.
        outState.putString(STATE_FIRST_NAME, firstNameEdit.getText().toString());
        outState.putString(STATE_LAST_NAME, lastNameEdit.getText().toString());
        outState.putString(STATE_EMAIL, emailEdit.getText().toString());
        outState.putString(STATE_PASSWORD, passwordEdit.getText().toString());
        outState.putString(STATE_PASSWORD_REPEAT, repeatPasswordEdit.getText().toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * User saved event
     *
     * @param savedUser User saved on event bus
     */
    @Subscribe
    public void onUserSaved(User savedUser) {
        logger.debug("user saved");
        // The field is overwritten for any saved user, but only a save tagged
        // TAG_REGISTER_SAVE_USER (from the social flow) ends the activity.
        user = savedUser;
        if (savedUser.getTag().equals(TAG_REGISTER_SAVE_USER)) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Register new user successful event
     *
     * @param resp registered user response
     */
    @Subscribe
    public void registerSuccessful(UserRegisteredResp resp) {
        // The dialog uses this fragment as target with request code 0, which is how its button
        // press reaches onMessageButtonPressed.
        String title = getActivity().getString(R.string.title_email_confirmation);
        String message = getActivity().getString(R.string.message_email_confirmation);
        String positive = getActivity().getString(R.string.btn_ok);
        String negative = getActivity().getString(R.string.btn_cancel);
        MessageDialogFragment mdf = MessageDialogFragment.newInstance(title, message, positive,
                negative, null);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), mdf, TAG_EMAIL_VERIFICATION_DIALOG, this, 0);
    }

    /**
     * Register with social network event
     *
     * @param resp Response from backend upon social network registration
     */
    @Subscribe
    public void registerWithSocialNetworkSuccess(SocialNetworkRegisterResp resp) {
        // A null or empty token ends the flow silently, leaving the screen open.
        if (resp.getToken() != null && !TextUtils.isEmpty(resp.getToken())) {
            // everything ok, finish
            SharedPrefsHelper.setSessionToken(getActivity(), resp.getToken());
            // The validation time is the current wall-clock time in milliseconds, recorded
            // alongside the new token.
            SharedPrefsHelper.setTokenValidationTime(getActivity(), System.currentTimeMillis());
            SharedPrefsHelper.setUserEmail(getActivity(), resp.getUser().getEmail());
            // Saving under TAG_REGISTER_SAVE_USER makes onUserSaved finish the activity with
            // RESULT_OK once the save completes.
            dataStore.updateUser(getActivity(), resp.getUser(), TAG_REGISTER_SAVE_USER);
        }
    }

    /**
     * Failed registering new user event
     *
     * @param resp error info
     */
    @Subscribe
    public void registerFailed(ErrorResp resp) {
        // The progress dialog is dismissed for every error event, even those whose tag matches
        // neither branch below.
        dismissProgress();
        if (resp.getTag().equals(TAG_USER_AUTHENTICATION_FAILED) && !AppUtils.isListEmpty(resp.getErrors())) {
            // Only the first message is shown; a failure with no errors (no server) shows nothing.
            ThrottledToast.makeText(getActivity(),
                    resp.getErrors().get(0).getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        // Social-network failures with errors also release the Google client held by the host,
        // which must be a BaseActivity for the cast to succeed.
        if (resp.getTag().equals(TAG_SOCIAL_NETWORK_REGISTER_REQUEST_FAILED)) {
            if (!AppUtils.isListEmpty(resp.getErrors())) {
                ((BaseActivity) getActivity()).releaseGoogleClient();
                ThrottledToast.makeText(getActivity(),
                        resp.getErrors().get(0).getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
