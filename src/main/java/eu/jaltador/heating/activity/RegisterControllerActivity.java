package eu.jaltador.heating.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.jaltador.heating.R;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.RegistrationWifiWizard;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetSystemParametersResp;
import eu.jaltador.heating.fragments.ControllerRegistrationFragment;
import eu.jaltador.heating.fragments.MessageDialogFragment;
import eu.jaltador.heating.fragments.PairingWifiFragment;
import eu.jaltador.heating.fragments.QrScanRegistrationFragment;
import eu.jaltador.heating.fragments.WifiNetworkRegistrationFragment;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.TimeUtils;

import java.util.ArrayList;

/**
 * {@link Activity} that comprises 4 {@link Fragment}s which
 * guide a user through the controller registration process.<br>
 * <br>
 * 
 * The first step - scanning the QR Code, consists of the
 * {@link eu.jaltador.heating.fragments.QrScanRegistrationFragment}. The second
 * step - configuring the network related settings, consists of the
 * {@link eu.jaltador.heating.fragments.WifiNetworkRegistrationFragment}. The
 * third step - pairing the phone with the controller to establish communication
 * between the application and the controller, consists of the
 * {@link eu.jaltador.heating.fragments.PairingWifiFragment}. The fourth and
 * final step - saving the controller setup to the db and updating the system
 * parameter data, consists of the
 * {@link eu.jaltador.heating.fragments.ControllerRegistrationFragment}. Each
 * {@link android.support.v4.app.Fragment} is its own
 * {@link android.support.v4.app.FragmentTransaction} on the
 * {@link RegisterControllerActivity}'s
 * {@link android.support.v4.app.FragmentManager}.
 */
public class RegisterControllerActivity extends BaseActivity implements MessageDialogFragment.MessageDialogListener, RegistrationWifiWizard {
	/**
	 * The controller being registered. Each completed step writes it to shared preferences so an
	 * interrupted session can be offered for continuation.
	 */
	private Controller controller;
	/**
	 * The step marker read at creation: "RWS1C", "RWS2C" or "RWS3C" means a saved session exists,
	 * and any other value means a new one. resetRegistration sets it to null.
	 */
	private String setupState;
	private String ssid;
	private String password;
	private String networkPrefix;
	/**
	 * The saved configuration type written by configureWifiWithType. onMessageButtonPressed calls
	 * equals on it, so it must be non-null when a saved session is continued.
	 */
	private String action;
	/**
	 * Initialize the {@link RegisterControllerActivity}. Initialize state
	 * variables and load any content that can be loaded without user input.
	 * Configure the {@link android.support.v7.widget.Toolbar} used on this
	 * {@link Activity}. Decide whether to start a new
	 * {@link eu.jaltador.heating.fragments.QrScanRegistrationFragment} or to
	 * load an existing registration session's {@link RegistrationWifiWizard}
	 * state.
	 * 
	 * @param savedInstanceState
	 *            {@link Bundle} - contains this {@link Activity}'s previously
	 *            frozen state, if such exists.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_wifi_activity_layout);
		// The SSID of the phone's WiFi network (step 2) is readable only with location access.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
		setToolbarTitle(this.getResources().getString(R.string.title_controller_wifi_setup), false);
		setSupportActionBar(getToolbar());
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Read before the bundle check so that both branches and the later dialog callbacks see
		// the persisted step.
		setupState = SharedPrefsHelper.getRegistrationState(this);
		action = SharedPrefsHelper.getRegistrationStateMode(getApplicationContext());
		// After recreation the fields come from the bundle and the continue dialog is not shown
		// again. Shared preferences are only consulted on a fresh start.
		if (savedInstanceState != null) {
			controller = (Controller) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLER");
			ssid = savedInstanceState.getString("eu.jaltador.heating.STATE_SSID");
			password = savedInstanceState.getString("eu.jaltador.heating.STATE_PASSWORD");
			networkPrefix = savedInstanceState.getString("eu.jaltador.heating.STATE_NETWORK_PREFIX");
		} else {
			// Each saved marker restores the persisted controller and asks whether to continue.
			// Any other value, including NO_STRING or nothing stored, starts a new session.
			if (TextUtils.equals("RWS1C", setupState)) {
				controller = SharedPrefsHelper.getRegistrationStateData(this);
				showContinueDialog(setupState);
			} else if (TextUtils.equals("RWS2C", setupState)) {
				controller = SharedPrefsHelper.getRegistrationStateData(this);
				showContinueDialog(setupState);
			} else if (TextUtils.equals("RWS3C", setupState)) {
				controller = SharedPrefsHelper.getRegistrationStateData(this);
				showContinueDialog(setupState);
			} else {
				resetRegistration();
			}
		}
	}

	/**
	 * Freeze the state of the {@link RegisterControllerActivity} on
	 * orientation changes and other actions that will trigger an activity
	 * recreation.
	 * 
	 * @param savedInstanceState
	 *            {@link Bundle} to freeze the {@link RegisterControllerActivity}
	 *            state in.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read back in onCreate.
		savedInstanceState.putSerializable("eu.jaltador.heating.STATE_CONTROLLER", controller);
		savedInstanceState.putString("eu.jaltador.heating.STATE_SSID", ssid);
		savedInstanceState.putString("eu.jaltador.heating.STATE_PASSWORD", password);
		savedInstanceState.putString("eu.jaltador.heating.STATE_NETWORK_PREFIX", networkPrefix);
	}

	/**
	 * Get the result of the QR Code scan. Forward the
	 * {@link IntentResult} to the
	 * {@link eu.jaltador.heating.fragments.QrScanRegistrationFragment}, if it
	 * is available.
	 * 
	 * @param requestCode
	 *            {@link Integer} the application code identifying the result
	 *            intent.
	 * @param resultCode
	 *            {@link Integer} the operation result code.
	 * @param intent
	 *            {@link Intent} containing the {@link IntentResult}.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// parseActivityResult returns null for results that do not come from the scanner, so those
		// are ignored here.
		IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (intentResult != null) {
			handleQrScanResult(intentResult);
		}
	}

	/**
	 * Switch handler for back button presses. Handle back button clicks to
	 * safely accommodate user navigation through the registration steps.
	 */
	@Override
	public void onBackPressed() {
		// Step 1 is always the first back stack entry. With fewer than two entries, going back
		// would empty the container, so the activity finishes instead.
		if (getSupportFragmentManager().getBackStackEntryCount() < 2) {
			this.finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Forward the {@link IntentResult} to the
	 * {@link eu.jaltador.heating.fragments.QrScanRegistrationFragment} if it
	 * is available.
	 * 
	 * @param intentResult
	 *            {@link IntentResult} containing the data from the scanned QR
	 *            Code.
	 */
	private void handleQrScanResult(IntentResult intentResult) {
        log.debug("handleQrScanResult (activity) - intentResult: " + intentResult);
		// The tag must match the one used in showRegistrationStep1. If step 1 is no longer
		// attached, the scan result is dropped and only logged.
		QrScanRegistrationFragment step1Fragment = (QrScanRegistrationFragment) getSupportFragmentManager()
				.findFragmentByTag("eu.jaltador.heating.FRAGMENT_TAG_STEP_1");
		if (step1Fragment == null) {
            log.warn("handleQrScanResult: Can't forward the result, no target fragment!");
			return;
		}
		step1Fragment.handleQrScanResult(intentResult);
	}

	/**
	 * Handler for the Controller Registration fragment, in case it needs to
	 * save and object into a local storage.
	 * 
	 * @param controller
	 *            {@link Controller} to be saved.
	 */
	@Subscribe
	public void controllerSaved(Controller controller) {
		// The tag selects the stage. The S3 tag comes from onStep3Completed and leads to step 4. The
		// plain tag comes from systemParametersSaved and ends the flow. The tag must be non-null.
		if (controller.getTag().equals("eu.jaltador.heating.TAG_REGISTRATION_CONTROLLER_SAVED_S3")) {
			log.debug("controllerSaved()");
			this.controller = controller;
			showRegistrationStep4(controller, false);
		} else if (controller.getTag().equals("eu.jaltador.heating.TAG_REGISTRATION_CONTROLLER_SAVED")) {
			ArrayList<Controller> controllers = new ArrayList<>();
			if (controller.getCID() == null) {
				// this needs to handle the error.. there are no controllers
				// registered.. the setup has gone wrong..
                log.debug("Something went wrong");
			} else {
				controllers.add(controller);
				// getCallingActivity is non-null only when this activity was started for a result.
				// If MainActivity is that caller, returning RESULT_OK is enough. Otherwise a new
				// MainActivity receives the one-element list.
				if (this.getCallingActivity() != null
						&& this.getCallingActivity().getClassName().equals(MainActivity.class.getName())) {
					setResult(RESULT_OK);
					finish();
				} else {
					Intent mainActivityIntent = new Intent(this, MainActivity.class);
					mainActivityIntent.putExtra("eu.jaltador.heating.ARG_CONTROLLERS", controllers);
					setResult(RESULT_OK);
					startActivity(mainActivityIntent);
					this.finish();
				}
			}
		}
	}

	/**
	 * Handler for the system parameter data request.
	 * 
	 * @param getSystemParametersResp
	 *            {@link GetSystemParametersResp} containing the requested data.
	 */
	@Subscribe
	public void getSystemParametersSuccess(GetSystemParametersResp getSystemParametersResp) {
		// Only responses carrying the tag set in requestSystemParameters are handled.
		if (getSystemParametersResp.getTag().equals("eu.jaltador.heating.TAG_REGISRATION_WIFI_ACTIVITY")) {
			log.debug("onGetSystemParametersSuccess");
			SystemParameters systemParameters = getSystemParametersResp.getParameters();
			// The id is reset to -1 and the timezone replaced with the device offset before
			// saving. The save completes in systemParametersSaved under the save tag.
			systemParameters.setId(-1L);
			systemParameters.setCuTimezone(TimeUtils.getTimezoneOffset());
			dispatcher.saveSystemParameters(this, controller.getId(), systemParameters,
					"eu.jaltador.heating.TAG_REGISRATION_SAVE_PARAMETERS");
		}
	}

	/**
	 * Handler for the system parameters data error. The failure is only
	 * logged, the user is not notified.
	 * 
	 * @param errorResp
	 *            {@link ErrorResp} the error response data.
	 */
	@Subscribe
	public void requestFailure(ErrorResp errorResp) {
		// Only non-200 responses are considered. Tags other than the two listed are ignored.
		if (errorResp.getStatusCode() != 200) {
			if (errorResp.getTag().equals("eu.jaltador.heating.TAG_GET_SYSTEM_PARAMETERS_FAILED")) {
                log.debug("getSystemParametersRequest failed");
				if (controller == null) {
                    log.debug("getSystemParametersRequest failed controller id null");
				}
			} else if (errorResp.getTag().equals("eu.jaltador.heating.TAG_GET_ACTIVE_ZONE_BASIC_INFO_FAILED")) {
                log.debug("getActiveZoneBasicInfoRequest failed");
			}
		}
	}

	/**
	 * Last hop before the final save. The controller is saved under
	 * TAG_REGISTRATION_CONTROLLER_SAVED, which controllerSaved treats as the end of the flow.
	 */
	@Subscribe
	public void systemParametersSaved(SystemParameters systemParameters) {
		log.debug("systemParametersSaved");
		if (systemParameters.getTag().equals("eu.jaltador.heating.TAG_REGISRATION_SAVE_PARAMETERS")) {
			dispatcher.saveController(this, controller, "eu.jaltador.heating.TAG_REGISTRATION_CONTROLLER_SAVED");
		}
	}

	/**
	 * Step 1 has produced a HWID. Only the Wi-Fi type records RWS1C. Any other type records RWS2C
	 * because it skips the network step and goes straight to pairing with null credentials. The
	 * type is stored as the mode so a resumed session takes the same path.
	 */
	@Override
	public void configureWifiWithType(String HWID, int type, String configType) {
        log.debug("onStep1Completed called, HWID: " + HWID);
		// Set before persisting so the saved controller carries the HWID. Step 2 needs at least
		// its first five characters.
		controller.setHwid(HWID);
		SharedPrefsHelper.setRegistrationState(this, configType.equals("eu.jaltador.heating.ACTION_WIFI") ? "RWS1C" : "RWS2C");
		SharedPrefsHelper.setRegistrationStateData(this, controller);
		SharedPrefsHelper.setRegistrationStateMode(getApplicationContext(), configType);
		if (configType.equals("eu.jaltador.heating.ACTION_WIFI")) {
			showRegistrationStep2(false);
		} else {
			showRegistrationStep3(null, null, null, false);
		}
	}

	/**
	 * The dialog is shown with request code 0, which onMessageButtonPressed and onMessageCanceled
	 * match. setupState must be non-null.
	 */
	private void showContinueDialog(String setupState) {
		if (!setupState.equals(SharedPrefsHelper.NO_STRING)) {
			MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(
					getString(R.string.title_continue_with_setup),
					getString(R.string.text_would_you_like_to_continue_setup), getString(R.string.btn_continue),
					getString(R.string.btn_new), null);
			DialogUtils.showDialogFragmentWithTarget(this, messageDialogFragment,
					"eu.jaltador.heating.TAG_REGISTRATION_CONTINUE", null, 0);
		}
	}

	/**
	 * Starts a fresh session: a new admin controller, the persisted state cleared, and step 1
	 * shown. setupState is cleared last so later dialog callbacks no longer see the old marker.
	 */
	private void resetRegistration() {
		controller = new Controller();
		controller.setPermissionLevel("admin");
		SharedPrefsHelper.setRegistrationState(this, SharedPrefsHelper.NO_STRING);
		SharedPrefsHelper.setRegistrationStateData(this, controller);
		showRegistrationStep1(false);
		setupState = null;
	}

	/**
	 * The response comes back to getSystemParametersSuccess with this tag. Without a controller,
	 * nothing is requested.
	 */
	private void requestSystemParameters() {
        log.debug("getSystemParameters");
		if (controller != null) {
			dispatcher.getSystemParameters(controller.getCID(), "eu.jaltador.heating.TAG_REGISRATION_WIFI_ACTIVITY");
		}
	}

	/**
	 * Pairing has produced the CID. RWS3C and the controller are persisted before the save request
	 * so an interrupted session keeps the CID. The save response comes back to controllerSaved
	 * with the S3 tag.
	 */
	@Override
	public void onStep3Completed(String connectedCID) {
		log.debug("onStep3Completed, cid: " + connectedCID);
		controller.setCID(connectedCID);
		controller.setId(-1L);
		SharedPrefsHelper.setRegistrationState(this, "RWS3C");
		SharedPrefsHelper.setRegistrationStateData(this, controller);
		dispatcher.saveController(this, controller, "eu.jaltador.heating.TAG_REGISTRATION_CONTROLLER_SAVED_S3");
	}

	@Override
	public void onMessageButtonPressed(int requestCode, int whichButton) {
		// Request code 0 is the continue dialog. Button 0 is treated as continue, and any other
		// button resets.
		if (requestCode == 0 && whichButton == 0) {
			// continue saved setup action
			if (TextUtils.equals(SharedPrefsHelper.NO_STRING, setupState)) {
				resetRegistration();
			} else {
				// Step 1 is pushed first so it stays at the bottom of the back stack under the
				// resumed step, which onBackPressed relies on. Ethernet sessions jump to step 3 at
				// RWS2C. Any paired session (RWS3C) jumps to step 4 with the persisted controller.
				showRegistrationStep1(false);
				if (action.equals("eu.jaltador.heating.ACTION_ETHERNET") || TextUtils.equals("RWS3C", setupState)) {
					if (TextUtils.equals("RWS2C", setupState)) {
						this.showRegistrationStep3(null, null, null, false);
						return;
					} else if (TextUtils.equals("RWS3C", setupState)) {
						this.showRegistrationStep4(SharedPrefsHelper.getRegistrationStateData(getApplicationContext()), false);
						return;
					}
				}
                // Other combinations resume at step 2, which requires the restored controller to
                // carry a HWID of at least five characters.
                showRegistrationStep2(false);
            }
		} else if (requestCode == 0) {
			// cancel saved setup action
			resetRegistration();
		}
	}

	/**
	 * Dismissing the continue dialog counts as choosing a new session.
	 */
	@Override
	public void onMessageCanceled(int requestCode) {
		if (requestCode == 0) {
			// cancel saved setup action
			resetRegistration();
		}
	}

	/**
	 * Step 2 is complete. The network values are kept in fields so they survive recreation through
	 * onSaveInstanceState.
	 */
	@Override
	public void configureWifi(String ssid, String password, String prefix) {
        log.debug("onStep2Completed");
		SharedPrefsHelper.setRegistrationState(this, "RWS2C");
		SharedPrefsHelper.setRegistrationStateData(this, controller);
		// The tag must match the one the Wi-Fi dialog was shown with.
		DialogUtils.dismissDialog(this, "eu.jaltador.android.WIFI__DIALOG");
		this.ssid = ssid;
		this.password = password;
		this.networkPrefix = prefix;
		showRegistrationStep3(ssid, password, prefix, false);
	}

	/**
	 * Adopts the given controller, clears the persisted step marker, and continues as in
	 * setConfiguredController.
	 */
	@Override
	public void setController(Controller controller) {
		SharedPrefsHelper.setRegistrationState(this, SharedPrefsHelper.NO_STRING);
		SharedPrefsHelper.setRegistrationStateData(this, controller);
		controller.setId(-1L);
		this.controller = controller;
		setConfiguredController(controller);
	}

	/**
	 * Does not replace the controller field. The system parameter request uses whatever that field
	 * currently holds.
	 */
	@Override
	public void setConfiguredController(Controller controller) {
		SharedPrefsHelper.setRegistrationState(this, SharedPrefsHelper.NO_STRING);
		SharedPrefsHelper.setRegistrationStateData(this, controller);
		requestSystemParameters();
	}

	/**
	 * Load the QR Code scan fragment i.e. registration step 1.
	 * 
	 * @param createNewFragment
	 *            {@link Boolean} - whether we should search for a saved
	 *            {@link Fragment} or create a new one.
	 */
	public void showRegistrationStep1(boolean createNewFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		QrScanRegistrationFragment qrScanRegistrationFragment = (QrScanRegistrationFragment) fragmentManager
				.findFragmentByTag("eu.jaltador.heating.FRAGMENT_TAG_STEP_1");
		// Nothing happens when the fragment already exists and createNewFragment is false. An
		// IllegalStateException from the named-transaction call is only logged.
		if (qrScanRegistrationFragment != null && createNewFragment && fragmentManager.getBackStackEntryCount() != 0) {
			try {
				fragmentManager.popBackStack("eu.jaltador.heating.TRANSACTION_TO_STEP_1", 0);
			} catch (IllegalStateException exc) {
                log.error("showRegistrationStep1" + ", tryBackstack: " + createNewFragment, exc);
			}
		} else if (qrScanRegistrationFragment == null) {
			QrScanRegistrationFragment newQrScanRegistrationFragment = QrScanRegistrationFragment.newInstance();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Step 1 is added rather than replaced, so it becomes the first back stack entry.
			fragmentTransaction.add(R.id.layout_registration_wifi_fragment_container,
					newQrScanRegistrationFragment, "eu.jaltador.heating.FRAGMENT_TAG_STEP_1");
			// This name must match the one passed in the branch above.
			fragmentTransaction.addToBackStack("eu.jaltador.heating.TRANSACTION_TO_STEP_1");
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Load the Wifi scan fragment i.e. registration step 2.
	 * 
	 * @param createNewFragment
	 *            {@link Boolean} - whether we should search for a saved
	 *            {@link Fragment} or create a new one.
	 */
	public void showRegistrationStep2(boolean createNewFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
        WifiNetworkRegistrationFragment wifiNetworkRegistrationFragment = (WifiNetworkRegistrationFragment) fragmentManager
				.findFragmentByTag("eu.jaltador.heating.FRAGMENT_TAG_STEP_2");
		if (wifiNetworkRegistrationFragment != null && createNewFragment
				&& fragmentManager.getBackStackEntryCount() != 0) {
			try {
				fragmentManager.popBackStack("eu.jaltador.heating.TRANSACTION_TO_STEP_2", 0);
			} catch (IllegalStateException exc) {
                log.error("showRegistrationStep2" + ", tryBackstack: " + createNewFragment, exc);
			}
		} else if (wifiNetworkRegistrationFragment == null) {
			WifiNetworkRegistrationFragment networkRegistrationFragment = 
                    WifiNetworkRegistrationFragment.newInstance(controller.getHwid().substring(0, 5));
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.layout_registration_wifi_fragment_container,
                    networkRegistrationFragment, "eu.jaltador.heating.FRAGMENT_TAG_STEP_2");
			fragmentTransaction.addToBackStack("eu.jaltador.heating.TRANSACTION_TO_STEP_2");
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Load the pairing fragment i.e. registration step 3.
	 * 
	 * @param createNewFragment
	 *            {@link Boolean} - whether we should search for a saved
	 *            {@link Fragment} or create a new one.
	 */
	private void showRegistrationStep3(String ssid, String password, String networkPrefix, boolean createNewFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		PairingWifiFragment pairingWifiFragment = (PairingWifiFragment) fragmentManager
				.findFragmentByTag("eu.jaltador.heating.FRAGMENT_TAG_STEP_3");
		if (pairingWifiFragment != null && createNewFragment
				&& fragmentManager.getBackStackEntryCount() != 0) {
			try {
				fragmentManager.popBackStack("eu.jaltador.heating.TRANSACTION_TO_STEP_3", 0);
			} catch (IllegalStateException exc) {
                log.error("showRegistrationStep3" + ", tryBackstack: " + createNewFragment, exc);
			}
		} else if (pairingWifiFragment == null) {
			// ssid, password and networkPrefix are null for Ethernet and for resumed sessions.
			// They are passed on as they are.
			PairingWifiFragment newpairingWifiFragment = PairingWifiFragment.newInstance(networkPrefix, controller.getHwid(), ssid,
                    password);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.layout_registration_wifi_fragment_container,
					newpairingWifiFragment, "eu.jaltador.heating.FRAGMENT_TAG_STEP_3");
			fragmentTransaction.addToBackStack("eu.jaltador.heating.TRANSACTION_TO_STEP_3");
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Load the Controller setup fragment i.e. registration step 4.
	 * 
	 * @param controller
	 *            {@link Controller} to be saved in the db and in system
	 *            parameters.
	 * @param createNewFragment
	 *            {@link Boolean} - whether we should search for a saved
	 *            {@link Fragment} or create a new one.
	 */
	private void showRegistrationStep4(Controller controller, boolean createNewFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		ControllerRegistrationFragment controllerRegistrationFragment = (ControllerRegistrationFragment) fragmentManager
				.findFragmentByTag("eu.jaltador.heating.FRAGMENT_TAG_STEP_4");
		if (controllerRegistrationFragment != null && createNewFragment
				&& fragmentManager.getBackStackEntryCount() != 0) {
			try {
				fragmentManager.popBackStack("eu.jaltador.heating.TRANSACTION_TO_STEP_4", 0);
			} catch (IllegalStateException exc) {
                log.error("showRegistrationStep2" + ", tryBackstack: " + createNewFragment, exc);
			}
		} else if (controllerRegistrationFragment == null) {
			ControllerRegistrationFragment newControllerRegistrationFragment = 
                    ControllerRegistrationFragment.newInstance(controller);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.layout_registration_wifi_fragment_container,
					newControllerRegistrationFragment, "eu.jaltador.heating.FRAGMENT_TAG_STEP_4");
			fragmentTransaction.addToBackStack("eu.jaltador.heating.TRANSACTION_TO_STEP_4");
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Get the currently processing {@link Controller}.
	 * 
	 * @return {@link Controller} scanned in using the QR Code and soon to be
	 *         registered to the currently logged in user.
	 */
	@Override
	public Controller getController() {
		return this.controller;
	}
}
