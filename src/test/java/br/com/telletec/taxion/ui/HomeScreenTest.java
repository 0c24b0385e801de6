/*
 * Drives the app's launch and home screen under Robolectric, one user action per test. Each test
 * gets a fresh App session and a new backend from setUp, then reaches ActMain through HomeSetup
 * (splash, permissions, device fix, and a log-in where needed). It then taps views, dialogs, the
 * map and pushes, and checks the text shown, the next screen intent and the requests the backend
 * logged. Started screens are only recorded, not run, so tests build them from their intents or
 * call onActivityResult themselves. tearDown clears the session and pickup so nothing carries into
 * the next test.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Places;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.fcm.MyFirebaseMessagingService;
import br.com.telletec.taxion.util.ClsCustomAutoCompleteTextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/** The start and each job of the home screen, from ActSplash, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Museu de Arte de São Paulo, Avenida Paulista 1578 (backend.Places). */
    private static final double LAT = -23.561414, LNG = -46.655881;

    /**
     * Started for each test; tests read its requests() log to see which endpoints the home screen
     * called.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // HomeSetup.backend resets App first, then starts the server on the app's own api_url, so
        // the app's requests reach it.
        backend = HomeSetup.backend();
    }

    @After
    public void tearDown() {
        // Resets App's session and pickup so the next test's splash starts from nothing.
        HomeSetup.reset();
    }

    /**
     * Gives "" for a hidden view, so a wait such as "address equals X" keeps failing until the
     * view is both visible and filled.
     */
    private static String shown(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    /**
     * Gives "" when no dialog was shown or the latest one is dismissed, so comparisons fail
     * instead of throwing; the dialog must use a layout with txtInfo.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.txtInfo)).getText().toString() : "";
    }

    /**
     * A one-element array lets the lambda keep the intent, because getNextStartedActivity removes
     * each intent it returns; the wait fails after HomeSetup.await's limit.
     */
    private static Intent next(Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        // The "next[0] != null ||" check keeps a found intent from being overwritten by a later
        // poll that returns null.
        HomeSetup.await(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String screen(Intent intent) {
        // An explicit intent gives the short class name, e.g. ".ui.ActMain"; an implicit one, such
        // as the rating's view intent, falls back to its action.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    @Test
    public void splashLoadsTheConfigurationAndOpensTheHomeScreen() throws Exception {
        ActivityController<ActMain> home = HomeSetup.start();
        // The splash fetches startup parameters before it hands over to ActMain.
        assertTrue(backend.requests().contains("GetStartupParameters"));
        assertTrue(App.isReady());
        // Mode follows the home screen's lifecycle: 1 while resumed, 0 once paused; readiness is
        // cleared only when it is destroyed.
        assertEquals(1, App.getMode());
        home.pause();
        assertEquals(0, App.getMode());
        home.stop().destroy();
        assertFalse(App.isReady());
    }

    @Test
    public void refusedPermissionShowsTheDialog() throws Exception {
        // Denying the permissions makes the splash request them instead of going on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(HomeSetup.PERMISSIONS);
        ActSplash splash = Robolectric.buildActivity(ActSplash.class).setup().get();
        // The splash uses request code 50, and the result below is given back with the same code.
        assertEquals(50, shadowOf(splash).getLastRequestedPermission().requestCode);
        int[] refused = new int[HomeSetup.PERMISSIONS.length];
        // -1 is PackageManager.PERMISSION_DENIED, one entry per requested permission.
        java.util.Arrays.fill(refused, -1);
        splash.onRequestPermissionsResult(50, HomeSetup.PERMISSIONS, refused);
        assertTrue(dialogText().contains("permissões"));
        // Three seconds of looper time run the splash's delayed step: it starts the system
        // permission request once, and the null check proves it does not start it twice.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashTurnedDuringItsDelayOpensTheHomeScreenOnceAndCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeSetup.PERMISSIONS);
        ActivityController<ActSplash> splash = Robolectric.buildActivity(ActSplash.class).setup();
        // Recreating while the delay is pending tests that the old and new instances do not both
        // start ActMain.
        splash.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(".ui.ActMain", screen(shadowOf(splash.get()).getNextStartedActivity()));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void pickupFollowsTheMapWhenTheTouchIsReleased() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        assertEquals("Avenida Paulista, 1578", shown(main, R.id.txtAddress));
        assertEquals("Bela Vista, São Paulo", shown(main, R.id.txtCity));
        View map = main.findViewById(R.id.lytMaps);
        // Touch down, camera move, then release: the pickup is looked up only after ACTION_UP, so
        // the address changes only then.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 900, 0));
        HomeSetup.map(main).moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(-23.5418, -46.6298)));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 500, 600, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 500, 600, 0));
        // The new address comes from reverse-geocoding the camera centre after the release.
        HomeSetup.await(() -> shown(main, R.id.txtAddress).equals("Rua da Cantareira, 306"));
        // The stored latitude is the geocoded point (-23.541726), not the camera target
        // (-23.5418).
        assertEquals("-23.541726", String.valueOf(App.getAddress().getLatitude()));
    }

    @Test
    public void pickupDraggedOutsideTheAreasIsRefused() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        // Logged in, because a logged-out call opens ActLogin instead of checking the area.
        HomeSetup.login(main, "far@example.com");
        View map = main.findViewById(R.id.lytMaps);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 900, 0));
        HomeSetup.map(main).moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(-25.4411, -49.2371)));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 500, 600, 0));
        HomeSetup.await(() -> shown(main, R.id.txtAddress).equals("Rua Engenheiro Ostoja Roguski"));
        main.findViewById(R.id.btnCallTaxi).performClick();
        // The refusal is the backend's message shown in the dialog.
        HomeSetup.await(() -> dialogText().equals("Area not served"));
        // One more second of looper time shows that no delayed start of the request screen follows
        // the refusal.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void myLocationButtonPlacesThePickupAtTheDevicesFix() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        // The fix is replaced after the screen is up, so only the my-location button can bring the
        // pickup there.
        HomeSetup.fix(-23.5346, -46.6353);
        main.findViewById(R.id.imgLocation).performClick();
        HomeSetup.await(() -> shown(main, R.id.txtAddress).equals("Praça da Luz, 1"));
        // The camera moves to the geocoded point (-23.534504), not the raw fix (-23.5346), within
        // 1e-6.
        assertEquals(-23.534504, HomeSetup.map(main).getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void pickupIsCheckedAgainstTheArea() throws Exception {
        HomeSetup.home(LAT, LNG);
        // The area settings arrive asynchronously; waiting for the commission makes the
        // installments read below come from the same reply.
        HomeSetup.await(() -> App.getSettings().getSettings().getCommission() == 2.75);
        assertEquals(2012, App.getSettings().getSettings().getMaxInstallments());
    }

    @Test
    public void nearbyTaxisAreMarkersOnTheMap() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        HomeSetup.login(main, "taxis@example.com");
        // Markers appear only after the logged-in home screen receives nearby taxis; each must be
        // under 5000 by Places.distance from the pickup.
        HomeSetup.await(() -> !HomeSetup.map(main).getMarkers().isEmpty());
        for (Marker marker : HomeSetup.map(main).getMarkers()) {
            assertTrue(Places.distance(LAT, LNG, marker.getPosition().latitude, marker.getPosition().longitude) < 5000);
        }
    }

    @Test
    public void pickupEditedWithASuggestion() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        // The edit icon opens the address box with its complement fields.
        main.findViewById(R.id.imgEdit).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lytBoxAddressComplement).getVisibility());
        ClsCustomAutoCompleteTextView input = main.findViewById(R.id.txtBoxAddress);
        input.setText("Mercado Municipal");
        // The adapter is taken before the wait because it fills asynchronously as suggestions
        // arrive.
        ListAdapter suggestions = input.getAdapter();
        HomeSetup.await(() -> suggestions.getCount() > 1);
        assertTrue(suggestions.getItem(0).toString().startsWith("Mercado Municipal - Rua da Cantareira, 306"));
        // The listener is called with null parent and view, so the choice rests on position 0
        // alone.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        HomeSetup.await(() -> shown(main, R.id.txtAddress).equals("Rua da Cantareira, 306"));
        // Picking a suggestion moves the camera to that place as well as changing the address.
        assertEquals(-23.541726, HomeSetup.map(main).getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void vehicleTypeGoesToTheRideRequest() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        HomeSetup.login(main, "pink@example.com");
        // The pink taxi asks for confirmation in a message built with the lowercased taxi label.
        main.findViewById(R.id.ivTaxiPink).performClick();
        assertEquals(main.getString(R.string.msg_taxi_pink, main.getString(R.string.lbl_taxi).toLowerCase()), dialogText());
        // The second button keeps the choice, as the request then carries typeCar 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton2).performClick();
        main.findViewById(R.id.btnCallTaxi).performClick();
        Intent request = next(main);
        assertEquals(".ui.ActSolicitation", screen(request));
        // -1 as default tells a missing extra apart from type 0.
        assertEquals(2, request.getIntExtra("typeCar", -1));
        main.findViewById(R.id.ivTaxiYellow).performClick();
    }

    @Test
    public void pickupSavedAsFavoriteAndSynced() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        HomeSetup.login(main, "star@example.com");
        // The edit box holds the favorite name field the star saves with.
        main.findViewById(R.id.imgEdit).performClick();
        ((EditText) main.findViewById(R.id.txtBoxNameFavorite)).setText("Museu");
        main.findViewById(R.id.ivFavorite).performClick();
        // The star asks for confirmation first; the first button accepts, and the saved favorite
        // is then sent by setInsertListFavorits.
        HomeSetup.await(() -> dialogText().equals(main.getString(R.string.msg_main_4)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick();
        HomeSetup.await(() -> backend.requests().contains("setInsertListFavorits"));
        // getCreatedFromResId tells which drawable the star now shows, here the filled one.
        assertEquals(R.drawable.ic_favorite, shadowOf(((android.widget.ImageView) main.findViewById(R.id.ivFavorite)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favoriteTappedBeforeThePickupIsFoundAsksForTheLocation() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        // Clearing the pickup reproduces the moment before the first address is found.
        App.setAddress(null);
        main.findViewById(R.id.ivFavorite).performClick();
        assertEquals(main.getString(R.string.msg_main_1), dialogText());
    }

    /** A favorite as the home screen's star saves it. */
    private static br.com.telletec.taxion.model.Field favorite(String name, String street, String number, double lat, double lng) {
        br.com.telletec.taxion.model.Field favorite = new br.com.telletec.taxion.model.Field();
        favorite.setLabel(name);
        favorite.setDescription(street);
        favorite.setUnit(number);
        favorite.setCategory("São Paulo");
        favorite.setHint("SP");
        // Coordinates go in as decimal strings, e.g. "-23.534504" in the tag and the longitude in
        // the caption.
        favorite.setTag(String.valueOf(lat));
        favorite.setCaption(String.valueOf(lng));
        favorite.setPriority(1);
        return favorite;
    }

    /** Opens the favorites from the menu, taps in the first row the view given and hands the result back. */
    private static ActFavorite favorites(ActMain main, int view, int back) throws Exception {
        // The menu entry only records an intent; the favorites screen is built from it on the next
        // line.
        main.findViewById(R.id.btnFavorite).performClick();
        ActFavorite screen = Robolectric.buildActivity(ActFavorite.class, next(main)).setup().get();
        android.widget.ListView list = screen.findViewById(R.id.lvFavorite);
        // getView builds a new row for position 0 and taps the given view in it, which acts on the
        // first favorite.
        list.getAdapter().getView(0, null, list).findViewById(view).performClick();
        // 0 means the row tap itself finishes the screen, so no back button is pressed.
        if (back != 0) screen.findViewById(back).performClick();
        HomeSetup.await(screen::isFinishing);
        // The result goes back with request code 610, the one the favorites screen is opened with.
        main.onActivityResult(610, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    @Test
    public void favoritePickedAsThePickupAndAnotherRemoved() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        // Both favorites are saved locally before log-in; the log-in then sends them with
        // setInsertListFavorits.
        br.com.telletec.taxion.controller.FavoritController saved = new br.com.telletec.taxion.controller.FavoritController(main);
        saved.saveFavorit(favorite("Luz", "Praça da Luz", "1", -23.534504, -46.635225));
        saved.saveFavorit(favorite("Mercado", "Rua da Cantareira", "306", -23.541726, -46.629749));
        HomeSetup.login(main, "fav@example.com");
        HomeSetup.await(() -> backend.requests().contains("setInsertListFavorits"));
        // The star in the first row removes that favorite: the backend gets setDeleteFavorits and
        // one is left locally.
        favorites(main, R.id.ivFavorite, R.id.imgBack);
        HomeSetup.await(() -> backend.requests().contains("setDeleteFavorits"));
        assertEquals(1, saved.listFavorits().size());
        // Tapping the row left (the second saved) takes it as pickup and opens the ride request at
        // once.
        favorites(main, R.id.lytButton, 0);
        Intent request = next(main);
        assertEquals(".ui.ActSolicitation", screen(request));
        // The request form splits the favorite into street and number.
        ActSolicitation form = Robolectric.buildActivity(ActSolicitation.class, request).setup().get();
        assertEquals("Rua da Cantareira", shown(form, R.id.txtAddress));
        assertEquals("306", shown(form, R.id.txtNumber));
    }

    @Test
    public void callTaxiLoggedOutOpensTheLogin() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        main.findViewById(R.id.btnCallTaxi).performClick();
        assertEquals(".ui.ActLogin", screen(next(main)));
    }

    @Test
    public void callTaxiLoggedInOpensTheRideRequest() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        HomeSetup.login(main, "call@example.com");
        main.findViewById(R.id.btnCallTaxi).performClick();
        Intent request = next(main);
        assertEquals(".ui.ActSolicitation", screen(request));
        // The pickup travels as a serialized Address under "obj".
        assertEquals("Avenida Paulista", ((br.com.telletec.taxion.model.Address) request.getSerializableExtra("obj")).getStreet());
    }

    @Test
    public void sideMenuOpensClosesAndOpensEachScreen() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        main.findViewById(R.id.imgMenu).performClick();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        main.findViewById(R.id.btnLogin).performClick();
        assertEquals(".ui.ActLogin", screen(next(main)));
        // A cancelled log-in result (code 210) also closes the side menu.
        main.onActivityResult(210, Activity.RESULT_CANCELED, null);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        // After log-in the first entry opens the profile instead of ActLogin.
        HomeSetup.login(main, "menu@example.com");
        // Parallel arrays: entry i must start screens[i]; next() removes each intent so the
        // following check sees only the new one.
        int[] entries = {R.id.btnLogin, R.id.btnDispatch, R.id.btnCards, R.id.btnFavorite, R.id.btnConfig};
        String[] screens = {".ui.ActPerfil", ".ui.ActDispatch", ".ui.ActCards", ".ui.ActFavorite", ".ui.ActConfig"};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i], screen(next(main)));
        }
    }

    @Test
    public void menuInvitesRatesAndSharesTheLocation() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        main.findViewById(R.id.btnShareLocation).performClick();
        // Logged out, the share dialog's e-mail field starts empty; the first button closes it.
        assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtValue)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick();
        HomeSetup.login(main, "share@example.com");
        // The count is taken before the tap so the check holds whatever earlier tests added to the
        // list.
        int invites = com.facebook.share.widget.AppInviteDialog.shown.size();
        main.findViewById(R.id.btnInvite).performClick();
        HomeSetup.await(() -> com.facebook.share.widget.AppInviteDialog.shown.size() == invites + 1);
        main.findViewById(R.id.btnRate).performClick();
        Intent rate = next(main);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a view intent whose link ends with this app's package id.
        assertTrue(rate.getDataString().endsWith("?id=" + main.getPackageName()));
        main.findViewById(R.id.btnShareLocation).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.txtValue);
        // Logged in, the field is prefilled with the account's e-mail.
        assertEquals("share@example.com", email.getText().toString());
        email.setText("amigo@example.com");
        dialog.findViewById(R.id.btnButton2).performClick();
        HomeSetup.await(() -> !dialog.isShowing());
        // The backend keeps each shared-location request; the last must carry the edited e-mail.
        assertEquals("amigo@example.com", backend.rides.locationEmails.get(backend.rides.locationEmails.size() - 1).getString("sEmail"));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key opens the exit dialog, which reuses the layout with the value field hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.txtValue).getVisibility());
    }

    /**
     * Delivers one push to the messaging service as a start command, with action and ride id in
     * the extras.
     */
    private static void push(String action, String ride) {
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "TaxiOn").putExtra("text", "Táxi a caminho").putExtra("action", action).putExtra("data", ride))
                .create().startCommand(0, 1);
    }

    @Test
    public void ridePushOpensTheRide() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        // With the home screen in front, a ride push opens ActDispatch straight away with the ride
        // id.
        push("C", "42");
        Intent ride = next(main);
        assertEquals(".ui.ActDispatch", screen(ride));
        assertEquals("42", ride.getStringExtra("corridaId"));
    }

    @Test
    public void ridePushWhileAwayIsANotificationThatOpensTheRide() throws Exception {
        ActivityController<ActMain> home = HomeSetup.start();
        // Paused, the home screen is away, so the push becomes notification 453 instead.
        home.pause();
        push("C", "43");
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        HomeSetup.await(() -> shadowOf(manager).getNotification(453) != null);
        // The notification's tap intent starts ActCallApp; the ride screen is then recorded as
        // started by the home screen.
        Intent tap = shadowOf(shadowOf(manager).getNotification(453).contentIntent).getSavedIntent();
        Robolectric.buildActivity(ActCallApp.class, tap).create();
        Intent ride = next(home.get());
        assertEquals(".ui.ActDispatch", screen(ride));
        assertEquals("43", ride.getStringExtra("corridaId"));
    }

    @Test
    public void pushWithoutAnActionIsShownAndARidePushAfterItOpensItsRide() throws Exception {
        ActivityController<ActMain> home = HomeSetup.start();
        home.pause();
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // A push without action is shown under the same id; the ride push replaces it, which the
        // identity check detects.
        push(null, null);
        HomeSetup.await(() -> shadowOf(manager).getNotification(453) != null);
        android.app.Notification plain = shadowOf(manager).getNotification(453);
        push("C", "44");
        HomeSetup.await(() -> shadowOf(manager).getNotification(453) != plain);
        Robolectric.buildActivity(ActCallApp.class, shadowOf(shadowOf(manager).getNotification(453).contentIntent).getSavedIntent()).create();
        // Tapping the replacing notification opens the second push's ride, 44.
        assertEquals("44", next(home.get()).getStringExtra("corridaId"));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        ActMain main = HomeSetup.home(LAT, LNG);
        // onKeyDown returns false yet shows the exit question; the second button only dismisses
        // it.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(main.getString(R.string.msg_exit_app), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void firstUseHintShownUntilNotWantedAgain() throws Exception {
        HomeSetup.home(LAT, LNG);
        // The first start shows the DemoDialog hint.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof DemoDialog && hint.isShowing());
        ((CheckBox) hint.findViewById(R.id.chkNotShow)).performClick();
        hint.findViewById(R.id.lytBtn1).performClick();
        assertFalse(hint.isShowing());
        // A new configurator and start must not bring the hint back.
        new AppConfigurator(RuntimeEnvironment.getApplication());
        assertEquals("1", App.getSettings().getDevice().getOsVersion());
        HomeSetup.start();
        assertNotEquals(DemoDialog.class, ShadowDialog.getLatestDialog().getClass());
    }
}
