/*
 * Shows a HERE map fragment after making sure location and storage permissions are granted.
 * onCreate requests whichever permissions are missing. When none are missing, it calls the result
 * handler directly, so both paths end in the same check. Any denied permission shows a toast and
 * finishes the activity. The map engine initializes asynchronously, and once it succeeds the map
 * is centered on a fixed coordinate at the midpoint of its zoom range.
 */
package br.com.telletec.taxion.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import br.com.telletec.taxion.R;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity Here
 * 
 */
public class ActHere extends AppCompatActivity {
	private MapFragment mapFragment;
	private Map map;
	/**
	 * The same array feeds the permission check and the direct call to onRequestPermissionsResult.
	 */
	private final static String[] permissions = { "android.permission.ACCESS_FINE_LOCATION",
			"android.permission.WRITE_EXTERNAL_STORAGE" };

	/**
	 * Init activity state
	 * 
	 */
	private void initState(Bundle state) {
		try {
			if (state == null) {
				initDefaults();
			}
			initExtras();
		} catch (Exception e) {
		}
	}

	/**
	 * Set Default State
	 * 
	 */
	private void initDefaults() {

	}

	/**
	 * Init extras
	 * 
	 */
	private void initExtras() {

	}

	/**
	 * FindViewById methods
	 * 
	 */
	private void findMapFragment() {
		try {
			mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment);
		} catch (Exception e) {
		}
	}

	private void initViews() {
	}

	/**
	 * Init HEREMaps
	 * 
	 */
	private void initMap() {
		// Initialization completes in a callback, so map stays null until it succeeds.
		mapFragment.init(new OnEngineInitListener() {
			@Override
			public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
				if (!(error == Error.NONE)) {
					System.out.println("ERROR: " + "Cannot initialize MapFragment");
				} else {
					map = mapFragment.getMap();
					map.setCenter(new GeoCoordinate(-22.8928878, -43.2440175), Map.Animation.LINEAR);
					double max = map.getMaxZoomLevel();
					double min = map.getMinZoomLevel();
					// With a minimum zoom of 0 and a maximum of 20, the zoom is set to 10.
					map.setZoomLevel((max + min) / 2);
				}
			}
		});

	}

	/**
	 * Request missing runtime permissions
	 * 
	 */
	protected void requestPermissions() {
		// Only permissions not yet granted are requested, under request code 1, which matches the
		// case handled in onRequestPermissionsResult.
		List<String> requestedPermissions = new ArrayList<String>();
		for (String permssion : permissions) {
			if (ContextCompat.checkSelfPermission(this, permssion) != PackageManager.PERMISSION_GRANTED)
				requestedPermissions.add(permssion);
		}

		if (!requestedPermissions.isEmpty())
			ActivityCompat.requestPermissions(this, requestedPermissions.toArray(new String[requestedPermissions.size()]), 1);
		else {
			// When every permission is already held, an all-granted result is built so the result
			// handler runs the same check without a system dialog.
			int[] grantResults = new int[permissions.length];
			Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
			onRequestPermissionsResult(1, permissions, grantResults);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Permissions are requested before the layout is set, and map initialization does not wait
		// for the answer.
		this.requestPermissions();

		setContentView(R.layout.lyt_act_here);

		findMapFragment();
		initViews();
		initState(savedInstanceState);
		initMap();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// The arrays passed back may cover only the requested subset. The first denial found,
			// scanning from the end, shows a toast and finishes.
			for (int index = permissions.length - 1; index >= 0; --index) {
				if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Required permission '" + permissions[index] + "' not granted, exiting", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
		}
		}
	}

}
