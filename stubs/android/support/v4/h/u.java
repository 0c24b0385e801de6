/*
 * The support library's ViewParentCompat under the obfuscated name the code calls (see README
 * "Stand-ins"): hands on to the real android.support.v4.view.ViewParentCompat.
 */
package android.support.v4.h;

import android.support.v4.view.ViewParentCompat;
import android.view.View;
import android.view.ViewParent;

public class u {

    /** onNestedPreFling */
    public static boolean a(ViewParent parent, View target, float velocityX, float velocityY) {
        return ViewParentCompat.onNestedPreFling(parent, target, velocityX, velocityY);
    }

    /** onNestedFling */
    public static boolean a(ViewParent parent, View target, float velocityX, float velocityY, boolean consumed) {
        return ViewParentCompat.onNestedFling(parent, target, velocityX, velocityY, consumed);
    }

    /** onStartNestedScroll */
    public static boolean a(ViewParent parent, View child, View target, int axes, int type) {
        return ViewParentCompat.onStartNestedScroll(parent, child, target, axes, type);
    }

    /** onNestedScrollAccepted */
    public static void b(ViewParent parent, View child, View target, int axes, int type) {
        ViewParentCompat.onNestedScrollAccepted(parent, child, target, axes, type);
    }

    /** onNestedScroll */
    public static void a(ViewParent parent, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        ViewParentCompat.onNestedScroll(parent, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
    }

    /** onNestedPreScroll */
    public static void a(ViewParent parent, View target, int dx, int dy, int[] consumed, int type) {
        ViewParentCompat.onNestedPreScroll(parent, target, dx, dy, consumed, type);
    }

    /** onStopNestedScroll */
    public static void a(ViewParent parent, View target, int type) {
        ViewParentCompat.onStopNestedScroll(parent, target, type);
    }
}
