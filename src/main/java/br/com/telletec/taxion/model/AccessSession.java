/*
 * Serializable holder for a session's id and access state, starting as id "-1" and FIRST_ACCESS
 * until the setters replace them, with no checks on the values set.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.model.ScreenState.AccessState;

import java.io.Serializable;

public class AccessSession implements Serializable {

    private String sessionId = "-1";
    private AccessState accessState = AccessState.FIRST_ACCESS;

    public String getSessionId() {
        return sessionId;
    }

    public void setAccessState(AccessState accessState) {
        this.accessState = accessState;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public AccessState getAccessState() {
        return accessState;
    }

}
