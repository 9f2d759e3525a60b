/*
 * Runs the controller pairing step of registration in one of two modes, read from shared
 * preferences. In Wi-Fi mode the user joins the controller's own network, and the connect button
 * sends the encrypted password over a socket to the gateway address. In Ethernet mode only a pair
 * button is shown. Results come back as Otto bus events: the TCP callback starts pairing, failures
 * retry every 3 seconds up to 10 attempts, and success hands the CID to the wizard. Dialog answers
 * are routed by request code, and timers and handlers share pairAttempts and pairingCancelled.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.jaltador.heating.R;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.api.PairRequest;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.PairResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.CryptoUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.SocketClient;
import eu.jaltador.heating.util.StringHolder;
import eu.jaltador.heating.util.WifiUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles Pairing with the controller
 **/
public class PairingWifiFragment extends RegistrationBaseFragment
        implements DialogBaseFragment.DialogCallback, MessageDialogFragment.MessageDialogListener {

    /**
     * controllerId is filled only from a successful pairing response and passed to the wizard.
     * hwid and password come from the arguments on first creation and from the saved bundle after
     * recreation.
     */
    private String controllerId, hwid, password;

    /**
     * Set when the user leaves for the Wi-Fi settings, and kept across recreation through the
     * saved state.
     */
    boolean connectingStarted;

    /**
     * Counts startPairing calls since the last reset. onPairingFailed compares it with 10 to
     * choose between a timed retry and the final failure dialog.
     */
    private int pairAttempts;
    /**
     * Checked by each scheduled retry timer just before it fires, so setting it stops a retry that
     * is already queued.
     */
    private boolean pairingCancelled;

    /**
     * Socket client returned by connectCu. It is kept so that onPause, the cancel buttons and the
     * five-minute timeout can close it.
     */
    private SocketClient pairingTask;

    private Button wifiListButton;
    private Button connectButton;

    /**
     * Registration mode string, loaded in onCreate. onCreateView and updateButtons call equals on
     * it, so it must be set before the view is built or a NullPointerException follows.
     */
    private String action;



    /**
     * Closes the socket but leaves the field pointing at the closed client. Calling it with no
     * connection started does nothing.
     */
    private void cancelPendingTask() {
        Logger.debug("removeCallbacks()");
        if (pairingTask != null) {
            pairingTask.close();
        }
    }

    /**
     * Acts only in Wi-Fi mode. It builds the expected network name from a string resource and the
     * first five characters of hwid. For example, hwid "AB12CD34" gives "AB12C". hwid must have at
     * least five characters, or substring throws.
     */
    private void updateButtons() {
        if (action.equals("eu.jaltador.heating.ACTION_WIFI")) {
            Logger.debug("Action: " + action);
            String ssid = WifiUtils.getCurrentSsid(getActivity());
            String prefix = getActivity().getString(R.string.prefix_jaltador_network_ssid,
                    hwid.substring(0,5));
            Logger.debug("updateButtons ssid: " + WifiUtils.getCurrentSsid(getActivity()) + " prefix" +prefix);
            // If the phone is already on the controller's network, only the connect button shows;
            // otherwise only the button that opens the Wi-Fi list shows. An empty SSID, meaning no
            // Wi-Fi connection, falls into the Wi-Fi list case.
            if (!TextUtils.isEmpty(ssid) && ssid.equalsIgnoreCase(prefix)) {
                wifiListButton.setVisibility(View.GONE);
                connectButton.setVisibility(View.VISIBLE);
            } else {
                wifiListButton.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each call counts as one attempt. The hwid sent to dataStore.pair comes from the stored
     * registration state, not from the hwid field. If no Controller is stored, no request goes out
     * and no failure event will schedule a retry.
     */
    private void startPairing() {
        // Increase attempt counter
        pairAttempts++;

        // Retries run every 3 seconds. The tag check keeps each retry from stacking another
        // progress dialog on top of the one already showing.
        if (!DialogUtils.hasDialogFragment(getActivity(),
                "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG") &&
                getActivity() != null) {
            // Show Progress Dialog
            ProgressDialogFragment progressDialog =
                    ProgressDialogFragment.newInstanceWithRequestCode(getString(R.string.text_paring),
                            getString(R.string.text_this_may_take_minute), false, true,
                            4);
            progressDialog.setCancelable(false);
            // Target code 4 as well, so cancelling with back ends the pairing like the cancel
            // button does.
            DialogUtils.showDialogFragmentWithTarget(getActivity(), progressDialog,
                    "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG", this,
                    4);
        }

        // startPairing is also called from Timer callbacks, which can fire after the fragment has
        // left its activity. The null check skips the request in that case.
        if (getActivity() != null) {
            Controller cuData = SharedPrefsHelper.getRegistrationStateData(getActivity());
            if (cuData != null) {
                dataStore.pair(cuData.getHwid());
            }
        }
    }

    /**
     * Its single button comes back as button 0 with request code 9. onMessageButtonPressed then
     * resets the counters and starts a fresh run of pairing attempts.
     */
    private void showWpsInfoDialog() {
        MessageDialogFragment dialog = MessageDialogFragment
                .newInstance(
                        getActivity().getString(R.string.text_pairing_with_wps),
                        getActivity().getString(R.string.text_wps_information),
                        getActivity().getString(R.string.btn_pair), null, null);
        dialog.setCancelable(false);
        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog,
                "eu.jaltador.android.TAG_PAIRING_WPS_INFO", this,
                9);
    }

    /**
     * ARG_HWID supplies hwid, ARG_PWD supplies password, and ARG_SSID is sent as bytes in the
     * connect request.
     */
    public static PairingWifiFragment newInstance(String networkPrefix, String hwid,
                                                   String ssid, String pwd) {
        PairingWifiFragment fragment = new PairingWifiFragment();
        Bundle args = new Bundle();
        args.putString("eu.jaltador.android.ARG_NETWORK_PREFIX", networkPrefix);
        args.putString("eu.jaltador.android.ARG_HWID", hwid);
        args.putString("eu.jaltador.android.ARG_SSID", ssid);
        args.putString("eu.jaltador.android.ARG_PWD", pwd);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the connecting dialog with code 7, arms a timeout and then opens the socket. The TCP
     * callback later dismisses this dialog, and that same dismissal switches off the timeout,
     * because the timer acts only while the dialog is still present.
     */
    private void startConnecting() {
        ProgressDialogFragment progressDialog =
                ProgressDialogFragment.newInstance(getString(R.string.text_connecting),
                        getString(R.string.text_this_may_take_minute), false, false);

        DialogUtils.showDialogFragmentWithTarget(getActivity(), progressDialog,
                "eu.jaltador.android.TAG_PLEASE_WAIT_CONNECTION_IN_PROGRESS", this,
                7);

        // Give up on the connection attempt after five minutes
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // When the connection already succeeded or failed, the dialog is gone and this
                // timer does nothing. Otherwise it ends the wait and closes the socket.
                if (DialogUtils.hasDialogFragment(getActivity(),
                        "eu.jaltador.android.TAG_PLEASE_WAIT_CONNECTION_IN_PROGRESS")) {
                    DialogUtils.dismissDialog(getActivity(),
                            "eu.jaltador.android.TAG_PLEASE_WAIT_CONNECTION_IN_PROGRESS");

                    if (pairingTask != null) {
                        pairingTask.close();
                        pairingTask = null;
                    }
                }

            }
        }, 300000);

        Logger.debug("startConnectingToController()");
        // Starts as an empty array, so an empty password sends a zero-length payload instead of
        // skipping the connect.
        byte[] encryptedData = new byte[0];

        if (!TextUtils.isEmpty(password)) {
            encryptedData = CryptoUtils.encrypt(hwid, password);

            Logger.debug("encryptedData: " + (encryptedData != null ? encryptedData.length : 0) + " bytes");
        }

        // String.getBytes() with no argument uses the platform default charset, which is UTF-8 on
        // Android.
        byte[] networkPrefix = getArguments().getString("eu.jaltador.android.ARG_SSID").getBytes();
        // The controller is reached at the current network's gateway address, which the phone has
        // while it is joined to the controller's network.
        pairingTask = dataStore.connectCu(AppUtils.getGatewayIp(getActivity()), encryptedData, networkPrefix);
    }

    /**
     * Reads hwid from the arguments and sets the progress bar to 60. Button visibility is chosen
     * by action: both Wi-Fi buttons, or the pair button alone. updateButtons then narrows the
     * Wi-Fi pair down to one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_wifi_s3_fragment_layout, null);
        FontManager.getInstance(getActivity()).applyFont(view);
        setProgress(view, 60);

        hwid = getArguments().getString("eu.jaltador.android.ARG_HWID");

        wifiListButton = (Button) view.findViewById(R.id.button_wifi_list);
        connectButton = (Button) view.findViewById(R.id.button_connect);
        Button pairButton= (Button) view.findViewById(R.id.button_pair);

        TextView pairingHeading = (TextView)view.findViewById(R.id.text_title_instructions);
        TextView pairingInstruction = (TextView)view.findViewById(R.id.text_instructions);

        // In Wi-Fi mode both buttons start visible. The updateButtons call below hides whichever
        // one does not match the current network.
        wifiListButton.setVisibility(action.equals("eu.jaltador.heating.ACTION_WIFI") ? View.VISIBLE : View.GONE);
        connectButton.setVisibility(action.equals("eu.jaltador.heating.ACTION_WIFI") ? View.VISIBLE : View.GONE);
        pairButton.setVisibility(action.equals("eu.jaltador.heating.ACTION_ETHERNET") ? View.VISIBLE : View.GONE);

        wifiListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectingStarted = true;

                // Open WiFi settings
                AppUtils.openWifiSettings(getActivity());
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null password makes the click do nothing. An empty one still connects, with an
                // empty payload.
                if (password != null) {
                    startConnecting();
                }
            }
        });
        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPairing(); //pair button is only visible for the ethernet action
            }
        });

        // Needs hwid and both button fields, which are all set above.
        updateButtons();

        // Ethernet mode swaps the heading and instructions for the push-the-pair-button text.
        // Wi-Fi mode keeps the layout's text.
        if (action.equals("eu.jaltador.heating.ACTION_ETHERNET")) {
            pairingHeading.setText(getActivity().getResources().getString
                    (R.string.text_pair_controller_with_app_1));
            pairingInstruction.setText(getActivity().getResources()
                    .getString(R.string.text_dialog_push_controller_pair_button));
        }
        return view;
    }

    /**
     * Only code 4, the pairing progress dialog, is handled. Setting pairingCancelled makes any
     * queued retry timer skip its startPairing. The retained PairRequest is then cleared before
     * navigating back.
     */
    @Override
    public void onDialogCancelled(int requestCode) {

        if (requestCode == 4) {
            pairingCancelled = true;
            clearRetained(PairRequest.class);

            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onButtonClicked(int requestCode, int button, Bundle data) { }

    /**
     * The request code identifies the dialog: 2 is success, 3 is pairing failed, 9 is the WPS info
     * dialog. Codes 1 and 6 are also accepted. The button index selects the case. Code 10, the
     * connection-failed dialog, matches no branch, so its OK button triggers nothing here.
     */
    @Override
    public void onMessageButtonPressed(int requestCode, int button) {
        Logger.debug("onMessageDialogFragmentButtonPressed(" + requestCode + "," + button + ")");

        switch (button) {
            case 0:
                // Button 0 on the failure dialog returns here. It therefore never reaches the
                // cancel handling for code 3 in case 1.
                if (requestCode == 6 || requestCode == 3) {
                    // A retry starts a fresh run of attempts.
                    pairAttempts = 0;
                    pairingCancelled = false;
                    startPairing();
                    return;
                }
                if (requestCode == 2 && getWizard() != null) {
                    getWizard().onStep3Completed(controllerId);
                    return;
                }
                // After the WPS restart, execution falls into case 1 and then case 2. None of
                // their checks match code 9, so it ends at the break.
                if (requestCode == 9) {
                    Logger.debug("start pairing with wps");
                    DialogUtils.dismissDialog(getActivity(), "eu.jaltador.android.TAG_PAIRING_WPS_INFO");
                    pairAttempts = 0;
                    pairingCancelled = false;
                    startPairing();
                }
                // falls through to the negative button handling
            case 1:
                // For codes 1 and 3 the cancel path closes the socket and goes back. For code 2 it
                // closes the socket and still advances the wizard with controllerId.
                if (requestCode == 1) {
                    cancelPendingTask();
                    getActivity().onBackPressed();
                    return;
                }
                if (requestCode == 2) {
                    cancelPendingTask();
                    getWizard().onStep3Completed(controllerId);
                    return;
                }
                if (requestCode == 3 && getActivity() != null) {
                    cancelPendingTask();
                    getActivity().onBackPressed();
                    return;
                }
                // falls through to the neutral button handling
            case 2:
                // Button 2 on the failure dialog opens the WPS info dialog, whose button comes
                // back as code 9.
                if (requestCode == 3) {
                    showWpsInfoDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageCanceled(int requestCode) {
        Logger.debug("onMessageDialogFragmentCanceled(" + requestCode);
    }

    /**
     * On recreation, fields come from the saved bundle and override the arguments. action is
     * always reloaded from shared preferences, even though onSaveInstanceState also writes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            connectingStarted = savedInstanceState.getBoolean("eu.jaltador.android.STATE_IS_CONNECTING_STARTED");
            controllerId = savedInstanceState.getString("eu.jaltador.android.STATE_RESPONSE_CID");
            password = savedInstanceState.getString("eu.jaltador.android.STATE_PASSWORD");
            hwid = savedInstanceState.getString("eu.jaltador.android.STATE_HWID");
            pairingCancelled =
                    savedInstanceState.getBoolean("eu.jaltador.android.STATE_PAIRING_CANCELLED");
        } else {
            password = getArguments().getString("eu.jaltador.android.ARG_PWD");
            hwid = getArguments().getString("eu.jaltador.android.ARG_HWID");
        }

        action = SharedPrefsHelper.getRegistrationStateMode(getActivity());
    }

    /**
     * Saves every field that onCreate restores, so an attempt interrupted by recreation keeps its
     * cancel flag and controller id.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("eu.jaltador.android.STATE_IS_CONNECTING_STARTED", connectingStarted);
        outState.putString("eu.jaltador.android.STATE_RESPONSE_CID", controllerId);
        outState.putString("eu.jaltador.android.STATE_PASSWORD", password);
        outState.putString("eu.jaltador.android.STATE_HWID", hwid);
        outState.putBoolean("eu.jaltador.android.STATE_PAIRING_CANCELLED", pairingCancelled);
        outState.putString("eu.jaltador.heating.STATE_ACTION", action);

        super.onSaveInstanceState(outState);
    }

    /**
     * Only events tagged as pairing failures are handled. If the network is down, the failure
     * dialog is shown at once and pairingCancelled is set. The retry scheduled below still runs
     * its timer, but then skips startPairing.
     */
    @com.squareup.otto.Subscribe
    public void onPairingFailed(ErrorResp errorResp) {

        if (errorResp.getTag().equals("eu.jaltador.heating.TAG_PAIRING_FAILED")) {
            Logger.debug("onPairRequestFailed, resp: " + errorResp);

            if (!AppUtils.isNetworkConnected(getActivity())) {
                pairingCancelled = true;

                // Show pairing failed dialog
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                        getString(R.string.text_pairing_failed),
                        getActivity().getString(R.string.err_failed_to_connect_to_server),
                        getString(R.string.btn_retry), null, getString(R.string.btn_cancel));

                dialog.setCancelable(false);

                // The progress dialog is removed first so the failure dialog is not left behind
                // it.
                if (DialogUtils.hasDialogFragment(getActivity(),
                        "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG")) {
                    DialogUtils.dismissDialog(getActivity(),
                            "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG");
                }

                DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog,
                        "eu.jaltador.android.TAG_PAIRING_FAILED_DIALOG", this,
                        3);
            }

            // Is pairing attempts less than 10
            if (pairAttempts < 10) {
                // Trace: attempts 1 to 9 each fail, the counter is still below 10, and another try
                // follows 3 seconds later. The tenth failure takes the else branch.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!pairingCancelled) {
                            startPairing();
                        }
                    }

                }, 3000L);
            } else {

                // The message stays empty if the fragment has no activity.
                String message = "";

                if (getActivity() != null) {
                    // A pairing-specific status code gets a message about the controller's
                    // connection, pairing mode and QR code. Any other status gets the generic
                    // server-connection message.
                    if (errorResp.getStatusCode() == ErrorResp.ERROR_PAIRING_FAILED) {
                        message = getActivity().getString(R.string
                                .err_pairing_failed_check_controller_has_intenet_in_pairing_mode_correct_qr_code);
                    } else {
                        message = getActivity().getString(R.string.err_failed_to_connect_to_server);
                    }
                }

                // The exact match with 10 means only the failure that uses up the tenth attempt
                // shows this dialog. A late event with the counter above 10 shows nothing.
                if (!pairingCancelled && pairAttempts == 10) {
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                            getString(R.string.text_pairing_failed), message,
                            getString(R.string.btn_retry), getActivity().getString(R.string.btn_use_wps),
                            getString(R.string.btn_cancel));

                    dialog.setCancelable(false);

                    if (DialogUtils.hasDialogFragment(getActivity(),
                            "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG")) {
                        DialogUtils.dismissDialog(getActivity(),
                                "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG");
                    }

                    DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog,
                            "eu.jaltador.android.TAG_PAIRING_FAILED_DIALOG", this,
                            3);
                }
            }
        }
    }

    /**
     * Stores the returned CID in the field and on the controller before showing the success
     * dialog. That dialog uses code 2, so its button passes controllerId to onStep3Completed.
     */
    @com.squareup.otto.Subscribe
    public void onPairRequestSuccess(PairResp resp) {
        if (resp.getTag().equals("eu.jaltador.heating.TAG_PAIRED_SUCCESSFULLY")) {
            Logger.debug("onPairRequestSuccess, resp: " + resp);
            // Store identifier to controller/registration state data
            controllerId = resp.getCID();
            getController().setCID(controllerId);

            // Show success message
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(
                    R.string.text_successfully_paired),
                    getString(R.string.text_you_have_paired_up_controller_with_app),
                    getString(R.string.btn_next_step), null, null);

            DialogUtils.dismissDialog(getActivity(), "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG");
            DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog,
                    "eu.jaltador.android.TAG_PAIRED_SUCCESSFULLY_DIALOG", this,
                    2);
        }
    }

    /**
     * On an established connection, it waits 10 seconds, resets the attempt counter and removes
     * the connecting dialog, which also disarms the five-minute timeout, then starts pairing. On
     * failure it switches to the UI thread, removes whichever progress dialog is showing and shows
     * a one-button dialog with code 10.
     */
    @com.squareup.otto.Subscribe
    public void tcpConnectionCallback(final StringHolder status) {
        if (status.getValue().equals("eu.jaltador.heating.TAG_TCP_CONNECTION_ESTABLISHED")) {
            Logger.debug("onCUConnectedToServer");

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Reset pair attempts counter
                    pairAttempts = 0;
                    // Start pairing
                    DialogUtils.dismissDialog(getActivity(),
                            "eu.jaltador.android.TAG_PLEASE_WAIT_CONNECTION_IN_PROGRESS");
                    startPairing();
                }
            }, 10000);
        } else if (status.getValue().equals("eu.jaltador.heating.TAG_TCP_CONNECTION_FAILURE")) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Only one dialog is removed: the connecting dialog if present, otherwise
                        // the pairing progress dialog.
                        if (DialogUtils.hasDialogFragment(getActivity(),
                                "eu.jaltador.android.TAG_PLEASE_WAIT_CONNECTION_IN_PROGRESS")) {
                            DialogUtils.dismissDialog(getActivity(),
                                    "eu.jaltador.android.TAG_PLEASE_WAIT_CONNECTION_IN_PROGRESS");
                        } else if (DialogUtils.hasDialogFragment(getActivity(),
                                "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG")) {
                            DialogUtils.dismissDialog(getActivity(),
                                    "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG");
                        }

                        // Show error dialog
                        MessageDialogFragment dialog
                                = MessageDialogFragment.newInstance(getActivity().getString(R.string.title_connection_failed),
                                getActivity().getString(R.string.message_retry_pairing),
                                getActivity().getString(R.string.btn_ok));


                        dialog.setCancelable(false);
                        DialogUtils.showDialogFragmentWithTarget(getActivity(), dialog,
                                "eu.jaltador.heating.TAG_CONNECTION_FAILED", PairingWifiFragment.this,
                                10);
                    }
                });
            }
        }
    }

    /**
     * Runs again when the user returns from the Wi-Fi settings, so the buttons follow the network
     * the phone joined there. The null checks skip this when the view or activity is missing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(wifiListButton!=null && connectButton!=null && getActivity() != null) {
            updateButtons();
        }
    }

    /**
     * Closes the open socket whenever the fragment is paused, including when the user leaves for
     * the Wi-Fi settings.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelPendingTask();
    }
}
