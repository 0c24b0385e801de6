/*
 * Holds a vehicle record together with owner-side strings such as full name, phone, email and
 * address parts, plus a photo as raw bytes, a signature string, free-text notes and a status. The
 * status is set from an integer code and mapped to an enum, and everything else is stored as
 * given.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class Vehicle implements Serializable {

    private byte[] photo;
    /**
     * All these strings start null. year is text, so no numeric range applies to it.
     */
    private String signature, serial, title, note, remark, model, color, brand, year, chassis, renavam, cpf, fullName, phone, email, zipCode, neighborhood, city;
    /**
     * observation is the field that getComment returns; note and remark are separate fields and do
     * not feed it.
     */
    private String observation;
    private int quantity;
    private Status status;

    /**
     * The declaration order differs from the codes that setStatus maps, so ordinal() does not
     * equal the code: code 1 gives DONE, whose ordinal is 2.
     */
    public enum Status {ONGOING, CANCELLED, DONE, NONE}

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    /**
     * Stores the array itself, not a copy, so later changes to the caller's bytes show in
     * getPhoto.
     */
    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    /**
     * Maps 0 to ONGOING, 1 to DONE and 2 to CANCELLED. Any other value, such as 3 or -1, becomes
     * NONE, so status is never null after this call.
     */
    public void setStatus(int code) {
        switch (code) {
            case 0:
                this.status = Status.ONGOING;
                break;
            case 1:
                this.status = Status.DONE;
                break;
            case 2:
                this.status = Status.CANCELLED;
                break;
            default:
                this.status = Status.NONE;
        }
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public String getSignature() {
        return signature;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getChassis() {
        return chassis;
    }

    public void setChassis(String chassis) {
        this.chassis = chassis;
    }

    public String getRenavam() {
        return renavam;
    }

    public void setRenavam(String renavam) {
        this.renavam = renavam;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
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

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public String getSerial() {
        return serial;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    // Ride screens
    public String getComment() {
        // Returns observation, which is null until setObservation runs.
        return observation;
    }
}
