/*
 * Listener for a request's lifecycle: the response identifiers, an int result with a message in
 * four flavors, and plain status codes.
 */
package br.com.telletec.taxion.model;

public interface ResponseListener {

    void onResponse(Object objId, Object sessionId, Object objTransLink, String accessName);

    void onResult(int result, Object message);

    void onSuccess(int result, Object message);

    void onFailure(int result, Object message);

    void onCancel(int result, Object message);

    void onStatus(int status);
}
