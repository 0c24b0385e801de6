/*
 * Clears the signed-in state. resetSession wipes the session fields in App settings, along with
 * the device's in-memory sync date and location. logout runs it, then empties the user, ride,
 * route and favorite stores and resets the stored sync date and location, returning true whenever
 * it finishes.
 */
package br.com.telletec.taxion.controller;

import android.content.Context;

import br.com.telletec.taxion.dao.ConfigStore;
import br.com.telletec.taxion.dao.FavoriteDao;
import br.com.telletec.taxion.dao.RideDao;
import br.com.telletec.taxion.dao.RouteDao;
import br.com.telletec.taxion.dao.UserDao;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.ui.App;

import java.util.Date;

public class SessionReset {

    private UserDao sessionStore;
    private FavoriteDao favoritStore;
    private RideDao routeStore;
    private ConfigStore settingsStore;
    private RouteDao dispatchStore;

    public SessionReset(Context context) {
        this.sessionStore = new UserDao(context, null);
        this.favoritStore = new FavoriteDao(context);
        this.routeStore = new RideDao();
        this.settingsStore = new ConfigStore(context);
        dispatchStore = new RouteDao();
    }

    public void resetSession() {
        // Only in-memory state changes here; persisted data is left for logout to clear.
        App.getSettings().setMessage((String) null);
        App.getSettings().setStatus(Session.Status.NONE);
        App.getSettings().setLastStatus(Session.Status.NONE);
        App.getSettings().setAccount((User) null);
        App.getSettings().getDevice().setLastUpdate((Date) null);
        App.getSettings().getDevice().setLatitude(0.0);
        App.getSettings().getDevice().setLongitude(0.0);
    }

    public boolean logout() {
        this.resetSession();

        sessionStore.deleteAll(false);
        routeStore.deleteAll();
        dispatchStore.deleteAll();
        favoritStore.deleteAll(false);
        settingsStore.updateSyncDate(null);
        // Location is reset to 0.0, 0.0 in the store, matching what resetSession sets in memory.
        settingsStore.updateLocation(0.0, 0.0);

        return true;
    }
}
