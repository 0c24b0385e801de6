/*
 * Autocomplete text field that reports the Back key to a registered listener before the soft
 * keyboard consumes it, passing itself and its current text. It then forwards the event through
 * dispatchKeyEvent and returns that result. The listener is set through
 * setOnEditTextImeBackListener and may stay null, in which case Back is only forwarded.
 */
package br.com.telletec.taxion.util;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class ClsCustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {
	private OnEditTextImeBackListener imeBackListener;

	public ClsCustomAutoCompleteTextView(Context context) {
		super(context);
	}
	
	public ClsCustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClsCustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up half of Back triggers the callback, so each press notifies once rather
		// than on both down and up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (imeBackListener != null) {
					imeBackListener.onImeBack(ClsCustomAutoCompleteTextView.this, getText().toString());
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
		imeBackListener = listener;
	}

	public interface OnEditTextImeBackListener {
		public void onImeBack(ClsCustomAutoCompleteTextView ctrl, String text);
	}
}
