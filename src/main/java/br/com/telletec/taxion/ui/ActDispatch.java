/*
 * Runs the screen that follows one taxi ride. It starts and binds SerDispatch, takes each ride
 * update as a Customer through the service listener, and turns that update into map markers,
 * detail texts and a ScreenState chosen from the ride's status code. applyDispatchStatus builds
 * the ScreenState, and applyStatus plus applyStatusView push it onto the layouts, footer and
 * buttons; the layoutState, detailsState, footState and menuState fields record what is shown so
 * it can be saved and restored. User choices go through InfoDialog and list dialogs to
 * TaxiRequestManager calls, whose results come back through the ServiceCallback set in
 * setupRideCallbacks. A history tab lists stored rides as Vehicle items, and each one can be
 * monitored, rated, opened in chat or returned to the caller as an Address.
 */
package br.com.telletec.taxion.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.HistoryAdapter;
import br.com.telletec.taxion.adapter.PaymentAdapter;
import br.com.telletec.taxion.adapter.RadioOptionAdapter;
import br.com.telletec.taxion.adapter.RideMenuAdapter;
import br.com.telletec.taxion.controller.RouteService;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.AccessSession;
import br.com.telletec.taxion.model.Address;
import br.com.telletec.taxion.model.ClsCustomRelativeLayout;
import br.com.telletec.taxion.model.Customer;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.ItemListener;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.RouteCallback;
import br.com.telletec.taxion.model.ScreenState;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Tier;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.Vehicle;
import br.com.telletec.taxion.util.TaxionUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActDispatch extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

  /**
   * The three looks of the waiting panel drawn by applyDispatchState. LOADING shows the spinner
   * and a pause label. DISPATCH adds the status animation and a one-second countdown. SCHEDULED
   * hides both animations and shows the scheduled icon, time and date instead.
   */
  private enum DispatchState {
    DISPATCH, LOADING, SCHEDULED
  }

  /**
   * Receives events from this screen. The only call shown passes 0, and it is made when a ride
   * reports status "ZA" on first access.
   */
  public interface DispatchListener {
    public void onEvent(int action);
  }

  /**
   * Static, so a listener set through setListener before the activity exists is seen by every
   * instance until clearListener sets it back to null.
   */
  private static DispatchListener listener;

  private ImageButton backButton;
  private TextView messageCountText;
  private ImageView messageButton;
  private Button ongoingButton;
  private Button historyButton;
  private ClsCustomRelativeLayout mapLayout;
  private RelativeLayout historyLayout;
  private RelativeLayout awaitingLayout;
  private RelativeLayout detailsLayout;
  private RelativeLayout footerLayout;
  private LinearLayout actionLayout;
  private RelativeLayout statusLayout;
  private TextView statusText;
  private TextView timerText;
  private ImageView loadingIcon;
  private ImageView statusIcon;
  private ImageView scheduledIcon;
  private TextView scheduledTime;
  private TextView scheduledDate;
  private TextView infoDispatchText;
  private Button tripuladoButton;
  private Button cancelButton;
  private Button paymentButton;
  private Button ratingButton;
  private ImageView menuButton;
  private RelativeLayout mapButton;
  private RelativeLayout radioButton;
  private Button detailsButton;
  private AnimationDrawable statusAnimation;
  private AnimationDrawable loadingAnimation;
  private ScreenState screenState;
  /**
   * Taxi position from the update before the current one. setupServiceListener copies taxiItem
   * here before replacing it, so that updateMapMarkers can compare the old position with the new
   * one.
   */
  private MapMarker previousTaxi;
  private MapMarker taxiItem;
  /**
   * True when the activity was rebuilt from a saved Bundle. onMapReady then centers on the ride's
   * user position instead of on configLocation.
   */
  private boolean restored;
  private Timer countdownTimer;
  /**
   * Seconds left on the dispatch countdown. It is set from the configured dispatch timeout and
   * lowered by one on each tick of the timer started for DISPATCH in applyDispatchState.
   */
  private int countTimer;
  /**
   * Set once the countdown has run past zero. While it is true, the DISPATCH panel keeps the
   * expired message even when it is rebuilt. It is saved across recreation as "countTimerLoop".
   */
  private boolean timerExpired = false;
  private AlertDialog currentDialog;
  private RouteService routeCalculator;
  private TaxiRequestManager controller;
  private InfoDialog dialog;
  private Customer ride;
  private SupportMapFragment mapFragment;
  private GoogleMap googleMap;
  private Marker userMarker;
  private Marker taxiMarker;
  private LatLngBounds.Builder boundsBuilder;
  /**
   * While true, requestRideRefresh skips asking the controller for the latest ride.
   * releaseResources sets it, and each switch to another ride from history clears it again.
   */
  private boolean cancelMonitor = false;
  private Thread monitorThread;
  private HistoryAdapter historyAdapter;
  private ListView historyList;
  private ImageView photoImage;
  private TextView osText;
  private TextView vehicleText;
  private TextView plateText;
  private TextView driverText;
  private TextView driverPhoneText;
  private TextView cooperativeText;
  private TextView cooperativePhoneText;
  private TextView originText;
  private TextView destinationText;
  private TextView forecastText;
  private TextView valueText;
  private TextView brandText;
  private TextView modelText;
  private TextView ratingText;
  private GoogleApiClient apiClient;
  private SerDispatch dispatchService;
  /**
   * Position the map opens on after a fresh start, taken from the latitude and longitude extras.
   * It is saved across recreation as "lat|lng" text under "addressConfig".
   */
  private LatLng configLocation;
  /**
   * These four fields record what the apply methods last showed. onSaveInstanceState writes them
   * to the Bundle so that a rebuilt screen can show the same panels and tab.
   */
  private ScreenState.Screen layoutState = ScreenState.Screen.LOADING;
  private ScreenState.Section footState = ScreenState.Section.GONE;
  private ScreenState.ViewMode detailsState = ScreenState.ViewMode.GONE;
  private ScreenState.ListFilter menuState = ScreenState.ListFilter.ONGOING;
  /**
   * sessionId holds the last status code handled by applyDispatchStatus. accessState stays
   * FIRST_ACCESS only until that code has been handled once. Writing "-1" as the sessionId makes
   * the next real code count as new.
   */
  private AccessSession dispatchStatus = new AccessSession();
  private ScreenState.AccessState dispatchAccess = ScreenState.AccessState.FIRST_ACCESS;
  private ArrayList<Vehicle> rideList;
  /**
   * Id of the ride being followed. It is null until it is read from the intent, from saved state
   * or from a ride update in showRide.
   */
  private String rideId = null;
  /**
   * Optional follow-up from the launching intent, acted on when the controller reports
   * onResultExpired with SUCCESS. "A" opens the rating screen once and is then cleared; "H" opens
   * the chat for the current ride.
   */
  private String screenType = null;
  /**
   * Set by bindDispatchService so that onDestroy calls unbindService only after bindService has
   * been called.
   */
  private boolean serviceBound = false;
  private final String tag = ActDispatch.class.getSimpleName();

  /**
   * Updates the unread-message badge. It posts to the UI thread, so callers on any thread can use
   * it, and it does nothing while controller is null, as it is after releaseResources.
   */
  private void refreshMessageBadge() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (controller != null) {
          // The count comes from controller.getDispatchStatus for the current ride, or is 0 when
          // there is no ride id. A count of 0 hides the number and shows the blue balloon; any
          // other count is shown over the gray balloon.
          int status = rideId != null ? controller.getDispatchStatus(rideId) : 0;
          if (status == 0) {
            messageCountText.setVisibility(View.GONE);
            messageButton.setImageResource(R.drawable.ic_balloon_blue);
          } else {
            messageCountText.setText(String.valueOf(status));
            messageCountText.setVisibility(View.VISIBLE);
            messageButton.setImageResource(R.drawable.ic_balloon_gray);
          }
        }
      }
    });
  }

  /**
   * Shown when a chat is asked for from a history menu while chat is switched off in the
   * configuration.
   */
  private void showNoMessageAlert() {
    dialog.showInfo(R.drawable.ic_alert, false, false);
    dialog.showResult(getString(R.string.lbl_msg_not_message), -1, 3000, null);
  }

  /**
   * Adds a titled marker whose icon comes from a drawable resource id. googleMap must already have
   * been set by onMapReady.
   */
  private Marker addMarker(LatLng position, String title, int bitmap) {
    Marker marker = googleMap.addMarker(new MarkerOptions()
      .position(position).title(title).icon(BitmapDescriptorFactory.fromResource(bitmap)));
    return marker;
  }

  /**
   * Places the user and taxi markers for one ride update. A target latitude of 0 means there is no
   * taxi position, and in that case any taxi marker is removed.
   */
  private void updateMapMarkers(final double currentLat, final double currentLng, final double targetLat, final double targetLng,
                                boolean animate) {
    // The user marker is placed once and later calls do not move it. resetScreen removes it, so
    // the next update places it again. When there is no taxi position, the camera then zooms to
    // the user at level 15.
    if (userMarker == null) {
      userMarker = addMarker(new LatLng(currentLat, currentLng), getString(R.string.lbl_you),
        R.drawable.marker_user_new);
      if (targetLat == 0) {
        animateCameraTo(new LatLng(currentLat, currentLng), 0);
      }
    }
    if (targetLat == 0) {
      if (taxiMarker != null) {
        taxiMarker.remove();
        taxiMarker = null;
      }
    } else {
      // Only the latitude is compared with the previous taxi position, so a move purely east or
      // west counts as no change and leaves the marker in place.
      if (animate && previousTaxi != null && previousTaxi.getPosition().latitude != targetLat) {
        boolean isNearby = true;
        if (taxiMarker != null) {
          taxiMarker.remove();
        }
        LatLng newPosition = new LatLng(targetLat, targetLng);
        taxiMarker = addMarker(previousTaxi.getPosition(), getString(R.string.lbl_cabe), R.drawable.marker_taxi_new);
        taxiItem.setMarker(taxiMarker);
        Location currentLocation = new Location("");
        currentLocation.setLatitude(currentLat);
        currentLocation.setLongitude(currentLng);
        if (previousTaxi != null) {
          Location previousLocation = new Location("");
          previousLocation.setLatitude(previousTaxi.getPosition().latitude);
          previousLocation.setLongitude(previousTaxi.getPosition().longitude);
          Location newLocation = new Location("");
          newLocation.setLatitude(newPosition.latitude);
          newLocation.setLongitude(newPosition.longitude);
          // isNearby is true when the user is closer to the old taxi position than to the new one.
          // Example: old 300 m away and new 500 m away gives true, so the camera fits the user and
          // the new position at once and is not refit when the slide ends. Old 500 m and new 300 m
          // gives false, so the camera refits after the 5000 ms slide.
          isNearby = currentLocation.distanceTo(previousLocation) < currentLocation.distanceTo(newLocation);
        } else {
          isNearby = false;
        }
        if (isNearby) {
          animateCameraTo(newPosition, 0);
        }
        animateMarker(taxiMarker, newPosition, false, 5000, isNearby);
      } else if (!animate && previousTaxi != null && previousTaxi.getPosition().latitude != targetLat) {
        return;
      } else if (previousTaxi == null || previousTaxi.getPosition().latitude != targetLat) {
        if (taxiMarker != null) {
          taxiMarker.remove();
        }
        taxiMarker = addMarker(new LatLng(targetLat, targetLng), getString(R.string.lbl_cabe),
          R.drawable.marker_taxi_new);
      } else if (taxiMarker == null) {
        taxiMarker = addMarker(new LatLng(targetLat, targetLng), getString(R.string.lbl_cabe), R.drawable.marker_taxi_new);
      }
    }
  }

  /**
   * Rebuilds a server-driven dialog from saved state. A field in CLOSING state dismisses the
   * current dialog. Any other editable field opens a new InfoDialog filled from the field, and
   * that dialog replaces the one created in restoreState. A null or non-editable field changes
   * nothing.
   */
  private void showServerDialog(FormField field) {
    if (field != null && field.getEditable()) {
      if (field.getState() == FormField.FieldState.CLOSING) {
        dialog.dismiss();
      } else {
        dialog = new InfoDialog(this, this);
        dialog.showInfo(field.getMaxLength(), field.getVisible(), field.getLocked());
        dialog.setState(field);
      }
    }
  }

  /**
   * Switches between the map view, the details view and neither. With changeState false the chosen
   * look is shown without overwriting detailsState, which is how the history tab hides both panels
   * and still keeps the remembered mode.
   */
  private void applyDetailsState(ScreenState.ViewMode state, boolean changeState) {
    if (changeState) {
      detailsState = state;
    }
    switch (state) {
      case MAP:
        detailsLayout.setVisibility(View.GONE);
        mapLayout.setVisibility(View.VISIBLE);
        break;
      case DETAILS:
        // Route and distance are requested only when the details panel opens from hidden and the
        // ride has taxi positions. The route runs from the user position in amount and limit to
        // the last entry of the cards list, and setupDistanceListener writes the reply into
        // txtDistance.
        if (ride.getCards() != null && detailsLayout.getVisibility() == View.GONE) {
          // Amount and limit use comma decimals, so "-23,5" and "-46,6" become the place text
          // "-23.5,-46.6".
          String placeId = ride.getAmount().replace(",", ".") + "," + ride.getLimit().replace(",", ".");

          routeCalculator.requestRoute(0, 0, placeId, ride.getCards().get(ride.getCards().size() - 1).getLatitude() +
            "," + ride.getCards().get(ride.getCards().size() - 1).getLongitude());
          detailsLayout.setVisibility(View.VISIBLE);
        } else {
          // When the ride has no taxi positions, a panel that opens from hidden shows "--" for the
          // distance.
          if (detailsLayout.getVisibility() == View.GONE) {
            TextView distanceLabel = (TextView) findViewById(R.id.txtDistance);
            distanceLabel.setText("--");
          }
          detailsLayout.setVisibility(View.VISIBLE);
        }
        mapLayout.setVisibility(View.GONE);
        break;
      case GONE:
        // This test runs after the possible overwrite above. With changeState true, detailsState
        // is already GONE here, so the details panel is hidden. With changeState false, a
        // remembered MAP mode on the ongoing tab shows the details panel in place of the map.
        if (detailsState == ScreenState.ViewMode.MAP && menuState == ScreenState.ListFilter.ONGOING) {
          detailsLayout.setVisibility(View.VISIBLE);
        } else {
          detailsLayout.setVisibility(View.GONE);
        }
        mapLayout.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Records the section in footState and shows at most one footer element: the action row, the
   * status line, the payment button or the rating button. Any other Section, including GONE, hides
   * all four.
   */
  private void applyFootState(ScreenState.Section state) {
    footState = state;
    switch (state) {
      case PAYPAL:
        actionLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        paymentButton.setVisibility(Button.VISIBLE);
        ratingButton.setVisibility(Button.GONE);
        break;
      case STATUS:
        actionLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        paymentButton.setVisibility(Button.GONE);
        ratingButton.setVisibility(Button.GONE);
        break;
      case RATING:
        actionLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        paymentButton.setVisibility(Button.GONE);
        ratingButton.setVisibility(Button.VISIBLE);
        break;
      case ACTION:
        actionLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.GONE);
        paymentButton.setVisibility(Button.GONE);
        ratingButton.setVisibility(Button.GONE);
        break;
      default:
        actionLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        paymentButton.setVisibility(Button.GONE);
        ratingButton.setVisibility(Button.GONE);
    }
  }

  /**
   * Does the same work as applyLayoutVisibility but also colors the tab buttons. In this class
   * only resetScreen calls it, always with MAPS, and the MAPS case also restarts the countdown
   * from the configured timeout and clears timerExpired.
   */
  private void applyLayoutState(ScreenState.Screen state) {
    layoutState = state;
    if (state == ScreenState.Screen.AWAITING_DISPATCH) {
      ongoingButton.setBackgroundResource(R.color.a_btn);
      historyButton.setBackgroundResource(R.color.gray_dark);
      footerLayout.setVisibility(View.VISIBLE);
      mapLayout.setVisibility(View.GONE);
      detailsLayout.setVisibility(View.GONE);
      historyLayout.setVisibility(View.GONE);
      awaitingLayout.setVisibility(View.VISIBLE);
      // Returning here skips the final line, so the awaiting panel set visible just above stays
      // shown.
      return;
    } else if (state == ScreenState.Screen.MAPS) {
      timerExpired = false;
      countTimer = App.getSettings().getConfig().getDispatchTimeout();
      ongoingButton.setBackgroundResource(R.color.a_btn);
      historyButton.setBackgroundResource(R.color.gray_dark);
      footerLayout.setVisibility(View.VISIBLE);
      if (detailsState == ScreenState.ViewMode.MAP) {
        mapLayout.setVisibility(View.VISIBLE);
      } else {
        if (menuState == ScreenState.ListFilter.ONGOING) {
          detailsLayout.setVisibility(View.VISIBLE);
        } else {
          detailsLayout.setVisibility(View.GONE);
        }
      }
      historyLayout.setVisibility(View.GONE);
    } else {
      ongoingButton.setBackgroundResource(R.color.gray_dark);
      historyButton.setBackgroundResource(R.color.a_btn);
      footerLayout.setVisibility(View.GONE);
      if (detailsState == ScreenState.ViewMode.MAP) {
        mapLayout.setVisibility(View.VISIBLE);
      } else {
        detailsLayout.setVisibility(View.GONE);
      }
      historyLayout.setVisibility(View.VISIBLE);
    }
    awaitingLayout.setVisibility(View.GONE);
  }

  /**
   * Colors the two tab buttons only, and NONE dims both of them. The layouts are left to the other
   * apply methods.
   */
  private void applyMenuState(ScreenState.ListFilter state) {
    menuState = state;
    switch (menuState) {
      case ONGOING:
        ongoingButton.setBackgroundResource(R.color.a_btn);
        historyButton.setBackgroundResource(R.color.gray_dark);
        break;
      case NONE:
        ongoingButton.setBackgroundResource(R.color.gray_dark);
        historyButton.setBackgroundResource(R.color.gray_dark);
        break;
      case HISTORY:
        ongoingButton.setBackgroundResource(R.color.gray_dark);
        historyButton.setBackgroundResource(R.color.a_btn);
        break;
    }
  }

  /**
   * Action-row buttons use INVISIBLE and keep their space; menu, payment, rating and radio use
   * GONE and collapse. Each view takes the flag set in the same place in applyDispatchStatus.
   */
  private void applyStatusView(ScreenState statusState) {
    // Each flag drives one view: mapVisible drives tripuladoButton, detailsVisible drives
    // cancelButton, statusVisible drives statusText, ratingVisible drives lytBtnMenu,
    // cancelEnabled drives paymentButton, scheduled drives ratingButton and readOnly drives
    // radioButton.
    if (statusState.getMapVisible()) {
      tripuladoButton.setVisibility(Button.VISIBLE);
    } else {
      tripuladoButton.setVisibility(Button.INVISIBLE);
    }
    if (statusState.getDetailsVisible()) {
      cancelButton.setVisibility(Button.VISIBLE);
    } else {
      cancelButton.setVisibility(Button.INVISIBLE);
    }
    if (statusState.getStatusVisible()) {
      statusText.setVisibility(TextView.VISIBLE);
    } else {
      statusText.setVisibility(TextView.INVISIBLE);
    }
    if (statusState.getRatingVisible()) {
      findViewById(R.id.lytBtnMenu).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.lytBtnMenu).setVisibility(View.GONE);
    }
    if (statusState.getCancelEnabled()) {
      paymentButton.setVisibility(Button.VISIBLE);
    } else {
      paymentButton.setVisibility(Button.GONE);
    }
    if (statusState.getScheduled()) {
      ratingButton.setVisibility(Button.VISIBLE);
    } else {
      ratingButton.setVisibility(Button.GONE);
    }
    if (statusState.getReadOnly()) {
      radioButton.setVisibility(Button.VISIBLE);
    } else {
      radioButton.setVisibility(Button.GONE);
    }
    // Most status codes leave the message empty, so statusText is cleared for them.
    statusText.setText(statusState.getMessage());
  }

  /**
   * Applies the layout-level parts of a ScreenState: the screen, the view mode and the footer
   * section. The button flags are set separately by applyStatusView, so callers run both methods.
   */
  private void applyStatus(ScreenState statusState, boolean changeState) {
    applyLayoutVisibility(statusState.getScreen());
    applyDetailsState(statusState.getViewMode(), changeState);
    applyFootState(statusState.getSection());
  }

  /**
   * Switches the screen to follow another ride. The panels go to loading, the ride id is stored in
   * the field and in the "SerDisp" preference file under "corridaId", and SerDispatch is started
   * again. Setting the sessionId to "-1" makes the next reported status count as a first access,
   * so the view mode and the one-time actions in applyDispatchStatus apply again.
   */
  private void startRideMonitor(Vehicle item) {
    if (monitorThread != null) {
      monitorThread.interrupt();
    }
    applyDetailsState(ScreenState.ViewMode.GONE, true);
    applyLayoutVisibility(ScreenState.Screen.LOADING);
    applyDispatchState(DispatchState.LOADING);
    SharedPreferences.Editor prefs = getSharedPreferences("SerDisp",
      ActDispatch.MODE_PRIVATE).edit();
    prefs.putString("corridaId", item.getTitle());
    // commit writes synchronously, so the new ride id is stored before startService runs.
    prefs.commit();
    rideId = item.getTitle();
    Intent intent = new Intent(this, SerDispatch.class);
    applyMenuState(ScreenState.ListFilter.ONGOING);
    dispatchStatus.setSessionId("-1");
    dispatchStatus.setAccessState(ScreenState.AccessState.NONE);
    startService(intent);
  }

  /**
   * Opens ActRating for one ride with request code 10, and onActivityResult refreshes the ride
   * when that screen returns RESULT_OK. The mode is 0 from history and notifications, and 1 from
   * the rating button and from the dialog offered after a cancel.
   */
  private void openRatingScreen(Vehicle item, int type) {
    if (monitorThread != null) {
      monitorThread.interrupt();
    }
    Intent intent = new Intent(this, ActRating.class);
    intent.putExtra("his", item);
    intent.putExtra("mode", type);
    startActivityForResult(intent, 10);
  }

  /**
   * Request code 12. When the payment screen returns RESULT_OK, onActivityResult resets the screen
   * to loading and restarts SerDispatch.
   */
  private void openPaymentScreen(Customer item) {
    Intent intent = new Intent(this, ActPayment.class);
    intent.putExtra("ride", item);
    startActivityForResult(intent, 12);
  }

  /**
   * Fills the details panel and the markers from one Customer, then rebuilds the ScreenState from
   * its label. All of it runs on the UI thread, so service updates can call it from any thread.
   */
  private void showRide(final Customer customer, final boolean animate) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        rideId = customer.getCode();
        vehicleText.setText(customer.getDocument());
        plateText.setText(customer.getAddress());
        forecastText.setText(customer.getExtra2());
        // A null photo shows the default drawable. Otherwise the photo bytes are decoded into a
        // bitmap.
        if (customer.getPhoto() == null) {
          photoImage.setImageResource(R.drawable.ic_fotocooperado_medium);
        } else {
          Bitmap bitmap = TaxionUtils.bytesToBitmap(customer.getPhoto());
          photoImage.setImageBitmap(bitmap);
        }
        osText.setText(customer.getNickname());
        driverText.setText(customer.getEmail());
        String streetPhone = TaxionUtils.formatPhone(customer.getStreet());
        driverPhoneText.setText(streetPhone);
        cooperativeText.setText(customer.getGender());
        String cooperativePhone = TaxionUtils.formatPhone(customer.getPhone());
        cooperativePhoneText.setText(cooperativePhone);
        originText.setText(customer.getRg() + ", " + customer.getCpf() + " - " + customer.getNumber());
        destinationText.setText(customer.getConfig().getTitle());
        valueText.setText(customer.getCardNumber());
        brandText.setText(customer.getCardHolder().toString());
        modelText.setText(customer.getCardExpiry().toString());
        // An empty security-code text, or the text "-1,0", shows the null label instead of a
        // value.
        if (customer.getCardSecurityCode().toString().equals("") || customer.getCardSecurityCode().toString().equals("-1,0")) {
          ratingText.setText(getString(R.string.lbl_null));
        } else {
          ratingText.setText(customer.getCardSecurityCode().toString());
        }
        // City "S" is the same case that applyDispatchStatus shows with the SCHEDULED panel. Its
        // date is read from value as "dd/MM/yyyy HH:mm:ss" and shown as "HH:mm" and "dd/MM/yyyy".
        // A value that fails to parse leaves the previous texts in place.
        if (customer.getCity() != null && customer.getCity().equals("S")) {
          try {
            Date dateScheduled = TaxionUtils.parseDate(customer.getValue(), "dd/MM/yyyy HH:mm:ss");
            scheduledTime.setText(TaxionUtils.formatDate(dateScheduled, "HH:mm"));
            scheduledDate.setText(TaxionUtils.formatDate(dateScheduled, "dd/MM/yyyy"));
          } catch (Exception e) {
          }
        }
        // The user position comes from amount and limit with comma decimals. A taxi position,
        // taken from the first cards entry, is passed only when the label is "T"; otherwise 0,0 is
        // passed, so updateMapMarkers removes the taxi marker.
        if (customer.getCards() != null) {
          if (!customer.getLabel().equals("T")) {
            updateMapMarkers(Double.parseDouble(customer.getAmount().toString().replaceAll(",", ".")),
              Double.parseDouble(customer.getLimit().replaceAll(",", ".")), 0.0d, 0.0d, animate);
          } else {
            updateMapMarkers(Double.parseDouble(customer.getAmount().toString().replaceAll(",", ".")),
              Double.parseDouble(customer.getLimit().replaceAll(",", ".")),
              customer.getCards().get(0).getLatitude(), customer.getCards().get(0).getLongitude(), animate);
          }
        } else {
          updateMapMarkers(Double.parseDouble(customer.getAmount().toString().replaceAll(",", ".")),
            Double.parseDouble(customer.getLimit().replaceAll(",", ".")), 0.0d, 0.0d, animate);
        }

        refreshMessageBadge();
        applyDispatchStatus(customer.getLabel());
        // The rebuilt state is applied only on the ongoing tab. An update that arrives while
        // history is open changes screenState but leaves the layouts alone until the ongoing tab
        // is tapped.
        if (screenState != null && menuState == ScreenState.ListFilter.ONGOING) {
          applyStatus(screenState, true);
          applyStatusView(screenState);
        }
      }
    });
  }

  /**
   * Replaces the static listener that applyDispatchStatus notifies.
   */
  public static void setListener(DispatchListener value) {
    listener = value;
  }

  /**
   * Shows the waiting panel in one of its three looks, and on the ongoing tab first makes that
   * panel visible. The animations start inside posted Runnables so that the ImageView backgrounds
   * are attached to the window before start is called.
   */
  private void applyDispatchState(DispatchState screenState) {
    if (menuState == ScreenState.ListFilter.ONGOING) {
      applyLayoutVisibility(ScreenState.Screen.AWAITING_DISPATCH);
    }
    switch (screenState) {
      case LOADING:
        infoDispatchText.setText(getString(R.string.lbl_loading));
        timerText.setText(getString(R.string.lbl_pause));
        loadingIcon.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.GONE);
        scheduledIcon.setVisibility(View.GONE);
        scheduledTime.setVisibility(View.GONE);
        scheduledDate.setVisibility(View.GONE);
        loadingIcon.post(new Runnable() {
          @Override
          public void run() {
            if (statusAnimation != null) {
              statusAnimation.stop();
              statusAnimation = null;
            }

            if (loadingAnimation != null) {
              loadingAnimation.stop();
              loadingAnimation = null;
            }

            // These casts rely on bindViews having set the AnimationDrawable backgrounds.
            loadingAnimation = (AnimationDrawable) loadingIcon.getBackground();
            loadingAnimation.start();
          }
        });
        break;
      case DISPATCH:
        // An expired timer shows msg_dispatch_8. Otherwise a code_business string equal to "GP"
        // picks msg_dispatch_21, and any other value picks msg_dispatch_2.
        infoDispatchText.setText(getString(timerExpired ? R.string.msg_dispatch_8 : getString(R.string.code_business).equals("GP") ? R.string.msg_dispatch_21 : R.string.msg_dispatch_2));
        timerText.setText(getString(R.string.lbl_pause));
        loadingIcon.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.VISIBLE);
        scheduledIcon.setVisibility(View.GONE);
        scheduledTime.setVisibility(View.GONE);
        scheduledDate.setVisibility(View.GONE);
        statusIcon.post(new Runnable() {
          @Override
          public void run() {
            if (loadingAnimation != null) {
              loadingAnimation.stop();
              loadingAnimation = null;
            }

            if (statusAnimation != null) {
              statusAnimation.stop();
              statusAnimation = null;
            }

            loadingAnimation = (AnimationDrawable) loadingIcon.getBackground();
            loadingAnimation.start();

            statusAnimation = (AnimationDrawable) statusIcon.getBackground();
            statusAnimation.start();
          }
        });
        // The previous timer is cancelled so that only one countdown ticks. countTimer itself is
        // not reset, so a repeated DISPATCH continues from the current count.
        if (countdownTimer != null) {
          countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // Countdown trace with a timeout of 30: the first tick, at 0 ms, shows 30 and leaves 29.
        // Ticks every 1000 ms count down until 0 is shown and -1 is left. The next tick sets
        // timerExpired, shows 30 again, leaves 29 and switches to the expired message, so the
        // count repeats until the timer is cancelled. Each tick is posted to timerText, so
        // countTimer changes only on the UI thread.
        countdownTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            timerText.post(new Runnable() {
              @Override
              public void run() {
                if (countTimer >= 0) {
                  timerText.setText(String.valueOf(countTimer));
                  countTimer--;
                } else if (countTimer == -1) {
                  timerExpired = true;
                  countTimer = App.getSettings().getConfig().getDispatchTimeout();
                  timerText.setText(String.valueOf(countTimer));
                  countTimer--;
                  infoDispatchText.setText(getString(R.string.msg_dispatch_8));
                }
              }
            });
          }
        }, 0, 1000);
        break;
      case SCHEDULED:
        infoDispatchText.setText(getString(R.string.msg_dispatch_7));
        timerText.setText(getString(R.string.lbl_pause));
        loadingIcon.setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.GONE);
        scheduledIcon.setVisibility(View.VISIBLE);
        scheduledTime.setVisibility(View.VISIBLE);
        scheduledDate.setVisibility(View.VISIBLE);
        // For a scheduled ride the countdown and both animations are stopped, and the loading icon
        // is hidden.
        if (countdownTimer != null) {
          countdownTimer.cancel();
        }
        if (statusAnimation != null) {
          statusAnimation.stop();
          statusAnimation = null;
        }
        if (loadingAnimation != null) {
          loadingAnimation.stop();
          loadingAnimation = null;
        }
        break;
    }
  }

  /**
   * Offers to open the ride point in a maps app. The position travels with the type 10 option and
   * comes back as the value that setupDialogListener turns into a geo URI.
   */
  private void askOpenMaps(final LatLng originPosition) {
    dialog.showInfo(R.drawable.ic_notice, false, false);
    dialog.setInfoMessage(getString(R.string.msg_dispatch_11));
    dialog.showMessageWith(10, getString(R.string.lbl_no), null);
    dialog.showAltMessageWith(10, getString(R.string.lbl_yes), originPosition);
  }

  /**
   * Sends the tripulado request for the ride code chosen in the type 9 dialog. It runs on the UI
   * thread, and any exception is dropped.
   */
  private void sendDispatchMessage(final String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          controller.setDispatchTripulado(0, message, true);
        } catch (Exception e) {
        }
      }
    });
  }

  /**
   * Sends a cancel request through setCancelDispatch. The index is 0 from the type 4 dialog and
   * the chosen tier rank from the type 3 dialog.
   */
  private void sendStatusCode(final String code, final int index) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          controller.setCancelDispatch(0, code, index, true);
        } catch (Exception e) {
        }
      }
    });
  }

  /**
   * Loads the ride details, marks the badge as read at once, and opens ActMessage with request
   * code 11, a code that onActivityResult does not handle.
   */
  private void openChat(String rideId, String signature, byte[] photo) {
    controller.loadDispatchDetails(rideId);
    messageCountText.setVisibility(TextView.GONE);
    messageButton.setImageResource(R.drawable.ic_balloon_blue);
    Intent intent = new Intent(this, ActMessage.class);
    intent.putExtra("corridaId", rideId);
    intent.putExtra("status", signature);
    intent.putExtra("photo", photo);
    startActivityForResult(intent, 11);
  }

  /**
   * Shows a message from the service 500 ms later. The Handler is created inside the UI-thread
   * Runnable, so it is bound to the main looper.
   */
  private void showDelayedMessage(final String message, final boolean canClose) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            dialog.showInfo(R.drawable.ic_info, false, false);
            dialog.showResult(message, 10, 3000, canClose);
          }
        }, 500);
      }
    });
  }

  /**
   * Replaces the history list and its adapter, then attaches it to the ListView. The item listener
   * is registered through the class method HistoryAdapter.addListener: a selected item opens the
   * rating screen, and a removed item opens the type 0 menu.
   */
  private void setHistory(ArrayList<Vehicle> vehiclesTemp) {
    rideList = vehiclesTemp;
    historyAdapter = new HistoryAdapter(getApplicationContext(), rideList);
    HistoryAdapter.addListener(new ItemListener() {
      @Override
      public void onItemSelected(Vehicle item) {
        openRatingScreen(item, 0);
      }

      @Override
      public void onItemRemoved(Vehicle item) {
        showHistoryMenu(item, 0);
      }
    });
    historyList.setAdapter(historyAdapter);
  }

  /**
   * Handles refresh broadcasts from ActMain, each of which carries a ride id in "value".
   * REFRESH_RIDE also shows "value2" as info when it is present. REFRESH_RATING and REFRESH_CHAT
   * look the ride up in rideList. Any exception inside the switch ends the handling without a
   * message.
   */
  private void handleRefreshIntent(Intent intent) {
    ActMain.NotificationType type = (ActMain.NotificationType) intent.getExtras().getSerializable("type");
    try {
      switch (type) {
        case REFRESH_RIDE:
          Vehicle ride = new Vehicle();
          ride.setTitle(intent.getExtras().getString("value"));
          startRideMonitor(ride);
          if (intent.getExtras().getString("value2") != null) {
            showInfo(intent.getExtras().getString("value2"));
          }
          break;
        case REFRESH_OS_FINISHED:
          Vehicle ride2 = new Vehicle();
          ride2.setTitle(intent.getExtras().getString("value"));
          startRideMonitor(ride2);
          break;
        case REFRESH_RATING:
          Vehicle vehicle = findRideById(intent.getExtras().getString("value"));
          startRideMonitor(vehicle);
          openRatingScreen(vehicle, 0);
          break;
        case REFRESH_CHAT:
          Vehicle item = findRideById(intent.getExtras().getString("value"));
          startRideMonitor(item);
          Customer dispatchDetails = controller.loadRide(item.getTitle());
          openChat(item.getTitle(), dispatchDetails == null ? "" : dispatchDetails.getLabel(), dispatchDetails == null ?
            null : dispatchDetails.getPhoto());
          break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Sets up the dialog, the map client and the route service, then takes one of two paths. A fresh
   * start creates the controller, reads the intent, stores the token and ride id for SerDispatch,
   * and starts, binds and polls. A rebuilt instance instead reads every field from the Bundle
   * written by onSaveInstanceState.
   */
  private void restoreState(Bundle state) {
    restored = state != null;
    dialog = new InfoDialog(this, this);
    setupGoogleApi();
    routeCalculator = new RouteService();
    setupDistanceListener();
    try {
      if (state == null) {
        controller = new TaxiRequestManager(this);
        readIntentExtras();
        SharedPreferences.Editor prefs = getSharedPreferences("SerDisp",
          ActDispatch.MODE_PRIVATE).edit();
        // The token and ride id are written to the "SerDisp" preference file before SerDispatch is
        // started.
        if (App.getSettings().getLog().getHeader() != null) {
          prefs.putString("token", App.getSettings().getLog().getHeader());
        }
        prefs.putString("corridaId", rideId);
        prefs.commit();
        Intent intent = new Intent(this, SerDispatch.class);
        applyDispatchState(DispatchState.LOADING);
        startService(intent);
        bindDispatchService(intent);
        loadRideList();
        requestRideRefresh();
      } else {
        // Each key here must match a key written in onSaveInstanceState.
        App.setSettings((Session) state.getSerializable("appStatus"));
        showServerDialog((FormField) state.getSerializable("dialogMain"));
        controller = (TaxiRequestManager) state.getSerializable("ctrDisp");
        controller.attach(this, this, (FormField) state.getSerializable("dialog"));
        // "addressConfig" holds text such as "-23.5|-46.6". The bar is escaped in the split
        // because split takes a regular expression.
        String[] location = state.getString("addressConfig").split("\\|");
        configLocation = new LatLng(Double.parseDouble(location[0]), Double.parseDouble(location[1]));
        ride = (Customer) state.getSerializable("ride");
        rideId = state.getString("corridaId");
        screenType = state.getString("typeScreen");
        timerExpired = state.getBoolean("countTimerLoop");
        dispatchAccess = (ScreenState.AccessState) state.getSerializable("statusDispatch");
        cancelMonitor = state.getBoolean("cancelMonitor");
        countTimer = state.getInt("countTimer") - 1;
        setHistory((ArrayList<Vehicle>) state.getSerializable("hisTemp"));
        applyDetailsState((ScreenState.ViewMode) state.getSerializable("typeDetails"), true);
        applyLayoutVisibility((ScreenState.Screen) state.getSerializable("typeLayout"));
        applyMenuState((ScreenState.ListFilter) state.getSerializable("typeMenu"));
        screenState = (ScreenState) state.getSerializable("statusDisp");
        if (screenState != null) {
          applyStatusView(screenState);
        }
        // In a rebuilt instance no binder has arrived yet, so dispatchService is still null and
        // the last branch runs: the panels reset, and SerDispatch is started and bound again.
        if (dispatchService != null && dispatchService.isRunning() && menuState == ScreenState.ListFilter.ONGOING) {
          applyFootState((ScreenState.Section) state.getSerializable("typeFoot"));
          applyDispatchState(DispatchState.LOADING);
        } else {
          if (ride != null && dispatchService != null) {
            showRide(ride, false);
            applyDetailsState((ScreenState.ViewMode) state.getSerializable("typeDetails"), true);
            applyLayoutVisibility((ScreenState.Screen) state.getSerializable("typeLayout"));
            applyFootState((ScreenState.Section) state.getSerializable("typeFoot"));
          } else {
            Intent intent = new Intent(this, SerDispatch.class);
            applyDetailsState(ScreenState.ViewMode.GONE, false);
            applyFootState(ScreenState.Section.GONE);
            if (menuState == ScreenState.ListFilter.ONGOING) {
              applyDispatchState(DispatchState.LOADING);
            }
            startService(intent);
            bindDispatchService(intent);
          }
        }
      }
      // This also resets countTimer to the configured timeout, replacing any value restored above.
      applyUserFeatures();
    } catch (Exception e) {
      // Any failure during setup is logged under "ActMain", and the screen stays as far as it was
      // built.
      Log.e("ActMain", "restoreActivity: " + e.getMessage());
    }
  }

  /**
   * Records the Screen value and shows its panels. The chat label and message area are shown only
   * for MAPS and only when chat is enabled. Other screens make them INVISIBLE, which keeps their
   * space in the header.
   */
  private void applyLayoutVisibility(ScreenState.Screen screen) {
    layoutState = screen;
    switch (layoutState) {
      case MAPS:
        footerLayout.setVisibility(View.VISIBLE);
        // For MAPS, MAP mode shows the map and any other mode shows the details panel. The panel
        // not chosen is not hidden here.
        if (detailsState == ScreenState.ViewMode.MAP) {
          mapLayout.setVisibility(View.VISIBLE);
        } else {
          detailsLayout.setVisibility(View.VISIBLE);
        }
        historyLayout.setVisibility(View.GONE);
        awaitingLayout.setVisibility(View.GONE);
        if (App.getSettings().getConfig().isChatEnabled()) {
          findViewById(R.id.lblChat).setVisibility(View.VISIBLE);
          findViewById(R.id.lytMessage).setVisibility(View.VISIBLE);
        }
        break;
      case HISTORY:
        footerLayout.setVisibility(View.GONE);
        mapLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        awaitingLayout.setVisibility(View.GONE);
        if (App.getSettings().getConfig().isChatEnabled()) {
          findViewById(R.id.lblChat).setVisibility(View.INVISIBLE);
          findViewById(R.id.lytMessage).setVisibility(View.INVISIBLE);
        }
        break;
      case AWAITING_DISPATCH:
      case LOADING:
        footerLayout.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.GONE);
        awaitingLayout.setVisibility(View.VISIBLE);
        if (App.getSettings().getConfig().isChatEnabled()) {
          findViewById(R.id.lblChat).setVisibility(View.INVISIBLE);
          findViewById(R.id.lytMessage).setVisibility(View.INVISIBLE);
        }
        break;
      case SCHEDULED:
        footerLayout.setVisibility(View.VISIBLE);
        mapLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.GONE);
        awaitingLayout.setVisibility(View.VISIBLE);
        if (App.getSettings().getConfig().isChatEnabled()) {
          findViewById(R.id.lblChat).setVisibility(View.INVISIBLE);
          findViewById(R.id.lytMessage).setVisibility(View.INVISIBLE);
        }
        break;
    }
  }

  /**
   * Returns a history ride to the caller as an Address under "address", with RESULT_OK. The
   * Vehicle fields hold what loadRideList copied from the Customer. email and zipCode carry
   * latitude and longitude with comma decimals, so "-23,5" parses as -23.5. Unlike finishScreen,
   * this path does not stop SerDispatch.
   */
  private void finishWithRide(Vehicle vehicle) {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    Address address = new Address();
    address.setStreet(vehicle.getModel());
    address.setHouseNumber(vehicle.getColor());
    address.setAddressExtra(vehicle.getBrand());
    address.setDistrict(vehicle.getYear());
    address.setCity(vehicle.getChassis());
    address.setState(vehicle.getRenavam());
    address.setComplement(vehicle.getCpf());
    address.setExtraData(new Labels(vehicle.getFullName()));
    address.setComment(vehicle.getComment());
    address.setPlaceId(vehicle.getNeighborhood());
    address.setLatitude(Double.valueOf(Double.parseDouble(vehicle.getEmail().replaceAll(",", "."))));
    address.setLongitude(Double.valueOf(Double.parseDouble(vehicle.getZipCode().replaceAll(",", "."))));
    bundle.putSerializable("address", address);
    intent.putExtras(bundle);
    setResult(RESULT_OK, intent);
    releaseResources();
    finish();
    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
  }

  /**
   * Shows a menu for one ride. typeMenu 0 uses menu_History, 1 uses menu_History_1, and any other
   * value uses menu_History_2. Each click switch below must follow the item order of its array.
   */
  private void showHistoryMenu(final Vehicle ride, final int typeMenu) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    ListAdapter adapter = typeMenu == 0 ? new RideMenuAdapter(this,
      AppContextHolder.getContext().getResources().getStringArray(R.array.menu_History)) :
      (typeMenu == 1 ? new RideMenuAdapter(this,
        AppContextHolder.getContext().getResources().getStringArray(R.array.menu_History_1)) :
        new RideMenuAdapter(this,
          AppContextHolder.getContext().getResources().getStringArray(R.array.menu_History_2)));
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (typeMenu == 0) {
          switch (which) {
            case 0:
              openRatingScreen(ride, 0);
              break;
            case 1:
              sendDispatchAlert(ride.getTitle());
              break;
            case 2:
              // Restarts monitoring on the chosen ride, clearing the screen and cancelMonitor
              // first.
              resetScreen();
              cancelMonitor = false;
              startRideMonitor(ride);
              break;
            case 3:
              finishWithRide(ride);
              break;
            case 4:
              if (App.getSettings().getConfig().isChatEnabled()) {
                openChat(ride.getTitle(), ride.getSignature(), ride.getPhoto());
              } else {
                showNoMessageAlert();
              }
              break;
          }
        } else if (typeMenu == 1) {
          switch (which) {
            case 0:
              finishWithRide(ride);
              break;
            case 1:
              openChat(ride.getTitle(), ride.getSignature(), ride.getPhoto());
              break;
          }
        } else {
          switch (which) {
            case 0:
              openRatingScreen(ride, 0);
              break;
            case 1:
              // Sends the remove request, then follows the first ride in the in-memory list. If
              // that list is empty, the screen closes with RESULT_CANCELED instead.
              sendDispatchAlert(ride.getTitle());
              if (rideList.size() > 0) {
                resetScreen();
                cancelMonitor = false;
                startRideMonitor(rideList.get(0));
              } else {
                finishScreen(1);
              }
              break;
            case 2:
              finishWithRide(ride);
              break;
            case 3:
              if (App.getSettings().getConfig().isChatEnabled()) {
                openChat(ride.getTitle(), ride.getSignature(), ride.getPhoto());
              } else {
                showNoMessageAlert();
              }
              break;
          }
        }
      }
    });
    AlertDialog dialog2 = builder.create();
    dialog2.show();
  }

  /**
   * Calls continueDispatch for the ride id carried by the type 4 dialog. It runs on the UI thread,
   * and any exception is dropped.
   */
  private void sendDispatchNotice(final String rideId) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          controller.continueDispatch(0, rideId, true);
        } catch (Exception e) {
        }
      }
    });
  }

  /**
   * A yes/no dialog used by the phone taps. Type 5 dials the driver phone and type 2 the
   * cooperative phone, both handled in onCancel.
   */
  private void showYesNoDialog(final String message, final int type) {
    dialog.showInfo(R.drawable.ic_notice, false, true);
    dialog.setInfoMessage(message);
    dialog.showMessage(type, getString(R.string.lbl_yes));
    dialog.showAltMessage(type, getString(R.string.lbl_no));
  }

  /**
   * Lists the radio options that come from onResultList. The id of the chosen option goes to
   * setRadio for the current ride.
   */
  private void showRideChoice(final ArrayList<Option> options) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final RadioOptionAdapter adapter = new RadioOptionAdapter(this, options);
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Option option = (Option) adapter.getItem(which);
        sendRideCode(option.getId());
      }
    });
    currentDialog = builder.create();
    currentDialog.show();
  }

  /**
   * Calls setRemoveDispatch for the given ride. Any exception is dropped.
   */
  private void sendDispatchAlert(final String rideId) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          controller.setRemoveDispatch(0, rideId, true);
        } catch (Exception e) {
        }
      }
    });
  }

  /**
   * Lists the configured cancellation reasons. Picking one asks for confirmation and carries that
   * reason's rank as the tier.
   */
  private void showOptionList(final ArrayList<Tier> tierList) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final PaymentAdapter adapter = new PaymentAdapter(this, tierList);
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Tier tier = (Tier) adapter.getItem(which);
        showConfirmAssign(tier.getRank());
      }
    });
    currentDialog = builder.create();
    currentDialog.show();
  }

  /**
   * Sends the chosen radio option code for the current ride id through setRadio.
   */
  private void sendRideCode(final int code) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          controller.setRadio(0, rideId, code, true);
        } catch (Exception e) {
        }
      }
    });
  }

  /**
   * Both options carry "rideId|0", so each handler can split off the ride id and the index 0.
   */
  private void showConfirmDispatch(final String message) {
    dialog.showWithKind(false, 10);
    dialog.setInfoMessage(getString(R.string.msg_dispatch_4));
    dialog.showMessageWith(4, getString(R.string.lbl_yes), message + "|0");
    dialog.showAltMessageWith(4, getString(R.string.lbl_no), message + "|0");
  }

  private void showConfirmAssign(int tierNumber) {
    dialog.showInfo(R.drawable.ic_notice, false, true);
    dialog.setInfoMessage(getString(R.string.msg_dispatch_5));
    // The tier number is the dialog value, and onCancel case 3 sends it as the cancel index. It is
    // 0 when no cancellation reasons are configured.
    dialog.showMessageWith(3, getString(R.string.lbl_yes), tierNumber);
    dialog.showAltMessage(3, getString(R.string.lbl_no));
  }

  private void showConfirmRide(final String rideId) {
    dialog.showInfo(R.drawable.ic_notice, false, true);
    dialog.setInfoMessage(getString(R.string.msg_dispatch_10));
    dialog.showMessage(9, getString(R.string.lbl_no));
    // The ride code is carried as the value, and onSuccess case 9 passes it to
    // sendDispatchMessage.
    dialog.showAltMessageWith(9, getString(R.string.lbl_yes), rideId);
  }

  /**
   * Status 0 gives RESULT_OK and any other status gives RESULT_CANCELED. This path also stops
   * SerDispatch, which finishWithRide leaves running.
   */
  private void finishScreen(int status) {
    setResult(status == 0 ? RESULT_OK : RESULT_CANCELED);
    releaseResources();
    stopService(new Intent(this, SerDispatch.class));
    finish();
    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
  }

  private void showInfo(final String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dialog.showInfo(R.drawable.ic_info, false, true);
        dialog.setInfoMessage(message);
        // Type -1 matches no case in the dialog listener, so the OK option only closes the dialog
        // through the default branches.
        dialog.showAltMessageWith(-1, getString(R.string.lbl_ok), null);
      }
    });
  }

  /**
   * Strips parentheses, dashes and spaces, so "(11) 5555-1234" becomes "1155551234". ACTION_CALL
   * starts the call directly and needs the CALL_PHONE permission.
   */
  private void dialPhone(String phoneNumber) {
    String formattedNumber = phoneNumber.replaceAll("\\(", "").replaceAll("\\)", "")
      .replaceAll("-", "").replaceAll(" ", "");
    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + formattedNumber)));
  }

  /**
   * Linear search of rideList by title. It returns null when no ride matches, and rideList must
   * already have been set by setHistory.
   */
  private Vehicle findRideById(String rideId) {
    for (Vehicle vehicle : rideList) {
      if (vehicle.getTitle().equals(rideId)) {
        return vehicle;
      }
    }
    return null;
  }

  // Builds the screen configuration for the given ride status code
  private void applyDispatchStatus(String status) {
    ScreenState state = new ScreenState();
    // The first call after startRideMonitor compares, for example, "T" with "-1", finds them
    // different and marks a first access.
    if (!status.equals(dispatchStatus.getSessionId())) {
      dispatchStatus.setAccessState(ScreenState.AccessState.FIRST_ACCESS);
    }
    // A dialog whose getDelay returns 10 is closed on any status except "N". "N" is the only code
    // that opens the dispatch confirmation.
    if (dialog != null && dialog.getDelay() == 10 && dialog.isShowing() && !status.equals("N")) {
      dialog.dismiss();
    }
    String message;
    // The nested tests pick one branch per code. "", "A" and "B" share the waiting branch, "S"
    // runs the dispatch countdown, and "T" shows the map with the tripulado button. "P", "N", "Q",
    // "C", "Z", "ZP", "ZR", "ZA" and any other code each build their own state below.
    if (!status.equals("") && !status.equals("A") && !status.equals("B")) {
      if (!status.equals("S")) {
        if (!status.equals("T")) {
          if (status.equals("P")) {
            state.setScreen(ScreenState.Screen.MAPS);
            // The map is forced only on first access. Later updates with the same code keep
            // whatever view the user chose.
            state.setViewMode(dispatchStatus.getAccessState() == ScreenState.AccessState.FIRST_ACCESS ? ScreenState.ViewMode.MAP : detailsState);
            state.setSection(ScreenState.Section.STATUS);
            state.setMapVisible(false);
            state.setDetailsVisible(false);
            state.setStatusVisible(true);
            state.setRatingVisible(false);
            state.setCancelEnabled(false);
            // For "P" the flags turn on the status line, the rating button through scheduled and
            // the radio button through readOnly. statusText shows lbl_tripulado, which is the text
            // that statusText's click handler checks before it offers navigation.
            state.setScheduled(true);
            message = getString(R.string.lbl_tripulado);
            state.setMessage(message);
            state.setReadOnly(true);
            dispatchStatus.setSessionId(status);
            dispatchStatus.setAccessState(ScreenState.AccessState.NONE);
            screenState = state;
            return;
          }
          if (!status.equals("Q") && !status.equals("C")) {
            // "N" keeps the current panels and, on first access only, asks for dispatch
            // confirmation on the current ride. No flags are set, so applyStatusView uses the
            // defaults of a new ScreenState.
            if (status.equals("N")) {
              state.setScreen(layoutState);
              state.setViewMode(detailsState);
              state.setSection(footState);
              if (dispatchStatus.getAccessState() == ScreenState.AccessState.FIRST_ACCESS) {
                showConfirmDispatch(rideId);
              }
              dispatchStatus.setSessionId(status);
              dispatchStatus.setAccessState(ScreenState.AccessState.NONE);
              screenState = state;
              return;
            }
            String text;
            if (!status.equals("Z")) {
              if (status.equals("ZP")) {
                state.setScreen(ScreenState.Screen.MAPS);
                if (dispatchStatus.getAccessState() == ScreenState.AccessState.FIRST_ACCESS) {
                  state.setViewMode(ScreenState.ViewMode.MAP);
                  // The payment screen opens once, on the first "ZP" update. Later "ZP" updates
                  // only keep the payment button shown.
                  openPaymentScreen(ride);
                } else {
                  state.setViewMode(detailsState);
                }
                state.setSection(ScreenState.Section.PAYPAL);
                state.setMapVisible(false);
                state.setDetailsVisible(false);
                state.setStatusVisible(false);
                state.setRatingVisible(false);
                state.setCancelEnabled(true);
                state.setScheduled(false);
                text = "";
              } else if (status.equals("ZR")) {
                state.setScreen(ScreenState.Screen.MAPS);
                state.setViewMode(dispatchStatus.getAccessState() == ScreenState.AccessState.FIRST_ACCESS ? ScreenState.ViewMode.MAP : detailsState);
                state.setSection(ScreenState.Section.STATUS);
                state.setMapVisible(false);
                state.setDetailsVisible(false);
                state.setStatusVisible(true);
                state.setRatingVisible(false);
                state.setCancelEnabled(false);
                state.setScheduled(false);
                text = getString(R.string.lbl_awaiting_review);
              } else {
                if (status.equals("ZA")) {
                  state.setScreen(ScreenState.Screen.MAPS);
                  if (dispatchStatus.getAccessState() == ScreenState.AccessState.FIRST_ACCESS) {
                    state.setViewMode(ScreenState.ViewMode.MAP);
                    // On the first "ZA" update the static listener, when one is set, is told with
                    // event 0.
                    if (listener != null) {
                      listener.onEvent(0);
                    }
                  } else {
                    state.setViewMode(detailsState);
                  }
                  state.setSection(ScreenState.Section.RATING);
                  state.setMapVisible(false);
                  state.setDetailsVisible(false);
                  state.setStatusVisible(false);
                  state.setRatingVisible(false);
                  state.setCancelEnabled(false);
                  state.setScheduled(true);
                } else {
                  // A code not matched above returns to the waiting panel with the action row and
                  // the cancel button.
                  state.setScreen(ScreenState.Screen.AWAITING_DISPATCH);
                  state.setViewMode(ScreenState.ViewMode.GONE);
                  state.setSection(ScreenState.Section.ACTION);
                  state.setMapVisible(false);
                  state.setDetailsVisible(true);
                  state.setStatusVisible(false);
                  state.setRatingVisible(false);
                  state.setCancelEnabled(false);
                  state.setScheduled(false);
                }
                text = "";
              }
            } else {
              state.setScreen(ScreenState.Screen.MAPS);
              state.setViewMode(dispatchStatus.getAccessState() == ScreenState.AccessState.FIRST_ACCESS ? ScreenState.ViewMode.MAP : detailsState);
              state.setSection(ScreenState.Section.STATUS);
              state.setMapVisible(false);
              state.setDetailsVisible(false);
              state.setStatusVisible(true);
              state.setRatingVisible(true);
              state.setCancelEnabled(false);
              state.setScheduled(false);
              text = getString(R.string.lbl_terminate);
            }
            state.setMessage(text);
          } else {
            state.setScreen(ScreenState.Screen.MAPS);
            state.setViewMode(dispatchStatus.getAccessState() == ScreenState.AccessState.FIRST_ACCESS ? ScreenState.ViewMode.MAP : detailsState);
            state.setSection(ScreenState.Section.STATUS);
            state.setMapVisible(false);
            state.setDetailsVisible(false);
            state.setStatusVisible(true);
            state.setRatingVisible(true);
            state.setCancelEnabled(false);
            state.setMessage(getString(R.string.lbl_cancelled));
            state.setScheduled(false);
          }
          // Every code from "Q" to the fallback shares this tail: the radio button is hidden, the
          // code is stored and the first access ends.
          state.setReadOnly(false);
          dispatchStatus.setSessionId(status);
          dispatchStatus.setAccessState(ScreenState.AccessState.NONE);
          screenState = state;
          return;
        }
        // "T" shows the map screen with the action row. mapVisible makes tripuladoButton visible,
        // and the shared tail below sets the remaining flags.
        state.setScreen(ScreenState.Screen.MAPS);
        state.setViewMode(dispatchStatus.getAccessState() == ScreenState.AccessState.FIRST_ACCESS ? ScreenState.ViewMode.MAP : detailsState);
        state.setSection(ScreenState.Section.ACTION);
        state.setMapVisible(true);
      } else {
        // Each "S" update restarts the one-second timer, and the count continues from the current
        // countTimer.
        applyDispatchState(DispatchState.DISPATCH);
        state.setViewMode(ScreenState.ViewMode.GONE);
        state.setSection(ScreenState.Section.ACTION);
        state.setMapVisible(false);
      }
    } else {
      // Only the first update of these codes picks a panel, based on the ride's city. Later
      // identical updates set no Screen on the state and leave the panel as it is.
      if (dispatchStatus.getAccessState() == ScreenState.AccessState.FIRST_ACCESS) {
        if (ride.getCity() != null && ride.getCity().equals("S")) {
          applyDispatchState(DispatchState.SCHEDULED);
          state.setScreen(ScreenState.Screen.SCHEDULED);
        } else {
          applyDispatchState(DispatchState.DISPATCH);
          state.setScreen(ScreenState.Screen.AWAITING_DISPATCH);
        }
      }
      state.setViewMode(ScreenState.ViewMode.GONE);
      state.setSection(ScreenState.Section.ACTION);
      state.setMapVisible(false);
    }
    // Shared tail for "", "A", "B", "S" and "T": the cancel and radio buttons are shown, the
    // message is empty, and the code is stored.
    state.setDetailsVisible(true);
    state.setStatusVisible(false);
    state.setRatingVisible(false);
    state.setCancelEnabled(false);
    state.setScheduled(false);
    message = "";
    state.setMessage(message);
    state.setReadOnly(true);
    dispatchStatus.setSessionId(status);
    dispatchStatus.setAccessState(ScreenState.AccessState.NONE);
    screenState = state;
  }

  public static void clearListener() {
    listener = null;
  }

  /**
   * Looks up every view once. It must run before the other setup methods, which use these fields
   * without null checks. A failed cast stops the lookups, and any fields not yet reached stay
   * null.
   */
  private void bindViews() {
    try {
      backButton = (ImageButton) findViewById(R.id.imgBack);
      messageCountText = (TextView) findViewById(R.id.lblCountMessageNotRead);
      messageButton = (ImageView) findViewById(R.id.btnMessage);
      ongoingButton = (Button) findViewById(R.id.btnOngoing);
      historyButton = (Button) findViewById(R.id.btnHistory);
      mapLayout = (ClsCustomRelativeLayout) findViewById(R.id.lytMaps);
      historyLayout = (RelativeLayout) findViewById(R.id.lytHistory);
      awaitingLayout = (RelativeLayout) findViewById(R.id.lytAwaitingDispatch);
      detailsLayout = (RelativeLayout) findViewById(R.id.lytDetails);
      footerLayout = (RelativeLayout) findViewById(R.id.lytFooter);
      actionLayout = (LinearLayout) findViewById(R.id.lytAction);
      statusLayout = (RelativeLayout) findViewById(R.id.lytStatus);
      statusText = (TextView) findViewById(R.id.txtStatus);
      timerText = (TextView) findViewById(R.id.txtTimer);
      loadingIcon = (ImageView) findViewById(R.id.ivLoading);
      // These backgrounds are the AnimationDrawables that applyDispatchState later casts and
      // starts.
      loadingIcon.setBackgroundResource(R.drawable.list_image_loading);
      statusIcon = (ImageView) findViewById(R.id.ivStatus);
      statusIcon.setBackgroundResource(R.drawable.list_image_awaiting_dispatch);
      scheduledIcon = (ImageView) findViewById(R.id.ivScheduled);
      scheduledTime = (TextView) findViewById(R.id.txtScheduledTime);
      scheduledDate = (TextView) findViewById(R.id.txtScheduledDate);
      infoDispatchText = (TextView) findViewById(R.id.txtInfoDispatch);
      mapButton = (RelativeLayout) findViewById(R.id.btnMap);
      radioButton = (RelativeLayout) findViewById(R.id.btnRadio);
      detailsButton = (Button) findViewById(R.id.btnDetails);
      tripuladoButton = (Button) findViewById(R.id.btnTripulado);
      cancelButton = (Button) findViewById(R.id.btnCancel);
      paymentButton = (Button) findViewById(R.id.btnConfirmPayment);
      ratingButton = (Button) findViewById(R.id.btnRating);
      historyList = (ListView) findViewById(R.id.lvHistory);
      photoImage = (ImageView) findViewById(R.id.ivPhoto);
      osText = (TextView) findViewById(R.id.txtOs);
      plateText = (TextView) findViewById(R.id.txtPlaca);
      vehicleText = (TextView) findViewById(R.id.txtViatura);
      driverText = (TextView) findViewById(R.id.txtCooperado);
      driverPhoneText = (TextView) findViewById(R.id.txtCooperadoPhone);
      cooperativeText = (TextView) findViewById(R.id.txtCoop);
      cooperativePhoneText = (TextView) findViewById(R.id.txtCoopPhone);
      originText = (TextView) findViewById(R.id.txtOrigin);
      destinationText = (TextView) findViewById(R.id.txtDestination);
      forecastText = (TextView) findViewById(R.id.txtPrevision);
      valueText = (TextView) findViewById(R.id.txtValor);
      brandText = (TextView) findViewById(R.id.txtMarca);
      modelText = (TextView) findViewById(R.id.txtModelo);
      ratingText = (TextView) findViewById(R.id.txtRating);
      menuButton = (ImageView) findViewById(R.id.btnMenu);
    } catch (Exception e) {
    }
  }

  private void setupListeners() {
    try {
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The back arrow closes with RESULT_CANCELED and stops SerDispatch.
          finishScreen(1);
        }
      });
      driverPhoneText.setFocusableInTouchMode(false);
      driverPhoneText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // An empty phone text does nothing. Otherwise a dialog asks before dialing: type 5 for
          // the driver and type 2 for the cooperative.
          if (!driverPhoneText.getText().toString().equals("")) {
            showYesNoDialog(getString(R.string.msg_dispatch_6), 5);
          }
        }
      });
      cooperativePhoneText.setFocusableInTouchMode(false);
      cooperativePhoneText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!cooperativePhoneText.getText().toString().equals("")) {
            showYesNoDialog(getString(R.string.msg_dispatch_3), 2);
          }
        }
      });
      ongoingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Re-applies the stored state without changing detailsState, or shows loading when no
          // state exists yet, then redraws the current ride without animation.
          applyMenuState(ScreenState.ListFilter.ONGOING);
          if (screenState != null) {
            applyStatus(screenState, false);
            applyStatusView(screenState);
          } else {
            applyLayoutVisibility(ScreenState.Screen.LOADING);
          }
          if (ride != null) {
            showRide(ride, false);
          }
        }
      });
      historyButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The history tab hides the details, map and footer, and passes false so the remembered
          // view mode survives a return to the ongoing tab.
          applyMenuState(ScreenState.ListFilter.HISTORY);
          applyLayoutVisibility(ScreenState.Screen.HISTORY);
          applyDetailsState(ScreenState.ViewMode.GONE, false);
          applyFootState(ScreenState.Section.GONE);
        }
      });
      tripuladoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Needs a ride with a non-empty code. Without one, an alert says no order was found.
          if (ride != null && !ride.getCode().equals("")) {
            showConfirmRide(ride.getCode());
          } else {
            dialog.showInfo(R.drawable.ic_alert, false, false);
            dialog.showResult(getString(R.string.lbl_no_os_found), 1, 3000, null);
          }
        }
      });
      // Clearing previousTaxi here means the first taxi position after start is placed without a
      // slide.
      previousTaxi = null;
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ride != null && !ride.getCode().equals("")) {
            // When cancellation reasons are configured they are listed first. Otherwise
            // confirmation is asked with tier 0.
            if (App.getSettings().getConfig().getCancelReasons().size() > 0) {
              showOptionList(App.getSettings().getConfig().getCancelReasons());
            } else {
              showConfirmAssign(0);
            }
          } else {
            dialog.showInfo(R.drawable.ic_alert, false, false);
            dialog.showResult(getString(R.string.lbl_no_os_found), 1, 3000, null);
          }
        }
      });
      historyList.setTextFilterEnabled(true);
      historyList.setCacheColorHint(0);
      historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // A tap starts monitoring the ride in that row.
          resetScreen();
          cancelMonitor = false;
          startRideMonitor(historyAdapter.getRide(position));
        }
      });
      historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          // email holds the latitude text copied by loadRideList. A ride without it is monitored
          // directly, and any other ride opens the type 0 menu.
          if (historyAdapter.getRide(position).getEmail() == null) {
            resetScreen();
            cancelMonitor = false;
            startRideMonitor(historyAdapter.getRide(position));
          } else {
            Vehicle v = historyAdapter.getRide(position);
            showHistoryMenu(v, 0);
          }
          return true;
        }
      });
      mapLayout.setEventChangedListener(new ClsCustomRelativeLayout.TouchListener() {
        @Override
        public void onSizeChanged2() {
          // After a size change, the camera refits 500 ms later, once the new size is in place.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              animateCameraTo(null, 0);
            }
          }, 500);
        }

        @Override
        public void onTouchUp() {
        }

        @Override
        public void onTouchDown() {
        }

        @Override
        public void onTouchMove() {
        }
      });
      menuButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Labels "P" and "ZR" open menu type 1, and any other label opens type 2. ride must be
          // non-null when this button is tapped.
          showHistoryMenu(!ride.getLabel().equals("P") && !ride.getLabel().equals("ZR") ?
            findRideById(rideId) : findRideById(rideId), ride.getLabel().equals("P") || ride.getLabel().equals("ZR") ? 1 : 2);
        }
      });
      messageButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // With no ride id yet, the type 7 waiting dialog is shown. onResult then opens the chat
          // once rideId is known.
          if (rideId != null) {
            openChat(rideId, ride != null ? ride.getLabel() : "", ride != null ? ride.getPhoto() : null);
          } else {
            showWaitingDialog();
          }
        }
      });
      paymentButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openPaymentScreen(ride);
        }
      });
      ratingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Vehicle ride = findRideById(rideId);
          openRatingScreen(ride, 1);
        }
      });
      mapButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          applyDetailsState(ScreenState.ViewMode.MAP, true);
          // The refit waits 500 ms so that the newly shown map has its size before the bounds are
          // computed.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              animateCameraTo(null, 0);
            }
          }, 500);
        }
      });
      radioButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sendLocation();
        }
      });
      detailsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          applyDetailsState(ScreenState.ViewMode.DETAILS, true);
        }
      });
      statusText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Navigation is offered only when it is enabled in the configuration, the status reads
          // lbl_tripulado and the ride's district is not "0". district and complement hold
          // latitude and longitude text with comma decimals.
          if (App.getSettings().getConfig().isNavigationEnabled() && statusText.getText().toString().equals(getString(R.string.lbl_tripulado)) &&
            ride != null && !ride.getDistrict().equals("0")) {
            askOpenMaps(new LatLng(Double.parseDouble(ride.getDistrict().replace(",", ".")),
              Double.parseDouble(ride.getComplement().replace(",", "."))));
          }
        }
      });
    } catch (Exception e) {
    }
  }

  /**
   * Each handler acts only on SUCCESS, except onResultMessages, which acts on OS_NOT_FOUND. The
   * remaining callbacks are empty.
   */
  private void setupRideCallbacks() {
    controller.setListener(new ServiceCallback() {
      @Override
      public void onResultOk(ServiceCallback.ServiceResult result) {
        if (result == ServiceCallback.ServiceResult.SUCCESS) {
          applyDetailsState(ScreenState.ViewMode.GONE, true);
          applyDispatchState(DispatchState.LOADING);
          SharedPreferences.Editor prefs = getSharedPreferences("SerDisp",
            ActDispatch.MODE_PRIVATE).edit();
          // Clears the stored ride id before SerDispatch is started again, so the service finds
          // null under "corridaId".
          prefs.putString("corridaId", null);
          prefs.commit();
          Intent intent = new Intent(ActDispatch.this, SerDispatch.class);
          dispatchStatus.setSessionId("-1");
          dispatchStatus.setAccessState(ScreenState.AccessState.NONE);
          startService(intent);
        }
      }

      @Override
      public void onResultNotFound(ServiceCallback.ServiceResult result) {
        if (result == ServiceCallback.ServiceResult.SUCCESS) {
          applyDetailsState(ScreenState.ViewMode.GONE, true);
          applyDispatchState(DispatchState.LOADING);
          Intent intent = new Intent(ActDispatch.this, SerDispatch.class);
          dispatchStatus.setSessionId("-1");
          dispatchStatus.setAccessState(ScreenState.AccessState.NONE);
          startService(intent);
          // After the restart, a navigation offer follows under the same conditions as the
          // status-text tap.
          if (App.getSettings().getConfig().isNavigationEnabled() && ride != null && !ride.getDistrict().equals("0")) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                askOpenMaps(new LatLng(Double.parseDouble(ride.getDistrict().replace(",", ".")),
                  Double.parseDouble(ride.getComplement().replace(",", "."))));
              }
            });
          }
        }
      }

      @Override
      public void onResultNew(ServiceCallback.ServiceResult result) {
        if (result == ServiceCallback.ServiceResult.SUCCESS) {
          requestRideRefresh();
        }
      }

      @Override
      public void onResultOther(ServiceCallback.ServiceResult result) {
        if (result == ServiceCallback.ServiceResult.SUCCESS) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              loadRideList();
              // The list reload replaces historyAdapter before notifyDataSetChanged is called on
              // it.
              historyAdapter.notifyDataSetChanged();
            }
          });
        }
      }

      @Override
      public void onResultExpired(ServiceCallback.ServiceResult result) {
        if (result == ServiceCallback.ServiceResult.SUCCESS) {
          loadRideList();
          // screenType "A" is cleared once it is used, so the rating screen opens only once.
          if (screenType != null && screenType.equals("A")) {
            screenType = null;
            Vehicle ride = findRideById(rideId);
            openRatingScreen(ride, 0);
          } else if (screenType != null && screenType.equals("H")) {
            openChat(rideId, ride != null ? ride.getLabel() : "", ride != null ? ride.getPhoto() : null);
          }
        }
      }

      @Override
      public void onResultMessages(ServiceCallback.ServiceResult result, String message, String value) {
        if (result == ServiceCallback.ServiceResult.OS_NOT_FOUND) {
          // OS_NOT_FOUND closes the screen with RESULT_OK.
          finishScreen(0);
        }
      }

      @Override
      public void onResultOtherDetail(ServiceCallback.ServiceResult result, Object value) {
      }

      @Override
      public void onResultDetail(ServiceCallback.ServiceResult result, Object value) {
      }

      @Override
      public void onResultExpiredDetail(ServiceCallback.ServiceResult result, Object value) {
      }

      @Override
      public void onResultNewDetail(ServiceCallback.ServiceResult result, Object value) {
      }

      @Override
      public void onResultValue(ServiceCallback.ServiceResult result, Object value) {
      }

      @Override
      public void onResultCode(ServiceCallback.ServiceResult result, int value) {
      }

      @Override
      public void onResultText(ServiceCallback.ServiceResult result, String value) {
      }

      @Override
      public void onResultMessage(ServiceCallback.ServiceResult result, String value) {
      }

      @Override
      public void onResultTextPair(ServiceCallback.ServiceResult result, String value1, String value2) {
      }

      @Override
      public void onResultItems(ServiceCallback.ServiceResult result, List<MapMarker> list) {
      }

      @Override
      public void onResultData(ServiceCallback.ServiceResult result, Object value) {
      }

      @Override
      public void onResultFlag(ServiceCallback.ServiceResult result, boolean value) {
      }

      @Override
      public void onError(String value) {
      }

      @Override
      public void onResultCancel(ServiceCallback.ServiceResult result) {
      }

      @Override
      public void onResultExtra(ServiceCallback.ServiceResult result, Object value) {
      }

      // Radio options come back here, and the choice dialog is shown on the UI thread.
      @Override
      public void onResultList(ServiceCallback.ServiceResult result, final ArrayList<Option> options) {
        if (result == ServiceCallback.ServiceResult.SUCCESS) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              showRideChoice(options);
            }
          });
        }
      }

      @Override
      public void onResultStatus(ServiceCallback.ServiceResult result) {
        if (result == ServiceCallback.ServiceResult.SUCCESS) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The retry question is type 8: onSuccess closes the screen, and onCancel opens the
              // rating screen.
              showRetryDialog();
            }
          });
        }
      }

      @Override
      public void onResultPayload(ServiceCallback.ServiceResult result, Object dispatch) {
      }
    });
  }

  /**
   * Writes the route distance into txtDistance on the UI thread. A null distance shows the null
   * label; otherwise the text is parsed as a double and formatted.
   */
  private void setupDistanceListener() {
    routeCalculator.addListener(new RouteCallback() {
      @Override
      public void onRouteReady(RouteCallback.RouteResult result, int index, int fare, final String distance, String term, Labels labels) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            TextView icon = null;
            if (distance != null) {
              icon = (TextView) findViewById(R.id.txtDistance);
              icon.setText(TaxionUtils.formatDistance(Double.valueOf(distance).doubleValue()));
            } else {
              icon = (TextView) findViewById(R.id.txtDistance);
              icon.setText(getString(R.string.lbl_null));
            }
          }
        });
      }

      @Override
      public void onRouteDetails(RouteCallback.RouteResult result, int index,
                                 String title, String description,
                                 String markerIcon, long markerSize,
                                 List<List<HashMap<String, String>>> lines) {

      }

      @Override
      public void onLocationResolved(RouteCallback.RouteResult result, LatLng latLng, String address) {

      }
    });
  }

  private void setupServiceListener() {
    // Attached once the binder arrives in serviceConnection, so SerDispatch can push ride updates,
    // stop events and messages to this screen.
    dispatchService.setListener(new SerDispatch.StatusListener() {
      @Override
      public void onStatus(Customer ride2) {
        Log.i(tag, "onDispatch: " + (ride2 != null ?
          ride2.toString() : null));
        // previousTaxi shifts even for a null update, which leaves the rest of the screen
        // unchanged.
        previousTaxi = taxiItem;
        if (ride2 != null) {
          ride = ride2;
          // taxiItem is replaced only when the ride has cards, and it uses the last cards entry as
          // the taxi position.
          if (ride.getCards() != null) {
            taxiItem = new MapMarker();
            taxiItem.setOrder(R.drawable.marker_taxi_new);
            taxiItem.setTitle("TAXI");
            taxiItem.setPosition(new LatLng(ride.getCards().get(ride.getCards().size() - 1).getLatitude(),
                    ride.getCards().get(ride.getCards().size() - 1).getLongitude()));
          }
          showRide(ride, true);
        }
      }

      @Override
      public void onStopped() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // When the service stops, the history is reloaded on the UI thread.
            loadRideList();
            historyAdapter.notifyDataSetChanged();
          }
        });
      }

      @Override
      public void onMessage(String message, boolean showConfirm) {
        showDelayedMessage(message, showConfirm);
      }
    });
  }

  /**
   * Dialog types: 2 and 5 dial the cooperative and driver phones, 3 cancels with a tier, 4
   * confirms dispatch, 7 is the wait, 8 offers rating after a cancel, 9 confirms boarding, 10
   * opens maps.
   */
  private void setupDialogListener() {
    dialog.addListener(new ResponseListener() {
      @Override
      public void onSuccess(int type, Object value) {
        switch (type) {
          case 4:
            dialog.dismiss();
            // A value such as "X|0" splits into the code "X" and the index 0.
            String[] valueParts = ((String) value).split("\\|");
            sendStatusCode(valueParts[0], Integer.parseInt(valueParts[1]));
            break;
          case 7:
            // The icon id is reset to -1 before the waiting dialog is dismissed.
            dialog.setIconId(-1);
            dialog.dismiss();
            break;
          case 8:
            dialog.dismiss();
            // Closes the screen with RESULT_OK.
            finishScreen(0);
            break;
          case 9:
            dialog.dismiss();
            sendDispatchMessage((String) value);
            break;
          case 10:
            dialog.dismiss();
            LatLng targetLatLng = (LatLng) value;
            String uri = String.format(Locale.ENGLISH, "geo:0,0?q=") + Uri.encode(String.format("%s@%s,%s",
              String.valueOf(targetLatLng.latitude).replace(",", ".") + "," +
                String.valueOf(targetLatLng.longitude).replace(",", "."),
              String.valueOf(targetLatLng.latitude).replace(",", "."),
              String.valueOf(targetLatLng.longitude).replace(",", ".")), "UTF-8");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
            break;
          default:
            dialog.dismiss();
            break;
        }
      }

      @Override
      public void onFailure(int type, Object value) {
        // Type 0 opens ActMain and then closes this screen. Type 10 closes it only when the value
        // is true. Any other type does nothing.
        if (type == 0) {
          startActivity(new Intent(ActDispatch.this, ActMain.class));
        } else if (type == 10 && (Boolean) value) {
        } else {
          return;
        }
        finishScreen(0);
      }

      @Override
      public void onCancel(int type, Object value) {
        TextView view;
        // Cases 5 and 2 dial and then dismiss below, and 9 and 10 only dismiss. Cases 3, 4 and 8
        // dismiss before acting and return. Type 1 and unknown types return with the dialog still
        // open.
        switch (type) {
          case 1:
            return;
          case 3:
            dialog.dismiss();
            sendStatusCode(ride.getCode(), ((Integer) value).intValue());
            return;
          case 5:
            dialPhone(driverPhoneText.getText().toString());
            break;
          case 8:
            dialog.dismiss();
            Vehicle ride = findRideById(rideId);
            openRatingScreen(ride, 1);
            return;
          case 2:
            view = cooperativePhoneText;
            dialPhone(view.getText().toString());
            break;
          case 9:
          case 10:
            break;
          case 4:
            dialog.dismiss();
            String[] valueParts = ((String) value).split("\\|");
            sendDispatchNotice(valueParts[0]);
            return;
          default:
            return;
        }
        dialog.dismiss();
      }

      @Override
      public void onStatus(int dialogId) {
      }

      @Override
      public void onResult(int dialogCount, Object dialogId) {
        // Type 7 is the waiting dialog. Once a ride id exists it is closed and the chat opens.
        if (dialogCount == 7 && rideId != null) {
          dialog.dismiss();
          openChat(rideId, ride != null ? ride.getLabel() : "", ride != null ? ride.getPhoto() : null);
        }
      }

      @Override
      public void onResponse(Object count, Object isVisible, Object dialogId, String dialogClosed) {
      }
    });
  }

  /**
   * Reads the ride id, the screen type and the start position from the intent. getDouble returns
   * 0.0 for a missing key, so a missing position opens the map at 0,0. With no extras at all,
   * configLocation stays null.
   */
  private void readIntentExtras() {
    Intent intent = getIntent();
    if (intent.getExtras() != null) {
      rideId = intent.getExtras().getString("corridaId");
      screenType = intent.getExtras().getString("typeScreen");
      configLocation = new LatLng(intent.getExtras().getDouble("latitude"),
        intent.getExtras().getDouble("longitude"));
    }
    timerText.setText(getString(R.string.lbl_null));
  }

  /**
   * Business mode renames the tripulado button and three labels. Chat views are shown only on the
   * ongoing tab when chat is enabled in the configuration.
   */
  private void applyUserFeatures() {
    countTimer = App.getSettings().getConfig().getDispatchTimeout();
    if (App.getSettings().getConfig().isBusinessMode()) {
      tripuladoButton.setText(getString(R.string.lbl_shipped));
      ((TextView) findViewById(R.id.lblViatura)).setText(getString(R.string.lbl_hint_car));
      ((TextView) findViewById(R.id.lblCoop)).setText(getString(R.string.lbl_hint_business));
      ((TextView) findViewById(R.id.lblCoopPhone)).setText(getString(R.string.lbl_hint_business_phone));
    }
    if (App.getSettings().getConfig().isChatEnabled() && menuState == ScreenState.ListFilter.ONGOING) {
      findViewById(R.id.lblChat).setVisibility(View.VISIBLE);
      findViewById(R.id.lytMessage).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds the location API client, which onStart and onStop connect and disconnect, and asks the
   * map fragment for its map, which arrives in onMapReady.
   */
  private void setupGoogleApi() {
    apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this).build();
    mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    mapFragment.getMapAsync(this);
  }

  /**
   * Clears the markers, the timer and the detail texts before another ride is monitored. googleMap
   * is used without a check, so the map must be ready. Resetting previousTaxi and taxiItem makes
   * the next taxi position appear without a slide.
   */
  private void resetScreen() {
    if (countdownTimer != null) {
      countdownTimer.cancel();
    }
    if (taxiMarker != null) {
      taxiMarker.remove();
      taxiMarker = null;
    }
    if (userMarker != null) {
      userMarker.remove();
      userMarker = null;
    }
    photoImage.setImageResource(R.drawable.ic_fotocooperado_medium);
    osText.setText("");
    plateText.setText("");
    vehicleText.setText("");
    driverText.setText("");
    driverPhoneText.setText("");
    cooperativeText.setText("");
    cooperativePhoneText.setText("");
    originText.setText("");
    destinationText.setText("");
    forecastText.setText("");
    valueText.setText("");
    brandText.setText("");
    modelText.setText("");
    ratingText.setText(getString(R.string.lbl_null));
    previousTaxi = null;
    taxiItem = null;
    googleMap.animateCamera(CameraUpdateFactory.zoomTo(13.0f));
    applyDetailsState(ScreenState.ViewMode.GONE, true);
    applyLayoutState(ScreenState.Screen.MAPS);
    applyFootState(ScreenState.Section.GONE);
    dispatchAccess = ScreenState.AccessState.FIRST_ACCESS;
  }

  private void requestRideRefresh() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // Skipped once releaseResources has set cancelMonitor. Any exception from the controller
          // is dropped.
          if (!cancelMonitor) {
            controller.getLastCorrida(0, false);
          }
        } catch (Exception e) {
        }
      }
    });
  }

  private void sendLocation() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // Needs a ride with a non-empty amount. The parsed user position is sent to
          // getRadioList, whose options return through onResultList.
          if (ride != null && !ride.getAmount().equals("")) {
            controller.getRadioList(0,
              Double.parseDouble(ride.getAmount().toString().replaceAll(",", ".")),
              Double.parseDouble(ride.getLimit().toString().replaceAll(",", ".")), true);
          }
        } catch (Exception e) {
        }
      }
    });
  }

  private void showRetryDialog() {
    dialog.showInfo(R.drawable.ic_notice, false, true);
    dialog.setInfoMessage(getString(R.string.msg_dispatch_9));
    dialog.showMessage(8, getString(R.string.lbl_yes));
    dialog.showAltMessage(8, getString(R.string.lbl_no));
  }

  private void showWaitingDialog() {
    // A timed waiting dialog of type 7, whose cancel option is also type 7.
    dialog.showTimed(R.drawable.ic_info, false, false, 60 * 1000, 7, null, 2000);
    dialog.setInfoMessage(getString(R.string.lbl_waiting));
    dialog.showAltMessage(7, getString(R.string.lbl_cancel));
  }

  private void loadRideList() {
    // Creates a controller when none exists, so the history can load before restoreState has run.
    if (controller == null) {
      controller = new TaxiRequestManager(this);
    }
    ArrayList<Customer> rides = controller.listRides();
    ArrayList<Vehicle> vehiclesTemp = new ArrayList<>();
    // A null result gives an empty history. Each Customer is copied field by field into a Vehicle,
    // and finishWithRide later reads these fields back.
    if (rides != null) {
      for (int i = 0; i < rides.size(); i++) {
        Vehicle item = new Vehicle();
        item.setTitle(rides.get(i).getCode());
        item.setNote(rides.get(i).getNickname());
        item.setRemark(rides.get(i).getExtra());
        item.setModel(rides.get(i).getRg());
        item.setColor(rides.get(i).getCpf());
        item.setYear(rides.get(i).getNumber());
        item.setChassis(rides.get(i).getComplementNumber());
        item.setRenavam(rides.get(i).getNote());
        item.setFullName(rides.get(i).getConfig().getTitle());
        item.setBrand(rides.get(i).getReference());
        item.setCpf(rides.get(i).getNeighborhood());
        // fullName and phone both take the config title.
        item.setPhone(rides.get(i).getConfig().getTitle());
        item.setCity(rides.get(i).getCity());
        item.setSerial(rides.get(i).getValue());
        item.setEmail(rides.get(i).getAmount());
        item.setZipCode(rides.get(i).getLimit());
        item.setNeighborhood(rides.get(i).getCardBrand());
        item.setQuantity(rides.get(i).getStatus());
        item.setSignature(rides.get(i).getLabel());
        item.setPhoto(rides.get(i).getPhoto());
        item.setObservation(rides.get(i).getMobile());
        // Every item starts with status 0.
        item.setStatus(0);
        vehiclesTemp.add(item);
      }
    }
    setHistory(vehiclesTemp);
  }

  /**
   * Stops polling and animations, tells the controller to cancel and drops it. After this,
   * refreshMessageBadge does nothing, and callers finish the activity.
   */
  private void releaseResources() {
    cancelMonitor = true;
    if (loadingAnimation != null) {
      loadingAnimation.stop();
    }
    if (statusAnimation != null) {
      statusAnimation.stop();
    }
    if (controller != null) {
      controller.setCancelled(true);
    }
    controller = null;
    if (monitorThread != null) {
      monitorThread.interrupt();
    }
  }

  void bindDispatchService(Intent intent) {
    // BIND_AUTO_CREATE creates the service if needed. dispatchService is set later, in
    // serviceConnection.onServiceConnected.
    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    serviceBound = true;
  }

  @Override
  public void onConnected(Bundle connectionHint) {
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
  }

  @Override
  public void onMapReady(GoogleMap map) {
    googleMap = map;
    googleMap.getUiSettings().b(false);
    googleMap.getUiSettings().a(false);
    googleMap.getUiSettings().h(false);
    // A fresh start centers on configLocation at zoom 13. A rebuilt instance with a ride centers
    // on the ride's user position at zoom 15, unless that latitude is 0.
    if (!restored) {
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(configLocation, 13));
    } else if (ride != null) {
      LatLng userPosition = new LatLng(Double.parseDouble(ride.getAmount().toString().replaceAll(",", ".")),
        Double.parseDouble(ride.getLimit().replaceAll(",", ".")));
      if (userPosition.latitude != 0.0d) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userPosition, 15));
      }
    }
  }

  /**
   * Moves the camera after the given delay. A one-shot Timer waits, cancels itself and posts the
   * move to the UI thread.
   */
  public void animateCameraTo(final LatLng targetPosition, long delay) {
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        timer.cancel();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              // With both markers, the camera fits the user and the target, or the taxi marker
              // when the target is null, with 75 dp of padding.
              if (userMarker != null && taxiMarker != null) {
                boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(userMarker.getPosition());
                boundsBuilder.include(targetPosition == null ? taxiMarker.getPosition() : targetPosition);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                  TaxionUtils.dpToPx(75f, ActDispatch.this)));
              } else if (userMarker != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), 15));
              }
            } catch (Exception e) {
              System.out.println(e.getMessage());
              if (taxiMarker != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(taxiMarker.getPosition(), 15));
              } else if (userMarker != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), 15));
              }
            }
          }
        });
      }
    }, delay);
  }

  /**
   * Slides a marker in a straight line from its current spot to newPosition over the given
   * duration, one step per frame on the UI thread.
   */
  public void animateMarker(final Marker marker, final LatLng newPosition,
                            final boolean hideMarker, final long duration, final boolean cameraOnMarker) {
    try {
      final Handler handler = new Handler();
      final long startTime = SystemClock.uptimeMillis();
      final Projection proj = googleMap.getProjection();
      final Point startPoint = proj.toScreenLocation(marker.getPosition());
      final LatLng startLatLng = proj.fromScreenLocation(startPoint);
      final Interpolator interpolator = new LinearInterpolator();
      handler.post(new Runnable() {
        @Override
        public void run() {
          long elapsed = SystemClock.uptimeMillis() - startTime;
          // With a duration of 5000 and 2500 ms elapsed, t is 0.5 and the marker sits halfway
          // between start and target.
          float t = interpolator.getInterpolation((float) elapsed / duration);
          double lng = t * newPosition.longitude + (1 - t) * startLatLng.longitude;
          double lat = t * newPosition.latitude + (1 - t) * startLatLng.latitude;
          marker.setPosition(new LatLng(lat, lng));
          if (t < 1.0) {
            // About 16 ms per step, roughly 60 per second, so a 5000 ms slide takes about 313
            // steps and stops once t reaches 1.
            handler.postDelayed(this, 16);
          } else {
            // At the end the marker is shown unless hideMarker is set. When cameraOnMarker is
            // false, the camera refits to the user and the new position.
            marker.setVisible(hideMarker ? false : true);
            if (!cameraOnMarker) {
              animateCameraTo(newPosition, 0);
            }
          }
        }
      });
    } catch (Exception e) {
      Log.e("", e.getMessage());
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {
  }

  void unbindDispatchService() {
    // Unbinds only when bindDispatchService ran, so a second call does nothing.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
    }
  }

  public void registerRefreshReceiver() {
    // Only senders holding ActMain.broadcastPermission can deliver these refresh broadcasts.
    registerReceiver(refreshReceiver, new IntentFilter(ActMain.broadcastAction), ActMain.broadcastPermission, null);
  }

  public void unregisterRefreshReceiver() {
    unregisterReceiver(refreshReceiver);
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Saves the service and attaches the status listener. Until this runs, dispatchService is
      // null.
      dispatchService = ((SerDispatch.LocalBinder) service).getService();
      setupServiceListener();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Cleared when the service connection is lost, so the checks in restoreState treat the
      // service as absent.
      dispatchService = null;
    }
  };

  private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handleRefreshIntent(intent);
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 10 is rating and code 12 is payment. Chat uses code 11, which is not handled here.
    switch (requestCode) {
      case 10:
        if (resultCode == RESULT_OK) {
          requestRideRefresh();
        }
        break;
      case 12:
        if (resultCode == RESULT_OK) {
          // A successful payment resets the screen to loading and restarts SerDispatch with a
          // fresh first access.
          if (monitorThread != null) {
            monitorThread.interrupt();
          }
          applyDetailsState(ScreenState.ViewMode.GONE, true);
          applyLayoutVisibility(ScreenState.Screen.LOADING);
          applyDispatchState(DispatchState.LOADING);
          Intent intent = new Intent(this, SerDispatch.class);
          applyMenuState(ScreenState.ListFilter.ONGOING);
          dispatchStatus.setSessionId("-1");
          dispatchStatus.setAccessState(ScreenState.AccessState.NONE);
          startService(intent);
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets the screen show over the lock screen, dismiss the keyguard and stay on while a ride is
    // followed.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    TaxionUtils.applyAppLocale();
    setContentView(R.layout.lyt_act_dispatch_new);
    App.setOffline(true);

    // Order matters: views first, then listeners on them, then restoreState, which creates the
    // dialog and controller that setupDialogListener and setupRideCallbacks attach to.
    bindViews();
    setupListeners();
    restoreState(savedInstanceState);
    setupDialogListener();
    setupRideCallbacks();
    registerRefreshReceiver();
  }

  @Override
  protected void onDestroy() {
    App.setOffline(false);
    // The countdown, service binding, receiver and open dialogs are released here. The receiver is
    // always registered in onCreate.
    if (countdownTimer != null) {
      countdownTimer.cancel();
    }
    unbindDispatchService();
    unregisterRefreshReceiver();
    if (currentDialog != null && currentDialog.isShowing()) {
      currentDialog.dismiss();
    }
    if (dialog != null && dialog.isShowing()) {
      dialog.dismissSafely();
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back from the map view returns to the details view. From anywhere else, back closes the
      // screen with RESULT_CANCELED.
      if (mapLayout.getVisibility() == View.VISIBLE) {
        applyDetailsState(ScreenState.ViewMode.DETAILS, true);
      } else {
        finishScreen(1);
      }
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The badge is refreshed on return, for example from the chat screen.
    refreshMessageBadge();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Requires dialog, controller and configLocation to be non-null. The keys match those read in
    // restoreState.
    outState.putSerializable("appStatus", App.getSettings());
    outState.putSerializable("dialogMain", dialog.getState());
    outState.putSerializable("dialog", controller.getDialogInfo());
    outState.putSerializable("ctrDisp", controller);
    outState.putString("addressConfig", configLocation.latitude + "|" + configLocation.longitude);
    outState.putSerializable("ride", ride);
    outState.putSerializable("statusDispatch", dispatchAccess);
    outState.putSerializable("statusDisp", screenState);
    outState.putBoolean("cancelMonitor", cancelMonitor);
    outState.putSerializable("hisTemp", rideList);
    outState.putSerializable("typeDetails", detailsState);
    outState.putSerializable("typeLayout", layoutState);
    outState.putSerializable("typeFoot", footState);
    outState.putSerializable("typeMenu", menuState);
    // The count is read back one lower in restoreState.
    outState.putInt("countTimer", countTimer);
    outState.putString("corridaId", rideId);
    outState.putString("typeScreen", screenType);
    outState.putBoolean("countTimerLoop", timerExpired);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Connects the location client on every start and disconnects it in onStop.
    apiClient.connect();
  }

  @Override
  protected void onStop() {
    apiClient.disconnect();
    super.onStop();
  }
}
