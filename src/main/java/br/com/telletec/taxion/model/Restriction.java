package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * A ride restriction or option of the area (code and name), and whether the user picked it.
 */
public class Restriction implements Serializable {

    private int code;
    private String name;
    private boolean checked;

    public Restriction(int code, String name, boolean checked) {
        this.code = code;
        this.name = name;
        this.checked = checked;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
