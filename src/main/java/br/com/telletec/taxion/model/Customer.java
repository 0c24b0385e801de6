/*
 * Holds one customer's profile, address, card and session data as plain serializable fields;
 * getter and setter pairs are its only behaviour besides toString. Most text getters turn an unset
 * field into "" and trim it, while amount, limit and nickname fall back to "0" instead. The phone,
 * card token, card last digits and card document setters strip parentheses, hyphens and spaces
 * before storing, and store "" for null. Each getter reads a single field, so fields can be set in
 * any order.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serialising an instance also serialises the referenced Labels, Schedule and Waypoint objects, so
 * each non-null one must itself be serializable.
 */
public class Customer implements Serializable {

	private String name;
	private String document;
	/**
	 * Amounts are kept as text; getAmount and getLimit return "0" when unset and return set values
	 * without trimming.
	 */
	private String amount;
	private String limit;
	private String email;
	private String address;

	private String phone;
	private String street;
	private String city;
	/**
	 * Defaults to 0 until setStatus is called.
	 */
	private int status;
	private String zipCode;
	// profile
	private byte[] photo;
	// cards
	private String cardNumber;
	private String cardHolder;
	private String cardExpiry;
	private String cardBrand;
	private String cardSecurityCode;
	/**
	 * Stays null until setCards is called, so getCards can return null.
	 */
	private ArrayList<Waypoint> cards;

	private Schedule paymentMethod;
	private String region;
	private String district;
	private String complement;
	private String code;
	private String nickname;
	private String birthDate;
	private String gender;
	private String mobile;
	private String rg;
	private String cpf;
	private String neighborhood;
	private String number;
	private String complementNumber;
	private String note;

	private String reference;

	private String cardToken;
	private String cardLastDigits;
	private String cardDocument;

	private String passwordHash;
	private String token;
	private String sessionKey;
	private String secret;

	private String tag;

	private String label;
	private String value;

	private String warning;

	private String extra;
	private String extra2;
	private String extra3;

	/**
	 * Starts as a fresh Labels, so getConfig is non-null unless setConfig(null) is called.
	 */
	private Labels config = new Labels();

	public String getName() {
		// Null becomes "" and surrounding whitespace is removed; most text getters here follow the
		// same pattern, so callers can compare results without a null check.
		if (this.name == null)
			return "";
		return this.name.trim();
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDocument() {
		if (this.document == null)
			return "";
		return this.document.trim();
	}

	public void setDocument(String value) {
		this.document = value;
	}

	public String getAmount() {
		if (this.amount == null)
			return "0";
		return this.amount;
	}

	public void setAmount(String value) {
		this.amount = value;
	}

	public String getLimit() {
		if (this.limit == null)
			return "0";
		return this.limit;
	}

	public void setLimit(String value) {
		this.limit = value;
	}

	public String getEmail() {
		if (this.email == null)
			return "";
		return this.email.trim();
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public String getAddress() {
		if (this.address == null)
			return "";
		return this.address.trim();
	}

	public void setAddress(String value) {
		this.address = value;
	}

	public String getPhone() {
		if (this.phone == null)
			return "";
		return this.phone.trim();
	}

	public void setPhone(String value) {
		// Removes "(", ")", "-" and " " one after another, e.g. "(12) 345-678" becomes "12)
		// 345-678", then "12 345-678", then "12 345678" and finally "12345678"; null is stored as
		// "", so after any call the field is non-null.
		if (value != null)
			this.phone = value.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ", "");
		else
			this.phone = "";
	}

	/**
	 * Returns the stored list itself, so adding or removing through the result changes this
	 * customer's list.
	 */
	public ArrayList<Waypoint> getCards() {
		return this.cards;
	}

	public void setStreet(String value) {
		this.street = value;
	}

	public String getStreet() {
		return this.street;
	}

	public void setCity(String value) {
		this.city = value;
	}

	public String getCity() {
		return this.city;
	}

	public void setZipCode(String value) {
		this.zipCode = value;
	}

	public int getStatus() {
		return this.status;
	}

	public void setCardNumber(String value) {
		this.cardNumber = value;
	}

	public void setCardHolder(String value) {
		this.cardHolder = value;
	}

	/**
	 * Returns the stored array itself; writing into it alters this customer's photo bytes.
	 */
	public byte[] getPhoto() {
		return this.photo;
	}

	public String getZipCode() {
		return this.zipCode;
	}

	public void setCardExpiry(String value) {
		this.cardExpiry = value;
	}

	public String getCardNumber() {
		return this.cardNumber;
	}

	public void setCardBrand(String value) {
		this.cardBrand = value;
	}

	public Labels getConfig() {
		return this.config;
	}

	public void setCardSecurityCode(String value) {
		this.cardSecurityCode = value;
	}

	public String getCardHolder() {
		// Unlike most text getters, a set value is returned without trimming.
		if (this.cardHolder == null)
			return "";
		return this.cardHolder;
	}

	public void setRegion(String value) {
		this.region = value;
	}

	public String getCardExpiry() {
		return this.cardExpiry;
	}

	public void setDistrict(String value) {
		this.district = value;
	}

	public String getCardBrand() {
		return this.cardBrand;
	}

	public void setComplement(String value) {
		this.complement = value;
	}

	public String getCardSecurityCode() {
		return this.cardSecurityCode;
	}

	public String getRegion() {
		return this.region;
	}

	public String getDistrict() {
		return this.district;
	}

	public String getComplement() {
		return this.complement;
	}

	public String getCode() {
		return this.code;
	}

	/**
	 * Stores the given list reference, so later changes the caller makes to that list show through
	 * getCards.
	 */
	public void setCards(ArrayList<Waypoint> list) {
		this.cards = list;
	}

	public void setPhoto(byte[] bs) {
		this.photo = bs;
	}

	public void setConfig(Labels labels) {
		this.config = labels;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public void setPaymentMethod(Schedule schedule) {
		this.paymentMethod = schedule;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public String getNickname() {
		// Both null and "" yield "0", so a caller cannot tell an unset nickname from one set to
		// "0".
		if (this.nickname == null || this.nickname.equals(""))
			return "0";
		return this.nickname;
	}

	public void setNickname(String value) {
		this.nickname = value;
	}

	public String getBirthDate() {
		if (this.birthDate == null)
			return "";
		return this.birthDate.trim();
	}

	public void setBirthDate(String value) {
		this.birthDate = value;
	}

	public String getGender() {
		if (this.gender == null)
			return "";
		return this.gender.trim();
	}

	public void setGender(String value) {
		this.gender = value;
	}

	public String getMobile() {
		if (this.mobile == null)
			return "";
		return this.mobile.trim();
	}

	public void setMobile(String value) {
		this.mobile = value;
	}

	public String getRg() {
		if (this.rg == null)
			return "";
		return this.rg.trim();
	}

	public void setRg(String value) {
		this.rg = value;
	}

	public String getCpf() {
		if (this.cpf == null)
			return "";
		return this.cpf.trim();
	}

	public void setCpf(String value) {
		this.cpf = value;
	}

	public String getNeighborhood() {
		if (this.neighborhood == null)
			return "";
		return this.neighborhood;
	}

	public void setNeighborhood(String value) {
		this.neighborhood = value;
	}

	public String getNumber() {
		if (this.number == null)
			return "";
		return this.number.trim();
	}

	public void setNumber(String value) {
		this.number = value;
	}

	public String getComplementNumber() {
		if (this.complementNumber == null)
			return "";
		return this.complementNumber.trim();
	}

	public void setComplementNumber(String value) {
		this.complementNumber = value;
	}

	public String getNote() {
		if (this.note == null)
			return "";
		return this.note;
	}

	public void setNote(String value) {
		this.note = value;
	}

	public String getReference() {
		if (this.reference == null)
			return "";
		return this.reference;
	}

	public void setReference(String value) {
		this.reference = value;
	}

	public String getCardToken() {
		return this.cardToken;
	}

	public void setCardToken(String value) {
		// Applies the same character stripping as setPhone, e.g. "12-34 56" is stored as "123456";
		// getCardToken returns it as stored, with no trim.
		if (value != null)
			this.cardToken = value.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ", "");
		else
			this.cardToken = "";
	}

	public String getCardLastDigits() {
		return this.cardLastDigits;
	}

	public void setCardLastDigits(String value) {
		if (value != null)
			this.cardLastDigits = value.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ", "");
		else
			this.cardLastDigits = "";
	}

	public String getCardDocument() {
		// Returns null only while the field has never been set, because setCardDocument stores ""
		// for null input; otherwise the value is trimmed.
		if (this.cardDocument == null)
			return cardDocument;
		return this.cardDocument.trim();
	}

	public void setCardDocument(String value) {
		// Null input is stored as "", so once set the field is never null; other input is stripped
		// the same way as in setPhone.
		if (value != null)
			this.cardDocument = value.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ", "");
		else
			this.cardDocument = "";
	}

	public String getPasswordHash() {
		// Returns the stored hash trimmed, or "" when unset; setPasswordHash stores the value
		// unchanged.
		if (this.passwordHash == null)
			return "";
		return this.passwordHash.trim();
	}

	public void setPasswordHash(String value) {
		this.passwordHash = value;
	}

	public String getToken() {
		if (this.token == null)
			return "";
		return this.token;
	}

	public void setToken(String value) {
		this.token = value;
	}

	public String getSessionKey() {
		if (this.sessionKey == null)
			return "";
		return this.sessionKey;
	}

	public void setSessionKey(String value) {
		this.sessionKey = value;
	}

	public String getSecret() {
		if (this.secret == null)
			return "";
		return this.secret;
	}

	public void setSecret(String value) {
		this.secret = value;
	}

	public String getTag() {
		if (this.tag == null)
			return "";
		return this.tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		// Reads the raw fields rather than the getters, so unset values print as "null", e.g.
		// "null-null-null-null" for a new instance.
		return this.label + "-" + code + "-" + nickname + "-" + document;
	}

	/**
	 * @return the label
     */
	public String getLabel() {
		if (this.label == null)
			return "";
		return label.trim();
	}

	/**
	 * @param value the label to set
     */
	public void setLabel(String value) {
		this.label = value;
	}

	/**
	 * @return the value
     */
	public String getValue() {
		// Null becomes "" but, unlike getLabel, a set value is not trimmed.
		if (this.value == null)
			return "";
		return value;
	}

	/**
	 * @param value the value to set
     */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the warning
     */
	public String getWarning() {
		if (this.warning == null)
			return "";
		return warning;
	}

	/**
	 * @param value the warning to set
     */
	public void setWarning(String value) {
		this.warning = value;
	}

	/**
	 * @return the extra
     */
	public String getExtra() {
		if (this.extra == null)
			return "";
		return extra.trim();
	}

	/**
	 * @param value the extra to set
     */
	public void setExtra(String value) {
		this.extra = value;
	}

	/**
	 * @return the extra2
     */
	public String getExtra2() {
		if (this.extra2 == null)
			return "";
		return extra2.trim();
	}

	/**
	 * @param value the extra2 to set
     */
	public void setExtra2(String value) {
		this.extra2 = value;
	}

	/**
	 * @return the extra3
     */
	public String getExtra3() {
		if (this.extra3 == null)
			return "";
		return extra3.trim();
	}

	/**
	 * @param value the extra3 to set
     */
	public void setExtra3(String value) {
		this.extra3 = value;
	}

}
