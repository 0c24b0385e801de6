/*
 * Runs a full-screen, untitled dialog that shows an icon, a formatted message, a progress bar, an
 * optional input field and up to two buttons, and reports button, cancel and timer events to
 * ResponseListeners. Each setter first records its value in a FormField and touches the views only
 * while the dialog is showing; applyState replays a FormField onto the views. The show methods
 * therefore call super.show() before resetState, so onCreate has bound the views. Timers run on
 * java.util.Timer threads and post their work to the Activity's UI thread.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.util.TaxionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InfoDialog extends Dialog implements View.OnClickListener, Serializable {

    private EditText infoText;
    private EditText valueInput;
    private ImageView iconView;
    private ProgressBar progressBar;
    private RelativeLayout buttonBar;
    private Button button1;
    private Button button2;

    /**
     * Used to post view updates and timer callbacks onto the UI thread, and to start the viewer
     * for link clicks.
     */
    private Activity activity;
    /**
     * Holds every displayed value under reused FormField properties. maxLength is the icon
     * resource and label is the message. hint and placeholder are the button texts, and readOnly
     * and masked are their visibility. autoFocus is the button bar, visible is the progress bar,
     * required is the input field and text is its starting text. tabIndex and tag are what the
     * timers report.
     */
    private FormField state;
    private List<ResponseListener> listeners = new ArrayList<ResponseListener>();
    /**
     * The pending delayed-close timer from showResult or dismissWithResult. A timer only dismisses
     * while it is still this one, and resetState clears it, so older timers only notify. It is
     * transient, so serialization leaves it out.
     */
    private transient Timer resultTimer;

    public InfoDialog(Activity activity, Context context) {
        super(context, R.style.taxion_dialog);
        this.activity = activity;
        state = new FormField();
        // setupWindow must come before setContentView, because a window feature can only be
        // requested before content is added; onCreate repeats both steps and then binds the views.
        setupWindow();
        setContentView(R.layout.lyt_sus_dialog);
    }

    /**
     * Reports a timeout or result close as onFailure to each listener, in registration order.
     */
    private void notifyPrimary(final int i, final Object msg) {
        for (final ResponseListener prl : listeners) {
            prl.onFailure(i, msg);
        }
    }

    /**
     * Cancels both the repeat timer and the timeout timer, then arms a one-shot timeout. When it
     * fires on the UI thread, it dismisses the dialog if it is still showing. Unless i is -1, it
     * then reports onFailure with the tab index held in state at that moment and the msg passed
     * in.
     */
    private void scheduleDismiss(final long interval, final int i, final Object msg) {
        if (state.getBlinkTimer()!= null)
            state.getBlinkTimer().cancel();
        if (state.getTimeoutTimer() != null)
            state.getTimeoutTimer().cancel();

        state.setTimeoutTimer(new Timer());
        state.getTimeoutTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (isShowing())
                                dismiss();
                            if (i != -1)
                                notifyPrimary(state.getTabIndex(), msg);
                        } catch (Exception ignore) {

                        }
                    }
                });
            }
        }, interval);
    }

    /**
     * Splits the text on '::'. Each segment after the first starts with a token that ends at the
     * first space or newline. A token containing WEB+ in any case becomes a clickable span; other
     * tokens stay plain. Example: 'see ::web+Help~page+target more' shows 'see ', then a link
     * reading 'Help page' that opens target, then ' more'. Any exception is swallowed, and the
     * earlier text stays.
     */
    private void setFormattedText(EditText etText, String text) {
        try {
             //Preparando texto f/ ::url+texto::
            final String input = text;
            etText.setMovementMethod(LinkMovementMethod.getInstance());
            String[] splited = input.split("::");
            List<CharSequence> texts = new ArrayList<CharSequence>();
            for (int i = 0; i < splited.length; i++) {
                //quebrando texto em url/texto
                CharSequence t;
                // Newlines count as spaces only when finding where the token ends. The replacement
                // keeps the length, so the index is valid in the original segment.
                int firstSpace = splited[i].replace("\n", " ").indexOf(" ");
                if (splited.length > 0) {
                    if (i == 0 ) {
                        //Primeiro trecho só vira link se a mensagem inicia com ::
                        if (splited[i].length() > 2 && text.length() > 2 && text.substring(0,2).equals("::")) {
                            //Se mensagem inicia com :: cria link predefinido (+texto)
                            CharSequence link = buildWebSpan(splited[i].substring(0, firstSpace));
                            t = TextUtils.concat(
                                    link != null ? link : "",
                                    splited[i].substring(firstSpace));
                        } else
                            //mensagem sem link inicial
                            t = TextUtils.concat(splited[i]);
                    } else{
                        if (firstSpace > -1) {
                            //Caso encontre o finalizador de link
                            CharSequence link = buildWebSpan(splited[i].substring(0, firstSpace));
                            // When the token is not a WEB+ link, the raw token is kept, so no text
                            // is lost.
                            t = TextUtils.concat(
                                    link != null ? link : splited[i].substring(0, firstSpace),
                                    splited[i].substring(firstSpace));
                        } else {
                            //Mensagem deve ser só o link
                            CharSequence link = buildWebSpan(splited[i]);
                            t = TextUtils.concat(
                                    link != null ? link : splited[i]);
                        }
                    }
                    texts.add(t);
                }
            }
            etText.setText(TextUtils.concat(texts.toArray(new CharSequence[texts.size()])));
            // A transparent highlight hides the flash drawn when a link span is tapped.
            etText.setHighlightColor(Color.TRANSPARENT);
        } catch (Exception e) {
        }
    }

    /**
     * Forwards a dismissWithResult outcome to every listener as onResponse.
     */
    private void notifyCompleted(final Object v, final Object value, final Object msg, final String id) {
        for (final ResponseListener prl : listeners) {
            prl.onResponse(v, value, msg, id);
        }
    }

    /**
     * Presses on button1 arrive here as onCancel, with the index and value stored by showMessage.
     */
    private void notifySecondary(final int i, final Object msg) {
        for (final ResponseListener prl : listeners) {
            prl.onCancel(i, msg);
        }
    }

    /**
     * Cancels only the repeat timer, then arms a new one whose first tick comes after 1000 ms and
     * later ticks every interval ms. Each tick calls onResult(i, msg) on the UI thread until
     * dismiss, resetState or scheduleDismiss cancels the timer.
     */
    private void scheduleRepeat(final long interval, final int i, final Object msg) {
        if (state.getBlinkTimer() != null)
            state.getBlinkTimer().cancel();

        state.setBlinkTimer(new Timer());
        state.getBlinkTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            notifyQuaternary(i, msg);
                        } catch (Exception ignore) {

                        }
                    }
                });
            }
        }, 1000, interval);

    }

    /**
     * Posts the spanned text as it is, with no '::' link parsing.
     */
    private void setInfoSpanned(final Spanned text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    infoText.setText(text);
                } catch (Exception ignore) {

                }
            }
        });
    }

    /**
     * Pushes each stored property back through the public setters, which update the views only
     * while the dialog is showing, and then restarts any timers.
     */
    private void applyState(FormField state) {
        setIcon(state.getMaxLength());
        setInfoMessage(state.getLabel());
        setProgressVisible(state.getVisible());
        setButton1Text(state.getHint());
        setButton1Visible(state.getReadOnly());
        setButton2Text(state.getPlaceholder());
        setButton2Visible(state.getMasked());
        setButtonBarVisible(state.getAutoFocus());
        setPrompt(state.getText());
        setValueVisible(state.getRequired());

        // Resumes a timed close with the time left, since timeoutMillis records when showTimed
        // started. With blinkMillis 10000 and 4000 ms elapsed, the new timeout is 6000 ms. Once
        // past the deadline, the value clamps to 0 and the timeout fires at once.
        if (state.getBlinkMillis() > 0) {
            long blinkMillis = state.getBlinkMillis();
            long timeoutMillis = state.getTimeoutMillis();
            long current = System.currentTimeMillis();
            long diff = current - timeoutMillis;
            long interval = blinkMillis - diff;
            if (interval < 0) interval = 0;
            scheduleDismiss(interval, state.getTabIndex(), state.getTag());
        }

        if (state.getStartTime() > 0)
            scheduleRepeat(state.getStartTime(), state.getTabIndex(), state.getTag());

        // A delayed close that was pending (CLOSING) closes immediately when replayed.
        if (state.getState() == FormField.FieldState.CLOSING) {
            dismiss();
        }
    }

    /**
     * A which of 1 sets up button1 and stores i and msg for its onCancel report. Any other value
     * sets up button2 for onSuccess. Showing either button also shows the button bar.
     */
    private void applyButton(final String label, final int i, final int which, final Object msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    switch (which) {
                        case 1:
                            state.setMinLength(i);
                            state.setValue(msg);
                            setButtonBarVisible(true);
                            setButton1Visible(true);
                            setButton1Text(label);
                            break;

                        default:
                            state.setRows(i);
                            state.setDefaultValue(msg);
                            setButtonBarVisible(true);
                            setButton2Visible(true);
                            setButton2Text(label);
                            break;
                    }
                } catch (Exception ignore) {

                }
            }
        });
    }

    /**
     * Presses on button2 arrive here as onSuccess, with the index and value stored by
     * showAltMessage.
     */
    private void notifyTertiary(final int i, final Object msg) {
        for (final ResponseListener prl : listeners) {
            prl.onSuccess(i, msg);
        }
    }

    private void applyIconResource(final int res) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    iconView.setImageResource(res);
                } catch (Exception ignore) {

                }
            }
        });
    }

    /**
     * Each tick of the repeat timer arrives here as onResult.
     */
    private void notifyQuaternary(final int i, final Object msg) {
        for (final ResponseListener prl : listeners) {
            prl.onResult(i, msg);
        }
    }

    /**
     * Reports a cancel as onStatus with the id stored in state.
     */
    private void notifyQuinary(final int i) {
        for (final ResponseListener prl : listeners) {
            prl.onStatus(i);
        }
    }

    private void setInfoString(final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    setFormattedText(infoText, text);
                } catch (Exception ignore) {

                }
            }
        });
    }

    /**
     * Maps the stored InputType to an Android input type. PASSWORD becomes a numeric password, and
     * a value matching no case keeps the current type. The text is set and focused after that.
     */
    private void applyPrompt(final String hint) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    switch (state.getInputType()) {
                        case NUMBER:
                            valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case PASSWORD:
                            valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            break;
                        case TEXT:
                            valueInput.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                    }
                    valueInput.setText(hint);
                    valueInput.requestFocus();
                } catch (Exception ignore) {

                }
            }
        });
    }

    /**
     * Returns null for a token without WEB+, so callers fall back to plain text.
     */
    private Spannable buildWebSpan(String url) {
        if (url.toUpperCase().contains("WEB+"))
            return buildLinkSpan(url);
        else
            return null;
    }

    //Building links
    private Spannable buildLinkSpan(String url) {
        // Splits the token on '+'. Part 1 is the visible text, with '~' shown as a space; part 2
        // is the target and defaults to part 1. Without a '+' there is no link. Replacing '~'
        // keeps the length, so the span covers the whole text.
        String[] splitedText = url.split("\\+");
        if (splitedText.length > 1) {
            final String link;
            final String text = splitedText[1];
            if (splitedText.length > 2) {
                link = splitedText[2];
            } else {
                link = text;
            }
            Spannable spanText = new SpannableString(text.replace("~", " "));
            // A click posts opening the target to the UI thread, and the draw state turns the
            // underline off.
            spanText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try{
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                openUrl(link);
                            }
                        });
                    } catch (Exception ignore) {

                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spanText;
        } else {
            return null;
        }
    }

    //Usado para abrir link
    private void openUrl(String url) {
        // Hands the target URI to whichever app handles ACTION_VIEW.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    //Descobrindo controles
    private void bindViews() {
        // The views exist only after setContentView in onCreate. Until then these fields are null,
        // which is why the setters touch views only while showing.
        try {
            infoText = (EditText) findViewById(R.id.txtInfo);
            valueInput = (EditText) findViewById(R.id.txtValue);
            iconView = (ImageView) findViewById(R.id.imgIco);
            progressBar = (ProgressBar) findViewById(R.id.pbProgress);
            buttonBar = (RelativeLayout) findViewById(R.id.lytButton);
            button1 = (Button) findViewById(R.id.btnButton1);
            button2 = (Button) findViewById(R.id.btnButton2);
        } catch (Exception e) {

        }
    }

    private void bindListeners() {
        try {
            button1.setOnClickListener(this);
            button2.setOnClickListener(this);
        } catch (Exception ignore) {

        }
    }

    /**
     * Returns state to its idle defaults. It cancels both timers and drops resultTimer. It sets
     * tabIndex to -1, so a timeout reports nothing, sets the icon to the launcher drawable and
     * turns every visibility flag off. It then replays state. Because blinkMillis is 0 and the
     * state is CLOSE, the replay starts no timer and does not dismiss.
     */
    private void resetState() {
        resultTimer = null;
        state.setBlinkMillis(0);
        state.setStartTime(0);
        if (state.getBlinkTimer() != null)
            state.getBlinkTimer().cancel();
        state.setBlinkTimer(null);
        state.setTimeoutMillis(0);
        if (state.getTimeoutTimer() != null)
            state.getTimeoutTimer().cancel();
        state.setTimeoutTimer(null);
        state.setTabIndex(-1);
        state.setTag(null);
        state.setId(-1);
        state.setLabel("");
        state.setMaxLength(R.drawable.ic_launcher);
        state.setEditable(false);
        state.setMinLength(-1);
        state.setHint("");
        state.setValue(null);
        state.setReadOnly(false);
        state.setRows(-1);
        state.setPlaceholder("");
        state.setDefaultValue(null);
        state.setMasked(false);
        state.setLocked(false);
        state.setAutoFocus(false);
        state.setVisible(false);
        state.setRequired(false);
        state.setState(FormField.FieldState.CLOSE);
        applyState(state);
    }

    /**
     * Requesting the feature throws once content exists, so this catch lets the repeated call in
     * onCreate pass.
     */
    private void setupWindow() {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ignore) {

        }
    }

    public FormField getState() {
        return state;
    }

    public void setIconId(final int id) {
        // Sets the index that the timed close reports through onFailure.
        state.setTabIndex(id);
    }

    public void showMessage(final int id, String buttonText) {
        // Shows button1 with this label; a press then reports onCancel(id, null).
        applyButton(buttonText, id, 1, null);
    }

    public void showMessageWith(final int id, String buttonText, final Object value) {
       applyButton(buttonText, id, 1, value);
    }

    public void showInfo(final int icon, final boolean btnCancelVisible, final boolean cancelable) {
        // super.show() comes first so that onCreate binds the views before resetState replays the
        // defaults onto them. cancelable is stored as locked and controls back-key cancel.
        // btnCancelVisible sets the progress bar's visibility. Touching outside never closes the
        // dialog.
        super.show();
        resetState();
        state.setState(FormField.FieldState.OPEN);
        state.setEditable(true);
        state.setLocked(cancelable);
        state.setVisible(btnCancelVisible);
        setIcon(icon);
        setCancelable(state.getLocked());
        setCanceledOnTouchOutside(false);
        setProgressVisible(state.getVisible());
    }

    public void showTimed(final int icon, final boolean btnCancelVisible, final boolean cancelable, long interval, final int idx, final Object msg, final long delay) {
        // Works like showInfo, plus a one-shot close after interval ms that reports onFailure(idx,
        // msg). When delay is above 0, it also reports onResult(idx, msg) every delay ms, starting
        // after 1000 ms. The show time goes into timeoutMillis, so applyState can resume the
        // countdown.
        super.show();
        resetState();
        state.setBlinkMillis(interval);
        state.setTimeoutMillis(System.currentTimeMillis());
        state.setState(FormField.FieldState.OPEN);
        state.setEditable(true);
        state.setLocked(cancelable);
        state.setVisible(btnCancelVisible);
        state.setTabIndex(idx);
        state.setTag(msg);
        state.setStartTime(delay);
        setIcon(icon);
        setCancelable(state.getLocked());
        setCanceledOnTouchOutside(false);
        setProgressVisible(state.getVisible());
        scheduleDismiss(state.getBlinkMillis(), state.getTabIndex(), state.getTag());
        if (delay > 0)
            scheduleRepeat(state.getStartTime(), state.getTabIndex(), state.getTag());
    }

    public void setInfo(final Spanned text) {
        // The label keeps only the plain string, so a later replay loses the spans.
        state.setLabel(text.toString());
        if (isShowing())
            setInfoSpanned(text);
    }

    public void addListener(ResponseListener listener) {
        listeners.add(listener);
    }

    public void setState(FormField state) {
        // Replaces the state object itself, so a saved FormField restores the views and resumes
        // its timers.
        this.state = state;
        applyState(state);
    }

    public void setValue(Object value) {
        // The tag is the msg that the timeout and repeat callbacks pass on.
        state.setTag(value);
    }

    public void dismissWithResult(Object msg, final int delay, final Object value,
                                  final Object msgOptional, final Object which, final String id) {
        // Shows msg (a String is parsed for links, a Spanned is used as is) and hides the buttons
        // and progress bar. When msg is null or empty, it closes now and reports onResponse at
        // once. Otherwise it marks CLOSING and closes after delay ms. On the delayed path,
        // onResponse is reported even when a newer show has replaced resultTimer; only the dismiss
        // is skipped.
        setButtonBarVisible(false);
        setProgressVisible(false);

        if (msg instanceof String)
            setFormattedText(infoText, (String)msg);
        else if (msg instanceof Spanned)
            setInfo((Spanned) msg);

        if (msg == null || msg.equals("")) {
            if (isShowing()) {
                dismiss();
            } else {
                setButtonBarVisible(false);
                setProgressVisible(false);
            }
            // onResponse receives value, msgOptional, which and id, in that order.
            notifyCompleted(value, msgOptional, which, id);
        } else {
            setButtonBarVisible(false);
            setProgressVisible(false);
            state.setState(FormField.FieldState.CLOSING);
            final Timer timer = new Timer();
            resultTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // One-shot: the timer's thread ends as soon as it fires.
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Only the latest result timer may close the dialog; a newer result or
                            // show call has replaced or cleared resultTimer.
                            if (resultTimer == timer && isShowing())
                                dismiss();
                            notifyCompleted(value, msgOptional, which, id);
                        }
                    });
                }
            }, delay);
        }
    }

    public void setInfoMessage(String message) {
        // A String message goes through '::' link parsing when shown.
        state.setLabel(message);
        if (isShowing())
            setInfoString(message);
    }

    public void showResult(String msg, final int idx, final int delay, final Object value) {
        // Follows the same flow as dismissWithResult but reports onFailure(idx, value), which is
        // skipped when idx is -1. A null msg closes at once; setFormattedText then fails inside
        // its own catch, and the earlier text stays.
        setButtonBarVisible(false);
        setProgressVisible(false);
        setFormattedText(infoText, msg);
        if (msg == null) {
            if (isShowing())
                dismiss();
            if (idx != -1)
                notifyPrimary(idx, value);
        } else {
            state.setState(FormField.FieldState.CLOSING);
            final Timer timer = new Timer();
            resultTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (resultTimer == timer && isShowing())
                                    dismiss();
                            } catch (Exception ignore) {

                            }
                            if (idx != -1)
                                notifyPrimary(idx, value);
                        }
                    });
                }
            }, delay);
        }
    }

    public void showEditText(String msg, String hint, FormField.InputType type) {
        // Sets the widget type to EDITTEXT so that dismiss hides the keyboard. Hides the icon and
        // shows the input, using hint as its starting text. maxLength -1 replaces the icon
        // resource, and locked stays false from resetState, so the dialog cannot be cancelled.
        super.show();
        resetState();
        state.setMaxLength(-1);
        state.setTimeoutMillis(System.currentTimeMillis());
        state.setState(FormField.FieldState.OPEN);
        state.setEditable(true);
        state.setInputType(type);
        setIconVisible(false);
        setInfoMessage(msg);
        setPrompt(hint);
        state.setWidgetType(FormField.WidgetType.EDITTEXT);
        state.setRequired(true);
        setValueVisible(state.getRequired());
        setCancelable(state.getLocked());
        setCanceledOnTouchOutside(false);
        setProgressVisible(state.getVisible());
    }

    public void setProgressVisible(boolean visible) {
        state.setVisible(visible);
        if (isShowing())
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showWithKind(boolean cancelable, int idx) {
        // Stores idx as the id that cancel reports through onStatus. The cancelable argument sets
        // progress visibility, and locked is false, so the back key cannot cancel this dialog.
        super.show();
        resetState();
        state.setState(FormField.FieldState.OPEN);
        state.setEditable(true);
        state.setId(idx);
        state.setVisible(cancelable);
        state.setLocked(false);
        setDelay(state.getId());
        setCancelable(state.getLocked());
        setCanceledOnTouchOutside(false);
        setProgressVisible(state.getVisible());
    }

    public void showSafely() {
        // Any exception thrown by show, such as for an Activity that has finished, is swallowed.
        try {
            show();
        } catch (Exception e) {

        }
    }

    public void setIcon(final int icon) {
        state.setMaxLength(icon);
        if (isShowing())
            applyIconResource(icon);
    }

    public void showAltMessage(final int id, String buttonText) {
        applyButton(buttonText, id, 2, null);
    }

    public void showAltMessageWith(final int id, String buttonText, final Object value) {
        applyButton(buttonText, id, 2, value);
    }

    public void setButton1Text(String text) {
        state.setHint(text);
        if (isShowing())
            button1.setText(text);
    }

    public void setIconVisible(boolean iconVisible) {
        // Icon visibility is stored in multiline, and applyState does not replay it.
        state.setMultiline(iconVisible);
        if (isShowing())
            iconView.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
    }

    public int getButton1Visibility() {
        // Reads the live view, so onCreate must already have run.
        return button1.getVisibility();
    }

    public void setDelay(int delay) {
        // Stored as id; cancel reports it through onStatus.
        state.setId(delay);
    }

    public void setPrompt(String hint) {
        state.setText(hint);
        if (isShowing())
            applyPrompt(hint);
    }

    public void setButtonBarVisible(boolean buttonBarVisible) {
        state.setAutoFocus(buttonBarVisible);
        if (isShowing())
            buttonBar.setVisibility(buttonBarVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void cancel() {
        // Dialog.cancel also dismisses the dialog, and the status is reported after that.
        super.cancel();
        notifyQuinary(state.getId());
    }

    public int getButton2Visibility() {
        return button2.getVisibility();
    }

    public void setButton2Text(String text) {
        state.setPlaceholder(text);
        if (isShowing())
            button2.setText(text);
    }

    public void setButton1Visible(boolean button1Enabled) {
        state.setReadOnly(button1Enabled);
        if (isShowing())
            button1.setVisibility(button1Enabled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void dismiss() {
        // Hides the keyboard for input dialogs, cancels both timers, closes the window, and then
        // marks state CLOSE and not editable. An exception at any step skips the steps after it.
        try {
            if (state.getWidgetType() == FormField.WidgetType.EDITTEXT)
                TaxionUtils.hideKeyboard(App.getContext(), valueInput);
        if (state.getBlinkTimer() != null)
                state.getBlinkTimer().cancel();
        if (state.getTimeoutTimer() != null)
                state.getTimeoutTimer().cancel();
            super.dismiss();
            state.setState(FormField.FieldState.CLOSE);
            state.setEditable(false);
        } catch (Exception ignore) {

        }
    }

    public String getValueText() {
        // Reads the live input field, so the views must already be bound.
        return valueInput.getText().toString();
    }

    public void setButton2Visible(boolean button2Enabled) {
        state.setMasked(button2Enabled);
        if (isShowing())
            button2.setVisibility(button2Enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public Object getValue() {
        return state.getTag();
    }

    public void setValueVisible(boolean valueVisible) {
        state.setRequired(valueVisible);
        if (isShowing())
            valueInput.setVisibility(valueVisible ? View.VISIBLE : View.GONE);
    }

    public int getDelay() {
        return state.getId();
    }

    public void dismissSafely() {
        // Cancels the timers and closes the window without hiding the keyboard, leaving FieldState
        // and editable unchanged.
        try {
            if (state.getBlinkTimer() != null)
                state.getBlinkTimer().cancel();
            if (state.getTimeoutTimer() != null)
                state.getTimeoutTimer().cancel();
            super.dismiss();
        } catch (Exception e) {

        }
    }

    public void hideKeyboard() {
        TaxionUtils.hideKeyboard(App.getContext(), valueInput);
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }
    public void showKeyboard() {

        TaxionUtils.toggleKeyboard(App.getContext(),valueInput);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons have this listener set, so any other view does nothing here.
        if (v == button1) {
            notifySecondary(state.getMinLength(), state.getValue());
        } else if (v == button2) {
            notifyTertiary(state.getRows(), state.getDefaultValue());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs on the first show: the locale is applied before the layout is inflated again, and
        // then the views are found and listeners attached.
        super.onCreate(savedInstanceState);
        setupWindow();
        TaxionUtils.applyAppLocale();
        setContentView(R.layout.lyt_sus_dialog);
        bindViews();
        bindListeners();
    }

    // Ride request screens
    public void setInfoMessage(String msg, final int idx, final int delay, final Object value) {
        // Delegates to showResult, so a null msg closes the dialog at once.
        showResult(msg, idx, delay, value);
    }
}
