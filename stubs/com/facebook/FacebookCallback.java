/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): FacebookCallback.
 */
package com.facebook;

public interface FacebookCallback<T> {

    void onCancel();

    void onSuccess(T result);

    void onError(FacebookException error);
}
