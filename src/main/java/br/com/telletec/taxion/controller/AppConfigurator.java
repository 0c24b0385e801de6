/*
 * Builds the app's Device record at startup and installs it in App settings. The constructor loads
 * menu language names from resources, opens the ConfigStore and calls loadSettings. loadSettings
 * reads the stored device, opens the preferences store with that device's name, seeds any missing
 * flag entries, and merges the stored location and language with the preference values.
 * putPreference writes to the preferences store and setLocation writes to the ConfigStore.
 */
package br.com.telletec.taxion.controller;

import android.content.Context;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ConfigStore;
import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppContextHolder;
import br.com.telletec.taxion.util.TaxionUtils;

public class AppConfigurator {

    private Context context;
    private com.c.SecurePreferences preferences;
    private ConfigStore settingsStore;

    public AppConfigurator(Context context) {
        // Uses the context from AppContextHolder, not the constructor argument, and fills the
        // static Device.menuLanguages, which is shared by all Device instances.
        Device.menuLanguages = AppContextHolder.getContext().getResources().getStringArray(R.array.menu_language);
        this.context = context;
        this.settingsStore = new ConfigStore(this.context);

        // Load settings
        App.getSettings().setDevice(loadSettings());
    }

    private void initPreferences(String initializationVector) {
        // Each key below is written only when absent, so values saved earlier survive every start;
        // a fresh store gets the passed vector and "0" for each flag.
        preferences = new com.c.SecurePreferences(context, "conf-pref", initializationVector, true);
        if (preferences.getString("initializationVector") == null)
            preferences.put("initializationVector", initializationVector);
        if (preferences.getString("demoMain") == null)
            preferences.put("demoMain", "0");
        if (preferences.getString("demoEdit") == null)
            preferences.put("demoEdit", "0");
        if (preferences.getString("demoFav") == null)
            preferences.put("demoFav", "0");
        if (preferences.getString("demoDispatch") == null)
            preferences.put("demoDispatch", "0");
        if (preferences.getString("demoSolicitation") == null)
            preferences.put("demoSolicitation", "0");
        if (preferences.getString("orientation") == null)
            preferences.put("orientation", "0");
        if (preferences.getString("demoLogin") == null)
            preferences.put("demoLogin", "0");
    }

    private String getInitializationVector() {
        return preferences.getString("initializationVector");
    }

    public Device loadSettings() {
        Device storedDevice = settingsStore.loadConfig();
        Device device = new Device();

        this.initPreferences(storedDevice.getName());
        // The name comes from the stored "initializationVector" entry, so once it is seeded it
        // keeps the first stored device name even if the ConfigStore name later differs.
        device.setName(this.getInitializationVector());
        device.setSerialNumber(TaxionUtils.getDeviceId2(context));
        device.setLatitude(storedDevice.getLatitude());
        device.setLongitude(storedDevice.getLongitude());
        device.setLastUpdate(storedDevice.getLastUpdate());

        device.setOsVersion(preferences.getString("demoMain"));
        device.setModel(preferences.getString("demoEdit"));
        device.setIp(preferences.getString("demoFav"));
        device.setMacAddress(preferences.getString("demoSolicitation"));
        device.setBuildNumber(preferences.getString("demoDispatch"));
        device.setPhoneNumber(preferences.getString("orientation"));
        device.setCarrier(preferences.getString("demoLogin"));

        device.setLanguage(storedDevice.getLanguage());
        return device;

    }

    public void setLocation(double latitude, double longitude) {
        settingsStore.updateLocation(latitude, longitude);
    }

    public void putPreference(String key, String value) {
        // Needs loadSettings to have run so that preferences is set; the constructor does this.
        preferences.put(key, value);
    }
}
