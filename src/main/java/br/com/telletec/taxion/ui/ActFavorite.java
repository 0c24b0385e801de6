/*
 * Lists the saved favorite addresses and returns either one chosen address or a notice that
 * entries were deleted. FavoriteAdapter is given the handler and reports a chosen item as a
 * fav_solicitation message carrying a Field. The activity copies that Field into an Address and
 * finishes with sync 0. Leaving by the back button or back key first deletes every entry toggled
 * OFF, then returns a null address with a sync flag. In demo mode, a DemoDialog appears until the
 * device setting read by checkDemo is no longer "0". The favorites, demo flag and global session
 * are kept across recreation through the instance-state bundle.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.FavoriteAdapter;
import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.controller.FavoritController;
import br.com.telletec.taxion.model.Address;
import br.com.telletec.taxion.model.Field;
import br.com.telletec.taxion.model.PreferenceWriter;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;

/**
 * Activity Favorit
 * 
 */
public class ActFavorite extends Activity {

	private final String logTag = ActFavorite.class.getSimpleName();
	private ImageButton backButton;
	private ListView listView;
	private ArrayList<Field> favorites;
	private FavoriteAdapter adapter;
	private FavoritController favoriteService;
	private AppConfigurator favoriteStore;
	/**
	 * Tracks whether the demo dialog has been completed, so a recreated activity does not show it
	 * again.
	 */
	private boolean viewDemo = false;
	private DemoDialog demoDialog;

	/**
	 * Handler
	 * 
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case R.string.fav_solicitation:
				Bundle msgData = msg.getData();
				returnAddress((Field) msgData.getSerializable("resp"));
				break;
			}
		}
	};

	/**
	 * FindViewById Method
	 * 
	 */
	private void findViews() {
		try {
			backButton = (ImageButton) findViewById(R.id.imgBack);
			listView = (ListView) findViewById(R.id.lvFavorite);
		} catch (Exception e) {
		}
	}

	/**
	 * Init activity state
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void initState(Bundle state) {
		// Both helpers are rebuilt on every creation, including recreation.
		favoriteStore = new AppConfigurator(this);
		favoriteService = new FavoritController(this);

		if (state == null) {

			// checkDemo returns true when the device setting is not "0", so viewDemo records
			// whether the demo was already seen. The list loads either way.
			if (App.getSettings().getSettings().isDemo()) {
				viewDemo = checkDemo();
			}

			loadFavorites(favoriteService.listFavorits());

		} else {
			// The saved session replaces the global settings before isDemo is read, so the demo
			// check uses the restored values.
			App.setSettings((Session) state
					.getSerializable("appStatus"));
			loadFavorites((ArrayList<Field>) state
					.getSerializable("fav"));
			viewDemo = state.getBoolean("viewDemo");
			if (App.getSettings().getSettings().isDemo() && !viewDemo) {
				checkDemo();
			}
		}
	}

	/**
	 * Return address field
	 * 
	 */
	private void returnAddress(Field field) {
		Intent returnIntent = new Intent();
		Bundle returnParams = new Bundle();

		// The Field's generic slots map onto address parts. tag and caption hold latitude and
		// longitude as text, and Double.parseDouble throws NumberFormatException if they are not
		// numeric.
		Address address = new Address();
		address.setStreet(field.getDescription());
		address.setNumber(field.getUnit());
		address.setName(field.getLabel());
		address.setNeighborhood(field.getGroup());
		address.setCity(field.getCategory());
		address.setState(field.getHint());
		address.setLatitude(Double.parseDouble(field.getTag()));
		address.setLongitude(Double.parseDouble(field.getCaption()));

		returnParams.putSerializable("address", address);
		// Choosing an address reports sync 0 and skips the removal of toggled-off entries done in
		// finishWithSync.
		returnParams.putInt("sync", 0);
		returnIntent.putExtras(returnParams);

		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Load favorites into the list
	 * 
	 */
	private void loadFavorites(ArrayList<Field> items) {
		try {
			// A new adapter is built for each load; on an exception it is logged and the previous
			// list stays.
			favorites = items;
			adapter = new FavoriteAdapter(getApplicationContext(), favorites,
					handler);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			Log.e(logTag, "loadDataFavorite: " + e.getMessage());
		}
	}

	/**
	 * Enable activity Listeners
	 * 
	 */
	private void setListeners() {
		try {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithSync();
				}
			});
			listView.setTextFilterEnabled(true);
			listView.setCacheColorHint(0);
			// The item click listener does nothing; selections reach this activity through the
			// handler instead.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adr, View view,
						int position, long id) {

				}
			});

		} catch (Exception e) {
		}
	}

	/**
	 * Enable demo listeners
	 * 
	 */
	private void setDemoListener() {
		// An int preference from the dialog marks the demo as seen and reloads the list. A boolean
		// preference is written both to the device setting that checkDemo reads and to the store
		// under the given key, as "1" or "0".
		demoDialog.addListener(new PreferenceWriter() {
			@Override
			public void setIntPreference(String Key, int Preference) {
				viewDemo = true;
				loadFavorites(favoriteService.listFavorits());
			}

			@Override
			public void setBooleanPreference(String Key, boolean Preference) {
				if (Preference) {
					App.getSettings().getDevice().setIp("1");
					favoriteStore.putPreference(Key, "1");
				} else {
					App.getSettings().getDevice().setIp("0");
					favoriteStore.putPreference(Key, "0");
				}
			}
		});
	}

	/**
	 * Check demo dialog
	 * 
	 */
	private boolean checkDemo() {
		if (App.getSettings().getDevice().getIp().equals("0")) {
			demoDialog = new DemoDialog(this, R.layout.lyt_demo_favorite,
					"demoFav");
			setDemoListener();
			demoDialog.show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Remove favorites toggled off; returns whether any was removed
	 * 
	 */
	private boolean hasDisabledItems() {
		// Each OFF entry is removed from storage by its getQuantity value; the in-memory list is
		// not changed.
		boolean hasDeleted = false;

		if (favorites != null) {
			for (Field field : favorites) {
				if (field.getToggle() == Field.Toggle.OFF) {
					favoriteService.removeFavoritById(field.getQuantity());
					hasDeleted = true;
				}
			}
		}
		return hasDeleted;
	}

	/**
	 * Return to previous activity
	 * 
	 */
	private void finishWithSync() {
		// sync is 1 only when at least one entry was removed, and the null address tells the
		// caller nothing was chosen.
		boolean isSynced = hasDisabledItems();
		Intent returnIntent = new Intent();
		Bundle returnParams = new Bundle();

		returnParams.putSerializable("address", null);
		returnParams.putInt("sync", isSynced ? 1 : 0);
		returnIntent.putExtras(returnParams);

		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_act_favorite);

		findViews();
		setListeners();
		initState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the back button, so deletions are applied either
		// way.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finishWithSync();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// These keys must match the ones initState reads on recreation.
		state.putSerializable("appStatus", App.getSettings());
		state.putSerializable("fav", favorites);
		state.putBoolean("viewDemo", viewDemo);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed so it does not stay attached to a destroyed window.
		if (demoDialog != null) {
			demoDialog.dismiss();
		}
		super.onDestroy();
	}
}
