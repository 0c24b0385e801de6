/*
 * Keeps nested-scrolling state for one view and forwards its scroll and fling events to an
 * ancestor ViewParent through ViewParentCompat. A start call walks up the ancestors, and the first
 * one that accepts is stored under the scroll type: 0 for touch, 1 for non-touch. Later
 * pre-scroll, scroll and fling calls go only to the stored parent. They do nothing and return
 * false while nesting is disabled or no parent is stored. The stop call notifies that parent and
 * clears it, so each scroll must begin with a start call before its dispatches can reach anyone.
 */
package android.support.v4.h;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewParentCompat;
import android.view.View;
import android.view.ViewParent;

public class l {
    /**
     * The scrolling view; it is passed as the target to every parent callback and measured for
     * window offsets.
     */
    private final View c;
    // Nested scrolling parent for non-touch scrolls (type 1)
    private ViewParent b;
    /**
     * Enabled flag; the dispatch and start methods check it, but the parent query a(int) and the
     * stop call c(int) do not.
     */
    private boolean d;
    /**
     * Spare two-slot array, created on first need, that is lent to onNestedPreScroll when the
     * caller passes no consumed array.
     */
    private int[] e;
    // Nested scrolling parent for touch scrolls (type 0)
    private ViewParent a;

    public l(View view) {
        this.c = view;
    }

    /**
     * Only types 0 and 1 are stored; any other type is ignored, so d returns null for it and
     * dispatches of that type report false.
     */
    private void a(int type, ViewParent parent) {
        switch (type) {
            case 0:
                this.a = parent;
                break;
            case 1:
                this.b = parent;
                break;
        }
    }

    private ViewParent d(int type) {
        switch (type) {
            case 0:
                return this.a;
            case 1:
                return this.b;
            default:
                return null;
        }
    }

    /**
     * If nested scrolling is currently on, the view's nested scroll is stopped first, whatever the
     * new value is.
     */
    public void a(boolean enabled) {
        if (this.d) {
            ViewCompat.stopNestedScroll(this.c);
        }
        this.d = enabled;
    }

    public boolean a() {
        return this.d;
    }

    /**
     * Pre-fling and fling always use the touch (type 0) parent, whatever type the scroll was
     * started with.
     */
    public boolean a(float velocityX, float velocityY) {
        if (a()) {
            ViewParent parent = d(0);
            if (parent != null) {
                return ViewParentCompat.onNestedPreFling(parent, this.c, velocityX, velocityY);
            }
        }
        return false;
    }

    public boolean a(float velocityX, float velocityY, boolean consumed) {
        if (a()) {
            ViewParent parent = d(0);
            if (parent != null) {
                return ViewParentCompat.onNestedFling(parent, this.c, velocityX, velocityY, consumed);
            }
        }
        return false;
    }

    /**
     * Reports only whether a parent is stored for the type; the enabled flag is not consulted.
     */
    public boolean a(int type) {
        return d(type) != null;
    }

    /**
     * If a parent is already recorded, returns true at once. Otherwise walks up the ancestors, and
     * the first one that onStartNestedScroll accepts is recorded and gets onNestedScrollAccepted.
     * child stays the direct child of p on the path; non-View parents leave it unchanged.
     */
    public boolean a(int axes, int type) {
        if (a(type)) {
            return true;
        }
        if (a()) {
            ViewParent p = this.c.getParent();
            View child = this.c;
            while (p != null) {
                if (ViewParentCompat.onStartNestedScroll(p, child, this.c, axes, type)) {
                    a(type, p);
                    ViewParentCompat.onNestedScrollAccepted(p, child, this.c, axes, type);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
                p = p.getParent();
            }
        }
        return false;
    }

    public boolean a(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return a(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, 0);
    }

    /**
     * The window location is read before and after the parent callback, and the difference is
     * written back into offsetInWindow. For example, a view at (0,200) that ends at (0,150) yields
     * (0,-50), which tells the caller how far the parent moved it. When all four deltas are zero
     * the parent is not called, the offset is zeroed and false is returned.
     */
    public boolean a(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        if (a()) {
            ViewParent parent = d(type);
            if (parent == null) {
                return false;
            }
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    this.c.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                ViewParentCompat.onNestedScroll(parent, this.c, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
                if (offsetInWindow != null) {
                    this.c.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] = offsetInWindow[0] - startX;
                    offsetInWindow[1] = offsetInWindow[1] - startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean a(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return a(dx, dy, consumed, offsetInWindow, 0);
    }

    /**
     * The parent reports what it used through consumed; true is returned only if it used anything
     * on either axis. For example, with dx 0 and dy 30, if the parent writes 10 into consumed[1],
     * the call returns true and the child should scroll the remaining 20.
     */
    public boolean a(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        if (a()) {
            ViewParent parent = d(type);
            if (parent == null) {
                return false;
            }
            if (dx != 0 || dy != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    this.c.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                // With a null consumed array the spare array receives the parent's writes; the
                // caller then learns only the boolean result.
                if (consumed == null) {
                    if (this.e == null) {
                        this.e = new int[2];
                    }
                    consumed = this.e;
                }
                // Zeroed first so that any nonzero value can only come from this parent call.
                consumed[0] = 0;
                consumed[1] = 0;
                ViewParentCompat.onNestedPreScroll(parent, this.c, dx, dy, consumed, type);
                if (offsetInWindow != null) {
                    this.c.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] = offsetInWindow[0] - startX;
                    offsetInWindow[1] = offsetInWindow[1] - startY;
                }
                return (consumed[0] == 0 && consumed[1] == 0) ? false : true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * The b and c overloads without a type act on touch scrolling (type 0).
     */
    public boolean b() {
        return a(0);
    }

    public boolean b(int axes) {
        return a(axes, 0);
    }

    public void c() {
        c(0);
    }

    /**
     * The parent is cleared after it is told to stop, so the next start walks the ancestors again.
     */
    public void c(int type) {
        ViewParent parent = d(type);
        if (parent != null) {
            ViewParentCompat.onStopNestedScroll(parent, this.c, type);
            a(type, null);
        }
    }
}
