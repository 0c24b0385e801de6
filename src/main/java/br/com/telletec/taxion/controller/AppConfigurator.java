package br.com.telletec.taxion.controller;

import android.content.Context;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ConfigStore;
import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppContextHolder;
import br.com.telletec.taxion.util.TaxionUtils;

/**
 * Builds the Device when constructed and stores it in the app settings. Device.menuLanguages is
 * filled from resources before anything else runs.
 */
public class AppConfigurator {

    private Context context;
    private com.c.b preferences;
    private ConfigStore settingsStore;

    public AppConfigurator(Context context) {
        Device.menuLanguages = AppContextHolder.getContext().getResources().getStringArray(R.array.menu_language);
        this.context = context;
        this.settingsStore = new ConfigStore(this.context);

        // Load settings
        App.getSettings().setDevice(loadSettings());
    }

    private void initPreferences(String initializationVector) {
        // preferences exists only after this call, so loadSettings must call this before it reads
        // any key.
        preferences = new com.c.b(context, "conf-pref", initializationVector, true);
        // Each key is written only when the check finds null. Values saved earlier through
        // putPreference therefore survive a new construction, and a later name passed in never
        // replaces the stored vector.
        if (preferences.d("initializationVector") == null)
            preferences.b("initializationVector", initializationVector);
        if (preferences.d("demoMain") == null)
            preferences.a("demoMain", "0");
        if (preferences.d("demoEdit") == null)
            preferences.a("demoEdit", "0");
        if (preferences.d("demoFav") == null)
            preferences.a("demoFav", "0");
        if (preferences.d("demoDispatch") == null)
            preferences.a("demoDispatch", "0");
        if (preferences.d("demoSolicitation") == null)
            preferences.a("demoSolicitation", "0");
        if (preferences.d("orientation") == null)
            preferences.a("orientation", "0");
        if (preferences.d("demoLogin") == null)
            preferences.a("demoLogin", "0");
    }

    private String getInitializationVector() {
        return preferences.d("initializationVector");
    }

    public Device loadSettings() {
        Device storedDevice = settingsStore.loadConfig();
        Device device = new Device();

        this.initPreferences(storedDevice.getName());
        // The name comes from the stored vector, which after the first run can differ from
        // storedDevice's name.
        device.setName(this.getInitializationVector());
        device.setSerialNumber(TaxionUtils.getDeviceId2(context));
        device.setLatitude(storedDevice.getLatitude());
        device.setLongitude(storedDevice.getLongitude());
        device.setLastUpdate(storedDevice.getLastUpdate());

        // The preference keys do not match the Device fields they fill, for example "demoMain"
        // fills the OS version. Writers using putPreference must keep to these pairs.
        device.setOsVersion(preferences.d("demoMain"));
        device.setModel(preferences.d("demoEdit"));
        device.setIp(preferences.d("demoFav"));
        device.setMacAddress(preferences.d("demoSolicitation"));
        device.setBuildNumber(preferences.d("demoDispatch"));
        device.setPhoneNumber(preferences.d("orientation"));
        device.setCarrier(preferences.d("demoLogin"));

        device.setLanguage(storedDevice.getLanguage());
        return device;

    }

    public void setLocation(double latitude, double longitude) {
        settingsStore.updateLocation(latitude, longitude);
    }

    public void putPreference(String key, String value) {
        preferences.a(key, value);
    }
}
