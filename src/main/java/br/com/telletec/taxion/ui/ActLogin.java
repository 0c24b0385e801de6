/*
 * Login screen that takes an email or phone plus password, or a Facebook sign-in, and hands both
 * to LoginManager.facebookLogin on the UI thread, the form path with a filled User and the
 * Facebook path with null. onCreate must bind views and run restoreState before setDialogListener
 * and setUserListener, because the listeners need the mainDialog and userController that
 * restoreState creates or re-attaches. Account callbacks decide the next step: success finishes
 * with RESULT_OK, SMS confirmation opens validation, an unknown user opens account creation and a
 * wrong password opens password recovery. Validation and account creation both return under
 * request code 210, whose result either logs in again or closes the screen. The controller, dialog
 * state, app status and demo flag go into the saved-state bundle and are read back on recreation.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.ClsCustomScrollView;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.PreferenceWriter;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.util.TaxionUtils;
import br.com.telletec.taxion.util.TripleDesCipher;

import com.facebook.CallbackManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main login screen activity: email/password + Facebook sign-in.
 */
public class ActLogin extends Activity {

    private ImageView logoImage;
    private RelativeLayout topBar;

    private ClsCustomScrollView scrollView;
    private ImageButton closeButton;
    private EditText idInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView forgotPasswordText;
    private RelativeLayout facebookLoginButton;
    private RelativeLayout googleLoginButton;
    private RelativeLayout createAccountButton;
    
    /**
     * Created in restoreState; onActivityResult forwards every result whose request code is not
     * 210 to it so the Facebook SDK can finish its flow.
     */
    CallbackManager callbackManager;

    /**
     * Built fresh on first start or taken from the saved bundle and re-attached; it must be
     * non-null before setUserListener runs.
     */
    private LoginManager userController;
    /**
     * Holds the pending idle-scroll task; scheduleTopBarUpdate replaces it on each idle event and
     * onDestroy cancels it.
     */
    private Timer scrollTimer;
    private AppConfigurator sessionStore;
    private InfoDialog mainDialog;
    /**
     * Built from the device key and IV in the app status and handed to LoginManager, both on first
     * start and on re-attach.
     */
    private TripleDesCipher serverConfig;
    private DemoDialog demoDialog;
    /**
     * Saved under "viewDemo" and read back, so recreation replays the demo only while this is
     * still false.
     */
    private boolean demoViewed = false;

    /**
     * Any exception during lookup is caught and dropped, so the fields after a failing lookup stay
     * null.
     */
    private void bindViews() {
    	try {
            logoImage = (ImageView) findViewById(R.id.imgLogo);
            topBar = (RelativeLayout) findViewById(R.id.lytTopBar);
            scrollView = (ClsCustomScrollView) findViewById(R.id.svLogin);
            closeButton = (ImageButton) findViewById(R.id.btnClose);
            idInput = (EditText) findViewById(R.id.txtID);
            passwordInput = (EditText) findViewById(R.id.txtPassword);
            loginButton = (Button) findViewById(R.id.btnLogin);
            forgotPasswordText = (TextView) findViewById(R.id.txtForgotPassword);
            facebookLoginButton = (RelativeLayout) findViewById(R.id.btnLoginFacebook);
            googleLoginButton = (RelativeLayout) findViewById(R.id.btnLoginGoogle);
            createAccountButton = (RelativeLayout) findViewById(R.id.btnCreateAccount);
    	} catch (Exception e) {
    		
    	}
    }

    /**
     * Posted to the view's queue because scheduleTopBarUpdate calls this from a Timer thread, and
     * Android views may only be changed on the UI thread.
     */
    private void setTopBarVisibility(final int visibility) {
        topBar.post(new Runnable() {

            @Override
            public void run() {
                topBar.setVisibility(visibility);
            }
        });
    }

    /**
     * A backgroundId of 0 clears the background. Any other value is applied as a drawable
     * resource, and textColorId is resolved through the resources before it is set on the text
     * field.
     */
    @SuppressLint("NewApi")
    private void setFieldStyle(int layoutId, int textId, int backgroundId, int textColorId) {
        if (backgroundId==0) {
            findViewById(layoutId).setBackground(null);
        } else{
            findViewById(layoutId).setBackgroundResource(backgroundId);
        }
        EditText txtField = (EditText) findViewById(textId);
        txtField.setTextColor(getResources().getColor(textColorId));
    }

    /**
     * Runs once from onCreate. With no bundle it builds a new cipher and controller. With a bundle
     * it restores the saved session, dialog and controller. Any exception is only logged.
     */
    private void restoreState(Bundle savedInstanceState) {
        sessionStore = new AppConfigurator(this);
        callbackManager = CallbackManager.Factory.create();

        mainDialog = new InfoDialog(this, this);
        try {
            if (savedInstanceState == null) {
                // Fresh start: new cipher + new LoginManager + optional demo dialog
                serverConfig = new TripleDesCipher(App.getAppStatus().getDevice().getKey(), App.getAppStatus().getDevice().getIv());
                userController = new LoginManager(ActLogin.this, this, serverConfig);

                // Exibe demo ao abrir tela (somente se habilitado na config)
                if (App.getAppStatus().getSettings().isDemoEnabled()) {
                    demoViewed = showDemoDialog();
                }
            } else {
                // Restore the saved app status if it is newer than the current one
                Session appStatus = (Session) savedInstanceState.getSerializable("appStatus");
                // Keeps whichever Session is newer: with a saved timestamp of 1000 and a current
                // one of 900 the saved one replaces it, and if no current status exists the saved
                // one is always taken.
                if (App.getAppStatus() == null || appStatus.getTimestamp() > App.getAppStatus().getTimestamp())
                    App.setSettings(appStatus);

                // Re-creates the info dialog only when the saved field is non-null and editable; a
                // CLOSING state dismisses it instead.
                showMainDialog((FormField) savedInstanceState.getSerializable("dialogMain"));

                serverConfig = new TripleDesCipher(App.getAppStatus().getDevice().getKey(), App.getAppStatus().getDevice().getIv());

                // Reuse the saved LoginManager by re-binding the current Activity
                userController = (LoginManager) savedInstanceState.getSerializable("ctrUser");
                // Re-binds the deserialized controller to this new Activity and the fresh cipher,
                // passing the saved session info stored under "dialog".
                userController.attach(this, this, serverConfig,
                        (FormField) savedInstanceState.getSerializable("dialog"));

                // Rehidrata controle de exibicao do demo
                demoViewed = savedInstanceState.getBoolean("viewDemo");
                // The demo is replayed only if it is enabled in settings and the saved flag says
                // it has not been viewed.
                if (App.getAppStatus().getSettings().isDemoEnabled() && !demoViewed)
                    showDemoDialog();
            }

            // Sets the initial highlight: the ID box if it has focus, otherwise the password box
            // gets the selected style without any focus check.
            if (idInput.isFocused()) {
                setFieldStyle(R.id.lytID, R.id.txtID, R.drawable.mol_login_id_cornes_select, R.color.black);
            } else {
                setFieldStyle(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_login_pass_cornes_select, R.color.black);
            }
        } catch (Exception e) {
        	Log.e("ActLogin", "restoreActivity: " + e.getMessage());
        }
    }

    /**
     * Used by the login button, the keyboard Done action and a successful validation result; the
     * call is posted to the UI thread with action LOGIN and the shared callbackManager.
     */
    private void doLogin(final User user) {
    	this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                userController.facebookLogin(0, AccountCallback.AccountAction.LOGIN, user, callbackManager, true);
            }
        });
    }

    /**
     * Rebuilds the dialog from a saved FormField, feeding its max length, visible and locked
     * values into showInfo and then restoring its state; non-editable or null fields are ignored.
     */
    private void showMainDialog(FormField field) {
        if (field != null && field.getEditable()) {
            if (field.getState() == FormField.FieldState.CLOSING) {
                mainDialog.dismiss();
            } else {
                mainDialog = new InfoDialog(this, this);
                mainDialog.showInfo(field.getMaxLength(), field.getVisible(),
                        field.getLocked());
                mainDialog.setState(field);
            }
        }
    }

    private void openForgotPassword(String email) {
        Intent intent = new Intent(this, ActForgotPassword.class);
        // The typed ID, possibly empty, travels under the extra key "validate".
        intent.putExtra("validate", email);
        startActivity(intent);
    }

    private void setListeners() {
    	try {
    		// Each scroll-idle event restarts the delayed top-bar check.
    		scrollView.setEventChangedListener(new ClsCustomScrollView.ScrollIdleListener() {
                @Override
                public void onIdle() {
                    scheduleTopBarUpdate();
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 0 is not 1, so finishWithResult reports RESULT_CANCELED.
                    finishWithResult(0);
                }
            });
            
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent unless both fields hold non-blank text; validateInputs shows
                    // the alert itself.
                    if (validateInputs()) {
                        User user = new User();
                        user.setEmail(idInput.getText().toString());
                        user.setPassword(passwordInput.getText().toString());
                        doLogin(user);
                    }
                }
            });
    
            idInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setFieldStyle(R.id.lytID, R.id.txtID, R.drawable.mol_login_id_cornes_select, R.color.black); // select
                    } else {
                        setFieldStyle(R.id.lytID, R.id.txtID, R.drawable.mol_login_id_cornes, R.color.gray_dark); // unselect
                    }
                }
            });
    
            passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setFieldStyle(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_login_pass_cornes_select,
                                R.color.black); // select
                    } else {
                        setFieldStyle(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_login_pass_cornes,
                                R.color.gray_dark); // unselect
                    }
                }
            });
    
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                    // Done is consumed (true) whether or not validation passes, so the keyboard
                    // action never falls through; other actions return false for default handling.
                    if (id == EditorInfo.IME_ACTION_DONE) {
                        if (validateInputs()) {
                            User user = new User();
                            user.setEmail(idInput.getText().toString());
                            user.setPassword(passwordInput.getText().toString());
                            doLogin(user);
                            return true;
                        }
                        return true;
                    }
                    return false;
                }
            });
    
            forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openForgotPassword(idInput.getText().toString());
                }
            });

            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCreateAccount(null);
                }
            });
    
            facebookLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginWithFacebook();
                }
            });
            
            googleLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
    	} catch (Exception ignored) {
    	}
    }

    /**
     * Only a code of 1 becomes RESULT_OK. RESULT_CANCELED (0), a failure state such as 3 or
     * anything else becomes RESULT_CANCELED. The slide-down animation is set after finish so it
     * applies to the closing transition.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode == 1 ? RESULT_OK : RESULT_CANCELED); 
        finish();
        overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
    }

    /**
     * A user with no id is rewritten as a phone sign-up when the typed ID lacks "@": for input
     * "11999990000" the email becomes "" and the cellphone is set to that text. A null user is
     * still passed as extra "obj", and the result returns under request 210.
     */
    private void openCreateAccount(User user) {
        Intent intent = new Intent(this, ActCreateAccount.class);
        // If not available email
        if (user != null && user.getUserId() == null && !idInput.getText().toString().contains("@")) {
            user.setEmail("");
            user.setCellphone(idInput.getText().toString());
        }
        intent.putExtra("obj", user);
        startActivityForResult(intent, 210);
    }
    
    /**
     * Registers the demo dialog listener: a click with value 1 opens "create account",
     * the checked flag stores whether the demonstration is hidden.
     */
    private void setDemoListener() {
        // Any click marks the demo viewed, and a click value of 1 also opens account creation.
        demoDialog.addListener(new PreferenceWriter() {

            @Override
            public void setIntPreference(String name, int clicked) {
                demoViewed = true;
                if (clicked == 1) {
                    openCreateAccount(null);
                }
            }

            @Override
            public void setBooleanPreference(String name, boolean checked) {
                // showDemoDialog shows the demo only when the device carrier is "0". Storing "1"
                // on both the device and the named preference therefore hides it on later
                // openings, and "0" shows it again.
                if (checked) {
                    App.getAppStatus().getDevice().setCarrier("1"); // hide demonstration
                    sessionStore.putPreference(name, "1");
                } else {
                    App.getAppStatus().getDevice().setCarrier("0"); // Display demonstration
                    sessionStore.putPreference(name, "0");
                }
            }
        });
    }

    /**
     * Uses request code 210 like account creation, so onActivityResult handles both results the
     * same way.
     */
    private void openValidation(User user) {
        Intent intent = new Intent(this, ActValidation.class);
        intent.putExtra("email", user.getEmail());
        intent.putExtra("cellphone", user.getCellphone());
        intent.putExtra("password", user.getPassword());
        intent.putExtra("screen", 0);
        startActivityForResult(intent, 210);
    }

    @SuppressLint("DefaultLocale")
    private void loadLogo() {
    	int id;
    	try {
	        // Codes in the list load the drawable named "logo_login_" plus the lowercased code,
	        // for example "AX" gives "logo_login_ax". Other codes use logo_main, and any exception
	        // falls back to logo_login.
	        switch (getString(R.string.code_business)) {
		        case "CO":
		        case "CS":
		        case "GP":
		        case "AW":
		        case "MI":
		        case "SK":
		        case "IP":
		        case "60":
		        case "N1":
		        case "T1":
		        case "AX":
	            	id = getResources().getIdentifier("logo_login_"+getString(R.string.code_business).toLowerCase(), "drawable", getPackageName());
	    			logoImage.setImageResource(id);
	            	break;
	            default:
	    			logoImage.setImageResource(R.drawable.logo_main);
	            	break;
	            	
	        }
    	} catch (Exception e) {
    		logoImage.setImageResource(R.drawable.logo_login);
    	}
    }

    private void setDialogListener() {
        mainDialog.addListener(new ResponseListener() {

            @Override
            public void onSuccess(int state, Object result) {
                // Only state 1 closes the dialog; other success states leave it open.
                if (state == 1) {
                    mainDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int state, Object result) {
                // State 2 is ignored. Any other failure state closes the screen through
                // finishWithResult, which maps only 1 to RESULT_OK.
                if (state == 2) {
                	System.out.println("erro");
                	return;
                }
                finishWithResult(state);
            }

            @Override
            public void onCancel(int state, Object result) {
            }

            @Override
            public void onResult(int result, Object sender) {
            }

            @Override
            public void onResponse(Object request, Object response, Object sender, String result) {
            }

            @Override
            public void onStatus(int status) {
            }
        });
    }

    private void setUserListener() {
        userController.addListener(new AccountCallback() {

            @Override
            public void onSessionResult(SessionResult result) {

            }

			@Override
			public void onAccountResult(AuthResult result, AccountAction action, String strResult, String strMessage) {
                // SUCESS closes with RESULT_OK. CONFIRM_SMS rebuilds the user from the form,
                // treating an ID without "@" as a cellphone with an empty email, and opens
                // validation. Other results do nothing here.
                switch (result) {
                    case SUCESS:
                	    finishWithResult(1);
                	    break;
                	case CONFIRM_SMS:
	                    User user = new User();
	                    // Send id to validation
	                    if (!idInput.getText().toString().contains("@")) {
	                        user.setEmail("");
	                        user.setCellphone(idInput.getText().toString());
	                    } else {
	                        user.setEmail(idInput.getText().toString());
	                    }
	                    user.setPassword(passwordInput.getText().toString());
	                    openValidation(user);
                        break;
                }
			}

			@Override
			public void onAccountOperation(AccountOperation operation, Object value) {
                switch (operation) {
                    // INVALID_USER opens account creation with the User the controller supplies,
                    // and PASSWORD_INVALID opens recovery with the supplied string. A null value
                    // does nothing in either case.
                    case INVALID_USER:
                        if (value != null)
                            openCreateAccount((User) value);
                        break;
                    case PASSWORD_INVALID:
                        if (value != null)
                            openForgotPassword((String) value);
                        break;
                }
			}

            @Override
            public void onConnectionChanged(boolean isConnected) {
            }
        });
    }

    /**
     * Passes a null user, unlike doLogin, for the Facebook button path.
     */
    private void loginWithFacebook() {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                userController.facebookLogin(0, AccountCallback.AccountAction.LOGIN, null, callbackManager, true);
            }
        });
    }

    /**
     * Debounces idle events: each call cancels the pending timer, so only the last one within 600
     * ms fires. Idle events at 0 ms and 400 ms give a single run at 1000 ms.
     */
    private void scheduleTopBarUpdate() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
        }
        // Schedule a task to run after 600 ms
        scrollTimer = new Timer();
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Code to run when scrolling stops
                scrollView.setTimeLastModification(System.currentTimeMillis());
                // The bar is shown only while the scroll view is taller than 200 px and hidden
                // otherwise; the change is posted back to the UI thread.
                setTopBarVisibility(scrollView.getHeight() > 200 ? View.VISIBLE : View.GONE);
            }
        }, 600);
    }

    /**
     * The ID is checked first, and whitespace-only text counts as empty. On failure an alert shows
     * for 3000 ms, focus moves to the offending field and the method returns false, so the
     * password is checked only once the ID passes.
     */
    private boolean validateInputs() {
        if (idInput.getText().toString().trim().equals("")) {
            mainDialog.showInfo(R.drawable.ic_alert, false, false);
            mainDialog.showResult(getString(R.string.lbl_email_invalid), -1, 3000, null);
            idInput.requestFocus();
            return false;
        }
        if (passwordInput.getText().toString().trim().equals("")) {
            mainDialog.showInfo(R.drawable.ic_alert, false, false);
            mainDialog.showResult(getString(R.string.lbl_password_invalid), -1, 3000, null);
            passwordInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Exibe o dialog de demonstracao quando a flag persistida e "0".
     *
     * @return true se o demo nao foi exibido (flag diferente de "0"); false se foi exibido agora.
     */
    private boolean showDemoDialog() {
        // Shows the demo only when the stored carrier flag equals "0". It returns false when the
        // dialog was shown now and true otherwise, and callers store that value in demoViewed.
        if (App.getAppStatus().getDevice().getCarrier().equals("0")) {
            demoDialog = new DemoDialog(this, R.layout.lyt_demo_login, "demoLogin");
            setDemoListener();
            demoDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Request 210 comes from validation or account creation; every other request code is treated
     * as a Facebook SDK result.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 210) {
            // If validated
            if (result == RESULT_OK) {
                // On success the returned "validate" and "password" extras refill the form, and a
                // new login starts with them.
                idInput.setText(data.getExtras().getString("validate"));
                passwordInput.setText(data.getExtras().getString("password"));
                User user = new User();
                user.setEmail(idInput.getText().toString());
                user.setPassword(passwordInput.getText().toString());
                // An empty returned password sets validation code "9" on the user, otherwise null.
                user.setValidationCode(data.getExtras().getString("password").equals("") ? "9" : null);
                doLogin(user);
            } else {
                // A non-OK return from validation or account creation closes this screen as
                // cancelled.
                finishWithResult(RESULT_CANCELED);
            }
        } else {
        	try {
                // call the facebook sdk callback method to activate authentication sequence
                callbackManager.onActivityResult(request, result, data);
                // A cancelled Facebook result is also reported to the controller as a cancelled
                // LOGIN action.
                if (result == RESULT_CANCELED)
                    userController.cancelFacebookLogin(AccountCallback.AccountAction.LOGIN);
        	} catch (Exception e) {
        		
        	}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide-up animation is applied on entry, mirroring the slide-down used on exit.
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        // The locale is applied before setContentView so the layout inflates with localized
        // strings.
        TaxionUtils.applyAppLocale();
        setContentView(R.layout.lyt_act_login_new2);
        bindViews();
        setListeners();
        loadLogo();
        restoreState(savedInstanceState);
        setDialogListener();
        setUserListener();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops a pending task from touching views after destruction; an open
        // dialog is dismissed through dismissSafely.
        super.onDestroy();
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
        if (mainDialog != null && mainDialog.isShowing())
            mainDialog.dismissSafely();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            // Back always closes with RESULT_CANCELED and returns false instead of calling the
            // default handler.
            case KeyEvent.KEYCODE_BACK:
            	finishWithResult(RESULT_CANCELED);
        	    return false;

        }
        return super.onKeyDown(keycode, e);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in restoreState: "appStatus", "dialogMain", "dialog",
        // "ctrUser" and "viewDemo".
        super.onSaveInstanceState(outState);
        outState.putSerializable("appStatus", App.getAppStatus());
        outState.putSerializable("dialogMain", mainDialog.getState());
        outState.putSerializable("dialog", userController.getSessionInfo());
        outState.putSerializable("ctrUser", userController); // reattached in restoreState (no recreation)
        outState.putBoolean("viewDemo", demoViewed); // ja exibido anteriormente?
    }
}
