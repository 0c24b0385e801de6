/*
 * Shows the payment step for a finished ride: driver and ride details from a Customer extra, the
 * card in use, and a confirm button whose request depends on the ride's session key. Key "CS"
 * requests a card payment, "E" sends payment status E, and any other key goes to applyPrice. On
 * SUCCESS, onResultValue or onResultNewDetail finishes with RESULT_OK. A SUCCESS in
 * onResultOtherDetail stores the new card token in the ride and redraws the card. Cancelling the
 * price-review prompt sends status ZR, and any ActDispatch event closes the screen as cancelled.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.CardAdapter;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.Customer;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ActPayment extends Activity {

	/**
	 * Filled in fillRideDetails from Customer getters whose names differ from these labels; see
	 * that method for the mapping.
	 */
	private TextView driverName, plate, cooperative, vehicle, phone, price, cardNumber, cardName;
	private ImageButton backButton;
	private ImageView cardFlag;
	private Button confirmButton, reviewPriceButton, changeCardButton;
	private CircleImageView driverPhoto;
	/**
	 * Comes from the "ride" extra or saved state. Its region holds the token of the card in use,
	 * and its session key selects the confirm action.
	 */
	private Customer ride;
	private InfoDialog waitDialog;
	private AlertDialog cardDialog;
	private TaxiRequestManager dispatchController;

	/**
	 * Linear search of the session's cards by token. It returns null when none match, and showCard
	 * then shows nothing.
	 */
	private PaymentCard findCardById(String region) {
		List<PaymentCard> cards = App.getSettings().getSettings().getCards();
		for (PaymentCard card : cards)
			if (card.getToken().equals(region))
				return card;
		return null;
	}

	/**
	 * Any failed lookup or cast is swallowed, and the failing field and those after it stay null.
	 */
	private void initViews() {
		try {
			backButton = (ImageButton) findViewById(R.id.imgBack);
			driverPhoto = (CircleImageView) findViewById(R.id.ivPhoto);
			driverName = (TextView) findViewById(R.id.txtNome);
			plate = (TextView) findViewById(R.id.txtPlaca);
			cooperative = (TextView) findViewById(R.id.txtCoop);
			vehicle = (TextView) findViewById(R.id.txtViatura);
			phone = (TextView) findViewById(R.id.txtTelefone);
			price = (TextView) findViewById(R.id.txtValor);
			reviewPriceButton = (Button) findViewById(R.id.btnValueReview);
			confirmButton = (Button) findViewById(R.id.btnConfirmPayment);
			cardNumber = (TextView) findViewById(R.id.txtNumberCard);
			cardName = (TextView) findViewById(R.id.txtNameCard);
			cardFlag = (ImageView) findViewById(R.id.ivFlagCard);
			changeCardButton = (Button) findViewById(R.id.btnChangeCard);
		} catch (Exception ex) {
		}
	}

	/**
	 * Code 0 gives RESULT_OK and anything else RESULT_CANCELED; the back button and ActDispatch
	 * events pass -1.
	 */
	private void finishWithResult(int requestCode) {
		setResult(requestCode == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Everything runs inside one try, and any failure is only logged, leaving the screen unfilled.
	 */
	private void restoreState(Bundle savedInstanceState) {
		waitDialog = new InfoDialog(this, this);
		Session appSettings;
		try {
			if (savedInstanceState == null) {
				dispatchController = new TaxiRequestManager(this);
				readRideExtra();
			} else {
				appSettings = (Session) savedInstanceState.getSerializable("appStatus");
				showDialog((FormField) savedInstanceState.getSerializable("dialogMain"));
				ride = (Customer) savedInstanceState.getSerializable("ride");
				dispatchController = (TaxiRequestManager) savedInstanceState.getSerializable("ctrDisp");
				dispatchController.attach(this, this, (FormField) savedInstanceState.getSerializable("dialog"));
				// The saved session replaces the current one only when none is set or the saved
				// one is newer: saved 200 against current 150 replaces it, while 150 against 200
				// keeps the current one.
				if (App.getSettings() == null || appSettings.getTimestamp() > App.getSettings().getTimestamp())
					App.setSession(appSettings);
			}
			fillRideDetails();
		} catch (Exception ex) {
			Log.e("ActRating", "restoreActivity: " + ex.getMessage());
		}
	}

	/**
	 * Runs on the UI thread. A null card changes nothing; otherwise the card layout is shown with
	 * getCvv, the holder name and the brand icon. The change button appears when the session has
	 * at least one card.
	 */
	private void showCard(final PaymentCard chosenCard) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chosenCard != null) {
					findViewById(R.id.lytCard).setVisibility(View.VISIBLE);
					cardNumber.setText(chosenCard.getCvv());
					cardName.setText(chosenCard.getHolderName());
					cardFlag.setImageResource(TaxionUtils.cardFlagResource(chosenCard.getBrand()));
					if (App.getSettings().getSettings().getCards().size() > 0)
						changeCardButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Only a non-null, editable saved state is handled: CLOSING dismisses the current dialog; any
	 * other state opens a new InfoDialog with the saved values and copies the state into it.
	 */
	private void showDialog(FormField dialogMain) {
		if (dialogMain != null) {
			if (dialogMain.getEditable()) {
				if (dialogMain.getState() == FormField.FieldState.CLOSING) {
					waitDialog.dismiss();
				} else {
					waitDialog = new InfoDialog(this, this);
					waitDialog.showInfo(dialogMain.getMaxLength(), dialogMain.getVisible(), dialogMain.getLocked());
					waitDialog.setState(dialogMain);
				}
			}
		}
	}

	private void requestPayment(final String rideCode, final String amountPayment) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Sends kind 0 with the ride code, the given amount, and the ride's own amount
					// and limit; exceptions are swallowed.
					dispatchController.setCredicardPayment(0, rideCode, amountPayment, ride.getAmount(), ride.getLimit(), true);
				} catch (Exception ex) {
				}
			}
		});
	}

	private void sendRideUpdate(final String rideId, final String oldRegion, final String newRegion) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Sends the old and the new card token for the ride; the reply arrives in
					// onResultOtherDetail.
					dispatchController.setChangeCredicard(0, rideId, oldRegion, newRegion, true);
				} catch (Exception ex) {
				}
			}
		});
	}

	private void changeRideStatus(final String rideId, final String status, final String value, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Used with status E from the confirm button and with ZR from a cancelled
					// price review.
					dispatchController.setPayment(0, rideId, status, value, message, true);
				} catch (Exception ex) {
				}
			}
		});
	}

	private void bindListeners() {
		try {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithResult(-1);
				}
			});
			reviewPriceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showReviewPriceDialog();
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Comparing getSessionKey with equals needs a non-null key. getCardNumber is
					// the same value shown as the price. In the fallback branch commas become
					// dots, so "25,50" is passed as "25.50".
					if (ride.getSessionKey().equals("CS"))
						requestPayment(ride.getCode(), ride.getCardNumber());
					else if (ride.getSessionKey().equals("E"))
						changeRideStatus(ride.getCode(), "E", ride.getCardNumber(), "0");
					else
						applyPrice(ride.getCardNumber().replace(",", "."));
				}
			});
			changeCardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCardChoice();
				}
			});
		} catch (Exception ex) {
		}
	}

	private void setupRequestCallback() {
		dispatchController.setListener(new ServiceCallback() {

			@Override
			public void onResultTextPair(ServiceResult result, String message, String refresh) {

			}

			@Override
			public void onResultOther(ServiceResult result) {

			}

			@Override
			public void onResultCode(ServiceResult result, int code) {

			}

			@Override
			public void onResultNew(ServiceResult result) {

			}

			@Override
			public void onResultData(ServiceResult result, Object data) {

			}

			@Override
			public void onResultList(ServiceResult result, ArrayList<Option> list) {

			}

			@Override
			public void onResultMessages(ServiceResult result, String message, String refresh) {

			}

			@Override
			public void onResultItems(ServiceResult result, List<MapMarker> items) {

			}

			@Override
			public void onResultCancel(ServiceResult result) {

			}

			@Override
			public void onResultValue(ServiceResult result, Object value) {
				// Either SUCCESS result here or in onResultNewDetail closes the screen with
				// RESULT_OK.
				if (result == ServiceResult.SUCCESS) {
					finishWithResult(0);
				}
			}

			@Override
			public void onResultFlag(ServiceResult result, boolean flag) {

			}

			@Override
			public void onResultStatus(ServiceResult result) {

			}

			@Override
			public void onResultPayload(ServiceResult result, Object payload) {

			}

			@Override
			public void onResultMessage(ServiceResult result, String message) {

			}

			@Override
			public void onResultDetail(ServiceResult result, Object driver) {

			}

			@Override
			public void onResultNewDetail(ServiceResult result, Object driver) {
				if (result == ServiceResult.SUCCESS)
					finishWithResult(0);
			}

			@Override
			public void onResultText(ServiceResult result, String message) {

			}

			@Override
			public void onResultOtherDetail(ServiceResult result, Object obj) {
				if (result == ServiceResult.SUCCESS) {
					// The object is cast to a String card token. Storing it in the ride means
					// later card choices compare against the new token.
					String region = (String) obj;
					ride.setRegion(region);
					showCard(findCardById(region));
				}
			}

			@Override
			public void onResultExpired(ServiceResult result) {

			}

			@Override
			public void onResultOk(ServiceResult result) {

			}

			@Override
			public void onResultExtra(ServiceResult result, Object obj) {

			}

			@Override
			public void onResultExpiredDetail(ServiceResult result, Object driver) {

			}

			@Override
			public void onResultNotFound(ServiceResult result) {

			}

			@Override
			public void onError(String error) {

			}

		});
	}

	private void setupActionListener() {
		// Registers a static listener on ActDispatch; onDestroy clears it so events stop reaching
		// this activity.
		ActDispatch.setListener(new ActDispatch.DispatchListener() {
			@Override
			public void onEvent(int callId) {
				finishWithResult(-1);
			}
		});
	}

	private void setupDialogListener() {
		waitDialog.addListener(new ResponseListener() {
			@Override
			public void onStatus(int arg) {

			}

			@Override
			public void onSuccess(int requestId, Object obj) {
				// Any success from the wait dialog just dismisses it.
				waitDialog.dismiss();
			}

			@Override
			public void onResult(int requestId, Object obj) {
			}

			@Override
			public void onFailure(int sequence, Object result) {
			}

			@Override
			public void onResponse(Object s, Object record, Object info, String o1) {
			}

			@Override
			public void onCancel(int requestId, Object obj) {
				waitDialog.dismiss();
				// Id 1 is the id given to both buttons of the price-review prompt. Cancelling it
				// sends status ZR with value "-1".
				if (requestId == 1)
					changeRideStatus(ride.getCode(), "ZR", "-1", "ZR");
			}
		});
	}

	/**
	 * Requires the intent to carry an extras bundle.
	 */
	private void readRideExtra() {
		Bundle extras = getIntent().getExtras();
		ride = (Customer) extras.getSerializable("ride");
		if (ride != null && ride.getSessionKey().equals("PP"))
			loadPaymentOptions();
	}

	private void loadPaymentOptions() {

	}

	/**
	 * Does nothing without a ride. The fields show email, address, gender, document and a
	 * formatted street value in that order. The price shows "R$ " plus getCardNumber, e.g. "R$
	 * 25,50". The photo is decoded only when present, and a card is shown only for key "CS".
	 */
	private void fillRideDetails() {
		if (ride != null) {
			if (ride.getPhoto() != null)
				driverPhoto.setImageBitmap(TaxionUtils.bytesToBitmap(ride.getPhoto()));
			driverName.setText(ride.getEmail());
			plate.setText(ride.getAddress());
			cooperative.setText(ride.getGender());
			vehicle.setText(ride.getDocument());
			phone.setText(TaxionUtils.formatPhone(ride.getStreet()));
			price.setText("R$ " + ride.getCardNumber());
			if (ride.getSessionKey().equals("CS"))
				showCard(findCardById(ride.getRegion()));
		}
	}

	private void applyPrice(final String value) {
	}

	private void showReviewPriceDialog() {
		// Both the yes and the no button use request id 1, which the dialog listener checks in
		// onCancel.
		waitDialog.showInfo(R.drawable.ic_notice, false, false);
		waitDialog.setInfoMessage(getString(R.string.lbl_msg_awaiting_review_price));
		waitDialog.showMessageWith(1, getString(R.string.lbl_yes), null);
		waitDialog.showAltMessageWith(1, getString(R.string.lbl_no), null);
	}

	/**
	 * The adapter and the click handler read the same card list, so which indexes it directly.
	 * Choosing the card already in use sends nothing.
	 */
	@SuppressLint("DefaultLocale")
	private void showCardChoice() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(new CardAdapter(this, App.getSettings().getSettings().getCards(), false, null), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PaymentCard choice = App.getSettings().getSettings().getCards().get(which);
				if (!choice.getToken().equals(ride.getRegion()))
					sendRideUpdate(ride.getCode(), ride.getRegion(), choice.getToken());
			}
		});
		cardDialog = builder.create();
		cardDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initViews, bindListeners, restoreState and the listener setups that
		// follow.
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_act_payment);
		initViews();
		bindListeners();
		// Must run before the dialog and request listeners are set, since it creates the
		// waitDialog and the controller they use.
		restoreState(savedInstanceState);
		setupActionListener();
		setupDialogListener();
		setupRequestCallback();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		// Clears the static ActDispatch listener before teardown and dismisses the wait dialog if
		// it is still showing.
		ActDispatch.clearListener();
		super.onDestroy();
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.dismissSafely();
	}

	/**
	 * The keys match those read in restoreState, and the controller is serialized with its dialog
	 * info.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("appStatus", App.getSettings());
		outState.putSerializable("ride", ride);
		outState.putSerializable("dialogMain", waitDialog.getState());
		outState.putSerializable("dialog", dispatchController.getDialogInfo());
		outState.putSerializable("ctrDisp", dispatchController);
	}
}
