/*
 * Collects an email address and asks LoginManager to start password recovery for it, finishing
 * with a result for the caller. The field is prefilled from the "validate" extra, and Send calls
 * recoverPassword on the UI thread. The controller callback for RECOVERY_PASSWORD finishes with
 * RESULT_OK, and a dialog failure finishes with its status. initState must run before
 * setDialogCallbacks and setControllerCallbacks, because it creates or restores the dialog and the
 * controller they attach to. On recreation the session, dialog state, email text and the
 * serialized controller are restored and the controller is re-attached.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.ActionCodes;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

/**
 * Activity ForgotPassword
 * 
 */
public class ActForgotPassword extends Activity {

	private ImageButton backButton;
	private EditText emailField;
	private Button sendButton;
	private LoginManager userController;
	private InfoDialog dialog;

	/**
	 * FindViewById methods
	 * 
	 */
	private void findViews() {
		try {
			backButton = (ImageButton) findViewById(R.id.imgBack);
			emailField = (EditText) findViewById(R.id.txtEmail);
			sendButton = (Button) findViewById(R.id.btnSend);
		} catch (Exception e) {
		}
	}

	/**
	 * Return to previous activity
	 * 
	 */
	private void finishWithResult(int resultCode) {
		// Code 0 maps to RESULT_OK and any other code to RESULT_CANCELED; the back paths pass 1.
		setResult(resultCode == 0 ? RESULT_OK : RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Set background field style
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setFieldStyle(int relativeLayoutId, int editHintId,
			int idDrawable, int idColor) {
		// A drawable id of 0 clears the background. setBackground needs API 16, which the
		// TargetApi annotation declares.
		if (idDrawable == 0) {
			findViewById(relativeLayoutId).setBackground(null);
		} else {
			findViewById(relativeLayoutId).setBackgroundResource(idDrawable);
		}
		((EditText) findViewById(editHintId)).setTextColor(getResources()
				.getColor(idColor));
	}

	/**
	 * Init activity state
	 * 
	 */
	private void initState(Bundle state) {
		// The dialog is created outside the try, so it exists for the callbacks and
		// onSaveInstanceState even when restoration throws.
		dialog = new InfoDialog(this, this);
		try {
			if (state == null) {
				prefillEmail();
				userController = new LoginManager(this,
						this, null);
			} else {
				App.setSettings((Session) state
						.getSerializable("appStatus"));
				// showDialog may replace the dialog with a new instance. The listener added later
				// in setDialogCallbacks attaches to whichever instance remains.
				showDialog((FormField) state.getSerializable("dialogMain"));
				userController = (LoginManager) state
						.getSerializable("ctrUser");
				// The restored controller is bound to this activity again along with the saved
				// session info.
				userController.attach(this, this, null,
						(FormField) state.getSerializable("dialog"));
				emailField.setText(state.getString("validate"));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Request recover
	 * 
	 */
	private void requestRecovery(ActionCodes.ActionCode action, final String email) {
		// When called from the click listener, which is already on the UI thread, runOnUiThread
		// runs the request immediately.
		this.runOnUiThread(new Runnable() {
			public void run() {
				userController.recoverPassword(0, AccountCallback.AccountAction.FORGOT_PASSWORD,
						email, true);
			}
		});
	}

	/**
	 * Show modal
	 * 
	 */
	private void showDialog(FormField controlState) {
		// A null or non-editable state leaves the dialog alone. CLOSING dismisses the current
		// dialog, and any other state opens a new one from the saved values.
		if (controlState != null && controlState.getEditable()) {
			if (controlState.getState() == FormField.FieldState.CLOSING) {
				dialog.dismiss();
			} else {
				dialog = new InfoDialog(this, this);
				dialog.showInfo(controlState.getMaxLength(),
						controlState.getVisible(), controlState.getLocked());
				dialog.setState(controlState);
			}
		}
	}

	/**
	 * Enable activity listeners
	 * 
	 */
	private void setListeners() {
		try {
			emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focus swaps between the selected and normal drawable and text color for the
					// email row.
					if (hasFocus) {
						setFieldStyle(R.id.lytEmail, R.id.txtEmail,
								R.drawable.mol_login_select, R.color.black);
					} else {
						setFieldStyle(R.id.lytEmail, R.id.txtEmail,
								R.drawable.mol_login, R.color.gray_dark);
					}
				}
			});
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finishWithResult(1);
				}
			});
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String email = emailField.getText().toString();
					ActionCodes.ActionCode action = ActionCodes.ActionCode.CALL_RECOVERY_PASSWORD;
					requestRecovery(action, email);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * Set callbacks
	 * 
	 */
	private void setControllerCallbacks() {
		userController.addListener(new AccountCallback() {
			@Override
			public void onAccountOperation(AccountOperation operation,
					Object data) {
				// RECOVERY_PASSWORD is the only account operation handled; the other callbacks do
				// nothing.
				switch (operation) {
				case RECOVERY_PASSWORD:
					finishWithResult(0);
					break;
				}
			}

			@Override
			public void onSessionResult(SessionResult result) {
			}

			@Override
			public void onConnectionChanged(boolean isConnected) {
			}

			@Override
			public void onAccountResult(AuthResult resultCode, AccountAction action,
					String message, String messageType) {
			}
		});
	}

	/**
	 * setDialogCallbacks
	 */
	private void setDialogCallbacks() {
		dialog.addListener(new ResponseListener() {
			@Override
			public void onSuccess(int status, Object success) {
			}

			@Override
			public void onStatus(int status) {
			}

			@Override
			public void onResponse(Object response, Object successListener,
					Object o2, String parent) {
			}

			@Override
			public void onResult(int status, Object response) {
			}

			@Override
			public void onFailure(int status, Object response) {
				// A failure status of 0 finishes with RESULT_OK and any other value with
				// RESULT_CANCELED.
				finishWithResult(status);
			}

			@Override
			public void onCancel(int status, Object response) {
			}
		});
	}

	/**
	 * Prefil email field
	 * 
	 */
	@SuppressLint("NewApi")
	private void prefillEmail() {
		Intent intent = getIntent();
		// The launching intent must carry extras with "validate". The cursor is then placed after
		// the prefilled text.
		emailField.setText(intent.getExtras().getString("validate"));
		emailField.setSelection(emailField.getText().length());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_act_forgot_password);

		findViews();
		setListeners();
		initState(savedInstanceState);
		setDialogCallbacks();
		setControllerCallbacks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismissSafely();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finishWithResult(1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putSerializable("appStatus", App.getSettings());
		// These keys mirror those read in initState, including the controller itself under
		// "ctrUser".
		state.putSerializable("dialogMain", dialog.getState());
		state.putSerializable("dialog", userController.getSessionInfo());
		state.putSerializable("ctrUser", userController);
		state.putString("validate", emailField.getText().toString());
	}
}
