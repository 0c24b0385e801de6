/*
 * A mutable, serializable pair of two strings, first and second. Both are null until set, and the
 * class adds no equality or hashing of its own.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class StringPair implements Serializable {

    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

}
