/*
 * Runs the main map screen of a ride-request app: it locates the user, turns the position into a
 * pickup address, shows nearby vehicles, and opens the login, favorites, cards, ride and request
 * screens. Positions from the map's my-location fix or from the map centre go through
 * scheduleReverseGeocode and fetchRoute to the route service. Its callback feeds
 * handleAddressResponse, which stores the shared App address and refreshes the fields and the area
 * info. java.util.Timer tasks drive polling, delays and the 20-second vehicle refresh, and hop
 * back with runOnUiThread. onCreate must bind views, then build controllers in restoreState, then
 * register listeners on them.
 */
package br.com.telletec.taxion.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.PlaceAutocompleteAdapter;
import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.controller.FavoritController;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.controller.RouteService;
import br.com.telletec.taxion.controller.SyncManager;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.Address;
import br.com.telletec.taxion.model.ClsCustomRelativeLayout;
import br.com.telletec.taxion.model.Field;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.PreferenceWriter;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.RouteCallback;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.TerminalSettings;
import br.com.telletec.taxion.util.AddressComponentsParser;
import br.com.telletec.taxion.util.ClsCustomAutoCompleteTextView;
import br.com.telletec.taxion.util.LocationHelper;
import br.com.telletec.taxion.util.TaxionUtils;
import br.com.telletec.taxion.util.TripleDesCipher;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the Google API client's connection callbacks and as the map-ready callback.
 * The three connection callbacks are empty, so only onMapReady reacts to these interfaces.
 */
public class ActMain extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {
    private AppConfigurator trackingController;
    private RouteService routeController;
    private FavoritController favoriteController;
    private LoginManager userController;
    private TaxiRequestManager dispatchController;
    private SyncManager syncController;
    /**
     * Cipher built from the key and iv stored in preferences, in both branches of restoreState,
     * and handed to LoginManager.
     */
    private TripleDesCipher locationHelper;
    private com.facebook.CallbackManager facebookManager;
    /**
     * Repeats the nearby-vehicle query every 20 s. startDriverRefresh replaces it, and onPause
     * cancels it and sets it to null so that onRestart knows it must start again.
     */
    private Timer refreshTimer;
    /**
     * Timer of the latest delayed reverse geocode. A non-null value also blocks the re-locate in
     * onRestart, which is why applySavedAddress assigns a fresh Timer and setAction(NONE) clears
     * it.
     */
    private Timer mapTimer;
    /**
     * Street of the last address handled by parseGeocodeResponse. Null forces the next geocode
     * result to move the camera and stops scheduleReverseGeocode from taking its shortcut.
     */
    private String lastAddressText = null;
    private boolean viewDemo = false;
    private boolean viewDemoEdit = false;
    /**
     * Zoom used by the first camera move in parseGeocodeResponse. It is set to 0 after that move,
     * so later moves keep whatever zoom the user has chosen.
     */
    private float zoomLevel = 16;
    /**
     * True while the address-edit box is open; setEditMode stores the inverse of its argument
     * here. Map touches, onRestart and the restored map path leave the address alone while it
     * holds.
     */
    private boolean lookEditAddress = false;
    private InfoDialog mainDialog;
    private DemoDialog demoDialog;
    /**
     * Pending screen code ('C', 'H', 'A' or 'P') and ride id from the launch intent.
     * onAccountResult opens the matching dispatch screen once and then clears both.
     */
    private String screenType;
    private String rideId;
    private GoogleApiClient googleApiClient;
    private PlaceAutocompleteAdapter suggestionAdapter;
    /**
     * Keeps the card-registration prompt to at most once per activity instance.
     */
    private boolean promptShown;
    /**
     * Polls the map's my-location every 4 s until the first fix arrives, then cancels itself.
     */
    private Timer locationTimer;
    /**
     * Delays the 'locating' text by 1 s after a map drag ends; a new drag cancels it.
     */
    private Timer locatingTimer;
    /**
     * True when onCreate received a saved bundle. onMapReady uses it to choose between first-time
     * locating and redrawing the saved state.
     */
    private boolean restoredState;
    private ClsCustomRelativeLayout mapLayout;
    private ImageView logoView;
    private ImageButton menuButton;
    private ImageButton locationButton;
    private RelativeLayout locationLayout;
    private RelativeLayout addressComplementLayout;
    private TextView locatingText;
    private TextView addressText;
    private TextView cityText;
    private ClsCustomAutoCompleteTextView addressInput;
    private EditText numberInput;
    private EditText cityInput;
    private EditText complementInput;
    private EditText neighborhoodInput;
    private ImageButton editButton;
    private ImageButton validButton;
    private ImageView favoriteIcon;
    private EditText favoriteNameInput;
    private Button callDiscountButton;
    private Button callTaxiButton;
    private ImageView pictureView;
    private TextView userNameText;
    private RelativeLayout loginLayout;
    private RelativeLayout dispatchLayout;
    private RelativeLayout cardsLayout;
    private RelativeLayout favoriteLayout;
    private RelativeLayout inviteLayout;
    private RelativeLayout rateLayout;
    private RelativeLayout configLayout;
    private RelativeLayout shareLocationLayout;
    private ImageView taxiIcon;
    private ImageView yellowTaxiIcon;
    private ImageView normalTaxiIcon;
    private ImageView pinkTaxiIcon;
    private ImageView blueTaxiIcon;
    private ImageView blackTaxiIcon;
    private ImageView topTaxiIcon;
    private ImageView vanIcon;
    private ImageView mototaxiIcon;
    private ImageView motoboyIcon;
    private TextView loginLabel;
    /**
     * Vehicle markers from the previous and the current server answer. updateMarkers looks up old
     * markers by id so it can animate each vehicle from where it was last drawn.
     */
    List<MapMarker> previousMarkers;
    List<MapMarker> markers;
    /**
     * Anchor for the area check in handleAddressResponse: the last address point with a known
     * area. New addresses are compared with it to decide whether to ask the server for area info
     * again.
     */
    private LatLng previousLatLng;
    /**
     * Last point sent to the route service or returned by it. scheduleReverseGeocode compares new
     * points with it to skip repeat lookups.
     */
    private LatLng currentLatLng;
    /**
     * RESTART_LOCATION lets onRestart fetch a fresh position. NONE, set before another screen
     * opens, suppresses that re-locate once.
     */
    private ActionState action = ActionState.RESTART_LOCATION;
    private SupportMapFragment mapFragment;
    private com.google.android.gms.maps.GoogleMap googleMap;
    private com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder placesClient;
    /**
     * Static, so the chosen discount, request screen type and vehicle type outlive this instance
     * within the process. They are also written to the saved bundle.
     */
    private static double discount;
    private static int callScreenType;
    private static CarType carType = CarType.YELLOW;
    private ImageView clearButton;
    /**
     * Time of the last state save, restored from 'lastOrientation'. After recreation, onMapReady
     * re-locates only if more than 3 s have passed since then.
     */
    private long lastOrientationTime = 0;
    /**
     * Set by map drags and size changes, and cleared on every touch-up. It decides whether lifting
     * a finger triggers a new reverse geocode.
     */
    private boolean autoLocate = true;

    private enum ActionState {
        RESTART_LOCATION,
        NONE
    }

    /**
     * The ordinal, not the name, is sent to the server and to the request screen: NONE 0, YELLOW
     * 1, PINK 2, BLUE 3, BLACK 4, CAMIONETA 5. Reordering or inserting constants changes the
     * numbers sent.
     */
    private enum CarType {
        NONE, YELLOW, PINK, BLUE, BLACK, CAMIONETA;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show over the lock screen and keep the screen on
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        App.setReady(true);

        App.setMode(1);

        TaxionUtils.applyAppLocale();

        TaxionUtils.boundsAround(new LatLng(4.689144, -74.069089));

        // Both the main content and the sliding menu's behind view must be inflated before
        // bindViews, which looks up views from both.
        this.setContentView(R.layout.lyt_act_main);

        this.setBehindContentView(R.layout.lyt_act_left);

        // Views are bound first and listeners attached to them next. restoreState then creates the
        // controllers that the setup*Listener calls below register with, so this order must hold.
        this.bindViews();

        this.bindListeners();

        this.setupLogo();

        this.setupSlidingMenu();

        // Creates the dialog, the controllers and the Google API client. Every later step in
        // onCreate dereferences them.
        this.restoreState(savedInstanceState);

        this.setupDialogListener();

        this.setupRequestListener();

        this.setupRouteListener();

        this.setupDispatchListener();

        // Paired with the unregister in onDestroy, so the receiver stays registered for the whole
        // created lifetime, not only while the screen is visible.
        this.registerLocationReceiver();
    }

    @Override
    protected void onDestroy() {
        App.setMode(0);

        previousMarkers = null;

        App.setReady(false);

        this.unregisterLocationReceiver();

        // A dialog that is still showing is dismissed before the window goes away.
        if (mainDialog != null) {
            if (mainDialog.isShowing()) {
                mainDialog.dismissSafely();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connects in onStart and disconnects in onStop, so the client is connected only while the
        // screen is visible. The client is built by setupGoogleApi during onCreate.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();

        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onPause cancels refreshTimer and sets it to null, so null here means the vehicle refresh
        // must restart; its first query then runs after 20 s.
        if (refreshTimer == null) {
            this.startDriverRefresh(20000);
        }

        // Re-locates only when a point is already known, the action flag still asks for it, no
        // delayed geocode is pending and the edit box is closed. Clearing the shared address first
        // keeps 'correcting location' on screen until the fresh fix is geocoded.
        if (currentLatLng != null && action == ActionState.RESTART_LOCATION && mapTimer == null && lookEditAddress == false) {
            App.setAddress(null);

            this.setLocatingText(getString(R.string.lbl_correcting_location));

            this.setLocatingVisibleNow(true);

            this.startLocationPolling();

            return;
        }

        // When the re-locate is skipped, the flag is reset so that the next return to this screen
        // re-locates. Several open* methods set NONE just before leaving.
        action = ActionState.RESTART_LOCATION;
    }

    @Override
    protected void onResume() {
        App.setMode(1);

        super.onResume();
    }

    @Override
    protected void onPause() {
        App.setMode(0);

        super.onPause();

        // Stops vehicle polling and any pending delayed geocode while the screen is not in front.
        if (refreshTimer != null) {
            refreshTimer.cancel();

            refreshTimer = null;
        }

        if (mapTimer != null) {
            mapTimer.cancel();

            mapTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back while the edit box is open leaves edit mode instead of closing the screen, and
            // back with the menu closed asks whether to exit. Returning without calling super
            // keeps the default back handling from running. With the menu open, the key goes to
            // super.
            if (addressComplementLayout.getVisibility() == View.VISIBLE) {
                this.setEditMode(true);

                return false;
            } else if (!this.getSlidingMenu().isMenuShowing()) {
                this.showExitDialog();

                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes match the open* methods: 210 login, 410 profile, 510 request, 610
        // favorites, 310 dispatch, 710 config, 810 cards, 910 card registration, and 0 for system
        // settings opened from the dialog listener.
        switch (requestCode) {
            case 610:
                action = ActionState.NONE;

                // A favorite picked on the favorites screen comes back as the 'address' extra. A
                // 'sync' value of 1 starts a data sync, and applySavedAddress then shows the
                // address and opens the request screen.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Address address = (Address) data.getExtras().getSerializable("address");

                    if (data.getExtras().getInt("sync") == 1) {
                        syncController.start();
                    }

                    if (address != null) {
                        this.applySavedAddress(address);
                    }
                }

                break;

            case 310:
                action = ActionState.NONE;

                if (resultCode == Activity.RESULT_OK && data != null) {
                    Address address = (Address) data.getExtras().getSerializable("address");

                    if (address != null) {
                        this.applySavedAddress(address);
                    }
                }

                break;

            case 510:
                // After the request screen closes, the per-request details are wiped from the
                // shared address so the next request starts without them. The street and position
                // are kept.
                if (App.getAddress() != null) {
                    App.getAddress().setComplement("");
                    App.getAddress().setLabels((Labels) null);
                    App.getAddress().setReference("");
                    App.getAddress().setNote(null);
                }

                action = ActionState.NONE;

                break;

            case 210:
                App.getSession().setUser(userController.getUser());

                if (resultCode == Activity.RESULT_OK) {
                    syncController.start();
                }

                action = ActionState.NONE;

                // With area checking on, an anchor of (0,0) makes the next address response ask
                // for area info again: either its area id is 0, or it lies far more than 1000 m
                // from (0,0).
                previousLatLng = new LatLng(0, 0);

                // With area checking on, area info for the current address is requested right
                // after login.
                if (App.getSession().getSettings().isAreaCheck()) {
                    this.requestDispatch(-1, false, false);
                }

                // After login, an authorized user with no card where cards are required is sent to
                // card registration. promptShown keeps this to a single prompt.
                if (!promptShown && App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {
                    if (App.getSession().getSettings().isCardRequired() && (App.getSession().getSettings().getCards() == null || App.getSession().getSettings().getCards().size() == 0)) {
                        this.openRegisterCard();
                    }

                    promptShown = true;
                }

                this.refreshMenuButtons();

                break;


            case 410:

                if (resultCode == Activity.RESULT_OK) {
                    App.getSession().setUser(userController.getUser());

                    // If the profile screen left the user unauthorized, a login check runs with no
                    // target action and no data sync.
                    if (App.getSession().getUserStatus() == Session.Status.NONE) {
                        this.requestActionWithSync(AccountCallback.AccountAction.NONE, false);
                    }
                }

                action = ActionState.NONE;

                break;

            case 110:
                // Any result other than RESULT_OK shows an alert with id 110, which onFailure in
                // setupDialogListener answers by ending the process.
                if (resultCode == Activity.RESULT_OK) {
                    this.locationLayout.setVisibility(View.VISIBLE);
                } else {
                    mainDialog.showInfo(R.drawable.ic_alert, false, false);

                    mainDialog.showResult(this.getString(R.string.msg_sorry_install_google_play, getString(R.string.app_name)), 110, 3000, null);
                }

                break;

            case 0:
                action = ActionState.NONE;

                break;

            case 710:
                if (resultCode == Activity.RESULT_OK) {
                    this.restartApp();
                }

                break;

            case 810:
            case 910:
                break;

            default:
                // Codes not listed above are handed to the Facebook callback manager. A cancelled
                // result also logs the Facebook session out.
                facebookManager.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_CANCELED) {
                    userController.logoutFacebook();
                }

                break;
        }

        // Every result closes the side menu if it is open and refreshes the header, since login or
        // profile changes may have altered the user.
        if (getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().toggle();
        }

        this.refreshHeader();
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        googleMap = map;

        // On API 23 and above, without either fine or coarse location permission the method stops
        // here. The my-location layer, the marker listener, autocomplete and initial locating are
        // then all left unset.
        if (Build.VERSION.SDK_INT >= 23 && android.support.v4.content.ContextCompat.checkSelfPermission(AppContextHolder.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(AppContextHolder.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().c(false);
        googleMap.getUiSettings().a(true);
        googleMap.getUiSettings().h(false);

        if (App.getContext().getString(R.string.code_business).toUpperCase().equals("T1")) {
            googleMap.setMapType(3);
        }

        if (googleMap != null) {
            googleMap.getUiSettings().b(false);
        }

        // Clicking a vehicle marker shows its info window. Returning true marks the click as
        // handled, so the map skips its default marker-click behaviour.
        googleMap.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
            boolean clickable = true;

            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                marker.showInfoWindow();

                return clickable;
            }
        });

        // A locked address hides the clear button and stops the address field from taking focus.
        // Otherwise place suggestions are biased to bounds around the stored preference position.
        if (App.getSession().getSettings().isAddressLocked()) {
            this.clearButton.setVisibility(View.GONE);

            addressInput.setFocusable(false);

        } else {
            suggestionAdapter = new PlaceAutocompleteAdapter(this, googleApiClient, TaxionUtils.boundsAround(new LatLng(App.getSession().getPreferences().getLatitude(), App.getSession().getPreferences().getLongitude())), null);

            addressInput.setOnItemClickListener(suggestionClickListener);

            addressInput.setAdapter(suggestionAdapter);
        }

        // First start: the camera jumps to the last saved position at zoom 14 when its latitude is
        // non-zero, that point is geocoded at once, and polling for a real fix begins.
        if (!restoredState) {
            // The osVersion preference holds the demoMain flag written by setupDemoListener; it is
            // '1' when that listener received true.
            if (App.getSession().getPreferences().getOsVersion().equals("1")) {
                this.showLocationServicesDialog();
            }

            LatLng latLng = new LatLng(App.getSession().getPreferences().getLatitude(), App.getSession().getPreferences().getLongitude());

            this.setLocatingText(getString(R.string.lbl_locating));

            this.setLocatingVisibleNow(true);

            if (latLng != null && latLng.latitude != 0.0) {
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));

                scheduleReverseGeocode(null, latLng, false, 0, false);
            }

            this.startLocationPolling();
        } else {
            // After recreation, the saved markers are redrawn and the vehicle refresh restarts
            // with its first query 20 s later.
            this.drawMarkers(markers);

            this.startDriverRefresh(20000);

            if (lookEditAddress) {
                this.resetLocationUi();
            } else if (((System.currentTimeMillis() - lastOrientationTime) / 1000) > 3 && action == ActionState.RESTART_LOCATION) {
                this.setLocatingText(getString(R.string.lbl_locating));

                this.setLocatingVisibleNow(true);

                this.scheduleLatLngLookup(null, 4000);
            } else {
                this.updateAddressFields(null);
            }
        }
    }

    /**
     * Only broadcasts with broadcastAction that come from senders holding broadcastPermission
     * reach locationReceiver.
     */
    public void registerLocationReceiver() {
        registerReceiver(locationReceiver, new IntentFilter(broadcastAction), broadcastPermission, null);
    }

    public void unregisterLocationReceiver() {
        unregisterReceiver(locationReceiver);
    }

    /**
     * Runs on the main thread for each matching broadcast and forwards the intent to
     * handleNotification.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleNotification(intent);
        }
    };

    /**
     * Built once at class load from the business code in lower case, so the action differs per
     * business code. A context must be available when the class loads.
     */
    public static final String  broadcastAction = "br.com.telletec.taxion." + AppContextHolder.getContext().getString(R.string.code_business).toLowerCase() + ".action";

    /** Only apps signed like this one hold it, so only they reach the ride receivers. */
    public static final String broadcastPermission = "br.com.telletec.taxion.permission.BROADCAST";

    /**
     * Values sent in the 'type' extra. handleNotification opens a screen only for RIDE, CHAT,
     * RATING and OS_FINISHED and ignores the rest.
     */
    public enum NotificationType {
        MESSAGE, RIDE, REFRESH_RIDE, RATING, REFRESH_RATING, CHAT, REFRESH_CHAT, OS_FINISHED, REFRESH_OS_FINISHED
    }

    /**
     * Receives the place looked up for a chosen suggestion. A failed status releases the buffer
     * and stops. Otherwise focus moves to the number field, and the first place's 'lat,lng' (or
     * the typed text when there is no place) goes to searchAddress. The buffer is released in
     * finally on every path.
     */
    private com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.places.PlaceBuffer> placeResultCallback = new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.places.PlaceBuffer>() {
        @Override
        public void onResult(com.google.android.gms.location.places.PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }

            try {
                com.google.android.gms.location.places.Place place = places.get(0);

                numberInput.requestFocus();

                showKeyboard(numberInput);

                String searchAddress = "";

                if (place == null) {
                    searchAddress = addressInput.getText().toString();
                } else {
                    searchAddress = place.getLatLng().latitude + "," + place.getLatLng().longitude;
                }

                searchAddress(searchAddress);
            } catch (Exception ex) {
            } finally {
                places.release();
            }
        }
    };

    /**
     * Looks up the tapped suggestion by the string taken from its prediction and hands the answer
     * to placeResultCallback.
     */
    private AdapterView.OnItemClickListener suggestionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            final String placeId = String.valueOf(suggestionAdapter.getPrediction(i).fullText);

            com.google.android.gms.location.places.Places.GeoDataApi.getPlaceById(googleApiClient, placeId).setResultCallback(placeResultCallback);
        }
    };

    /**
     * Reads the map's my-location on the UI thread. With a fix, it clears lastAddressText so the
     * result moves the camera, then geocodes the fix with force, passing latLng as the previous
     * point. With no fix it only restores the address panel.
     */
    void requestCurrentLocation(final LatLng latLng) {
        try {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    Location location = googleMap.getMyLocation();

                    if (location != null) {
                        lastAddressText = null;

                        final LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());

                        fetchAddressAt(latLng, currentPosition);

                    } else {
                        showLocationFailed();
                    }
                }
            });

        } catch (Exception ex) {

        }
    }

    /**
     * Moves a marker in a straight line from its current position to target over duration ms,
     * stepping every 16 ms on the main thread. Each step computes t = elapsed / duration and
     * blends the two points: with duration 20000, at 5000 ms t is 0.25, so the marker sits a
     * quarter of the way along. At the end the marker is hidden or shown according to hideMarker.
     */
    public void animateMarker(final com.google.android.gms.maps.model.Marker marker, final LatLng target, final boolean hideMarker, final long duration) {
        try {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            com.google.android.gms.maps.Projection proj = googleMap.getProjection();
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    double lng = t * target.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * target.latitude + (1 - t) * startLatLng.latitude;

                    marker.setPosition(new LatLng(lat, lng));

                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * The connection callbacks are required by the interfaces but do nothing. Suggestions and
     * place lookups use the client directly.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    /**
     * Each group sits in its own try, so a failed cast among the map-screen views does not stop
     * the side-menu views from being bound. Any field left unbound stays null.
     */
    private void bindViews() {
        try {
            logoView = (ImageView) this.findViewById(R.id.imgLogo);
            menuButton = (ImageButton) this.findViewById(R.id.imgMenu);
            locationButton = (ImageButton) this.findViewById(R.id.imgLocation);
            mapLayout = (ClsCustomRelativeLayout) this.findViewById(R.id.lytMaps);
            locationLayout = (RelativeLayout) this.findViewById(R.id.lytLocation);
            addressComplementLayout = (RelativeLayout) this.findViewById(R.id.lytBoxAddressComplement);
            locatingText = (TextView) this.findViewById(R.id.txtlocating);
            addressText = (TextView) this.findViewById(R.id.txtAddress);
            cityText = (TextView) this.findViewById(R.id.txtCity);
            addressInput = (ClsCustomAutoCompleteTextView) this.findViewById(R.id.txtBoxAddress);
            numberInput = (EditText) this.findViewById(R.id.txtBoxNumberAddress);
            cityInput = (EditText) this.findViewById(R.id.txtBoxCity);
            complementInput = (EditText) this.findViewById(R.id.txtBoxComplement);
            favoriteNameInput = (EditText) this.findViewById(R.id.txtBoxNameFavorite);
            neighborhoodInput = (EditText) this.findViewById(R.id.txtBoxNeighborhood);
            editButton = (ImageButton) this.findViewById(R.id.imgEdit);
            validButton = (ImageButton) this.findViewById(R.id.imgValid);
            favoriteIcon = (ImageView) this.findViewById(R.id.ivFavorite);
            callDiscountButton = (Button) this.findViewById(R.id.btnCallDesconto);
            callTaxiButton = (Button) this.findViewById(R.id.btnCallTaxi);
            taxiIcon = (ImageView) this.findViewById(R.id.ivTaxi);
            yellowTaxiIcon = (ImageView) this.findViewById(R.id.ivTaxiYellow);
            pinkTaxiIcon = (ImageView) this.findViewById(R.id.ivTaxiPink);
            blueTaxiIcon = (ImageView) this.findViewById(R.id.ivTaxiBlue);
            blackTaxiIcon = (ImageView) this.findViewById(R.id.ivTaxiBlack);
            vanIcon = (ImageView) this.findViewById(R.id.ivTaxiCamioneta);
            mototaxiIcon = (ImageView) this.findViewById(R.id.ivTaxiMototaxi);
            motoboyIcon = (ImageView) this.findViewById(R.id.ivTaxiMotoboy);
            normalTaxiIcon = (ImageView) this.findViewById(R.id.ivTaxiNormal);
            topTaxiIcon = (ImageView) this.findViewById(R.id.ivTaxiTop);
            clearButton = (ImageView) this.findViewById(R.id.ivClear);
        } catch (Exception ex) {

        }

        try {
            pictureView = (ImageView) this.findViewById(R.id.imgPicture);
            userNameText = (TextView) this.findViewById(R.id.txtTitNameUser);
            loginLabel = (TextView) this.findViewById(R.id.lblLogin);
            loginLayout = (RelativeLayout) this.findViewById(R.id.btnLogin);
            dispatchLayout = (RelativeLayout) this.findViewById(R.id.btnDispatch);
            cardsLayout = (RelativeLayout) this.findViewById(R.id.btnCards);
            favoriteLayout = (RelativeLayout) this.findViewById(R.id.btnFavorite);
            inviteLayout = (RelativeLayout) this.findViewById(R.id.btnInvite);
            rateLayout = (RelativeLayout) this.findViewById(R.id.btnRate);
            configLayout = (RelativeLayout) this.findViewById(R.id.btnConfig);
            shareLocationLayout = (RelativeLayout) this.findViewById(R.id.btnShareLocation);
        } catch (Exception ex) {

        }
    }

    private void bindListeners() {
        try {
            // Refreshes the header before opening the menu so that it shows the current user, and
            // hides the keyboard.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshHeader();
                    getSlidingMenu().toggle();

                    TaxionUtils.hideKeyboard(view.getContext(), view);
                }
            });

            // Clears the shared address, shows 'locating', then geocodes the map's current
            // my-location fix. Without a fix the panel simply returns to normal.
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        App.setAddress(null);

                        setLocatingText(getString(R.string.lbl_locating));

                        setLocatingVisibleNow(true);

                        Location location = googleMap.getMyLocation();

                        if (location != null) {
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                            requestCurrentLocation(latLng);

                        } else {
                            showLocationFailed();
                        }

                    } catch (Exception ex) {

                    }
                }
            });


            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEditAddress();
                }
            });


            // Leaves edit mode and geocodes the typed parts joined as 'street, number - city', for
            // example 'Elm St, 120 - Springfield'.
            validButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setEditMode(true);

                    String searchAddress = addressInput.getText().toString() + ", " + numberInput.getText().toString() + " - " + cityInput.getText().toString();

                    searchAddress(searchAddress);
                }
            });

            favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving a favorite needs a located address, and the street in the field must
                    // equal the located street, ignoring case and outer spaces: '  elm st '
                    // matches 'Elm St'. Otherwise an alert explains the mismatch.
                    if (App.getAddress() == null) {

                        showNoLocationDialog();

                        return;
                    }

                    if (addressInput.getText().toString().trim().toUpperCase().equals(App.getAddress().getStreet().trim().toUpperCase())) {

                        requestAction(AccountCallback.AccountAction.SAVE_FAVORITE);

                    } else {

                        mainDialog.showInfo(R.drawable.ic_alert, false, false);

                        mainDialog.showResult(getString(R.string.msg_main_7), -1, 3000, null);
                    }
                }
            });

            // A normal request clears the discount and uses screen type 0. With area checking, the
            // request first goes to the server with service type 0 and continues from
            // onResultCode. Without it, login is checked and the request screen opens.
            callTaxiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (App.getAddress() == null) {

                        showNoLocationDialog();

                        return;
                    }

                    discount = 0.0;

                    callScreenType = 0;

                    if (App.getSession().getSettings().isAreaCheck()) {
                        requestDispatch(0, true, true);
                    } else {
                        requestAction(AccountCallback.AccountAction.SOLICITATION);
                    }
                }
            });

            // Same flow with the configured discount, screen type 1 and service type 1, which
            // onResultCode turns into SOLICITATION_OFF.
            callDiscountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (App.getAddress() == null) {

                        showNoLocationDialog();

                        return;
                    }

                    discount = App.getSession().getSettings().getDiscount();

                    callScreenType = 1;

                    if (App.getSession().getSettings().isAreaCheck()) {
                        requestDispatch(1, true, true);
                    } else {
                        requestAction(AccountCallback.AccountAction.SOLICITATION_OFF);
                    }
                }
            });

            inviteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    shareInvite();
                }
            });

            // Each vehicle button clears the map's markers, selects its type and restarts the
            // vehicle query at once (delay 0), so only vehicles of the new type appear. Several
            // buttons share a type: generic, yellow, normal and mototaxi select YELLOW; van and
            // motoboy select CAMIONETA; black and top select BLACK.
            taxiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.YELLOW);

                    startDriverRefresh(0);
                }
            });

            yellowTaxiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.YELLOW);

                    startDriverRefresh(0);
                }
            });

            normalTaxiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.YELLOW);

                    startDriverRefresh(0);
                }
            });

            // The pink, blue, black and top buttons also show an info dialog with id 9, which the
            // dialog listener only dismisses.
            pinkTaxiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPinkInfo();

                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.PINK);

                    startDriverRefresh(0);
                }
            });

            blueTaxiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBlueInfo();

                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.BLUE);

                    startDriverRefresh(0);
                }
            });

            blackTaxiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBlackInfo();

                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.BLACK);

                    startDriverRefresh(0);
                }
            });

            vanIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.CAMIONETA);

                    startDriverRefresh(0);
                }
            });

            mototaxiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.YELLOW);

                    startDriverRefresh(0);
                }
            });

            motoboyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.CAMIONETA);

                    startDriverRefresh(0);
                }
            });

            topTaxiIcon.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBlackInfo();

                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    setCarType(CarType.BLACK);

                    startDriverRefresh(0);
                }
            });

            // Focus switches the field between editing style (label hidden, black text,
            // left-aligned) and display style. Losing focus with an empty field puts back the text
            // that the clear button saved in the tag.
            addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        ActMain.this.findViewById(R.id.lblAddress).setVisibility(View.GONE);

                        addressInput.setTextColor(getResources().getColor(R.color.black));

                        addressInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else {
                        ActMain.this.findViewById(R.id.lblAddress).setVisibility(View.VISIBLE);

                        addressInput.setTextColor(getResources().getColor(R.color.gray_dark));

                        addressInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                        if (addressInput.getText().toString().equals("")) {
                            addressInput.setText(addressInput.getTag().toString());
                        }
                    }
                }
            });

            // Saves the current text in the tag before clearing it, so the focus listener can
            // restore it if the user leaves the field empty.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!addressInput.getText().toString().equals("")) {
                        addressInput.setTag(addressInput.getText().toString());

                        addressInput.setText("");

                        addressInput.requestFocus();

                        hideKeyboard(addressInput);
                    }
                }
            });
        } catch (Exception ex) {

        }

        try {
            // A long press on the avatar reloads it. Returning false leaves the press unconsumed.
            pictureView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    refreshAvatar();

                    return false;
                }
            });

            // Menu items go through requestAction, which runs a login check first. onAccountResult
            // then opens the target screen or the login screen.
            loginLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestAction(AccountCallback.AccountAction.LOGIN);
                }
            });

            favoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestAction(AccountCallback.AccountAction.FAVORITE);
                }
            });

            dispatchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestAction(AccountCallback.AccountAction.DISPATCH);
                }
            });

            cardsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestAction(AccountCallback.AccountAction.CARDS);
                }
            });

            // Opens this app's store listing by package name.
            rateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(intent);
                }
            });

            configLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    openConfig();
                }
            });

            // Offers to send the current position as 'lat,lng' inside a message, with the user's
            // email, or empty text when logged out, as the starting value. The dialog uses id 10,
            // whose confirm sends it through sendRideStatus.
            shareLocationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (App.getAddress() != null && !App.getAddress().getLatitude().equals("")) {

                        sendMessageDialog(getString(R.string.lbl_msg_send_location, App.getAddress().getLatitude() + "," + App.getAddress().getLongitude()), App.getSession().getUser() != null ? App.getSession().getUser().getEmail() : "", FormField.InputType.TEXT);
                    }
                }
            });
        } catch (Exception ex) {

        }

        // Map gestures drive re-geocoding of the map centre, and nothing happens while the edit
        // box is open. A drag sets autoLocate, cancels pending timers, dims the panel to 0.4 and
        // shows 'waiting'. Lifting the finger after a drag shows 'locating' 1 s later and geocodes
        // the camera target 1.5 s later. A plain tap while an address is shown only restores the
        // panel.
        mapLayout.setEventChangedListener(new ClsCustomRelativeLayout.TouchListener() {
            @Override
            public void onTouchDown() {

            }

            @Override
            public void onTouchUp() {
                if (!lookEditAddress) {
                    if (googleMap != null && (autoLocate || App.getAddress() == null)) {
                        scheduleLocatingMessage();

                        scheduleReverseGeocode(googleMap.getCameraPosition().target, googleMap.getCameraPosition().target, false, 1500, false);
                    } else if (App.getAddress() != null) {
                        fadeLocationLayout(1.0f);

                        updateAddressFields(null);
                    } else {
                        scheduleLocatingMessage();

                        scheduleReverseGeocode(googleMap.getCameraPosition().target, googleMap.getCameraPosition().target, false, 0, false);
                    }

                }

                // Cleared on every touch-up, so the next tap without a drag does not re-geocode.
                autoLocate = false;
            }

            @Override
            public void onTouchMove() {
                autoLocate = true;

                if (!lookEditAddress) {
                    if (locatingTimer != null) {
                        locatingTimer.cancel();
                    }

                    if (mapTimer != null) {
                        mapTimer.cancel();

                        mapTimer = null;
                    }

                    if (locationTimer != null) {
                        locationTimer.cancel();

                        locationTimer = null;
                    }

                    setLayoutAlpha(locationLayout, 0.4f);

                    setLocatingText(getString(R.string.lbl_waiting));

                    setLocatingVisibleNow(true);
                }
            }

            @Override
            public void onSizeChanged2() {
                autoLocate = true;
            }
        });
    }

    /**
     * Builds the client with the Places geo-data and location APIs; onStart connects it. Also
     * makes the location panel visible and requests the map, which arrives in onMapReady. Must run
     * after bindViews, because it uses locationLayout.
     */
    private void setupGoogleApi() {
        googleApiClient = new GoogleApiClient.Builder(this).addApi(com.google.android.gms.location.places.Places.GEO_DATA_API).addApi(com.google.android.gms.location.LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        placesClient = new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder();

        locationLayout.setVisibility(View.VISIBLE);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
    }

    /**
     * editMode true closes the edit box and re-enables the map controls. false opens the box,
     * locks the map controls and swaps the edit button for the confirm button.
     */
    private void setEditMode(boolean editMode) {
        lookEditAddress = !editMode;

        if (editMode) {
            this.setMapControls(true);

            editButton.setVisibility(View.VISIBLE);

            validButton.setVisibility(View.GONE);

            addressComplementLayout.setVisibility(View.GONE);
        } else {
            this.setMapControls(false);

            editButton.setVisibility(View.GONE);

            validButton.setVisibility(View.VISIBLE);

            addressComplementLayout.setVisibility(View.VISIBLE);
        }

        TaxionUtils.hideKeyboard(this, addressComplementLayout);
    }

    /**
     * Called with false when the edit box opens and with true when it closes.
     */
    private void setMapControls(boolean enabled) {
        googleMap.getUiSettings().d(enabled);
        googleMap.getUiSettings().a(enabled);
        googleMap.getUiSettings().e(enabled);
        googleMap.getUiSettings().f(enabled);
        googleMap.getUiSettings().g(enabled);
    }

    /**
     * Toggles between the 'locating' line and the address and city lines. It posts to the UI
     * thread, so timer tasks may call it.
     */
    private void setLocatingVisibleNow(final boolean value) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (value) {
                    locatingText.setVisibility(View.VISIBLE);

                    addressText.setVisibility(View.GONE);

                    cityText.setVisibility(View.GONE);
                } else {
                    locatingText.setVisibility(View.GONE);

                    addressText.setVisibility(View.VISIBLE);

                    cityText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Every account result first refreshes area info for the current address with service type -1,
     * which onResultCode uses to rebuild the vehicle layout.
     */
    private void setupRequestListener() {
        userController.addListener(new AccountCallback() {
            @Override
            public void onConnectionChanged(boolean value) {
            }

            @Override
            public void onAccountResult(AccountCallback.AuthResult value, AccountCallback.AccountAction action, String status, String token) {
                try {
                    requestDispatch(-1, true, false);
                } catch (Exception ex) {

                }

                // On SUCESS, each action opens its screen only for an authorized user and
                // otherwise sends the user to login. NONE refreshes the header and starts a data
                // sync.
                switch (value) {
                    case SUCESS:
                        refreshMenuButtons();

                        switch (action) {
                            case NONE:
                                refreshHeader();

                                syncController.start();

                                break;

                            case LOGIN:
                                if (App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {

                                    openProfile();
                                } else {

                                    openLogin();
                                }

                                break;

                            case FAVORITE:
                                if (App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {

                                    openFavorite();
                                } else {

                                    openLogin();
                                }

                                break;

                            case DISPATCH:
                                if (App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {

                                    openDispatch(null, null);
                                } else {

                                    openLogin();
                                }

                                break;

                            case CARDS:
                                if (App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {

                                    openCards();
                                } else {

                                    openLogin();
                                }

                                break;

                            case SOLICITATION:
                            case SOLICITATION_OFF:
                                if (App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {

                                    openSolicitation(App.getAddress(), ActSolicitation.ScreenType.FULL, discount, carType.ordinal(), callScreenType);
                                } else {

                                    openLogin();
                                }

                                break;

                            case CONFIG:
                                if (App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {

                                    openConfig();
                                } else {

                                    openLogin();
                                }

                                break;

                            case SAVE_FAVORITE:
                                if (App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {
                                    if (validateFavoriteName()) {
                                        showSaveFavoriteDialog();
                                    }
                                } else {

                                    openLogin();
                                }

                                break;
                        }

                        // A pending screen from the launch intent or a notification comes next:
                        // 'C' opens the dispatch list or that ride, and 'A', 'P' and 'H' open the
                        // ride with that screen. With nothing pending, status '1' opens the
                        // dispatch list unless the action was already DISPATCH. Both pending
                        // fields are then cleared, so each is used once.
                        if (App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {
                            if (screenType != null && screenType.equals("C")) {
                                if (rideId == null) {

                                    openDispatch(null, null);
                                } else {

                                    openDispatch(rideId, screenType);
                                }
                            } else if (screenType != null && (screenType.equals("A") || screenType.equals("P")) || (screenType != null && screenType.equals("H"))) {

                                openDispatch(rideId, screenType);
                            } else {
                                if (status != null) {
                                    if (action != AccountCallback.AccountAction.DISPATCH) {
                                        if (status.equals("1")) {

                                            openDispatch(null, null);
                                        }
                                    }
                                }
                            }

                            screenType = null;

                            rideId = null;
                        }

                        if (!promptShown && App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {
                            if (App.getSession().getSettings().isCardRequired() && (App.getSession().getSettings().getCards() == null || App.getSession().getSettings().getCards().size() == 0)) {
                                openRegisterCard();
                            }

                            promptShown = true;
                        }

                        break;

                    case CONFIRM_SMS:
                        break;

                    // Shows a result with id 50, which onFailure in the dialog listener answers by
                    // opening login.
                    case INVALID_USER:
                        mainDialog.showInfo(R.drawable.ic_info, false, false);

                        mainDialog.showResult(getString(R.string.lbl_directing_login), 50, 3000, null);

                        break;

                    // A changed password logs out of Facebook, resets the header and forces a new
                    // login.
                    case PASSWORD_CHANGED:
                        userController.logoutFacebook();

                        refreshHeader();

                        openLogin();

                        break;
                }
            }

            @Override
            public void onAccountOperation(AccountCallback.AccountOperation value, Object param) {
                // AVATAR carries a Bitmap, and NEW_VERSION_APP an Integer: 1 shows the
                // expired-version dialog (id 7) and 2 the new-version dialog (id 6).
                if (value == AccountCallback.AccountOperation.AVATAR) {
                    if (param != null) {

                        setAvatar((Bitmap) param);
                    }
                } else if (value == AccountCallback.AccountOperation.NEW_VERSION_APP) {
                    Integer temp =  (Integer)param;

                    if (temp.intValue() == 1) {

                        showVersionExpiredDialog();
                    } else if (temp.intValue() == 2) {

                        showNewVersionDialog();
                    }
                }
            }

            @Override
            public void onSessionResult(AccountCallback.SessionResult value) {

            }
        });
    }

    private void setupRouteListener() {
        routeController.addListener(new RouteCallback() {
            @Override
            public void onLocationResolved(RouteCallback.RouteResult value, LatLng latLng, String address) {

                // Once the route service resolves a location, the vehicle query restarts 1.5 s
                // later, and the raw answer is parsed on the UI thread.
                startDriverRefresh(1500);

                showAddressOnUi(latLng, address);
            }

            @Override
            public void onRouteReady(RouteCallback.RouteResult value, int errorCode, int errorMessage, String cancelMessage, String scheduleMessage, Labels labels) {

            }

            @Override
            public void onRouteDetails(RouteCallback.RouteResult value, int zoomLevelValue, String startAddress, String endAddress, String duration, long distance, List<List<HashMap<String, String>>> param) {

            }
        });
    }

    /**
     * Stores each demo's flag as '0' or '1', both in the session preferences (demoMain in
     * osVersion, demoEdit in model) and through the configurator. The int callback marks the demo
     * as viewed; for demoMain it then runs the internet and location-services checks.
     */
    private void setupDemoListener() {
        demoDialog.addListener(new PreferenceWriter() {
            @Override
            public void setBooleanPreference(String view, boolean value) {
                if (view.equals("demoMain")) {
                    if (!value) {
                        App.getSession().getPreferences().setOsVersion("0");

                        trackingController.putPreference(view, "0");
                    } else {
                        App.getSession().getPreferences().setOsVersion("1");

                        trackingController.putPreference(view, "1");
                    }
                } else if (view.equals("demoEdit")) {
                    if (!value) {
                        App.getSession().getPreferences().setModel("0");

                        trackingController.putPreference(view, "0");
                    } else {
                        App.getSession().getPreferences().setModel("1");

                        trackingController.putPreference(view, "1");
                    }
                }
            }

            @Override
            public void setIntPreference(String view, int value) {
                if (view.equals("demoMain")) {
                    viewDemo = true;

                    showNoInternetDialog();

                    showLocationServicesDialog();
                } else {
                    viewDemoEdit = true;
                }
            }
        });
    }

    /**
     * Only three dispatch results are acted on: onResultCode, onResultExtra and onResultItems. The
     * other callbacks are empty.
     */
    private void setupDispatchListener() {
        dispatchController.setListener(new ServiceCallback() {
            @Override
            public void onResultList(ServiceCallback.ServiceResult value, ArrayList<Option> arrayList) {
            }

            @Override
            public void onResultStatus(ServiceCallback.ServiceResult value) {
            }

            @Override
            public void onResultOk(ServiceCallback.ServiceResult value) {
            }

            @Override
            public void onResultCancel(ServiceCallback.ServiceResult value) {
            }

            @Override
            public void onResultNotFound(ServiceCallback.ServiceResult value) {
            }

            @Override
            public void onResultNew(ServiceCallback.ServiceResult value) {
            }

            @Override
            public void onResultOther(ServiceCallback.ServiceResult value) {
            }

            @Override
            public void onResultExpired(ServiceCallback.ServiceResult value) {
            }

            @Override
            public void onResultCode(ServiceCallback.ServiceResult value, int paramInt) {
                // The code matches the service type sent with getAreaInfo: 0 continues a normal
                // request, 1 a discount request, and -1 rebuilds the vehicle selector from the
                // latest settings.
                if (paramInt == 0) {
                    requestAction(AccountCallback.AccountAction.SOLICITATION);
                } else if (paramInt == 1) {
                    requestAction(AccountCallback.AccountAction.SOLICITATION_OFF);
                } else if (paramInt == -1) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // Layouts are tried in the order 3, 2, 4, then the default. Layouts 3,
                            // 2 and 4 offer only YELLOW and CAMIONETA, so any other selection
                            // falls back to YELLOW. The default layout has no CAMIONETA, so that
                            // choice falls back instead.
                            if (App.getSession().getSettings().isLayoutTaxi3()) {
                                if (carType != CarType.YELLOW && carType != CarType.CAMIONETA) {
                                    setCarType(CarType.YELLOW);
                                }

                                ActMain.this.findViewById(R.id.lytTaxi).setVisibility(View.GONE);

                                ActMain.this.findViewById(R.id.lytTaxi2).setVisibility(View.GONE);

                                ActMain.this.findViewById(R.id.lytTaxi3).setVisibility(View.VISIBLE);

                                ActMain.this.findViewById(R.id.lytTaxi4).setVisibility(View.GONE);
                            } else if (App.getSession().getSettings().isLayoutTaxi2()) {
                                if (carType != CarType.YELLOW && carType != CarType.CAMIONETA) {
                                    setCarType(CarType.YELLOW);
                                }

                                ActMain.this.findViewById(R.id.lytTaxi).setVisibility(View.GONE);

                                ActMain.this.findViewById(R.id.lytTaxi2).setVisibility(View.VISIBLE);

                                ActMain.this.findViewById(R.id.lytTaxi3).setVisibility(View.GONE);

                                ActMain.this.findViewById(R.id.lytTaxi4).setVisibility(View.GONE);
                            } else if (App.getSession().getSettings().isLayoutTaxi4()) {
                                if (carType != CarType.YELLOW && carType != CarType.CAMIONETA) {
                                    setCarType(CarType.YELLOW);
                                }

                                ActMain.this.findViewById(R.id.lytTaxi).setVisibility(View.GONE);

                                ActMain.this.findViewById(R.id.lytTaxi2).setVisibility(View.GONE);

                                ActMain.this.findViewById(R.id.lytTaxi3).setVisibility(View.GONE);

                                ActMain.this.findViewById(R.id.lytTaxi4).setVisibility(View.VISIBLE);
                            } else {
                                if (carType == CarType.CAMIONETA) {
                                    setCarType(CarType.YELLOW);
                                }

                                ActMain.this.findViewById(R.id.lytTaxi2).setVisibility(View.GONE);

                                if (App.getSession().getSettings().isLayoutTaxi()) {
                                    ActMain.this.findViewById(R.id.lytTaxi).setVisibility(View.VISIBLE);

                                    if (App.getSession().getSettings().isBlueHidden()) {
                                        blueTaxiIcon.setVisibility(View.GONE);
                                    }
                                } else {
                                    ActMain.this.findViewById(R.id.lytTaxi).setVisibility(View.GONE);
                                }

                                ActMain.this.findViewById(R.id.lytTaxi3).setVisibility(View.GONE);

                                ActMain.this.findViewById(R.id.lytTaxi4).setVisibility(View.GONE);
                            }

                            // Unlike refreshMenuButtons, this branch also hides the discount
                            // button and the cards item when the settings turn them off.
                            if (App.getSession().getSettings().isDiscountEnabled()) {

                                ActMain.this.findViewById(R.id.btnCallDesconto).setVisibility(View.VISIBLE);
                            } else {

                                ActMain.this.findViewById(R.id.btnCallDesconto).setVisibility(View.GONE);
                            }

                            if (App.getSession().getSettings().isCardsEnabled()) {

                                cardsLayout.setVisibility(View.VISIBLE);
                            } else {

                                cardsLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onResultFlag(ServiceCallback.ServiceResult value, boolean showLoading) {
            }

            @Override
            public void onResultMessage(ServiceCallback.ServiceResult value, String email) {
            }

            @Override
            public void onResultMessages(ServiceCallback.ServiceResult value, String corridaId, String mensagem) {
            }

            @Override
            public void onResultText(ServiceCallback.ServiceResult value, String email) {
            }

            @Override
            public void onResultTextPair(ServiceCallback.ServiceResult value, String corridaId, String mensagem) {
            }

            @Override
            public void onResultExtra(ServiceCallback.ServiceResult value, Object param) {

                // Any extra result closes the main dialog.
                ActMain.this.mainDialog.dismiss();
            }

            @Override
            public void onResultData(ServiceCallback.ServiceResult value, Object param) {
            }

            @Override
            public void onResultPayload(ServiceCallback.ServiceResult value, Object param) {
            }

            @Override
            public void onResultValue(ServiceCallback.ServiceResult value, Object param) {
            }

            @Override
            public void onResultDetail(ServiceCallback.ServiceResult value, Object param) {
            }

            @Override
            public void onResultExpiredDetail(ServiceCallback.ServiceResult value, Object param) {
            }

            @Override
            public void onResultNewDetail(ServiceCallback.ServiceResult value, Object param) {
            }

            @Override
            public void onResultOtherDetail(ServiceCallback.ServiceResult value, Object param) {
            }

            @Override
            public void onResultItems(ServiceCallback.ServiceResult value, List<MapMarker> markers) {
                // A new vehicle list arrives. The old list becomes previousMarkers, so
                // updateMarkers can animate each vehicle from its last drawn spot.
                previousMarkers = ActMain.this.markers;

                ActMain.this.markers = markers;

                updateMarkers(ActMain.this.markers);
            }

            @Override
            public void onError(String value) {
            }
        });
    }

    /**
     * Clears the map and redraws every vehicle. A vehicle absent from the previous list is placed
     * directly. One that is present is drawn at its old position and, when its latitude changed,
     * animated to the new one over 20 s, the same as the refresh period.
     */
    private void updateMarkers(final List<MapMarker> markers) {
        if (googleMap == null) {
            return;
        }

        googleMap.clear();

        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                if (findMarkerById(markers.get(i).getId()) == null) {
                    com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(markers.get(i).getPosition()).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(markers.get(i).getIcon())));

                    this.markers.get(i).setMarker(marker);
                } else {
                    com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(this.findMarkerById(markers.get(i).getId()).getPosition()).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(markers.get(i).getIcon())));

                    this.markers.get(i).setMarker(marker);

                    if (this.findMarkerById(markers.get(i).getId()).getPosition().latitude != markers.get(i).getPosition().latitude) {
                        animateMarker(marker, markers.get(i).getPosition(), false, 20000);
                    }
                }
            }
        }
    }

    /**
     * Linear search of the previous list by id. Returns null when there is no previous list or no
     * match.
     */
    private MapMarker findMarkerById(String id) {
        if (previousMarkers != null) {
            for (MapMarker old : previousMarkers) {
                if (old.getId().equals(id)) {
                    return old;
                }
            }
        }

        return null;
    }

    /**
     * Opens the edit box filled from the shared address and focuses the first field that needs
     * input. Without an address nothing happens.
     */
    private void resetLocationUi() {
        runOnUiThread(new Runnable() {

            public void run() {
                if (App.getAddress() != null) {
                    setEditMode(false);

                    updateAddressFields(null);

                    validateAddressFields();
                }
            }
        });
    }

    /**
     * Moves each cursor to the end, then focuses the first problem in this order: empty street,
     * empty number, a number containing '-' (such as '10-20', which is selected and switched to a
     * numeric keyboard), empty neighborhood, empty city.
     */
    private void validateAddressFields() {
        addressInput.setSelection(addressInput.length());

        numberInput.setSelection(numberInput.length());

        cityInput.setSelection(cityInput.length());

        if (addressInput.getText().toString().equals("")) {
            addressInput.requestFocus();

            return;
        }

        if (numberInput.getText().toString().equals("")) {
            numberInput.requestFocus();

            return;
        }

        if (numberInput.getText().toString().contains("-")) {
            numberInput.requestFocus();

            numberInput.setSelection(numberInput.length());

            numberInput.selectAll();

            numberInput.setRawInputType(android.text.InputType.TYPE_CLASS_NUMBER);

            TaxionUtils.toggleKeyboard(this, numberInput);

            return;
        }

        if (neighborhoodInput.getText().toString().equals("")) {
            neighborhoodInput.requestFocus();

            return;
        }

        if (cityInput.getText().toString().equals("")) {
            cityInput.requestFocus();

            return;
        }
    }

    /**
     * Route answers arrive off the UI thread, so this hops to it before parsing.
     */
    void showAddressOnUi(final LatLng latLng, final String json) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                handleAddressResponse(latLng, json);
            }
        });
    }

    /**
     * The point is not used; the fields are always filled from the shared address.
     */
    private void refreshAddress(LatLng latLng) {
        try {
            this.updateAddressFields(null);
        } catch (Exception ex) {

        }
    }

    /**
     * After delay ms, on the timer's thread, asks for the current fix through
     * requestCurrentLocation.
     */
    private void scheduleLatLngLookup(final LatLng latLng, long delay) {
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            public void run() {

                requestCurrentLocation(latLng);
            }
        }, delay);
    }

    /**
     * Posts a forced, zero-delay geocode to the UI thread.
     */
    private void fetchAddressAt(final LatLng latLng, final LatLng nowLatLng) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                scheduleReverseGeocode(latLng, nowLatLng, false, 0, true);
            }
        });
    }

    /**
     * Clears the shared address, then after delay ms either refreshes the fields from the known
     * address or asks the route service again. The shortcut is taken only when the call is not
     * forced, the point equals currentLatLng and a street is already known; with no network it
     * shows the offline text instead. Otherwise the lookup is sent and currentLatLng is updated.
     */
    private void scheduleReverseGeocode(final LatLng previousLatLng, final LatLng latLng, boolean ignoreCache, int delay, final boolean force) {
        App.setAddress(null);

        mapTimer = new Timer();

        mapTimer.schedule(new TimerTask() {
            public void run() {
                // Same point and address already known: only refresh the shown fields
                if (!force && latLng.equals(currentLatLng) && lastAddressText != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!TaxionUtils.isNetworkConnected()) {

                                locatingText.setText(getString(R.string.lbl_no_internet_connection));

                                return;
                            }

                            if (App.getAddress() != null) {

                                lastAddressText = App.getAddress().getStreet();
                            }

                            updateAddressFields(null);
                        }
                    });

                    return;
                }

                fetchRoute(previousLatLng, latLng);

                currentLatLng = latLng;
            }
        }, delay);
    }

    /**
     * Sends the point as 'lat,lng' text to reverse geocoding; latitude -23.5 and longitude -46.6
     * give '-23.5,-46.6'. When coordinate geocoding is on, latitude and longitude go separately to
     * saveLocation instead. The previous point is passed in both cases.
     */
    private void fetchRoute(LatLng previousLatLng, LatLng latLng) {
        StringBuilder endPoint = new StringBuilder();

        endPoint.append(Double.valueOf(latLng.latitude).toString());
        endPoint.append(",");
        endPoint.append(Double.valueOf(latLng.longitude).toString());

        if (!App.getSession().getSettings().isCoordinateGeocoding()) {

            routeController.reverseGeocode(previousLatLng, endPoint.toString());

            return;
        }

        routeController.saveLocation(previousLatLng, Double.valueOf(latLng.latitude).toString(), Double.valueOf(latLng.longitude).toString());
    }

    /**
     * Reads the point and street from one of two response shapes. One is a 'results' array whose
     * first entry holds geometry.location and address components, with the street taken from the
     * route's short name. The other is an object with 'address' and 'point'. The method then
     * decides whether the camera should follow.
     */
    @SuppressLint("HandlerLeak")
    private void parseGeocodeResponse(final JSONObject json) {
        try {
            double latitude = 0;
            double longitude = 0;
            float distanceMeters = 0;
            String primaryAddress = "";

            if (json.has("results")) {
                JSONObject result = json.getJSONArray("results").getJSONObject(0);
                JSONObject geometry = result.getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");
                JSONObject addressComponents = AddressComponentsParser.parse(result.getJSONArray("address_components"));
                JSONObject routeComponents = addressComponents.optJSONObject("route");

                latitude = location.getDouble("lat");
                longitude = location.getDouble("lng");

                if (routeComponents != null) {
                    primaryAddress = routeComponents.getString("short");
                }

            } else {
                JSONObject address = json.getJSONObject("address");
                JSONObject point = json.getJSONObject("point");

                latitude = Double.parseDouble(point.getString("x"));

                longitude = Double.parseDouble(point.getString("y"));

                if (address.getString("street") != null) {
                    primaryAddress = address.getString("street");
                }

            }

            LatLng newLatLng = new LatLng(latitude, longitude);

            if (currentLatLng != null) {
                distanceMeters = TaxionUtils.distanceMeters((float) currentLatLng.latitude, (float) currentLatLng.longitude, (float) newLatLng.latitude, (float) newLatLng.longitude);
            }

            LatLng lastLatLng = currentLatLng;

            currentLatLng = newLatLng;

            // The camera follows when no street was known, the street changed, or the point moved
            // more than 100 m. The first such move zooms to 16 and sets zoomLevel to 0, so later
            // moves keep the user's zoom. A small move on the same street instead sets the address
            // coordinates back to the previous point.
            if (lastAddressText == null || (lastAddressText != null && !lastAddressText.equals(primaryAddress)) || distanceMeters > 100) {
                if (zoomLevel == 0.0f) {
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)), 1000, null);
                } else {
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel), 1000, null);

                    zoomLevel = 0.0f;
                }
            } else if (distanceMeters > 0 && googleMap != null) {

                App.getAddress().setLatitude(Double.valueOf(lastLatLng.latitude));

                App.getAddress().setLongitude(Double.valueOf(lastLatLng.longitude));
            }

            // Kept for the next response's street comparison and for the scheduleReverseGeocode
            // shortcut.
            lastAddressText = App.getAddress().getStreet();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Shows the panel at full opacity with the current fields. Used when no my-location fix is
     * available.
     */
    private void showLocationFailed() {
        runOnUiThread(new Runnable() {
            public void run() {

                setLayoutAlphaNow(locationLayout, 1.0f);

                updateAddressFields(null);
            }
        });
    }

    private void handleAddressResponse(final LatLng latLng, final String json) {
        try {
            // A null answer means the lookup failed. The offline or not-found text is shown, the
            // address is cleared, and a forced retry is scheduled 3 s later. With area checking
            // on, the raw point is also sent for area info.
            if (json == null) {
                if (!TaxionUtils.isNetworkConnected()) {

                    locatingText.setText(getString(R.string.lbl_no_internet_connection));
                } else {

                    locatingText.setText(getString(R.string.msg_main_6));
                }

                this.setLocatingVisible(true);

                App.setAddress(null);

                if (latLng != null) {
                    this.retryReverseGeocode(latLng);
                }

                if (App.getSession().getSettings().isAreaCheck() && latLng != null) {
                    this.sendDispatchRequest(-1, latLng);
                }
            } else {
                // A new Address is built from the JSON, and the complement typed for the previous
                // address is carried over.
                JSONObject jsonRoot = new JSONObject(json);

                final Address address;

                if (App.getAddress() == null) {
                    address = new Address(jsonRoot);
                } else {
                    address = new Address(jsonRoot);

                    address.setComplement(App.getAddress().getComplement());
                }

                App.setAddress(address);

                // With no anchor or no area id, area info is requested, and the anchor is set only
                // once an area id is known. With an anchor, area info is requested again when the
                // new address is more than 1000 m away: 1200 m triggers it and 300 m does not.
                // Either way the anchor then moves to the new address.
                if (previousLatLng == null || App.getAddress() == null || App.getAddress().getAreaId() == 0) {
                    if (App.getSession().getSettings().isAreaCheck()) {
                        this.requestDispatch(-1, false, false);
                    }

                    if (App.getAddress().getAreaId() > 0) {
                        previousLatLng = App.getAddress().getLatLng();
                    }
                } else {
                    if (App.getSession().getSettings().isAreaCheck()) {
                        Location currentLocation = new Location("");
                        currentLocation.setLatitude(previousLatLng.latitude);
                        currentLocation.setLongitude(previousLatLng.longitude);

                        Location newLocation = new Location("");
                        newLocation.setLatitude(App.getAddress().getLatLng().latitude);
                        newLocation.setLongitude(App.getAddress().getLatLng().longitude);

                        if (currentLocation.distanceTo(newLocation) > 1000) {
                            this.requestDispatch(-1, false, false);
                        }
                    }

                    previousLatLng = App.getAddress().getLatLng();
                }

                // The fields are filled before parseGeocodeResponse, which may move the camera.
                refreshAddress(latLng);

                if (googleMap != null) {
                    parseGeocodeResponse(jsonRoot);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Retries the same point 3 s later with force, so the shortcut in scheduleReverseGeocode
     * cannot skip it.
     */
    private void retryReverseGeocode(final LatLng latLng) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    scheduleReverseGeocode(latLng, latLng, false, 3000, true);
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
        });
    }

    /**
     * Refreshes the dispatch token, then asks for area info at the shared address with the current
     * vehicle ordinal. serviceType -1, 0 or 1 comes back in onResultCode. Nothing is sent when
     * there is no address.
     */
    private void requestDispatch(final int serviceType, final boolean updateArea, final boolean conectAllowed) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchController.refreshToken();

                if (App.getAddress() != null) {
                    dispatchController.getAreaInfo(0, serviceType, String.valueOf(App.getAddress().getLatitude()), String.valueOf(App.getAddress().getLongitude()), updateArea, carType.ordinal(), conectAllowed);
                }
            }
        });
    }

    /**
     * Same query for a raw point, used when no address could be built. Its update and connect
     * flags are both false.
     */
    private void sendDispatchRequest(final int serviceType, final LatLng latLng) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchController.refreshToken();

                dispatchController.getAreaInfo(0, serviceType, String.valueOf(latLng.latitude), String.valueOf(latLng.longitude), false, carType.ordinal(), false);
            }
        });
    }

    /**
     * The header shows the user's name, the profile label and the stored photo when the user is
     * authorized; otherwise it shows the unknown-user text, the sign-in label and the default
     * icon.
     */
    private void refreshHeader() {
        runOnUiThread(new Runnable() {

            public void run() {
                if (App.getSession().getUserStatus() == Session.Status.AUTHORIZED) {

                    userNameText.setText(App.getSession().getUser().getName());

                    loginLabel.setText(getString(R.string.lbl_perfil));

                    ActMain.this.setAvatar(TaxionUtils.bytesToBitmap(App.getSession().getUser().getPhoto()));
                } else {
                    userNameText.setText(getString(R.string.lbl_unknown));

                    loginLabel.setText(getString(R.string.lbl_enter));

                    ActMain.this.setAvatar(null);
                }
            }
        });
    }

    /**
     * Does nothing without a session or when the settings hide vehicles. Cancels any running
     * refresh, then queries vehicles of the current type around the shared address, first after
     * delay ms and then every 20 s; delay 1500 gives queries at about 1.5 s, 21.5 s and 41.5 s. A
     * query is skipped while there is no address.
     */
    private void startDriverRefresh(long delay) {
        if (App.getSession() == null) {
            return;
        }

        if (!App.getSession().getSettings().isShowDrivers()) {
            return;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        refreshTimer = new Timer();

        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    public void run() {
                        if (App.getAddress() == null || App.getAddress().getLatitude().equals("0")) {
                            return;
                        }

                        dispatchController.getVtrsPerimeter(carType.ordinal(), String.valueOf(App.getAddress().getLatitude()), String.valueOf(App.getAddress().getLongitude()));
                    }
                });
            }
        }, delay, 20000);
    }

    /**
     * Checks the map's my-location at once and then every 4 s. The first fix clears
     * lastAddressText, geocodes with force and cancels this timer. The local currentLatLng shadows
     * the field.
     */
    private void startLocationPolling() {
        locationTimer = new Timer();

        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (googleMap != null) {
                                Location location = googleMap.getMyLocation();

                                if (location != null) {
                                    lastAddressText = null;

                                    LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                                    fetchAddressAt(currentLatLng, currentLatLng);

                                    locationTimer.cancel();
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("", "");
                        }
                    }
                });
            }
        }, 0, 4000);
    }

    /**
     * Maps notification types to dispatch screen codes: RIDE to 'C', CHAT to 'H', RATING to 'A'
     * and OS_FINISHED to 'P', each with the ride id from 'value'. Other types return without
     * opening anything, and errors are swallowed.
     */
    private void handleNotification(Intent intent) {
        NotificationType type = (NotificationType) intent.getExtras().getSerializable("type");

        String id = "";

        String screenType = "";

        try {
            switch (type) {
                case RIDE:
                    id = intent.getExtras().getString("value");

                    screenType = "C";

                    break;

                case CHAT:
                    id = intent.getExtras().getString("value");

                    screenType = "H";

                    break;

                case RATING:
                    id = intent.getExtras().getString("value");

                    screenType = "A";

                    break;

                case OS_FINISHED:

                    id = intent.getExtras().getString("value");

                    screenType = "P";

                    break;

                default:
                    return;
            }

            openDispatch(id, screenType);
        } catch (Exception ex) {
        }
    }

    /**
     * A null bitmap shows the default icon and hides the picture frame line.
     */
    private void setAvatar(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (bitmap == null) {
                    pictureView.setImageResource(R.drawable.ic_user_sidemenu);

                    findViewById(R.id.linePicture).setVisibility(View.GONE);
                } else {
                    pictureView.setImageBitmap(bitmap);

                    findViewById(R.id.linePicture).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Resets the avatar, then asks the user controller to load it again from the stored photo URL.
     */
    private void refreshAvatar() {
        runOnUiThread(new Runnable() {
            public void run() {
                setAvatar(null);

                if (App.getSession() != null && App.getSession().getUser().getPhotoUrl() != null) {
                    userController.setFacebookToken(App.getSession().getUser().getPhotoUrl());
                }
            }
        });
    }

    /**
     * Returns true with no dialog when location is on. Otherwise it shows dialog id 1, whose
     * confirm opens the location settings, and returns false.
     */
    private boolean showLocationServicesDialog() {
        LocationHelper locationHelper = new LocationHelper();

        if (locationHelper.isLocationEnabled(this)) {

            return true;
        }

        mainDialog.showInfo(R.drawable.ic_notice, false, true);

        mainDialog.setInfoMessage(getString(R.string.lbl_any_location_services));

        mainDialog.showMessage(1, getString(R.string.lbl_ignore));

        mainDialog.showAltMessage(1, getString(R.string.lbl_setting));

        return false;
    }

    /**
     * Dialog id 3; its confirm leads to the network-choice dialog.
     */
    private boolean showNoInternetDialog() {
        if (!TaxionUtils.isNetworkConnected()) {

            mainDialog.showInfo(R.drawable.ic_alert, false, true);

            mainDialog.setInfoMessage(getString(R.string.lbl_no_internet_connection));

            mainDialog.showMessage(3, getString(R.string.lbl_ignore));

            mainDialog.showAltMessage(3, getString(R.string.lbl_setting));

            return false;
        }

        return true;
    }

    private void showNoLocationDialog() {
        mainDialog.showInfo(R.drawable.ic_alert, false, true);

        mainDialog.showResult(getString(R.string.msg_main_1), -1, 2000, null);
    }

    /**
     * Dialog id 4 chooses between the Wi-Fi settings and the wireless settings.
     */
    private void showWifiDialog() {
        mainDialog.showInfo(R.drawable.ic_notice, false, true);

        mainDialog.setInfoMessage(getString(R.string.msg_main_2));

        mainDialog.showMessage(4, getString(R.string.lbl_wifi));

        mainDialog.showAltMessage(4, getString(R.string.lbl_movel));
    }

    /**
     * Dialog id 2; its cancel path in the dialog listener exits the app.
     */
    private void showExitDialog() {
        mainDialog.showInfo(R.drawable.ic_notice, false, true);

        mainDialog.setInfoMessage(getString(R.string.msg_exit_app));

        mainDialog.showMessage(2, getString(R.string.lbl_yes));

        mainDialog.showAltMessage(2, getString(R.string.lbl_no));

        mainDialog.setDelay(1);
    }

    /**
     * Dialog id 5; its cancel path in the dialog listener saves the favorite.
     */
    private void showSaveFavoriteDialog() {
        mainDialog.showInfo(R.drawable.ic_notice, false, false);

        mainDialog.setInfoMessage(getString(R.string.msg_main_4));

        mainDialog.showMessage(5, getString(R.string.lbl_yes));

        mainDialog.showAltMessage(5, getString(R.string.lbl_no));
    }

    private void showNewVersionDialog() {
        mainDialog.showInfo(R.drawable.ic_info, false, false);

        mainDialog.setInfoMessage(getString(R.string.msg_new_app));

        mainDialog.showMessage(6, getString(R.string.lbl_after));

        mainDialog.showAltMessage(6, getString(R.string.lbl_update));
    }

    private void showVersionExpiredDialog() {
        mainDialog.showInfo(R.drawable.ic_info, false, false);

        mainDialog.setInfoMessage(getString(R.string.msg_version_expired));

        mainDialog.showMessage(7, getString(R.string.lbl_exit));

        mainDialog.showAltMessage(7, getString(R.string.lbl_update));
    }

    /**
     * Business code '60' uses its own message. Other codes fill in the 'cab' or 'taxi' word
     * according to the settings. Id 9 only dismisses.
     */
    private void showPinkInfo() {
        mainDialog.showInfo(R.drawable.ic_info, false, true);

        if (getString(R.string.code_business).equals("60")) {
            mainDialog.setInfoMessage(getString(R.string.msg_taxi_mini_vans));
        } else {
            mainDialog.setInfoMessage(getString(R.string.msg_taxi_pink, App.getSession().getSettings().isCabLabel() ? getString(R.string.lbl_cabe).toLowerCase() : getString(R.string.lbl_taxi).toLowerCase()));
        }

        mainDialog.showAltMessage(9, getString(R.string.lbl_ok));
    }

    private void showBlueInfo() {
        mainDialog.showInfo(R.drawable.ic_info, false, true);

        if (getString(R.string.code_business).equals("60")) {
            mainDialog.setInfoMessage(getString(R.string.msg_taxi_vans));
        } else {
            mainDialog.setInfoMessage(getString(R.string.msg_taxi_blue, App.getSession().getSettings().isCabLabel() ? getString(R.string.lbl_cabe).toLowerCase() : getString(R.string.lbl_taxi).toLowerCase()));
        }

        mainDialog.showAltMessage(9, getString(R.string.lbl_ok));
    }

    private void showBlackInfo() {
        mainDialog.showInfo(R.drawable.ic_info, false, true);

        if (getString(R.string.code_business).equals("60")) {
            mainDialog.setInfoMessage(getString(R.string.msg_taxi_bus));
        } else {
            mainDialog.setInfoMessage(getString(R.string.msg_taxi_black, App.getSession().getSettings().isCabLabel() ? getString(R.string.lbl_cabe).toLowerCase() : getString(R.string.lbl_taxi).toLowerCase()));
        }

        mainDialog.showAltMessage(9, getString(R.string.lbl_ok));
    }

    /**
     * Builds the dialog, the controllers and the Google API client on both start paths. A fresh
     * start reads the launch extras, builds new controllers and settings and starts a login check,
     * with data sync when a screen is pending. A restored start rebuilds everything from the
     * bundle. Any exception is logged and skips the rest.
     */
    @SuppressWarnings("unchecked")
    private void restoreState(Bundle savedInstanceState) {
        restoredState = (savedInstanceState != null);

        try {
            facebookManager = com.facebook.CallbackManager.Factory.create();

            mainDialog = new InfoDialog(this, this);

            trackingController = new AppConfigurator(this);

            favoriteController = new FavoritController(this);

            routeController = new RouteService();

            this.setupGoogleApi();

            if (savedInstanceState == null) {
                this.readIntentExtras();

                this.checkPlayServices();

                lastOrientationTime = System.currentTimeMillis();

                // LoginManager needs this cipher, so it is built before the controller.
                locationHelper = new TripleDesCipher(App.getSession().getPreferences().getKey(), App.getSession().getPreferences().getIv());

                userController = new LoginManager(this, this, locationHelper);

                dispatchController = new TaxiRequestManager(this);

                syncController = new SyncManager(this);

                App.getSession().setUser(userController.getUser());

                // Settings are created from the business code and the app version only if none
                // exist yet.
                if (App.getSession().getSettings() == null) {
                    App.getSession().setSettings(new TerminalSettings(getText(R.string.code_business).toString(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
                }

                App.getSession().setTimestamp(System.currentTimeMillis());

                if (App.getSession().getSettings().isDemoEnabled()) {
                    viewDemo = showDemoMain();
                }

                if (screenType != null) {

                    requestActionWithSync(AccountCallback.AccountAction.NONE, true);
                } else {

                    requestActionWithSync(AccountCallback.AccountAction.NONE, false);
                }
            } else {
                action = (ActionState) savedInstanceState.getSerializable("action");

                lookEditAddress = savedInstanceState.getBoolean("visibleLookEditAddress");

                App.setAddress((Address) savedInstanceState.getSerializable("address"));

                Session tmp = (Session) savedInstanceState.getSerializable("appStatus");

                // The saved session replaces the live one only when there is no live session or
                // the saved one is newer. Any status that is not AUTHORIZED is reset to NONE.
                if (App.getSession() == null || tmp.getTimestamp() > App.getSession().getTimestamp()) {
                    App.setSession(tmp);

                    if (App.getSession().getAppStatus() != Session.Status.AUTHORIZED) {

                        App.getSession().setAppStatus(Session.Status.NONE);
                    }

                    if (App.getSession().getUserStatus() != Session.Status.AUTHORIZED) {

                        App.getSession().setUserStatus(Session.Status.NONE);
                    }
                }

                this.showMainDialog((FormField) savedInstanceState.getSerializable("dialogMain"));

                locationHelper = new TripleDesCipher(App.getSession().getPreferences().getKey(), App.getSession().getPreferences().getIv());

                // Controllers come back serialized and must be attached to this new activity
                // before they are used.
                userController = (LoginManager) savedInstanceState.getSerializable("ctrUser");

                userController.attach(this, this, locationHelper, (FormField) savedInstanceState.getSerializable("dialog"));

                dispatchController = (TaxiRequestManager) savedInstanceState.getSerializable("ctrDisp");

                dispatchController.attach(this, this, null);

                syncController = (SyncManager) savedInstanceState.getSerializable("sync");

                syncController.attach(this);

                // Holds the time of the save, which onMapReady compares with the current time.
                lastOrientationTime = savedInstanceState.getLong("lastOrientation");

                markers = (List<MapMarker>) savedInstanceState.getSerializable("lstMakers");

                viewDemo = savedInstanceState.getBoolean("viewDemo");

                viewDemoEdit = savedInstanceState.getBoolean("viewDemoEdit");

                discount = savedInstanceState.getDouble("desconto");

                callScreenType = savedInstanceState.getInt("typeCallScreen");

                carType = (CarType) savedInstanceState.getSerializable("typeCar");

                refreshHeader();

                if (App.getSession().getSettings().isDemoEnabled() && !viewDemo) {
                    showDemoMain();
                }

                if (lookEditAddress) {
                    if (App.getSession().getSettings().isDemoEnabled() && !viewDemoEdit) {
                        showDemoEdit();
                    }

                    if (viewDemoEdit) {
                        TaxionUtils.hideKeyboard(this, addressComplementLayout);
                    }
                }
            }

            this.refreshMenuButtons();

            this.setCarType(carType);
        } catch (Exception ex) {
            Log.e("ActMain", "restoreActivity: " + ex.getMessage());
        }
    }

    /**
     * openLogin, openProfile, openCards, openFavorite, openConfig, openDispatch and
     * openSolicitation set action to NONE first, so coming back does not trigger a re-locate. Each
     * one uses its own request code in onActivityResult.
     */
    private void openLogin() {
        this.setAction(ActionState.NONE);

        Intent callbackIntent = new Intent(this, ActLogin.class);

        callbackIntent.setFlags(android.R.id.background);

        this.startActivityForResult(callbackIntent, 210);
    }

    private void openProfile() {
        this.setAction(ActionState.NONE);

        Intent callbackIntent = new Intent(this, ActPerfil.class);

        callbackIntent.setFlags(android.R.id.background);

        this.startActivityForResult(callbackIntent, 410);
    }

    /**
     * The cards screen needs a located address, whose coordinates go with the intent; otherwise
     * the no-location alert appears.
     */
    private void openCards() {
        if (App.getAddress() != null) {
            this.setAction(ActionState.NONE);

            Intent callbackIntent = new Intent(this, ActCards.class);

            callbackIntent.setFlags(android.R.id.background);

            callbackIntent.putExtra("lat", App.getAddress().getLatitude());
            callbackIntent.putExtra("lng", App.getAddress().getLongitude());

            this.startActivityForResult(callbackIntent, 810);
        } else {
            this.showNoLocationDialog();
        }
    }

    private void openFavorite() {
        this.setAction(ActionState.NONE);

        Intent callbackIntent = new Intent(this, ActFavorite.class);

        callbackIntent.setFlags(android.R.id.background);

        this.startActivityForResult(callbackIntent, 610);
    }

    private void openConfig() {
        this.setAction(ActionState.NONE);

        Intent callbackIntent = new Intent(this, ActConfig.class);

        callbackIntent.setFlags(android.R.id.background);

        this.startActivityForResult(callbackIntent, 710);
    }

    private void openStoreLink() {
        Intent marketIntent = new Intent("android.intent.action.VIEW");

        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));

        this.startActivity(marketIntent);
    }

    /**
     * An optional ride id and screen code choose what the dispatch screen shows. The stored
     * preference coordinates are always passed.
     */
    private void openDispatch(String id, String screen) {
        this.setAction(ActionState.NONE);

        Intent callbackIntent = new Intent(this, ActDispatch.class);

        callbackIntent.setFlags(android.R.id.background);

        if (id != null) {
            callbackIntent.putExtra("corridaId", id);
        }

        if (screen != null) {
            callbackIntent.putExtra("typeScreen", screen);
        }

        callbackIntent.putExtra("latitude", App.getSession().getPreferences().getLatitude());
        callbackIntent.putExtra("longitude", App.getSession().getPreferences().getLongitude());

        startActivityForResult(callbackIntent, 310);
    }

    /**
     * Card registration opens with the alert flag and the stored coordinates, and leaves action
     * unchanged.
     */
    private void openRegisterCard() {
        Intent callbackIntent = new Intent(this, ActRegisterCard.class);

        callbackIntent.setFlags(android.R.id.background);

        callbackIntent.putExtra("lat", App.getSession().getPreferences().getLatitude());
        callbackIntent.putExtra("lng", App.getSession().getPreferences().getLongitude());
        callbackIntent.putExtra("alert", 1);

        startActivityForResult(callbackIntent, 910);
    }

    /**
     * Opens the request screen only for an address with a street. It passes the address, the
     * user's name and phone, the vehicle ordinal, the discount and the screen type.
     */
    private void openSolicitation(Address address, ActSolicitation.ScreenType screenType, double desconto, int typeCar, int typeCallScreen) {
        if (address != null && !address.getStreet().equals("")) {
            this.setAction(ActionState.NONE);

            Intent callbackIntent = new Intent(this, ActSolicitation.class);

            callbackIntent.setFlags(android.R.id.background);

            callbackIntent.putExtra("typeScreen", screenType);
            callbackIntent.putExtra("obj", address);
            callbackIntent.putExtra("passenger", App.getSession().getUser().getName());
            callbackIntent.putExtra("cellphone", App.getSession().getUser().getCellphone());
            callbackIntent.putExtra("typeCar", typeCar);
            callbackIntent.putExtra("desconto", desconto);
            callbackIntent.putExtra("typeCallScreen", typeCallScreen);

            startActivityForResult(callbackIntent, 510);
        } else {
            this.showNoLocationDialog();
        }
    }

    /**
     * Shows the layouts and buttons that the settings enable and renames the call button for some
     * business codes. It only shows items; onResultCode does the hiding. The invite item is hidden
     * when the download link string is empty.
     */
    private void refreshMenuButtons() {
        if (App.getContext().getString(R.string.code_business).toUpperCase().equals("AW")) {
            ((Button) this.findViewById(R.id.btnCallTaxi)).setText(getString(R.string.lbl_call_car));
        } else if (App.getContext().getString(R.string.code_business).toUpperCase().equals("M1")) {
            ((Button) this.findViewById(R.id.btnCallTaxi)).setText(getString(R.string.lbl_request));
        } else if (App.getContext().getString(R.string.code_business).toUpperCase().equals("CA")) {
            ((Button) this.findViewById(R.id.btnCallTaxi)).setText(getString(R.string.lbl_consult_value));
        }

        if (App.getSession().getSettings().isLayoutTaxi3()) {
            this.findViewById(R.id.lytTaxi3).setVisibility(View.VISIBLE);
        } else if (App.getSession().getSettings().isLayoutTaxi2()) {
            this.findViewById(R.id.lytTaxi2).setVisibility(View.VISIBLE);
        } else if (App.getSession().getSettings().isLayoutTaxi4()) {
            this.findViewById(R.id.lytTaxi4).setVisibility(View.VISIBLE);
        } else if (App.getSession().getSettings().isLayoutTaxi()) {
            this.findViewById(R.id.lytTaxi).setVisibility(View.VISIBLE);

            if (App.getSession().getSettings().isBlueHidden()) {
                blueTaxiIcon.setVisibility(View.GONE);
            }
        }

        if (App.getSession().getSettings().isDiscountEnabled()) {
            this.findViewById(R.id.btnCallDesconto).setVisibility(View.VISIBLE);
        }

        if (App.getSession().getSettings().isCardsEnabled()) {
            cardsLayout.setVisibility(View.VISIBLE);
        }

        String invite = getString(R.string.facebook_url_download);

        if (invite.equals("")) {
            inviteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the shared address coordinates together with the typed text from dialog id 10.
     */
    private void sendRideStatus(final String carrier) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainDialog.hideKeyboard();

                dispatchController.sendLocationToEmail(0, carrier, String.valueOf(App.getAddress().getLatitude()), String.valueOf(App.getAddress().getLongitude()), true);
            }
        });
    }

    private void shareInvite() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userController.handleFacebookResult(ActMain.this);
            }
        });
    }

    /**
     * Runs a login check for the action on the UI thread with data sync. The result arrives in
     * onAccountResult.
     */
    private void requestAction(final AccountCallback.AccountAction action) {
        runOnUiThread(new Runnable() {
            public void run() {
                userController.login(0, action, App.getSession().getUser(), facebookManager, true);
            }
        });
    }

    /**
     * Same check, run on the calling thread with a chosen sync flag; used during start-up.
     */
    private void requestActionWithSync(AccountCallback.AccountAction action, boolean syncData) {
        userController.login(0, action, App.getSession().getUser(), facebookManager, syncData);
    }

    /**
     * NONE also drops the reference to the pending geocode timer without cancelling it, which lets
     * the re-locate condition in onRestart pass later.
     */
    private void setAction(ActionState action) {
        this.action = action;

        if (this.action == ActionState.NONE) {
            mapTimer = null;
        }
    }

    /**
     * Highlights the buttons of the chosen type with the selection background and clears the rest.
     * YELLOW, PINK and CAMIONETA break to the end, which clears the top button and enables the
     * discount button. BLUE and BLACK return early with the discount button disabled. NONE changes
     * nothing.
     */
    private void setCarType(CarType carTypeValue) {
        carType = carTypeValue;

        switch (carType) {
            case YELLOW:
                yellowTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                yellowTaxiIcon.setBackgroundResource(R.drawable.sel_taxi);

                pinkTaxiIcon.setImageResource(R.drawable.btn_taxi_rosa);

                pinkTaxiIcon.setBackgroundResource(R.color.transparent);

                blueTaxiIcon.setImageResource(R.drawable.btn_taxi_azul);

                blueTaxiIcon.setBackgroundResource(R.color.transparent);

                blackTaxiIcon.setImageResource(R.drawable.btn_taxi_preto);

                blackTaxiIcon.setBackgroundResource(R.color.transparent);

                taxiIcon.setImageResource(R.drawable.btn_taxi);

                taxiIcon.setBackgroundResource(R.drawable.sel_taxi);

                vanIcon.setImageResource(R.drawable.btn_taxi_camioneta);

                vanIcon.setBackgroundResource(R.color.transparent);

                mototaxiIcon.setImageResource(R.drawable.btn_taxi_mototaxi);

                mototaxiIcon.setBackgroundResource(R.drawable.sel_taxi);

                motoboyIcon.setImageResource(R.drawable.btn_taxi_motoboy);

                motoboyIcon.setBackgroundResource(R.color.transparent);

                normalTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                normalTaxiIcon.setBackgroundResource(R.drawable.sel_taxi);

                break;
            case PINK:
                yellowTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                yellowTaxiIcon.setBackgroundResource(R.color.transparent);

                pinkTaxiIcon.setImageResource(R.drawable.btn_taxi_rosa);

                pinkTaxiIcon.setBackgroundResource(R.drawable.sel_taxi);

                blueTaxiIcon.setImageResource(R.drawable.btn_taxi_azul);

                blueTaxiIcon.setBackgroundResource(R.color.transparent);

                blackTaxiIcon.setImageResource(R.drawable.btn_taxi_preto);

                blackTaxiIcon.setBackgroundResource(R.color.transparent);

                taxiIcon.setImageResource(R.drawable.btn_taxi);

                taxiIcon.setBackgroundResource(R.color.transparent);

                vanIcon.setImageResource(R.drawable.btn_taxi_camioneta);

                vanIcon.setBackgroundResource(R.color.transparent);

                mototaxiIcon.setImageResource(R.drawable.btn_taxi_mototaxi);

                mototaxiIcon.setBackgroundResource(R.color.transparent);

                motoboyIcon.setImageResource(R.drawable.btn_taxi_motoboy);

                motoboyIcon.setBackgroundResource(R.color.transparent);

                normalTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                normalTaxiIcon.setBackgroundResource(R.color.transparent);

                break;
            case BLUE:
                yellowTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                yellowTaxiIcon.setBackgroundResource(R.color.transparent);

                pinkTaxiIcon.setImageResource(R.drawable.btn_taxi_rosa);

                pinkTaxiIcon.setBackgroundResource(R.color.transparent);

                blueTaxiIcon.setImageResource(R.drawable.btn_taxi_azul);

                blueTaxiIcon.setBackgroundResource(R.drawable.sel_taxi);

                blackTaxiIcon.setImageResource(R.drawable.btn_taxi_preto);

                blackTaxiIcon.setBackgroundResource(R.color.transparent);

                taxiIcon.setImageResource(R.drawable.btn_taxi);

                taxiIcon.setBackgroundResource(R.color.transparent);

                vanIcon.setImageResource(R.drawable.btn_taxi_camioneta);

                vanIcon.setBackgroundResource(R.color.transparent);

                mototaxiIcon.setImageResource(R.drawable.btn_taxi_mototaxi);

                mototaxiIcon.setBackgroundResource(R.color.transparent);

                motoboyIcon.setImageResource(R.drawable.btn_taxi_motoboy);

                motoboyIcon.setBackgroundResource(R.color.transparent);

                normalTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                normalTaxiIcon.setBackgroundResource(R.color.transparent);

                topTaxiIcon.setImageResource(R.drawable.btn_taxi_preto);

                topTaxiIcon.setBackgroundResource(R.color.transparent);

                callDiscountButton.setEnabled(false);

                callDiscountButton.setBackgroundResource(R.drawable.btn_taxion_gradient);

                return;
            case BLACK:
                yellowTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                yellowTaxiIcon.setBackgroundResource(R.color.transparent);

                pinkTaxiIcon.setImageResource(R.drawable.btn_taxi_rosa);

                pinkTaxiIcon.setBackgroundResource(R.color.transparent);

                blueTaxiIcon.setImageResource(R.drawable.btn_taxi_azul);

                blueTaxiIcon.setBackgroundResource(R.color.transparent);

                blackTaxiIcon.setImageResource(R.drawable.btn_taxi_preto);

                blackTaxiIcon.setBackgroundResource(R.drawable.sel_taxi);

                taxiIcon.setImageResource(R.drawable.btn_taxi);

                taxiIcon.setBackgroundResource(R.color.transparent);

                vanIcon.setImageResource(R.drawable.btn_taxi_camioneta);

                vanIcon.setBackgroundResource(R.color.transparent);

                mototaxiIcon.setImageResource(R.drawable.btn_taxi_mototaxi);

                mototaxiIcon.setBackgroundResource(R.color.transparent);

                motoboyIcon.setImageResource(R.drawable.btn_taxi_motoboy);

                motoboyIcon.setBackgroundResource(R.color.transparent);

                normalTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                normalTaxiIcon.setBackgroundResource(R.color.transparent);

                topTaxiIcon.setImageResource(R.drawable.btn_taxi_preto);

                topTaxiIcon.setBackgroundResource(R.drawable.sel_taxi);

                callDiscountButton.setEnabled(false);

                callDiscountButton.setBackgroundResource(R.drawable.btn_taxion_gradient);

                return;
            case CAMIONETA:
                yellowTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                yellowTaxiIcon.setBackgroundResource(R.color.transparent);

                pinkTaxiIcon.setImageResource(R.drawable.btn_taxi_rosa);

                pinkTaxiIcon.setBackgroundResource(R.color.transparent);

                blueTaxiIcon.setImageResource(R.drawable.btn_taxi_azul);

                blueTaxiIcon.setBackgroundResource(R.color.transparent);

                blackTaxiIcon.setImageResource(R.drawable.btn_taxi_preto);

                blackTaxiIcon.setBackgroundResource(R.drawable.sel_taxi);

                taxiIcon.setImageResource(R.drawable.btn_taxi);

                taxiIcon.setBackgroundResource(R.color.transparent);

                vanIcon.setImageResource(R.drawable.btn_taxi_camioneta);

                vanIcon.setBackgroundResource(R.drawable.sel_taxi);

                mototaxiIcon.setImageResource(R.drawable.btn_taxi_mototaxi);

                mototaxiIcon.setBackgroundResource(R.color.transparent);

                motoboyIcon.setImageResource(R.drawable.btn_taxi_motoboy);

                motoboyIcon.setBackgroundResource(R.drawable.sel_taxi);

                normalTaxiIcon.setImageResource(R.drawable.btn_taxi_amarelo);

                normalTaxiIcon.setBackgroundResource(R.color.transparent);

                break;

            default:
                return;
        }

        topTaxiIcon.setImageResource(R.drawable.btn_taxi_preto);

        topTaxiIcon.setBackgroundResource(R.color.transparent);

        callDiscountButton.setEnabled(true);

        callDiscountButton.setBackgroundResource(R.drawable.sel_button_b);
    }

    /**
     * Opens the edit box for the located address. If the edit demo is enabled and not yet viewed,
     * it is shown and the method returns without hiding the keyboard.
     */
    private void onEditAddress() {
        if (App.getAddress() != null) {
            setEditMode(false);

            updateAddressFields(null);

            validateAddressFields();

            if (App.getSession().getSettings().isDemoEnabled() && !viewDemoEdit) {
                showDemoEdit();
            }

            if (App.getSession().getSettings().isDemoEnabled() && !viewDemoEdit) {

                return;
            }

            TaxionUtils.hideKeyboard(this, addressComplementLayout);
        }
    }

    /**
     * An empty or blank favorite name shows an alert for 4 s and returns false.
     */
    private boolean validateFavoriteName() {
        String name = favoriteNameInput.getText().toString().trim();

        if (name.equals("")) {
            mainDialog.showInfo(R.drawable.ic_alert, false, false);

            mainDialog.showResult(getString(R.string.msg_main_5), -1, 4000, null);

            return false;
        }

        return true;
    }

    /**
     * Logs out only a session that carries a message; failures are ignored.
     */
    private void logoutSession() {
        try {
            if (App.getSession().getMessage() != null) {
                userController.logout(0, AccountCallback.AccountAction.LOGOUT_SESSION, false, false);
            }
        } catch (Exception e) {

        }
    }

    private void setLocatingText(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {

                locatingText.setText(text);
            }
        });
    }

    /**
     * A zero-length AlphaAnimation with fillAfter keeps the layout drawn at that alpha. This
     * variant posts to the UI thread; setLayoutAlphaNow applies it in place.
     */
    private void setLayoutAlpha(final RelativeLayout layout, final float level) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    AlphaAnimation alpha = new AlphaAnimation(level, level);

                    alpha.setDuration(0);

                    alpha.setFillAfter(true);

                    layout.startAnimation(alpha);
                }
            });
        } catch (Exception ex) {

        }
    }

    private void setLayoutAlphaNow(final RelativeLayout layout, final float level) {
        try {
            AlphaAnimation alpha = new AlphaAnimation(level, level);

            alpha.setDuration(0);

            alpha.setFillAfter(true);

            layout.startAnimation(alpha);
        } catch (Exception ex) {

        }
    }

    private void fadeLocationLayout(final float level) {
        runOnUiThread(new Runnable() {
            public void run() {

                ActMain.this.setLayoutAlphaNow(locationLayout, level);
            }
        });
    }

    /**
     * Fills the two panel lines and the edit fields from the shared address. Without an address or
     * a street, it shows the not-found text and clears the address. Street 'Elm St' with number
     * '120' gives 'Elm St, 120'. 'Downtown' and 'Springfield' give 'Downtown, Springfield', while
     * either one alone gives just that value. The favorite name and icon are reset.
     */
    private void updateAddressFields(LatLng latLng) {
        this.setLocatingVisible(false);

        if (App.getAddress() == null || App.getAddress().getStreet().equals("")) {
            this.setLocatingVisible(true);

            this.locatingText.setText(getString(R.string.msg_main_6));

            App.setAddress(null);

            return;
        }

        String address = App.getAddress().getStreet();

        if (!App.getAddress().getNumber().equals("")) {
            address += ", " + App.getAddress().getNumber();
        }

        String city = "";

        if (!App.getAddress().getNeighborhood().equals("")) {
            city = App.getAddress().getNeighborhood();
        }

        if (App.getAddress().getNeighborhood().equals("") && !App.getAddress().getCity().equals("")) {
            city = App.getAddress().getCity();
        } else if (!App.getAddress().getNeighborhood().equals("") && !App.getAddress().getCity().equals("")) {
            city += ", " + App.getAddress().getCity();
        }

        addressText.setText(address);

        cityText.setText(city);

        addressInput.setText(App.getAddress().getStreet().toString());

        numberInput.setText(App.getAddress().getNumber().toString());

        cityInput.setText(App.getAddress().getCity().toString());

        complementInput.setText(App.getAddress().getComplement());

        neighborhoodInput.setText(App.getAddress().getNeighborhood());

        favoriteNameInput.setText("");

        favoriteIcon.setImageResource(R.drawable.ic_unfavorite);
    }

    private void setLocatingVisible(final boolean value) {
        runOnUiThread(new Runnable() {
            public void run() {

                if (value) {
                    locatingText.setVisibility(View.VISIBLE);

                    addressText.setVisibility(View.GONE);

                    cityText.setVisibility(View.GONE);
                } else {
                    locatingText.setVisibility(View.GONE);

                    addressText.setVisibility(View.VISIBLE);

                    cityText.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Restarts a 1 s delay after which 'locating' is shown and the panel returns to full opacity;
     * a new drag cancels it.
     */
    private void scheduleLocatingMessage() {
        if (locatingTimer != null) {
            locatingTimer.cancel();
        }

        locatingTimer = new Timer();

        locatingTimer.schedule(new TimerTask() {
            public void run() {
                setLocatingText(getString(R.string.lbl_locating));

                fadeLocationLayout(1.0f);
            }
        }, 1000);
    }

    /**
     * Reads the 'typeScreen' and 'corridaID' extras of the launch intent.
     */
    private void readIntentExtras() {
        Intent it = getIntent();

        screenType = it.getStringExtra("typeScreen");

        rideId = it.getStringExtra("corridaID");
    }

    /**
     * Shows the main demo when its flag is '0' and returns false; returns true when it was already
     * viewed.
     */
    private boolean showDemoMain() {
        if (App.getSession().getPreferences().getOsVersion().equals("0")) {
            demoDialog = new DemoDialog(this, R.layout.lyt_demo_main, "demoMain");

            this.setupDemoListener();

            demoDialog.show();

            return false;
        }

        return true;
    }

    /**
     * Has the opposite sense: it returns true when it has just shown the edit demo.
     */
    private boolean showDemoEdit() {
        if (App.getSession().getPreferences().getModel().equals("0")) {
            demoDialog = new DemoDialog(this, R.layout.lyt_demo_main_edit, "demoEdit");

            this.setupDemoListener();

            demoDialog.show();

            return true;
        }

        return false;
    }

    /**
     * Rebuilds the saved dialog only when it is editable: a closing one is dismissed, and any
     * other is recreated from the saved values. mainDialog is replaced here before
     * setupDialogListener runs, so the listener is added to the new dialog.
     */
    private void showMainDialog(FormField dialog) {
        if (dialog != null) {
            if (dialog.getEditable()) {
                if (dialog.getState() == FormField.FieldState.CLOSING) {
                    mainDialog.dismiss();
                } else {
                    mainDialog = new InfoDialog(this, this);

                    mainDialog.showInfo(dialog.getMaxLength(), dialog.getVisible(), dialog.getLocked());

                    mainDialog.setState(dialog);
                }

                return;
            }
        }
    }

    /**
     * 0 is ConnectionResult.SUCCESS. When Play services are missing or unusable and the user can
     * resolve it, the platform's error dialog is shown.
     */
    private boolean checkPlayServices() {
        com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();

        int result = apiAvailability.isGooglePlayServicesAvailable(this);

        if (result != 0) {
            if (apiAvailability.isUserResolvableError(result)) {
                apiAvailability.getErrorDialog(this, result, 9000).show();
            }

            return false;
        }

        return true;
    }

    /**
     * The menu slides in from the left and does not open on swipes over the content. It takes half
     * the screen width on tablets and 80% on phones, so 1080 px gives 864 px.
     */
    private void setupSlidingMenu() {
        this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        this.getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);

        this.getSlidingMenu().setShadowDrawable(R.drawable.bg_shadowsidemenu);

        this.getSlidingMenu().setShadowWidthRes(R.dimen.slidingmenu_shadow_width);

        this.getSlidingMenu().setMode(SlidingMenu.LEFT);

        this.getSlidingMenu().setFadeDegree(0.35f);

        this.getSlidingMenu().setBehindScrollScale(0.25f);

        this.getSlidingMenu().setBehindOffset(10);

        DisplayMetrics display = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(display);

        if (TaxionUtils.isTablet(this)) {
            this.getSlidingMenu().setBehindWidth((int) (display.widthPixels * 0.5));
        } else {
            this.getSlidingMenu().setBehindWidth((int) (display.widthPixels * 0.8));
        }
    }

    /**
     * Business code 'GP' also gets its own top-bar background. The listed codes load a drawable
     * named logo_main_ followed by the code in lower case; other codes, and any failure, use the
     * default logo.
     */
    @SuppressLint("DefaultLocale")
    private void setupLogo() {
        try {
            switch (getString(R.string.code_business)) {
                case "GP":
                    int resId = getResources().getIdentifier("master_menu", "drawable", getPackageName());

                    findViewById(R.id.lytTopBar).setBackgroundResource(resId);

                    break;
            }

            int identifier = 0;

            switch (getString(R.string.code_business)) {
                case "GP":
                case "CS":
                case "MI":
                case "CO":
                case "60":
                case "SK":
                case "AW":
                case "N1":
                case "IP":
                case "T1":
                case "AX":
                    identifier = getResources().getIdentifier("logo_main_" + getString(R.string.code_business).toLowerCase(), "drawable", getPackageName());

                    logoView.setImageResource(identifier);

                    break;
                default:
                    logoView.setImageResource(R.drawable.logo_main);

                    break;
            }
        } catch (Exception ex) {
            logoView.setImageResource(R.drawable.logo_main);
        }
    }

    /**
     * Dialog ids used here: 1 location services, 2 exit, 3 no internet, 4 network choice, 5 save
     * favorite, 6 new version, 7 expired version, 8 request screen, 9 info, 10 send location. Ids
     * 50 and 110 come from result alerts.
     */
    private void setupDialogListener() {
        mainDialog.addListener(new ResponseListener() {
            @Override
            public void onCancel(int value, Object param) {
                switch (value) {
                    case 1:
                    case 3:
                    case 6:
                    case 10:
                        mainDialog.dismiss();

                        return;
                    case 2:
                    case 7:
                        mainDialog.dismiss();

                        exitApp();

                        return;
                    case 4:
                        mainDialog.dismiss();

                        startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);

                        return;

                    // Saves the favorite from the edit fields plus the address's city, region and
                    // coordinates. On success the icon fills, edit mode closes and a sync starts.
                    case 5:
                        mainDialog.dismiss();

                        Field favoriteAddress = new Field();

                        favoriteAddress.setLabel(favoriteNameInput.getText().toString());
                        favoriteAddress.setDescription(addressInput.getText().toString());
                        favoriteAddress.setUnit(numberInput.getText().toString());
                        favoriteAddress.setCode(complementInput.getText().toString());
                        favoriteAddress.setGroup(neighborhoodInput.getText().toString());
                        favoriteAddress.setCategory(App.getAddress().getCity());
                        favoriteAddress.setHint(App.getAddress().getRegion());
                        favoriteAddress.setTag(String.valueOf(App.getAddress().getLatitude()));
                        favoriteAddress.setCaption(String.valueOf(App.getAddress().getLongitude()));
                        favoriteAddress.setPriority(1);

                        if (favoriteController.saveFavorit(favoriteAddress)) {
                            favoriteIcon.setImageResource(R.drawable.ic_favorite);

                            setEditMode(true);

                            syncController.start();
                        }

                        return;

                    // Id 8 opens the request screen in BASIC form here, and in FULL form from
                    // onSuccess.
                    case 8:
                        mainDialog.dismiss();

                        openSolicitation(App.getAddress(), ActSolicitation.ScreenType.BASIC, discount, carType.ordinal(), callScreenType);

                        return;

                    default:
                        return;
                }
            }

            @Override
            public void onSuccess(final int value, Object param) {
                switch (value) {
                    case 1:
                        mainDialog.dismiss();

                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);

                        break;

                    case 2:
                    case 5:
                    case 9:
                        mainDialog.dismiss();

                        break;

                    case 3:
                        mainDialog.dismiss();

                        showWifiDialog();

                        break;

                    case 4:
                        mainDialog.dismiss();

                        startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);

                        break;

                    case 6:
                        mainDialog.dismiss();

                        openStoreLink();

                        break;

                    // An expired version opens the store listing and then exits.
                    case 7:
                        mainDialog.dismiss();

                        openStoreLink();

                        exitApp();

                        break;

                    case 8:
                        mainDialog.dismiss();

                        openSolicitation(App.getAddress(), ActSolicitation.ScreenType.FULL, discount, carType.ordinal(), callScreenType);

                        break;

                    case 10:
                        sendRideStatus(mainDialog.getValueText());

                        break;

                    default:
                        return;
                }
            }

            // Only 50, which opens login, and 110, which ends the process, have an effect; other
            // ids return.
            @Override
            public void onFailure(int value, Object param) {
                if (value == 10) {
                    return;
                }

                if (value == 25) {
                    return;
                }

                if (value == 50) {
                    openLogin();

                    return;
                }

                if (value == 110) {
                    System.exit(0);

                    return;
                }

                return;
            }


            @Override
            public void onResponse(Object param1, Object param2, Object param3, String param4) {
            }

            // Status 1 closes the dialog and exits.
            @Override
            public void onStatus(int value) {
                switch (value) {
                    case 1:
                        mainDialog.dismiss();

                        exitApp();
                }
            }

            @Override
            public void onResult(int value, Object param) {
            }
        });
    }

    /**
     * Text-entry dialog with id 10. The keyboard is requested 600 ms later from the timer's
     * thread.
     */
    private void sendMessageDialog(final String title, final String message, FormField.InputType type) {
        mainDialog.showEditText(title, message, type);

        mainDialog.showMessage(10, getString(R.string.lbl_cancel));

        mainDialog.showAltMessage(10, getString(R.string.lbl_send));

        Timer t = new Timer();

        t.schedule(new TimerTask() {
            public void run() {
                mainDialog.showKeyboard();
            }
        }, 600);
    }

    /**
     * Redraws the saved markers without animation after recreation; the marker lists are not
     * swapped.
     */
    private void drawMarkers(List<MapMarker> markers) {
        try {
            if (googleMap != null) {
                googleMap.clear();

                if (markers != null) {
                    for (int i = 0; i < markers.size(); i++) {
                        com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(markers.get(i).getPosition()).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(markers.get(i).getIcon())));

                        this.markers.get(i).setMarker(marker);
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs the keyboard helper 500 ms later on the UI thread, giving the focus change time to
     * settle.
     */
    private void showKeyboard(final View view) {
        Timer t = new Timer();

        t.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        TaxionUtils.hideKeyboard(App.getContext(), view);
                    }
                });
            }
        }, 500);
    }

    private void hideKeyboard(final View view) {
        Timer t = new Timer();

        t.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        TaxionUtils.toggleKeyboard(App.getContext(), view);
                    }
                });
            }
        }, 500);
    }

    /**
     * Hands free text or a 'lat,lng' string to forward geocoding in the route service.
     */
    private void searchAddress(String address) {
        StringBuilder search = new StringBuilder();

        search.append(address.toString());

        routeController.geocode(search.toString());
    }

    /**
     * Stores the last address position, logs out a session that has a message, and copies the
     * database in the development environment. It then finishes the activity and ends the process.
     */
    private void exitApp() {
        if (App.getAddress() != null) {
            trackingController.setLocation(App.getAddress().getLatitude().doubleValue(), App.getAddress().getLongitude().doubleValue());
        }

        this.logoutSession();

        if (App.getSession().getEnvironment() == Session.Environment.DEVELOPMENT) {
            try {
                TaxionUtils.exportDatabase();
            } catch (Exception ex) {

            }
        }

        ActMain.this.finish();

        System.exit(0);
    }

    /**
     * Stops the dispatch service, schedules a relaunch 2.5 s later and ends the process.
     */
    private void restartApp() {
        this.finish();

        this.stopService(new Intent(this, SerDispatch.class));

        TaxionUtils.restartAppAfter(2500);

        System.exit(0);
    }

    /**
     * Shows a chosen address at zoom 16 and opens the request screen. The fresh Timer in mapTimer
     * keeps onRestart from re-locating over this address.
     */
    private void applySavedAddress(Address address) {
        mapTimer = new Timer();

        App.setAddress(address);

        refreshAddress(null);

        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(App.getAddress().getLatitude().doubleValue(), App.getAddress().getLongitude().doubleValue()), 16.0f));

        openSolicitation(App.getAddress(), ActSolicitation.ScreenType.FULL, discount, carType.ordinal(), callScreenType);
    }

    /**
     * The keys must match the restore branch of restoreState. 'lastOrientation' stores the save
     * time, and the controllers and markers are saved as Serializable objects.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("action", action);
        outState.putSerializable("visibleLookEditAddress", lookEditAddress);
        outState.putSerializable("dialogMain", mainDialog.getState());
        outState.putSerializable("appStatus", App.getSession());
        outState.putSerializable("address", App.getAddress());
        outState.putSerializable("dialog", userController.getSessionInfo());
        outState.putSerializable("ctrUser", userController);
        outState.putSerializable("ctrDisp", dispatchController);
        outState.putSerializable("sync", syncController);
        outState.putSerializable("lstMakers", (Serializable) markers);
        outState.putLong("lastOrientation", System.currentTimeMillis());
        outState.putBoolean("viewDemo", viewDemo);
        outState.putBoolean("viewDemoEdit", viewDemoEdit);
        outState.putDouble("desconto", discount);
        outState.putInt("typeCallScreen", callScreenType);
        outState.putSerializable("typeCar", carType);
        outState.putString("typeScreen", screenType);
        outState.putString("corridaID", rideId);
    }

}
