/*
 * Decides at startup whether to send the user to login, controller pairing or the main screen.
 * First an UpgradeChecker runs; it is stored on the application, so a recreated activity
 * reattaches to it instead of starting a new check. When the check is done, the saved session
 * token and its age decide between login and loading the user through the request bus. The user
 * event then starts a remote controller fetch, or a local load when there is no network. Bus
 * results come back as events that each handler filters by tag. The remote path syncs controllers
 * and is answered by onControllersUpdated. The local path is answered by onControllersLoaded.
 */
package eu.jaltador.heating.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;

import eu.jaltador.heating.JaltadorHeatingApplication;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.bus.RequestDispatcher;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.User;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetControllersResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.UpgradeChecker;
import eu.jaltador.heating.util.model.ControllerGroup;

import java.util.ArrayList;

/** Start up view to decide if we need to pair a controller or register. */
public class LauncherActivity extends Activity implements
        UpgradeChecker.UpgradeListener {

    /**
     * The logger and the UpgradeChecker are held only until the upgrade check reports done or the
     * activity is destroyed.
     */
    private final Logger logger = Logger.getLogger(this);
    private UpgradeChecker loader;
    protected RequestDispatcher bus;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
      final JaltadorHeatingApplication app = (JaltadorHeatingApplication) getApplication();
      final Object item = app.getCurrentItem();
      // A null saved state means a fresh start, so a new check begins. After recreation, the
      // running checker is taken from the application and given this instance as its listener.
      if (savedInstanceState == null) {
        loader = new UpgradeChecker();
        app.setCurrentItem(loader);
        loader.checkForUpgrade(getApplicationContext(), this);
      } else if (item instanceof UpgradeChecker) {
        loader = (UpgradeChecker) item;
        loader.setUpgradeListener(this);
      }

        bus = RequestDispatcher.getInstance(this);
        bus.subscribe(this);
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      // Clearing the listener stops a check that is still running from calling back into this
      // destroyed instance.
      if (loader != null) {
        loader.setUpgradeListener(null);
        loader = null;
      }
        bus.unsubscribe(this);

        bus = null;
    }

    @Override
    public void onDone() {
    	logger.debug("onDbUpgradeCheckDone");

        ((JaltadorHeatingApplication) getApplication()).clearCurrentItem(UpgradeChecker.class);

        loader.setUpgradeListener(null);
        loader = null;
        final long sessionTokenTime = SharedPrefsHelper
                .getTokenValidationTime(getApplicationContext());
        final long currentTime = System.currentTimeMillis();

        final String sessionToken = SharedPrefsHelper
                .getSessionToken(LauncherActivity.this);

        // 2505600000 ms is 29 days. A token stored 30 days ago, or an empty token, sends the user
        // to login. A token stored 10 days ago leads to loading the user.
        if (currentTime - sessionTokenTime > 2505600000L
                || TextUtils.isEmpty(sessionToken)) {
        	logger.debug("invalid time current time: " + currentTime
                    + " session Time: " + sessionTokenTime);
            // The stale token is cleared, so a later launch also sees it as empty.
            SharedPrefsHelper.setSessionToken(getApplicationContext(), null);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // load the user
            bus.loadUser(getApplicationContext(),
                    SharedPrefsHelper.getUserEmail(this),
                    "eu.jaltador.heating.TAG_LAUNCHER_LOAD_USER");
        }
    }

    @Subscribe
    public void onUserLoaded(User result) {
        // Each handler receives every event of its type posted on the bus, so events not tagged
        // for this launcher are ignored.
        if (!result.getTag().equals(
                "eu.jaltador.heating.TAG_LAUNCHER_LOAD_USER")) {
            return;
        }
        user = result;

        // if we have a session token request controller info
        if (user.getTag().equals(
                "eu.jaltador.heating.TAG_LAUNCHER_LOAD_USER")
                && !TextUtils.isEmpty(SharedPrefsHelper
                        .getSessionToken(getApplicationContext()))) {

            // When online, controllers are fetched remotely under the GET tag. When offline, they
            // are loaded locally under the LOAD tag, and each tag is answered by a different
            // handler.
            if (AppUtils.isNetworkConnected(this)) {
                bus.getControllers("eu.jaltador.heating.TAG_LAUNCHER_GET_CONTROLLERS");

            } else {
                bus.loadControllers("eu.jaltador.heating.TAG_LAUNCHER_LOAD_CONTROLLERS");
            }

        }
    }

    /**
     * Open controller registration if no controllers were loaded, else open
     * main.
     * 
     * @param grp
     */
    @Subscribe
    public void onControllersLoaded(ControllerGroup grp) {
        logger.debug("onControllersLoaded");
        // Both ControllerGroup handlers receive every group, and only the group name decides which
        // one acts. This one reacts only to the local-load name.
        if (grp == null || !grp.getGroupName().equals("eu.jaltador.heating.TAG_LAUNCHER_LOAD_CONTROLLERS")) {
            return;
        }
        if (grp.getControllers().isEmpty()) {
            openRegisterController(true);
        } else {
            openMainActivity(grp.getControllers());
        }

    }

    @Subscribe
    public void onControllersUpdated(ControllerGroup grp) {
        logger.debug("onControllersUpdated");
        // This handler reacts only to groups produced by the sync started in
        // onGetControllersSuccess.
        if (!grp.getGroupName().equals("eu.jaltador.heating.TAG_LAUNCHER_UPDATE_CONTROLLERS")) {
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayList<Controller> list = grp.getControllers();
        if (list != null && list.size() > 0) {
            openMainActivity(list);
        } else {
            logger.debug("We don't have controllers, start pairing flow");
            openRegisterController(true);
        }

    }

    @Subscribe
    public void onGetControllersSuccess(GetControllersResp resp) {
        logger.debug("onGetControllersSuccess");
        if (resp.getTag().equals(
                "eu.jaltador.heating.TAG_LAUNCHER_GET_CONTROLLERS")) {

            // A null or empty remote list skips the sync and goes straight to pairing.
            if (resp.getControllers() != null
                    && resp.getControllers().size() >= 1) {
                for (Controller ctrl : resp.getControllers()) {
                    ctrl.setId(-1L);
                }
                // updates the controllers
                bus.syncControllers(
                        "eu.jaltador.heating.TAG_LAUNCHER_UPDATE_CONTROLLERS",
                        resp.getControllers());
                // The return ends this handler, because navigation happens later in
                // onControllersUpdated once the sync reports back.
                return;
            } else {
                openRegisterController(true);
            }

        }
    }

    /** Open add controller. */
    private void openRegisterController(boolean isFirstController) {

            // Copies the launch intent's notification extras onto the next intent, so the next
            // screen receives them.
            Intent intent = new Intent(this,
                    RegisterControllerInitActivity.class);

            AppUtils.copyNotificationExtras(this, getIntent(), intent);

            if (isFirstController) {
                Bundle args = new Bundle();
                // The fragment tag key, set to true, marks that this is the first controller being
                // registered.
                args.putBoolean("eu.jaltador.heating.TAG_REGISTRATION_FRAGMENT", true);
                intent.putExtras(args);
            }
            launchActivity(intent);
            finish();

    }

    /**
     * The found controllers are passed to the main screen. This activity is finished inside
     * launchActivity.
     */
    private void openMainActivity(ArrayList<Controller> list) {

        logger.debug("Controllers found");
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("eu.jaltador.heating.ARG_CONTROLLERS", list);
            AppUtils.copyNotificationExtras(this, getIntent(), intent);
            launchActivity(intent);

    }

    @Subscribe
    public void onRequestFailed(ErrorResp resp) {
        if (resp == null) {
            return;
        }

        // Only failures tagged for getting controllers are shown. No navigation follows an error
        // here.
        if (resp.getTag().equals("eu.jaltador.heating.TAG_GET_CONTROLLERS_FAILED")) {
            AppUtils.showErrors(this, resp.getErrors());
        }

    }

    /**
     * Calling overridePendingTransition(0, 0) around both starting the next screen and finishing
     * this one turns off the enter and exit animations.
     */
    private void launchActivity(Intent intent) {
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);

    }

}
