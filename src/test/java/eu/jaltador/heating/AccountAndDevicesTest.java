/*
 * Robolectric tests drive account and device flows through the app's own UI (drawer entries,
 * long-pressed rows, action mode items, dialog buttons found by tag) and then check the outcome in
 * three places: the server object from AppTestBase, the local DatabaseRepository and
 * SharedPrefsHelper. Where a screen returns to MainActivity, the test hands its result code and
 * intent to MainActivity by hand through receiveResult. Private fragment state is reached through
 * the reflection helpers at the end.
 */
package eu.jaltador.heating;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import eu.jaltador.heating.activity.InviteUserActivity;
import eu.jaltador.heating.activity.LauncherActivity;
import eu.jaltador.heating.activity.LoginActivity;
import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.activity.ManageDevicesActivity;
import eu.jaltador.heating.activity.RegisterControllerInitActivity;
import eu.jaltador.heating.database.DatabaseRepository;
import eu.jaltador.heating.fragments.InputDialog;
import eu.jaltador.heating.fragments.ManageDevicesFragment;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Manage devices, invite a user, join with an invitation code, log out and delete the account, each
 * through the drawer or the pairing start screen against the stand-in server.
 */
public class AccountAndDevicesTest extends AppTestBase {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret12";

    @Test
    public void renameControllerInManageDevices() {
        account(EMAIL, PASSWORD, "HW-A");
        account("bob@example.com", PASSWORD, "HW-B");
        // Giving Ann a user permission on Bob's HW-B puts a controller she does not own into the
        // list, so the list shows the user-controllers header next to her own HW-A.
        server.findAccount(EMAIL).getPermissions().put(server.findControllerByHwid("HW-B").getCid(), "user");
        MainActivity main = logIn(EMAIL, PASSWORD, MainActivity.class);
        // Drawer entry 1 starts ManageDevicesActivity; the returned intent is kept because the
        // activity's result is later fed back under it.
        Intent opened = drawer(main, 1, ManageDevicesActivity.class);
        ManageDevicesActivity devices = launch(ManageDevicesActivity.class, opened);
        final RecyclerView list = (RecyclerView) devices.findViewById(R.id.list_devices_controllers);
        waitFor("both lists", () -> hasText(list, main.getString(R.string.text_user_controllers_header))
                && hasText(list, "Controller HW-B") && hasText(list, "Controller HW-A"));

        // The long press starts the action mode whose menu_edit item opens the rename input.
        selectRow(devices, list, "Controller HW-A");
        screenshot(devices, "manage-devices");
        action(devices, R.id.menu_edit);
        DialogFragment input = dialog(devices, "eu.jaltador.heating.TAG_CHANGE_CU_NAME");
        ((EditText) input.getView().findViewById(R.id.input_generic)).setText("Cellar");
        input.getView().findViewById(R.id.button_dialog_positive).performClick();
        // The cid is looked up by hardware id because the controller's name is what changes.
        String cid = server.findControllerByHwid("HW-A").getCid();
        waitFor("the new name on the server", () -> "Cellar".equals(server.findController(cid).getName()));
        waitFor("the new name in the list", () -> hasText(list, "Cellar"));

        Intent result = shadowOf(devices).getResultIntent();
        // The rename must end the activity with result code 3 and the renamed cid under the extra.
        assertEquals(3, shadowOf(devices).getResultCode());
        assertEquals(cid, result.getStringExtra("eu.jaltador.heaitng.EXTRA_CONTROLLER_CHANGED_NAME_CID"));
        // Delivering that same pair to MainActivity by hand must make the new name appear on its
        // page.
        shadowOf(main).receiveResult(opened, 3, result);
        waitFor("the new name on the main screen", () -> hasText(main.getWindow().getDecorView(), "Cellar"));
    }

    @Test
    public void removeThenUnpairLeavesThePairingStart() {
        account(EMAIL, PASSWORD, "HW-A", "HW-B");
        String first = server.findControllerByHwid("HW-A").getCid();
        String second = server.findControllerByHwid("HW-B").getCid();
        MainActivity main = logIn(EMAIL, PASSWORD, MainActivity.class);
        Intent opened = drawer(main, 1, ManageDevicesActivity.class);
        ManageDevicesActivity devices = launch(ManageDevicesActivity.class, opened);
        final RecyclerView list = (RecyclerView) devices.findViewById(R.id.list_devices_controllers);
        waitFor("the controller rows", () -> hasText(list, "Controller HW-B"));
        // the current user arrives with the controllers: a delete before it does nothing
        settle(300);

        selectRow(devices, list, "Controller HW-A");
        action(devices, R.id.menu_delete);
        // One dialog offers both outcomes: the positive button removes only this user's
        // permission, and the neutral one unpairs the controller.
        DialogFragment ask = dialog(devices, "eu.jaltador.heating.TAG_REMOVE_OR_UNPAIR_CONTROLLER_DIALOG");
        assertEquals(main.getString(R.string.btn_remove_user),
                ((TextView) ask.getView().findViewById(R.id.button_dialog_positive)).getText().toString());
        assertEquals(main.getString(R.string.btn_unpair),
                ((TextView) ask.getView().findViewById(R.id.button_dialog_neutral)).getText().toString());
        screenshot(ask, "manage-devices-delete-dialog");
        // Removing the user drops the permission on the server but keeps the controller, while the
        // app removes its row and its local database entry.
        ask.getView().findViewById(R.id.button_dialog_positive).performClick();
        waitFor("the user removed from the first controller",
                () -> !server.findAccount(EMAIL).getPermissions().containsKey(first));
        assertNotNull("removing the user keeps the controller", server.findController(first));
        waitFor("the row gone", () -> !hasText(list, "Controller HW-A"));
        waitFor("the controller gone from the database", () -> new DatabaseRepository(main).loadControllerByCid(main, first) == null);
        // Handing the result to MainActivity shrinks its pager from two controller pages to one.
        shadowOf(main).receiveResult(opened, 3, shadowOf(devices).getResultIntent());
        waitFor("one page left on the main screen", () -> ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount() == 1);

        // the removal leaves the action mode open: the first press ends it, the second selects
        selectRow(devices, list, "Controller HW-B");
        selectRow(devices, list, "Controller HW-B");
        action(devices, R.id.menu_delete);
        ask = dialog(devices, "eu.jaltador.heating.TAG_REMOVE_OR_UNPAIR_CONTROLLER_DIALOG");
        // Unpairing the last controller deletes it on the server and ends ManageDevicesActivity
        // with the all-deleted process extra, after which MainActivity must open the pairing start
        // screen.
        ask.getView().findViewById(R.id.button_dialog_neutral).performClick();
        waitFor("the second controller unpaired", () -> server.findController(second) == null);
        waitFor("manage devices to finish", devices::isFinishing);

        Intent result = shadowOf(devices).getResultIntent();
        assertEquals("eu.jaltador.heating.EXTRA_MANAGE_ALL_DEVICES_DELETED",
                result.getStringExtra("eu.jaltador.heating.EXTRA_MANAGE_DEVICES_PROCESS"));
        shadowOf(main).receiveResult(opened, shadowOf(devices).getResultCode(), result);
        waitForStarted(main, RegisterControllerInitActivity.class);
    }

    @Test
    public void progressCancelAndEarlyDeleteDoNotCrash() {
        account(EMAIL, PASSWORD, "HW-A");
        MainActivity main = logIn(EMAIL, PASSWORD, MainActivity.class);
        ManageDevicesActivity devices = launch(ManageDevicesActivity.class, drawer(main, 1, ManageDevicesActivity.class));
        final RecyclerView list = (RecyclerView) devices.findViewById(R.id.list_devices_controllers);
        waitFor("the controller rows", () -> hasText(list, "Controller HW-A"));
        ManageDevicesFragment fragment = (ManageDevicesFragment) devices.getSupportFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_MANAGE_DEVICES_FRAGMENT");
        // Lets the current user load first, so the null written next is not overwritten by that
        // load before the delete is tried.
        settle(300);
        // With currentUser null, the delete item must show no remove-or-unpair dialog.
        setField(fragment, "currentUser", null);
        selectRow(devices, list, "Controller HW-A");
        action(devices, R.id.menu_delete);
        settle(100);
        assertNull("no dialog without the current user", devices.getSupportFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_REMOVE_OR_UNPAIR_CONTROLLER_DIALOG"));

        // cancel before the reply arrives (the looper is not idled in between)
        invoke(fragment, "unpairController", ((java.util.List<?>) getField(fragment, "controllers")).get(0));
        // Commits the progress dialog's transaction now, so its view with the cancel button
        // exists.
        devices.getSupportFragmentManager().executePendingTransactions();
        DialogFragment progress = (DialogFragment) devices.getSupportFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_UNPAIR_CONTROLLER_PROGRESS_DIALOG");
        progress.getView().findViewById(R.id.button_dialog_cancel).performClick();
        devices.getSupportFragmentManager().executePendingTransactions();
        // The cancel button must have dismissed the progress dialog.
        assertNull(devices.getSupportFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_UNPAIR_CONTROLLER_PROGRESS_DIALOG"));
    }

    @Test
    public void inviteSendsTheCheckedController() {
        account(EMAIL, PASSWORD, "HW-A", "HW-B");
        String first = server.findControllerByHwid("HW-A").getCid();
        MainActivity main = logIn(EMAIL, PASSWORD, MainActivity.class);
        // Drawer entry 2 opens the invite screen, which lists both controllers as checkable rows.
        InviteUserActivity invite = launch(InviteUserActivity.class, drawer(main, 2, InviteUserActivity.class));
        final ListView rows = (ListView) invite.findViewById(R.id.list_of_devices);
        waitFor("the controller rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        settle(200);

        // the second row first, then the first: the checked (first) row is what is sent
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Inviting one's own address must be refused with an error on the field and no invitation
        // stored on the server.
        type(invite, R.id.edit_text_invitee, EMAIL);
        click(invite, R.id.button_invite);
        settle(200);
        assertNotNull("own e-mail refused", ((EditText) invite.findViewById(R.id.edit_text_invitee)).getError());
        assertNull(server.getInvitationCode(first, EMAIL));

        type(invite, R.id.edit_text_invitee, "bob@example.com");
        screenshot(invite, "invite-user");
        click(invite, R.id.button_invite);
        // The invitation must be created on the first, checked controller for the other address.
        waitFor("the invitation", () -> server.getInvitationCode(first, "bob@example.com") != null);
        waitFor("invite screen to finish", invite::isFinishing);
    }

    @Test
    public void joinWithInvitationCodeFromPairingStart() throws Exception {
        account(EMAIL, PASSWORD, "HW-A");
        String cid = server.findControllerByHwid("HW-A").getCid();
        // Creates the invitation directly over HTTP with Ann's session, so only the join goes
        // through the UI.
        post("/controllers/" + cid + "/invite", server.createSession(EMAIL), "{\"email\":\"bob@example.com\"}");
        String code = server.getInvitationCode(cid, "bob@example.com");
        // Bob's account has no controller, so his login lands on the pairing start screen.
        server.createAccount("bob@example.com", PASSWORD, "Bob", "Example");

        RegisterControllerInitActivity start = logIn("bob@example.com", PASSWORD, RegisterControllerInitActivity.class);
        click(start, R.id.button_use_invitation_code);
        DialogFragment input = dialog(start, "eu.jaltador.heating.TAG_INPUT_USE_INVITATION_CODE");
        ((EditText) input.getView().findViewById(R.id.input_generic)).setText(code);
        // A valid code moves on to MainActivity, with Bob now holding the user permission on HW-A.
        input.getView().findViewById(R.id.button_dialog_positive).performClick();

        MainActivity main = launch(MainActivity.class, waitForStarted(start, MainActivity.class));
        assertEquals("user", server.findAccount("bob@example.com").getPermissions().get(cid));
        waitFor("the joined controller on the main screen",
                () -> hasText(main.getWindow().getDecorView(), "Controller HW-A"));
    }

    @Test
    public void joinFromMainActivityAddsThePage() throws Exception {
        account(EMAIL, PASSWORD, "HW-A");
        account("bob@example.com", PASSWORD, "HW-B");
        String cid = server.findControllerByHwid("HW-B").getCid();
        // Bob invites Ann to HW-B over HTTP; Ann already owns HW-A, so a successful join must add
        // a second pager page.
        post("/controllers/" + cid + "/invite", server.createSession("bob@example.com"), "{\"email\":\"" + EMAIL + "\"}");
        final MainActivity main = logIn(EMAIL, PASSWORD, MainActivity.class);

        // no view of MainActivity opens its join input (request code 22): show it as its own dialogs are
        DialogUtils.showDialogFragmentWithTarget(main, InputDialog.newInstance("Join", "code", "OK", 1, 0, "", ""),
                "join", null, 22);
        DialogFragment input = dialog(main, "join");
        ((EditText) input.getView().findViewById(R.id.input_generic)).setText(server.getInvitationCode(cid, EMAIL));
        input.getView().findViewById(R.id.button_dialog_positive).performClick();
        // The joined-with-account dialog confirms the join before the permission and the new page
        // are checked.
        dialog(main, "eu.jaltador.heating.TAG_JOINED_WITH_ACCOUNT");
        assertEquals("user", server.findAccount(EMAIL).getPermissions().get(cid));
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The joined controller is also stored locally, which can finish after the dialog is
        // shown, hence the wait.
        waitFor("the joined controller stored", () -> new DatabaseRepository(main).loadControllerByCid(main, cid) != null);

        // joining the same controller again: a message over no progress dialog, no second page
        post("/controllers/" + cid + "/invite", server.createSession("bob@example.com"), "{\"email\":\"" + EMAIL + "\"}");
        DialogUtils.showDialogFragmentWithTarget(main, InputDialog.newInstance("Join", "code", "OK", 1, 0, "", ""),
                "join", null, 22);
        input = dialog(main, "join");
        ((EditText) input.getView().findViewById(R.id.input_generic)).setText(server.getInvitationCode(cid, EMAIL));
        input.getView().findViewById(R.id.button_dialog_positive).performClick();
        screenshot(dialog(main, "eu.jaltador.heating.TAG_ALREADY_JOINED_WITH_ACCOUNT"), "join-already-joined");
        settle(100);
        // No join progress dialog may remain behind the already-joined message, and the page count
        // stays at 2.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("eu.jaltador.heating.TAG_PROGRESS_JOIN_ACCOUNT"));
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void logOutUnregistersPushAndOpensLogin() {
        account(EMAIL, PASSWORD, "HW-A");
        String cid = server.findControllerByHwid("HW-A").getCid();
        MainActivity main = logIn(EMAIL, PASSWORD, MainActivity.class);
        // Registers a push id locally and on the controller, so the log-out's unregister call has
        // something to remove.
        SharedPrefsHelper.setGcmRegistrationId(main, "push-1");
        server.findController(cid).getPushTokens().put("push-1", "gcm");

        assertNotNull(new DatabaseRepository(main).loadUserByEmail(EMAIL));
        // Drawer entry 4 starts no activity and shows the log-out confirmation instead, hence
        // null.
        drawer(main, 4, null);
        DialogFragment ask = dialog(main, "eu.jaltador.heating.TAG_LOG_OUT_DIALOG");
        ask.getView().findViewById(R.id.button_dialog_positive).performClick();
        waitForStarted(main, LoginActivity.class);
        waitFor("the push token unregistered", () -> server.findController(cid).getPushTokens().isEmpty());
        // After log-out, the stored session token reads back as an empty string.
        assertEquals("", SharedPrefsHelper.getSessionToken(main));
        waitFor("the local user deleted", () -> new DatabaseRepository(main).loadUserByEmail(EMAIL) == null);
        // A fresh launcher must go to login, so nothing of the session survives.
        assertLauncherOpensLogin();
    }

    @Test
    public void deleteAccountWithPassword() {
        account(EMAIL, PASSWORD, "HW-A");
        MainActivity main = logIn(EMAIL, PASSWORD, MainActivity.class);

        // Drawer entry 5 asks for the password before the account is deleted.
        drawer(main, 5, null);
        DialogFragment input = dialog(main, "eu.jaltador.heating.TAG_DELETE_USER_DIALOG");
        ((EditText) input.getView().findViewById(R.id.input_generic)).setText(PASSWORD);
        input.getView().findViewById(R.id.button_dialog_positive).performClick();
        waitForStarted(main, LoginActivity.class);
        // Deletion removes the account on the server, the stored e-mail and the local user row.
        assertNull(server.findAccount(EMAIL));
        assertEquals("", SharedPrefsHelper.getUserEmail(main));
        assertNull(new DatabaseRepository(main).loadUserByEmail(EMAIL));
        assertLauncherOpensLogin();
    }

    // ---------------------------------------------------------------- helpers

    private void assertLauncherOpensLogin() {
        // A newly set-up LauncherActivity without a session must start LoginActivity.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitForStarted(launcher, LoginActivity.class);
    }

    /** Picks a drawer entry as a user does (open, tap, drawer closes) and returns what it started. */
    private static Intent drawer(MainActivity main, int position, Class<? extends Activity> expected) {
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView list = (ListView) main.findViewById(R.id.list_nav_drawer);
        layout.openDrawer(list, false);
        settle(50);
        // getView builds a fresh row for the position, since performItemClick needs a view and the
        // list's own children may not be laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        layout.closeDrawer(list, false);
        settle(50);
        // Returns null without waiting when no activity is expected.
        return expected == null ? null : waitForStarted(main, expected);
    }

    private static void selectRow(Activity activity, RecyclerView list, String name) {
        // Measures to 360 px wide and at most 640 px high and lays out, so the RecyclerView
        // creates its child rows; only rows that fit in that height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), name)) {
                // The long press selects the row and starts the fragment's action mode; a name
                // that matches no row ends the test with an AssertionError.
                list.getChildAt(i).performLongClick();
                settle(50);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps an item of the action mode the fragment started. */
    private static void action(FragmentActivity activity, int id) {
        Object fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("eu.jaltador.heating.TAG_MANAGE_DEVICES_FRAGMENT");
        // actionMode is a private field of the fragment; null means no action mode is open, and
        // the assertion fails.
        android.view.ActionMode mode = (android.view.ActionMode) getField(fragment, "actionMode");
        assertNotNull("action mode", mode);
        // performIdentifierAction runs the item as a tap would, without a visible action bar.
        mode.getMenu().performIdentifierAction(id, 0);
        settle(50);
    }

    private static DialogFragment dialog(final FragmentActivity activity, final String tag) {
        // Waits until a fragment is added under the tag, then casts it to DialogFragment.
        waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search for a TextView whose whole text equals the wanted text, ignoring
        // case; a partial match does not count, so "controller hw-a" matches "Controller HW-A" but
        // not "Controller HW-AB".
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }


    private void post(String path, String session, String json) throws Exception {
        // Sends the JSON as a POST with the session in the X-Session-Token header and fails unless
        // the server answers 200; the reply body is not read.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Session-Token", session);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static Object getField(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class, not at its superclasses; a missing
            // name or an access failure becomes an AssertionError.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void setField(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void invoke(Object target, String name, Object arg) {
        try {
            // Calls every declared method with that name, each with the one argument, so an
            // overload with a different parameter count would throw and fail the test.
            for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    m.invoke(target, arg);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
