package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * A radio-taxi company the user can choose for a ride: its id, name and number.
 */
public class Option implements Serializable {

    private int id;
    private String description;
    private String code;

    public Option(int id, String description, String code) {
        this.id = id;
        this.description = description;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }
}
