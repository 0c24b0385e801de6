package br.com.telletec.taxion.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.api.TaxionApi;
import br.com.telletec.taxion.dao.UserDao;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.AccountCallback.AccountAction;
import br.com.telletec.taxion.model.AccountCallback.AccountOperation;
import br.com.telletec.taxion.model.AccountCallback.AuthResult;
import br.com.telletec.taxion.model.AccountCallback.SessionResult;
import br.com.telletec.taxion.model.ApiResponse;
import br.com.telletec.taxion.model.AvatarCallback;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.FormField.FieldState;
import br.com.telletec.taxion.model.Order;
import br.com.telletec.taxion.model.PaymentMethod.PaymentType;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppContextHolder;
import br.com.telletec.taxion.ui.InfoDialog;
import br.com.telletec.taxion.util.Base64Util;
import br.com.telletec.taxion.util.FacebookLoginHelper;
import br.com.telletec.taxion.util.TaxionUtils;
import br.com.telletec.taxion.util.TripleDesCipher;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the dialog, the API client, the Facebook helper and a single AccountCallback,
 * and every request it sends is answered through the listeners it registers on those
 * collaborators. It can be parcelled, but the parcel carries only savedState, so a restored copy
 * depends on attach to rebuild its collaborators.
 */
public class LoginManager implements Parcelable, Serializable {

    /**
     * Travels with a login request through api.login and comes back in onResultWithLogin, where
     * only FACEBOOK changes behaviour (the profile picture load). postLogin itself chooses the LGN
     * or FBK prefix from whether the user has a Facebook id, not from this value.
     */
    public enum LoginType {
        EMAIL,
        FACEBOOK,
        GOOGLE_PLUS
    }

    /**
     * Used for string resources, for building dialogs and for runOnUiThread. It is null after the
     * Context-only and Parcel constructors until attach sets it.
     */
    private Activity activity;
    /**
     * Both Activity constructors store the application context of the activity, so the context
     * argument of the three-argument constructor is not read.
     */
    private Context context;

    /**
     * Wait in milliseconds before each retry that a reply handler schedules with
     * Handler.postDelayed; every retry path in this class uses the same value.
     */
    private int retryDelayMs = 1500;
    /**
     * The only value writeToParcel writes and the Parcel constructor reads back. Nothing else in
     * this class assigns it, so it keeps its default of 0 unless an instance was restored from a
     * parcel holding another value.
     */
    private int savedState;

    /**
     * Receives every notify call. addListener keeps at most one entry, so in practice all results
     * go to the first callback registered.
     */
    private List<AccountCallback> listeners = new ArrayList<>();

    /**
     * Local user storage: the success paths save the account here and update its photo, device
     * token, name and cellphone.
     */
    private UserDao userStore;
    private TaxionApi api;
    /**
     * Passed to UserDao as its second argument; the Context-only constructor passes null there
     * instead.
     */
    private TripleDesCipher prefs;
    /**
     * Progress and result dialog. Each reply handler checks isShowing to choose between
     * dismissWithResult, which later calls back through the dialog listener, and notifying the
     * callback directly.
     */
    private InfoDialog loginDialog;
    /**
     * Runs the Facebook SDK login and the profile picture load; its results come back through the
     * AvatarCallback set up in setupFacebookListener.
     */
    private FacebookLoginHelper facebookHelper;

    /**
     * Shared by all operations. The dialog listener sets it true when a cancel or close button id
     * arrives, and each entry point resets it on attempt 0. Every retry branch reads it before
     * scheduling, so a single cancel stops whichever retry loop is running.
     */
    private boolean cancelled = false;

    private final String tag = LoginManager.class.getSimpleName();

    /**
     * Set on each call to login(). Reply handlers use it as the action when the reply carries
     * AccountAction.NONE, so that the callback still learns which request finished.
     */
    private AccountAction pendingRequestType;

    /**
     * Minimal setup: only the API client and its listener are created, and userStore, prefs,
     * loginDialog and facebookHelper stay null until attach fills them.
     */
    public LoginManager(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.api = new TaxionApi(this.activity);
        setupApiListener();
    }

    /**
     * Full setup. The order matters because each setup method registers on an object that must
     * already exist: the dialog before setupDialogListener, the API client before setupApiListener
     * and the helper before setupFacebookListener.
     */
    public LoginManager(Activity activity, Context context, TripleDesCipher prefs) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.prefs = prefs;
        this.userStore = new UserDao(this.activity, this.prefs);
        this.api = new TaxionApi(this.activity);
        this.loginDialog = new InfoDialog(this.activity, this.activity);
        this.facebookHelper = new FacebookLoginHelper();
        setupDialogListener();
        setupApiListener();
        setupFacebookListener();
    }

    /**
     * Context-only setup with the API listener and the user store. It is enough for
     * getStartupParameters and syncDeviceToken, whose response paths do not touch the dialog.
     */
    public LoginManager(Context context) {
        this.context = context;
        // No prefs are passed here, unlike the Activity constructor, which hands prefs to UserDao.
        this.userStore = new UserDao(context, null);
        this.api = new TaxionApi(context);
        setupApiListener();
    }

    /**
     * Sends the startup-parameter request, whose reply goes to onResultOnly. A JSONException is
     * swallowed, so no request is sent and no LOAD_CONFIG event follows. The attempt number is
     * only passed along, and onResultOnly uses it to limit retries.
     */
    private void requestStartupParameters(int attempt) {
        try {
            JSONObject params = new JSONObject();
            params.put("sToken", "TXOnApp");
            params.put("sCodTelletec", context.getString(R.string.code_business));
            api.getStartupParameters(attempt, params);
        } catch (JSONException ex) {

        }
    }

    /**
     * Builds the encrypted login request. strLogin has the shape "<Base64 of LGN or FBK>\<session
     * token>\<encrypted payload>". The payload, before encryption, is "<Base64 login>\<Base64
     * password or Facebook id>". Any exception here, including a null credentials argument, ends
     * the call with no request sent; lastStatus returns to NONE and listeners are told FAILURE.
     */
    private void postLogin(int attempt, AccountAction action, LoginType loginType, User credentials) {
        try {
            Log.i(tag, "loginWithName: " + attempt + "|" + (credentials != null ? credentials.toString() : null) + "|" + loginType);

            JSONObject params = new JSONObject();
            String loginValue;
            StringBuilder loginBody;

            // Must run before encrypt and getHeader below. It is seeded with the message that
            // onResultWithFacebook stores from a successful authorize reply, so a name login
            // depends on the authorize stage having finished.
            App.getSettings().getLog().initialize(App.getSettings().getMessage());
            // A missing Firebase token becomes null here and is sent as an empty sDeviceToken
            // further down.
            char[] deviceToken = FirebaseInstanceId.getInstance().getToken() != null ? Base64Util.encode(FirebaseInstanceId.getInstance().getToken().getBytes()) : null;
            // The login is the email when it is non-null and non-empty, and the cellphone
            // otherwise. For example, a user with email "" and a cellphone set logs in by
            // cellphone. A null credentials argument throws here and goes to the catch block.
            char[] encodedLogin = Base64Util.encode((credentials.getEmail() != null && !credentials.getEmail().equals("") ? credentials.getEmail() : credentials.getCellphone()).getBytes());

            // A user without a Facebook id sends its password under the LGN prefix, and a user
            // with one sends that id in the password slot under the FBK prefix. Both branches
            // build the same three-part string.
            if (credentials.getFacebookId() == null) {
                char[] encodedPassword = Base64Util.encode(credentials.getPassword().getBytes());
                loginValue = App.getSettings().getLog().encrypt(String.valueOf(encodedLogin) + "\\" + String.valueOf(encodedPassword));
                loginBody = new StringBuilder();
                loginBody.append(String.valueOf(Base64Util.encode("LGN".getBytes())))
                        .append("\\")
                        .append(App.getSettings().getLog().getHeader())
                        .append("\\");
            } else {
                char[] encodedPassword = Base64Util.encode(credentials.getFacebookId().getBytes());
                loginValue = App.getSettings().getLog().encrypt(String.valueOf(encodedLogin) + "\\" + String.valueOf(encodedPassword));
                loginBody = new StringBuilder();
                loginBody.append(String.valueOf(Base64Util.encode("FBK".getBytes())))
                        .append("\\")
                        .append(App.getSettings().getLog().getHeader())
                        .append("\\");
            }

            params.put("strLogin", loginBody.append(loginValue).toString());
            params.put("sToken", App.getSettings().getLog().getHeader());
            // String.valueOf of the char array gives the Base64 text; the null case becomes an
            // empty string so the key is always present.
            params.put("sDeviceToken", deviceToken != null ? String.valueOf(deviceToken) : "");

            // The cooperative code is sent only when the settings description is non-empty.
            // onResultWithLogin sets that description from the login reply, so a first login on a
            // fresh install normally leaves it out.
            if (!App.getSettings().getSettings().getDescription().equals("")) {
                params.put("sCodCoopSS", App.getSettings().getSettings().getDescription());
            }

            params.put("sVersao", App.getSettings().getSettings().getCode());

            api.login(params, attempt, action, loginType, credentials);
        } catch (Exception ex) {
            Log.e(tag, "loginWithName: " + attempt + "|" + action + "|" + loginType + "Message: " + ex.getMessage());
            App.getSettings().setLastStatus(Session.Status.NONE);
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            notifyResult(AuthResult.FAILURE, action, null, null);
        }
    }

    /**
     * Sends the sign-up form; the reply is handled in the CREATE_ACCOUNT branch of
     * onResultWithData. newAccount goes along as the result so a retry can resend it unchanged. A
     * JSONException is swallowed with no request and no callback.
     */
    private void postNewUser(int attempt, AccountAction action, User newAccount) {
        try {
            Log.i(tag, "newUserPost: " + attempt + "|" + (newAccount != null ? newAccount.toString() : null));

            JSONObject params = new JSONObject();
            // Android's JSONObject.put drops the key when the value is null, so fields the user
            // left null are omitted from the body rather than sent as null.
            params.put("Name", newAccount.getName());
            params.put("Email", newAccount.getEmail());
            params.put("Cellphone", newAccount.getCellphone());
            params.put("Password", newAccount.getPassword());
            params.put("FacebookID", newAccount.getFacebookId());
            params.put("Login", newAccount.getLogin());

            // Same rule as the login request: CodigoSS is added only when the stored description
            // is non-empty.
            if (!App.getSettings().getSettings().getDescription().equals("")) {
                params.put("CodigoSS", App.getSettings().getSettings().getDescription());
            }

            params.put("SystemOP", 1);
            params.put("Address", newAccount.getAddress());
            params.put("AddressNumber", newAccount.getAddressNumber());
            params.put("Province", newAccount.getProvince());
            params.put("City", newAccount.getCity());
            params.put("State", newAccount.getState());
            params.put("ZipCode", newAccount.getZipCode());
            params.put("Phone1", newAccount.getPhone1());
            params.put("Phone2", newAccount.getPhone2());
            params.put("DataBirth", newAccount.getBirthDate());
            params.put("CPF", newAccount.getCpf());
            params.put("RG", newAccount.getRg());
            params.put("CNH", newAccount.getCnh());
            params.put("MaritalStatus", newAccount.getMaritalStatus());
            params.put("Gender", newAccount.getGender());
            params.put("CompanyID", newAccount.getCompanyId());
            // The session header goes in the body as sToken, as it does in the other authenticated
            // requests.
            params.put("sToken", App.getSettings().getLog().getHeader());

            api.postNewUser(attempt, action, newAccount, params);
        } catch (JSONException ex) {

        }
    }

    /**
     * Sends the authorize request that starts the first login stage; the reply is retried through
     * authenticate in onResultWithFacebook. The Facebook CallbackManager is passed along so a
     * later Facebook login can reuse it. Any exception is swallowed silently.
     */
    private void postFacebookToken(int attempt, AccountAction action, User facebookUser, com.facebook.CallbackManager tokenDetails) {
        try {
            Log.i(tag, "getToken: " + attempt + "|" + App.getSettings().getStatus());
            api.authorize(attempt, action, facebookUser, tokenDetails);
        } catch (Exception ex) {

        }
    }

    /**
     * Second login stage. When lastStatus is already AUTHORIZED it reports SUCESS at once and
     * sends nothing. Otherwise it may toggle the dialog, resets cancelled on attempt 0 and sends
     * the login request. Exceptions, for example from a null loginDialog on attempt 0, are only
     * logged.
     */
    private void loginWithName(int attempt, AccountAction action, User account, boolean first, LoginType loginType) {
        try {
            if (App.getSettings().getLastStatus() == Session.Status.AUTHORIZED) {
                notifyResult(AuthResult.SUCESS, action, null, null);
            } else {
                if (first) {
                    // setDialogVisible toggles the dialog, so first = true while the dialog is
                    // already showing hides it.
                    setDialogVisible(R.drawable.ic_info, true, false);
                }

                if (attempt == 0) {
                    cancelled = false;
                    loginDialog.setInfoMessage(activity.getString(R.string.lbl_logging_in));
                }

                // The first attempt is sent only when lastStatus is NONE or STANDBY. Retries
                // always pass, because the retry path has just set lastStatus to WAITING_SLEEP. A
                // fresh call with attempt 0 while a retry is pending therefore sends nothing.
                if (attempt > 0 || (App.getSettings().getLastStatus() == Session.Status.NONE || App.getSettings().getLastStatus() == Session.Status.STANDBY)) {
                    postLogin(attempt, action, loginType, account);
                }
            }
        } catch (Exception ex) {
            Log.e(tag, "loginWithName: " + attempt + "|" + action + "|" + first + "Message: " + ex.getMessage());
        }
    }

    /**
     * Sends the code and email for account validation. They are also passed as a two-element array
     * so that the VALIDATE_ACCOUNT retry can rebuild the call from details[0] and details[1].
     */
    private void postAccountValidate(int attempt, AccountAction action, String accessCode, String email) {
        try {
            Log.i(tag, "accountValidatePost: " + attempt + "|" + accessCode + "|" + email);

            JSONObject params = new JSONObject();
            params.put("sCode", accessCode);
            params.put("sEmail", email);

            api.validateAccount(attempt, action, new String[]
                    {
                            accessCode, email,
                    }, params);
        } catch (JSONException ex) {

        }
    }

    /**
     * The forceLogout flag goes to the API. The logout reply handler always retries with true,
     * whatever the first call passed.
     */
    private void postLogout(int attempt, AccountAction action, boolean forceLogout) {
        try {
            Log.i(tag, "logoutPost: " + attempt + "|" + App.getSettings().getStatus());
            JSONObject params = new JSONObject();
            params.put("sToken", App.getSettings().getLog().getHeader());
            api.logoutSession(params, forceLogout, attempt, action);
        } catch (JSONException ex) {

        }
    }

    /**
     * A toggle rather than a plain show: it shows the dialog when hidden and hides it when already
     * showing. It does nothing when no dialog exists, as after the Context-only constructor.
     */
    private void setDialogVisible(int layoutId, boolean showAlt, boolean locked) {
        if (loginDialog != null) {
            if (!loginDialog.isShowing()) {
                loginDialog.showInfo(layoutId, showAlt, locked);
            } else {
                loginDialog.hide();
            }
        }
    }

    /**
     * Runs when the dialog listener receives LOGIN_FACEBOOK. The Handler is built inside
     * runOnUiThread, so it posts to the main looper. After 500 ms a fresh InfoDialog replaces the
     * dismissed one and gets its listener again. The name login then starts at attempt 0 with
     * first = true, and because the new dialog is hidden, the toggle shows it.
     */
    private void retryFacebookLogin(final User userCredentials, final AccountAction action) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginDialog = new InfoDialog(activity, activity);
                        setupDialogListener();
                        loginWithName(0, action, userCredentials, true, LoginType.FACEBOOK);
                    }
                }, 500);
            }
        });
    }

    /**
     * Delivers a login result to every registered callback. detail1 carries values such as the
     * pieces string of a successful login; details2 carries the server message when no dialog was
     * showing.
     */
    private void notifyResult(AuthResult result, AccountAction requestType, String detail1, String details2) {
        for (AccountCallback listener : listeners) {
            listener.onAccountResult(result, requestType, detail1, details2);
        }
    }

    /**
     * Delivers logout outcomes: SUCESS, FAILURE after a cancel, or FORCE_LOGOUT from the dialog's
     * button id 3.
     */
    private void notifyLogout(SessionResult result) {
        for (AccountCallback listener : listeners) {
            listener.onSessionResult(result);
        }
    }

    /**
     * Delivers operation events; result carries each event's data, such as the new-version code,
     * the avatar bitmap, the update payload or 1 or 0 for LOAD_CONFIG.
     */
    private void notifyEvent(AccountOperation type, Object result) {
        for (AccountCallback listener : listeners) {
            listener.onAccountOperation(type, result);
        }
    }

    /**
     * Starts the Facebook SDK flow. Its outcome arrives through the AvatarCallback methods in
     * setupFacebookListener, not as a return value.
     */
    private void loginFacebook(final com.facebook.CallbackManager facebookToken, final AccountAction action) {
        facebookHelper.loginWithFacebook(activity, facebookToken, action);
    }

    /**
     * Told true after a successful authorize reply and false when the authorize retries are
     * cancelled.
     */
    private void notifyAuthChanged(boolean authorized) {
        for (AccountCallback listener : listeners) {
            listener.onConnectionChanged(authorized);
        }
    }

    /**
     * Only codes 1 and 2 produce a NEW_VERSION_APP event, carrying the same number. Any other
     * code, such as 0, is ignored.
     */
    private void notifyNewVersion(int code) {
        switch (code) {
            case 1:
                notifyEvent(AccountOperation.NEW_VERSION_APP, 1);
                break;
            case 2:
                notifyEvent(AccountOperation.NEW_VERSION_APP, 2);
                break;
        }
    }

    /**
     * Sends the name every time, and the cellphone only when it differs from the stored account's
     * cellphone, so App.getSettings().getAccount() must be non-null. The User goes along so that a
     * success can write its name and cellphone to userStore and a retry can resend it.
     */
    private void postUserUpdate(int attempt, AccountAction action, User account) {
        try {
            Log.i(tag, "setUserUpdate: " + attempt + "|" + (account != null ? account.toString() : null));

            JSONObject params = new JSONObject();
            params.put("sName", account.getName());

            if (!App.getSettings().getAccount().getCellphone().equals(account.getCellphone())) {
                params.put("sCellphone", account.getCellphone());
            }

            params.put("sToken", App.getSettings().getLog().getHeader());
            api.updateUser(attempt, action, account, params);
        } catch (JSONException ex) {

        }
    }

    /**
     * Sends the confirmation code for a profile update; the reply is handled in the
     * VALIDATE_UPDATE_USER branch, which retries with the same code.
     */
    private void postValidateUpdate(int attempt, AccountAction action, String accessCode) {
        try {
            Log.i(tag, "setValidateUserUpdate: " + attempt + "|" + accessCode);

            JSONObject params = new JSONObject();
            params.put("sCode", accessCode);
            params.put("sToken", App.getSettings().getLog().getHeader());
            api.validateUserUpdate(attempt, action, accessCode, params);
        } catch (JSONException ex) {

        }
    }

    /**
     * Static, because it is called both from the login reply and from the startup-parameter reply.
     * It clears the installment plans first, so each call rebuilds them from scratch and plans are
     * not duplicated. The hex string goes through TaxionUtils.hexToBinary, and each character's
     * index selects a setting. Positions with a plan add the plan only on '1'. Most boolean
     * positions set both true and false. Positions with no case (57, 71, 72, 74, 81 and any past
     * 82) change nothing.
     */
    public static void applyFeatureFlags(String binaryValue) {
        App.getSettings().getSettings().clearInstallmentPlans();
        // The index walks this string from the left, starting at 0, so position 0 is its first
        // character.
        String bitValues = TaxionUtils.hexToBinary(binaryValue);
        int a = -1;
        for (char c : bitValues.toCharArray()) {
            a++;
            switch (a) {
                case 0:
                    // The character is parsed as an int and compared to 1, so '0' and '1' work.
                    // Any other character makes Integer.parseInt throw NumberFormatException,
                    // which stops the method with the plans already added kept.
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        // Example: for a bit string starting "1001", position 0 adds this voucher
                        // plan, positions 1 and 2 add nothing, and position 3 adds the DINHEIRO
                        // plan.
                        App.getSettings().getSettings().addInstallmentPlan(40, 3, PaymentType.VOUCHER, 3, 0);
                    }
                    break;
                case 1:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(25, 1, PaymentType.VISA, 1, 0);
                    }
                    break;
                case 2:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(23, 2, PaymentType.MASTER, 1, 0);
                    }
                    break;
                case 3:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(0, 0, PaymentType.DINHEIRO, 1, 0);
                    }
                    break;
                case 4:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        // Boolean positions like this one overwrite the setting on every call,
                        // unlike plan positions, whose plans exist only if the bit is 1 since the
                        // list was cleared at the start.
                        App.getSettings().getSettings().setOffline(true);
                    } else {
                        App.getSettings().getSettings().setOffline(false);
                    }
                    break;
                case 5:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAutoPrint(true);
                    } else {
                        App.getSettings().getSettings().setAutoPrint(false);
                    }
                    break;
                case 6:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(39, 4, PaymentType.ETICKET, 3, 0);
                    }
                    break;
                case 7:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setEnabled(true);
                    } else {
                        App.getSettings().getSettings().setEnabled(false);
                    }
                    break;
                case 8:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(7, 7, PaymentType.AMEX, 1, 0);
                    }
                    break;
                case 9:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(38, 6, PaymentType.COOPACARD, 3, 0);
                    }
                    break;
                case 10:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setHasPinpad(true);
                    } else {
                        App.getSettings().getSettings().setHasPinpad(false);
                    }
                    break;
                case 11:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(41, 5, PaymentType.WAPPA, 3, 0);
                    }
                    break;
                case 12:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setShowBalance(true);
                    } else {
                        App.getSettings().getSettings().setShowBalance(false);
                    }
                    break;
                case 13:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(42, 8, PaymentType.EVOUCHER, 3, 0);
                    }
                    break;
                case 14:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(43, 9, PaymentType.VOUCHER_AVULSO, 3, 0);
                    }
                    break;
                case 15:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(37, 10, PaymentType.CHEQUE, 3, 0);
                    }
                    break;
                case 16:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(36, 11, PaymentType.CARTAO_DEBITO, 3, 0);
                    }
                    break;
                case 17:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowVoucher(true);
                    } else {
                        App.getSettings().getSettings().setAllowVoucher(false);
                    }
                    break;
                case 18:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        // Position 18 has two effects: it adds the PAYPAL plan and turns QR codes
                        // on. A 0 leaves allowQrCode as it was.
                        App.getSettings().getSettings().addInstallmentPlan(44, 12, PaymentType.PAYPAL, 3, 0);
                        App.getSettings().getSettings().setAllowQrCode(true);
                    }
                    break;
                case 19:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setMultiMerchant(true);
                    } else {
                        App.getSettings().getSettings().setMultiMerchant(false);
                    }
                    break;
                case 20:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(14, 13, PaymentType.ELO, 1, 0);
                    }
                    break;
                case 21:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowNfc(true);
                    } else {
                        App.getSettings().getSettings().setAllowNfc(false);
                    }
                    break;
                case 22:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        // Only a 1 changes this setting, turning active off. A 0 leaves active
                        // unchanged.
                        App.getSettings().getSettings().setActive(false);
                    }
                    break;
                case 23:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(4, 14, PaymentType.DINHEIRO_30_OFF, 2, 30);
                    }
                    break;
                case 24:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowChip(true);
                    } else {
                        App.getSettings().getSettings().setAllowChip(false);
                    }
                    break;
                case 25:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowSwipe(true);
                    } else {
                        App.getSettings().getSettings().setAllowSwipe(false);
                    }
                    break;
                case 26:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowManual(true);
                    } else {
                        App.getSettings().getSettings().setAllowManual(false);
                    }
                    break;
                case 27:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowQuickPay(true);
                    } else {
                        App.getSettings().getSettings().setAllowQuickPay(false);
                    }
                    break;
                case 28:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowRefund(true);
                    } else {
                        App.getSettings().getSettings().setAllowRefund(false);
                    }
                    break;
                case 29:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowVoid(true);
                    } else {
                        App.getSettings().getSettings().setAllowVoid(false);
                    }
                    break;
                case 30:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowInstallments(true);
                    } else {
                        App.getSettings().getSettings().setAllowInstallments(false);
                    }
                    break;
                case 31:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(2, 15, PaymentType.DINHEIRO_15_OFF, 2, 15);
                    }
                    break;
                case 32:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(6, 16, PaymentType.DINHEIRO_50_OFF, 2, 50);
                    }
                    break;
                case 33:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(5, 17, PaymentType.DINHEIRO_40_OFF, 2, 40);
                    }
                    break;
                case 34:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(29, 18, PaymentType.VISA_MASTER_15_OFF, 2, 15);
                    }
                    break;
                case 35:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(31, 19, PaymentType.VISA_MASTER_30_OFF, 2, 30);
                    }
                    break;
                case 36:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(9, 20, PaymentType.AMEX_15_OFF, 2, 15);
                    }
                    break;
                case 37:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(11, 21, PaymentType.AMEX_30_OFF, 2, 30);
                    }
                    break;
                case 38:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(16, 22, PaymentType.ELO_15_OFF, 2, 15);
                    }
                    break;
                case 39:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(18, 23, PaymentType.ELO_30_OFF, 2, 30);
                    }
                    break;
                case 40:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(27, 24, PaymentType.VISA_MASTER, 1, 0);
                    }
                    break;
                case 41:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(3, 25, PaymentType.DINHEIRO_20_OFF, 2, 20);
                    }
                    break;
                case 42:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(26, 26, PaymentType.VISA_20_OFF, 2, 20);
                    }
                    break;
                case 43:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(24, 27, PaymentType.MASTER_20_OFF, 2, 20);
                    }
                    break;
                case 44:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(12, 28, PaymentType.BANESE, 1, 0);
                    }
                    break;
                case 45:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(13, 29, PaymentType.BANESE_30_OFF, 2, 30);
                    }
                    break;
                case 46:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setRequirePassword(true);
                    } else {
                        App.getSettings().getSettings().setRequirePassword(false);
                    }
                    break;
                case 47:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setPrintReceipt(true);
                    } else {
                        App.getSettings().getSettings().setPrintReceipt(false);
                    }
                    break;
                case 48:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(1, 30, PaymentType.DINHEIRO_10_OFF, 2, 10);
                    }
                    break;
                case 49:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(28, 31, PaymentType.VISA_MASTER_10_OFF, 2, 10);
                    }
                    break;
                case 50:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(30, 32, PaymentType.VISA_MASTER_20_OFF, 2, 20);
                    }
                    break;
                case 51:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(15, 33, PaymentType.ELO_10_OFF, 2, 10);
                    }
                    break;
                case 52:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(17, 34, PaymentType.ELO_20_OFF, 2, 20);
                    }
                    break;
                case 53:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(8, 35, PaymentType.AMEX_10_OFF, 2, 10);
                    }
                    break;
                case 54:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(10, 36, PaymentType.AMEX_20_OFF, 2, 20);
                    }
                    break;
                case 55:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setRequireSignature(true);
                    } else {
                        App.getSettings().getSettings().setRequireSignature(false);
                    }
                    break;
                case 56:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setOnline(true);
                    } else {
                        App.getSettings().getSettings().setOnline(false);
                    }
                    break;
                case 58:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        // Inverted meaning: a 1 turns cash off and a 0 turns it on. Position 67
                        // (Pix) follows the same inverted rule.
                        App.getSettings().getSettings().setAllowCash(false);
                    } else {
                        App.getSettings().getSettings().setAllowCash(true);
                    }
                    break;
                case 59:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(32, 37, PaymentType.VISA_MASTER_DEBITO, 1, 0);
                    }
                    break;
                case 60:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(35, 38, PaymentType.VISA_MASTER_DEBITO_30_OFF, 2, 30);
                    }
                    break;
                case 61:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(19, 39, PaymentType.ELO_DEBITO, 1, 0);
                    }
                    break;
                case 62:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(22, 40, PaymentType.ELO_DEBITO_30_OFF, 2, 30);
                    }
                    break;
                case 63:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(34, 42, PaymentType.VISA_MASTER_DEBITO_20_OFF, 2, 20);
                    }
                    break;
                case 64:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(21, 44, PaymentType.ELO_DEBITO_20_OFF, 2, 20);
                    }
                    break;
                case 65:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(33, 41, PaymentType.VISA_MASTER_DEBITO_10_OFF, 2, 10);
                    }
                    break;
                case 66:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().addInstallmentPlan(20, 43, PaymentType.ELO_DEBITO_10_OFF, 2, 10);
                    }
                    break;
                case 67:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        // Inverted like position 58: a 1 disables Pix.
                        App.getSettings().getSettings().setAllowPix(false);
                    } else {
                        App.getSettings().getSettings().setAllowPix(true);
                    }
                    break;
                case 68:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowDebit(true);
                    } else {
                        App.getSettings().getSettings().setAllowDebit(false);
                    }
                    break;
                case 69:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowCancel(true);
                    } else {
                        App.getSettings().getSettings().setAllowCancel(false);
                    }
                    break;
                case 70:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowPartial(true);
                    } else {
                        App.getSettings().getSettings().setAllowPartial(false);
                    }
                    break;
                case 73:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowCredit(true);
                    } else {
                        App.getSettings().getSettings().setAllowCredit(false);
                    }
                    break;
                case 75:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowRoundUp(true);
                    } else {
                        App.getSettings().getSettings().setAllowRoundUp(false);
                    }
                    break;
                case 76:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowCashback(true);
                    } else {
                        App.getSettings().getSettings().setAllowCashback(false);
                    }
                    break;
                case 77:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowSplit(true);
                    } else {
                        App.getSettings().getSettings().setAllowSplit(false);
                    }
                    break;
                case 78:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowAdjust(true);
                    } else {
                        App.getSettings().getSettings().setAllowAdjust(false);
                    }
                    break;
                case 79:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowPreAuth(true);
                    } else {
                        App.getSettings().getSettings().setAllowPreAuth(false);
                    }
                    break;
                case 80:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowTipAdjust(true);
                    } else {
                        App.getSettings().getSettings().setAllowTipAdjust(false);
                    }
                    break;
                case 82:
                    if (Integer.parseInt(String.valueOf(bitValues.charAt(a))) == 1) {
                        App.getSettings().getSettings().setAllowCancelSale(true);
                    } else {
                        App.getSettings().getSettings().setAllowCancelSale(false);
                    }
                    // The last handled position is 82; longer bit strings run through the loop
                    // without effect.
                    break;
            }
        }
    }


    /**
     * No file descriptors are written, so the contents flag is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * First login stage. When status is not AUTHORIZED it may toggle the dialog and, on attempt 0,
     * resets cancelled and sets lastStatus to STANDBY, which lets the later loginWithName attempt
     * 0 go through. It sends the authorize request on retries, or on the first attempt only when
     * status is NONE. When status is already AUTHORIZED it goes straight to the second stage: a
     * name login for a stored account without a Facebook id, a Facebook login for one with an id,
     * or SUCESS when no account is stored.
     */
    private void authenticate(int attempt, AccountAction requestType, User account, com.facebook.CallbackManager facebookDetails, boolean first) {
        if (App.getSettings().getStatus() != Session.Status.AUTHORIZED) {
            if (first) {
                setDialogVisible(R.drawable.ic_info, true, false);
            }

            if (attempt == 0) {
                cancelled = false;
                loginDialog.setInfoMessage(activity.getString(R.string.lbl_authenticating));
                // STANDBY also makes login() treat a new call as already in progress, so it only
                // shows the dialog and sends nothing.
                App.getSettings().setLastStatus(Session.Status.STANDBY);
            }

            if (attempt > 0 || (App.getSettings().getStatus() == Session.Status.NONE)) {
                postFacebookToken(attempt, requestType, account, facebookDetails);
            }
        } else {
            if (App.getSettings().getAccount() != null) {
                if (App.getSettings().getAccount().getFacebookId() == null) {
                    loginWithName(attempt, requestType, account, first, LoginType.EMAIL);
                } else {
                    // The Facebook flow restarts only on a retry or when lastStatus is NONE, which
                    // avoids a second SDK login while one is running.
                    if (attempt > 0 || (App.getSettings().getLastStatus() == Session.Status.NONE)) {
                        loginFacebook(facebookDetails, requestType);
                    }
                }
            } else {
                notifyResult(AuthResult.SUCESS, requestType, null, null);
            }
        }
    }

    /**
     * Asks for a new access code by email; the reply is handled in the SMSFORWARDING branch, which
     * retries through getNewAccessCode.
     */
    private void postAccessCode(int attempt, AccountAction action, String email) {
        try {
            Log.i(tag, "getNewAccessCode: " + attempt + "|" + email);

            JSONObject params = new JSONObject();
            params.put("sEmail", email);

            api.getNewAccessCode(attempt, action, email, params);
        } catch (JSONException ex) {

        }
    }

    /**
     * The email is passed as the result, both for the bold text in the success message and for the
     * retry.
     */
    private void postRecoverPassword(int attempt, AccountAction action, String email) {
        try {
            Log.i(tag, "recoveryUserPasswordPost: " + attempt + "|" + email);

            JSONObject params = new JSONObject();
            params.put("sEmail", email);

            api.recoverPassword(attempt, action, email, params);
        } catch (JSONException ex) {

        }
    }

    /**
     * Called from the dialog listener's button handlers after they set cancelled.
     */
    private void dismissDialog() {
        loginDialog.dismiss();
    }

    /**
     * Sends the device token with the session header; the TOKEN_DEVICE branch stores the payload
     * of a code-1 reply locally. This path never touches the dialog, which is why the Context-only
     * constructor is enough for it. A JSONException is swallowed.
     */
    public void setUpdateDeviceToken(int attempt, AccountAction action, String tokenDevice) {
        try {
            Log.i(tag, "setUpdateDeviceToken: " + attempt + "|" + tokenDevice);

            JSONObject params = new JSONObject();
            params.put("sToken", App.getSettings().getLog().getHeader());
            params.put("sDeviceToken", tokenDevice);
            params.put("sSO", 0);

            api.updateDeviceToken(attempt, action, tokenDevice, params);
        } catch (JSONException ex) {

        }
    }

    /**
     * Same pattern as the other entry points: optional dialog toggle, cancelled reset and message
     * on attempt 0, then the request. The retry branch calls back here with first = false and the
     * next attempt. An exception before the post is only logged, and then no request and no
     * callback follow.
     */
    public void accountValidate(int attempt, AccountAction action, String accessCode, String email, boolean first) {
        try {
            if (first) {
                setDialogVisible(R.drawable.ic_info, true, false);
            }

            if (attempt == 0) {
                cancelled = false;
                loginDialog.setInfoMessage(activity.getString(R.string.lbl_sending));
            }

            postAccountValidate(attempt, action, accessCode, email);
        } catch (Exception ex) {
            Log.e(tag, "accountValidatePost: " + attempt + "|" + action + "|" + accessCode + "|" + email + "|" + first + "Message: " + ex.getMessage());
        }
    }

    /**
     * Entry point for password recovery. Its retry loop in onResultWithData is driven by the reply
     * outcome rather than by the 80 and 96 to 99 codes.
     */
    public void recoverPassword(int attempt, AccountAction action, String email, boolean first) {
        try {
            if (first) {
                setDialogVisible(R.drawable.ic_info, true, false);
            }

            if (attempt == 0) {
                cancelled = false;
                loginDialog.setInfoMessage(activity.getString(R.string.lbl_sending));
            }

            postRecoverPassword(attempt, action, email);
        } catch (Exception ex) {
            Log.e(tag, "recoveryUserPasswordPost: " + attempt + "|" + action + "|" + email + "|" + first + "Message: " + ex.getMessage());
        }
    }

    /**
     * Entry point for logout. After a failed reply, retries come back here with force = true; the
     * dialog offers a cancel button from the second attempt and a force-logout button when the
     * next attempt is the fifth.
     */
    public void logout(int attempt, AccountAction requestType, boolean force, boolean first) {
        try {
            if (first) {
                setDialogVisible(R.drawable.ic_info, true, false);
            }

            if (attempt == 0) {
                cancelled = false;
                loginDialog.setInfoMessage(activity.getString(R.string.lbl_sending));
            }

            postLogout(attempt, requestType, force);
        } catch (Exception ex) {
            Log.e(tag, "logoutPost: " + attempt + "|" + requestType + "|" + force + "|" + first + "Message: " + ex.getMessage());
        }
    }

    /**
     * Passes the given activity, not the stored one, to the helper's shareInvite.
     */
    public void handleFacebookResult(Activity activity) {
        facebookHelper.shareInvite(activity);
    }

    /**
     * Maps the dialog's callbacks to this manager. Results that reply handlers pass to
     * dismissWithResult come back in onResponse and are either turned into follow-up work or
     * forwarded to the callback. Button ids arrive in onSuccess and onCancel; these are the ids
     * the API listener passes to showAltMessage, showMessage and their "With" forms.
     */
    private void setupDialogListener() {
        loginDialog.addListener(new ResponseListener() {

            @Override
            public void onStatus(int operationId) {

            }

            @Override
            public void onResult(int response, Object result) {

            }

            @Override
            public void onResponse(Object parameter1, Object responseOperation, Object requestOperation, String parameter2) {
                // AuthResult values with a follow-up action are handled here. LOGIN_FACEBOOK
                // restarts the name login with the Facebook user. LOGOUT_FACEBOOK starts a forced
                // logout, but only when an account is stored. CANCELED_FACEBOOK reaches no
                // callback. Any other value, such as SUCESS with the pieces string, is forwarded
                // with parameter1 as detail1.
                if (responseOperation instanceof AuthResult) {
                    AuthResult response = (AuthResult) responseOperation;
                    if (response == AuthResult.LOGIN_FACEBOOK) {
                        retryFacebookLogin((User) parameter1, (AccountAction) requestOperation);
                    } else if (response == AuthResult.LOGOUT_FACEBOOK) {
                        if (App.getSettings().getAccount() != null) {
                            // first = false, so the dialog is not toggled; attempt 0 still resets
                            // cancelled and sets the sending message.
                            logout(0, (AccountAction) requestOperation, true, false);
                        }
                    } else if (response == AuthResult.CANCELED_FACEBOOK) {
                        //do nothing
                    } else {
                        notifyResult(response, (AccountAction) requestOperation, (String) parameter1, null);
                    }
                } else if (responseOperation instanceof SessionResult) {
                    notifyLogout((SessionResult) responseOperation);
                } else if (responseOperation instanceof AccountOperation) {
                    // This also delivers the INVALID_USER operation that a code-0 login reply
                    // passes to dismissWithResult. In that case the callback already received
                    // INVALID_USER as an AuthResult directly.
                    notifyEvent((AccountOperation) responseOperation, parameter1);
                }
            }

            @Override
            public void onFailure(int parameter, Object subject) {

            }

            @Override
            public void onSuccess(int parameter, Object subject) {
                // Ids 1 to 7 all set cancelled and close the dialog, which stops the matching
                // retry loop at its next reply. Id 1 comes from authorize retries and also resets
                // lastStatus to NONE so a later login can start fresh. For the other ids, see the
                // showAltMessage calls in the API listener (2 login, 3 logout, 4 recovery, 5
                // create or update, 6 validation or SMS, 7 password retry).
                switch (parameter) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        cancelled = true;
                        dismissDialog();
                        break;
                    case 1:
                        cancelled = true;
                        dismissDialog();
                        App.getSettings().setLastStatus(Session.Status.NONE);
                        break;
                }
            }

            @Override
            public void onCancel(int parameter, Object subject) {
                // Id 3 is the force-logout button shown when the next logout attempt is the fifth,
                // and it reports FORCE_LOGOUT. Id 7 is the recover-password button from a code-2
                // login reply, and it passes its subject (the account email given to
                // showMessageWith) with PASSWORD_INVALID.
                switch (parameter) {
                    case 3:
                        cancelled = true;
                        dismissDialog();
                        notifyLogout(SessionResult.FORCE_LOGOUT);
                        break;
                    case 7:
                        cancelled = true;
                        dismissDialog();
                        notifyEvent(AccountOperation.PASSWORD_INVALID, subject);
                        break;
                }
            }
        });
    }

    /**
     * Registers the single API listener that handles replies for every request type. Each handler
     * either finishes the operation through the dialog or the callback, or schedules the same
     * entry point again after retryDelayMs.
     */
    private void setupApiListener() {
        api.addListener(new TaxionApi.ApiListener() {
            @Override
            public void onResultWithLogin(final int attempt, final AccountAction requestType, LoginType loginType, final User account, ApiResponse apiResponse) {
                AccountAction action = requestType;
                Log.i(tag, "onLoginWithNameHttp: " + apiResponse.getCode() + "|" + requestType + "|" + loginType + "|" + (account != null ? account.toString() : null) + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());

                switch (apiResponse.getCode()) {
                    // The callback hears INVALID_USER right away. If the dialog is showing, it
                    // also gets an INVALID_USER operation after the delay. A non-null payload
                    // switches to the new-Facebook-user text with a longer 5000 ms delay.
                    case 0:
                        App.getSettings().setLastStatus(Session.Status.NONE);
                        if (requestType == AccountAction.NONE) {
                            action = pendingRequestType;
                        }
                        notifyResult(AuthResult.INVALID_USER, action, null, null);
                        if (loginDialog.isShowing()) {
                            if (apiResponse.getPayload() == null) {
                                loginDialog.dismissWithResult(apiResponse.getMessage(), 3000, account, AccountOperation.INVALID_USER, action, null);
                            } else {
                                loginDialog.dismissWithResult(activity.getString(R.string.msg_new_user_facebook), 5000, account, AccountOperation.INVALID_USER, action, null);
                            }
                        }
                        break;
                    case 1:
                        // The login reply as TaxionApi.login fills it: count is obrigaAtualizacao,
                        // description the feature flags, plate "B" (the account's business code),
                        // name the access key, pieces "P" and options the cards.
                        Order loginResult = (Order) apiResponse.getPayload();
                        // Version code 1 or 2 fires NEW_VERSION_APP, then the feature flags are
                        // applied before the new description is stored.
                        notifyNewVersion(loginResult.getCount());
                        applyFeatureFlags(loginResult.getDescription());
                        App.getSettings().getSettings().setDescription(loginResult.getPlate());
                        // The access key is stored as Base64 of the name field's bytes.
                        App.getSettings().getSettings().setAccessKey(Base64Util.encode(loginResult.getName().getBytes()));
                        App.getSettings().getSettings().setCards(loginResult.getOptions());
                        // The account is saved and then read back from userStore, so App holds the
                        // stored copy. updateDeviceToken needs that account to be non-null.
                        userStore.saveUser(account);
                        App.getSettings().setAccount(userStore.getUser());
                        updateDeviceToken();
                        // A Facebook login whose account has no photo starts a picture load; the
                        // bitmap arrives later in onImageLoaded.
                        if (loginType == LoginType.FACEBOOK && (App.getSettings() == null || App.getSettings().getAccount() == null
                                || App.getSettings().getAccount().getPhoto() == null)) {
                            facebookHelper.loadProfilePicture(App.getSettings().getAccount().getFacebookId());
                        }
                        App.getSettings().setLastStatus(Session.Status.AUTHORIZED);
                        // Unlike the other cases, the pending action replaces NONE only when
                        // pendingRequestType is non-null.
                        if (requestType == AccountAction.NONE && pendingRequestType != null) {
                            action = pendingRequestType;
                        }
                        if (loginDialog.isShowing()) {
                            // The pieces value goes out as detail1: through the dialog listener
                            // when the dialog is showing, or directly otherwise.
                            loginDialog.dismissWithResult(activity.getString(R.string.lbl_login_authorized), 2000, String.valueOf(loginResult.getPieces()), AuthResult.SUCESS, action, null);
                        } else {
                            notifyResult(AuthResult.SUCESS, action, String.valueOf(loginResult.getPieces()), null);
                        }
                        break;
                    // With the dialog showing, the message stays on screen with two buttons, both
                    // id 7: recover password (which carries the email) and try again (which
                    // carries the action). Without the dialog, the callback hears
                    // PASSWORD_CHANGED.
                    case 2:
                        App.getSettings().setLastStatus(Session.Status.NONE);
                        if (requestType == AccountAction.NONE) {
                            action = pendingRequestType;
                        }
                        if (loginDialog.isShowing()) {
                            loginDialog.showInfo(R.drawable.ic_info, false, false);
                            loginDialog.setInfoMessage(apiResponse.getMessage());
                            loginDialog.showMessageWith(7, AppContextHolder.getContext().getString(R.string.lbl_recover_password), account.getEmail());
                            loginDialog.showAltMessageWith(7, AppContextHolder.getContext().getString(R.string.lbl_try_again), action);
                        } else {
                            notifyResult(AuthResult.PASSWORD_CHANGED, action, null, null);
                        }
                        break;
                    case 7:
                        App.getSettings().setLastStatus(Session.Status.NONE);
                        if (requestType == AccountAction.NONE) {
                            action = pendingRequestType;
                        }
                        if (!loginDialog.isShowing()) {
                            notifyResult(AuthResult.CONFIRM_SMS, action, null, null);
                        } else {
                            loginDialog.dismissWithResult(activity.getString(R.string.lbl_sms_confirm), 3000, null, AuthResult.CONFIRM_SMS, action, null);
                        }
                        break;
                    case 10:
                        if (requestType == AccountAction.NONE) {
                            action = pendingRequestType;
                        }
                        // The payload is a '|'-separated string whose first field is the version
                        // code. For example "2|..." fires NEW_VERSION_APP 2, while "0|..." does
                        // nothing. lastStatus and the dialog are left as they are.
                        String[] versionData = ((String) apiResponse.getPayload()).split("\\|");
                        notifyNewVersion(Integer.parseInt(versionData[0]));
                        break;
                    // Transport-level failure codes. No attempt limit applies here; only cancelled
                    // ends the loop.
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 80:
                        final int newAttempt = attempt + 1;
                        // From the second try on, a cancel button with id 2 appears once; the
                        // visibility check keeps it from being set again on later retries.
                        if (loginDialog.isShowing() && (newAttempt > 1 && loginDialog.getButton2Visibility() != View.VISIBLE)) {
                            loginDialog.showAltMessage(2, activity.getString(R.string.lbl_cancel));
                        }

                        if (!cancelled) {
                            // WAITING_SLEEP lets the retry pass loginWithName's gate. It also
                            // makes login() treat the operation as running, so it only shows the
                            // dialog.
                            App.getSettings().setLastStatus(Session.Status.WAITING_SLEEP);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry uses the original requestType and always
                                    // LoginType.EMAIL. The body still carries FBK when the account
                                    // has a Facebook id, because postLogin decides by the id, but
                                    // the profile-picture load on success depends on loginType and
                                    // so is skipped.
                                    loginWithName(newAttempt, requestType, account, false, LoginType.EMAIL);
                                }
                            }, retryDelayMs);
                        } else {
                            App.getSettings().setLastStatus(Session.Status.NONE);
                            notifyResult(AuthResult.FAILURE, requestType, null, null);
                        }
                        break;
                    default:
                        // Other codes end the attempt with OTHER, and the server message is
                        // carried through the dialog or, without the dialog, passed as details2.
                        App.getSettings().setLastStatus(Session.Status.NONE);
                        if (loginDialog.isShowing()) {
                            loginDialog.dismissWithResult(apiResponse.getMessage(), 4000, null, AuthResult.OTHER, requestType, null);
                        } else {
                            notifyResult(AuthResult.OTHER, requestType, null, apiResponse.getMessage());
                        }
                        break;
                }
            }

            @Override
            public void onResultWithData(final int attempt, final AccountAction requestType, final Object result, ApiResponse apiResponse) {
                switch (requestType) {
                    case FORGOT_PASSWORD:
                        Log.i(tag, "onOtherHttp: " + apiResponse.getCode() + "|" + requestType + "|" + (result != null ? (String) result : null) + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());
                        switch (apiResponse.getOutcome()) {
                            case OK:
                                // Success is code 1 with an OK outcome. The dialog text puts the
                                // email in bold between two string resources, and the text is
                                // rendered with Html.fromHtml.
                                if (apiResponse.getCode() == 1) {
                                    if (loginDialog.isShowing()) {
                                        Spanned message = Html.fromHtml(activity.getString(R.string.msg_create_new_password_1) + " " +
                                                "<b>" + (String) result + "</b> " +
                                                activity.getString(R.string.msg_create_new_password_2));

                                        loginDialog.dismissWithResult(message, 6000, null, AccountOperation.RECOVERY_PASSWORD, requestType, null);
                                    } else {
                                        notifyEvent(AccountOperation.RECOVERY_PASSWORD, null);
                                    }
                                } else {
                                    // A failure with a non-empty message closes the dialog with
                                    // that message. With no message, or no dialog, only the
                                    // FAILURE event goes out.
                                    if (loginDialog.isShowing() && apiResponse.getMessage() != null && !apiResponse.getMessage().equals("")) {
                                        loginDialog.dismissWithResult(apiResponse.getMessage(), 3500, null, AccountOperation.FAILURE, requestType, null);
                                    } else {
                                        notifyEvent(AccountOperation.FAILURE, null);
                                    }
                                }
                                break;
                            // Any non-OK outcome retries with the same email. The cancel button
                            // for this flow uses id 4.
                            default:
                                final int nextAttempt = attempt + 1;
                                if (loginDialog.isShowing() && (nextAttempt > 1 && loginDialog.getButton2Visibility() != View.VISIBLE)) {
                                    loginDialog.showAltMessage(4, activity.getString(R.string.lbl_cancel));
                                }

                                if (!cancelled) {
                                    final String email = (String) result;

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            recoverPassword(nextAttempt, requestType, email, false);
                                        }
                                    }, retryDelayMs);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    // Sign-up: code 1 shows the SMS confirmation text and reports NEW_ACCOUNT. The
                    // retry resends the same User through newUser.
                    case CREATE_ACCOUNT:
                        Log.i(tag, "onOtherHttp: " + apiResponse.getCode() + "|" + requestType + "|" + null + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());
                        switch (apiResponse.getCode()) {
                            case 1:
                                if (loginDialog.isShowing()) {
                                    loginDialog.dismissWithResult(activity.getString(R.string.lbl_sms_confirm), 3000, null, AccountOperation.NEW_ACCOUNT, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.NEW_ACCOUNT, null);
                                }
                                break;
                            case 96:
                            case 97:
                            case 98:
                            case 99:
                            case 80:
                                final int newAttempt = attempt + 1;
                                if (loginDialog.isShowing() && (newAttempt > 1 && loginDialog.getButton2Visibility() != View.VISIBLE)) {
                                    loginDialog.showAltMessage(5, activity.getString(R.string.lbl_cancel));
                                }

                                if (!cancelled) {
                                    final User account = (User) result;

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            newUser(newAttempt, requestType, account, false);
                                        }
                                    }, retryDelayMs);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                            default:
                                if (loginDialog.isShowing()) {
                                    loginDialog.dismissWithResult(apiResponse.getMessage(), 3000, null, AccountOperation.FAILURE, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    case VALIDATE_ACCOUNT:
                        Log.i(tag, "onOtherHttp: " + apiResponse.getCode() + "|" + requestType + "|" + null + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());
                        switch (apiResponse.getCode()) {
                            // Codes 1 and 3 both count as a validated account.
                            case 1:
                            case 3:
                                if (loginDialog.isShowing()) {
                                    loginDialog.dismissWithResult(activity.getString(R.string.lbl_account_created_successfully), 3000, null, AccountOperation.VALIDATE_ACCOUNT, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.VALIDATE_ACCOUNT, null);
                                }
                                break;
                            case 96:
                            case 97:
                            case 98:
                            case 99:
                            case 80:
                                final int newAttempt = attempt + 1;
                                if (loginDialog.isShowing() && (newAttempt > 1 && loginDialog.getButton2Visibility() != View.VISIBLE)) {
                                    loginDialog.showAltMessage(6, activity.getString(R.string.lbl_cancel));
                                }

                                if (!cancelled) {
                                    // The array built by postAccountValidate: index 0 is the
                                    // access code and index 1 the email.
                                    final String[] details = (String[]) result;

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            accountValidate(newAttempt, requestType, details[0], details[1], false);
                                        }
                                    }, retryDelayMs);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                            default:
                                // The dialog path is used only when a message exists, so a null
                                // message with the dialog showing goes straight to the FAILURE
                                // event and leaves the dialog open.
                                if (loginDialog.isShowing() && apiResponse.getMessage() != null) {
                                    loginDialog.dismissWithResult(apiResponse.getMessage(), 3000, null, AccountOperation.FAILURE, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    case UPDATE_USER:
                        Log.i(tag, "onOtherHttp: " + apiResponse.getCode() + "|" + requestType + "|" + apiResponse.getPayload() + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());
                        switch (apiResponse.getCode()) {
                            case 1:
                                // The name and cellphone saved locally come from the User sent
                                // with the request, not from the reply. The reply payload is
                                // passed on as the event data.
                                User updateUser = (User) result;
                                userStore.updateNameAndCellphone(updateUser.getName(), updateUser.getCellphone());
                                if (loginDialog.isShowing()) {
                                    loginDialog.dismissWithResult(activity.getString(R.string.lbl_account_update_successfully), 3000, (String) apiResponse.getPayload(), AccountOperation.UPDATE_ACCOUNT, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.UPDATE_ACCOUNT, apiResponse.getPayload());
                                }
                                break;
                            case 96:
                            case 97:
                            case 98:
                            case 99:
                            case 80:
                                final int newAttempt = attempt + 1;
                                if (loginDialog.isShowing() && (newAttempt > 1 && loginDialog.getButton2Visibility() != View.VISIBLE)) {
                                    loginDialog.showAltMessage(5, activity.getString(R.string.lbl_cancel));
                                }

                                if (!cancelled) {
                                    final User accountDetails = (User) result;

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateUser(newAttempt, requestType, accountDetails, false);
                                        }
                                    }, retryDelayMs);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                            default:
                                if (loginDialog.isShowing()) {
                                    loginDialog.dismissWithResult(apiResponse.getMessage(), 3000, null, AccountOperation.FAILURE, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    case VALIDATE_UPDATE_USER:
                        Log.i(tag, "onOtherHttp: " + apiResponse.getCode() + "|" + requestType + "|" + null + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());
                        switch (apiResponse.getCode()) {
                            case 1:
                                if (loginDialog.isShowing()) {
                                    loginDialog.dismissWithResult(activity.getString(R.string.lbl_update_cellphone), 3000, null, AccountOperation.VALIDATE_UPDATE_USER, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.VALIDATE_UPDATE_USER, null);
                                }
                                break;
                            case 96:
                            case 97:
                            case 98:
                            case 99:
                            case 80:
                                final int newAttempt = attempt + 1;
                                if (loginDialog.isShowing() && (newAttempt > 1 && loginDialog.getButton2Visibility() != View.VISIBLE)) {
                                    loginDialog.showAltMessage(6, activity.getString(R.string.lbl_cancel));
                                }

                                if (!cancelled) {
                                    final String accessCode = (String) result;

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            validateUserUpdate(newAttempt, requestType, accessCode, false);
                                        }
                                    }, retryDelayMs);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                            default:
                                if (loginDialog.isShowing()) {
                                    loginDialog.dismissWithResult(apiResponse.getMessage(), 3000, null, AccountOperation.FAILURE, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    // Device token: code 1 stores the payload in the in-memory account and in
                    // userStore, with no event. Other codes send a FAILURE event and are not
                    // retried, and the dialog is never touched.
                    case TOKEN_DEVICE:
                        Log.i(tag, "onOtherHttp: " + apiResponse.getCode() + "|" + requestType + "|" + null + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());
                        switch (apiResponse.getCode()) {
                            case 1:
                                App.getSettings().getAccount().setDeviceToken((String) apiResponse.getPayload());
                                userStore.updateRegisterGcm((String) apiResponse.getPayload());
                                break;
                            default:
                                notifyEvent(AccountOperation.FAILURE, null);
                                break;
                        }
                        break;
                    // Reply to postAccessCode. Retries go back through getNewAccessCode with the
                    // same email.
                    case SMSFORWARDING:
                        Log.i(tag, "onOtherHttp: " + apiResponse.getCode() + "|" + requestType + "|" + null + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());
                        switch (apiResponse.getCode()) {
                            case 1:
                                if (loginDialog.isShowing()) {
                                    loginDialog.dismissWithResult(activity.getString(R.string.lbl_sms_resent), 3000, null, AccountOperation.SMSFORWARDING, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.SMSFORWARDING, null);
                                }
                                break;
                            case 96:
                            case 97:
                            case 98:
                            case 99:
                            case 80:
                                final int newAttempt = attempt + 1;
                                if (loginDialog.isShowing() && (newAttempt > 1 && loginDialog.getButton2Visibility() != View.VISIBLE)) {
                                    loginDialog.showAltMessage(6, activity.getString(R.string.lbl_cancel));
                                }

                                if (!cancelled) {
                                    final String email = (String) result;

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getNewAccessCode(newAttempt, requestType, email, false);
                                        }
                                    }, retryDelayMs);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                            default:
                                if (loginDialog.isShowing()) {
                                    loginDialog.dismissWithResult(apiResponse.getMessage(), 3000, null, AccountOperation.FAILURE, requestType, null);
                                } else {
                                    notifyEvent(AccountOperation.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    // Other actions are only logged.
                    default:
                        Log.i(tag, "onOtherHttp: " + apiResponse.getCode() + "|" + requestType + "|" + (result == null ? null : result) + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());
                        break;
                }
            }

            @Override
            public void onResultWithFacebook(final int attempt, final AccountAction requestType, final User facebookAccount, final com.facebook.CallbackManager facebookDetails, ApiResponse apiResponse) {
                AccountAction action = requestType;
                Log.i(tag, "onAuthenticationHttp: " + apiResponse.getCode() + "|" + requestType + "|" + (facebookAccount != null ? facebookAccount.toString() : null) + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());

                switch (apiResponse.getOutcome()) {
                    case OK:
                        App.getSettings().setMessage((String) apiResponse.getPayload());
                        App.getSettings().setStatus(Session.Status.AUTHORIZED);

                        if (requestType == AccountAction.NONE) {
                            action = pendingRequestType;
                        }

                        notifyAuthChanged(true);

                        // With a stored account, the second stage follows the account type: a name
                        // login without a dialog toggle, or the Facebook flow. Without a stored
                        // account, lastStatus returns to NONE and the dialog closes with SUCESS.
                        // If the dialog is not showing, the callback hears only
                        // onConnectionChanged(true).
                        if (App.getSettings().getAccount() != null) {
                            if (App.getSettings().getAccount().getFacebookId() == null) {
                                // first is false, so setDialogVisible is not called and the
                                // dialog is left as it is.
                                loginWithName(0, action, facebookAccount, false, LoginType.EMAIL);
                            } else {
                                loginFacebook(facebookDetails, action);
                            }
                        } else {
                            App.getSettings().setLastStatus(Session.Status.NONE);
                            if (loginDialog.isShowing()) {
                                loginDialog.dismissWithResult(activity.getString(R.string.lbl_authenticated), 2000, null, AuthResult.SUCESS, action, null);
                            }
                        }
                        break;
                    case ERROR:
                        // Code -1 on ERROR also clears the stored message. The missing break is
                        // deliberate, so it falls through to the retry below.
                        if (apiResponse.getCode() == -1) {
                            App.getSettings().setMessage((String) null);
                        }
                    default:
                        final int newAttempt = attempt + 1;
                        // From the second try on, a cancel button with id 1 appears. That id also
                        // resets lastStatus in the dialog listener.
                        if (loginDialog.isShowing() && (newAttempt > 1 && loginDialog.getButton2Visibility() != View.VISIBLE)) {
                            loginDialog.showAltMessage(1, activity.getString(R.string.lbl_cancel));
                        }

                        if (!cancelled) {
                            // WAITING_SLEEP keeps login() from starting a second authorize request
                            // while this retry waits.
                            App.getSettings().setStatus(Session.Status.WAITING_SLEEP);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    authenticate(newAttempt, requestType, facebookAccount, facebookDetails, false);
                                }
                            }, retryDelayMs);
                        } else {
                            App.getSettings().setStatus(Session.Status.NONE);
                            notifyAuthChanged(false);
                        }
                        break;
                }
            }

            @Override
            public void onResultOnly(final int attempt, ApiResponse apiResponse) {
                Log.i(tag, "getStartupParametersHttp: " + apiResponse.getCode() + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());

                switch (apiResponse.getCode()) {
                    case 1:
                        if (!apiResponse.getPayload().toString().toUpperCase().equals("XX")) {
                            applyFeatureFlags(apiResponse.getPayload().toString());
                        }

                        notifyEvent(AccountOperation.LOAD_CONFIG, 1);
                        break;
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 80:
                        // getStartupParameters starts at attempt 1. A failed reply gives
                        // newAttempt 2, which is below 3, so one retry is sent. If that also
                        // fails, newAttempt is 3 and control falls through to the LOAD_CONFIG 0
                        // report. That makes two requests at most. When cancelled is set, no event
                        // is sent.
                        final int newAttempt = attempt + 1;
                        if (cancelled) {
                            break;
                        }
                        if (newAttempt < 3) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestStartupParameters(newAttempt);
                                }
                            }, retryDelayMs);
                            break;
                        }
                        // retries exhausted: report the failure below
                    default:
                        notifyEvent(AccountOperation.LOAD_CONFIG, 0);
                        break;
                }
            }

            @Override
            public void onResultSimple(final int attempt, final AccountAction requestType, ApiResponse apiResponse) {
                Log.i(tag, "onLogoutSessionPostHttp: " + apiResponse.getCode() + "|" + requestType + "|" + apiResponse.getResult() + "|" + apiResponse.getOutcome());

                switch (apiResponse.getOutcome()) {
                    case OK:
                        // The reset runs before the dialog or callback hears of success.
                        logoutFacebook();

                        if (loginDialog.isShowing()) {
                            loginDialog.dismissWithResult(activity.getString(R.string.lbl_logout_done), 3000, null, SessionResult.SUCESS, requestType, null);
                        } else {
                            notifyLogout(SessionResult.SUCESS);
                        }
                        break;
                    default:
                        // Example: the reply to attempt 0 gives newAttempt 1 and no buttons. The
                        // reply to attempt 1 gives newAttempt 2 and shows the cancel button. The
                        // reply to attempt 4 gives newAttempt 5 and adds the force-logout button
                        // (id 3), whose onCancel reports FORCE_LOGOUT.
                        final int newAttempt = attempt + 1;
                        if (loginDialog.isShowing() && (newAttempt > 1 && loginDialog.getButton2Visibility() != View.VISIBLE)) {
                            loginDialog.showAltMessage(3, activity.getString(R.string.lbl_cancel));
                        }

                        if (loginDialog.isShowing() && (newAttempt == 5 && loginDialog.getButton1Visibility() != View.VISIBLE)) {
                            loginDialog.showMessage(3, activity.getString(R.string.lbl_Force_logout));
                        }

                        if (!cancelled) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Every retry is a forced logout, without toggling the dialog.
                                    logout(newAttempt, requestType, true, false);
                                }
                            }, retryDelayMs);
                        } else {
                            notifyLogout(SessionResult.FAILURE);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Handles the Facebook helper's results. A successful SDK login continues into the name login
     * with the Facebook user, and a loaded picture is saved as the avatar.
     */
    private void setupFacebookListener() {
        facebookHelper.addListener(new AvatarCallback() {
            @Override
            public void onAccountAction(AccountAction requestType) {
                if (loginDialog.isShowing()) {
                    loginDialog.dismissWithResult("Sem conexão!", 3000, 1, AuthResult.CANCELED_FACEBOOK, requestType, null);
                }
            }

            @Override
            public void onAccountActionData(AccountAction requestType, User facebookUser) {
                if (loginDialog.isShowing()) {
                    // With the dialog showing, the zero-delay LOGIN_FACEBOOK result goes through
                    // the dialog listener to retryFacebookLogin, which rebuilds the dialog 500 ms
                    // later. Without a dialog, the name login starts at once at attempt 0 and does
                    // not toggle the dialog.
                    loginDialog.showSafely();
                    loginDialog.dismissWithResult("", 0, facebookUser, AuthResult.LOGIN_FACEBOOK, requestType, null);
                } else {
                    loginWithName(0, requestType, facebookUser, false, LoginType.FACEBOOK);
                }
            }

            @Override
            public void onAccountActionMessage(AccountAction requestType, String errorMessage) {
                // The toggle shows the dialog when hidden, so the error can be displayed. It
                // closes with LOGOUT_FACEBOOK, which leads the dialog listener to a forced logout
                // when an account exists.
                setDialogVisible(R.drawable.ic_info, false, false);
                loginDialog.showSafely();
                loginDialog.dismissWithResult(errorMessage, 3000, 1, AuthResult.LOGOUT_FACEBOOK, requestType, null);
            }

            @Override
            public void onImageLoaded(Bitmap image) {
                // The PNG bytes always go to userStore. The in-memory account and the AVATAR
                // event, which carries a bitmap decoded back from those bytes, are updated only
                // when an account is loaded.
                byte[] avatar = TaxionUtils.bitmapToPngBytes(image);
                userStore.updatePhoto(avatar);

                if (App.getSettings().getAccount() != null) {
                    App.getSettings().getAccount().setPhoto(avatar);
                    notifyEvent(AccountOperation.AVATAR, TaxionUtils.bytesToBitmap(avatar));
                }
            }
        });
    }

    /**
     * Returns the dialog's state while it is showing, and null otherwise. The caller can keep it
     * and pass it back to attach to rebuild the dialog.
     */
    public FormField getSessionInfo() {
        if (loginDialog != null && loginDialog.isShowing()) {
            return loginDialog.getState();
        }
        return null;
    }

    /**
     * Main login entry. pendingRequestType is recorded before anything else so that replies
     * carrying NONE can be matched to this call. Status NONE starts the authorize stage. While
     * either stage is in progress, a call with first = true only shows the dialog with the
     * matching message, and no request goes out. With status AUTHORIZED and lastStatus AUTHORIZED
     * or NONE, SUCESS is reported at once. Any other combination does nothing.
     */
    public void login(int attempt, AccountAction requestType, User loginParams, com.facebook.CallbackManager facebookDetails, boolean first) {
        pendingRequestType = requestType;
        if (App.getSettings().getStatus() == Session.Status.NONE) {
            authenticate(attempt, requestType, loginParams, facebookDetails, first);
        } else if (App.getSettings().getStatus() == Session.Status.AUTHORIZING || App.getSettings().getStatus() == Session.Status.WAITING_SLEEP || App.getSettings().getLastStatus() == Session.Status.STANDBY) {
            if (!first) return;

            setDialogVisible(R.drawable.ic_info, true, false);
            loginDialog.setInfoMessage(activity.getString(R.string.lbl_authenticating));
        } else if (App.getSettings().getLastStatus() == Session.Status.AUTHORIZING || App.getSettings().getLastStatus() == Session.Status.WAITING_SLEEP) {
            if (!first) return;

            setDialogVisible(R.drawable.ic_info, true, false);
            loginDialog.setInfoMessage(activity.getString(R.string.lbl_logging_in));
        } else if ((App.getSettings().getStatus() == Session.Status.AUTHORIZED && App.getSettings().getLastStatus() == Session.Status.AUTHORIZED) || (App.getSettings().getStatus() == Session.Status.AUTHORIZED && App.getSettings().getLastStatus() == Session.Status.NONE)) {
            notifyResult(AuthResult.SUCESS, requestType, null, null);
        }
    }

    /**
     * Entry point for sign-up. The CREATE_ACCOUNT retry branch calls back here with first = false
     * and the same User.
     */
    public void newUser(int attempt, AccountAction requestType, User newAccount, boolean first) {
        try {
            if (first) {
                setDialogVisible(R.drawable.ic_info, true, false);
            }

            if (attempt == 0) {
                cancelled = false;
                loginDialog.setInfoMessage(activity.getString(R.string.lbl_sending));
            }

            postNewUser(attempt, requestType, newAccount);
        } catch (Exception ex) {
            Log.e(tag, "newUserPost: " + attempt + "|" + requestType + "|" + newAccount.getEmail() + "|" + first + "Message: " + ex.getMessage());
        }
    }

    /**
     * Restores collaborators after the parcel constructor or onto a new activity. Only null fields
     * are filled, so a live instance keeps its existing API client, helper and store. The API
     * client is built from the activity argument rather than this.activity.
     */
    public void attach(Activity activity, Context context, TripleDesCipher prefs, FormField state) {
        if (this.activity == null) this.activity = activity;
        if (this.context == null) this.context = context;
        if (this.prefs == null) this.prefs = prefs;
        if (userStore == null) userStore = new UserDao(this.activity, this.prefs);
        if (api == null) {
            api = new TaxionApi(activity);
            setupApiListener();
        }

        // A new dialog is created when none exists, and in that case state is not applied. The
        // saved state is used only when a dialog is already present: CLOSING dismisses it, and any
        // other state replaces it with a new dialog shown with the saved arguments.
        if (loginDialog == null) {
            loginDialog = new InfoDialog(this.activity, context);
            setupDialogListener();
        } else if (state != null) {
            if (state.getState() == FieldState.CLOSING) {
                loginDialog.dismiss();
            } else {
                loginDialog = new InfoDialog(this.activity, context);
                setupDialogListener();
                // The saved max length, visibility and lock are passed in the same positions as
                // setDialogVisible's drawable id, showAlt and locked arguments.
                loginDialog.showInfo(state.getMaxLength(), state.getVisible(), state.getLocked());
                loginDialog.setState(state);
            }
        }

        if (facebookHelper == null) {
            facebookHelper = new FacebookLoginHelper();
            setupFacebookListener();
        }

        // Recreated only when missing; the parcel constructor already gets a new list from the
        // field initializer.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
    }

    /**
     * Closes the dialog with CANCELED_FACEBOOK after showSafely. The dialog listener drops that
     * result, so no callback is notified, and nothing happens when the dialog is hidden.
     */
    public void cancelFacebookLogin(AccountAction requestType) {
        if (loginDialog.isShowing()) {
            loginDialog.showSafely();
            loginDialog.dismissWithResult(activity.getString(R.string.lbl_login_facebook_canceled), 3000, null, AuthResult.CANCELED_FACEBOOK, requestType, null);
        }
    }

    /**
     * Only the first callback is kept; later calls are ignored while the list is non-empty, and
     * nothing here removes it.
     */
    public void addListener(AccountCallback listener) {
        if (listeners.size() == 0) {
            listeners.add(listener);
        }
    }

    /**
     * The value is handed to loadProfilePicture as given; the bitmap comes back through
     * onImageLoaded.
     */
    public void setFacebookToken(String token) {
        facebookHelper.loadProfilePicture(token);
    }

    public User getUser() {
        return userStore.getUser();
    }

    /**
     * A null user, or one with a Facebook id, goes through the SDK flow; the dialog shows the
     * Facebook message only when first is true. A user without a Facebook id is sent as a name
     * login with LoginType.EMAIL.
     */
    public void facebookLogin(int attempt, AccountAction requestType, User facebookUser, com.facebook.CallbackManager facebookDetails, boolean first) {
        if (facebookUser == null || facebookUser.getFacebookId() != null) {
            if (first) {
                setDialogVisible(R.drawable.ic_info, true, false);
                loginDialog.setInfoMessage(activity.getString(R.string.lbl_entering_Facebook));
            }
            loginFacebook(facebookDetails, requestType);
        } else {
            loginWithName(attempt, requestType, facebookUser, first, LoginType.EMAIL);
        }
    }

    /**
     * Entry point for profile updates. postUserUpdate reads the stored account, so one must be
     * loaded, and the UPDATE_USER retry calls back here with the same User.
     */
    public void updateUser(int attempt, AccountAction requestType, User account, boolean first) {
        try {
            if (first) {
                setDialogVisible(R.drawable.ic_info, true, false);
            }

            if (attempt == 0) {
                cancelled = false;
                loginDialog.setInfoMessage(activity.getString(R.string.lbl_sending));
            }

            postUserUpdate(attempt, requestType, account);
        } catch (Exception ex) {
            Log.e(tag, "setUserUpdate: " + attempt + "|" + requestType + "|" + account.getEmail() + "|" + first + "Message: " + ex.getMessage());
        }
    }

    /**
     * Entry point for the profile-update confirmation code, retried from the VALIDATE_UPDATE_USER
     * branch.
     */
    public void validateUserUpdate(int attempt, AccountAction requestType, String accessCode, boolean first) {
        try {
            if (first) {
                setDialogVisible(R.drawable.ic_info, true, false);
            }

            if (attempt == 0) {
                cancelled = false;
                loginDialog.setInfoMessage(activity.getString(R.string.lbl_sending));
            }

            postValidateUpdate(attempt, requestType, accessCode);
        } catch (Exception ex) {
            Log.e(tag, "setValidateUserUpdate: " + attempt + "|" + requestType + "|" + accessCode + "|" + first + "Message: " + ex.getMessage());
        }
    }

    /**
     * Starts at attempt 1, which limits the retry loop in onResultOnly to two requests in all. It
     * needs no dialog, so the Context-only constructor is enough.
     */
    public void getStartupParameters() {
        try {
            requestStartupParameters(1);
        } catch (Exception ex) {
            Log.e(tag, "getStartupParameters: " + ex.getMessage());
        }
    }

    /**
     * Entry point for a new access code; the SMSFORWARDING branch calls back here on retries.
     */
    public void getNewAccessCode(int attempt, AccountAction requestType, String email, boolean first) {
        try {
            if (first) {
                setDialogVisible(R.drawable.ic_info, true, false);
            }

            if (attempt == 0) {
                cancelled = false;
                loginDialog.setInfoMessage(activity.getString(R.string.lbl_sending));
            }

            postAccessCode(attempt, requestType, email);
        } catch (Exception ex) {
            Log.e(tag, "getNewAccessCode: " + attempt + "|" + requestType + "|" + email + "|" + first + "Message: " + ex.getMessage());
        }
    }

    /**
     * Delegates to SessionReset built with the stored activity. onResultSimple calls it on a
     * successful logout.
     */
    public void logoutFacebook() {
        SessionReset sessionReset = new SessionReset(activity);
        sessionReset.logout();
    }

    /**
     * Reads the Firebase token on a background thread, then compares it with the account's stored
     * token in onPostExecute and sends it when they differ. A failed read returns "-1", and that
     * value, or a null token, also differs from a stored token and is sent. A loaded account is
     * required, since getAccount() is dereferenced.
     */
    public void syncDeviceToken() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return FirebaseInstanceId.getInstance().getToken();
                } catch (Exception ex) {
                    return "-1";
                }
            }

            @Override
            protected void onPostExecute(String response) {
                if (App.getSettings().getAccount().getDeviceToken() == null || (!App.getSettings().getAccount().getDeviceToken().equals(response))) {
                    setUpdateDeviceToken(0, AccountAction.TOKEN_DEVICE, response);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Local only: when the current Firebase token differs from the account's, it is written to the
     * account and to userStore with no server request. The login success path calls it after
     * reloading the account.
     */
    public void updateDeviceToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (App.getSettings().getAccount().getDeviceToken() == null || !App.getSettings().getAccount().getDeviceToken().equals(token)) {
            App.getSettings().getAccount().setDeviceToken(token);
            userStore.updateRegisterGcm(token);
        }
    }

    /**
     * Hides a showing dialog and writes only savedState, so the parcel carries no activity,
     * dialog, API client or listener; attach must rebuild them after restore.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.hide();
        }
        dest.writeInt(savedState);
    }

    /**
     * Creates instances through the private Parcel constructor, which restores savedState only.
     */
    public static final Parcelable.Creator<LoginManager> CREATOR = new Parcelable.Creator<LoginManager>() {
        @Override
        public LoginManager createFromParcel(Parcel source) {
            return new LoginManager(source);
        }

        @Override
        public LoginManager[] newArray(int size) {
            return new LoginManager[size];
        }
    };

    /**
     * Field initializers still run here, giving a fresh listener list, a 1500 ms retry delay and
     * cancelled set to false. Every collaborator stays null until attach.
     */
    private LoginManager(Parcel in) {
        savedState = in.readInt();
    }
}
