/*
 * Groups a person's name, phone, email and document as plain strings. Each starts null and is
 * neither checked nor formatted, so null checks fall to callers.
 */
package br.com.telletec.taxion.model;

public class Contact {

    private String name, phone, email, document;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }
}
