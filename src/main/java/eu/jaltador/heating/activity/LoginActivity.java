/*
 * Signs a user in by email and password, with a fixed demo account, or through Google or Facebook,
 * then opens either the main screen or the controller pairing flow. Button clicks start requests
 * through the shared dispatcher. Replies come back as bus events to the @Subscribe methods, which
 * chain the steps: authenticate, save the user, fetch or load the controllers, sync them, then
 * navigate. Each reply is matched to this flow by the tag string passed with its request. Dialogs
 * report back through the request codes handled in the listener callbacks, and the controllers
 * list carries state between the steps and into the next screen.
 */
package eu.jaltador.heating.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.User;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.ForgotPasswordResponse;
import eu.jaltador.heating.data.response.GetControllersResp;
import eu.jaltador.heating.data.response.SocialNetworkLoginResp;
import eu.jaltador.heating.data.response.UnregisterPushTokenResp;
import eu.jaltador.heating.data.response.UserAuthenticatedResponse;
import eu.jaltador.heating.fragments.InputDialog;
import eu.jaltador.heating.fragments.MessageDialogFragment;
import eu.jaltador.heating.fragments.ProgressDialogFragment;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.InputValidator;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.ThrottledToast;
import eu.jaltador.heating.util.model.ControllerGroup;

import java.util.ArrayList;

/**
 * Implements both dialog listener interfaces so that dialogs shown with this activity as their
 * target can report the request code and the button used.
 */
public class LoginActivity extends BaseActivity implements InputDialog.InputListener, MessageDialogFragment.MessageDialogListener {

    private EditText emailField;
    private EditText passwordField;

    /**
     * Hold the last values read from the fields by attemptLogin or onSaveInstanceState.
     */
    private String email;
    private String password;

    /**
     * Set from the authentication reply in userAuthenticated, then again when the saved-user event
     * arrives in onUserSaved.
     */
    private User user;
    /**
     * Replaced by each controller reply and passed to MainActivity as an extra. It is also written
     * to the instance state, so a recreated activity keeps the list it already had.
     */
    private ArrayList<Controller> controllers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_fragment_layout);

        View viewContent = findViewById(android.R.id.content);

        LinearLayout containerLogin = (LinearLayout) findViewById(R.id.container_sign_in);
        LinearLayout containerLiveDemo = (LinearLayout) findViewById(R.id.container_live_demo);

        emailField = (EditText) findViewById(R.id.edit_text_username);
        passwordField = (EditText) findViewById(R.id.edit_text_password);

        // After recreation, the typed email and password come back from the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            emailField.setText(savedInstanceState.getString("eu.jaltador.heating.STATE_EMAIL"));
            passwordField.setText(savedInstanceState.getString("eu.jaltador.heating.STATE_PWD"));
        }

        // Only on a fresh start, the last signed-in email is prefilled. An email that matches the
        // demo account is skipped, so the field stays empty after a demo session.
        if (savedInstanceState == null) {
            if (!TextUtils.isEmpty(SharedPrefsHelper.getUserEmail(this)) && !SharedPrefsHelper.getUserEmail(this).equalsIgnoreCase(AppConfig.demoEmail)) {
                emailField.setText(SharedPrefsHelper.getUserEmail(this));
            }
        }

        // The cast relies on onSaveInstanceState having stored an ArrayList under this key. A
        // fresh start begins with an empty list.
        this.controllers = savedInstanceState != null ? (ArrayList<Controller>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLERS") : new ArrayList<Controller>();

        Button loginButton = (Button) findViewById(R.id.button_login);
        Button liveDemoButton = (Button) findViewById(R.id.button_demo);
        Button demoLiveButton = (Button) findViewById(R.id.btn_demo_live);

        final TextView signUpText = (TextView) findViewById(R.id.text_sign_up);
        TextView forgotPwdText = (TextView) findViewById(R.id.text_forgot_password);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        liveDemoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDemoSession();
            }
        });
        // A successful social sign-in is handled as a SocialNetworkLoginResp event by
        // loginWithSocialNetworkSuccess.
        findViewById(R.id.button_login_google)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        beginSignIn("eu.airptarol.heating.TAG_SIGN_IN_GOOGLE");
                    }
                });
        findViewById(R.id.button_login_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook(dispatcher, "eu.jaltador.heating.TAG_SIGN_IN_FACEBOOK");
            }
        });
        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openRegistration();
            }
        });
        forgotPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailInputDialog();
            }
        });
        if (viewContent != null) {
            FontManager.getInstance(this).applyFont(viewContent);
        }
        // On every creation the login form is shown and the live demo container is hidden.
        containerLogin.setVisibility(View.VISIBLE);
        containerLiveDemo.setVisibility(View.GONE);

    }

    /**
     * Passes the typed email on as an extra when there is one. Request code 6 is the code that
     * onActivityResult checks in order to continue after registration.
     */
    private void openRegistration() {
        Intent intent = new Intent(this, RegisterActivity.class);

        if (emailField != null && !TextUtils.isEmpty(emailField.getText().toString())) {
            intent.putExtra("eu.jaltador.heating.EXTRA_EMAIL", emailField.getText().toString());
        }

        startActivityForResult(intent, 6);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Only a return from registration (code 6) with RESULT_OK continues. The Google client is
        // released first if one exists, and then the user goes straight to pairing without signing
        // in here.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            if (getApiClient() != null) {
                releaseGoogleClient();
            }
            startPairingFlow();
        }
    }

    private void attemptLogin() {
        email = emailField.getText().toString();
        password = passwordField.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.text_err_email_empty));
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.text_err_password_empty));
        } else if (!InputValidator.isValidEmail(email) || InputValidator.isInvalidPassword(password)) {
            ThrottledToast.makeThrottled(this, getResources().getString(R.string.text_incorrect_email_or_password), Toast.LENGTH_LONG).show();
        } else {
            if (AppUtils.isNetworkConnected(getApplicationContext())) {
                DialogUtils.showDialogFragmentWithTarget(this, ProgressDialogFragment.newInstanceWithRequestCode(getString(R.string.title_signing_in), getString(R.string.text_please_wait), false, true, 4), "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG", null, 5);
                // The outcome arrives as a UserAuthenticatedResponse in userAuthenticated or as an
                // ErrorResp in requestFailed.
                dispatcher.authenticateUser(email, password);
            } else {
                ThrottledToast.makeThrottled(this, getResources().getString(R.string.text_please_check_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Follows the same path as attemptLogin, but with the demo credentials from AppConfig and no
     * field checks. The same subscribers handle the reply, so a demo session also ends in the main
     * screen or in pairing.
     */
    private void startDemoSession() {
        log.debug("startDemoSession");

        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            DialogUtils.showDialogFragmentWithTarget(this, ProgressDialogFragment.newInstanceWithRequestCode(getString(R.string.title_signing_in), getString(R.string.text_please_wait), false, true, 4), "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG", null, 5);
            dispatcher.authenticateUser(AppConfig.demoEmail, AppConfig.demoPassword);
        } else {
            ThrottledToast.makeThrottled(this, getResources().getString(R.string.text_please_check_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefilled with whatever is in the email field. Target request code 2 routes the submitted
     * address to onInputSubmitted.
     */
    private void showEmailInputDialog() {
        log.debug("showEmailInputDialog");
        InputDialog dialog = InputDialog.newInstance(getString(R.string.text_enter_email),
                getString(R.string.text_hint_email),
                getResources().getString(R.string.btn_ok), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                3, emailField.getText().toString(), "");

        DialogUtils.showDialogFragmentWithTarget(this, dialog, "eu.jaltador.heating.TAG_SEND_NEW_PASSWORD_DIALOG", null, 2);
    }

    /**
     * Shown when the first authentication error has code 2019. Request code 1 makes
     * onMessageButtonPressed treat button 0 as Retry and any other button as Forgot.
     */
    private void showForgotPasswordDialog() {
        log.debug("showForgotPasswordDialog");
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(getResources().getString(R.string.text_title_login_failed),
                getResources().getString(R.string.text_username_password_wrong), getResources().getString(R.string.btn_retry),
                getResources().getString(R.string.btn_forgot), null);
        DialogUtils.showDialogFragmentWithTarget(this, dialog, "eu.jaltador.heating.TAG_FORGOT_PASSWORD_DIALOG", null, 1);
    }

    /**
     * Shown when the first authentication error has code 2026. Request code 3 maps button 0 to
     * registration and any other button to dismissing this dialog.
     */
    private void showUserNotRegisteredDialog() {
        log.debug("showUserNotRegisteredDialog()");


        MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.text_title_user_not_registered),
                getString(R.string.text_user_not_registered), getResources().getString(R.string.btn_register),
                getResources().getString(R.string.btn_cancel), null);
        DialogUtils.showDialogFragmentWithTarget(this, dialog, "eu.jaltador.heating.TAG_USER_NOT_REGISTERED_DIALOG", null, 3);
    }

    @Override
    public void onInputSubmitted(int requestCode, String email) {
        log.debug("onInputDialogFragmentDone");
        switch (requestCode) {
            case 2:
                log.debug("send new password to email: " + email);
                dispatcher.forgotPassword(email);
                break;
        }
    }

    @Override
    public void onInputCancelled(int requestCode) {
        log.debug("onInputDialogFragmentCanceled");
    }

    @Override
    public void onMessageButtonPressed(int requestCode, int dialogButtonId) {
        log.debug("onMessageDialogFragmentButtonPressed");

        switch (requestCode) {
            case 1:
                if (dialogButtonId == 0) {
                    log.debug("Retry");
                    // Retry rereads both fields, so any corrections the user made are picked up.
                    attemptLogin();
                } else {
                    log.debug("Forgot");
                    showEmailInputDialog();
                }
                break;

            case 3:
                if (dialogButtonId == 0) {
                    log.debug("start registration activity");
                    openRegistration();
                } else {
                    log.debug("cancel");
                    // Dismisses only if the dialog is still attached under its tag.
                    if (DialogUtils.hasDialogFragment(this, "eu.jaltador.heating.TAG_USER_NOT_REGISTERED_DIALOG")) {
                        DialogUtils.dismissDialog(this, "eu.jaltador.heating.TAG_USER_NOT_REGISTERED_DIALOG");
                    }
                }
                break;
        }
    }

    @Override
    public void onMessageCanceled(int requestCode) {
        log.debug("onMessageDialogFragmentCanceled");
    }

    /**
     * Finishing removes the login screen from the back stack, so Back from pairing does not return
     * here.
     */
    private void startPairingFlow() {
        log.debug("startPairingFlow");

        startActivity(new Intent(this, RegisterControllerInitActivity.class));
        finish();
    }

    /**
     * The controllers field must already hold the list before this runs, because the list is
     * handed over as an intent extra.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("eu.jaltador.heating.ARG_CONTROLLERS", controllers);
        startActivity(intent);
        finish();
    }

    private void dismissProgress() {
        log.debug("dismissProgress");
        DialogUtils.dismissDialog(this, "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG");
    }

    /**
     * Empty fields are saved as "" instead of being skipped. The controllers list is saved so that
     * onCreate can restore it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        email = TextUtils.isEmpty(emailField.getText().toString()) ? "" : emailField.getText().toString();
        password = TextUtils.isEmpty(passwordField.getText().toString()) ? "" : passwordField.getText().toString();

        outState.putSerializable("eu.jaltador.heating.STATE_EMAIL", email);
        outState.putSerializable("eu.jaltador.heating.STATE_PWD", password);
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLERS", controllers);
    }

    @Subscribe
    public void userAuthenticated(UserAuthenticatedResponse response) {
        log.debug("userAuthenticated");

        if (response != null) {
            log.debug(response);
            SharedPrefsHelper.setSessionToken(this, response.getToken());
            SharedPrefsHelper.setTokenValidationTime(this, System.currentTimeMillis());
            SharedPrefsHelper.setUserEmail(this, response.getUser().getEmail());

            user = response.getUser();
            dispatcher.updateUser(getApplicationContext(), response.getUser(), "eu.jaltador.heating.TAG_LOGIN_USER_SAVED");
        }
    }

    @Subscribe
    public void loginWithSocialNetworkSuccess(SocialNetworkLoginResp socialNetworkLoginResp) {
        if (socialNetworkLoginResp.getToken() != null && !TextUtils.isEmpty(socialNetworkLoginResp.getToken())) {
            SharedPrefsHelper.setSessionToken(this, socialNetworkLoginResp.getToken());
            SharedPrefsHelper.setTokenValidationTime(this, System.currentTimeMillis());
            SharedPrefsHelper.setUserEmail(this, socialNetworkLoginResp.getUser().getEmail());

            releaseGoogleClient();

            dispatcher.updateUser(this, socialNetworkLoginResp.getUser(), "eu.jaltador.heating.TAG_LOGIN_USER_SAVED");
        }
    }

    @Subscribe
    public void requestFailed(final ErrorResp errorResponse) {
        log.debug("requestFailed");
        dismissProgress();
        switch (errorResponse.getTag()) {
            case "eu.jaltador.heating.TAG_USER_AUTHENTICATION_FAILED":
                if (errorResponse.getErrors() != null) {
                    if (errorResponse.getErrors().get(0).getCode() == 2019) {
                        showForgotPasswordDialog();
                    } else if (errorResponse.getErrors().get(0).getCode() == 2026) {
                        showUserNotRegisteredDialog();
                    } else {
                        AppUtils.showErrors(this, errorResponse.getErrors());
                    }
                }
                break;

            case "eu.jaltador.heating.TAG_UNREGISTER_PUSH_TOKEN_FAILED":
                // A failed push token unregistration still clears the locally stored GCM
                // registration.
                SharedPrefsHelper.clearGcmRegistration(this);
                break;

            case "eu.jaltador.heating.TAG_FORGOT_PASSWORD_FAILED":
                AppUtils.showErrors(this, errorResponse.getErrors());
                break;

            case "eu.jaltador.heating.TAG_GET_CONTROLLERS_FAILED":
                log.debug("GetControllers failed");
                AppUtils.showErrors(getApplicationContext(), errorResponse.getErrors());
                break;
            case "eu.jaltador.heating.TAG_SOCIAL_NETWORK_REQUEST_FAILED":
                AppUtils.showErrors(this, errorResponse.getErrors());
                releaseGoogleClient();
                break;
        }
    }

    @Subscribe
    public void onForgotPasswordEmailSent(ForgotPasswordResponse response) {
        log.debug("onForgotPasswordEmailSent");

        if (passwordField != null) {
            passwordField.setText("");
        }

        ThrottledToast.makeThrottled(this, getResources().getString(R.string.text_please_check_your_email), Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onUserSaved(User user) {
        log.debug("user saved");
        this.user = user;

        if (user.getTag().equals("eu.jaltador.heating.TAG_LOGIN_USER_SAVED")) {
            if (AppUtils.isNetworkConnected(getApplicationContext())) {
                dispatcher.getControllers("eu.jaltador.heating.TAG_LOGIN_GET_CONTROLLERS");
            } else {
                dispatcher.loadControllers("eu.jaltador.heating.TAG_LOGIN_LOAD_CONTROLLERS");
            }
        }
    }

    @Subscribe
    public void onUnregisterPushTokenSuccess(UnregisterPushTokenResp response) {
        log.debug("onUnregisterPushTokenSuccess");
    }

    @Subscribe
    public void onGetControllersSuccess(GetControllersResp response) {
        log.debug("onGetControllersSuccess");

        if (response != null && response.getTag().equals("eu.jaltador.heating.TAG_LOGIN_GET_CONTROLLERS")) {
            this.controllers = response.getControllers();
            if (response.getControllers() == null || response.getControllers().size() == 0) {
                startPairingFlow();
            } else {
                //Update IDs for controllers
                for (Controller controller : controllers) {
                    controller.setId(-1L);
                }

                dispatcher.syncControllers("eu.jaltador.heating.TAG_SAVE_CONTROLLERS_LOGIN", controllers);
            }
        }
    }

    @Subscribe
    public void onControllersLoaded(ControllerGroup response) {
        log.debug("onControllersLoaded");
        dismissProgress();
        if (response != null && response.getGroupName().equals("eu.jaltador.heating.TAG_LOGIN_LOAD_CONTROLLERS")) {
            this.controllers = response.getControllers();
            if (response.getControllers().size() == 0) {
                startPairingFlow();
            } else {
                openMainScreen();
            }
        }
    }

    @Subscribe
    public void onControllersUpdated(ControllerGroup response) {
        log.debug("onControllersUpdated");
        if (response.getGroupName().equalsIgnoreCase("eu.jaltador.heating.TAG_SAVE_CONTROLLERS_LOGIN")) {
            controllers = response.getControllers();
            openMainScreen();
        }
    }
}
