/*
 * Runs the Wi-Fi step of the registration wizard. The scan button checks for a Wi-Fi system
 * service, an active Wi-Fi connection, and a current SSID and gateway IP, then asks the user to
 * confirm that network before checkWifiAndConfigure opens a password dialog. The password
 * callbacks store the SSID and password and show a pair prompt; pressing its button hands both to
 * the wizard through configureWifi. Every dialog is shown with this fragment as target, so answers
 * come back to onMessageButtonPressed or onMessageCanceled, told apart by request code.
 * controllerCid, ssid and wifiPassword are carried across recreation in the saved state.
 */
package eu.jaltador.heating.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.jaltador.heating.R;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.WifiUtils;

public class WifiNetworkRegistrationFragment extends RegistrationBaseFragment
        implements WifiPasswordFragment.WifiPasswordListener,
        MessageDialogFragment.MessageDialogListener {
    /**
     * Request codes identify which dialog answered in the message callbacks, so each value must
     * stay distinct within this fragment; codes with no matching branch simply close their dialog.
     */
    private static final int REQUEST_WIFI_PASSWORD_DIALOG = 6;
    private static final int REQUEST_NO_WIFI_NETWORK_DIALOG = 8;
    private static final int REQUEST_NO_WIFI_CAPABILITY_DIALOG = 9;
    private static final int REQUEST_WIFI_CONNECTION_FAILED = 10;
    private static final int REQUEST_WIFI_NETWORK_SPEC_DIALOG = 11;
    private static final int REQUEST_FINISH_WIFI_STEP = 14;
    private static final int REQUEST_START_PAIRING = 16;
    private static final int REQUEST_WIFI_CONF_OPEN_NETWORK = 17;

    /**
     * Written by newInstance and read in onCreateView, so the fragment must be created through
     * newInstance or getArguments() returns null there.
     */
    private static final String ARG_NETWORK_PREFIX = "eu.jaltador.android.ARG_NETWORK_PREFIX";

    /**
     * Keys are shared by onSaveInstanceState and onCreate(Bundle).
     */
    private static final String STATE_RESPONSE_CID = "eu.jaltador.android.STATE_RESPONSE_CID";
    private static final String STATE_PASSWORD = "eu.jaltador.android.STATE_PASSWORD";
    private static final String STATE_SSID = "eu.jaltador.android.STATE_SSID";

    private static final String TAG_CONFIRM_DIALOG = "eu.jaltador.android.TAG_CONFIRM_DIALOG";
    private static final String TAG_WIFI_NETWORK_SPEC_DIALOG = "eu.jaltador.android.TAG_WIFI_NETWORK_SPEC_DIALOG";
    private static final String TAG_WIFI_CAPABILITY_DIALOG = "eu.jaltador.android.TAG_WIFI_CAPABILITY_DIALOG";
    private static final String TAG_NO_WIFI_NETWORK_DIALOG = "eu.jaltador.android.TAG_NO_WIFI_NETWORK_DIALOG";
    private static final String TAG_WIFI_CONF_FAILED_DIALOG = "eu.jaltador.android.TAG_WIFI_CONF_FAILED_DIALOG";
    private static final String TAG_WIFI_CONF_OPEN_FAILED = "eu.jaltador.android.TAG_WIFI_CONF_OPEN_FAILED";
    /**
     * The password dialog is dismissed by this tag from onPasswordSubmitted, onConnectResult and
     * onNoPasswordRequired, so all three must use the same tag it was shown with.
     */
    private static final String TAG_WIFI_DIALOG = "eu.jaltador.android.WIFI__DIALOG";

    /**
     * Forwarded to onStep3Completed by the finish and cancel paths; restored from saved state but
     * not assigned elsewhere in this fragment.
     */
    private String controllerCid;
    private String networkPrefix;
    private String ssid;
    private String wifiPassword;

    /**
     * Static factory method for Fragments.
     * @return Instance.
     */
    public static WifiNetworkRegistrationFragment newInstance(String networkPrefix) {
        // The prefix travels in the arguments bundle rather than a field, so it is still there
        // when the system recreates the fragment.
        WifiNetworkRegistrationFragment fragment = new WifiNetworkRegistrationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NETWORK_PREFIX, networkPrefix);
        // Set Arguments
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns formatted current Wi-Fi Network SSID
     * @return Formatted string.
     */
    private String getCurrentWifiSummary() {
        // Both values are required: with SSID "Home" but an empty gateway IP the method returns
        // null, and the scan button then shows the no-network dialog instead of the confirmation.
        String ssid = WifiUtils.getCurrentSsid(getActivity());
        String ip = WifiUtils.getCurrentGatewayIP(getActivity());
        return !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(ip) ?
                getString(R.string.text_current_wifi_connection_is, ssid) : null;
    }

    /**
     * This method will display a modal dialog
     * to prompt user to push pair controller button.
     */
    private void showPairControllerDialog() {
        MessageDialogFragment fr = MessageDialogFragment.newInstance(
                getActivity().getString(R.string.text_pair_controller_with_app_1),
                getActivity().getResources().getString(R.string.text_dialog_push_controller_pair_button),
                getActivity().getResources().getString(R.string.btn_next_step), null, null);
        // Not cancelable, so back or an outside touch cannot dismiss the pair prompt; the user has
        // to press its button, which leads to configureWifi.
        fr.setCancelable(false);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                TAG_CONFIRM_DIALOG, this, REQUEST_START_PAIRING);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate
        View v = inflater.inflate(R.layout.registration_wifi_s2_fragment_layout, container, false);

        // Apply font
        FontManager.getInstance(getActivity()).applyFont(v);

        View scanWifiButton = v.findViewById(R.id.button_scan_wifi);

        // Set progress
        setProgress(v, 40);

        // Re-read on every view creation, so the value follows the arguments even after
        // recreation.
        networkPrefix = getArguments().getString(ARG_NETWORK_PREFIX);

        scanWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If missing wifi capability
                if (getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE) == null) {
                    MessageDialogFragment fr = MessageDialogFragment.newInstance(
                            getString(R.string.err_wifi_capability),
                            getString(R.string.err_no_wifi_capability_skip_step),
                            null, getString(R.string.btn_cancel), null);
                    // Show dialog and hookup target
                    DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                            TAG_WIFI_CAPABILITY_DIALOG, WifiNetworkRegistrationFragment.this,
                            REQUEST_NO_WIFI_CAPABILITY_DIALOG);

                    // If not connected to Wi-Fi
                } else if (!AppUtils.isWifiConnected(getActivity())) {
                    // Show dialog and hookup target
                    MessageDialogFragment fr = MessageDialogFragment.newInstance(
                            getString(R.string.err_wifi), getString(R.string.err_no_wifi_network),
                            getString(R.string.btn_ok), null, null);
                    DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                            TAG_NO_WIFI_NETWORK_DIALOG, WifiNetworkRegistrationFragment.this,
                            REQUEST_NO_WIFI_NETWORK_DIALOG);
                } else {
                    // A connection alone is not enough: the summary is null unless both SSID and
                    // gateway IP are known, and then the no-network dialog is shown.
                    String wifiSummary = getCurrentWifiSummary();

                    // If not connected to Wi-Fi
                    if (TextUtils.isEmpty(wifiSummary)) {
                        // Show dialog and hookup target
                        MessageDialogFragment fr = MessageDialogFragment.newInstance(
                                getString(R.string.err_wifi), getString(R.string.err_no_wifi_network),
                                getString(R.string.btn_ok), null, null);
                        DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                                TAG_NO_WIFI_NETWORK_DIALOG, WifiNetworkRegistrationFragment.this,
                                REQUEST_NO_WIFI_NETWORK_DIALOG);
                    } else {
                        // Show dialog to let user confirm
                        // the access point which will be used.
                        MessageDialogFragment fr = MessageDialogFragment.newInstance(
                                WifiUtils.getCurrentSsid(getActivity()), wifiSummary, getString(R.string.btn_ok),
                                getString(R.string.btn_change), null);
                        // The answer arrives in onMessageButtonPressed, where buttonId 0 runs
                        // checkWifiAndConfigure and buttonId 2 opens the system Wi-Fi settings.
                        DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                                TAG_WIFI_NETWORK_SPEC_DIALOG, WifiNetworkRegistrationFragment.this,
                                REQUEST_WIFI_NETWORK_SPEC_DIALOG);
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        if (state != null) {
            // Restore state
            controllerCid = state.getString(STATE_RESPONSE_CID);
            // The Wi-Fi password is restored alongside the SSID so the pair prompt can still call
            // configureWifi after recreation.
            wifiPassword = state.getString(STATE_PASSWORD);
            ssid = state.getString(STATE_SSID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save state
        state.putString(STATE_RESPONSE_CID, controllerCid);
        // The password is written into the saved-state bundle as plain text, next to the SSID it
        // belongs to.
        state.putString(STATE_PASSWORD, wifiPassword);
        state.putString(STATE_SSID, ssid);
    }

    /**
     * This method will show the dialog asking for
     * the password of the given access point.
     * @param ssid SSID of the connected access point.
     * @param gatewayIp IP of the GW.
     * @param secure Is password required
     *               to connect to access point.
     */
    public void startWifiConfiguration(String ssid, String gatewayIp, boolean secure) {
        // Create fragment
        WifiPasswordFragment frag = WifiPasswordFragment.newInstance(ssid, gatewayIp, secure);
        // The dialog receives the secure flag and reports back through onPasswordSubmitted,
        // onNoPasswordRequired or onConnectResult.
        DialogUtils.showDialogFragmentWithTarget(getActivity(), frag,
                TAG_WIFI_DIALOG, this, REQUEST_WIFI_PASSWORD_DIALOG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPasswordSubmitted(String ssid, String password) {
        // Save password
        this.wifiPassword = password;
        // Both fields must be set before the pair prompt appears, because its button handler reads
        // them to configure the controller.
        this.ssid = ssid;

        // Unregister
        DialogUtils.dismissDialog(getActivity(), TAG_WIFI_DIALOG);
        // Show dialog
        showPairControllerDialog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageButtonPressed(int requestCode, int buttonId) {
        // A standalone if, not part of the chain below: any button on the pair prompt clears the
        // retained object and calls configureWifi with the stored SSID and password.
        if (requestCode == REQUEST_START_PAIRING) {
            retainObject(null);
            getWizard().configureWifi(ssid, wifiPassword, null);
        }

        // buttonId 0 on the no-network dialog sends the user to the system Wi-Fi settings to
        // connect first.
        if (requestCode == REQUEST_NO_WIFI_NETWORK_DIALOG && buttonId == 0) {
            AppUtils.openWifiSettings(getActivity());
        } else if (requestCode == REQUEST_WIFI_NETWORK_SPEC_DIALOG
                && buttonId == 0) {
            checkWifiAndConfigure();
        } else if (requestCode == REQUEST_WIFI_NETWORK_SPEC_DIALOG
                && buttonId == 2) {
            AppUtils.openWifiSettings(getActivity());
        } else if (requestCode == REQUEST_FINISH_WIFI_STEP &&
                getWizard() != null) {
            // Finishing the step hands controllerCid to the wizard, only when a wizard is
            // attached.
            getWizard().onStep3Completed(controllerCid);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageCanceled(int requestCode) {
        logger.debug("onMessageDialogFragmentCanceled(" + requestCode);
        // Cancelling the finish dialog or the pair prompt completes the step the same way as
        // confirming the finish dialog.
        if (requestCode == REQUEST_FINISH_WIFI_STEP &&
                getWizard() != null) {
            getWizard().onStep3Completed(controllerCid);
        } else if (requestCode == REQUEST_START_PAIRING) {
            getWizard().onStep3Completed(controllerCid);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectResult(String ssid, boolean timedOut, Exception exception) {
        // Reached when the password dialog reports a failed connection; the dialog is closed
        // before the error is shown.
        logger.error("onWifiConfigureFailed - ssid: " + ssid, exception);
        DialogUtils.dismissDialog(getActivity(), TAG_WIFI_DIALOG);

        String msg;
        // A timeout and any other failure get different messages, but both take the same dialog
        // and request code.
        if (timedOut) {
            msg = getString(R.string.err_wifi_configuration_timeout);
        } else {
            msg = getString(R.string.err_wifi_configuration_failed);
        }

        // Show failure message
        MessageDialogFragment fr = MessageDialogFragment.newInstance(
                getActivity().getString(R.string.title_step_2_failed), msg,
                getActivity().getString(R.string.btn_ok), null, null);

        // REQUEST_WIFI_CONNECTION_FAILED has no branch in onMessageButtonPressed, so OK only
        // closes the dialog and the user can scan again.
        DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                TAG_WIFI_CONF_FAILED_DIALOG, this,
                REQUEST_WIFI_CONNECTION_FAILED);
    }


    /**
     * Check network connection and
     * start configuration if it's wifi.
     */
    public void checkWifiAndConfigure() {
        // The values are read afresh here rather than reused from the confirmation dialog, so the
        // dialog uses whatever network is current when OK is pressed.
        String ssid = WifiUtils.getCurrentSsid(getActivity());
        String gatewayIp = WifiUtils.getCurrentGatewayIP(getActivity());
        boolean secure = WifiUtils.isCurrentWifiPasswordProtected(getActivity());

        // Both SSID and gateway IP must be non-empty; otherwise the no-network dialog is shown,
        // titled with whatever SSID was read, and its button 0 opens Wi-Fi settings.
        if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(gatewayIp)) {
            // Start wifi configuration
            startWifiConfiguration(ssid, gatewayIp, secure);
        } else {
            // Show dialog and hookup target
            MessageDialogFragment fr = MessageDialogFragment.newInstance(
                    ssid, getString(R.string.err_no_wifi_network),
                    getString(R.string.btn_ok), null, null);
            DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                    TAG_NO_WIFI_NETWORK_DIALOG, this,
                    REQUEST_NO_WIFI_NETWORK_DIALOG);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNoPasswordRequired(String ssid) {
        // An open network cannot be used: the password dialog is closed and the user is told,
        // under a request code that no message callback handles.
        DialogUtils.dismissDialog(getActivity(), TAG_WIFI_DIALOG);

        MessageDialogFragment fr = MessageDialogFragment.newInstance(
                getActivity().getString(R.string.title_step_2_failed),
                getActivity().getString(R.string.text_unable_to_add_to_open_network, ssid),
                getActivity().getString(R.string.btn_ok), null, null);

        DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                TAG_WIFI_CONF_OPEN_FAILED, this, REQUEST_WIFI_CONF_OPEN_NETWORK);
    }
}
