/*
 * Stand-in for the map SDK's MapGesture: holds the gesture listeners of a map view; gestures come
 * from the (absent) map view.
 */
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class MapGesture {

    public interface OnGestureListener {
        boolean onLongPressEvent(PointF point);

        void onMultiFingerManipulationStart();

        void onMultiFingerManipulationEnd();

        void onPanStart();

        void onPanEnd();

        /** Does nothing for every gesture; subclasses pick the ones they handle. */
        class OnGestureListenerAdapter implements OnGestureListener {
            @Override
            public boolean onLongPressEvent(PointF point) {
                return false;
            }

            @Override
            public void onMultiFingerManipulationStart() {
            }

            @Override
            public void onMultiFingerManipulationEnd() {
            }

            @Override
            public void onPanStart() {
            }

            @Override
            public void onPanEnd() {
            }
        }
    }

    private final List<OnGestureListener> listeners = new ArrayList<OnGestureListener>();

    public void addOnGestureListener(OnGestureListener listener, int priority, boolean allowMapHandling) {
        listeners.add(listener);
    }
}
