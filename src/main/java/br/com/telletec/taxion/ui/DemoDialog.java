/*
 * Shows a transparent dialog built from a caller-supplied layout and writes the user's choice
 * through PreferenceWriter listeners, using the message string as the preference key. Tapping the
 * background writes -1 and tapping the button area writes 1; both close the dialog. Toggling the
 * check box writes its checked state as a boolean and leaves the dialog open. Listeners are called
 * in the order they were added.
 */
package br.com.telletec.taxion.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.PreferenceWriter;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;
import java.util.List;

public class DemoDialog extends Dialog implements View.OnClickListener {

    private RelativeLayout mainLayout;
    private RelativeLayout button1Layout;
    private CheckBox noShowCheckBox;
    private List<PreferenceWriter> listeners = new ArrayList<PreferenceWriter>();

    private int layoutId;
    private String message;

    public DemoDialog(Context context, int layout, String message) {
        // The layout must contain lytDemoMain, chkNotShow and lytBtn1. The message is kept only to
        // serve as the key for every value the dialog writes.
        super(context, R.style.taxion_transparent);
        this.layoutId = layout;
        this.message = message;
    }

    /**
     * A view missing from the layout leaves its field null. bindListeners then stops at the first
     * null inside its catch, so views after it get no click listener.
     */
    private void bindViews() {
        try {
            mainLayout = (RelativeLayout) findViewById(R.id.lytDemoMain);
            noShowCheckBox = (CheckBox) findViewById(R.id.chkNotShow);
            button1Layout = (RelativeLayout) findViewById(R.id.lytBtn1);
        } catch (Exception e) {

        }
    }

    private void notifyResult(final String key, final int value) {
        for (final PreferenceWriter prl : listeners) {
            prl.setIntPreference(key, value);
        }
    }

    private void notifyChecked(final String key, final boolean value) {
        for (final PreferenceWriter prl : listeners) {
            prl.setBooleanPreference(key, value);
        }
    }

    private void bindListeners() {
        try {
            // Color 0 is fully transparent, so whatever the dialog style draws behind the layout
            // shows through.
            mainLayout.setBackgroundColor(0);
            mainLayout.setOnClickListener(this);
            noShowCheckBox.setOnClickListener(this);
            button1Layout.setOnClickListener(this);
        } catch (Exception ignore) {

        }
    }

    public void addListener(PreferenceWriter listener) {
        listeners.add(listener);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity against the bound fields; a click from any other view is
        // ignored.
        if (v == mainLayout) {
            notifyResult(message, -1);
            dismiss();
        } else if (v == button1Layout) {
            notifyResult(message, 1);
            dismiss();
        } else if (v == noShowCheckBox){
            notifyChecked(message, noShowCheckBox.isChecked());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaxionUtils.applyAppLocale();

        // Content is set here rather than in the constructor, so the views exist only once the
        // dialog has first been shown.
        setContentView(layoutId);
        bindViews();
        bindListeners();
    }
}
