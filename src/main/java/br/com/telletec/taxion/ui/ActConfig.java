/*
 * Runs the settings screen: a language picker, the app version, an optional PayPal signup link and
 * a hidden way into the About screen. onCreate binds views and attaches click listeners. Then
 * restoreState builds the InfoDialog, takes the language from the saved bundle or the current
 * Session, and fills the views through updateUi. Picking a language stores it through ConfigStore
 * at once, but the Session's device language changes only when the on-screen back button is
 * pressed, which shows a timed notice instead of finishing. onSaveInstanceState writes the
 * Session, dialog state and language index under the keys restoreState reads.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.LanguageAdapter;
import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.dao.ConfigStore;
import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

public class ActConfig extends Activity {

    private InfoDialog dialog;
    private ImageButton btnBack;
    private ImageView imgLanguage;
    private EditText languageText;
    private ImageView logoImage;
    private TextView versionText;
    private TextView payPalText;
    private AppConfigurator configController;

    /**
     * Holds a Device.Language ordinal. It also indexes Device.menuLanguages, so it must stay within
     * that array; only 0, 1 and 2 have flag images.
     */
    private int languageIndex = 0;
    /**
     * Counts taps on the version text; every logo tap sets it back to 0, whether or not the About
     * screen opens.
     */
    private int tapCount = 0;
    /**
     * Time in milliseconds of the latest version tap; the logo handler measures its 10 second
     * window from here.
     */
    private long lastTapTime = 0L;

    /**
     * Must run before setupClickListeners and updateUi, which use these fields; any exception is
     * swallowed and leaves the affected fields null.
     */
    private void initViews() {
        try {
            this.btnBack = (ImageButton) findViewById(R.id.imgBack);
            this.imgLanguage = (ImageView) findViewById(R.id.ivLanguage);
            this.languageText = (EditText) findViewById(R.id.txtLanguage);
            this.logoImage = (ImageView) findViewById(R.id.ivLogo);
            this.versionText = (TextView) findViewById(R.id.txtVersion);
            this.payPalText = (TextView) findViewById(R.id.txtPayPal);
        } catch (Exception ex) {
        }
    }

    /**
     * Called with the same ordinal that is stored in languageIndex, so the flag and the language
     * text stay in step; an unknown value clears the image rather than leaving a stale flag.
     */
    private void setLanguageFlag(int language) {
        switch (language) {
            case 0:
                this.imgLanguage.setImageResource(R.drawable.ic_language_br);
                break;
            case 1:
                this.imgLanguage.setImageResource(R.drawable.ic_language_us);
                break;
            case 2:
                this.imgLanguage.setImageResource(R.drawable.ic_language_es);
                break;
            default:
                this.imgLanguage.setImageDrawable(null);
                break;
        }
    }

    /**
     * The dialog is created here before restoreDialog may replace it, so setupDialogListener,
     * which onCreate calls afterwards, attaches to the dialog actually in use. With a saved bundle
     * the whole Session is replaced from "appStatus".
     */
    private void restoreState(Bundle bundle) {
        this.configController = new AppConfigurator(this);
        this.dialog = new InfoDialog(this, this);
        if (bundle == null) {
            this.languageIndex = App.getSettings().getDevice().getLanguage().ordinal();
        } else {
            App.setSettings((Session) bundle.getSerializable("appStatus"));
            restoreDialog((FormField) bundle.getSerializable("dialogMain"));
            this.languageIndex = bundle.getInt("language");
        }
        updateUi();
    }

    /**
     * Only an editable saved state is restored. A state caught while closing is dismissed instead
     * of reopened; otherwise a fresh InfoDialog is shown from the saved FormField values and then
     * handed that state.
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

    /**
     * Success and cancel only close the dialog. onFailure with code 2 carries an Integer and ends
     * the activity with it; the back button's showResult call passes exactly code 2 and Integer 0.
     */
    private void setupDialogListener() {
        this.dialog.addListener(new ResponseListener() {

            @Override
            public void onSuccess(int requestCode, Object result) {
                ActConfig.this.dialog.dismiss();
            }

            @Override
            public void onFailure(int errorCode, Object message) {
                switch (errorCode) {
                    case 2:
                        // The cast assumes that the message for code 2 is an Integer; a 0 becomes
                        // RESULT_OK in finishWithResult.
                        ActConfig.this.finishWithResult(((Integer) message).intValue());
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onCancel(int requestCode, Object response) {
                ActConfig.this.dialog.dismiss();
            }

            @Override
            public void onResult(int resultIndex, Object result) {
            }

            @Override
            public void onResponse(Object response1, Object response2, Object response3, String message) {
            }

            @Override
            public void onStatus(int resultCode) {
            }
        });
    }

    /**
     * Maps 0 to RESULT_OK (-1) and any other value to RESULT_CANCELED (0). For example, the
     * unchanged-language back path passes 1, so the caller sees a cancel. The exit slide is
     * applied after finish().
     */
    private void finishWithResult(int result) {
        setResult(result == 0 ? -1 : 0);
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    private void showLanguageDialog() {
        // The language field is an EditText, so the keyboard is hidden before the list opens over
        // it.
        TaxionUtils.hideKeyboard(this, this.languageText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ListAdapter adapter = new LanguageAdapter(this, Device.getMenuLanguages());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConfigStore configStore = new ConfigStore(AppContextHolder.getContext());
                // values()[which].ordinal() equals which, so the picked row index becomes
                // languageIndex directly; row 2 gives 2. Rows are mapped by position, so the order
                // of Device.getMenuLanguages must follow Device.Language.
                ActConfig.this.languageIndex = Device.Language.values()[which].ordinal();
                // Stored right away, while the Session is left alone until the back button
                // compares against it.
                configStore.updateLanguage(ActConfig.this.languageIndex);
                ActConfig.this.languageText.setText((String) adapter.getItem(which));
                ActConfig.this.setLanguageFlag(which);
            }
        });
        builder.create().show();
    }

    private void setupClickListeners() {
        try {
            this.btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares the picked index with the Session's current language. On a change,
                    // the new language is written to the Session and a 5000 ms notice is shown
                    // instead of finishing at once.
                    if (ActConfig.this.languageIndex != App.getSettings().getDevice().getLanguage().ordinal()) {
                        App.getSettings().getDevice().setLanguage(Device.Language.values()[ActConfig.this.languageIndex]);
                        ActConfig.this.dialog.showInfo(R.drawable.ic_info, false, true);
                        ActConfig.this.dialog.showResult(ActConfig.this.getString(R.string.msg_config_2), 2, 5000, Integer.valueOf(0));
                        return;
                    }
                    // Language unchanged: finish with 1, which finishWithResult maps to
                    // RESULT_CANCELED.
                    ActConfig.this.finishWithResult(1);
                }
            });
            this.languageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActConfig.this.showLanguageDialog();
                }
            });
            // Tapping the version 20+ times and then the logo within 10 seconds opens the About screen.
            this.logoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: after 20 version taps, the last at time t, a logo tap at t+9.9 s
                    // gives 9900/1000 = 9, which is below 10, so About opens. At t+10.0 s the
                    // quotient is 10 and About does not open. Integer division makes the window
                    // just under 10 s.
                    if (ActConfig.this.tapCount >= 20 && (System.currentTimeMillis() - ActConfig.this.lastTapTime) / 1000 < 10) {
                        ActConfig.this.startActivity(new Intent(AppContextHolder.getContext(), ActAbout.class));
                    }
                    ActConfig.this.tapCount = 0;
                }
            });
            this.versionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActConfig.this.tapCount++;
                    ActConfig.this.lastTapTime = System.currentTimeMillis();
                }
            });
            this.payPalText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActConfig.this.openPayPal();
                }
            });
        } catch (Exception ex) {
        }
    }

    private void updateUi() {
        // Builds a drawable name from the lower-cased business code. getIdentifier returns 0 when
        // no such drawable exists; that case and any exception both fall back to logo_login.
        String logoKey = "ic_logo_config_" + getString(R.string.code_business).toLowerCase();
        try {
            int resId = getResources().getIdentifier(logoKey, "drawable", getPackageName());
            if (resId == 0) {
                ((ImageView) findViewById(R.id.ivLogo)).setImageResource(R.drawable.logo_login);
            } else {
                ((ImageView) findViewById(R.id.ivLogo)).setImageResource(resId);
            }
        } catch (Exception ex) {
            ((ImageView) findViewById(R.id.ivLogo)).setImageResource(R.drawable.logo_login);
        }
        // The PayPal row is only ever made visible here, never hidden; mode 1 also swaps its label
        // text.
        if (App.getSettings().getSettings().isPayPalEnabled()) {
            findViewById(R.id.lytPayPal).setVisibility(View.VISIBLE);
            if (App.getSettings().getSettings().getPayPalMode() == 1) {
                ((TextView) findViewById(R.id.txtPayPal)).setText(getString(R.string.lbl_hint_change));
            }
        }
        this.versionText.setText(getString(R.string.lbl_version, TaxionUtils.getAppVersionName()));
        // languageIndex indexes Device.menuLanguages directly, so a saved value outside that array
        // would throw here.
        this.languageText.setText(Device.menuLanguages[this.languageIndex].toString());
        setLanguageFlag(this.languageIndex);
    }

    private void openPayPal() {
        // ACTION_VIEW hands the signup page to whatever app handles web links.
        startActivity(new Intent("android.intent.action.VIEW",
                Uri.parse("https://www.paypal.com/signup/account?country.x=BR&locale.x=pt_BR")));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        // Runs before setContentView, so any locale it sets is in effect when the layout inflates.
        TaxionUtils.applyAppLocale();
        setContentView(R.layout.lyt_act_config);
        // Views must be bound before listeners attach. The dialog listener comes last because
        // restoreState creates the dialog and restoreDialog may replace it.
        initViews();
        setupClickListeners();
        restoreState(bundle);
        setupDialogListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK. The hardware back key finishes with RESULT_CANCELED and
        // skips the language comparison that the on-screen back button makes.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        finishWithResult(1);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in restoreState.
        outState.putSerializable("appStatus", App.getSettings());
        outState.putSerializable("dialogMain", this.dialog.getState());
        outState.putInt("language", this.languageIndex);
    }
}
