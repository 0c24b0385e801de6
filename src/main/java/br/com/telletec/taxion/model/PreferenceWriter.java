/*
 * Write side for integer and boolean preferences, each stored under a string key.
 */
package br.com.telletec.taxion.model;

public interface PreferenceWriter {

    public void setIntPreference(String key, int value);

    public void setBooleanPreference(String key, boolean value);
}
