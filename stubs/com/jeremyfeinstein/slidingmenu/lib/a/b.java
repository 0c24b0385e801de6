/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, under the obfuscated names the code calls
 * (see README "Stand-ins"): a support FragmentActivity whose content sits in a SlidingMenu.
 */
package com.jeremyfeinstein.slidingmenu.lib.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class b extends FragmentActivity {

    /** The support FragmentManager's lookups, under the obfuscated names the code calls. */
    public final class Fragments {
        /** findFragmentById */
        public Fragment a(int id) {
            return getSupportFragmentManager().findFragmentById(id);
        }
    }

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

    /** setBehindContentView */
    public void e(int layoutResID) {
        menu().setMenu(getLayoutInflater().inflate(layoutResID, menu(), false));
    }

    /** getSlidingMenu */
    public SlidingMenu l() {
        return menu();
    }

    /** getSupportFragmentManager */
    public Fragments f() {
        return new Fragments();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && menu().c()) {
            menu().b();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
