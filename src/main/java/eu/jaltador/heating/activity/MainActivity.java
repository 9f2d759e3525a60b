/*
 * Hosts the heating controllers as swipeable pages and routes navigation-drawer choices to
 * pairing, device management, invitations, alarms, sign-out and account deletion. Controllers come
 * from the launch intent's extras on first creation or from saved state after recreation, while
 * alarms arrive later through the event bus; both are written back in onSaveInstanceState. Results
 * come back as activity results and dialog callbacks keyed by request code, and as bus events
 * filtered by the tag passed to the dispatcher call. Account deletion is a chain: password dialog,
 * deleteCurrentUser, then deleteUser, and only that second response clears the stored session and
 * opens login.
 */
package eu.jaltador.heating.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import eu.jaltador.heating.JaltadorHeatingApplication;
import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.ControllerPagerAdapter;
import eu.jaltador.heating.adapters.DrawerAdapter;
import eu.jaltador.heating.data.Alarm;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.response.DeleteCurrentUserResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetAlarmsResp;
import eu.jaltador.heating.data.response.JoinAccountResp;
import eu.jaltador.heating.fragments.FullHouseFragment;
import eu.jaltador.heating.fragments.InputDialog;
import eu.jaltador.heating.fragments.MessageDialogFragment;
import eu.jaltador.heating.fragments.ProgressDialogFragment;
import eu.jaltador.heating.service.RegistrationIntentService;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.FontManager;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.model.ControllerGroup;
import eu.jaltador.heating.util.model.KeyValue;

import java.util.ArrayList;

/**
 * Main screen: one pager page per controller, plus a navigation drawer. Request results arrive in
 * the annotated public methods below. Each one checks the tag string that was passed with the
 * matching RequestDispatcher call.
 */
public class MainActivity extends BaseActivity implements InputDialog.InputListener,
                                                                  MessageDialogFragment.MessageDialogListener {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private TextView titleView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Drawer position chosen by the last click, or -1 for none; onDrawerClosed acts on it and
     * resets it to -1, so each choice runs once.
     */
    private int selectedDrawerItem = -1;

    /**
     * Controllers shown in the pager; the whole list is replaced by the launch extras on first
     * creation and by each accepted load in onControllersLoaded, and the adapter is handed the new
     * list each time.
     */
    private ArrayList<Controller> controllers;
    /**
     * Latest alarms from getAlarmsSuccess or saved state; null until one of them fills it, and
     * passed unchanged to the alarm list screen.
     */
    private ArrayList<Alarm> alarms;

    private ViewPager viewPager;
    private ControllerPagerAdapter pagerAdapter;
    /**
     * Controller from the last successful join, used to append it and to name it in the
     * confirmation message.
     */
    private Controller joinedController;

    /**
     * Index of the last selected page; onPageSelected sets it and setUpControllers reapplies it
     * whenever it builds a new adapter, so rebuilding after a deletion keeps the same index.
     */
    private int pagerPosition;
    /**
     * Set when the pairing flow returns; the next accepted controller load jumps to the last page
     * and clears it. It is saved with the instance state, so a recreation between those two steps
     * keeps it.
     */
    private boolean newControllerAdded;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // From Android 13 the alarm notifications need the user's permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }

        // The registration service is started only while the application reports that it has not
        // started yet.
        if (!((JaltadorHeatingApplication) this.getApplication()).isStarted()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        setToolbarTitle(getString(R.string.title_full_house), false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FontManager.getInstance(this).setActionbarFont(this);

        selectDrawerItem(selectedDrawerItem);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_nav_drawer);

        titleView = (TextView) getToolbar().findViewById(R.id.title);

        controllers = new ArrayList<Controller>();

        viewPager = (ViewPager) findViewById(R.id.pager);
        // Reads back the drawer choice, page and new-controller flag with the keys used in
        // onSaveInstanceState; on first launch they fall back to -1, 0 and false.
        selectedDrawerItem = savedInstanceState != null ?
                savedInstanceState.getInt(
                        "eu.jaltador.heating.STATE_SELECTED_DRAWER_ITEM") : -1;

        this.pagerPosition = savedInstanceState != null ?
                savedInstanceState.getInt(
                        "eu.jaltador.heating.STATE_PAGER_POSITION") : 0;

        this.newControllerAdded = savedInstanceState != null && savedInstanceState.getBoolean(
                "eu.jaltador.heating.STATE_NEW_CONTROLLER_ADDED");

        viewPager.setCurrentItem(pagerPosition);

        if (savedInstanceState != null) {
            // After recreation the saved list is added into the fresh list; on first launch the
            // list object is swapped for the one in the launch intent's extras.
            controllers.addAll(
                    (ArrayList<Controller>) savedInstanceState.getSerializable(
                            "eu.jaltador.heating.STATE_CONTROLLERS"));

            alarms = (ArrayList<Alarm>) savedInstanceState.getSerializable(
                    "eu.jaltador.heating.STATE_ALARMS");

        } else {
            controllers = (ArrayList<Controller>) getIntent()
                    .getExtras()
                    .getSerializable("eu.jaltador.heating.ARG_CONTROLLERS");
        }

        // The badge starts from the saved alarms when there are any, otherwise at 0 until
        // getAlarmsSuccess delivers a count.
        int unreadAlarms = 0;
        if (alarms != null) {
            unreadAlarms = AppUtils.countUnreadAlarms(alarms);
        }

        // The drawer, its adapter and its toggle are wired only when the layout contains both
        // drawer views.
        if (drawerLayout != null && drawerList != null) {
            drawerList.setAdapter(
                    new DrawerAdapter(
                            this,
                            unreadAlarms));

            drawerList.setOnItemClickListener(new MainActivity.DrawerItemClickListener());

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(),
                                                               R.string.text_drawer_open,
                                                               R.string.text_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // the chosen drawer item is acted on once the drawer has closed
                    selectDrawerItem(selectedDrawerItem);
                    selectedDrawerItem = -1;
                    invalidateOptionsMenu();
                    if (!AppUtils.isNetworkConnected(MainActivity.this)) {
                        showNoConnectionSnackbar();
                    }
                }
            };

            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }

        // Stamps the current time as the token validation time each time this screen is created.
        SharedPrefsHelper.setTokenValidationTime(this, System.currentTimeMillis());
        AppUtils.showNotificationIfNeeded(this, getIntent(), savedInstanceState);
        setTitleText(getResources().getString(R.string.title_main_activity));
        setUpControllers();
        // Only dispatches the request; the alarms and their unread count reach this screen later
        // through getAlarmsSuccess.
        loadAlarms();
    }

    /**
     * Calls updateController on every page's fragment, fetched via instantiateItem. Does nothing until
     * setUpControllers has built an adapter.
     */
    private void refreshFragments() {
        if (pagerAdapter != null) {
            // Walks pages 0 to getCount() - 1, so with an empty controller list no fragment is
            // touched.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Each page is cast to FullHouseFragment, so the adapter has to produce only that
                // fragment type.
                FullHouseFragment f = (FullHouseFragment)
                        pagerAdapter.instantiateItem(viewPager, i);
                if (f != null) {
                    log.debug("Fragment not null update fragments");
                    f.updateController();
                }

            }
        }
    }

    /**
     * Same walk over the pages as refreshFragments, but calls loadRelays. It runs when request code 1
     * returns.
     */
    private void reloadFragments() {
        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                FullHouseFragment f = (FullHouseFragment)
                        pagerAdapter.instantiateItem(viewPager, i);
                if (f != null) {
                    log.debug("Fragment not null update fragments");
                    f.loadRelays();
                }

            }
        }
    }

    /**
     * Shows a progress dialog under the given tag with no target fragment; callers close it later
     * by the same tag, as the join flow does with TAG_PROGRESS_JOIN_ACCOUNT.
     */
    private void showProgressDialog(String title, String message, String tag, int requestCode) {
        DialogUtils.showDialogFragmentWithTarget(MainActivity.this,
                                                 ProgressDialogFragment
                                                         .newInstance(title, message),
                                                 tag,
                                                 null,
                                                 requestCode);
    }

    /**
     * Maps drawer positions to actions: 0 pairing, 1 manage devices, 2 invite user, 3 alarm list,
     * 4 sign-out dialog, 5 delete-account dialog; any other value, including -1, does nothing.
     */
    private void selectDrawerItem(int position) {
        switch (position) {
            case 0: {
                startPairingFlow();
                break;
            }

            case 1: {
                openManageDevices();
                break;
            }

            case 2: {
                openInviteUser();
                break;
            }

            case 3: {
                openAlarmList();
                break;
            }

            case 4: {
                showLogOutDialog();
                break;
            }

            case 5: {
                // Asks for the password under request code 20; onInputSubmitted passes the entered
                // text to deleteCurrentUser.
                DialogUtils.showDialogFragmentWithTarget(this,
                                                         InputDialog
                                                                 .newInstance(getString(
                                                                                      R.string.title_delete_current_user),
                                                                              getString(
                                                                                      R.string.hint_password),
                                                                              getString(
                                                                                      R.string.btn_delete),
                                                                              1,
                                                                              0,
                                                                              "",
                                                                              ""),
                                                         "eu.jaltador.heating.TAG_DELETE_USER_DIALOG",
                                                         null,
                                                         20);
                break;
            }
        }
    }

    /**
     * Sends the join request first and then shows the progress dialog; onJoinAccountSuccess, or
     * onRequestFailed for a join failure, dismisses it by its tag.
     */
    private void startJoinAccount(String cid) {
        log.debug("startJoinAccount()");
        dispatcher.joinAccount(getApplicationContext(), cid, "eu.jaltador.heating.TAG_JOIN_ACCOUNT_ADD_CONTROLLER");

        showProgressDialog(getString(R.string.text_joining_account),
                           getString(R.string.text_please_wait),
                           "eu.jaltador.heating.TAG_PROGRESS_JOIN_ACCOUNT",
                           23);

    }

    /**
     * Pushes the unread count into the drawer's adapter; skipped when the drawer was not wired or
     * holds an adapter of another type.
     */
    private void updateAlarmBadge(int unreadCount) {

        if (drawerList != null && drawerList.getAdapter() != null) {
            if (drawerList.getAdapter() instanceof DrawerAdapter) {
                ((DrawerAdapter) drawerList.getAdapter()).setNotificationCount(unreadCount);
            }
        }
    }

    private void loadAlarms() {
        dispatcher.getAlarms("eu.jaltador.heating.TAG_MAIN_ACTIVITY_GET_ALARMS");
    }

    /**
     * Builds a fresh adapter over the current list on each call, which is how onControllerDeleted
     * redraws the pager after a removal; does nothing while the list is null.
     */
    private void setUpControllers() {
        log.debug("setUpControllers");
        if (controllers != null) {

            FragmentManager fm = getSupportFragmentManager();

            pagerAdapter = new ControllerPagerAdapter(fm, this, controllers);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setPageMargin(16);
            viewPager.setCurrentItem(pagerPosition);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Logs the selected page's controller, then remembers the index for the next
                    // adapter rebuild.
                    FullHouseFragment f =
                            (FullHouseFragment) pagerAdapter.instantiateItem(viewPager, i);

                    if (f.getController() != null) {
                        log.debug("Selected controller: " + f.getController().getName());
                    }

                    if (pagerAdapter != null) {
                        pagerPosition = i;
                    }

                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

        }
    }

    /**
     * Only records the clicked position and closes the drawer; the matching action runs in
     * onDrawerClosed.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            drawerList.setItemChecked(position, true);
            drawerLayout.closeDrawer(drawerList);

            // Because selectedDrawerItem is reset to -1 after each close, clicking the same item
            // again is still recorded.
            if (position != selectedDrawerItem) {
                selectedDrawerItem = position;
            }
        }
    }

    /**
     * Hands the current alarms to the alarm list under request code 4; when it returns, the alarms
     * are fetched again.
     */
    private void openAlarmList() {
        Intent intent = new Intent(MainActivity.this, AlarmListActivity.class);
        intent.putExtra("eu.jaltador.heating.EXTRA_NOTIFICATIONS_LIST", alarms);
        startActivityForResult(intent, 4);
    }

    /**
     * Confirm-or-cancel dialog under request code 27; onMessageButtonPressed signs out only for
     * button 0.
     */
    private void showLogOutDialog() {
        DialogUtils.showDialogFragmentWithTarget(this,
                                                 MessageDialogFragment
                                                         .newInstance(getResources()
                                                                              .getString(
                                                                                      R.string
                                                                                              .title_log_out),
                                                                      getResources()
                                                                              .getString(
                                                                                      R.string
                                                                                              .msg_log_out),
                                                                      getResources()
                                                                              .getString(
                                                                                      R.string
                                                                                              .btn_log_out),
                                                                      null,
                                                                      getResources()
                                                                              .getString(
                                                                                      R.string
                                                                                              .btn_cancel)),
                                                 "eu.jaltador.heating.TAG_LOG_OUT_DIALOG",
                                                 null,
                                                 27);
    }

    private void openInviteUser() {
        Intent inviteUserActivity = new Intent(this, InviteUserActivity.class);
        startActivity(inviteUserActivity);
    }

    private void openManageDevices() {
        Intent manageDevicesActivity = new Intent(this, ManageDevicesActivity.class);
        // Request code 3: onActivityResult inspects the process extra the screen returns.
        startActivityForResult(manageDevicesActivity, 3);
    }

    private void startPairingFlow() {
        log.debug("startPairingFlow");
        Intent registerController = new Intent(this, RegisterControllerActivity.class);
        // Request code 25: on return the controllers are reloaded and the pager moves to the
        // newest one.
        startActivityForResult(registerController, 25);
    }

    /**
     * The session token is copied before it is cleared, because each per-controller unregister
     * call below still needs it. The user record is deleted under the sign-out tag, which
     * onUserDeletedFromDb ignores since the caller finishes this screen itself.
     */
    private void unregisterControllers() {
        String sessionToken = "" + SharedPrefsHelper.getSessionToken(this);
        SharedPrefsHelper.setSessionToken(this, null);
        dispatcher.deleteUser(this, SharedPrefsHelper.getUserEmail(this),
                             "eu.jaltador.heating.TAG_DELETE_USER_FROM_DB_ON_SIGNOUT");
        for (Controller c : controllers) {
            dispatcher.unregisterPushNotifications(this, c.getCID(), sessionToken);
        }
    }

    @Override
    public void onMessageButtonPressed(int requestCode, int buttonId) {
        log.debug("onMessageDialogFragmentButtonPressed");

        // Request code 26 is the joined-controller confirmation; the joined controller was
        // appended, so the last page shows it, e.g. with 3 controllers page 2 is selected.
        if (requestCode == 26 && viewPager != null
                && controllers != null && controllers.size() != 0) {

            viewPager.setCurrentItem(controllers.size() - 1);
        }

        // Request code 27 is the sign-out dialog; button 0 unregisters, opens login and closes
        // this screen.
        if (requestCode == 27 && buttonId == 0) {
            unregisterControllers();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void onInputSubmitted(int requestCode, String input) {

        // Code 20 carries the password from the delete-account dialog; code 22 takes the input as
        // a controller id to join. Other codes are ignored.
        switch (requestCode) {
            case 20: {
                dispatcher.deleteCurrentUser(this, input);
                break;
            }

            case 22: {
                startJoinAccount(input);
                break;
            }
        }
    }

    @Override
    public void onMessageCanceled(int requestCode) {
        log.debug("onMessageDialogFragmentCanceled");
    }

    @Override
    public void onInputCancelled(int arg0) {
        log.debug("onInputDialogFragmentCancelled");
    }

    @com.squareup.otto.Subscribe
    public void deleteCurrentUserSuccessful(DeleteCurrentUserResp resp) {
        log.debug("deleteCurrentUserSuccessful");
        dispatcher.deleteUser(this, SharedPrefsHelper.getUserEmail(this),
                             "eu.jaltador.heating.TAG_DELETE_USER_FROM_DB");
    }

    @com.squareup.otto.Subscribe
    public void getAlarmsSuccess(GetAlarmsResp resp) {
        // Replaces the stored alarms and sets the badge from the count carried in the response,
        // not one recounted from the list.
        alarms = resp.getAlarms();
        updateAlarmBadge(resp.getUnreadCount());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);

        // Manage devices (code 3): when every device was deleted, the user is sent to controller
        // setup and this screen closes; after an edit, or when a changed-name extra is present,
        // controllers are reloaded and the pages refreshed.
        if (requestCode == 3) {
            if (data != null && data.hasExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS") &&
                    data.getStringExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS")
                            .equals("eu.jaltador.heating.EXTRA_MANAGE_ALL_DEVICES_DELETED")) {
                startActivity(new Intent(this, RegisterControllerInitActivity.class));
                finish();

            } else if (data != null && data.hasExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS") &&
                    (data.getStringExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS")
                            .equals("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_EDIT") ||
                            data.hasExtra(
                                    "eu.jaltador.heaitng.EXTRA_CONTROLLER_CHANGED_NAME_CID"))) {

                // The reload is tagged so onControllersLoaded accepts it; refreshFragments runs
                // right away, before that response arrives.
                dispatcher.loadControllers("eu.jaltador.heating.TAG_LOAD_CONTROLLERS");
                refreshFragments();
            }
        }

        if (requestCode == 4) {
            // Refetches alarms after the alarm list closes, so the stored list and the badge
            // follow its latest state.
            loadAlarms();
        }

        if (requestCode == 25) {
            // Tagged so onControllersLoaded accepts the result; the flag makes that handler jump
            // to the newest page.
            dispatcher.loadControllers("eu.jaltador.heating.TAG_LOAD_CONTROLLERS");
            newControllerAdded = true;
        }

        if (requestCode == 1) {
            reloadFragments();
        }
    }

    @com.squareup.otto.Subscribe
    public void onControllerDeleted(String cid) {
        // Removes the controller whose CID matches ignoring case (the last match if several) and
        // rebuilds the pager; if none remain, the user is sent to controller setup and this screen
        // closes. With an empty list nothing happens.
        if (controllers != null && controllers.size() != 0) {
            Controller c = null;
            for (Controller controller : controllers) {
                if (controller.getCID().equalsIgnoreCase(cid)) {
                    c = controller;
                }
            }

            if (c != null) {
                controllers.remove(c);
            }

            if (controllers.size() != 0) {
                setUpControllers();
            } else {
                startActivity(new Intent(this, RegisterControllerInitActivity.class));
                finish();
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onControllersLoaded(ControllerGroup controllerGroup) {
        if (controllerGroup != null) {
            // Only groups named with the load tag (exact match) or the full-house update tag (case
            // ignored) are taken; the list goes to the existing adapter, so setUpControllers must
            // already have created it.
            if (controllerGroup.getGroupName().equals("eu.jaltador.heating.TAG_LOAD_CONTROLLERS") ||
                    controllerGroup.getGroupName()
                            .equalsIgnoreCase("eu.jaltador.heating.TAG_FULL_HOUSE_UPDATE_CONTROLLERS")) {

                controllers = controllerGroup.getControllers();
                pagerAdapter.setControllers(controllers);

                if (newControllerAdded) {

                    // After pairing, e.g. with 4 controllers the pager moves to page 3. The flag
                    // stays set while the list is empty, so a later load can still move the pager.
                    if (viewPager != null && controllers != null && controllers.size() != 0) {
                        viewPager.setCurrentItem(controllers.size() - 1);
                        newControllerAdded = false;
                    }
                }
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onJoinAccountSuccess(JoinAccountResp resp) {
        log.debug("onJoinAccountSuccess");

        // Only responses tagged for adding a controller are handled here; a CID already in the
        // list (exact match) gets an "already joined" message, otherwise the controller is added.
        if (resp != null && resp.getTag().equals("eu.jaltador.heating.TAG_JOIN_ACCOUNT_ADD_CONTROLLER")) {
            joinedController = resp.getController();

            if (controllers != null) {
                boolean alreadyJoined = false;

                for (Controller controller : controllers) {
                    if (controller.getCID().equals(joinedController.getCID())) {
                        alreadyJoined = true;
                    }
                }

                if (alreadyJoined) {
                    DialogUtils.dismissDialog(this, "eu.jaltador.heating.TAG_PROGRESS_JOIN_ACCOUNT");
                    // Request code 24 has no branch in onMessageButtonPressed, so this message
                    // only informs.
                    DialogUtils
                            .showDialogFragmentWithTarget(this,
                                                          MessageDialogFragment
                                                                  .newInstance(getResources()
                                                                                       .getString(
                                                                                               R.string.text_joining_account),
                                                                               getString(
                                                                                  R.string
                                                                                          .text_already_joined_with_the_account),
                                                                               getResources()
                                                                                       .getString(
                                                                                               R.string.btn_ok)),
                                                   "eu.jaltador.heating.TAG_ALREADY_JOINED_WITH_ACCOUNT",
                                                   null,
                                                   24);
                } else {
                    DialogUtils.dismissDialog(this, "eu.jaltador.heating.TAG_PROGRESS_JOIN_ACCOUNT");
                    // Appending to the shared list, handing it to the adapter and notifying it
                    // shows the new page without rebuilding the pager.
                    controllers.add(joinedController);
                    pagerAdapter.setControllers(controllers);
                    pagerAdapter.notifyDataSetChanged();

                    joinedController.setId(-1L);
                    dispatcher
                            .saveController(this,
                               joinedController,
                               "eu.jaltador.heating.TAG_SAVE_JOINED_ACCOUNT_CONTROLLERS");

                    // Confirmation under request code 26 names the controller, or the default name
                    // when its name is empty; pressing its button moves to the new last page.
                    DialogUtils
                            .showDialogFragmentWithTarget(this,
                                                          MessageDialogFragment
                                                                  .newInstance(getResources()
                                                                                       .getString(
                                                                                               R.string
                                                                                                       .text_joining_account),
                                                                               getString(
                                                                                       R.string.text_you_are_now_joined_with_controller,
                                                                                       !TextUtils
                                                                                               .isEmpty
                                                                                                       (
                                                                                                               joinedController
                                                                                                                       .getName()) ?
                                                                                               joinedController
                                                                                                       .getName() :
                                                                                               getString(
                                                                                                       R.string
                                                                                                               .text_default_controller_name)),
                                                                               getResources()
                                                                                       .getString(
                                                                                               R.string.btn_ok)),
                                                          "eu.jaltador.heating.TAG_JOINED_WITH_ACCOUNT",
                                                          null,
                                                          26);

                }
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onRequestFailed(ErrorResp resp) {
        log.debug("onRequestFailed");

        // Only join failures are handled: the join progress dialog is closed and the returned
        // errors shown.
        if (resp != null && resp.getTag().equals("eu.jaltador.heating.TAG_JOIN_ACCOUNT_FAILED")) {
            DialogUtils.dismissDialog(this, "eu.jaltador.heating.TAG_PROGRESS_JOIN_ACCOUNT");
            AppUtils.showErrors(this, resp.getErrors());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; the page index is taken from the pager itself, not
        // from pagerPosition.
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLERS", controllers);
        outState.putInt("eu.jaltador.heating.STATE_SELECTED_DRAWER_ITEM", selectedDrawerItem);
        outState.putInt("eu.jaltador.heating.STATE_PAGER_POSITION", viewPager.getCurrentItem());
        outState.putBoolean("eu.jaltador.heating.STATE_NEW_CONTROLLER_ADDED", newControllerAdded);
        outState.putSerializable("eu.jaltador.heating.STATE_ALARMS", alarms);
    }

    @com.squareup.otto.Subscribe
    public void onUserDeletedFromDb(KeyValue keyValue) {

        log.debug("onUserDeletedFromDb");

        // Last step of account deletion: only the TAG_DELETE_USER_FROM_DB value clears the stored
        // token and email and opens login; the sign-out deletion carries another tag and is
        // ignored here.
        if (keyValue != null && keyValue.getValue().equals("eu.jaltador.heating.TAG_DELETE_USER_FROM_DB")) {

            SharedPrefsHelper.setSessionToken(this, "");
            SharedPrefsHelper.setUserEmail(this, "");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
