/*
 * Plain EditText counterpart of the autocomplete field. On Back key-up, before the input method
 * consumes it, it hands itself and its text to an optional listener. It then forwards the event
 * through dispatchKeyEvent and returns that result.
 */
package br.com.telletec.taxion.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ClsCustomEditText extends EditText {
	/**
	 * Null until setOnEditTextImeBackListener is called; a null listener simply skips the
	 * callback.
	 */
	private OnEditTextImeBackListener imeBackListener;

	public ClsCustomEditText(Context context) {
		super(context);
	}
	
	public ClsCustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClsCustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (imeBackListener != null) {
					imeBackListener.onImeBack(ClsCustomEditText.this, getText().toString());
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
		imeBackListener = listener;
	}

	public interface OnEditTextImeBackListener {
		public void onImeBack(ClsCustomEditText ctrl, String text);
	}
}
