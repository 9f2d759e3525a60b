/*
 * Dialog that collects the password for a given Wi-Fi SSID and reports the outcome to a listener.
 * The listener is the target fragment if it implements WifiPasswordListener, otherwise the
 * activity if it does, otherwise none. The connect button or the keyboard's Go action submits the
 * SSID and a non-empty password. The cancel button or cancelling the dialog reports a connect
 * result with timedOut false and no exception. When the arguments say no password is needed, the
 * listener is told once the activity is created.
 */
package eu.jaltador.heating.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.RegistrationWifiWizard;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.FontManager;

public class WifiPasswordFragment extends DialogBaseFragment {

    /**
     * Taken from the arguments in onCreateView, then replaced by the saved value after recreation;
     * it is passed to every listener call.
     */
    private String ssid;

    private EditText passwordField;
    private boolean needsPassword = false;
    private View connectingLayout;
    private LinearLayout passwordLayout;

    /**
     * An empty field shows the invalid-password error and nothing is sent. Otherwise the error is
     * cleared and the keyboard hidden, and the SSID and password go to the listener, but only when
     * the host activity is a RegistrationWifiWizard.
     */
    private void submitPassword() {
        if (hasText(passwordField.getText().toString())) {
            passwordField.setError(null);
            AppUtils.hideKeyboard(getActivity(), passwordField);

            if (getActivity() instanceof RegistrationWifiWizard) {
                if (getListener() != null) {
                    getListener().onPasswordSubmitted(ssid, passwordField.getText().toString());
                }
            }
        } else {
            passwordField.setError(getString(R.string.hint_invalid_wifi_password));
        }
    }

    /**
     * Packs SSID, gateway address and the password-needed flag into the arguments read by
     * onCreateView and onActivityCreated.
     */
    public static WifiPasswordFragment newInstance(String ssid, String gatewayAddress,
                                                   boolean needsPassword) {
        WifiPasswordFragment passwordFragment = new WifiPasswordFragment();

        Bundle args = new Bundle();
        args.putString("eu.jaltador.heating.ARG_SSID", ssid);
        args.putString("eu.jaltador.heating.ARG_GATEWAY_ADDRESS", gatewayAddress);
        args.putBoolean("eu.jaltador.heating.ARG_NEEDS_PASSWORD", needsPassword);
        passwordFragment.setArguments(args);

        return passwordFragment;
    }

    private boolean hasText(String str) {
        return !TextUtils.isEmpty(str);
    }

    interface WifiPasswordListener {

        void onPasswordSubmitted(String ssid, String password);

        void onConnectResult(String ssid, boolean timedOut, Exception e);

        void onNoPasswordRequired(String ssid);

    }

    /**
     * The target fragment is checked before the activity, so a fragment that set itself as target
     * receives the callbacks even when the activity also implements the interface.
     */
    public WifiPasswordListener getListener() {
        if (getTargetFragment() instanceof WifiPasswordListener) {
            return (WifiPasswordListener) getTargetFragment();
        } else if (getActivity() instanceof WifiPasswordListener) {
            return (WifiPasswordListener) getActivity();
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflateDialog(inflater);

        FontManager.getInstance(getActivity()).applyFont(v);

        View viewContent = inflater.inflate(R.layout.wifi_password_dialog_fragment_layout, null);
        CheckBox checkBox = (CheckBox) viewContent.findViewById(R.id.checkbox_show_password);
        ssid = getArguments().getString("eu.jaltador.heating.ARG_SSID");
        passwordField = (EditText) viewContent.findViewById(R.id.wifi_password);
        // Pressing Go on the keyboard submits the password like the connect button; other editor
        // actions are reported as not handled.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitPassword();
                    handled = true;
                }

                return handled;
            }
        });

        connectingLayout = viewContent.findViewById(R.id.connecting_layout);
        // The connecting view starts hidden; only the password entry is visible at first.
        connectingLayout.setVisibility(View.GONE);
        passwordLayout = (LinearLayout) viewContent.findViewById(R.id.password_layout);

        // Switches the field between visible and masked password input to match the checkbox.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                            .TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                            .TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        Button btnConnect = (Button) viewContent.findViewById(R.id.button_connect);
        btnConnect.setText(getActivity().getResources().getString(R.string.btn_continue));
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });

        Button btnCancel = (Button) viewContent.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling reports a result with timedOut false and no exception before
                // dismissing; with no listener it only dismisses.
                if (getListener() != null) {
                    getListener().onConnectResult(ssid, false, null);
                }

                dismiss();
            }
        });

        // After recreation, the saved SSID replaces the value read from the arguments.
        if (savedInstanceState != null) {
            ssid = savedInstanceState.getString("eu.jaltador.heating.STATE_SSID");
        }

        setContent(viewContent);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the views exist, so the listener can react straight away for a network that
        // needs no password.
        if (!getArguments().getBoolean("eu.jaltador.heating.ARG_NEEDS_PASSWORD")) {
            if (getListener() != null) {
                getListener().onNoPasswordRequired(ssid);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("eu.jaltador.heating.STATE_SSID", ssid);
    }

    /**
     * Cancelling the dialog by back press or outside touch reports the same result as the cancel
     * button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (getListener() != null) {
            getListener().onConnectResult(ssid, false, null);
        }
    }

}
