/*
 * Shows the about layout, sliding up on entry after the app locale is applied, and keeps one
 * InfoDialog alive across activity recreation. The dialog's FormField state is written to the
 * bundle under "dialogMain" on save and read back on create, where an editable state either
 * rebuilds and reshows the dialog or dismisses it. onCreate must run restoreDialog before
 * setDialogListener, because restoring may replace the dialog instance and the listener, whose
 * callbacks are all empty, has to land on the final one.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.os.Bundle;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.util.TaxionUtils;

public class ActAbout extends Activity {

    private InfoDialog dialog;

    private void initViews() {
    }

    private void restoreDialog(Bundle savedInstanceState) {
        // Created before the null check so onSaveInstanceState always finds a dialog, even on a
        // first launch.
        dialog = new InfoDialog(this, this);

        if (savedInstanceState == null)
            return;

        // Any failure while reading or reshowing the saved state is ignored, leaving the plain
        // dialog created above.
        try {
            FormField dialogState = (FormField) savedInstanceState.getSerializable("dialogMain");
            showDialog(dialogState);
        } catch (Exception e) {
        }
    }

    private void showDialog(FormField state) {
        if (state == null || !state.getEditable())
            return;

        if (state.getState() == FormField.FieldState.CLOSING) {
            dialog.dismiss();
            return;
        }

        dialog = new InfoDialog(this, this);
        dialog.showInfo(state.getMaxLength(), state.getVisible(),
                state.getLocked());
        dialog.setState(state);
    }

    private void initListeners() {
    }

    private void setDialogListener() {
        dialog.addListener(new ResponseListener() {

            @Override
            public void onStatus(int id) {
            }

            @Override
            public void onResult(int id, Object value) {
            }

            @Override
            public void onResponse(Object input, Object list, Object values,
                                   String value) {
            }

            @Override
            public void onFailure(int id, Object value) {
            }

            @Override
            public void onSuccess(int id, Object value) {
            }

            @Override
            public void onCancel(int id, Object value) {
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        TaxionUtils.applyAppLocale();
        setContentView(R.layout.lyt_sus_about);
        initViews();
        initListeners();
        restoreDialog(savedInstanceState);
        setDialogListener();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("dialogMain", dialog.getState());
    }

}
