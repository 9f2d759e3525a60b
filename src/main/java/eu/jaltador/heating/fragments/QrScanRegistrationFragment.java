package eu.jaltador.heating.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.ControllerWrapper;
import eu.jaltador.heating.data.QRHWID;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DataTasks;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.ForwardingListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Step of the registration wizard that gets a hardware id from a scanned QR code or from manual
 * entry. It then checks whether that id is already registered, and hands the id and type to the
 * wizard with a WiFi or Ethernet action.
 */
public class QrScanRegistrationFragment extends RegistrationBaseFragment
        implements SingleChoiceDialogFragment.ChoiceListener,
        DialogBaseFragment.DialogCallback,
        InputDialog.InputListener,
        MessageDialogFragment.MessageDialogListener,
        DataTasks.ControllerWrapperListener {
    private static final String TAG_QR_SCANNER_NOT_FOUND_DIALOG =
            "eu.jaltador.android.TAG_QR_SCANNER_NOT_FOUND_DIALOG";
    private static final String TAG_QR_MANUAL_INPUT_DIALOG =
            "eu.jaltador.android.TAG_QR_MANUAL_INPUT_DIALOG";
    private static final String TAG_QR_SCAN_FAILED_DIALOG =
            "eu.jaltador.android.TAG_QR_SCAN_FAILED_DIALOG";
    private static final String TAG_PROGRESS = "eu.jaltador.android.TAG_PROGRESS";
    private static final String TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG =
            "eu.jaltador.android.TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG";
    private static final String TAG_CONFIRM_USER_ACTION =
            "eu.jaltador.android.TAG_CONFIRM_USER_ACTION";
    private static final String TAG_CHOOSE_CONFIG = "eu.jaltador.android.TAG_CHOOSE_CONFIG";
    private static final String TAG_HWID_EXISTS_DIALOG =
            "eu.jaltador.android.TAG_HWID_EXISTS_DIALOG";

    /**
     * Every dialog is shown with this fragment as target and one of these codes, and the callbacks
     * branch on the code, so the values must stay distinct within this class.
     */
    private static final int REQUEST_PAIRING_DIALOG = 1;
    private static final int REQUEST_WIFI_CONNECTION_FAILED = 2;
    private static final int REQUEST_START_PAIRING = 3;
    private static final int REQUEST_PAIRING_IN_PROGRESS = 4;
    private static final int REQUEST_QR_SCAN_FAILED = 5;
    private static final int REQUEST_QR_MANUAL_INPUT = 6;
    private static final int REQUEST_QR_SCANNER_NOT_FOUND = 7;
    private static final int REQUEST_HWID_ALREADY_EXISTS = 9;
    private static final int REQUEST_CONFIRM_USER_ACTION = 10;
    private static final int REQUEST_CHECK_IF_CONTROLLER_ALREADY_EXISTS = 11;
    private static final int REQUEST_CONFIRM_MANUAL_INPUT = 12;
    private static final int REQUEST_CHOOSE_CONFIGURATION = 14;

    /**
     * Keys are shared by onSaveInstanceState and onCreate(Bundle); renaming one side loses that value
     * after recreation.
     */
    private static final String STATE_RESTART_SCANNING =
            "eu.jaltador.android.STATE_RESTART_SCANNING";
    private static final String STATE_INSTALL_DETECTION_ENABLED =
            "eu.jaltador.android.STATE_INSTALL_DETECTION_ENABLED";
    private static final String STATE_TYPE = "eu.jaltador.android.STATE_TYPE";
    private static final String STATE_HW_TYPE = "eu.jaltador.android.STATE_HW_TYPE";
    private static final String STATE_HWID = "eu.jaltador.android.STATE_HWID";
    private static final String STATE_CONTROLLER = "eu.jaltador.heating.STATE_CONTROLLER";

    private boolean restartScanning;
    private boolean installDetectionEnabled;
    private int hwType;
    private String hwid;
    private QRHWID qrHwid;
    private BroadcastReceiver installReceiver;
    private ForwardingListener controllerChecker;

    private String password;
    private Controller controller;

    /**
     * Start QR scan. If no scanner is available, register a
     * broadcast receiver to detect if user has installed scanner.
     */
    private void startScanQr() {
        logger.debug("startScanQr called");
        // Start scanning
        IntentIntegrator qrInt = new IntentIntegrator(getActivity());
        ArrayList<String> types = new ArrayList<>();
        types.add("QR_CODE");

        // A non-null result (zxing's own install prompt) means no scanner app was started. It is
        // dismissed: the user is offered the app's choice instead, and the install receiver is
        // armed beforehand so an install is noticed.
        AlertDialog installPrompt = qrInt.initiateScan(types);
        if (installPrompt != null) {
            installPrompt.dismiss();
            // Install broadcast receiver
            registerInstallReceiver();
            // Give user a choice to scan or enter
            // code manually.
            ArrayList<String> entries = new ArrayList<>();
            // Entry order is matched in onChoiceSelected: index 0 installs the scanner, index 1
            // opens manual entry.
            entries.add(getString(R.string.btn_i_want_to_scan));
            entries.add(getString(R.string.btn_I_will_enter_manually));
            SingleChoiceDialogFragment choice =
                    SingleChoiceDialogFragment.newInstance(getString(R.string.title_install_barcode_scanner),
                            entries, getString(R.string.text_would_you_like_to_install_barcode_scanner));

            // Show this dialog and add target
            DialogUtils.showDialogFragmentWithTarget(getActivity(), choice,
                    TAG_QR_SCANNER_NOT_FOUND_DIALOG, this, REQUEST_QR_SCANNER_NOT_FOUND);
        }
    }

    /**
     * This method is called when the user chooses
     * to enter code manually.
     */
    private void startManualQrEntry() {
        logger.debug("startManualQrEntry called");

        // Input type: no suggestions, visible password variation
        InputDialog manQrEntry =
                InputDialog.newInstance(getString(R.string.app_name),
                        getString(R.string.hint_serial_number),
                        getString(R.string.btn_done), InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                        1, null, null);

        // Show this dialog.
        DialogUtils.showDialogFragmentWithTarget(getActivity(), manQrEntry,
                TAG_QR_MANUAL_INPUT_DIALOG, this, REQUEST_QR_MANUAL_INPUT);
    }

    /**
     * This method will inform the user about QR scan error
     * and offer him to scan/enter manually/cancel.
     */
    private void showQrScanFailed() {
        logger.debug("onQrScanFailed called");

        // Entry order is matched in onChoiceSelected: 0 scans again, 1 opens manual entry, 2
        // (Cancel) falls into the default branch and does nothing.
        ArrayList<String> entries = new ArrayList<>();
        entries.add(getString(R.string.btn_scan_again));
        entries.add(getString(R.string.btn_enter_manually));
        entries.add(getString(R.string.btn_cancel));

        // Keys are entry indices; only the Cancel entry (2) gets the primary color.
        HashMap<Integer, Integer> colors = new HashMap<>();
        colors.put(0, ContextCompat.getColor(getActivity(), R.color.text_color_black));
        colors.put(1, ContextCompat.getColor(getActivity(), R.color.text_color_black));
        colors.put(2, ContextCompat.getColor(getActivity(), R.color.color_primary));
        SingleChoiceDialogFragment scanFailed =
                SingleChoiceDialogFragment.newInstance(getString(R.string.title_something_went_wrong),
                        entries, colors, getString(R.string.err_qr_scanning_failed));

        DialogUtils.showDialogFragmentWithTarget(getActivity(), scanFailed,
                TAG_QR_SCAN_FAILED_DIALOG, this, REQUEST_QR_SCAN_FAILED);
    }

    /**
     * Register broadcast receiver to detect
     * when user has installed scanner.
     */
    private void registerInstallReceiver() {
        // The null check makes repeated calls no-ops, so the receiver is never registered twice.
        // The field also tells onSaveInstanceState whether install detection is active.
        if (installReceiver == null) {
            installReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts without extras are ignored entirely.
                    if (intent.getExtras() != null) {
                        String action = intent.getAction();
                        // If this is not PACKAGE_ADDED caused by package installation, abort
                        if (!Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                            logger.debug("setUpInstallBroadcastReceiver - " +
                                    "we do not care about the action " + action + ", aborting ..");
                            return;
                        }

                        // the intent data contains the package we care about
                        Uri data = intent.getData();
                        logger.debug("setUpInstallBroadcastReceiver - onReceive " +
                                "action: " + action + ", data: " + data);

                        // loop over our scanner package names and check if data
                        // matches one of them.
                        for (String pack : IntentIntegrator.TARGET_ALL_KNOWN) {
                            // The package URI is compared with each scanner package name; the
                            // first match ends the loop.
                            if (data.equals(Uri.parse("package:" + pack))) {
                                // If the data matches a scanner package, mark scanning for restart
                                logger.debug("setUpInstallBroadcastReceiver: Scanner was installed!");
                                onQrScannerInstalled();
                                return;
                            }
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // ACTION_PACKAGE_ADDED carries a package: data URI, and a filter without this data
            // scheme would not match it.
            intentFilter.addDataScheme("package");
            getActivity().registerReceiver(installReceiver, intentFilter);
        }
    }

    /**
     * This method will be called when we detect
     * a scanner install.
     */
    private void onQrScannerInstalled() {
        // One install is enough, so detection stops here. The scan itself is not started from the
        // receiver; onResume() starts it when it sees restartScanning.
        unregisterInstallReceiver();
        logger.debug("onQrScannerInstallDeteced called");
        restartScanning = true;
    }

    /**
     * Called when we wish to unregister install BroadcastReceiver.
     */
    private void unregisterInstallReceiver() {
        if (installReceiver != null) {
            getActivity().unregisterReceiver(installReceiver);
            // Clearing the field makes a second call a no-op and lets registerInstallReceiver
            // create a fresh receiver later.
            installReceiver = null;
        }
    }

    /**
     * This method will check if Controller with given
     * hwid is already added to server.
     */
    private void checkControllerExists() {
        logger.debug("checkIfControllerExists");
        // Init controller checker
        controllerChecker = new ForwardingListener();
        controllerChecker.setDelegate(this);

        // Retain object
        retainObject(controllerChecker);

        // Show progress
        DialogUtils.showProgressDialogFragment(getActivity(),
                getString(R.string.text_please_wait), true, TAG_PROGRESS,
                this, REQUEST_CHECK_IF_CONTROLLER_ALREADY_EXISTS);

        // Finally, start task
        DataTasks.findController(getActivity(), 2, hwid, controllerChecker);
    }

    /**
     * Forward to host activity.
     */
    private void forwardToHost(String hwid, int type, String action) {
        // Without a wizard the chosen configuration is dropped.
        if (getWizard() != null) {
            // Trigger event on wizard
            getWizard().configureWifiWithType(hwid, type, action);
        }
    }

    /**
     * Start pairing
     */
    private void startPairing() {
        //Pairing controller..
        if (!DialogUtils.hasDialogFragment(getActivity(),
                TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG) && getActivity() != null) {
            // Shown only if no dialog with this tag exists, so repeated calls do not stack
            // progress dialogs; the pair request below is sent every time.
            ProgressDialogFragment pd = ProgressDialogFragment.newInstanceWithRequestCode(
                    getString(R.string.text_paring), getString(R.string.text_this_may_take_minute), false,
                    true, REQUEST_PAIRING_IN_PROGRESS);

            // Show progress dialog and hookup target
            DialogUtils.showDialogFragmentWithTarget(getActivity(), pd,
                    TAG_PLEASE_WAIT_PAIRING_IN_PROGRESS_DIALOG, this,
                    REQUEST_PAIRING_DIALOG);
        }

        // Create controller
        controller = new Controller();

        // Execute pairing
        dataStore.pair(hwid);
    }

    /**
     * Static factory method for Fragments.
     * @return Instance.
     */
    public static QrScanRegistrationFragment newInstance() {
        return new QrScanRegistrationFragment();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // State is null on first creation, and the fields keep their defaults.
        if (state != null) {
            // Restore state
            restartScanning = state.getBoolean(STATE_RESTART_SCANNING);
            installDetectionEnabled = state.getBoolean(STATE_INSTALL_DETECTION_ENABLED);
            hwid = state.getString(STATE_HWID);
            // STATE_TYPE holds the whole QRHWID object; hwType is restored separately under its
            // own key.
            qrHwid = (QRHWID) state.getSerializable(STATE_TYPE);
            hwType = state.getInt(STATE_HW_TYPE);
            controller = (Controller) state.getSerializable(STATE_CONTROLLER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save state
        state.putBoolean(STATE_RESTART_SCANNING, restartScanning);
        // Saves whether the receiver is registered right now, so onResume() can register it once more
        // after a restore.
        state.putBoolean(STATE_INSTALL_DETECTION_ENABLED,
                installReceiver != null);
        state.putString(STATE_HWID, hwid);
        state.putSerializable(STATE_TYPE, qrHwid);
        state.putInt(STATE_HW_TYPE, hwType);
        state.putSerializable(STATE_CONTROLLER, controller);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate
        View v = inflater.inflate(R.layout.registration_wifi_s1_fragment_layout, null);

        // Apply font
        FontManager.getInstance(getActivity()).applyFont(v);

        final View scanButton = v.findViewById(R.id.button_scan_qr);
        // Set progress
        setProgress(v, 20);

        // Set up on scan button listener
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan is started 300 ms after the click, posted on the button, not inside
                // onClick.
                scanButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScanQr();
                    }
                }, 300L);
            }
        });

        // A retained ForwardingListener means a lookup was started before recreation; pointing its
        // delegate here makes onController reach this instance.
        Object retained = getDefaultRetained();
        // If we have retained object and we are
        // waiting for controller check results ..
        if (retained instanceof ForwardingListener) {
            // hook up the listener
            controllerChecker = (ForwardingListener) retained;
            controllerChecker.setDelegate(this);
        }

        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialogCancelled(int requestCode) {
        if (requestCode == REQUEST_CHECK_IF_CONTROLLER_ALREADY_EXISTS &&
                controllerChecker != null) {
            // Detaching the delegate drops a late lookup result, so no dialog pops up after the
            // user cancelled the progress.
            controllerChecker.setDelegate(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageButtonPressed(int requestCode, int buttonId) {
        logger.debug("onMessageDialogFragmentButtonPressed, requestCode: " +
                requestCode + ", buttonId: " + buttonId);

        // Confirmed manual input and a confirmed scan both lead to the same existence check. These
        // two ifs are separate, but the codes differ, so at most one runs.
        if (requestCode == REQUEST_CONFIRM_MANUAL_INPUT) {
            checkControllerExists();
        }

        if (requestCode == REQUEST_CONFIRM_USER_ACTION) {
            checkControllerExists();

        } else if (requestCode == REQUEST_CHOOSE_CONFIGURATION) {
            // Button 0 goes to WiFi and any other button to Ethernet; both pass the current hwid
            // and hwType.
            if (buttonId != 0) {
                // Forward to Ethernet registration fragment
                forwardToHost(hwid, hwType, "eu.jaltador.heating.ACTION_ETHERNET");

            } else {
                // Forward to WiFi registration fragment
                forwardToHost(hwid, hwType, "eu.jaltador.heating.ACTION_WIFI");
            }
        } else if (requestCode == REQUEST_WIFI_CONNECTION_FAILED) {

            // An existing controller object is updated in place; otherwise one is built with the
            // same id, hwid and password.
            if (controller != null) {
                // Set HWID, ID and CID.
                controller.setHwid(hwid);
                controller.setId(-1L);
                controller.setCID(password);
            } else {
                // Construct Controller
                controller = new Controller(-1L, hwid, password, "", "admin");
            }

            // Trigger event on wizard
            if (getWizard() != null) {
                getWizard().setController(controller);
            }
        } else if (requestCode == REQUEST_START_PAIRING && buttonId == 1) {
            startPairing();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onButtonClicked(int requestCode, int buttonId, Bundle data) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageCanceled(int requestCode) {
        logger.debug("onMessageDialogFragmentCanceled, requestCode: " + requestCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInputCancelled(int requestCode) {
        logger.debug("onInputDialogFragmentCanceled, requestCode: " + requestCode);

        // Cancelling manual entry goes back to the scan-failed choice instead of ending the step.
        if (requestCode == REQUEST_QR_MANUAL_INPUT) {
            showQrScanFailed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInputSubmitted(int requestCode, String text) {
        logger.debug("onInputDialogFragmentDone, requestCode: " +
                requestCode + ", input: " + text);

        if (requestCode == REQUEST_QR_MANUAL_INPUT) {
            // The text is taken as is; only hwid changes, while hwType and qrHwid keep their
            // earlier values.
            hwid = text;

            // Show dialog to confirm HWID
            MessageDialogFragment fr = MessageDialogFragment.newInstance(
                    getActivity().getString(R.string.title_step_one_end),
                    getActivity().getString(R.string.text_step_one_end, hwid),
                    getActivity().getString(R.string.btn_next_step), null, null);

            DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                    TAG_CONFIRM_USER_ACTION, this, REQUEST_CONFIRM_MANUAL_INPUT);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChoiceSelected(int requestCode, int choiceIndex) {
        // Indices follow the entry order of the dialog that sent them. Choosing install for the
        // scanner keeps the install receiver registered, so onResume() can restart the scan afterwards.
        if (requestCode == REQUEST_QR_SCAN_FAILED) {
            switch (choiceIndex) {
                case 0:
                    // Give user a chance to scan again
                    startScanQr();
                    break;
                case 1:
                    // Open dialog for HWID
                    startManualQrEntry();
                    break;
                default:
                    // Do nothing.
                    break;
            }

        } else if (requestCode == REQUEST_QR_SCANNER_NOT_FOUND && choiceIndex == 0) {
            // Install scanner now: open the Barcode Scanner page in the Play Store
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY.get(0))));
            } catch (ActivityNotFoundException e) {
                logger.warn("Google Play is not installed; cannot install the scanner");
            }

        } else if (requestCode == REQUEST_QR_SCANNER_NOT_FOUND && choiceIndex == 1) {
            // Unregister install receiver
            unregisterInstallReceiver();
            // User does not want to install the scanner!
            // Open dialog for HWID
            startManualQrEntry();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChoiceCancelled(int requestCode) {
        // Dismissing the scanner dialog stops install detection and falls back to the scan-failed
        // choice.
        if (requestCode == REQUEST_QR_SCANNER_NOT_FOUND) {
            // Unregister install receiver
            unregisterInstallReceiver();
            // User did not install a scanner and he has chosen to cancel..
            showQrScanFailed();
        }
    }

    /**
     * Handles the result of a QR scan. If scanning fails
     * we will let user know, so he can do something about it..
     */
    public void handleQrScanResult(IntentResult intentResult) {
        // intentResult must not be null; it is dereferenced straight away.
        logger.debug("handleQrScanResult (fragment) - intentResult: " + intentResult);

        // Check if we scanned a QR code
        if (!TextUtils.equals(intentResult.getFormatName(), "QR_CODE")) {
            // A cancelled scan has no format name, so it fails this check too.
            logger.error("handleQrScanResult - This is not a QR code, aborting!");
            showQrScanFailed();
            return;
        }

        // Parsed QR_CODE
        qrHwid = AppUtils.parseQrCode(intentResult.getContents());
        // A code that does not parse has no hwid and is refused like a failed scan.
        if (qrHwid.getHwid() == null) {
            showQrScanFailed();
            return;
        }
        // hwid and hwType are replaced by the parsed values; parseQrCode must return an object,
        // because it is dereferenced here.
        hwid = qrHwid.getHwid();
        hwType = qrHwid.getType();

        // Show dialog to confirm HWID
        MessageDialogFragment fr = MessageDialogFragment.newInstance(getActivity().getString(R.string.title_step_one_end),
                getActivity().getString(R.string.text_step_one_end, hwid), getActivity().getString(R.string.btn_ok), null, null);

        DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                TAG_CONFIRM_USER_ACTION, this, REQUEST_CONFIRM_USER_ACTION);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanner was installed meanwhile, scan again
        if (restartScanning) {
            // The flag is cleared before scanning so one detected install triggers exactly one
            // scan.
            restartScanning = false;
            startScanQr();
        }

        // Keep watching for a scanner install after state restore
        if (installDetectionEnabled) {
            registerInstallReceiver();
            // The flag is used once; a receiver that is already registered is left as it is.
            installDetectionEnabled = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver and the lookup delegate are released here so no broadcast or lookup result
        // reaches the fragment after onDestroy().
        unregisterInstallReceiver();
        if (controllerChecker != null) {
            controllerChecker.setDelegate(null);
            controllerChecker = null;
        }
    }

    @Override
    public void onController(ControllerWrapper cw) {
        // Dismiss progress
        DialogUtils.dismissDialog(getActivity(), TAG_PROGRESS);

        // The progress dialog is closed in both cases. A new hwid leads to the pairing-method
        // choice, while an existing one shows the registered controller's name, so
        // cw.getController() must be set then.
        if (!cw.isExists()) {
            MessageDialogFragment fr = MessageDialogFragment.newInstance(
                    getActivity().getResources().getString(R.string.title_pairing_method),
                    getActivity().getResources().getString(R.string.text_configure_or_skip_config),
                    getActivity().getResources().getString(R.string.text_wifi),
                    getActivity().getResources().getString(R.string.btn_pair), null);

            // Show dialog and set target
            DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                    TAG_CHOOSE_CONFIG, this, REQUEST_CHOOSE_CONFIGURATION);
        } else {
            MessageDialogFragment fr = MessageDialogFragment.newInstance(
                    getActivity().getString(R.string.title_controller_exists_dialog),
                    getString(R.string.text_reg_controller_exists, cw.getController().getName()),
                    getString(R.string.btn_ok), null, null);

            DialogUtils.showDialogFragmentWithTarget(getActivity(), fr,
                    TAG_HWID_EXISTS_DIALOG, this, REQUEST_HWID_ALREADY_EXISTS);
        }
    }
}
