/*
 * Drives LoginManager's account calls in Robolectric against a local backend started from the
 * api_url string, turning every AccountCallback into a string such as "result:SUCESS:LOGIN" in
 * events. Each test issues a call, then awaitEvent runs the main looper until its string appears
 * and removes it. The assertions read App's session, the UserDao store decrypted with the device
 * cipher, and the server's account records. A login needs the getToken exchange that authorize
 * performs first; without it the login fails. setUp gives each test a fresh Session that keeps the
 * existing device.
 */
package br.com.telletec.taxion.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.AccountEndpoints;
import backend.Backend;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.DatabaseManager;
import br.com.telletec.taxion.dao.FavoriteDao;
import br.com.telletec.taxion.dao.RideDao;
import br.com.telletec.taxion.dao.UserDao;
import br.com.telletec.taxion.fcm.MyFirebaseInstanceIDService;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.AccountCallback.AccountAction;
import br.com.telletec.taxion.model.Customer;
import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.model.Field;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.PaymentMethod;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.TerminalSettings;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.TripleDesCipher;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The account jobs, each from its LoginManager entry, against the backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private Activity activity;
    private Backend backend;
    private AccountEndpoints server;
    private TripleDesCipher cipher;
    private LoginManager manager;
    /**
     * Filled by recorder from callbacks and emptied one entry at a time by awaitEvent; a repeated
     * event must be awaited once per occurrence.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Started at the app's api_url, and queried below for which account a session token
        // belongs to.
        backend = Backend.start(activity.getString(R.string.api_url));
        server = AccountEndpoints.get();
        // A fresh session, as the splash screen leaves it: the device and the business's settings.
        Session session = new Session();
        // The device is carried over from the current settings, so its key and IV, used for the
        // cipher below, stay the same.
        session.setDevice(App.getSettings().getDevice());
        session.setSettings(new TerminalSettings(activity.getString(R.string.code_business), "1.0"));
        App.setSettings(session);
        Device device = session.getDevice();
        // Tests build UserDao with this same cipher, so reading a stored user back also shows its
        // fields decrypt.
        cipher = new TripleDesCipher(device.getKey(), device.getIv());
        manager = new LoginManager(activity, activity, cipher);
        manager.addListener(recorder());
    }

    @Test
    public void startupParametersApplyTheBusinessFlags() {
        // As the splash screen builds it: the activity alone.
        LoginManager plain = new LoginManager(activity);
        plain.addListener(recorder());
        plain.getStartupParameters();
        // The operation's data arrives as 1, so the event reads op:LOAD_CONFIG:1.
        awaitEvent("op:LOAD_CONFIG:1");
        // "9" is 1001: the voucher and cash plans.
        List<PaymentMethod> plans = App.getSettings().getSettings().getInstallmentPlans();
        assertEquals(2, plans.size());
        assertEquals(PaymentMethod.PaymentType.VOUCHER, plans.get(0).getType());
        assertEquals(PaymentMethod.PaymentType.DINHEIRO, plans.get(1).getType());
    }

    @Test
    public void loginWithEmailAndPasswordStoresTheUserAndAuthorizes() throws Exception {
        // The account gets one saved card whose token, c1, must later appear in the session's card
        // list.
        server.addAccount("Ana", "ana@login.test", "11911110001", "s3nha", null).cards
                .add(new JSONObject("{creditCardBrand:1,creditCardName:'ANA',maskedCreditCardNumber:'**** 1111',isExpiredCreditCard:false,userCardIDentifier:'c1'}"));
        // getToken first, so the login can be encrypted.
        authorize();
        // Called with email and password and no Facebook id; a callback manager is passed all the
        // same.
        manager.facebookLogin(0, AccountAction.LOGIN, credentials("ana@login.test", null, "s3nha"), CallbackManager.Factory.create(), false);
        awaitEvent("result:SUCESS:LOGIN");

        assertEquals(Session.Status.AUTHORIZED, App.getSettings().getLastStatus());
        User stored = new UserDao(activity, cipher).getUser();
        assertEquals("Ana", stored.getName());
        assertEquals("11911110001", stored.getCellphone());
        assertEquals("s3nha", stored.getPassword());
        TerminalSettings settings = App.getSettings().getSettings();
        assertEquals("TX", settings.getDescription());
        assertNotNull(settings.getAccessKey());
        assertEquals("c1", settings.getCards().get(0).getToken());
        assertEquals(2, settings.getInstallmentPlans().size());
        // The session is the account's on the server, which got the push token with the login.
        assertEquals("ana@login.test", backend.accountOf(App.getSettings().getLog().getHeader()));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.account("ana@login.test").deviceToken);
    }

    @Test
    public void refusedLoginsComeBackAsTheCodeShowsThem() {
        server.addAccount("Bruno", "bruno@login.test", "11911110002", "certa", null);
        authorize();

        // An email the server does not know gives INVALID_USER, reported through the result
        // callback.
        manager.facebookLogin(0, AccountAction.LOGIN, credentials("nobody@login.test", null, "x"), null, false);
        awaitEvent("result:INVALID_USER:LOGIN");

        // By phone, with the dialog: the server's message in the device's language (en), and the
        // recover-password and try-again buttons.
        manager.facebookLogin(0, AccountAction.LOGIN, credentials(null, "11911110002", "errada"), null, true);
        // With the dialog on, the wait is for the manager's session label rather than for an
        // event.
        await(() -> "Wrong password.".equals(manager.getSessionInfo().getLabel()));
        // A refused login leaves the status NONE and stores no user.
        assertEquals(Session.Status.NONE, App.getSettings().getLastStatus());
        assertNull(new UserDao(activity, cipher).getUser());
        EditText info = ShadowDialog.getLatestDialog().findViewById(R.id.txtInfo);
        assertEquals("Wrong password.", info.getText().toString());
        // The info shown is read-only and masked, per the session info's flags.
        assertTrue(manager.getSessionInfo().getReadOnly());
        assertTrue(manager.getSessionInfo().getMasked());
    }

    @Test
    public void loginBeforeTheStartAuthorizedEndsInAFailure() {
        // The start's getToken went unanswered (offline), so there is no key to encrypt the login.
        server.addAccount("Iris", "iris@login.test", "11911110009", "certa", null);
        manager.facebookLogin(0, AccountAction.LOGIN, credentials("iris@login.test", null, "certa"), null, true);
        awaitEvent("result:FAILURE:LOGIN");
        assertEquals(Session.Status.NONE, App.getSettings().getLastStatus());
        // The manager keeps no session info after this failure.
        assertNull(manager.getSessionInfo());
    }

    @Test
    public void facebookLoginGoesTheFacebookWay() {
        server.addAccount("Carla", "carla@login.test", "11911110003", null, "fb-303");
        // Signs in a Facebook token carrying the id the server account was created with.
        AccessToken.signIn("fb-303", "carla@login.test", "Carla");
        // A returning Facebook user: the stored account (with its photo) logs in again at start.
        User known = credentials("carla@login.test", null, null);
        known.setFacebookId("fb-303");
        known.setPhoto(new byte[]{1});
        // The stored account is the one login() picks up, since no user is passed to it.
        App.getSettings().setAccount(known);

        manager.login(0, AccountAction.LOGIN, null, CallbackManager.Factory.create(), false);
        awaitEvent("result:SUCESS:LOGIN");
        User stored = new UserDao(activity, cipher).getUser();
        assertEquals("fb-303", stored.getFacebookId());
        assertEquals("Carla", stored.getName());
        assertEquals("carla@login.test", backend.accountOf(App.getSettings().getLog().getHeader()));
    }

    @Test
    public void newAccountIsValidatedWithTheCodeItWasSent() {
        User user = credentials("davi@new.test", "11911110004", "abc123");
        user.setName("Davi");
        // Creating the account sends a code to its phone, and the new account starts unvalidated.
        manager.newUser(0, AccountAction.CREATE_ACCOUNT, user, false);
        awaitEvent("op:NEW_ACCOUNT:null");
        assertNotNull(server.lastSentTo("11911110004"));
        assertFalse(server.account("davi@new.test").validated);

        // A wrong code fails and leaves the account unvalidated.
        manager.accountValidate(0, AccountAction.VALIDATE_ACCOUNT, "abcd", "davi@new.test", false);
        awaitEvent("op:FAILURE:null");
        assertFalse(server.account("davi@new.test").validated);

        // A new code is sent on request; it is the one that validates.
        manager.getNewAccessCode(0, AccountAction.SMSFORWARDING, "davi@new.test", false);
        awaitEvent("op:SMSFORWARDING:null");
        // Reads the code the server sent to the email after the request.
        manager.accountValidate(0, AccountAction.VALIDATE_ACCOUNT, server.lastSentTo("davi@new.test"), "davi@new.test", false);
        awaitEvent("op:VALIDATE_ACCOUNT:null");
        assertTrue(server.account("davi@new.test").validated);
    }

    @Test
    public void recoveringThePasswordSendsANewOne() {
        server.addAccount("Eva", "eva@recover.test", "11911110005", "antiga", null);
        manager.recoverPassword(0, AccountAction.FORGOT_PASSWORD, "eva@recover.test", false);
        awaitEvent("op:RECOVERY_PASSWORD:null");
        // The new password is the text last sent to that address.
        assertEquals(server.lastSentTo("eva@recover.test"), server.account("eva@recover.test").password);

        // An unknown address ends in a FAILURE operation.
        manager.recoverPassword(0, AccountAction.FORGOT_PASSWORD, "ninguem@recover.test", false);
        awaitEvent("op:FAILURE:null");
    }

    @Test
    public void nameAndPhoneChangeIsValidated() {
        logIn("Fabio", "fabio@update.test", "11911110006");
        User changed = credentials("fabio@update.test", "11922220006", "pw");
        changed.setName("Fábio");
        manager.updateUser(0, AccountAction.UPDATE_USER, changed, false);
        // The operation's data is the new phone number.
        awaitEvent("op:UPDATE_ACCOUNT:11922220006");
        assertEquals("Fábio", server.account("fabio@update.test").name);
        // The name is changed on the server and in the local store right away; the phone is only
        // asserted on the server after validation with the code sent to the new number.
        assertEquals("Fábio", new UserDao(activity, cipher).getUser().getName());

        manager.validateUserUpdate(0, AccountAction.VALIDATE_UPDATE_USER, server.lastSentTo("11922220006"), false);
        awaitEvent("op:VALIDATE_UPDATE_USER:null");
        assertEquals("11922220006", server.account("fabio@update.test").cellphone);
    }

    @Test
    public void logoutEndsTheSessionAndWipesTheLocalData() {
        logIn("Gil", "gil@logout.test", "11911110007");
        // Read before logout so the server can be asked about the old token afterwards.
        String token = App.getSettings().getLog().getHeader();
        Field favorite = new Field();
        favorite.setLabel("Casa");
        favorite.setPriority(1);
        // A favorite and a ride are stored so the wipe has rows to remove.
        new FavoriteDao(activity).insertFavorite(favorite);
        Customer ride = new Customer();
        ride.setCode("9");
        ride.setConfig(new Labels("Centro", "-23.5", "-46.6"));
        new RideDao().save(ride);

        manager.logout(0, AccountAction.LOGOUT_SESSION, true, false);
        awaitEvent("session:SUCESS");
        // The server no longer maps the old token to an account.
        assertNull(backend.accountOf(token));
        assertEquals(Session.Status.NONE, App.getSettings().getStatus());
        assertNull(App.getSettings().getAccount());
        assertNull(App.getSettings().getDevice().getLastUpdate());
        UserDao store = new UserDao(activity, cipher);
        // Opening the store sets DatabaseManager.database, which the row counts query; each of the
        // four tables, Route included, must be empty.
        store.open();
        for (String table : new String[]{"User", "Ride", "Route", "Favorite"}) {
            // The table name is the assertion message, so a failure names the table.
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(DatabaseManager.database, table));
        }
        store.close();
    }

    @Test
    public void pushTokenReachesTheServerAlsoWhenRefreshed() {
        logIn("Hugo", "hugo@push.test", "11911110008");
        // Wait until both the server and the in-memory account hold the new token.
        manager.setUpdateDeviceToken(0, AccountAction.TOKEN_DEVICE, "token-1");
        await(() -> "token-1".equals(server.account("hugo@push.test").deviceToken)
                && "token-1".equals(App.getSettings().getAccount().getDeviceToken()));
        assertEquals("token-1", new UserDao(activity, cipher).getUser().getDeviceToken());

        // Deleting the instance id makes getToken return a new token.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        final String refreshed = FirebaseInstanceId.getInstance().getToken();
        // Starting the refresh service with the instance-id event intent runs its token handling,
        // which must send the new token to the server and to the account.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        await(() -> refreshed.equals(server.account("hugo@push.test").deviceToken)
                && refreshed.equals(App.getSettings().getAccount().getDeviceToken()));
    }

    // Helpers

    /** What the app does at start: getToken, with no stored account to log in. */
    private void authorize() {
        // No action and no user: the manager only exchanges the token, reported as connected:true.
        manager.login(0, AccountAction.NONE, null, null, false);
        awaitEvent("connected:true");
    }

    private void logIn(String name, String email, String cellphone) {
        server.addAccount(name, email, cellphone, "pw", null);
        authorize();
        manager.facebookLogin(0, AccountAction.LOGIN, credentials(email, null, "pw"), null, false);
        awaitEvent("result:SUCESS:LOGIN");
    }

    private static User credentials(String email, String cellphone, String password) {
        User user = new User();
        user.setEmail(email);
        user.setCellphone(cellphone);
        user.setPassword(password);
        return user;
    }

    /**
     * Removing the event after the wait keeps it from satisfying a later wait for the same string.
     */
    private void awaitEvent(final String event) {
        await(() -> events.contains(event));
        events.remove(event);
    }

    /** Runs the main looper until the condition holds; the HTTP answers arrive on it. */
    private void await(java.util.function.BooleanSupplier condition) {
        // A 10 second deadline; the failure message lists the events seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; events " + events);
            // Idling the main looper runs the callbacks posted to it; the short sleep gives the
            // request threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked because await declares no exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    private AccountCallback recorder() {
        return new AccountCallback() {
            public void onAccountResult(AuthResult result, AccountAction action, String description, String validation) {
                // Enum names are joined with colons, e.g. result:INVALID_USER:LOGIN; description
                // and validation are dropped.
                events.add("result:" + result + ":" + action);
            }

            public void onSessionResult(SessionResult result) {
                events.add("session:" + result);
            }

            public void onAccountOperation(AccountOperation operation, Object data) {
                // String concatenation prints absent data as null, as in op:NEW_ACCOUNT:null.
                events.add("op:" + operation + ":" + data);
            }

            public void onConnectionChanged(boolean isOnline) {
                events.add("connected:" + isOnline);
            }
        };
    }
}
