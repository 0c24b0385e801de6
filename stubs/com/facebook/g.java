/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): FacebookCallback under the obfuscated name the
 * code calls.
 */
package com.facebook;

public interface g<T> {

    /** onCancel */
    void a();

    /** onSuccess */
    void a(T result);

    /** onError */
    void a(i error);
}
