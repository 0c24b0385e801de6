package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.AccountEndpoints;
import backend.Backend;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Session;

/**
 * The account screens as a user works them: reached from the home screen's side menu, clicks and
 * typed text on the real views, the backend stand-in answering on loopback. Each screen is also
 * written as a PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {

    private Application app;
    private AccountEndpoints server;
    private ActMain home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start(app.getString(R.string.api_url));
        server = AccountEndpoints.get();
    }

    @Test
    public void logInWithPhoneFromTheMenu() throws Exception {
        server.addAccount("Ana", "ana@screen.test", "11911112222", "s3nha", null);
        ActLogin login = open(ActLogin.class, R.id.btnLogin);
        shot(login, "login");
        type(login, R.id.txtID, "11911112222");
        type(login, R.id.txtPassword, "s3nha");
        login.findViewById(R.id.btnLogin).performClick();
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(Session.Status.AUTHORIZED, App.getSettings().getLastStatus());
        // Back home, logged in: the menu's login entry now opens the profile.
        shadowOf(home).receiveResult(shadowOf(home).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(ActPerfil.class.getName(), clickMenu(R.id.btnLogin).getComponent().getClassName());
    }

    // Helpers

    /** The home screen as the splash opens it, then the menu entry clicked: the screen it opens. */
    private <T extends Activity> T open(Class<T> screen, int menuEntry) throws Exception {
        Intent intent = clickMenu(menuEntry);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Intent clickMenu(int entry) throws Exception {
        if (home == null) {
            ActSplash splash = Robolectric.buildActivity(ActSplash.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(splash).getNextStartedActivity();
            }
            home = Robolectric.buildActivity(ActMain.class, next).setup().get();
            await(() -> App.getSettings().getMessage() != null);
        }
        home.findViewById(entry).performClick();
        Intent[] started = new Intent[1];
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

    /** Runs the main looper until the condition holds, for at most 10 s; the HTTP answers arrive on it. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) fail("no answer in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void shot(Activity screen, String name) throws Exception {
        StartApp.screenshot(screen, "account-" + name);
    }
}
