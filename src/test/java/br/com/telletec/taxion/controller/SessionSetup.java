package br.com.telletec.taxion.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.Backend;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.TerminalSettings;
import br.com.telletec.taxion.ui.App;

/** The backend stand-in, the session as a login leaves it, and waiting for replies on the main looper. */
final class SessionSetup {

    static Backend backend() throws IOException {
        return Backend.start(RuntimeEnvironment.getApplication().getString(R.string.api_url));
    }

    /**
     * Logs the account in as LoginManager leaves it: the app holds the server's token (getToken's
     * "token|expHex|modHex" in Base64) and the start's terminal settings, the server binds the token
     * to the account. To be replaced by a real login once the account side is in.
     */
    static String open(Backend backend, String email) {
        Context context = RuntimeEnvironment.getApplication();
        String token = UUID.randomUUID().toString();
        App.getSettings().getLog().initialize(Base64.getEncoder().encodeToString(
                (token + "|10001|c0ffee").getBytes(StandardCharsets.UTF_8)));
        App.getSettings().setSettings(new TerminalSettings(context.getString(R.string.code_business), "1.0"));
        backend.openSession(token, email);
        return token;
    }

    /** Lets the main looper run the replies until done, for at most 5 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }
}
