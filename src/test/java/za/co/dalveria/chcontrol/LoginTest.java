/*
 * Follows a new user from the launcher through the intro and the login screen to the main screen,
 * against the server AppBase provides. Robolectric only records the activities an activity starts,
 * so each step takes that recorded intent and builds the next activity from it: CHControl sends a
 * fresh install to IntroActivity, then to QsmLogin, and a login starts CHControl again.
 * Registration is opened from the login menu for a result, which the test delivers back by hand.
 * The tests check the stored user in prefs, the static CHControl.login_state and feeders, toasts,
 * snackbars and progress dialogs, including a failed login and empty server replies.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;

/**
 * Against the stand-in server, as a new user goes: the launcher's start, the intro, the
 * login screen, registering a Cloud Hub from its menu, and logging in.
 */
public class LoginTest extends AppBase {

    @Test
    public void logInOpensTheMainScreen() {
        QsmLogin login = loginScreen();
        CHControl main = logIn(login, "demo@example.com", "demo123");
        assertNotNull("the main screen opens", main);
        assertTrue(login.isFinishing());
        // The demo account's first hub, Home, lists 8 devices.
        waitUntil(() -> main.deviceList.getAdapter() != null && main.deviceList.getAdapter().getCount() == 8);
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());
        assertEquals("demo@example.com", prefs.getUser());

        // The next start of the app goes straight to the main screen, logging in again itself.
        CHControl.login_state = false;
        // With login_state cleared, a new main screen starts no other activity and logs in by
        // itself.
        CHControl next = Robolectric.buildActivity(CHControl.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
        waitUntil(() -> CHControl.login_state && next.deviceList.getAdapter() != null && next.deviceList.getAdapter().getCount() == 8);
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheLoginScreenStays() {
        QsmLogin login = loginScreen();
        assertNull(logIn(login, "demo@example.com", "wrong"));
        assertEquals("Username or password incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused login stores no user.
        assertEquals("", prefs.getUser());
        assertFalse(CHControl.login_state);
        // What was typed is still there to correct.
        assertEquals("demo@example.com", text(login, R.id.login_email));

        // An unknown e-mail is refused the same way, and the right password then gets in.
        assertNull(logIn(login, "nobody@example.com", "demo123"));
        assertEquals("Username or password incorrect", ShadowToast.getTextOfLatestToast());
        assertNotNull(logIn(login, "demo@example.com", "demo123"));
    }

    @Test
    public void theLoginScreenWorksWhenTheSystemRestoresItAlone() {
        // After the process was ended, Android brings back the login screen without the main one.
        prefs.setAppIntroStatus(true);
        // The static preferences are cleared, as after a new process, so the login screen has to
        // work without the main screen having set them.
        CHControl.appPrefs = null;
        QsmLogin login = Robolectric.buildActivity(QsmLogin.class).setup().get();
        CHControl main = logIn(login, "demo@example.com", "demo123");
        assertNotNull("the main screen opens", main);
        assertEquals("demo@example.com", prefs.getUser());
        waitUntil(() -> main.deviceList.getAdapter() != null && main.deviceList.getAdapter().getCount() == 8);
    }

    @Test
    public void theLastLoginIsPrefilled() {
        QsmLogin first = loginScreen();
        assertEquals("", text(first, R.id.login_email));
        assertEquals("", text(first, R.id.login_password));
        assertNotNull(logIn(first, "demo@example.com", "demo123"));

        // Logged out (the stored login cleared), the login screen shows the last one.
        prefs.saveUsername("");
        prefs.savePassword("");
        QsmLogin again = Robolectric.buildActivity(QsmLogin.class).setup().get();
        assertEquals("demo@example.com", text(again, R.id.login_email));
        assertEquals("demo123", text(again, R.id.login_password));

        // A refused login is not remembered.
        assertNull(logIn(again, "demo@example.com", "wrong"));
        QsmLogin third = Robolectric.buildActivity(QsmLogin.class).setup().get();
        assertEquals("demo123", text(third, R.id.login_password));
    }

    @Test
    public void registeringACloudHubThenLoggingInWithTheNewAccount() {
        QsmLogin login = loginScreen();
        ShadowActivity.IntentForResult asked = openRegistration(login);
        QsReg reg = Robolectric.buildActivity(QsReg.class, asked.intent).setup().get();
        // Name, hub key, hub name, e-mail and the password typed twice.
        fill(reg, "New User", "e5f6", "Flat", "new@example.com", "secret1", "secret1");
        reg.findViewById(R.id.login_button).performClick();
        waitUntil(() -> reg.isFinishing());

        // The stand-in recorded the account and its hub.
        CloudServer.Account a = server.account("new@example.com");
        assertNotNull(a);
        assertEquals("New User", a.name);
        assertEquals(Arrays.asList("e5f6"), a.hubs);
        // The new hub starts with an empty device object.
        assertEquals("{}", server.devices("e5f6"));

        // The login screen gets the result and says to check the e-mail.
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // Passes the registration result back to the login screen with the intent that started it.
        shadowOf(login).receiveResult(asked.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        waitUntil(() -> true);
        // The snackbar is checked as shown or queued, and its text is looked for in the content
        // view.
        assertNotNull(login.sb);
        assertTrue(login.sb.isShownOrQueued());
        assertTrue(texts(login.findViewById(R.id.content)).contains("Cloud Hub registered, check email for validation"));

        // Logging in with the new account opens the main screen with its hub, which has no devices yet.
        CHControl main = logIn(login, "new@example.com", "secret1");
        assertNotNull("the main screen opens", main);
        // Waits until the one hub has its devices loaded and state 1.
        waitUntil(() -> main.deviceList.getAdapter() != null && CHControl.feeders.size() == 1
                && CHControl.feeders.get(0).getDevices() != null && CHControl.feeders.get(0).getStatus() == 1);
        assertEquals("Flat", main.getSupportActionBar().getTitle().toString());
        assertEquals(0, main.deviceList.getAdapter().getCount());
        // The first child of the drawer's first group must be a Feeder named Flat; anything else
        // gives null and fails.
        assertEquals("Flat", main.drawer.getExpandableListAdapter().getChild(0, 0) instanceof Feeder
                ? ((Feeder) main.drawer.getExpandableListAdapter().getChild(0, 0)).getName() : null);
    }

    @Test
    public void aRefusedRegistrationShowsTheServersMessage() {
        QsmLogin login = loginScreen();
        QsReg reg = Robolectric.buildActivity(QsReg.class, openRegistration(login).intent).setup().get();

        // The e-mail is taken.
        fill(reg, "Someone", "e5f6", "Flat", "demo@example.com", "secret1", "secret1");
        reg.findViewById(R.id.login_button).performClick();
        // The progress dialog is cleared once the reply has been handled.
        waitUntil(() -> reg.progressDialog == null);
        assertEquals("E-mail already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());

        // The hub is another account's.
        fill(reg, "Someone", "a1b2", "Flat", "someone@example.com", "secret1", "secret1");
        reg.findViewById(R.id.login_button).performClick();
        waitUntil(() -> reg.progressDialog == null);
        assertEquals("Cloud Hub already registered", ShadowToast.getTextOfLatestToast());

        // The passwords differ.
        fill(reg, "Someone", "e5f6", "Flat", "someone@example.com", "secret1", "secret2");
        reg.findViewById(R.id.login_button).performClick();
        waitUntil(() -> reg.progressDialog == null);
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());

        assertFalse(reg.isFinishing());
        // None of the refused attempts left an account or a hub on the server.
        assertNull(server.account("someone@example.com"));
        assertNull(server.devices("e5f6"));
    }

    @Test
    public void goOnTheKeyboardSendsOneRequestAndLeavesNoDialog() {
        QsmLogin login = loginScreen();
        QsReg reg = Robolectric.buildActivity(QsReg.class, openRegistration(login).intent).setup().get();
        fill(reg, "Someone", "e5f6", "Flat", "someone@example.com", "secret1", "secret2");
        // The Go key on the second password field submits the form as the button would.
        pressGo(reg.findViewById(R.id.pass2));
        waitUntil(() -> "Passwords do not match".equals(ShadowToast.getTextOfLatestToast()));
        DeviceControlTest.settle();
        // Exactly one dialog was shown for the single request, and it was closed again.
        assertOneDialogAndNoneShowing();

        // Clears the list of shown dialogs so the login part is counted on its own.
        ShadowDialog.reset();
        ((EditText) login.findViewById(R.id.login_email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("demo123");
        pressGo(login.findViewById(R.id.login_password));
        waitUntil(() -> login.isFinishing());
        DeviceControlTest.settle();
        assertOneDialogAndNoneShowing();
    }

    @Test
    public void emptyRepliesLeaveTheLoginAndRegistrationScreensOpen() {
        QsmLogin login = loginScreen();
        // Both paths get empty replies, so neither screen gets an answer it can act on.
        server.emptyReplies("/login");
        server.emptyReplies("/register");
        assertNull(logIn(login, "demo@example.com", "demo123"));
        assertFalse(login.isFinishing());

        QsReg reg = Robolectric.buildActivity(QsReg.class, openRegistration(login).intent).setup().get();
        fill(reg, "New User", "e5f6", "Flat", "new@example.com", "secret1", "secret1");
        reg.findViewById(R.id.login_button).performClick();
        waitUntil(() -> reg.progressDialog == null);
        assertFalse(reg.isFinishing());
    }

    // ---- helpers ----

    /** The soft keyboard's Go key in a focused field of the focused window. */
    private static void pressGo(EditText field) {
        // A view's window is not focused by default in Robolectric; this gives it focus, which the
        // wait below depends on.
        field.getViewRootImpl().windowFocusChanged(true);
        field.requestFocus();
        waitUntil(field::hasWindowFocus);
        // Calls the field's editor action as the keyboard's Go key would.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static void assertOneDialogAndNoneShowing() {
        // The list holds every dialog shown since the last reset, including ones already
        // dismissed.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    /** A fresh install started from the launcher, through the intro, to the login screen. */
    private QsmLogin loginScreen() {
        // A first start sends the user to the intro; once done, the intro starts the main screen
        // again, which moves on to the login screen.
        CHControl start = Robolectric.buildActivity(CHControl.class).setup().get();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        intro.onDonePressed();
        CHControl home = Robolectric.buildActivity(CHControl.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(QsmLogin.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(QsmLogin.class, next).setup().get();
    }

    /** Types the login and taps the button; the main screen that opens, or null when none did. */
    private static CHControl logIn(QsmLogin login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // So the latest toast can only come from this attempt.
        ShadowToast.reset();
        login.findViewById(R.id.login_button).performClick();
        // The progress dialog is set on the click and cleared when the reply is handled, which is
        // what the next line waits for.
        assertNotNull("the login shows its progress", login.progressDialog);
        waitUntil(() -> login.progressDialog == null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // No activity was started, which the tests read as a refused login.
        if (next == null) return null;
        assertEquals(CHControl.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CHControl.class, next).setup().get();
    }

    /** Chooses "Register a Cloud Hub" in the login screen's menu. */
    private static ShadowActivity.IntentForResult openRegistration(QsmLogin login) {
        // clickMenuItem returns true only when the menu item was found and handled.
        assertTrue(shadowOf(login).clickMenuItem(R.id.action_register));
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(QsReg.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(QsmLogin.REG_ACT, asked.requestCode);
        return asked;
    }

    private static void fill(QsReg reg, String name, String key, String hubName, String email, String p1, String p2) {
        // The ids and values are parallel arrays of the same length, in the order of fill's
        // parameters.
        int[] ids = {R.id.user_name, R.id.dcs_key, R.id.dcs_name, R.id.email, R.id.pass1, R.id.pass2};
        String[] values = {name, key, hubName, email, p1, p2};
        for (int i = 0; i < ids.length; i++) ((EditText) reg.findViewById(ids[i])).setText(values[i]);
        // So the toast a test reads next comes from the submit that follows.
        ShadowToast.reset();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }
}
