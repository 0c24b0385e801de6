/*
 * Two-valued success-or-failure outcome, nested in an interface for shared use.
 */
package br.com.telletec.taxion.model;

public interface SimpleOutcome {

    public enum SimpleResult {

        SUCESS, FAILURE
    }
}
