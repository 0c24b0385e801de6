/*
 * Confirms a code sent to the user, either typed in or delivered by an SMS broadcast, and hands
 * the validated target and password back to the calling activity. onCreate binds views and
 * listeners, registers the SMS receiver, then restoreState either reads the intent extras and
 * builds a new LoginManager or rebuilds the controller and dialog from the saved bundle; both
 * paths start a two-minute countdown. submitCode sends the code to the controller, and its
 * VALIDATE_ACCOUNT or VALIDATE_UPDATE_USER result ends the activity with RESULT_OK.
 * startTimeMillis is shared by the countdown, the resend guard and both back handlers, and is
 * reset after each SMS resend.
 */
package br.com.telletec.taxion.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Validation screen used for account or cellphone code confirmation.
 */
public class ActValidation extends Activity {
    /**
     * Selects the flow: 0 validates an account and shows msg_validation_1 on cancel; any other
     * value validates a user update and shows msg_validation_5. It comes from the "screen" extra
     * or the saved bundle.
     */
    private int screen=0;

    /**
     * Holds the e-mail, or the cellphone when the e-mail extra is empty. It is sent along with an
     * account validation and an SMS resend, and returned to the caller under "validate".
     */
    private String validateTarget;

    /**
     * Only carried through: it is saved across recreation and returned under "password" on
     * success.
     */
    private String password;

    private Button validateButton;

    private Button resendButton;

    private ImageButton backButton;

    private TextView timerLabel;

    private EditText codeField;

    private InfoDialog dialog;

    private LoginManager session;

    /**
     * Reference point for every timing rule. For example, 45 s after it: the on-screen back button
     * shows the cancel warning (45000 > 30000), the hardware back key shows the wait warning
     * (45000 <= 120000), and resend is still refused (45000 < 120000).
     */
    private long startTimeMillis = System.currentTimeMillis();

    /**
     * At most one timer is kept; startCountdown cancels the previous one before replacing it, so
     * ticks never double up.
     */
    private Timer countdownTimer;

    /**
     * Targets Jelly Bean because View.setBackground needs API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setFieldStyle(int containerId, int fieldId, int backgroundResId,
        int textColorResId) {
        // A background id of 0 removes the container background.
        if (backgroundResId == 0)
            findViewById(containerId).setBackground(null);
        else
            findViewById(containerId).setBackgroundResource(backgroundResId);

        ((EditText) findViewById(fieldId)).setTextColor(getResources()
            .getColor(textColorResId));
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; the registration requires senders to
     * hold READ_SMS.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSmsReceived(intent);
            }
        };

    /**
     * Expects the broadcast extras to carry the code under "code".
     */
    private void onSmsReceived(Intent intent) {
        // Submits the code delivered by the SMS broadcast.
        String code = intent.getExtras().getString("code");

        submitCode(code);
    }

    /**
     * Creates the dialog first so that restoreDialog can dismiss or replace it. The whole body
     * sits in one try, so an exception in either branch also skips startCountdown.
     */
    private void restoreState(Bundle savedInstanceState) {
        dialog = new InfoDialog(this, this);

        try {
            if (savedInstanceState == null) {
                readIntentExtras();

                session = new LoginManager(this, this, null);
            } else {
                // Replaces the app-wide settings with the saved copy before the controller is
                // reattached.
                App.setSettings((Session) savedInstanceState.getSerializable("appStatus"));

                restoreDialog((FormField) savedInstanceState
                    .getSerializable("dialogMain"));

                // The controller itself is serialized in onSaveInstanceState, so its state
                // survives recreation.
                session = (LoginManager) savedInstanceState
                    .getSerializable("ctrUser");

                // Reattaches the restored controller to this activity.
                session.attach(this, this, null, (FormField) savedInstanceState
                    .getSerializable("dialog"));

                // Reloads the SMS validation data.
                validateTarget = savedInstanceState.getString("validate");

                password = savedInstanceState.getString("password");

                // Restoring the saved start time keeps the countdown and the resend guard
                // continuous across a rotation instead of restarting them.
                startTimeMillis = savedInstanceState.getLong("startTimeSMS");

                screen=savedInstanceState.getInt("screen");
            }

            startCountdown();
        } catch (Exception e) {
        }
    }

    /**
     * Only an editable saved state is acted on. A CLOSING state just dismisses the current dialog;
     * otherwise a new dialog is built, shown with the saved icon and flags, and given the saved
     * state.
     */
    private void restoreDialog(FormField dialogState) {
        if (dialogState != null && dialogState.getEditable()) {
            if (dialogState.getState() == FormField.FieldState.CLOSING) {
                dialog.dismiss();
                return;
            }

            // Restores the visible dialog after a configuration change.

            dialog = new InfoDialog(this, this);

            dialog
                .showInfo(dialogState.getMaxLength(), dialogState.getVisible(),
                dialogState.getLocked());

            dialog.setState(dialogState);
        }
    }

    /**
     * Posted to the UI thread so clicks and SMS broadcasts reach the controller the same way; the
     * screen field decides which validation call is made.
     */
    private void submitCode(final String code) {
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(screen==0)
                        session.accountValidate(0, AccountCallback.AccountAction.VALIDATE_ACCOUNT, code, validateTarget, true);
                    else
                        session.validateUserUpdate(0, AccountCallback.AccountAction.VALIDATE_UPDATE_USER, code, true);
                }
            });
    }

    /**
     * On success the result bundle uses the same keys as the saved state, "validate" and
     * "password"; either way the activity closes with the slide-right transition.
     */
    private void finishWithResult(boolean confirmed) {
        if (confirmed) {
            // Returns the entered data when the code was confirmed.
            Intent data = new Intent();

            Bundle bundle = new Bundle();

            bundle.putString("validate", validateTarget);
            bundle.putString("password", password);

            data.putExtras(bundle);

            setResult(RESULT_OK, data);
        } else {
            // Reports the cancellation to the caller.
            setResult(RESULT_CANCELED);
        }

        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Posts the update to the label's queue, so it can be called from the timer or the UI thread.
     */
    private void setTimerText(final String text) {
        timerLabel.post(new Runnable() {
                @Override
                public void run() {
                    timerLabel.setText(text);
                }
            });
    }

    private void bindViews() {
        try {
            timerLabel = (TextView) findViewById(R.id.txtTimer);
            backButton = (ImageButton) findViewById(R.id.imgBack);
            codeField = (EditText) findViewById(R.id.txtCode);
            resendButton = (Button) findViewById(R.id.btnSMSForwarding);
            validateButton = (Button) findViewById(R.id.btnValidation);
        } catch (Exception ex) {
        }
    }

    private void bindListeners() {
        try {
            backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The on-screen back button waits only 30 s before offering cancellation.
                        if (System.currentTimeMillis() - startTimeMillis <= 30000)
                            showWaitWarning();
                        else
                            showCancelWarning();
                    }
                });

            validateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitCode(codeField.getText().toString());
                    }
                });

            // Highlights the code field while it has focus.
            codeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus)
                            setFieldStyle(R.id.lytCode, R.id.txtCode, R.drawable.mol_login_select, R.color.black);
                        else
                            setFieldStyle(R.id.lytCode, R.id.txtCode, R.drawable.mol_login, R.color.gray_dark);
                    }
                });

            resendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new code can be requested only 120 s after the last send;
                        // startTimeMillis is reset when the resend succeeds.
                        if ((System.currentTimeMillis() - startTimeMillis) < 120000 ) {
                            showNewCodeWarning();
                        } else {
                            requestSmsResend();
                        }
                    }
                });
        } catch (Exception ex) {
        }
    }

    private void setupDialogListener() {
        dialog.addListener(new ResponseListener() {
                @Override
                public void onStatus(int result) {
                }

                @Override
                public void onResult(int result, Object args) {
                }

                @Override
                public void onResponse(Object language, Object func,
                    Object reserv, String level) {
                }

                @Override
                public void onFailure(int level, Object func) {
                }

                // Result ids 1 and 2 only close the dialog; 2 is the id showCancelWarning passes
                // to both of its buttons.
                @Override
                public void onSuccess(int result, Object reserv) {
                    // Responds to the info dialog close action.
                    switch (result) {
                    case 1:
                    case 2:
                        dialog.dismiss();

                        break;
                    }
                }

                // Cancelling with id 2, from the cancel warning, ends the activity with
                // RESULT_CANCELED.
                @Override
                public void onCancel(int result, Object reserv) {
                    switch (result) {
                    case 2:
                        dialog.dismiss();

                        finishWithResult(false);
                        break;
                    }
                }
            });
    }

    private void setupRequestListener() {
        session.addListener(new AccountCallback() {
                @Override
                public void onSessionResult(SessionResult result) {
                }

                @Override
                public void onAccountResult(AuthResult result, AccountCallback.AccountAction action, String type, String payload) {
                }

                @Override
                public void onAccountOperation(AccountCallback.AccountOperation operation, Object payload) {
                    // Both validation operations end the activity successfully; a finished SMS
                    // resend restarts the two-minute window.
                    switch (operation) {
                    case VALIDATE_ACCOUNT:
                    case VALIDATE_UPDATE_USER:
                        finishWithResult(true);
                        break;
                    case SMSFORWARDING:
                        // Restarts the countdown after a successful SMS resend request.
                        startTimeMillis = System.currentTimeMillis();
                        startCountdown();
                        break;
                    }
                }

                @Override
                public void onConnectionChanged(boolean online) {
                }
            });
    }

    /**
     * A missing "email" extra makes getString return null and equals throw, which the try in
     * restoreState catches.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        // Validates against the e-mail when given, otherwise against the cellphone.
        validateTarget = intent.getExtras().getString("email").equals("") ? intent.getExtras().getString("cellphone") : intent.getExtras().getString("email");

        password = intent.getExtras().getString("password");
        screen= intent.getExtras().getInt("screen");
    }

    private void showNewCodeWarning() {
        dialog.showInfo(R.drawable.ic_alert, false, false);
        dialog.showResult(getString(R.string.msg_warning_new_code), -1, 3000, null);
    }

    private void requestSmsResend() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.getNewAccessCode(0, AccountCallback.AccountAction.SMSFORWARDING, validateTarget, true);
            }
        });
    }

    /**
     * The first tick fires after 1 s and then every second. Example: 45000 ms elapsed gives 75000
     * ms remaining to format; past 120000 ms the label shows "02:00" and the timer stops.
     */
    private void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // startTimeMillis is refreshed whenever the SMS is resent.
                                long elapsedTime = System.currentTimeMillis() - startTimeMillis;

                                if (elapsedTime <= 120000) {
                                    setTimerText(TaxionUtils.formatClockTime(120000 - elapsedTime));
                                } else {
                                    setTimerText("02:00");

                                    // Cancelling from inside its own task stops further ticks; a
                                    // later resend creates a new Timer.
                                    countdownTimer.cancel();
                                }
                            }
                        });
                }
            }, 1000, 1000);
    }

    /**
     * Both buttons use id 2, so the dialog listener handles confirm and cancel by the callback
     * kind, not the id.
     */
    private void showCancelWarning() {
        dialog.showInfo(R.drawable.ic_notice, false, false);
        dialog.setInfoMessage(getString(screen==0?R.string.msg_validation_1:R.string.msg_validation_5));
        dialog.showMessage(2, getString(R.string.msg_validation_2));
        dialog.showAltMessage(2, getString(R.string.msg_validation_3));
    }

    private void showWaitWarning() {
        dialog.showInfo(R.drawable.ic_notice, false, false);
        dialog.showResult(getString(R.string.msg_validation_4), 3, 4000, null);
    }

    /**
     * Uses the action constant of SerSms as the filter, so only that broadcast reaches
     * onSmsReceived.
     */
    public void registerSmsReceiver() {
        IntentFilter filter = new IntentFilter(SerSms.ACTION);
        this.registerReceiver(smsReceiver, filter, "android.permission.READ_SMS", null);
    }

    public void unregisterSmsReceiver() {
        this.unregisterReceiver(smsReceiver);
    }

    /**
     * setupDialogListener and setupRequestListener run after restoreState because it may replace
     * the dialog and sets the controller; registering earlier would attach to objects that are
     * then discarded or null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        TaxionUtils.applyAppLocale();

        setContentView(R.layout.lyt_act_validation);

        bindViews();
        bindListeners();

        // Registers receiver to detect incoming SMS messages.
        registerSmsReceiver();

        restoreState(savedInstanceState);

        setupDialogListener();
        setupRequestListener();
    }

    /**
     * The timer is cancelled so its thread stops posting to a destroyed activity; the receiver
     * must be unregistered as it was registered in onCreate.
     */
    @Override
    protected void onDestroy() {

        unregisterSmsReceiver();

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        super.onDestroy();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismissSafely();
        }
    }

    /**
     * The hardware back key is always consumed; it uses a 120 s wait window, unlike the 30 s of
     * the on-screen button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - startTimeMillis) <= 120000)
                showWaitWarning();
            else
                showCancelWarning();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the keys restoreState reads; "dialog" holds the controller's session info passed to
     * attach, separate from "dialogMain", the info dialog state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("appStatus", App.getSettings());
        outState.putSerializable("dialogMain", dialog.getState());
        outState.putSerializable("dialog", session.getSessionInfo());
        outState.putSerializable("ctrUser", session);
        outState.putString("validate", validateTarget);
        outState.putString("password", password);
        outState.putLong("startTimeSMS", startTimeMillis);
        outState.putInt("screen", screen);
    }
}
