/*
 * Collects a payment card's number, holder name, expiry, security code and CPF, reformats three of
 * these fields as they are typed, validates the form and hands a PaymentCard to the
 * TaxiRequestManager. onCreate binds the views and listeners first. initState then either reads
 * the launching intent or restores the session, dialog and controller from the saved bundle. Only
 * after that are the dialog and controller listeners attached, because restoring can replace both
 * objects. Submission starts from the register button or the keyboard Done action on the CPF
 * field. The screen closes with RESULT_OK only when the controller reports a successful detail
 * result, and the back button or key closes it with RESULT_CANCELED.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.telletec.taxion.R;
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
import java.util.Date;
import java.util.List;

public class ActRegisterCard extends Activity {

	/**
	 * Created in readIntent or deserialized in initState; setupControllerListener and submitCard
	 * assume one of those has already run, and the object is saved whole in onSaveInstanceState.
	 */
	private TaxiRequestManager controller;

	/**
	 * Coordinates taken from the intent extras or the saved bundle, kept across recreation and
	 * copied into the card's track fields on submit.
	 */
	private double lat, lng;
	
	private EditText cardNumberField;
	private EditText cardNameField;
	private EditText cardValidField;
	private EditText codeSecurityField;
	private EditText cpfField;
	private ImageButton backButton;
	private Button registerButton;
	private InfoDialog dialog;
	
	/**
	 * Each holds start + count from the last beforeTextChanged of its field and is passed to the
	 * matching TaxionUtils formatter in afterTextChanged.
	 */
	int cpfCursor = 0, cardNumberCursor = 0, cardValidCursor = 0;

	// Flag to control text formatting state
	private boolean formatting;

	/**
	 * Requires the launching intent to carry extras. A missing lat or lng reads as 0.0, and an
	 * "alert" value of 1 shows the new-card notice at once.
	 */
	private void readIntent() {
		controller = new TaxiRequestManager(this);
		
		Intent i = getIntent();
		lat = i.getExtras().getDouble("lat");
		lng = i.getExtras().getDouble("lng");

		if (i.getExtras().getInt("alert") == 1) {
			showNewCardAlert();
		}
	}

	// The text color argument is not applied; the text is always shown in black
	private void setFieldStyle(int container, int editText, int background, int textColor) {
		if(background != 0){
			findViewById(container).setBackgroundResource(background);
		}else{
			findViewById(container).setBackgroundResource(0);
		}
		((EditText)findViewById(editText)).setTextColor(getResources().getColor(R.color.black));
	}
	
	/**
	 * Posts the save to the UI thread and calls setCredicard with 0 and true whatever opt is. Any
	 * exception is discarded, so the only outcome the screen reacts to is the controller callback
	 * handled in setupControllerListener.
	 */
	private void submitCard(final int opt, final PaymentCard card) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					controller.setCredicard(0, card, true);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * A fresh launch reads the intent. A recreation restores values in the reverse of the
	 * onSaveInstanceState writes: session, dialog state, the controller itself, then the
	 * coordinates.
	 */
	private void initState(Bundle savedInstanceState) {
		dialog = new InfoDialog(this, this);
		if (savedInstanceState == null) {
			readIntent();
		} else {
			App.setSettings((Session) savedInstanceState.getSerializable("appStatus"));
			showDialog((FormField) savedInstanceState.getSerializable("dialogMain"));
			controller = (TaxiRequestManager) savedInstanceState.getSerializable("ctrDisp");
			// The deserialized controller is rebound to this activity through attach, together
			// with the dialog info it saved.
			controller.attach(this, this, (FormField) savedInstanceState.getSerializable("dialog"));
			lat = savedInstanceState.getDouble("lat");
			lng = savedInstanceState.getDouble("lng");
		}
		onStateReady();
	}
	
	/**
	 * Rebuilds the dialog only for a saved state that is non-null and editable. A CLOSING state
	 * just dismisses the current dialog; any other state replaces the dialog with a new InfoDialog
	 * configured from the saved fields.
	 */
	private void showDialog(FormField field){
		if(field != null && field.getEditable()){
			if (field.getState() == FormField.FieldState.CLOSING) {
				dialog.dismiss();
				return;
			} else {
				dialog = new InfoDialog(this, this);
				dialog.showInfo(field.getMaxLength(), field.getVisible(),
						field.getLocked());
				dialog.setState(field);
			}
		}
	}

	/**
	 * On success the caller gets RESULT_OK with an empty extras bundle, so it learns only that a
	 * card was registered, not the card's data.
	 */
	private void finishWithResult(boolean result){
		if(result){
			Intent data = new Intent();
            Bundle bDados = new Bundle();
            data.putExtras(bDados);
            setResult(Activity.RESULT_OK, data);
		}else{
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	private void onStateReady() {
	}

	/**
	 * Success and cancel close the dialog, and the other responses do nothing. This must run after
	 * initState, because showDialog may have swapped in a new dialog instance.
	 */
	private void setupDialogListener() {
		dialog.addListener(new ResponseListener() {			
			@Override
			public void onStatus(int opt) {
			}
			
			@Override
			public void onResult(int opt, Object val) {
			}
			
			@Override
			public void onSuccess(int opt, Object val) {
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(int opt, Object val) {
			}
			
			@Override
			public void onResponse(Object opt, Object val1, Object val2, String status) {
			}
			
			@Override
			public void onCancel(int opt, Object val) {
				dialog.dismiss();
			}
		});
	}
	
	private void setupControllerListener() {
		controller.setListener(new ServiceCallback() {

			@Override
			public void onResultStatus(ServiceResult result){
			}

			// Only a SUCCESS detail result ends the screen. Errors and every other callback are
			// ignored, so the form stays open for another try.
			@Override
			public void onResultDetail(ServiceResult result, Object val) {
				if (result == ServiceResult.SUCCESS) {
					finishWithResult(true);
				}
			}

			@Override
			public void onResultExtra(ServiceResult result, Object val) {

			}

			@Override
			public void onResultList(ServiceResult result, ArrayList<Option> op) {

			}
			
			@Override
			public void onResultItems(ServiceResult result, List<MapMarker> markets) {

			}

			@Override
			public void onResultFlag(ServiceResult result, boolean val) {

			}

			@Override
			public void onResultMessage(ServiceResult result, String val) {

			}

			@Override
			public void onError(String val) {
			}

			@Override
			public void onResultNew(ServiceResult result) {

			}
			
			@Override
			public void onResultOther(ServiceResult result) {

			}
			
			@Override
			public void onResultExpired(ServiceResult result) {

			}

			@Override
			public void onResultNotFound(ServiceResult result) {

			}

			@Override
			public void onResultPayload(ServiceResult result, Object val) {

			}

			@Override
			public void onResultOtherDetail(ServiceResult result, Object val) {

			}

			@Override
			public void onResultNewDetail(ServiceResult result, Object val) {

			}

			@Override
			public void onResultExpiredDetail(ServiceResult result, Object val) {

			}

			@Override
			public void onResultData(ServiceResult result, Object val) {

			}

			@Override
			public void onResultText(ServiceResult result, String val) {

			}

			@Override
			public void onResultTextPair(ServiceResult result, String val1,
					String val2) {

			}

			@Override
			public void onResultCode(ServiceResult result, int val) {

			}

			@Override
			public void onResultValue(ServiceResult result, Object val) {

			}

			@Override
			public void onResultOk(ServiceResult result) {

			}

			@Override
			public void onResultCancel(ServiceResult result) {

			}

			@Override
			public void onResultMessages(ServiceResult result, String val1, String val2){
			}

		});
	}
	
	/**
	 * A failed lookup or cast is swallowed, leaving that field and the ones after it null.
	 */
	private void bindViews() {
		try {
			cardNumberField = (EditText) findViewById(R.id.txtCardNumber);
			cardNameField = (EditText) findViewById(R.id.txtCardName);
			cardValidField = (EditText) findViewById(R.id.txtCardValid);
			codeSecurityField = (EditText) findViewById(R.id.txtCodeSecurity);
			cpfField = (EditText) findViewById(R.id.txtCPF);
			backButton = (ImageButton) findViewById(R.id.imgBack);
			registerButton = (Button) findViewById(R.id.btnRegisterCard);
			
		} catch (Exception e) {
		}
	}

	/**
	 * All three formatted fields share the one formatting flag. Any exception while wiring is
	 * swallowed, so listeners after the failing one are not attached.
	 */
	private void bindListeners() {
		try {
			cardNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						setFieldStyle(R.id.lytCardNumber, R.id.txtCardNumber, R.drawable.mol_top_cornes_select, R.color.black);
					}else{
						setFieldStyle(R.id.lytCardNumber, R.id.txtCardNumber, R.drawable.mol_top_cornes, R.color.gray_dark);
					}
				}
			});
			
			cardNumberField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					// Records where the edit ends. For example, typing one character at position 4
					// gives start 4 and count 0, so the cursor value is 4.
					cardNumberCursor = (start + count);
				}

				@Override
				public void afterTextChanged(Editable s) {
					// setText below fires this watcher again synchronously, and the flag lets that
					// nested call reset itself and return. For example, the user types a digit:
					// the flag is false, so it is set to true and setText runs; the nested call
					// sees true, sets it back to false and stops, so the formatted text is not
					// reformatted again.
					if (formatting) {
						formatting = false;
						return;
					}

					formatting = true;
					cardNumberField.setText(TaxionUtils.formatCardNumber(cardNumberField.getText().toString(), cardNumberCursor));
					// After reformatting, the caret is always placed at the end of the text,
					// whatever the recorded cursor was.
					cardNumberField.setSelection(cardNumberField.getText().toString().length());
				}
			});
			
			cardNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						setFieldStyle(R.id.lytCardName, R.id.txtCardName, R.drawable.mol_middle_cornes_select, R.color.black);
					}else{
						setFieldStyle(R.id.lytCardName, R.id.txtCardName, R.drawable.mol_middle_cornes, R.color.gray_dark);
					}
				}
			});
			
			cardValidField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						setFieldStyle(R.id.lytCardValid, R.id.txtCardValid, R.drawable.mol_middle_cornes_select, R.color.black);
					}else{
						setFieldStyle(R.id.lytCardValid, R.id.txtCardValid, R.drawable.mol_middle_cornes, R.color.gray_dark);
					}
				}
			});
			
			codeSecurityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						setFieldStyle(R.id.lytCodeSecurity, R.id.txtCodeSecurity, R.drawable.mol_middle_cornes_select, R.color.black);
					}else{
						setFieldStyle(R.id.lytCodeSecurity, R.id.txtCodeSecurity, R.drawable.mol_middle_cornes, R.color.gray_dark);
					}
				}
			});
			
			cardValidField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					// Same guard pattern as the card number, using the expiry formatter and its
					// own cursor.
					cardValidCursor = (start + count);
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (formatting) {
						formatting = false;
						return;
					}

					formatting = true;
					cardValidField.setText(TaxionUtils.formatSlashed(cardValidField.getText().toString(), cardValidCursor));
					cardValidField.setSelection(cardValidField.getText().toString().length());
				}
			});
			
			cpfField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						setFieldStyle(R.id.lytCPF, R.id.txtCPF, R.drawable.mol_bottom_cornes_select, R.color.black);
					}else{
						setFieldStyle(R.id.lytCPF, R.id.txtCPF, R.drawable.mol_bottom_cornes, R.color.gray_dark);
					}
				}
			});
			
			cpfField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					// Same guard pattern again, using the document formatter for the CPF.
					cpfCursor = (start + count);
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (formatting) {
						formatting = false;
						return;
					}

					formatting = true;
					cpfField.setText(TaxionUtils.formatDocument(cpfField.getText().toString(), cpfCursor));
					cpfField.setSelection(cpfField.getText().toString().length());
				}
			});
			
			cpfField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView tv, int action, KeyEvent event) {
	                // Done on the last field submits the form; other editor actions fall through
	                // to default handling by returning false.
	                if (action == EditorInfo.IME_ACTION_DONE) {
	                    submitForm();
	                    return true;
	                }
	                return false;
	            }
	        });
			
			backButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                finishWithResult(false);
	            }
	        });
			
			registerButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	submitForm();
	            }
	        });
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Checks the fields top to bottom and stops at the first bad one, showing the shared alert and
	 * focusing that field. The card number must have 13 to 19 characters once spaces are removed;
	 * for example, "4111 1111 1111 1111" counts 16.
	 */
	private boolean validateForm(){
		View view;
		if((cardNumberField.getText().toString().replace(" ", "").length() < 13) || (cardNumberField.getText().toString().replace(" ", "").length() > 19)){
			showInvalidDataAlert();
			view = cardNumberField;
		}else if(cardNameField.getText().toString().equals("")){
			showInvalidDataAlert();
			view = cardNameField;
		}else if(cardValidField.getText().toString().equals("") || (cardValidField.getText().toString().length() < 5) || !cardValidField.getText().toString().contains("/")){
			showInvalidDataAlert();			
			view = cardValidField;			
		}else if(((cardValidField.getText().toString().split("/")[0].equals("")) || (!TaxionUtils.isNumeric(cardValidField.getText().toString().split("/")[0]))
				|| (Integer.parseInt(cardValidField.getText().toString().split("/")[0]) < 1 || Integer.parseInt(cardValidField.getText().toString().split("/")[0]) > 12)) ||
				((cardValidField.getText().toString().split("/")[1].equals("")) || (!TaxionUtils.isNumeric(cardValidField.getText().toString().split("/")[1])) ||
						(Integer.parseInt(cardValidField.getText().toString().split("/")[1]) < Integer.parseInt(TaxionUtils.formatDate(new Date(),"yy"))))){
			showInvalidDataAlert();
			view = cardValidField;			
		}else if(codeSecurityField.getText().toString().equals("") || !TaxionUtils.isNumeric(codeSecurityField.getText().toString())){
			showInvalidDataAlert();
			view = codeSecurityField;
		}else if(cpfField.getText().toString().length() != 14){
			showInvalidDataAlert();
			view = cpfField;
		}else{
			return true;
		}
		
		// Reached only when a branch above failed, so view has always been assigned.
		view.requestFocus();
		return false;
	}

	/**
	 * Builds the card only after every check passes; the split and parseInt calls below rely on
	 * the format validateForm has already confirmed.
	 */
	private void submitForm(){
		if(validateForm()){
			PaymentCard card = new PaymentCard();
			card.setNumber(cardNumberField.getText().toString());
			// The holder name is stored in upper case; the card number is stored as shown, spaces
			// included.
			card.setHolderName(cardNameField.getText().toString().toUpperCase());
			
			String[] date = cardValidField.getText().toString().split("/");
			// The month part of the expiry goes to setInstallments.
			card.setInstallments(Integer.parseInt(date[0]));
			// "20" is prefixed to the two-digit year, so "29" becomes 2029, and that value goes to
			// setExpirationMonth.
			card.setExpirationMonth(Integer.parseInt("20" + date[1]));
			
			// The numeric security code, parsed to an int, goes to setExpirationYear.
			card.setExpirationYear(Integer.parseInt(codeSecurityField.getText().toString()));
			card.setDocument(cpfField.getText().toString());
			// Latitude and longitude travel as strings in the track fields.
			card.setTrack2(String.valueOf(lat));
			card.setTrack1(String.valueOf(lng));
			
			submitCard(0, card);
		}
	}
	
	/**
	 * Used for every validation failure, so the message is the same whichever field failed.
	 */
	private void showInvalidDataAlert() {
		dialog.showInfo(R.drawable.ic_alert, false, false);
		dialog.showResult(getString(R.string.lbl_invalid_data), -1, 3000, null);
	}
	
	/**
	 * Shown on launch when the intent's "alert" extra is 1.
	 */
	private void showNewCardAlert() {
		dialog.showInfo(R.drawable.ic_info, false, true);
		dialog.setInfoMessage(getString(R.string.lbl_msg_new_card));
		dialog.showAltMessage(-1, getString(R.string.lbl_ok));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The slide-up entrance pairs with the slide-right exit in finishWithResult.
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_act_register_card);
		bindViews();
		bindListeners();
		// Must follow bindListeners and precede both listener setups. The controller listener
		// needs the controller that initState creates or restores, and the dialog listener must go
		// to the dialog that showDialog may have replaced.
		initState(savedInstanceState);
		setupDialogListener();
		setupControllerListener();
	}

	@Override
	protected void onDestroy() {
		// Closes a visible dialog before the activity goes away.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismissSafely();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The back key is consumed and handled like the on-screen back button: RESULT_CANCELED
		// with the slide-right exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult(false);
			return true;
		}else return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones initState reads, and the controller object is stored
		// whole.
		outState.putSerializable("dialogMain", dialog.getState());
		outState.putSerializable("appStatus", App.getSettings());
		outState.putSerializable("dialog", controller.getDialogInfo());
		outState.putSerializable("ctrDisp", controller);
		outState.putDouble("lat", lat);
		outState.putDouble("lng", lng);
	}
	
}
