/*
 * Collects name, cellphone, email and password for a new account and passes them to LoginManager,
 * then to a validation screen. The create button runs validateInput, then a yes/no prompt
 * registered with dialog code 2. When the dialog reports onCancel with code 2, the form is packed
 * into a User, with parentheses, hyphens and spaces removed from the phone, and sent through
 * LoginManager.newUser. The controller's NEW_ACCOUNT callback opens ActValidation, and its result
 * under request 310 decides whether this screen returns a validation code and password or a
 * cancel. Across recreation the account, Session, dialog state and the serialized LoginManager are
 * saved and then reattached.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.util.TaxionUtils;

public class ActCreateAccount extends Activity {

    private EditText cellphoneField;
    private EditText emailField;
    private EditText passwordField;
    private EditText nameField;
    private RelativeLayout passwordLayout;
    private ImageButton btnBack;
    private Button createButton;

    private InfoDialog dialog;
    private LoginManager accountController;
    /**
     * Comes from the "obj" extra or saved state. A non-null external id hides the password row,
     * locks the email field and skips both password checks.
     */
    private User account;

    private void loadAccountFromIntent() {
        // Expects the launching intent to carry extras; without them this throws, and the catch in
        // restoreState then skips populateFields.
        this.account = (User) getIntent().getExtras().getSerializable("obj");
    }

    @SuppressLint({"NewApi"})
    private void setFieldStyle(int layoutId, int textViewId, int backgroundResId, int colorResId) {
        if (backgroundResId == 0) {
            findViewById(layoutId).setBackground(null);
        } else {
            findViewById(layoutId).setBackgroundResource(backgroundResId);
        }
        ((EditText) findViewById(textViewId)).setTextColor(getResources().getColor(colorResId));
    }

    /**
     * On a fresh start the account comes from the intent and a new LoginManager is made. On
     * recreation the saved Session replaces the global one only if there is none or the saved
     * timestamp is newer: saved 200 against current 150 replaces it, 150 against 200 keeps the
     * current one. The controller is then deserialized and reattached with its saved dialog state.
     * Any exception is swallowed.
     */
    private void restoreState(Bundle bundle) {
        this.dialog = new InfoDialog(this, this);
        try {
            if (bundle == null) {
                loadAccountFromIntent();
                this.accountController = new LoginManager(this, this, null);
            } else {
                this.account = (User) bundle.getSerializable("obj");
                Session session = (Session) bundle.getSerializable("appStatus");
                if (App.getSettings() == null || session.getTimestamp() > App.getSettings().getTimestamp()) {
                    App.setSettings(session);
                }
                restoreDialog((FormField) bundle.getSerializable("dialogMain"));
                this.accountController = (LoginManager) bundle.getSerializable("ctrUser");
                this.accountController.attach(this, this, null, (FormField) bundle.getSerializable("dialog"));
                this.emailField.setText(bundle.getString("email"));
            }
            populateFields();
        } catch (Exception ex) {
        }
    }

    private void submitAccountAction(final AccountCallback.AccountAction action, final User user) {
        // runOnUiThread puts the controller call on the main thread regardless of the calling
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActCreateAccount.this.accountController.newUser(0, action, user, true);
            }
        });
    }

    /**
     * Only an editable saved state is restored. One caught while closing is dismissed; otherwise a
     * new InfoDialog is rebuilt from the saved FormField and given that state.
     */
    private void restoreDialog(FormField state) {
        if (state != null && state.getEditable()) {
            if (state.getState() == FormField.FieldState.CLOSING) {
                this.dialog.dismiss();
                return;
            }
            this.dialog = new InfoDialog(this, this);
            this.dialog.showInfo(state.getMaxLength(), state.getVisible(), state.getLocked());
            this.dialog.setState(state);
        }
    }

    private void showConfirmation(String phoneNumber) {
        // Both buttons use code 2, which the dialog listener handles: onSuccess with 2 only closes
        // the dialog, while onCancel with 2 submits the account.
        this.dialog.showInfo(R.drawable.ic_notice, false, false);
        this.dialog.setInfoMessage(getString(R.string.msg_create_account_3, phoneNumber));
        this.dialog.showMessage(2, getString(R.string.lbl_yes));
        this.dialog.showAltMessage(2, getString(R.string.lbl_no));
    }

    private void openValidation(String email, String cellphone, String password) {
        // Sends the typed password along with the email and the stripped phone. Request code 310
        // is the one onActivityResult checks; screen 0 is passed as given.
        Intent intent = new Intent(this, ActValidation.class);
        intent.putExtra("email", email);
        intent.putExtra("cellphone", cellphone);
        intent.putExtra("password", password);
        intent.putExtra("screen", 0);
        startActivityForResult(intent, 310);
    }

    /**
     * On success returns RESULT_OK with "validate" and "password" extras; otherwise returns
     * RESULT_CANCELED with no data. The slide-out runs in both cases.
     */
    private void finishWithResult(boolean isSuccess, String code, String password) {
        if (isSuccess) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("validate", code);
            bundle.putString("password", password);
            intent.putExtras(bundle);
            setResult(-1, intent);
        } else {
            setResult(0);
        }
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    private void populateFields() {
        // A missing account is replaced by an empty User so the getters below have an object. The
        // phone falls back to the device number from TaxionUtils when the account's phone is
        // empty.
        if (this.account == null) {
            this.account = new User();
        }
        this.nameField.setText(this.account.getName().toString());
        this.emailField.setText(this.account.getEmail().toString());
        if (this.account == null || this.account.getCellphone().equals("")) {
            this.cellphoneField.setText(TaxionUtils.getPhoneNumber());
        } else {
            this.cellphoneField.setText(this.account.getCellphone());
        }
        // With an external id the password row is gone, so the email row takes the bottom-rounded
        // background to close the group, and the email can no longer be edited or focused.
        if (this.account.getExternalId() != null) {
            setFieldStyle(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_bottom_cornes, R.color.gray_dark);
            this.passwordLayout.setVisibility(View.GONE);
            this.emailField.setEnabled(false);
            this.emailField.setFocusable(false);
        }
        focusFirstEmptyField();
    }

    /**
     * Must run before setupFocusListeners and restoreState, which use these fields.
     */
    private void bindViews() {
        try {
            this.btnBack = (ImageButton) findViewById(R.id.imgBack);
            this.nameField = (EditText) findViewById(R.id.txtName);
            this.emailField = (EditText) findViewById(R.id.txtEmail);
            this.passwordField = (EditText) findViewById(R.id.txtPassword);
            this.cellphoneField = (EditText) findViewById(R.id.txtCellphone);
            this.passwordLayout = (RelativeLayout) findViewById(R.id.lytPassword);
            this.createButton = (Button) findViewById(R.id.btnCreate);
        } catch (Exception ex) {
        }
    }

    /**
     * Each field switches to a selected background with black text when it gains focus, and back
     * to gray when it loses it. The top, middle or bottom background matches the field's place in
     * the group.
     */
    private void setupFocusListeners() {
        try {
            this.nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focus) {
                    if (focus) {
                        ActCreateAccount.this.setFieldStyle(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes_select, R.color.black);
                    } else {
                        ActCreateAccount.this.setFieldStyle(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes, R.color.gray_dark);
                    }
                }
            });
            this.cellphoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focus) {
                    if (focus) {
                        ActCreateAccount.this.setFieldStyle(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        ActCreateAccount.this.setFieldStyle(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });
            this.emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focus) {
                    if (focus) {
                        ActCreateAccount.this.setFieldStyle(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        ActCreateAccount.this.setFieldStyle(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });
            this.passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focus) {
                    if (focus) {
                        ActCreateAccount.this.setFieldStyle(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_bottom_cornes_select, R.color.black);
                    } else {
                        ActCreateAccount.this.setFieldStyle(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_bottom_cornes, R.color.gray_dark);
                    }
                }
            });
            this.btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActCreateAccount.this.showCancelDialog();
                }
            });
            this.createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActCreateAccount.this.validateInput()) {
                        // The prompt shows the phone as typed, with any formatting characters
                        // still in it.
                        ActCreateAccount.this.showConfirmation(ActCreateAccount.this.cellphoneField.getText().toString());
                    }
                }
            });
            // Later code removes parentheses, hyphens and spaces from this field before the number
            // is checked or sent.
            TaxionUtils.attachPhoneMask(this.cellphoneField);
        } catch (Exception ex) {
        }
    }

    private void setupDialogListener() {
        this.dialog.addListener(new ResponseListener() {

            @Override
            public void onResult(int resultIndex, Object result) {
            }

            @Override
            public void onSuccess(int resultIndex, Object result) {
                // Codes 1 and 2 are the cancel and create prompts; success on either only closes
                // the dialog.
                switch (resultIndex) {
                    case 1:
                    case 2:
                        ActCreateAccount.this.dialog.dismiss();
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onFailure(int errorCode, Object message) {
            }

            @Override
            public void onResponse(Object response1, Object response2, Object response3, String message) {
            }

            @Override
            public void onCancel(int resultCode, Object result) {
                // Code 1 comes from showCancelDialog and leaves with a cancel. Code 2 comes from
                // showConfirmation and builds the User from the current field values.
                switch (resultCode) {
                    case 1:
                        ActCreateAccount.this.dialog.dismiss();
                        ActCreateAccount.this.finishWithResult(false, null, null);
                        return;
                    case 2:
                        ActCreateAccount.this.dialog.dismiss();
                        User account = new User();
                        account.setName(ActCreateAccount.this.nameField.getText().toString());
                        account.setEmail(ActCreateAccount.this.emailField.getText().toString());
                        // For example, "(12) 3456-7890" becomes "1234567890".
                        account.setCellphone(ActCreateAccount.this.cellphoneField.getText().toString()
                                .replaceAll("\\(", "")
                                .replaceAll("\\)", "")
                                .replaceAll("-", "")
                                .replaceAll(" ", ""));
                        account.setPassword(ActCreateAccount.this.passwordField.getText().toString());
                        // The external id is copied from the incoming account, so the submitted
                        // User keeps it even though no field shows it.
                        account.setExternalId(ActCreateAccount.this.account.getExternalId());
                        ActCreateAccount.this.submitAccountAction(AccountCallback.AccountAction.CREATE_ACCOUNT, account);
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onStatus(int resultCode) {
            }
        });
    }

    /**
     * Of the controller's callbacks, only NEW_ACCOUNT is acted on; the others are left empty.
     */
    private void setupControllerListener() {
        this.accountController.addListener(new AccountCallback() {

            @Override
            public void onSessionResult(AccountCallback.SessionResult status) {
            }

            @Override
            public void onAccountResult(AccountCallback.AuthResult status, AccountCallback.AccountAction action, String fromJSON, String toJSON) {
            }

            @Override
            public void onAccountOperation(AccountCallback.AccountOperation operation, Object result) {
                switch (operation) {
                    case NEW_ACCOUNT:
                        // Reads the fields again rather than the submitted User, stripping the
                        // phone the same way as the submit path.
                        ActCreateAccount.this.openValidation(ActCreateAccount.this.emailField.getText().toString(), ActCreateAccount.this.cellphoneField.getText().toString().replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ", ""), ActCreateAccount.this.passwordField.getText().toString());
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onConnectionChanged(boolean isConnected) {
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, which shows an alert and focuses the
     * offending field. The name must not be blank. The phone must be non-empty and at least 8
     * characters once parentheses, hyphens and spaces are removed: "(12) 345-67" gives 7 and is
     * rejected. The email must be blank or valid, and the password checks come last.
     */
    private boolean validateInput() {
        if (this.nameField.getText().toString().trim().equals("")) {
            this.dialog.showInfo(R.drawable.ic_alert, false, false);
            this.dialog.showResult(getString(R.string.lbl_msg_enter_your_name), -1, 3000, null);
            this.nameField.requestFocus();
            return false;
        } else if (this.cellphoneField.getText().toString()
                .replace("(", "")
                .replace(")", "")
                .replace("-", "")
                .replace(" ", "")
                .equals("")) {
            this.dialog.showInfo(R.drawable.ic_alert, false, false);
            this.dialog.showResult(getString(R.string.lbl_msg_enter_your_cellphone), -1, 3000, null);
            this.cellphoneField.requestFocus();
            return false;
        } else if (this.cellphoneField.getText().toString()
                .replace("(", "")
                .replace(")", "")
                .replace("-", "")
                .replace(" ", "").length() < 8) {
            this.dialog.showInfo(R.drawable.ic_alert, false, false);
            this.dialog.showResult(getString(R.string.lbl_cellphone_invalid), -1, 3000, null);
            this.cellphoneField.requestFocus();
            return false;
        } else if (this.emailField.getText().toString().trim().equals("") || TaxionUtils.isValidEmail(this.emailField.getText().toString().trim())) {
            // With an external id both password checks pass at once. Otherwise a blank password
            // and a short one get different messages; after trimming, "abc" fails and "abcd"
            // passes.
            if (this.account.getExternalId() != null || !this.passwordField.getText().toString().trim().equals("")) {
                if (this.account.getExternalId() != null || this.passwordField.getText().toString().trim().length() >= 4) {
                    return true;
                }
                this.dialog.showInfo(R.drawable.ic_alert, false, false);
                this.dialog.showResult(getString(R.string.msg_create_account_1), -1, 4000, null);
                this.passwordField.selectAll();
                this.passwordField.requestFocus();
                return false;
            }
            this.dialog.showInfo(R.drawable.ic_alert, false, false);
            this.dialog.showResult(getString(R.string.lbl_password_invalid), -1, 3000, null);
            this.passwordField.requestFocus();
            return false;
        } else {
            this.dialog.showInfo(R.drawable.ic_alert, false, false);
            this.dialog.showResult(getString(R.string.lbl_email_invalid), -1, 3000, null);
            this.emailField.selectAll();
            this.emailField.requestFocus();
            return false;
        }
    }

    /**
     * Moves each caret to the end of its text, then focuses the first empty field in form order
     * and toggles the keyboard for it. If every field is filled, none is focused.
     */
    private void focusFirstEmptyField() {
        this.nameField.setSelection(this.nameField.length());
        this.cellphoneField.setSelection(this.cellphoneField.length());
        this.emailField.setSelection(this.emailField.length());
        this.passwordField.setSelection(this.passwordField.length());
        if (this.nameField.getText().toString().equals("")) {
            this.nameField.requestFocus();
            TaxionUtils.toggleKeyboard(this, this.nameField);
        } else if (this.cellphoneField.getText().toString().equals("")) {
            this.cellphoneField.requestFocus();
            TaxionUtils.toggleKeyboard(this, this.cellphoneField);
        } else if (this.emailField.getText().toString().equals("")) {
            this.emailField.requestFocus();
            TaxionUtils.toggleKeyboard(this, this.emailField);
        } else if (this.passwordField.getText().toString().equals("")) {
            this.passwordField.requestFocus();
            TaxionUtils.toggleKeyboard(this, this.passwordField);
        }
    }

    private void showCancelDialog() {
        // Both buttons use code 1, which the listener's onCancel treats as leaving the screen with
        // a cancel.
        this.dialog.showInfo(R.drawable.ic_notice, false, false);
        this.dialog.setInfoMessage(getString(R.string.msg_create_account_2));
        this.dialog.showMessage(1, getString(R.string.lbl_yes));
        this.dialog.showAltMessage(1, getString(R.string.lbl_no));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 310 is handled. RESULT_OK forwards the "validate" and "password" extras;
        // any other result cancels this screen too.
        if (requestCode == 310) {
            if (resultCode == -1) {
                finishWithResult(true, data.getExtras().getString("validate"), data.getExtras().getString("password"));
            } else {
                finishWithResult(false, null, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        TaxionUtils.applyAppLocale();
        setContentView(R.layout.lyt_act_create_account_new);
        bindViews();
        setupFocusListeners();
        restoreState(bundle);
        setupDialogListener();
        setupControllerListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is closed so its window is not left attached to the destroyed
        // activity.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismissSafely();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK; the back key asks for confirmation instead of leaving at
        // once.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        showCancelDialog();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("obj", this.account);
        outState.putSerializable("appStatus", App.getSettings());
        outState.putSerializable("dialogMain", this.dialog.getState());
        // "dialog" holds the controller's session info, which restoreState passes back to
        // attach(). "email" is stored apart from the account object.
        outState.putSerializable("dialog", this.accountController.getSessionInfo());
        outState.putSerializable("ctrUser", this.accountController);
        outState.putString("email", this.emailField.getText().toString());
    }
}
