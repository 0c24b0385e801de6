/*
 * Lists the saved payment cards and lets the user delete one or open card registration. Cards come
 * from App settings; latitude and longitude come from the launching intent and are forwarded to
 * ActRegisterCard under request code 100, and an empty list opens registration at once. A delete
 * goes through a confirmation dialog with id 1, then TaxiRequestManager.removeCredicard, and only
 * the controller's successful onResultExpiredDetail callback removes the card from the adapter,
 * the local list and the settings list. onCreate binds views and their listeners first, then
 * restoreState creates the dialog, controller and adapter that the later dialog and controller
 * listeners need.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.CardAdapter;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;
import java.util.List;

public class ActCards extends Activity {

	private ImageButton backButton;
	private Button registerButton;

	private ListView listView;

	private InfoDialog dialog;
	private CardAdapter cardsAdapter;

	private TaxiRequestManager controller;
	/**
	 * On a fresh start this is the same list object as the settings' cards, so removing from one
	 * also removes from the other and the second remove in onResultExpiredDetail finds nothing.
	 */
	private ArrayList<PaymentCard> cards;

	private double latitude;
	private double longitude;

	private void loadInitialData() {
		this.controller = new TaxiRequestManager(this);
		this.cards = App.getSettings().getSettings().getCards();

		Intent intent = getIntent();
		// getExtras() must be non-null, so the launching intent has to carry extras; a missing key
		// reads as 0.0.
		this.latitude = intent.getExtras().getDouble("lat");
		this.longitude = intent.getExtras().getDouble("lng");

		// Only an empty list triggers registration; a null list skips it here and reaches the
		// adapter as null.
		if (this.cards != null && this.cards.size() == 0) {
			openRegisterCard();
		}

	}

	private void restoreState(Bundle savedInstanceState) {
		// A dialog exists before showDialog runs, since a CLOSING state calls dismiss on it and
		// onSaveInstanceState reads its state.
		dialog = new InfoDialog(this, this);

		if (savedInstanceState == null) {
			loadInitialData();
		} else {
			// Settings are restored before anything else reads them; the controller is
			// deserialized and then attach rebinds it to this activity with its saved dialog info.
			App.setSettings((Session) savedInstanceState.getSerializable("appStatus"));
			showDialog((FormField) savedInstanceState.getSerializable("dialogMain"));
			this.cards = (ArrayList<PaymentCard>) savedInstanceState.getSerializable("rest");
			this.controller = (TaxiRequestManager) savedInstanceState.getSerializable("ctrDisp");
			this.controller.attach(this, this, (FormField) savedInstanceState.getSerializable("dialog"));
			this.latitude = savedInstanceState.getDouble("lat");
			this.longitude = savedInstanceState.getDouble("lng");
		}

		initDialogs();
		loadCardsList();
	}

	private void removeCard(final PaymentCard card) {
		// removeCredicard runs on the UI thread; if it throws, the user gets a long toast and the
		// card stays listed, since removal happens only in the controller callback.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					controller.removeCredicard(0, card, true);
				} catch (Exception e) {
					Log.e(logTag, "removeCard: " + e.getMessage());
					Toast.makeText(ActCards.this, "Não foi possível apagar o cartão.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showDialog(FormField state) {
		if (state == null || !state.getEditable())
			return;

		if (state.getState() == FormField.FieldState.CLOSING) {
			dialog.dismiss();
			return;
		}

		dialog = new InfoDialog(this, this);
		dialog.showInfo(state.getMaxLength(), state.getVisible(), state.getLocked());
		dialog.setState(state);
	}

	private void initDialogs() {
	}

	private void confirmDeleteCard(PaymentCard card) {
		dialog.showInfo(R.drawable.ic_notice, false, false);
		dialog.setInfoMessage("Deseja realmente apagar o cartão " + card.getCvv() + "?");

		// onSuccess casts its value for id 1 to PaymentCard, so the object handed to
		// showAltMessageWith must be the card.
		dialog.showMessage(1, getString(R.string.lbl_no));
		dialog.showAltMessageWith(1, getString(R.string.lbl_yes), card);
	}

	private void setDialogListener() {
		dialog.addListener(new ResponseListener() {

			@Override
			public void onStatus(int id) {
			}

			@Override
			public void onResult(int id, Object value) {
			}

			@Override
			public void onResponse(Object input, Object list, Object values, String value) {
			}

			@Override
			public void onFailure(int id, Object value) {
			}

			@Override
			public void onSuccess(int dialogId, Object value) {
				// The dialog closes before any action, and ids other than 1 do nothing further.
				dialog.dismiss();

				switch (dialogId) {
				case 1:
					removeCard((PaymentCard) value);
					break;
				}

			}

			@Override
			public void onCancel(int id, Object value) {
				dialog.dismiss();
			}

		});
	}

	private void setControllerListener() {
		this.controller.setListener(new ServiceCallback() {

			@Override
			public void onResultStatus(ServiceResult result) {
			}

			@Override
			public void onResultCode(ServiceResult result, int keysize) {
			}

			@Override
			public void onResultData(ServiceResult result, Object data) {
			}

			@Override
			public void onResultMessage(ServiceResult result, String message) {
			}

			@Override
			public void onResultMessages(ServiceResult result, String header, String message) {
			}

			@Override
			public void onResultList(ServiceResult result, ArrayList<Option> options) {
			}

			@Override
			public void onResultItems(ServiceResult result, List<MapMarker> value) {
			}

			@Override
			public void onResultFlag(ServiceResult result, boolean value) {
			}

			@Override
			public void onError(String value) {
			}

			@Override
			public void onResultCancel(ServiceResult result) {
			}

			@Override
			public void onResultPayload(ServiceResult result, Object value) {
			}

			@Override
			public void onResultText(ServiceResult result, String value) {
			}

			@Override
			public void onResultTextPair(ServiceResult result, String header, String pair) {
			}

			@Override
			public void onResultOk(ServiceResult result) {
			}

			@Override
			public void onResultValue(ServiceResult result, Object value) {
			}

			@Override
			public void onResultNotFound(ServiceResult result) {
			}

			@Override
			public void onResultDetail(ServiceResult result, Object location) {
			}

			@Override
			public void onResultExpired(ServiceResult result) {
			}

			@Override
			public void onResultExpiredDetail(ServiceResult result, final Object data) {
				// Only SUCCESS removes the card, and the removal is posted to the UI thread
				// because it changes the adapter behind the visible list.
				if (result == ServiceResult.SUCCESS) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cardsAdapter.removeCard((PaymentCard) data);
							cards.remove(data);
							App.getSettings().getSettings().getCards().remove(data);
						}
					});
				}
			}

			@Override
			public void onResultNew(ServiceResult result) {
			}

			@Override
			public void onResultNewDetail(ServiceResult result, Object value) {
			}

			@Override
			public void onResultOther(ServiceResult result) {
			}

			@Override
			public void onResultOtherDetail(ServiceResult result, Object detail) {
			}

			@Override
			public void onResultExtra(ServiceResult result, Object value) {
			}
		});
	}

	/**
	 * A failed lookup is ignored; bindListeners also catches its exceptions, so a null view there
	 * skips every listener set after it.
	 */
	private void bindViews() {
		try {
			backButton = (ImageButton) findViewById(R.id.imgBack);
			registerButton = (Button) findViewById(R.id.btnRegisterCard);

			listView = (ListView) findViewById(R.id.lvList);
		} catch (Exception ex) {
		}
	}

	private void bindListeners() {
		try {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithResult(false);
				}
			});

			// Item taps do nothing; deletion is reached only through the adapter's delete
			// listener.
			listView.setTextFilterEnabled(true);
			listView.setCacheColorHint(0);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				}
			});

			registerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openRegisterCard();
				}
			});

		} catch (Exception e) {
		}
	}

	private void loadCardsList() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// A new adapter is built on every call, wired to the delete confirmation, and
					// replaces the old one on the list view.
					cardsAdapter = new CardAdapter(ActCards.this, cards, true, null);
					cardsAdapter.setOnCardDeleteListener(new CardAdapter.OnCardDeleteListener() {
						@Override
						public void onDelete(int position, PaymentCard card) {
							confirmDeleteCard(card);
						}
					});
					listView.setAdapter(cardsAdapter);
				} catch (Exception e) {
					Log.e(logTag, "loadDataRequiredFields: " + e.getMessage());
				}
			}
		});
	}

	private void openRegisterCard() {
		Intent intent = new Intent(this, ActRegisterCard.class);
		intent.setFlags(android.R.id.background);
		intent.putExtra("lat", this.latitude);
		intent.putExtra("lng", this.longitude);
		// Request code 100 is the one onActivityResult checks before reloading.
		startActivityForResult(intent, 100);
	}

	private void finishWithResult(boolean ok) {
		// A true flag returns RESULT_OK with an empty bundle; false returns RESULT_CANCELED, which
		// is what both back paths use.
		if (ok) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}

		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100 && resultCode == RESULT_OK) {
			// After a successful registration the list is re-read from settings and the adapter
			// rebuilt; other results leave the list as it is.
			this.cards = App.getSettings().getSettings().getCards();
			loadCardsList();
		}
	}

	private final String logTag = ActRequiredFields.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_act_card);

		bindViews();
		bindListeners();
		restoreState(savedInstanceState);
		setDialogListener();
		setControllerListener();
	}

	@Override
	protected void onDestroy() {

		// An open dialog is dismissed before the window goes away.
		if (this.dialog != null && this.dialog.isShowing())
			this.dialog.dismissSafely();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same exit as the back button, so the caller sees
		// RESULT_CANCELED and the slide-right transition plays; returning true stops the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match those read in restoreState; the controller itself is serialized
		// along with its dialog info.
		outState.putSerializable("dialogMain", dialog.getState());
		outState.putSerializable("appStatus", App.getSettings());
		outState.putSerializable("rest", this.cards);
		outState.putSerializable("dialog", this.controller.getDialogInfo());
		outState.putSerializable("ctrDisp", this.controller);
		outState.putDouble("lat", this.latitude);
		outState.putDouble("lng", this.longitude);
	}

}
