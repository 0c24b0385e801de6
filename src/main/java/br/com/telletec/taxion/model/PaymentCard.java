/*
 * Holds a payment card's number, brand, expiry, holder, document, security data, magnetic tracks,
 * token and extra fields as a serializable bean. Setting the number strips spaces and at once
 * re-derives the brand through detectBrand, so a brand set earlier with setBrand is replaced.
 * Calling setBrand after setNumber keeps the manual choice.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentCard implements Serializable {

    private String number;
    private CardBrand brand;

    private int expirationMonth;
    private int expirationYear;

    private String holderName;
    private String document;
    private String cvv;
    private int installments;

    private String track1;
    private String track2;

    private String token;
    /**
     * Starts as an empty list, but the six-argument constructor replaces it with the caller's list
     * reference, which may be null.
     */
    private ArrayList<String> extraFields = new ArrayList<>();

    private boolean contactless;


    public PaymentCard() {

    }

    /**
     * Leaves number, expiry, document, installments and both track fields at their defaults, and
     * takes the brand as given instead of detecting it.
     */
    public PaymentCard(String name, CardBrand brand, boolean contactless, String track2, String track1, ArrayList<String> fields) {
        this.holderName = name;
        this.brand = brand;
        this.contactless = contactless;
        this.cvv = track2;
        this.token = track1;
        this.extraFields = fields;
    }

    public String getNumber() {
        return number;
    }

    public void setInstallments(int installments) {
        this.installments = installments;
    }

    public void setBrand(CardBrand brand) {
        this.brand = brand;
    }

    public void setNumber(String number) {
        // Throws NullPointerException on null. For example, "4111 1111 1111 1111" is stored as
        // sixteen digits and the brand becomes VISA.
        this.number = number.replace(" ", "");
        this.brand = detectBrand();
    }

    public CardBrand getBrand() {
        return this.brand;
    }


    public void setExpirationMonth(int expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public int getInstallments() {
        return installments;
    }

    public void setExpirationYear(int expirationYear) {
        this.expirationYear = expirationYear;
    }

    public void setDocument(String document) {
        // Removes dots and hyphens so a formatted document is stored as digits only; for example,
        // "123.456.789-00" becomes "12345678900". Null throws.
        this.document = document.replace(".", "").replace("-", "");
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getCvv() {
        return cvv;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getToken() {
        return token;
    }

    public String getTrack2() {
        return track2;
    }


    public String getTrack1() {
        return track1;
    }

    public String getDocument() {
        return document;
    }

    // Detects the card brand from the number's prefix and length.
    public CardBrand detectBrand() {
        // The tests run in order and the first match wins; each pairs a prefix with only an upper
        // bound on length. Any non-empty number shorter than three characters, or one that reaches
        // a six-digit test with fewer than six, makes substring throw. Non-digit prefixes make
        // parseInt throw.
        if(this.number != null && this.number.length() > 0) {
            // Prefix 38 matches here first for numbers of up to 16 digits, so the HIPERCARD test
            // below only catches 38 numbers of 17 to 19 digits.
            if(((Integer.parseInt(this.number.substring(0,3)) == 301) || (Integer.parseInt(this.number.substring(0,3)) == 305) || (Integer.parseInt(this.number.substring(0,2)) == 36) || (Integer.parseInt(this.number.substring(0,2)) == 38)) && (this.number.length() <= 16)) {
                return CardBrand.DINERS;
            } else if(((Integer.parseInt(this.number.substring(0,6)) == 636368) || (Integer.parseInt(this.number.substring(0,6)) == 636369) || (Integer.parseInt(this.number.substring(0,6)) == 438935) || (Integer.parseInt(this.number.substring(0,6)) == 504175) || (Integer.parseInt(this.number.substring(0,6)) == 451416) || (Integer.parseInt(this.number.substring(0,6)) == 636297) || (Integer.parseInt(this.number.substring(0,4)) == 5067) || (Integer.parseInt(this.number.substring(0,4)) == 4576) || (Integer.parseInt(this.number.substring(0,4)) == 4011) || (Integer.parseInt(this.number.substring(0,6)) == 506699)) && (this.number.length() <= 16)) {
                return CardBrand.ELO;
            } else if(((Integer.parseInt(this.number.substring(0,2)) == 34) || (Integer.parseInt(this.number.substring(0,2)) == 37)) && (this.number.length() <= 15)) {
                return CardBrand.AMEX;
            } else if(((Integer.parseInt(this.number.substring(0,4)) == 6011) || (Integer.parseInt(this.number.substring(0,3)) == 622) || (Integer.parseInt(this.number.substring(0,2)) == 64) || (Integer.parseInt(this.number.substring(0,2)) == 65)) && (this.number.length() <= 16)) {
                return CardBrand.DISCOVER;
            } else if((Integer.parseInt(this.number.substring(0,2)) == 50) && (this.number.length() <= 16)) {
                return CardBrand.AURA;
            } else if(((Integer.parseInt(this.number.substring(0,2)) == 38) || (Integer.parseInt(this.number.substring(0,2)) == 60)) && (this.number.length() <= 19)) {
                return CardBrand.HIPERCARD;
            } else if((Integer.parseInt(this.number.substring(0,1)) == 4) && (this.number.length() <= 16)) {
                return CardBrand.VISA;
            } else if((Integer.parseInt(this.number.substring(0,1)) == 5) && (this.number.length() <= 16)) {
                return CardBrand.MASTERCARD;
            } else {
                return CardBrand.NONE;
            }
        } else {
            return CardBrand.NONE;
        }
    }




    /**
     * detectBrand never returns CASASHOW, HAVAN, HUGCARD, ANDARAKI or LEADERCARD; those values
     * arrive only through setBrand or the constructor.
     */
    public enum CardBrand {
        NONE,
        VISA,
        MASTERCARD,
        HIPERCARD,
        AMEX,
        DINERS,
        ELO,
        AURA,
        DISCOVER,
        CASASHOW,
        HAVAN,
        HUGCARD,
        ANDARAKI,
        LEADERCARD,
    }
}
