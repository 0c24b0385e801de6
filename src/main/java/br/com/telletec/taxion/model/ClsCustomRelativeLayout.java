/*
 * Relative layout that reports touch phases and size changes to one optional listener, without
 * changing how touches reach its children.
 */
package br.com.telletec.taxion.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ClsCustomRelativeLayout extends RelativeLayout {

    public interface TouchListener {

        void onSizeChanged2();

        void onTouchDown();

        void onTouchMove();

        void onTouchUp();
    }

    /**
     * The single listener; while null nothing is reported, and setting a new one replaces the old.
     */
    TouchListener eventListener;

    public ClsCustomRelativeLayout(Context context) {
        super(context);
    }

    public ClsCustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClsCustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reports before delegating and returns super's result, so the listener sees touches even when
     * a child consumes them but cannot stop them. Only down, move and up match the raw getAction
     * value; cancel and secondary-pointer actions pass through unreported.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (eventListener != null) {
            switch (ev.getAction()) {

                case MotionEvent.ACTION_MOVE:
                    eventListener.onTouchMove();
                    break;
                case MotionEvent.ACTION_DOWN:
                    eventListener.onTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                    eventListener.onTouchUp();
                    break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The listener runs after super, so the layout already holds its new size when notified.
        super.onSizeChanged(w, h, oldw, oldh);

        if (eventListener != null)
            eventListener.onSizeChanged2();
    }

    public void setEventChangedListener(TouchListener mainInfoListener) {
        eventListener = mainInfoListener;
    }
}
