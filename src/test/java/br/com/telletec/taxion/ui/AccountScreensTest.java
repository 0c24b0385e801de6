/*
 * Drives the account screens end to end under Robolectric with native graphics. Each test starts
 * the backend at the app's own api_url, resets the App session, reaches the home screen through
 * the splash, clicks a side-menu entry, then types into and clicks the real views. The maps
 * started (screen to the intent that built it) and callers (screen to the screen that started it)
 * let returnResult hand a finished screen's result back through receiveResult. await pumps the
 * main looper while server answers arrive, and shot saves the screens as images.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.AccountEndpoints;
import backend.Backend;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.dao.ConfigStore;
import br.com.telletec.taxion.dao.UserDao;
import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.util.TripleDesCipher;

import com.facebook.AccessToken;

/**
 * The account screens as a user works them: reached from the home screen's side menu, clicks and
 * typed text on the real views, the backend stand-in answering on loopback. Each screen is also
 * written as a PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {

    private Application app;
    private Backend backend;
    private AccountEndpoints server;
    /**
     * Built by the first clickMenu of a test and reused for every later menu click.
     */
    private ActMain home;
    /**
     * returnResult passes this intent to receiveResult as the request that started the finished
     * screen.
     */
    private final Map<Activity, Intent> started = new HashMap<>();
    /**
     * Filled only by next, so screens built by open have no entry here and need an explicit
     * caller.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The backend listens at the URL the screens call, so their HTTP requests reach it;
        // tearDown stops it.
        backend = Backend.start(app.getString(R.string.api_url));
        // The account store behind the backend: tests seed accounts in it and read the codes it
        // sent.
        server = AccountEndpoints.get();
        // A new process: the App's state as its class first holds it.
        App.setSettings(new Session());
        ((App) app).onCreate();
    }

    /** The port is free for the tests of the other sandboxes. */
    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void logInWithPhoneFromTheMenu() throws Exception {
        // addAccount(name, email, cellphone, password, socialId): an account with a password and
        // no social id.
        server.addAccount("Ana", "ana@screen.test", "11911112222", "s3nha", null);
        ActLogin login = open(ActLogin.class, R.id.btnLogin);
        shot(login, "login");
        type(login, R.id.txtID, "11911112222");
        type(login, R.id.txtPassword, "s3nha");
        login.findViewById(R.id.btnLogin).performClick();
        // The login answer arrives asynchronously, so the looper is pumped until the screen
        // finishes itself.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(Session.Status.AUTHORIZED, App.getSettings().getLastStatus());
        // Back home, logged in: the menu's login entry now opens the profile.
        returnResult(login, home);
        // clickMenu reuses the home that received the login result, so the same entry now leads
        // elsewhere.
        assertEquals(ActPerfil.class.getName(), clickMenu(R.id.btnLogin).getComponent().getClassName());
    }


    @Test
    public void emptyFieldsAndAWrongPasswordShowTheirMessages() throws Exception {
        server.addAccount("Bia", "bia@screen.test", "11911113333", "certa", null);
        ActLogin login = open(ActLogin.class, R.id.btnLogin);
        // With both fields empty the e-mail message shows first; with the e-mail filled in, the
        // password message shows next; only then is the server asked.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.lbl_email_invalid), dialogText());
        type(login, R.id.txtID, "bia@screen.test");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.lbl_password_invalid), dialogText());
        type(login, R.id.txtPassword, "errada");
        login.findViewById(R.id.btnLogin).performClick();
        // The refusal comes from the server, so the dialog is polled until it shows the text
        // serverMessage gives for the current language.
        await(() -> serverMessage().equals(dialogText()));
        assertEquals(Session.Status.NONE, App.getSettings().getLastStatus());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInWithFacebook() throws Exception {
        server.addAccount("Caio", "caio@screen.test", "11911114444", null, "fb-44");
        // signIn sets the account the social login button will report, whose id matches the stored
        // account's fb-44.
        AccessToken.signIn("fb-44", "caio@screen.test", "Caio");
        ActLogin login = open(ActLogin.class, R.id.btnLogin);
        login.findViewById(R.id.btnLoginFacebook).performClick();
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Caio", storedUser().getName());
    }

    @Test
    public void aNewFacebookUserCreatesAnAccountWithItsId() throws Exception {
        // No account carries fb-45, so the social login opens the create-account form instead of
        // finishing.
        AccessToken.signIn("fb-45", "lia@screen.test", "Lia");
        ActLogin login = open(ActLogin.class, R.id.btnLogin);
        login.findViewById(R.id.btnLoginFacebook).performClick();
        ActCreateAccount create = next(login, ActCreateAccount.class);
        type(create, R.id.txtCellphone, "11911114545");
        create.findViewById(R.id.btnCreate).performClick();
        // The confirm button of the dialog shown after Create has to be clicked before the
        // validation screen opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick();
        next(create, ActValidation.class);
        // Only the cellphone was typed; the server still stored the social id taken from the
        // token.
        assertEquals("fb-45", server.account("lia@screen.test").facebookId);
    }

    @Test
    public void forgottenPasswordGetsTheServersAnswer() throws Exception {
        server.addAccount("Davi", "davi@screen.test", "11911115555", "antiga", null);
        ActLogin login = open(ActLogin.class, R.id.btnLogin);
        // The e-mail typed on the login screen is carried to the forgot-password screen, which
        // sends it without retyping.
        type(login, R.id.txtID, "davi@screen.test");
        login.findViewById(R.id.txtForgotPassword).performClick();
        ActForgotPassword forgot = next(login, ActForgotPassword.class);
        shot(forgot, "forgot-password");
        forgot.findViewById(R.id.btnSend).performClick();
        await(() -> dialogText().contains("davi@screen.test"));
        await(forgot::isFinishing);
        // What the server sent to the address is now the account's password, so the old one was
        // replaced.
        assertEquals(server.lastSentTo("davi@screen.test"), server.account("davi@screen.test").password);
    }

    @Test
    public void createAnAccountAndTypeTheCode() throws Exception {
        ActLogin login = open(ActLogin.class, R.id.btnLogin);
        ActValidation validation = createAccount(login, "eva@screen.test", "11911116666");
        type(validation, R.id.txtCode, server.lastSentTo("11911116666"));
        validation.findViewById(R.id.btnValidation).performClick();
        finishInto(validation, login, "Eva");
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        ActValidation validation = createAccount(open(ActLogin.class, R.id.btnLogin), "gil@screen.test", "11911117777");
        String code = server.lastSentTo("11911117777");
        // Picks a code that cannot match: if the server sent 0000, 1111 is typed, otherwise 0000.
        type(validation, R.id.txtCode, code.equals("0000") ? "1111" : "0000");
        validation.findViewById(R.id.btnValidation).performClick();
        // No locale is fixed for this test, so the text is accepted in either language.
        await(() -> "Código inválido.".equals(dialogText()) || "Invalid code.".equals(dialogText()));
        assertFalse(validation.isFinishing());
        assertFalse(server.account("gil@screen.test").validated);
    }

    @Test
    public void theCodeIsReadFromTheIncomingSms() throws Exception {
        ActLogin login = open(ActLogin.class, R.id.btnLogin);
        ActValidation validation = createAccount(login, "hugo@screen.test", "11911118888");
        // As the system delivers it: SMS_RECEIVED with the message's PDU (UCS-2 text), to the manifest's receiver.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The code sits inside a sentence, so the receiver must pick it out of the message body.
        sms.putExtra("pdus", new Object[]{deliverPdu("Utilize o codigo " + server.lastSentTo("11911118888")
                + " para liberar seu acesso ao TAXION")});
        sms.putExtra("format", "3gpp");
        // The system holds BROADCAST_SMS; the user granted READ_SMS when the splash asked.
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS", "android.permission.READ_SMS");
        // An ordered broadcast reaches the receiver declared in the manifest, which starts the SMS
        // service.
        app.sendOrderedBroadcast(sms, null);
        Intent[] service = new Intent[1];
        // The started service intent is polled for, then the service is built and onHandleIntent
        // is called directly on the test thread.
        await(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(SerSms.class, service[0]).create().get().onHandleIntent(service[0]);
        finishInto(validation, login, "Hugo");
    }

    @Test
    public void resendTheCodeAndTheTimer() throws Exception {
        ActValidation validation = createAccount(open(ActLogin.class, R.id.btnLogin), "iris@screen.test", "11911119999");
        String first = server.lastSentTo("11911119999");
        TextView timer = validation.findViewById(R.id.txtTimer);
        // Waits until the countdown shows 01:50 to 01:59, that is, it started from two minutes.
        await(() -> timer.getText().toString().matches("01:5[0-9]"));
        validation.findViewById(R.id.btnSMSForwarding).performClick();
        // A resend press while the countdown runs brings up the new-code warning.
        assertEquals(validation.getString(R.string.msg_warning_new_code), dialogText());
        // Two minutes on: a new code may be asked for; the countdown starts again.
        java.lang.reflect.Field sent = ActValidation.class.getDeclaredField("startTimeMillis");
        sent.setAccessible(true);
        sent.setLong(validation, System.currentTimeMillis() - 121000);
        await(() -> "02:00".equals(timer.getText().toString()));
        validation.findViewById(R.id.btnSMSForwarding).performClick();
        // After the second press both must hold: a different code reached the cellphone, and the
        // countdown started again.
        await(() -> !first.equals(server.lastSentTo("11911119999")) && timer.getText().toString().matches("01:5[0-9]"));
        type(validation, R.id.txtCode, server.lastSentTo("11911119999"));
        validation.findViewById(R.id.btnValidation).performClick();
        await(validation::isFinishing);
        assertTrue(server.account("iris@screen.test").validated);
    }

    @Test
    public void profileShowsTheUserChangesNameAndPhoneAndLogsOut() throws Exception {
        // logIn leaves home logged in, so the login menu entry opens the profile.
        logIn("Joana", "joana@screen.test", "11922220000");
        ActPerfil profile = open(ActPerfil.class, R.id.btnLogin);
        shot(profile, "profile");
        assertEquals("joana@screen.test", ((TextView) profile.findViewById(R.id.txtEmail)).getText().toString());
        assertEquals("Joana", ((TextView) profile.findViewById(R.id.txtName)).getText().toString());
        // The first press enables editing and the second, after typing, sends the changes.
        profile.findViewById(R.id.btnEdit).performClick();
        type(profile, R.id.txtName, "Joana Dias");
        type(profile, R.id.txtCellphone, "11933330000");
        profile.findViewById(R.id.btnEdit).performClick();
        // A changed cellphone has to be validated, so the profile opens the validation screen and
        // waits for its result.
        ActValidation validation = next(profile, ActValidation.class);
        type(validation, R.id.txtCode, server.lastSentTo("11933330000"));
        validation.findViewById(R.id.btnValidation).performClick();
        await(validation::isFinishing);
        // Once the validation result is handed back, the profile finishes too, and its own result
        // then goes to home.
        returnResult(validation, profile);
        assertTrue(profile.isFinishing());
        returnResult(profile, home);
        assertEquals("11933330000", server.account("joana@screen.test").cellphone);
        assertEquals("Joana Dias", storedUser().getName());

        profile = open(ActPerfil.class, R.id.btnLogin);
        assertEquals("Joana Dias", ((TextView) profile.findViewById(R.id.txtName)).getText().toString());
        // Disconnecting finishes the profile with RESULT_OK and clears both the session status and
        // the stored user.
        profile.findViewById(R.id.btnDisconnect).performClick();
        await(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals(Session.Status.NONE, App.getSettings().getLastStatus());
        assertNull(storedUser());
    }

    /**
     * Starts with Portuguese resources, so the later switch to English shows in the login button's
     * text.
     */
    @Test
    @Config(qualifiers = "pt")
    public void settingsChangeTheLanguageAndTwentyTapsOpenAbout() throws Exception {
        ActConfig config = open(ActConfig.class, R.id.btnConfig);
        shot(config, "settings");
        TextView version = config.findViewById(R.id.txtVersion);
        assertEquals(config.getString(R.string.lbl_version, "1.0"), version.getText().toString());
        // Twenty taps on the version text come before the logo click that opens the about screen.
        for (int i = 0; i < 20; i++) version.performClick();
        config.findViewById(R.id.ivLogo).performClick();
        Intent about = shadowOf(config).getNextStartedActivity();
        assertEquals(ActAbout.class.getName(), about.getComponent().getClassName());
        shot(Robolectric.buildActivity(ActAbout.class, about).setup().get(), "about");

        config.findViewById(R.id.txtLanguage).performClick();
        // The language dialog's items follow Device.Language order, so the ordinal of en is the
        // item to click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Device.Language.en.ordinal());
        config.findViewById(R.id.imgBack).performClick();
        await(config::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(Device.Language.en, new ConfigStore(app).loadConfig().getLanguage());
        // The app started again, a new process: its screens speak the stored language.
        App.setSettings(new Session());
        ((App) app).onCreate();
        // After the restart, a newly built login screen takes its text from the stored language.
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        assertEquals("Log in", ((TextView) login.findViewById(R.id.btnLogin)).getText().toString());
    }

    @Test
    public void theLoginHintIsShownUntilDontShowAgainIsChecked() throws Exception {
        open(ActLogin.class, R.id.btnLogin);
        DemoDialog hint = (DemoDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // Checking don't-show-again before tapping the hint's layout closes it and stores "1",
        // read back through getCarrier().
        hint.findViewById(R.id.chkNotShow).performClick();
        hint.findViewById(R.id.lytDemoMain).performClick();
        assertFalse(hint.isShowing());
        assertEquals("1", new AppConfigurator(app).loadSettings().getCarrier());
        open(ActLogin.class, R.id.btnLogin);
        // Opening the login screen again shows no new dialog: the latest one is still the closed
        // hint.
        assertTrue(ShadowDialog.getLatestDialog() == hint);
    }

    // Helpers

    /** Logs in from the menu's login screen with e-mail and password, back on the home screen. */
    private void logIn(String name, String email, String cellphone) throws Exception {
        server.addAccount(name, email, cellphone, "pw", null);
        ActLogin login = open(ActLogin.class, R.id.btnLogin);
        type(login, R.id.txtID, email);
        type(login, R.id.txtPassword, "pw");
        login.findViewById(R.id.btnLogin).performClick();
        await(login::isFinishing);
        returnResult(login, home);
    }

    /** From the login screen: the create-account form filled in and sent, the validation screen it opens. */
    private ActValidation createAccount(ActLogin login, String email, String cellphone) throws Exception {
        login.findViewById(R.id.btnCreateAccount).performClick();
        ActCreateAccount create = next(login, ActCreateAccount.class);
        String name = email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('@'));
        type(create, R.id.txtName, name);
        type(create, R.id.txtCellphone, cellphone);
        type(create, R.id.txtEmail, email);
        type(create, R.id.txtPassword, "pw12");
        shot(create, "create-account");
        create.findViewById(R.id.btnCreate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick();
        ActValidation validation = next(create, ActValidation.class);
        shot(validation, "validation");
        return validation;
    }

    /** The validation done: its result back through the create-account form to the login screen, logged in. */
    private void finishInto(ActValidation validation, ActLogin login, String name) throws Exception {
        await(validation::isFinishing);
        // The validation screen was built by next from the create form, so callers gives that form
        // as the caller.
        Activity create = returnResult(validation, null);
        // The create form's result then goes to the login screen, which finishes logged in.
        returnResult(create, login);
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(Session.Status.AUTHORIZED, App.getSettings().getLastStatus());
        assertEquals(name, storedUser().getName());
    }

    /** Hands a finished screen's result to the screen that started it (the last one built when null). */
    private Activity returnResult(Activity done, Activity caller) {
        // Only screens built by next can be resolved this way.
        if (caller == null) caller = callers.get(done);
        // The request is the intent that built the finished screen; the result code and data are
        // what that screen set before finishing.
        shadowOf(caller).receiveResult(started.get(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        return caller;
    }

    /** The screen the given one started, built from its intent. */
    private <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        Intent[] intent = new Intent[1];
        // The screen may start the next one only after a server answer, so this polls instead of
        // reading once.
        await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        T built = Robolectric.buildActivity(screen, intent[0]).setup().get();
        started.put(built, intent[0]);
        callers.put(built, from);
        return built;
    }

    /** The user stored on the device, read with the device's key and IV as the screens read it. */
    private static User storedUser() {
        Device device = App.getSettings().getDevice();
        // A new UserDao and cipher from the current device's key and IV; after logout it returns
        // null.
        return new UserDao(RuntimeEnvironment.getApplication(), new TripleDesCipher(device.getKey(), device.getIv())).getUser();
    }

    /** The server's refusal in the app's language. */
    private String serverMessage() {
        // Chosen by the resources' language, which follows the test's qualifiers.
        return app.getResources().getConfiguration().locale.getLanguage().equals("pt") ? "Senha incorreta." : "Wrong password.";
    }

    /** An SMS-DELIVER PDU (no SMSC, from 123456, UCS-2) carrying the text. */
    private static byte[] deliverPdu(String text) {
        // UTF-16 big-endian gives the byte order of a UCS-2 body.
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        // The header ends with the body length in bytes, cast to a single byte.
        byte[] head = {0x00, 0x04, 0x06, (byte) 0x81, 0x21, 0x43, 0x65, 0x00, 0x08, 0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) body.length};
        // copyOf pads the array to the full size, then the body is copied in after the header.
        byte[] pdu = java.util.Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return pdu;
    }

    /** The home screen as the splash opens it, then the menu entry clicked: the screen it opens. */
    private <T extends Activity> T open(Class<T> screen, int menuEntry) throws Exception {
        Intent intent = clickMenu(menuEntry);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T built = Robolectric.buildActivity(screen, intent).setup().get();
        started.put(built, intent);
        return built;
    }

    private Intent clickMenu(int entry) throws Exception {
        if (home == null) {
            // First call only: the splash is built from the launcher intent, and the looper is
            // idled in 100 ms steps, at most 100 times (10 s), until the splash starts the next
            // screen.
            ActSplash splash = Robolectric.buildActivity(ActSplash.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(splash).getNextStartedActivity();
            }
            // Menu clicks wait until the session holds a message after the home screen is built.
            home = Robolectric.buildActivity(ActMain.class, next).setup().get();
            await(() -> App.getSettings().getMessage() != null);
        }
        home.findViewById(entry).performClick();
        Intent[] started = new Intent[1];
        // The menu may start its screen after some looper work, so the started intent is polled
        // for.
        await(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The text of the latest InfoDialog. */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtInfo)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most 15 s; the HTTP answers arrive on it. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round idles 10 ms of looper time and sleeps 10 ms of real time so background
        // requests can answer; at round 1500, about 15 s, it fails with the latest dialog's text.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1500) fail("no answer in time; last dialog: " + (ShadowDialog.getLatestDialog() == null ? null : dialogText()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static void shot(Activity screen, String name) throws Exception {
        // The name gets the account- prefix, so "login" is saved as account-login.
        StartApp.screenshot(screen, "account-" + name);
    }
}
