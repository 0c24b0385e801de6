/*
 * RelativeLayout that sets its pressed state on touch-down, so pressed-state drawables react right
 * away. It passes every event on to its own superclass handling and returns that result.
 */
package br.com.telletec.taxion.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ClsResponsiveRelativeLayout extends RelativeLayout {

    public ClsResponsiveRelativeLayout(Context context) {
        super(context);
    }

    public ClsResponsiveRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClsResponsiveRelativeLayout(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Up and cancel are not handled here; clearing the pressed state depends on the
        // superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            setPressed(true);

        return super.onTouchEvent(event);
    }
}
