/*
 * Static helpers that read pointer data from a MotionEvent by handing each call straight to the
 * matching MotionEvent method.
 */
package android.support.v4.h;

import android.view.MotionEvent;

public final class i {
    @Deprecated
    public static int a(MotionEvent event) {
        return event.getActionIndex();
    }

    @Deprecated
    public static int a(MotionEvent event, int pointerId) {
        // Returns the pointer index for the given pointer id, or -1 when that id is not in this
        // event.
        return event.findPointerIndex(pointerId);
    }

    @Deprecated
    public static int b(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    @Deprecated
    public static float c(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    @Deprecated
    public static float d(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
