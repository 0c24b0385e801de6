/*
 * Stand-in for the SlidingMenu library (not served by any registry; see README "Stand-ins"): a layout that
 * holds the screen's content above a menu behind it, and slides the content aside to show the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;

    private View above;
    private View behind;
    private int behindWidth;
    private boolean showing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setContent(View above) {
        this.above = above;
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View behind) {
        this.behind = behind;
        behind.setVisibility(View.GONE);
        addView(behind, 0, new LayoutParams(behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setMode(int mode) {
    }

    public void setBehindOffset(int offset) {
    }

    public void setBehindOffsetRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setBehindScrollScale(float scale) {
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        if (behind != null) behind.getLayoutParams().width = width;
    }

    /** Shows the menu, or the content when the menu shows. */
    public void toggle() {
        showing = !showing;
        behind.setVisibility(showing ? View.VISIBLE : View.GONE);
        above.setTranslationX(showing ? (behindWidth > 0 ? behindWidth : getWidth()) : 0);
        behind.bringToFront();
        if (!showing) above.bringToFront();
    }

    public boolean isMenuShowing() {
        return showing;
    }
}
