/*
 * Brings the app to its home screen the way a user does and waits for asynchronous replies.
 * backend() resets App and starts a server on the app's api_url; fix() seeds the device location;
 * start() runs the splash with every permission granted and builds ActMain from the intent it
 * starts; home() sets the fix before start() so the first address comes from it. login() registers
 * an account and logs it in through LoginManager. await() runs the main looper and sleeps so
 * replies from other threads can land.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.AccountEndpoints;
import backend.Backend;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.util.TripleDesCipher;

import com.google.android.gms.maps.SupportMapFragment;

/** The start as a user meets it: a device fix, ActSplash into ActMain, a log-in, waiting for replies. */
final class HomeSetup {

    /**
     * The same array is granted, denied and answered in tests, so the splash's request and the
     * results always agree.
     */
    static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_SMS", "android.permission.CALL_PHONE"};

    static Backend backend() throws Exception {
        // Reset comes first so the new server never meets a session left by an earlier test.
        reset();
        return Backend.start(RuntimeEnvironment.getApplication().getString(R.string.api_url));
    }

    /** A process's fresh state: no session, no pickup. */
    static void reset() {
        Session fresh = new Session();
        // Device and environment are kept, so the device key and iv used by login() stay; user and
        // status start over.
        fresh.setDevice(App.getSettings().getDevice());
        fresh.setEnvironment(App.getSettings().getEnvironment());
        fresh.setSettings(new br.com.telletec.taxion.model.TerminalSettings(
                RuntimeEnvironment.getApplication().getString(R.string.code_business), "1.0"));
        App.setSettings(fresh);
        App.setAddress(null);
    }

    /** The device's location service knows this fix. */
    static void fix(double lat, double lng) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's location manager returns this as the last known "gps" location.
        shadowOf(manager).setLastKnownLocation("gps", fix);
    }

    /** Launches ActSplash with every permission granted and opens the home screen it starts. */
    static ActivityController<ActMain> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Built from the package's launch intent, as the launcher starts it.
        ActSplash splash = Robolectric.buildActivity(ActSplash.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent next = null;
        // Up to 50 rounds of 100 ms looper time, 5 s in all, for the splash's delayed start.
        for (int i = 0; i < 50 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash opened nothing", next);
        // ActMain is built from the splash's own intent so it gets the extras the splash set.
        return Robolectric.buildActivity(ActMain.class, next).setup();
    }

    /** The home screen with the pickup at the device's fix shown. */
    static ActMain home(double lat, double lng) throws Exception {
        fix(lat, lng);
        ActMain main = start().get();
        TextView address = main.findViewById(R.id.txtAddress);
        // A visible, non-empty address means the reverse-geocode reply for the fix has arrived.
        await(() -> address.isShown() && address.getText().length() > 0);
        return main;
    }

    /** Logs a new account in as ActLogin does (e-mail and password) and hands ActMain its result. */
    static void login(ActMain main, String email) throws Exception {
        // The account is created in the backend; the device must be authorized before the log-in
        // request.
        AccountEndpoints.get().addAccount("Cliente", email, "11900000000", "pw", null);
        await(() -> App.getSettings().getStatus() == Session.Status.AUTHORIZED);
        // The cipher uses the device's key and iv, kept across reset().
        LoginManager manager = new LoginManager(main, main, new TripleDesCipher(
                App.getSettings().getDevice().getKey(), App.getSettings().getDevice().getIv()));
        User user = new User();
        user.setEmail(email);
        user.setPassword("pw");
        manager.facebookLogin(0, AccountCallback.AccountAction.LOGIN, user, null, false);
        // The last status turns AUTHORIZED only once the log-in reply is handled.
        await(() -> App.getSettings().getLastStatus() == Session.Status.AUTHORIZED);
        // Code 210 with RESULT_OK is what ActLogin hands back, so the home screen refreshes as
        // after a real log-in.
        main.onActivityResult(210, Activity.RESULT_OK, null);
    }

    /** The map stand-in the home screen draws on. */
    static com.google.android.gms.maps.GoogleMap map(ActMain main) {
        final com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Idling runs the getMapAsync callback that fills the array.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Lets the main looper run the replies and timers until done, for at most 8 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 800 rounds of idle plus 10 ms sleep, about 8 s; the sleep lets the backend's threads
        // answer between rounds.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last check after the loop, so a condition met in the final round still passes.
        assertTrue("not done in time", done.getAsBoolean());
    }
}
