package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Window;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.model.AccountCallback;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.TerminalSettings;

/**
 * Entry screen shown on application start.
 */
public class ActSplash extends Activity implements Runnable {
    private int permissionState = -1;

    private AppConfigurator preferences;

    private InfoDialog dialog;

    private LoginManager session;

    private Handler handler;

    /**
     * All of these are checked and requested together, so one missing permission triggers a
     * request for the whole list.
     */
    private String[] requiredPermissions = {
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.READ_PHONE_STATE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.READ_SMS",
        "android.permission.CALL_PHONE"
    };

    /**
     * Sets the demo flags once the configuration has been loaded.
     */
    private void configureDemoMode() {
        // This is registered before loadSession runs in onCreate, so a LOAD_CONFIG result from
        // getStartupParameters finds it in place. The payload is cast to Integer, so any other payload
        // type throws ClassCastException. The flags are set only for payload 1 with inactive
        // settings.
        session.addListener(new AccountCallback() {
            @Override
            public void onAccountResult(AccountCallback.AuthResult result, AccountCallback.AccountAction action, String errorCode, String errorMessage) {
            }

            @Override
            public void onSessionResult(AccountCallback.SessionResult result) {
            }

            @Override
            public void onAccountOperation(AccountCallback.AccountOperation operation, Object payload) {
                // Enables the demo flags when the loaded configuration is not active.
                if (operation == AccountCallback.AccountOperation.LOAD_CONFIG && ((Integer) payload).intValue() == 1 && !App.getSettings().getSettings().getActive()) {
                    preferences.putPreference("demoMain", "1");
                    preferences.putPreference("demoEdit", "1");
                    preferences.putPreference("demoFav", "1");
                    preferences.putPreference("demoSolicitation", "1");
                    preferences.putPreference("demoDispatch", "1");
                    preferences.putPreference("demoLogin", "1");
                }
            }

            @Override
            public void onConnectionChanged(boolean state) {
            }
        });
    }

    /**
     * Rebuilds the startup dialog after configuration changes.
     */
    private void showDialogInfo(FormField dialogState) {
        // A null or non-editable state leaves the dialog created in onCreate untouched. CLOSING
        // dismisses that dialog; otherwise a new instance replaces it, before setupDialogCallback
        // attaches its listener.
        if (dialogState != null && dialogState.getEditable()) {
            // Restores the visible dialog after a configuration change.

            // Closes the dialog when the persisted state marks it as finalized.
            if (dialogState.getState() == FormField.FieldState.CLOSING) {
                dialog.dismiss();
                return;
            }

            dialog = new InfoDialog(this, this);

            dialog
                .showInfo(dialogState.getMaxLength(), dialogState.getVisible(),
                dialogState.getLocked());

            dialog.setState(dialogState);
        }
    }

    /**
     * Checks whether every given runtime permission has been granted.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or with a null context or list, this reports true, since runtime
        // permissions exist only from API 23.
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                // The overlay permission is not checked here.
                if (permission.equals("android.permission.SYSTEM_ALERT_WINDOW"))
                    continue;

                // Returns false at the first permission not granted, without checking the rest.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Starts loading the configuration; the result arrives as LOAD_CONFIG.
     */
    private void loadSession() {
        session.getStartupParameters();
    }

    /**
     * Opens the main screen and closes the splash activity.
     */
    private void openMainScreen() {
        // finish() follows startActivity so the splash leaves the back stack, and the transition
        // override applies to that switch.
        Intent intent = new Intent(this, ActMain.class);

        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.removeExtra("typeScreen");
        intent.removeExtra("corridaID");

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    private void proceedAfterPermissions() {
        // Request code 50 must match the case in onRequestPermissionsResult, which resumes the
        // start once everything is granted.
        if (Build.VERSION.SDK_INT >= 23) {
            // Requests the missing runtime permissions before continuing.
            if (!hasPermissions(this, requiredPermissions)) {
                ActivityCompat.requestPermissions(this, requiredPermissions, 50);
                return;
            }
        }

        // time_splash must hold a plain integer of milliseconds; any other text throws
        // NumberFormatException.
        handler
        .postDelayed(this,
            Integer.parseInt(getText(R.string.time_splash).toString()));
    }

    /**
     * Its single button uses id 1, and closing it reaches onSuccess, which ends the process.
     */
    private void showPermissionDenied() {
        // Tells the user that all requested permissions are needed.
        dialog.showInfo(R.drawable.ic_alert, false, false);
        dialog
            .setInfoMessage("Desculpe, o sistema precisa da autorização de todas as permissões solicitadas!");

        dialog.showAltMessage(1, getString(R.string.lbl_ok));
    }

    private void setupDialogCallback() {
        dialog.addListener(new ResponseListener() {
            @Override
            public void onStatus(int result) {
            }

            @Override
            public void onResult(int result, Object args) {
            }

            @Override
            public void onResponse(Object language, Object func, Object reserv,
                String level) {
            }

            @Override
            public void onFailure(int level, Object func) {
            }

            // Every result id ends the process, not only id 1.
            @Override
            public void onSuccess(int result, Object reserv) {
                // Closing the info dialog exits the app.
                dialog.dismiss();

                finish();
                System.exit(0);
            }

            @Override
            public void onCancel(int result, Object reserv) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.lyt_act_splash);

        // A failure here, such as package info not being found, is swallowed and the settings are
        // left unchanged.
        try {
            App.getSettings().setSettings(new TerminalSettings(
                    getText(R.string.code_business).toString(),
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        }

        catch (Exception e) {
        }

        dialog = new InfoDialog(this, this);

        preferences = new AppConfigurator(this);

        session = new LoginManager(this);

        configureDemoMode();

        handler = new Handler();

        // Loading runs only on a fresh start. After recreation the saved dialog state is restored
        // and the permission check runs again, posting the splash delay once all are granted.
        if (savedInstanceState == null) {
            loadSession();

            proceedAfterPermissions();
        } else {
            showDialogInfo((FormField) savedInstanceState
                .getSerializable("dialogMain"));

            proceedAfterPermissions();
        }

        // This is attached last so it targets whichever dialog instance showDialogInfo left in
        // place.
        setupDialogCallback();
    }

    // Ignores the back button on this screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 50:
            // An empty result means the request was interrupted; nothing is shown and the start
            // stays paused.
            if (grantResults.length > 0) {
                // All permissions are checked again instead of reading grantResults. When all are
                // granted, the main screen opens with no further delay.
                if (hasPermissions(this, requiredPermissions))
                    handler.postDelayed(this, 0);
                else {
                    showPermissionDenied();
                }
            }

            break;
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(this);

        super.onDestroy();
    }

    // Runs once the splash delay has passed.
    @Override
    public void run() {
        openMainScreen();
    }
}
