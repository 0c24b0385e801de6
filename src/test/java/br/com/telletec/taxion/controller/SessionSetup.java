package br.com.telletec.taxion.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.AccountEndpoints;
import backend.Backend;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.Ride;
import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.TerminalSettings;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.util.TripleDesCipher;
import br.com.telletec.taxion.ui.App;

/** The backend stand-in, a logged-in session, and waiting for replies on the main looper. */
public final class SessionSetup {

    public static Backend backend() throws IOException {
        return Backend.start(RuntimeEnvironment.getApplication().getString(R.string.api_url));
    }

    /**
     * Logs a new account in as the app does: the start's terminal settings, then LoginManager's
     * getToken and login with e-mail and password against the backend stand-in. Gives the session token.
     */
    public static String open(Backend backend, String email) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Session session = new Session();
        session.setDevice(App.getSettings().getDevice());
        session.setSettings(new TerminalSettings(context.getString(R.string.code_business), "1.0"));
        App.setSettings(session);
        AccountEndpoints.get().addAccount("Cliente", email, "11900000000", "pw", null);
        Device device = App.getSettings().getDevice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager manager = new LoginManager(activity, activity, new TripleDesCipher(device.getKey(), device.getIv()));
        manager.login(0, AccountCallback.AccountAction.NONE, null, null, false);
        await(() -> App.getSettings().getMessage() != null);
        User user = new User();
        user.setEmail(email);
        user.setPassword("pw");
        manager.facebookLogin(0, AccountCallback.AccountAction.LOGIN, user, null, false);
        await(() -> App.getSettings().getLastStatus() == Session.Status.AUTHORIZED);
        return App.getSettings().getLog().getHeader();
    }

    /** Lets the main looper run the replies until done, for at most 5 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /**
     * A ride from Rua Augusta, 100 (at lat, lng) to Av. Paulista, 1000, paid in cash (D) or by a card
     * (CS), as the request form fills it for getTaxiPost.
     */
    public static Ride ride(String payment, String card, String lat, String lng) {
        Ride ride = new Ride();
        ride.setRideCode("Ana");
        ride.setPickupStreet("Rua Augusta");
        ride.setPickupCity("100");
        ride.setVehiclePlate("Consolação");
        ride.setVehicleColor("São Paulo");
        ride.setDriverPhone("SP");
        ride.setOrigin(new Labels("Av. Paulista, 1000", "-23,5614", "-46,6559"));
        ride.setCardNumber(payment);
        ride.setDriverName(card);
        ride.setStartedAt(lat);
        ride.setFinishedAt(lng);
        return ride;
    }
}
