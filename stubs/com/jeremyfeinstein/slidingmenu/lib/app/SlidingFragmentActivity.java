/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity (see README "Stand-ins"): a support
 * FragmentActivity whose content sits in a SlidingMenu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu menu;

    private SlidingMenu menu() {
        if (menu == null) menu = new SlidingMenu(this);
        return menu;
    }

    @Override
    public void setContentView(int layoutResID) {
        menu().setContent(getLayoutInflater().inflate(layoutResID, menu(), false));
        super.setContentView(menu());
    }

    /**
     * The library throws in onPostCreate when this was not called during onCreate; this stub never
     * checks.
     */
    public void setBehindContentView(int layoutResID) {
        menu().setMenu(getLayoutInflater().inflate(layoutResID, menu(), false));
    }

    public SlidingMenu getSlidingMenu() {
        return menu();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && menu().isMenuShowing()) {
            menu().toggle();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
