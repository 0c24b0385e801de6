/*
 * Drives the app under Robolectric with native graphics from launch to home screen and saves what
 * each screen draws. The backend is started at the app's configured API URL, permissions and a GPS
 * last-known fix are set through shadows, and the launcher activity is set up from the package's
 * launch intent. The main looper is then advanced until the splash has started another activity,
 * and that captured intent is used to build the home activity. Each screenshot is taken only after
 * the looper has been idled, because the two screenshot overloads render whatever state the
 * windows hold at that moment.
 */
package br.com.telletec.taxion.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;
import br.com.telletec.taxion.R;

/**
 * The app's start, as the README's start command runs it (not a test: the default test run leaves it
 * out): starts the backend stand-in, launches the launcher screen ActSplash with the real App, lets
 * the splash run into the home screen, and writes a PNG of each screen shown to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The backend is started on the same URL the app reads from R.string.api_url, before any
        // activity is created.
        Backend.start(app.getString(R.string.api_url));
        shadowOf(app).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_SMS",
                "android.permission.CALL_PHONE");
        // The fix carries the current time, so its age is near zero whenever the app reads it.
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(-23.561414);
        fix.setLongitude(-46.655881);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
        // setup() drives the activity through create, start, resume and visible. Building it from
        // the launch intent gives the splash the same action and category a launcher tap would.
        ActivityController<ActSplash> splash = Robolectric.buildActivity(ActSplash.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        screenshot(splash.get(), "1-splash");
        Intent next = null;
        // Polls in steps of 100 ms of looper time, at most 100 steps or 10 seconds, and stops as
        // soon as the splash has started an activity.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        System.out.println("Splash opened: " + next);
        // Robolectric does not launch started activities itself, so the home activity is built by
        // hand from the captured intent.
        Activity home = Robolectric.buildActivity(ActMain.class, next).setup().get();
        // Thirty rounds advance the looper clock by 3 seconds in total. The 20 ms real sleeps, 0.6
        // seconds in all, let work on other threads post its results, which the next idle then
        // runs.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        screenshot(home, "2-home");
        android.app.Dialog hint = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A showing dialog is drawn over the home window, so the PNG matches what the screen
        // shows.
        if (hint != null && hint.isShowing()) screenshot("3-home-hint", home.getWindow(), hint.getWindow());
        // The casts expect both ids to name TextViews in the home layout.
        System.out.println("Home screen: " + home.getClass().getSimpleName() + ", pickup: "
                + ((android.widget.TextView) home.findViewById(R.id.txtAddress)).getText() + " - "
                + ((android.widget.TextView) home.findViewById(R.id.txtCity)).getText());
    }

    static void screenshot(Activity activity, String name) throws Exception {
        screenshot(name, activity.getWindow());
    }

    /** Draws the windows one over the other, as the screen shows them. */
    static void screenshot(String name, android.view.Window... windows) throws Exception {
        // Each window's decor view is measured and laid out to exactly 1080x1920 and drawn at the
        // origin. Later windows therefore paint over earlier ones on the same bitmap.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        for (android.view.Window window : windows) {
            View root = window.getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            root.draw(new android.graphics.Canvas(bitmap));
        }
        // The path is relative to the working directory, and a PNG with the same name is
        // overwritten. PNG is lossless, so the quality value of 100 has no effect.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
