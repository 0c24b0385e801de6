/*
 * Shows the route from a starting point to a destination on a Google map and lets the user confirm
 * or reject it. onCreate inflates the layout and wires the two buttons. It checks Play services on
 * first creation, asks for the map, loads the ride and the points from the intent or the saved
 * state, and registers a RouteService listener. When the map is ready it places the user marker
 * and requests a route. The route details come back through the listener to showRoute, which adds
 * the taxi marker, draws the path and later frames both markers. Confirming returns the Ride with
 * RESULT_OK; changing returns RESULT_CANCELED.
 */
package br.com.telletec.taxion.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.RouteService;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.Ride;
import br.com.telletec.taxion.model.RouteCallback;
import br.com.telletec.taxion.util.TaxionUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActViewMaps extends FragmentActivity {

    //region Constants
    private final static String TAG = "ActViewMaps";
    //endregion

    //region Services
    private RouteService routeService;
    //endregion

    //region Map items
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady assigns it. createMarker and the camera moves dereference it, and they
     * are only reached from onMapReady or from the route reply requested inside it.
     */
    private GoogleMap map;
    /**
     * originMarker is placed at currentLocation in onMapReady and taxiMarker at destiny in
     * showRoute. scheduleCameraMove reads both to decide how to frame the camera.
     */
    private Marker
            originMarker,taxiMarker;
    /**
     * Rebuilt from scratch on each camera move, so the bounds never keep points from an earlier
     * move.
     */
    private LatLngBounds.Builder routeBounds;
    //endregion

    //region Views
    private TextView originView, destinyView;
    private Button confirmDestinyButton,changeDestinyButton;
    //endregion

    //region Parameters
    private LatLng origin, destiny, currentLocation;

    /**
     * Address texts shown in the two TextViews. They are saved and restored with the points so
     * they survive recreation of the activity.
     */
    private String originText, destinyText;
    //endregion

    //region Data items
    private Ride dispatch;
    //endregion

    public ActViewMaps() {
        // Created with the activity rather than in onCreate, so requestRoute's listener and the
        // request made in onMapReady use the same service instance.
        routeService = new RouteService();
    }

    /**
     * Adds a marker to the live map. icon is a drawable resource id turned into a bitmap
     * descriptor, so map must already be set.
     */
    private Marker createMarker(LatLng pos, String title, String snippet, int icon) {
        return map.addMarker(new MarkerOptions().position(pos).title(title).snippet(snippet).icon(BitmapDescriptorFactory.fromResource(icon)));
    }
    /**
     * Moves the camera once, after delay milliseconds. Each call makes a fresh Timer and cancels
     * it inside its own task, so its background thread ends after the single run. The map work is
     * posted to the UI thread because the map may only be touched there.
     */
    private void scheduleCameraMove(long delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (originMarker != null && taxiMarker != null) {
                                // With both markers present, the bounds hold the two positions and
                                // the camera fits them with 75 dp of padding converted to pixels.
                                routeBounds = new LatLngBounds.Builder();
                                routeBounds.include(originMarker.getPosition());
                                if (taxiMarker != null) {
                                    routeBounds.include(taxiMarker.getPosition());
                                }
                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds.build(), TaxionUtils.dpToPx(75.0F, ActViewMaps.this)));
                            } else if (originMarker != null) {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(originMarker.getPosition(), 15f));
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        }, delay);
    }
    /**
     * result holds one list per path, and each path is a list of points given as maps with "lat"
     * and "lng" strings. The taxi marker is added and the camera move is scheduled before result
     * is checked, so both happen even when no route arrived. Each path then becomes its own
     * polyline, 22 px wide, in the a_btn colour. For example, two paths of 3 and 5 points add two
     * polylines with 3 and 5 vertices.
     */
    private void showRoute(final List<List<HashMap<String, String>>> result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                taxiMarker=createMarker(destiny,getString(R.string.lbl_taxi),"",R.drawable.marker_taxi_new);
                if (originMarker != null && taxiMarker != null) {
                    scheduleCameraMove(500);
                }
                if (result == null || result.size() < 1) {
                    Toast.makeText(getBaseContext(), "Não foi possível carregar!", Toast.LENGTH_SHORT).show();
                    return;
                }
                PolylineOptions line = null;
                for (int i = 0; i < result.size(); i++) {
                    ArrayList<LatLng> points = new ArrayList<>();
                    line = new PolylineOptions();
                    List<HashMap<String, String>> path = result.get(i);
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> position = path.get(j);
                        // Each point map must carry numeric "lat" and "lng" values; parseDouble
                        // throws otherwise.
                        double lat = Double.parseDouble(position.get("lat"));
                        double lng = Double.parseDouble(position.get("lng"));
                        LatLng pos = new LatLng(lat, lng);
                        points.add(pos);
                    }
                    line.addAll(points);
                    line.width(22.0F);
                    line.color(getResources().getColor(R.color.a_btn));
                    map.addPolyline(line);
                }
            }
        });
    }
    /**
     * Checks only on first creation. When savedState is non-null it skips the check and only calls
     * initMap. Request code 1 is passed to the error dialog.
     */
    private boolean checkPlayServices(Bundle savedState) {
        if (savedState == null) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1).show();
                return false;
            }
        }
        // Runs before restoreState in onCreate. getMapAsync delivers onMapReady on the main
        // thread, which is busy until onCreate returns, so currentLocation and destiny are already
        // set when the callback reads them.
        initMap();
        return true;
    }
    private void restoreState(Bundle savedState) {
        // Null on first creation, so the values come from the launching intent. Otherwise they
        // come from the keys written by onSaveInstanceState, and the key names must match on both
        // sides.
        if (savedState == null) {
            readIntent();
        } else {
            dispatch = (Ride) savedState.getSerializable("dis");
            origin = (LatLng) savedState.getSerializable("origin");
            destiny = (LatLng) savedState.getSerializable("destiny");
            originText = savedState.getString("originText");
            destinyText = savedState.getString("destinyText");
            // currentLocation is not saved itself; it is rebuilt from origin, as readIntent does.
            currentLocation = origin;
        }
        // Needs originView and destinyView, so findViews must have run first.
        showAddresses();
    }
    private void findViews() {
        // An exception in a lookup or cast leaves that field and all later fields null.
        try {
            originView = (TextView) findViewById(R.id.txtOrigin);
            destinyView = (TextView) findViewById(R.id.txtDestination);
            confirmDestinyButton = (Button) findViewById(R.id.btnConfirmDestiny);
            changeDestinyButton = (Button) findViewById(R.id.btnChangeDestiny);
        } catch (Exception ex) {
        }
    }
    private void setListeners() {
        try {
            // Confirm hands the current Ride back to the caller under the "dis" extra with
            // RESULT_OK. Change returns RESULT_CANCELED with no data. Both close the activity.
            confirmDestinyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent returnIntent=new Intent();
                    Bundle b = new Bundle();
                    b.putSerializable("dis",dispatch);
                    returnIntent.putExtras(b);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
            changeDestinyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } catch (Exception ex) {
        }
    }
    private void requestRoute() {
        // Only onRouteDetails acts; it forwards the route points to showRoute. Each onCreate adds
        // a new listener to this activity's own RouteService.
        routeService.addListener(new RouteCallback() {
            @Override
            public void onRouteReady(RouteResult result, int typeRoute, int distance, String newOrigin, String newDestiny, Labels labels) {

            }

            @Override
            public void onRouteDetails(RouteResult result, int typeRoute, String newOrigin, String newDestiny, String travelTime, long tripDistance, final List<List<HashMap<String, String>>> routes) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRoute(routes);
                    }
                });
            }

            @Override
            public void onLocationResolved(RouteResult result, LatLng geoPoint, String address) {

            }
        });
    }
    private void initMap() {
        try {
            // Looks the map fragment up by R.id.map and waits for the map asynchronously. All map
            // setup and the route request happen in the callback.
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    map.getUiSettings().c(true);
                    map.getUiSettings().b(false);
                    map.getUiSettings().f(false);
                    map.getUiSettings().g(false);
                    if (map != null) {
                        map.getUiSettings().b(false);
                    }
                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            View v = getLayoutInflater().inflate(R.layout.lyt_sus_marker, null);
                            TextView tit = (TextView) v.findViewById(R.id.txtTit);
                            TextView desc = (TextView) v.findViewById(R.id.txtInfo);
                            tit.setText(marker.getTitle());
                            desc.setText(marker.getSnippet());
                            return v;
                        }
                    });
                    originMarker=createMarker(currentLocation,getString(R.string.lbl_you),"",R.drawable.marker_user_new);
                    // The camera jumps straight to zoom 18 on the user. scheduleCameraMove
                    // reframes it once the route reply arrives.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 18.0f));
                    // Requests route 0 with both points as "lat,lng" strings; for example, a
                    // currentLocation of (-23.5, -46.6) becomes "-23.5,-46.6".
                    routeService.requestRouteAt(0, String.valueOf(currentLocation.latitude) + "," + String.valueOf(currentLocation.longitude), String.valueOf(destiny.latitude) + "," + String.valueOf(destiny.longitude));
                }
            });
        } catch (Exception ex) {
        }
    }
    private void readIntent() {
        Intent intent = getIntent();
        dispatch = (Ride) intent.getSerializableExtra("dis");
        origin = (LatLng) intent.getSerializableExtra("origin");
        destiny = (LatLng) intent.getSerializableExtra("destiny");
        originText = intent.getStringExtra("originText");
        destinyText = intent.getStringExtra("destinyText");
        // The map starts at the origin passed in. On restore, restoreState sets currentLocation
        // from the saved origin.
        currentLocation=origin;
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showAddresses() {
        originView.setText(originText);
        destinyView.setText(destinyText);
    }

    //region Activity Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaxionUtils.setFullscreen(this);
        overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
        TaxionUtils.applyAppLocale();
        setContentView(R.layout.lyt_sus_view_maps);
        // findViews comes before setListeners and restoreState because both dereference the view
        // fields.
        findViews();
        setListeners();
        // When Play services are missing on first creation, the error dialog is shown and neither
        // the map nor the ride data is loaded, but requestRoute still registers its listener.
        if(checkPlayServices(savedInstanceState)){
            restoreState(savedInstanceState);
        }
        requestRoute();
    }
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Writes the ride, the points and the texts under the keys restoreState reads.
        // currentLocation is left out because it is rebuilt from origin.
        savedState.putSerializable("dis",dispatch);
        savedState.putSerializable("origin", origin);
        savedState.putSerializable("destiny", destiny);
        savedState.putString("originText", originText);
        savedState.putString("destinyText", destinyText);
    }
    //endregion

}
