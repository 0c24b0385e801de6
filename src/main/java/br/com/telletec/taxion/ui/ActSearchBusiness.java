/*
 * Searches businesses by name near a latitude and longitude and returns the one the user taps.
 * Each search goes through TaxiRequestManager, and its answer arrives in the ServiceCallback's
 * onResultData. There a String payload is shown as a message in the InfoDialog, and any other
 * payload is taken as the list of StringPair results for BusinessAdapter. Tapping a row returns
 * that pair as the "business" extra with RESULT_OK, while the back button returns RESULT_CANCELED.
 * The controller, its dialog info, the dialog state, the results and the coordinates are saved
 * across recreation. restoreState must create the dialog and the controller before onCreate
 * attaches listeners to them.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.BusinessAdapter;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.StringPair;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActSearchBusiness extends Activity {

	private ImageButton btnSearch;
	private ImageButton btnBack;

	private ListView listBusiness;

	private ArrayList<StringPair> businesses;
	private BusinessAdapter adapter;

	private EditText txtSearch;

	/**
	 * May be replaced by showFormDialog, so any code holding it must read the field, not keep an
	 * old reference.
	 */
	private InfoDialog loadingDialog;

	/**
	 * Coordinates are kept as strings, exactly as the intent or saved state gives them, and are
	 * passed unchanged to every search.
	 */
	private String latitude;
	private String longitude;

	private TaxiRequestManager controller;

	private void bindViews() {
		try {
			btnBack = (ImageButton) findViewById(R.id.imgBack);
			btnSearch = (ImageButton) findViewById(R.id.imgSearch);

			txtSearch = (EditText) findViewById(R.id.txtSearch);
			listBusiness = (ListView) findViewById(R.id.lvBusiness);
		} catch (Exception ignored) {
		}
	}

	private void closeActivity(int action) {
		// Action 0 means RESULT_OK and anything else means RESULT_CANCELED. The only call here
		// passes 1.
		setResult((action == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED));
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	private void restoreState(Bundle savedInstanceState) {
		// Created on both paths, so onSaveInstanceState and setupDialogListener always find a
		// dialog.
		loadingDialog = new InfoDialog(this, this);

		if (savedInstanceState == null) {
			controller = new TaxiRequestManager(this);
			readIntent();
		} else {
			App.setSession((Session) savedInstanceState.getSerializable("appStatus"));
			latitude = savedInstanceState.getString("lat");
			longitude = savedInstanceState.getString("lng");

			// Runs after the dialog above exists, because a CLOSING state dismisses that dialog.
			// Any other shown state replaces it with a new one.
			showFormDialog((FormField) savedInstanceState.getSerializable("dialogMain"));

			controller = (TaxiRequestManager) savedInstanceState.getSerializable("ctrDisp");
			// The deserialized controller is re-bound to this activity along with its saved dialog
			// info before any search can use it.
			controller.attach(this, this, (FormField) savedInstanceState.getSerializable("dialog"));

			// A null saved list leaves the list view without an adapter.
			showBusinesses((ArrayList<StringPair>) savedInstanceState.getSerializable("sea"));
		}
	}

	private void finishWithBusiness(StringPair pair) {
		Intent carrier = new Intent();
		Bundle extras = new Bundle();

		extras.putSerializable("business", pair);

		carrier.putExtras(extras);
		setResult(Activity.RESULT_OK, carrier);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Exibe o painel de mensagens
	 *
	 * @param dial informacoes a serem apresentadas, se for o caso
	 */
	private void showFormDialog(FormField dial) {
		// A null state, or one not editable, shows nothing. A CLOSING state only
		// dismisses the current dialog.
		if (dial == null || !dial.getEditable()) return;

		if (dial.getState() == FormField.FieldState.CLOSING) {
			loadingDialog.dismiss();
			return;
		}

		// A fresh dialog replaces the field. Because restoreState runs before setupDialogListener
		// in onCreate, the listener is attached to this new dialog.
		loadingDialog = new InfoDialog(this, this);
		loadingDialog.showInfo(dial.getMaxLength(), dial.getVisible(), dial.getLocked());

		// Atualiza o estado do dialogo
		loadingDialog.setState(dial);
	}

	private void searchBusinesses(final String keyword) {
		// Routed through runOnUiThread, so the request is issued on the UI thread even when called
		// from elsewhere.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				controller.getListBusinessName(0, keyword, latitude, longitude, true);
			}
		});
	}

	private void showBusinesses(ArrayList<StringPair> address) {

		businesses = address;

		// Null results keep the previous adapter and rows in place.
		if (businesses != null) {
			adapter = new BusinessAdapter(getApplicationContext(), businesses);
			listBusiness.setAdapter(adapter);
		}
	}

	// Defines what should happen when the user interacts with the form
	private void setupListeners() {
		try {
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes 1, so this exit returns RESULT_CANCELED.
					closeActivity(1);
				}
			});

			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The keyboard is hidden before the search so it does not cover the results.
					TaxionUtils.hideKeyboard(v.getContext(), txtSearch);
					searchBusinesses(txtSearch.getText().toString());
				}
			});

			listBusiness.setTextFilterEnabled(true);
			listBusiness.setCacheColorHint(0);
			listBusiness.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The tapped row's pair becomes the activity's result.
					finishWithBusiness((StringPair) adapter.getItem(position));
				}
			});

		} catch (Exception ignored) {
		}
	}
	
	private void readIntent(){
		Intent carrier = getIntent();
		
		String search = carrier.getExtras().getString("search");
		latitude = carrier.getExtras().getString("lat");
		longitude = carrier.getExtras().getString("lng");
		
		// A non-empty search term from the intent is put in the box and searched at once. An empty
		// one leaves the box for typing and brings up the keyboard.
		if (!search.equals("")){
			txtSearch.setText(search);
			searchBusinesses(txtSearch.getText().toString());
		}else{
			showKeyboardLater();
		}
	}
	
	private void showKeyboardLater() {
		// A daemon timer, so its thread does not keep the process alive.
		final Timer timer = new Timer(true);

		// Fires once after 500 ms; the keyboard is then toggled on the UI thread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Cancelling inside the task ends the timer thread after this single run.
				timer.cancel();
				// TimerTask runs on the timer thread, so the keyboard call is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TaxionUtils.toggleKeyboard(ActSearchBusiness.this, txtSearch);
					}
				});
			}
		}, 500);

	}

	/**
	 * Listener para os botoes do dialogo de informacao
	 */
	private void setupDialogListener() {
		loadingDialog.addListener(new ResponseListener() {
			@Override
			public void onSuccess(int type, Object data) {
				// Only event type 1 is handled, and it closes the dialog. All other callbacks are
				// left empty.
				if (type == 1) loadingDialog.dismiss();
			}

			@Override
			public void onStatus(int type) {
			}

			@Override
			public void onResponse(Object obj, Object obj2, Object obj3, String str) {
			}

			@Override
			public void onResult(int type, Object data) {
			}

			@Override
			public void onFailure(int type, Object payload) {
			}

			@Override
			public void onCancel(int type, Object data) {
			}
		});
	}

	/**
	 * Atende aos eventos do servico de comunicacao
	 */
	private void setupControllerListener() {
		controller.setListener(new ServiceCallback() {
			@Override
			public void onResultTextPair(ServiceCallback.ServiceResult code, String data, String message) {
			}

			@Override
			public void onResultText(ServiceCallback.ServiceResult code, String message) {
			}

			@Override
			public void onResultStatus(ServiceCallback.ServiceResult code) {
			}

			@Override
			public void onResultPayload(ServiceCallback.ServiceResult code, Object payload) {
			}

			@Override
			public void onResultOther(ServiceCallback.ServiceResult code) {
			}

			@Override
			public void onResultOtherDetail(ServiceCallback.ServiceResult code, Object payload) {
			}

			@Override
			public void onResultOk(ServiceCallback.ServiceResult code) {
			}

			@Override
			public void onResultNotFound(ServiceCallback.ServiceResult code) {
			}

			@Override
			public void onResultNew(ServiceCallback.ServiceResult code) {
			}

			@Override
			public void onResultNewDetail(ServiceCallback.ServiceResult code, Object payload) {
			}

			@Override
			public void onResultMessages(ServiceCallback.ServiceResult code, String status, String message) {
			}

			@Override
			public void onResultMessage(ServiceCallback.ServiceResult code, String message) {
			}

			@Override
			public void onResultList(ServiceCallback.ServiceResult code, ArrayList<Option> options) {
			}

			@Override
			public void onResultItems(ServiceCallback.ServiceResult code, List<MapMarker> markers) {
			}

			@Override
			public void onResultFlag(ServiceCallback.ServiceResult code, boolean state) {
			}

			@Override
			public void onResultExtra(ServiceCallback.ServiceResult code, Object payload) {
			}

			@Override
			public void onResultExpired(ServiceCallback.ServiceResult code) {
			}

			@Override
			public void onResultExpiredDetail(ServiceCallback.ServiceResult code, Object payload) {
			}

			@Override
			public void onResultDetail(ServiceCallback.ServiceResult code, Object payload) {
			}

			@Override
			public void onResultData(ServiceCallback.ServiceResult code, Object payload) {
				// A String payload is a message for the user, shown in the dialog with the info
				// icon and the values -1 and 3000 passed through to showResult. Any other payload,
				// including null, goes to showBusinesses, and a null payload is ignored there.
				if (payload instanceof String) {
					loadingDialog.showInfo(R.drawable.ic_info, false, false);
					loadingDialog.showResult((String) payload, -1, 3000, null);
				} else {
					// The payload is cast to the result list without a check, so the controller
					// must deliver an ArrayList of StringPair here.
					showBusinesses((ArrayList<StringPair>) payload);
				}
			}

			@Override
			public void onResultCode(ServiceCallback.ServiceResult code, int state) {
			}

			@Override
			public void onResultCancel(ServiceCallback.ServiceResult code) {
			}

			@Override
			public void onResultValue(ServiceCallback.ServiceResult code, Object payload) {
			}

			@Override
			public void onError(String message) {
			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_act_search_business);

		bindViews();

		setupListeners();

		// Must precede the two listener setups below, because it creates the dialog and controller
		// they attach to.
		restoreState(savedInstanceState);

		setupDialogListener();

		setupControllerListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing is dismissed when the activity is destroyed.
		if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismissSafely();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("appStatus", App.getSession());
		// Saved as "dialogMain" and replayed through showFormDialog on restore.
		outState.putSerializable("dialogMain", loadingDialog.getState());

		// The controller's own dialog info is saved separately from the controller and is handed
		// back to it through attach.
		outState.putSerializable("dialog", controller.getDialogInfo());
		outState.putSerializable("ctrDisp", controller);
		
		outState.putSerializable("sea", businesses);

		outState.putString("lat", latitude);
		outState.putString("lng", longitude);
	}

}
