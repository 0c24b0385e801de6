/*
 * Static accessor that returns the Context App provides.
 */
package br.com.telletec.taxion.ui;

import android.content.Context;

public class AppContextHolder {
    private static AppContextHolder instance;

    public static Context getContext() {
        return App.getContext();
    }
}
