/*
 * Gathers the signed-in user, the device, the terminal settings, an RsaCrypto instance, the
 * environment and two status values into one serializable object. Screens reach the same fields
 * under other names. Each alias reads or writes one of these fields, not a copy, so a change made
 * through one name shows through the others.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.util.RsaCrypto;

import java.io.Serializable;

public class Session implements Serializable {

    private User account;
    private Device device;
    private TerminalSettings settings;

    /**
     * 0 until setTimestamp is called.
     */
    private long timestamp =0L;

    /**
     * Each Session creates its own RsaCrypto, reached through getLog. No setter replaces it.
     */
    private RsaCrypto log = new RsaCrypto();

    /**
     * A new session starts in PRODUCTION, with both statuses NONE and a null message.
     */
    private Environment environment = Environment.PRODUCTION;
    private Status status = Status.NONE;
    private Status lastStatus = Status.NONE;

    private String message = null;


    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return environment;
    }


    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public void setAccount(User account) {
        this.account = account;
    }

    public void setStatus(Status status) {
        this.status = status;
    }


    public void setSettings(TerminalSettings settings) {
        this.settings = settings;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public void setLastStatus(Status status){
        this.lastStatus = status;
    }

    public Status getLastStatus() {
        return lastStatus;
    }

    public String getMessage() {
        return message;
    }

    public User getAccount() {
        return this.account;
    }

    public Device getDevice() {
        return this.device;
    }

    public TerminalSettings getSettings() {
        return this.settings;
    }

    // The screens read the same state under these names.

    public TerminalSettings getConfig() {
        // getConfig and getParameters both return settings, the same object that getSettings
        // returns.
        return this.settings;
    }

    public TerminalSettings getParameters() {
        return this.settings;
    }

    public Device getPreferences() {
        // The preferences are the Device object that setDevice stored.
        return this.device;
    }

    public Status getUserStatus() {
        // User status is lastStatus, so setLastStatus and setUserStatus write the same field.
        return lastStatus;
    }

    public void setUserStatus(Status status) {
        this.lastStatus = status;
    }

    public Status getAppStatus() {
        // App status is status, shared with getStatus and setStatus.
        return status;
    }

    public void setAppStatus(Status status) {
        this.status = status;
    }

    public User getUser() {
        // Same account as getAccount, so setUser and setAccount can be used interchangeably.
        return this.account;
    }

    public void setUser(User account) {
        this.account = account;
    }


    public RsaCrypto getLog() {
        return log;
    }


    public long getTimestamp(){
        return timestamp;
    }





    public enum Environment {
        DEVELOPMENT,
        PRODUCTION
    }

    public enum Status {
        AUTHORIZING,
        AUTHORIZED,
        WAITING_SLEEP,
        NONE,
        STANDBY,
    }
}
