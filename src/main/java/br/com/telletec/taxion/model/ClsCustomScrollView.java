/*
 * Scroll view that calls an idle listener during measuring once more than 1500 ms have passed
 * since a stored timestamp, which callers refresh through setTimeLastModification.
 */
package br.com.telletec.taxion.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ClsCustomScrollView extends ScrollView {

    private ScrollIdleListener idleListener;

    public interface ScrollIdleListener {

        void onIdle();
    }

    private long timeLastModification;

    public ClsCustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        timeLastModification = System.currentTimeMillis();
    }

    public ClsCustomScrollView(Context context) {
        super(context);

        timeLastModification = System.currentTimeMillis();
    }

    public long getTimeLastModification() {
        return timeLastModification;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The timestamp is not reset here, so every measure pass after the gap calls onIdle again;
        // e.g. with the time set at 10000, a measure at 11000 stays silent and one at 12000
        // reports idle.
        if (System.currentTimeMillis() - timeLastModification > 1500) {

            if (idleListener != null) {
                idleListener.onIdle();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setEventChangedListener(ScrollIdleListener mainInfoListener) {
        idleListener = mainInfoListener;
    }

    public void setTimeLastModification(long timeLastModification) {
        this.timeLastModification = timeLastModification;
    }
}
