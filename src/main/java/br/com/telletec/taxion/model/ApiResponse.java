/*
 * Holds the result of one server call as a mutable bean: a numeric code, a free-form payload, a
 * message and two status enums. Each is set and read on its own, and nothing keeps them consistent
 * with one another.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ApiResponse implements Serializable {

    private int code;
    /**
     * Typed as Object, so callers cast on read; Java serialization of the response fails if this
     * holds an object that is not serializable.
     */
    private Object payload;
    private String message;
    private Outcome outcome;
    private Result result;

    public enum Result {SUCCESS, FALILURE}

    public enum Outcome {OK, ERROR}

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPayload() {
        return payload;
    }

    public String getMessage() {
        return message;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public Result getResult() {
        return result;
    }
}
