/*
 * Holds one account's data as plain fields with getters and setters, and is Serializable so a
 * whole instance can travel or be stored in one piece. One field, facebookId, sits behind several
 * accessors: getFacebookId, getExternalId, getUserId and getPhotoUrl all read it, and
 * setFacebookId and setExternalId both write it, so a change through one name is seen through all
 * the others. validationCode can only be set, and toString prints a short subset of the fields.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * The account of the person using the app: what login, sign-up and the local User table carry.
 */
public class User implements Serializable {

    private String name;
    private String email;
    private String password;
    private String cellphone;
    private String token;
    private String facebookId;
    private String deviceToken;
    /**
     * The array is kept as passed, and getPhoto hands back that same array, so a caller that
     * changes its bytes changes this user's photo too.
     */
    private byte[] photo;
    private String login;
    private String address;
    private String addressNumber;
    private String province;
    private String city;
    private String state;
    private String zipCode;
    private String phone1;
    private String phone2;
    /**
     * Kept as free text; nothing in this class checks or converts its format.
     */
    private String birthDate;
    private String cpf;
    private String rg;
    private String cnh;
    private String maritalStatus;
    private String gender;
    private String companyId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getRg() {
        return rg;
    }

    public void setRg(String rg) {
        this.rg = rg;
    }

    public String getCnh() {
        return cnh;
    }

    public void setCnh(String cnh) {
        this.cnh = cnh;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    // The screens call the Facebook id by these names too.

    public String getExternalId() {
        // Reads facebookId, the same field getFacebookId returns.
        return facebookId;
    }

    public void setExternalId(String externalId) {
        // Writes facebookId, so it overwrites a value set through setFacebookId, and setFacebookId
        // overwrites this one.
        this.facebookId = externalId;
    }

    public String getUserId() {
        // Also returns facebookId; there is no separate user id field, so this equals
        // getExternalId and getFacebookId.
        return facebookId;
    }

    public String getPhotoUrl() {
        // Returns facebookId as it stands; nothing is added to or built from it here.
        return facebookId;
    }

    /** Set by the login screen after a validation; the login sends nothing of it. */
    private String validationCode;

    public void setValidationCode(String validationCode) {
        // Held only in this object; toString leaves it out.
        this.validationCode = validationCode;
    }

    @Override
    public String toString() {
        // Prints only name, email, cellphone and facebookId, so password, token, photo and the
        // document fields never show up in a log through this; a null field prints as the word
        // null.
        return "User{name=" + name + ", email=" + email + ", cellphone=" + cellphone + ", facebookId=" + facebookId + "}";
    }
}
