/*
 * Callback reporting a finished, successful or cancelled operation, each with one of three
 * CallbackResult values.
 */
package br.com.telletec.taxion.model;

public interface ResultCallback {

    public enum CallbackResult {
        FAILURE, SUCCESS, CANCELED
    }

    void onFinished(CallbackResult result);

    void onSucceeded(CallbackResult result);

    void onCancelled(CallbackResult result);
}
