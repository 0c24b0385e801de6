/*
 * Roboto-styled button that marks itself pressed as soon as a finger goes down, so the pressed
 * look appears at once, then leaves the rest of touch handling to its parent class.
 */
package br.com.telletec.taxion.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import br.com.telletec.taxion.font.RobotoButton;

public class ClsResponsiveButton extends RobotoButton {

    public ClsResponsiveButton(Context context) {
        super(context);
    }

    public ClsResponsiveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClsResponsiveButton(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN is handled here; clearing the pressed state is left to the superclass.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            setPressed(true);

        return super.onTouchEvent(event);
    }
}
