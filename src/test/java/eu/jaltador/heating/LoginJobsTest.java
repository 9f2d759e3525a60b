/*
 * Drives the login, launcher and register screens end to end and checks each outcome in three
 * places: what the server recorded, what SharedPrefsHelper and DatabaseRepository stored, and
 * which activity was started with which extras. Each test first creates its account, then launches
 * a screen, types and clicks, and waits for the next started intent or for a dialog fragment found
 * by tag. Connectivity is switched through the shadow ConnectivityManager, and an external sign-in
 * is played by answering the activity-for-result request with a prepared intent. The helpers at
 * the end read the controller list extra, dialogs and the snackbar text.
 */
package eu.jaltador.heating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import eu.jaltador.heating.activity.LauncherActivity;
import eu.jaltador.heating.activity.LoginActivity;
import eu.jaltador.heating.activity.MainActivity;
import eu.jaltador.heating.activity.RegisterActivity;
import eu.jaltador.heating.activity.RegisterControllerInitActivity;
import eu.jaltador.heating.bus.RequestDispatcher;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.database.DatabaseRepository;
import eu.jaltador.heating.stub.ApiServer;
import eu.jaltador.heating.util.SharedPrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the start and login screens against the stand-in server: start with a stored
 * session, log in, the checks and error answers of the login, forgot password, create account,
 * Facebook and Google sign-in and register, and the no-connection notice.
 */
public class LoginJobsTest extends AppTestBase {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret77";
    /**
     * Paired to the account in most tests; two further hardware ids below differ only in their
     * first group.
     */
    private static final String HWID = "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY";

    /**
     * The same application context the app stores through, so SharedPrefsHelper and
     * DatabaseRepository reads here see what the app wrote.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void logInStoresSessionUserAndControllersThenOpensMain() {
        account(EMAIL, PASSWORD, HWID);
        // The cid is assigned by the server at pairing, so it is read back to compare with what
        // the app stored and passed on.
        String cid = server.findControllerByHwid(HWID).getCid();
        // Taken before the login, so the validation time written on success must be at or after
        // it.
        long before = System.currentTimeMillis();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        screenshot(login, "login");
        type(login, R.id.edit_text_username, EMAIL);
        type(login, R.id.edit_text_password, PASSWORD);
        click(login, R.id.button_login);
        // The intent is only captured here, so its extras can be checked as the login screen
        // passed them before the main screen is built.
        Intent main = waitForStarted(login, MainActivity.class);

        assertTrue(server.isSessionValid(SharedPrefsHelper.getSessionToken(app)));
        assertTrue(SharedPrefsHelper.getTokenValidationTime(app) >= before);
        assertEquals(EMAIL, SharedPrefsHelper.getUserEmail(app));
        assertEquals("Ann", new DatabaseRepository(app).loadUserByEmail(EMAIL).getFirstname());
        assertEquals(cid, new DatabaseRepository(app).loadControllers(app).get(0).getCID());
        assertEquals(cid, controllers(main).get(0).getCID());
        assertTrue(login.isFinishing());
        screenshot(launch(MainActivity.class, main), "login-main");
    }

    @Test
    public void logInAndStartWithoutControllersOpenPairing() {
        account(EMAIL, PASSWORD);
        // With no paired controller the login leads to the pairing screen, and a later app start
        // must lead there too.
        logIn(EMAIL, PASSWORD, RegisterControllerInitActivity.class);
        assertEquals(0, new DatabaseRepository(app).loadControllers(app).size());
        waitForStarted(start(), RegisterControllerInitActivity.class);
    }

    @Test
    public void startWithSessionOpensMainOnlineAndOfflineAndLoginWhenExpired() {
        account(EMAIL, PASSWORD, HWID);
        String cid = server.findControllerByHwid(HWID).getCid();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.edit_text_username, EMAIL);
        type(login, R.id.edit_text_password, PASSWORD);
        click(login, R.id.button_login);
        waitForStarted(login, MainActivity.class);

        // Online the controllers are fetched again: one paired since the login shows up.
        String cid2 = server.pairController(EMAIL, "ZZZZZ-FGHIJ-KLMNO-PQRST-UVWXY");
        ArrayList<Controller> list = controllers(waitForStarted(start(), MainActivity.class));
        assertEquals(2, list.size());
        assertEquals(cid2, list.get(1).getCID());
        // The fetched list is also written to the database.
        assertEquals(2, new DatabaseRepository(app).loadControllers(app).size());

        // Offline the stored ones are loaded.
        online(false);
        // Paired while offline, so it must not appear: the start reads the two stored controllers,
        // the original one first.
        server.pairController(EMAIL, "YYYYY-FGHIJ-KLMNO-PQRST-UVWXY");
        list = controllers(waitForStarted(start(), MainActivity.class));
        assertEquals(2, list.size());
        assertEquals(cid, list.get(0).getCID());

        // A token older than 29 days is dropped and the login opens.
        online(true);
        // 30 days is 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, beyond the int range, hence the
        // long literal.
        SharedPrefsHelper.setTokenValidationTime(app, System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        waitForStarted(start(), LoginActivity.class);
        // The dropped token reads back as an empty string, not null.
        assertEquals("", SharedPrefsHelper.getSessionToken(app));
    }

    @Test
    public void logInRefusesEmptyPasswordAndBadEmailWithoutAsking() {
        account(EMAIL, PASSWORD, HWID);
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.edit_text_username, EMAIL);
        // With the password left empty the click sets an error on the password field rather than
        // sending anything.
        click(login, R.id.button_login);
        assertEquals(login.getString(R.string.text_err_password_empty),
                String.valueOf(((EditText) login.findViewById(R.id.edit_text_password)).getError()));

        // With a trailing space the address sent would not be the account's.
        type(login, R.id.edit_text_username, EMAIL + " ");
        type(login, R.id.edit_text_password, PASSWORD);
        click(login, R.id.button_login);
        // The toast is checked straight after the click with no idling, so the refusal happens on
        // the main thread before any request; the settle below confirms nothing else follows.
        assertEquals(login.getString(R.string.text_incorrect_email_or_password), ShadowToast.getTextOfLatestToast());
        settle(300);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", SharedPrefsHelper.getSessionToken(app));
    }

    @Test
    public void wrongPasswordAndUnknownEmailOpenTheirDialogs() {
        account(EMAIL, PASSWORD, HWID);
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.edit_text_username, EMAIL);
        type(login, R.id.edit_text_password, "wrong-pass");
        click(login, R.id.button_login);
        // The wrong-password dialog is registered under the forgot-password tag.
        DialogFragment wrong = waitForDialog(login, "eu.jaltador.heating.TAG_FORGOT_PASSWORD_DIALOG");
        assertDialogSays(wrong, R.string.text_username_password_wrong);
        screenshot(wrong, "login-wrong-password");
        // The progress dialog is already gone when the answer dialog shows.
        assertNull(dialog(login, "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG"));
        wrong.getDialog().findViewById(R.id.button_dialog_neutral).performClick();
        settle(100);
        assertNotNull("forgot opens the e-mail prompt", dialog(login, "eu.jaltador.heating.TAG_SEND_NEW_PASSWORD_DIALOG"));

        // The password field still holds the wrong password; only the e-mail changes to one
        // without an account.
        type(login, R.id.edit_text_username, "bob@example.com");
        click(login, R.id.button_login);
        DialogFragment unknown = waitForDialog(login, "eu.jaltador.heating.TAG_USER_NOT_REGISTERED_DIALOG");
        assertDialogSays(unknown, R.string.text_user_not_registered);
        screenshot(unknown, "login-unknown-email");
        unknown.getDialog().findViewById(R.id.button_dialog_positive).performClick();
        Intent register = waitForStarted(login, RegisterActivity.class);
        // The typed e-mail is carried to the register screen as an extra.
        assertEquals("bob@example.com", register.getStringExtra("eu.jaltador.heating.EXTRA_EMAIL"));
        assertEquals("", SharedPrefsHelper.getSessionToken(app));
    }

    @Test
    public void logInWithoutServerDoesNotCrash() throws Exception {
        account(EMAIL, PASSWORD, HWID);
        // Binding port 0 and closing the socket yields a port nothing listens on, so every
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.edit_text_username, EMAIL);
        type(login, R.id.edit_text_password, PASSWORD);
        click(login, R.id.button_login);
        waitForDialog(login, "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG");
        settle(8000); // the request tries four times, about 3 s apart
        waitFor("the progress to close", () -> dialog(login, "eu.jaltador.heating.TAG_SIGN_IN_PROGRESS_DIALOG") == null);
        // The failed login leaves the screen open and starts nothing.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void demoButtonLogsInWithTheDemoAccount() {
        // The demo button succeeds only if an account with the AppConfig demo credentials exists
        // on the server.
        account(AppConfig.demoEmail, AppConfig.demoPassword, HWID);
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.button_demo);
        assertEquals(HWID, controllers(waitForStarted(login, MainActivity.class)).get(0).getHwid());
        assertEquals(AppConfig.demoEmail, SharedPrefsHelper.getUserEmail(app));
        // The demo e-mail is never put into the field of the next login.
        assertEquals("", ((EditText) launch(LoginActivity.class, new Intent())
                .findViewById(R.id.edit_text_username)).getText().toString());
    }

    @Test
    public void forgotPasswordSendsTheResetAndSaysSo() {
        account(EMAIL, PASSWORD);
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.edit_text_username, EMAIL);
        // A password is typed so the test can show the reset clears it.
        type(login, R.id.edit_text_password, "half-typed");
        click(login, R.id.text_forgot_password);
        DialogFragment prompt = waitForDialog(login, "eu.jaltador.heating.TAG_SEND_NEW_PASSWORD_DIALOG");
        EditText field = (EditText) prompt.getDialog().findViewById(R.id.input_generic);
        // The prompt is prefilled from the username field.
        assertEquals(EMAIL, field.getText().toString());
        screenshot(prompt, "forgot-password");
        prompt.getDialog().findViewById(R.id.button_dialog_positive).performClick();
        // The server counts reset requests; exactly one must arrive.
        waitFor("the reset", () -> server.findAccount(EMAIL).getPasswordResetRequests() == 1);
        waitFor("the message", () -> login.getString(R.string.text_please_check_your_email)
                .equals(ShadowToast.getTextOfLatestToast()));
        // After the reset the password field is emptied.
        assertEquals("", ((EditText) login.findViewById(R.id.edit_text_password)).getText().toString());
    }

    @Test
    public void createAccountPostsTheUserConfirmsAndReturnsToLogin() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.edit_text_username, "cleo@example.com");
        click(login, R.id.text_sign_up);
        // The register screen is started for a result; Robolectric keeps it in both the for-result
        // and the plain started list.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        // Takes the same intent off the plain list, so later checks for a next started activity do
        // not see it.
        shadowOf(login).getNextStartedActivity();
        RegisterActivity register = launch(RegisterActivity.class, intent);
        assertEquals("cleo@example.com", text(register, R.id.edit_text_email));
        type(register, R.id.edit_text_first_name, "Cleo");
        type(register, R.id.edit_text_last_name, "Park");
        type(register, R.id.edit_text_password, PASSWORD);
        // The repeated password differs, so the form must refuse before any request.
        type(register, R.id.edit_text_repeat_password, PASSWORD + "x");
        click(register, R.id.button_register);
        assertEquals(register.getString(R.string.err_passwords_dont_match),
                String.valueOf(((EditText) register.findViewById(R.id.edit_text_repeat_password)).getError()));
        settle(200);
        // No account was created on the server.
        assertNull(server.findAccount("cleo@example.com"));

        // With the server down the request fails without a crash and the form stays.
        String api = AppConfig.apiBaseUrl;
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        final List<String> failures = new ArrayList<>();
        // An extra subscriber on the dispatcher bus records the tag of every ErrorResp it posts,
        // which is how the failure is observed without a visible change.
        RequestDispatcher.getInstance(register).subscribe(new Object() {
            @Subscribe
            public void failed(ErrorResp error) {
                failures.add(error.getTag());
            }
        });
        type(register, R.id.edit_text_repeat_password, PASSWORD);
        click(register, R.id.button_register);
        settle(8000); // the request tries four times, about 3 s apart
        // The failure carries the authentication-failed tag, which shows the request ran and
        // failed rather than never starting.
        waitFor("the failure to reach the screen", () -> failures.contains("eu.jaltador.heating.TAG_USER_AUTHENTICATION_FAILED"));
        assertFalse(register.isFinishing());
        // The server URL is restored; the form is still filled, so the next click registers.
        AppConfig.apiBaseUrl = api;

        screenshot(register, "register");
        // The repeated password now matches, as it was retyped before the failed attempt.
        click(register, R.id.button_register);
        DialogFragment confirm = waitForDialog(register, "eu.jaltador.heating.TAG_EMAIL_VERIFICATION_DIALOG");
        ApiServer.Account account = server.findAccount("cleo@example.com");
        assertEquals("Cleo", account.getFirstname());
        assertEquals("Park", account.getLastname());
        assertEquals(PASSWORD, account.getPassword());
        screenshot(confirm, "register-confirm");
        confirm.getDialog().findViewById(R.id.button_dialog_positive).performClick();
        // Confirming the verification dialog finishes the register screen.
        assertTrue(register.isFinishing());
        // Robolectric does not deliver activity results, so the register screen's result code and
        // intent are handed to the login screen by hand.
        shadowOf(login).receiveResult(intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        settle(100);
        assertFalse(login.isFinishing());
        // The login screen stays open and starts nothing once the register result arrives.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void facebookRegisterThenSignIn() {
        socialRegisterThenSignIn(R.id.button_login_fb, "com.facebook.LOGIN",
                new Intent().putExtra("access_token", "fb-ann@example.com"), "fb-ann@example.com");
    }

    @Test
    public void googleRegisterThenSignIn() {
        socialRegisterThenSignIn(R.id.button_login_google, "com.google.android.gms.auth.GOOGLE_SIGN_IN",
                new Intent().putExtra("email", "g-ann@example.com").putExtra("id_token", "g-ann@example.com"),
                "g-ann@example.com");
    }

    /** Sign-in with an unknown account is refused; register from the register screen; then sign in. */
    private void socialRegisterThenSignIn(int button, String action, Intent answer, String email) {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(login, button);
        answer(login, action, answer);
        // The refusal text is matched by its prefix, not a string resource.
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("No account is linked"));
        assertNull(server.findAccount(email));

        click(login, R.id.text_sign_up);
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        RegisterActivity register = launch(RegisterActivity.class, intent);
        // The same sign-in button on the register screen creates the account from the same answer.
        click(register, button);
        answer(register, action, answer);
        waitFor("the register screen to close", register::isFinishing);
        assertNotNull(server.findAccount(email));
        assertTrue(server.isSessionValid(SharedPrefsHelper.getSessionToken(app)));
        assertEquals(email, new DatabaseRepository(app).loadUserByEmail(email).getEmail());
        // This time the result is forwarded without a result intent.
        shadowOf(login).receiveResult(intent, shadowOf(register).getResultCode(), null);
        // The new account has no controller yet, so the pairing screen opens.
        waitForStarted(login, RegisterControllerInitActivity.class);

        server.pairController(email, HWID);
        // Clearing the token makes the next launch a fresh sign-in, and the controller paired just
        // before must come back in its list.
        SharedPrefsHelper.setSessionToken(app, null);
        LoginActivity again = launch(LoginActivity.class, new Intent());
        click(again, button);
        answer(again, action, answer);
        assertEquals(HWID, controllers(waitForStarted(again, MainActivity.class)).get(0).getHwid());
        assertTrue(server.isSessionValid(SharedPrefsHelper.getSessionToken(app)));
    }

    @Test
    public void noConnectionNoticeShowsAndHides() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        assertNull(snackbar(login));
        online(false);
        // Changing the shadow network info sends no broadcast, so the connectivity change is
        // announced by hand.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(300);
        assertEquals(login.getString(R.string.err_no_connection), snackbar(login));
        screenshot(login, "login-no-connection");
        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polled rather than checked once, because the notice may take several looper passes to
        // go.
        waitFor("the notice to go", () -> snackbar(login) == null);
    }

    // ---------------------------------------------------------------- helpers

    private LauncherActivity start() {
        // The launch intent resolves to the launcher activity declared for the package.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("eu.jaltador.heating");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        settle(50);
        return launcher;
    }

    private void online(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means no connection to anything that asks the
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Plays the user of the sign-in service: answers the request the activity started. */
    private static void answer(Activity activity, String action, Intent result) {
        // The request is taken off both started lists, as with the register screen, before its
        // action is checked.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertEquals(action, request.getAction());
        // The prepared intent comes back as a successful result, as if the user completed the
        // sign-in.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Controller> controllers(Intent main) {
        // The main screen receives the controllers as a serializable ArrayList under this key.
        return (ArrayList<Controller>) main.getSerializableExtra("eu.jaltador.heating.ARG_CONTROLLERS");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static DialogFragment waitForDialog(final Activity activity, final String tag) {
        // The fragment can be found before its dialog exists, so both are required before
        // returning.
        waitFor(tag, () -> dialog(activity, tag) != null && dialog(activity, tag).getDialog() != null);
        return dialog(activity, tag);
    }

    private static void assertDialogSays(DialogFragment dialog, int message) {
        assertEquals(dialog.getString(message),
                ((TextView) dialog.getDialog().findViewById(R.id.text_dialog_message)).getText().toString());
    }

    /** The text of the Snackbar shown in the activity, or null when none is shown. */
    private static String snackbar(Activity activity) {
        View text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // isShown is false for a view that is present but hidden or not attached, which also
        // counts as no notice.
        return text != null && text.isShown() ? ((TextView) text).getText().toString() : null;
    }
}
