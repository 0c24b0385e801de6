/*
 * Application subclass that keeps process-wide state in static fields: the mode, an Address, the
 * Session settings, three flags and the instance itself as a Context. attachBaseContext installs
 * MultiDex first. onCreate then stores the instance, runs AppConfigurator, applies the app locale,
 * sets the Session environment from a string resource and initialises the Facebook SDK.
 */
package br.com.telletec.taxion.ui;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.model.Address;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.util.TaxionUtils;

import com.facebook.FacebookSdk;

public class App extends MultiDexApplication {

    //region Atributos
    private static boolean
            paused,offline,ready;
    private static int mode;
    private static Address session;
    /**
     * Starts as a new Session, so the getters return an object even before setSettings is called.
     */
    private static Session settings=new Session();
    private static App instance;
    //endregion

    //region Setters
    public static void setMode(int m){
        mode=m;
    }
    public static void setAddress(Address session1){
        session=session1;
    }
    public static void setSession(Session settings1){
        setSettings(settings1);
    }
    public static void setSettings(Session settings1){
        // Stamps the Session with the current time before publishing it, so the argument must not
        // be null. setSession goes through the same path.
        settings1.setTimestamp(System.currentTimeMillis());
        settings=settings1;
    }
    public static void setPaused(boolean b){
        paused=b;
    }
    public static boolean isPaused(){
        return paused;
    }
    public static void setOffline(boolean b){
        offline=b;
    }

    public static boolean isOffline() {
        return offline;
    }

    //endregion

    //region Getters
    public static int getMode() {
        return mode;
    }

    public static void setReady(boolean ready){
        App.ready=ready;
    }
    public static Context getContext() {
        // Null until onCreate runs.
        return instance;
    }
    /**
     * getAddress and getLocation return the same field. getSettings, getSession and getAppStatus
     * all return the same Session object.
     */
    public static Address getAddress(){
        return session;
    }
    public static Address getLocation(){
        return session;
    }
    public static Session getSettings() {
        return settings;
    }
    public static Session getSession(){
        return settings;
    }
    public static Session getAppStatus(){
        return settings;
    }

    public static boolean isReady(){
        return ready;
    }
    //endregion

    //region Métodos de apoio
    private Session.Environment resolveEnvironment(){
        // Exact, case-sensitive match on "DEVELOPMENT"; any other value selects PRODUCTION.
        if(getString(R.string.environment).equals("DEVELOPMENT"))
            return Session.Environment.DEVELOPMENT;
        else
            return Session.Environment.PRODUCTION;
    }
    //endregion

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, so classes in them can load there.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getContext already returns this application for the code that runs later
        // in onCreate.
        instance=this;
        new AppConfigurator(this);
        TaxionUtils.applyAppLocale();
        // The environment is written onto whichever Session is held at this moment.
        getSettings().setEnvironment(resolveEnvironment());
        FacebookSdk.sdkInitialize(this);
    }

}
