package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.AccountEndpoints;
import backend.Backend;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.Ride;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.TerminalSettings;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.util.TripleDesCipher;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

/**
 * The ride screens as a user meets them: a ride asked with TaxiRequestManager.getTaxiPost and followed in
 * ActDispatch, bound to the real SerDispatch polling the backend stand-in on loopback, whose driver's side
 * moves the ride. Each test writes a PNG of the screen it ends on to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideScreensTest {

    private static int accounts;

    private Application app;
    private Backend backend;
    private ServiceController<SerDispatch> service;
    private final List<Object[]> replies = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Backend.start(app.getString(R.string.api_url));
        login("rider" + (++accounts) + "@example.com");
        TaxiRequestManager area = manager();
        call(() -> area.getAreaInfo(0, 1, "-23.5505", "-46.6333", false, 0, false));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        backend.stop();
    }

    @Test
    public void theRideIsFollowedFromTheRequestToItsEnd() throws Exception {
        String id = requestRide("D");
        ActDispatch screen = openDispatch(id);
        await(() -> "TX02".equals(text(screen, R.id.txtViatura)));
        assertEquals(app.getString(R.string.msg_dispatch_2), text(screen, R.id.txtInfoDispatch));
        assertEquals("Maria Souza", text(screen, R.id.txtCooperado));
        assertEquals("EQT-7310", text(screen, R.id.txtPlaca));
        assertEquals("Rua Augusta, 100 - Consolação", text(screen, R.id.txtOrigin));
        assertEquals("Av. Paulista, 1000", text(screen, R.id.txtDestination));
        StartApp.screenshot(screen, "dispatch-1-awaiting");

        backend.rides.accept(Integer.parseInt(id));
        await(() -> map(screen).getMarkers().size() == 2);
        StartApp.screenshot(screen, "dispatch-2-on-its-way");
    }

    //region Helpers

    /** Logs a new account in as the app does (getToken, then login with e-mail and password). */
    private void login(String email) throws Exception {
        Session session = new Session();
        session.setDevice(App.getSettings().getDevice());
        session.setSettings(new TerminalSettings(app.getString(R.string.code_business), "1.0"));
        App.setSettings(session);
        AccountEndpoints.get().addAccount("Cliente", email, "11900000000", "pw", null);
        Device device = App.getSettings().getDevice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager login = new LoginManager(activity, activity, new TripleDesCipher(device.getKey(), device.getIv()));
        login.login(0, AccountCallback.AccountAction.NONE, null, null, false);
        await(() -> App.getSettings().getMessage() != null);
        User user = new User();
        user.setEmail(email);
        user.setPassword("pw");
        login.facebookLogin(0, AccountCallback.AccountAction.LOGIN, user, null, false);
        await(() -> App.getSettings().getLastStatus() == Session.Status.AUTHORIZED);
    }

    /** A TaxiRequestManager whose replies are kept as {method, arguments...}. */
    private TaxiRequestManager manager() {
        TaxiRequestManager manager = new TaxiRequestManager(app);
        manager.setListener((ServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServiceCallback.class}, (proxy, method, args) -> {
                    replies.add(new Object[]{method.getName(), args});
                    return null;
                }));
        return manager;
    }

    private Object[] reply(String method) {
        for (int i = replies.size() - 1; i >= 0; i--) if (replies.get(i)[0].equals(method)) return (Object[]) replies.get(i)[1];
        return null;
    }

    /** A ride from Rua Augusta, 100 to Av. Paulista, 1000, paid in cash or (CS) by card, as the request form posts it. */
    private String requestRide(String payment) throws Exception {
        Ride ride = new Ride();
        ride.setRideCode("Ana");
        ride.setPickupStreet("Rua Augusta");
        ride.setPickupCity("100");
        ride.setVehiclePlate("Consolação");
        ride.setVehicleColor("São Paulo");
        ride.setDriverPhone("SP");
        ride.setOrigin(new Labels("Av. Paulista, 1000", "-23,5614", "-46,6559"));
        ride.setCardNumber(payment);
        ride.setStartedAt("-23,5505");
        ride.setFinishedAt("-46,6333");
        TaxiRequestManager manager = manager();
        call(() -> manager.getTaxiPost(0, ride, true));
        return (String) reply("onError")[0];
    }

    /** ActDispatch as the request form opens it, bound to the real SerDispatch, which it starts. */
    private ActDispatch openDispatch(String id) throws Exception {
        Intent intent = new Intent(app, SerDispatch.class);
        service = Robolectric.buildService(SerDispatch.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class),
                service.get().onBind(intent));
        ActDispatch screen = Robolectric.buildActivity(ActDispatch.class, new Intent(app, ActDispatch.class)
                .putExtra("corridaId", id).putExtra("latitude", -23.5505).putExtra("longitude", -46.6333)).setup().get();
        idle();
        assertEquals(SerDispatch.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 0);
        return screen;
    }

    /** The map stand-in the screen draws on. */
    private static GoogleMap map(ActDispatch screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** On a thread without a Looper, where the app's client answers before the call returns. */
    private static void call(Runnable request) throws InterruptedException {
        Thread thread = new Thread(request);
        thread.start();
        thread.join(20000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run the replies until done, for at most 15 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    //endregion
}
