package br.com.telletec.taxion.dao;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test runs as a new process with its own files, so the database helper that the last test's
 * process kept is let go before the app starts.
 */
public class FreshDatabase implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        DatabaseManager.dbHelper = null;
    }
}
