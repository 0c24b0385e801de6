/*
 * Runs the chat screen for one ride: it lists the ride's messages, lets the user type or pick a
 * preset text, and sends it through a TaxiRequestManager. The ride id, status and photo come from
 * the launching intent or from saved state. loadRide then fetches a Schedule with
 * loadDispatchDetails, and refreshMessages builds a list adapter from its slots. A MESSAGE
 * broadcast and a successful onResultFlag callback both repeat that fetch and redraw. onCreate
 * must bind views before restoring state, because loadRide touches the input and menu views.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.LanguageAdapter;
import br.com.telletec.taxion.adapter.MessageAdapter;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Schedule;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;
import java.util.List;

public class ActMessage extends Activity {

	private EditText messageInput;
	private MessageAdapter messageAdapter;
	private ImageButton backButton;
	private ImageView menuButton;
	private ListView messageList;
	private ImageView sendButton;
	private TaxiRequestManager dispatchController;
	/**
	 * Latest Schedule for the ride; its slots feed the adapter, and its timestamp goes with each
	 * send (0L while it is null).
	 */
	private Schedule message;
	/**
	 * Filled from the "corridaId" and "status" extras or saved keys; a status of Z, C or Q blocks
	 * sending.
	 */
	private String rideId, status;
	/**
	 * Passed to every new MessageAdapter.
	 */
	private byte[] photo;
	/**
	 * Created in restoreState and replaced by showDialog when a saved dialog state is reopened.
	 */
	private InfoDialog waitDialog;

	/**
	 * Registered for SerDispatch.sendAction in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleBroadcast(intent);
		}
	};

	/**
	 * Code 0 gives RESULT_OK and any other code gives RESULT_CANCELED; the back button passes 1.
	 * hasRoute(rideId) is called first, as onDestroy also does.
	 */
	private void finishWithResult(int requestCode) {
		dispatchController.hasRoute(rideId);
		setResult(requestCode == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Only the MESSAGE type reloads the ride. A switch on a null type throws a
	 * NullPointerException inside the try, and any exception there is swallowed, so the list stays
	 * as it was.
	 */
	private void handleBroadcast(Intent intent) {
		Bundle extras = intent.getExtras();
		SerDispatch.MessageType type = (SerDispatch.MessageType) extras.getSerializable("type");
		try {
			switch (type) {
				case MESSAGE: {
					message = dispatchController.loadDispatchDetails(rideId);
					refreshMessages();
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * A fresh start builds a new controller and reads the intent extras. A recreation restores the
	 * session, the dialog and the fields, then reattaches the deserialized controller to this
	 * activity with its saved dialog info. Both paths end in loadRide, so views must already be
	 * bound.
	 */
	private void restoreState(Bundle savedInstanceState) {
		waitDialog = new InfoDialog(this, this);
		if (savedInstanceState == null) {
			dispatchController = new TaxiRequestManager(this);
			readIntentExtras();
		} else {
			App.setSession((Session) savedInstanceState.getSerializable("appStatus"));
			showDialog((FormField) savedInstanceState.getSerializable("dialogMain"));
			rideId = savedInstanceState.getString("corridaId");
			status = savedInstanceState.getString("status");
			photo = savedInstanceState.getByteArray("photo");
			message = (Schedule) savedInstanceState.getSerializable("message");
			dispatchController = (TaxiRequestManager) savedInstanceState.getSerializable("ctrDisp");
			dispatchController.attach(this, this, (FormField) savedInstanceState.getSerializable("dialog"));
		}
		loadRide();
	}

	/**
	 * Acts only on a non-null, editable saved state: CLOSING dismisses the current dialog; any
	 * other state opens a new InfoDialog with the saved max length, visible and locked values and
	 * copies the state into it.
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

	/**
	 * The request uses kind 0 and the flag true; its outcome arrives through onResultFlag, which
	 * clears the input on success.
	 */
	private void sendMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				dispatchController.setDispatchMessage(0, rideId, ActMessage.this.message != null ? ActMessage.this.message.getTimestamp() : 0L, message, true);
			}
		});
	}

	/**
	 * Any failed lookup or cast is swallowed, and the failing field and those after it stay null.
	 */
	private void bindViews() {
		try {
			backButton = (ImageButton) findViewById(R.id.imgBack);
			menuButton = (ImageView) findViewById(R.id.btnMenu);
			sendButton = (ImageView) findViewById(R.id.btnSend);
			messageInput = (EditText) findViewById(R.id.txtMessage);
			messageList = (ListView) findViewById(R.id.lvBusiness);
		} catch (Exception ex) {
		}
	}

	private void setupListeners() {
		try {
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finishWithResult(1);
				}
			});
			sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Blocked statuses show a notice instead of sending. Otherwise only text that
					// is non-blank after trimming is sent, and the untrimmed text goes out: "  hi
					// " is sent as "  hi ".
					if (status.equals("Z") || status.equals("C") || status.equals("Q"))
						showBlockedMessage();
					else if (!messageInput.getText().toString().trim().equals(""))
						sendMessage(messageInput.getText().toString());
				}
			});
			messageList.setTextFilterEnabled(true);
			messageList.setCacheColorHint(0);
			messageList.setDivider(null);
			messageList.setDividerHeight(0);
			// Normal transcript mode with stack-from-bottom keeps the newest messages in view as
			// the list grows.
			messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			messageList.setStackFromBottom(true);
			messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}
			});
		} catch (Exception ex) {
		}
		// Set outside the try, so an exception in the setup above does not skip it.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreMessageMenu();
			}
		});
	}

	/**
	 * Requires the intent to carry an extras bundle.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		rideId = bundle.getString("corridaId");
		status = bundle.getString("status");
		photo = bundle.getByteArray("photo");
	}

	private void setupDialogListener() {
		waitDialog.addListener(new ResponseListener() {
			@Override
			public void onStatus(int arg) {

			}

			@Override
			public void onSuccess(int requestId, Object obj) {
				// Only request id 1 dismisses the dialog; every other event is ignored.
				if (requestId == 1)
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
			}
		});
	}

	/**
	 * Only onResultFlag acts. On SUCCESS it closes the wait dialog, reloads the messages and
	 * clears the input; every other result is ignored.
	 */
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

			}

			@Override
			public void onResultFlag(ServiceResult result, boolean flag) {
				if (result == ServiceResult.SUCCESS) {
					waitDialog.dismiss();
					message = dispatchController.loadDispatchDetails(rideId);
					refreshMessages();
					messageInput.setText("");
				}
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

			}

			@Override
			public void onResultText(ServiceResult result, String message) {

			}

			@Override
			public void onResultOtherDetail(ServiceResult result, Object obj) {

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

	/**
	 * Does nothing without a ride id. For status Z, C or Q it restyles the input area and disables
	 * the input and menu; the send button stays enabled and shows the blocked notice instead.
	 */
	private void loadRide() {
		if (rideId != null) {
			message = dispatchController.loadDispatchDetails(rideId);
			refreshMessages();
			if (status != null && (status.equals("Z") || status.equals("C") || status.equals("Q"))) {
				View lytSearch = findViewById(R.id.lytSearch2);
				lytSearch.setBackgroundResource(R.drawable.mol_login_enabled);
				messageInput.setEnabled(false);
				menuButton.setEnabled(false);
			}
		}
	}

	/**
	 * Posted to the UI thread so the receiver and the controller callback can call it. A null
	 * Schedule or an empty slot list leaves the previous adapter in place; otherwise a new adapter
	 * replaces it.
	 */
	private void refreshMessages() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message != null && message.getSlots().size() > 0) {
					messageAdapter = new MessageAdapter(ActMessage.this, message.getSlots(), photo);
					messageList.setAdapter(messageAdapter);
					messageAdapter.notifyDataSetChanged();
					scrollToBottom();
				}
			}
		});
	}

	private void showBlockedMessage() {
		waitDialog.showInfo(R.drawable.ic_alert, false, false);
		waitDialog.showResult(getString(R.string.lbl_msg_message_bloq), -1, 4000, null);
	}

	/**
	 * Posted so the selection runs after the list takes the new adapter; it selects index count -
	 * 1, so with 5 messages it selects item 4.
	 */
	private void scrollToBottom() {
		messageList.post(new Runnable() {
			public void run() {
				messageList.setSelection(messageAdapter.getCount() - 1);
			}
		});
	}

	private void showPreMessageMenu() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same string array is read for the menu and for the chosen item, so which indexes
		// both alike.
		builder.setAdapter(new LanguageAdapter(this, AppContextHolder.getContext().getResources().getStringArray(R.array.menu_pre_message)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				messageInput.setText(AppContextHolder.getContext().getResources().getStringArray(R.array.menu_pre_message)[which]);
				// Puts the cursor at the end of the inserted text.
				messageInput.setSelection(messageInput.length(), messageInput.length());
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void registerMessageReceiver() {
		registerReceiver(receiver, new IntentFilter(SerDispatch.sendAction));
	}

	public void unregisterMessageReceiver() {
		unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on and shows the activity over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		// The App paused flag is true while this screen is active: it is set here and in onResume,
		// and cleared in onPause and onDestroy.
		App.setPaused(true);
		TaxionUtils.applyAppLocale();
		setContentView(R.layout.lyt_act_message);
		bindViews();
		setupListeners();
		// Must come after bindViews and before the two listener setups, which use the waitDialog
		// and controller it creates.
		restoreState(savedInstanceState);
		setupDialogListener();
		setupRequestCallback();
		registerMessageReceiver();
	}

	@Override
	protected void onDestroy() {
		App.setPaused(false);
		dispatchController.hasRoute(rideId);
		unregisterMessageReceiver();
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.dismissSafely();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		App.setPaused(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.setPaused(true);
	}

	/**
	 * The keys match those read in restoreState; the controller itself is serialized along with
	 * its dialog info.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("appStatus", App.getSettings());
		outState.putSerializable("dialogMain", waitDialog.getState());
		outState.putString("corridaId", rideId);
		outState.putSerializable("message", message);
		outState.putSerializable("dialog", dispatchController.getDialogInfo());
		outState.putSerializable("ctrDisp", dispatchController);
		outState.putString("status", status);
		outState.putByteArray("photo", photo);
	}

}
