/*
 * Stores the terminal and area configuration the app receives: identifiers, money amounts and
 * rates, counts, on/off permissions, several lists, installment plans built as PaymentMethod
 * objects, and an encoded maps key. It does no arithmetic or validation; each setter stores its
 * argument as given and each getter returns the stored value or list. A group of alias getters at
 * the end reads existing fields under the names the screens use, so one setter can feed two
 * getters. A last group of switches has fixed defaults and no setter at all.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TerminalSettings implements Serializable {

    /**
     * code has no setter. Only the two-argument constructor gives it a value; otherwise getCode
     * returns null.
     */
    private String code;
    private String description;

    private String merchantName;
    /**
     * Separate from Device's serial number, and no fallback applies, so getSerialNumber returns
     * null until it is set.
     */
    private String serialNumber;
    private String terminalId;

    /**
     * Plain doubles, with no unit or rounding applied here. maxAmount and installmentFee are also
     * read back through getSurchargeCommission and getMinRangeValue.
     */
    private double maxAmount;
    private double surchargeRate;
    private double taxRate;
    private double discount;
    private double limit;
    private double interestRate;
    private double surcharge;
    private double tip;
    private double maxValue;
    private double fixedFee;
    private double installmentFee;
    private double commission;

    /**
     * maxInstallments also serves as the minimum vehicle year read by getMinVehicleYear.
     */
    private int maxInstallments;
    private int maxRetries;
    private int timeout;

    /**
     * Changed only through addInstallmentPlan and clearInstallmentPlans. getInstallmentPlans
     * returns this live list, so a caller that adds to it changes the settings too.
     */
    private List<PaymentMethod> installmentPlans = new ArrayList<>();

    private boolean enabled;
    private boolean autoPrint;
    /**
     * online and offline are independent flags. Nothing keeps them opposite, so both can be true,
     * or both false, at once.
     */
    private boolean online;
    private boolean offline;
    private boolean requirePassword;
    private boolean requireSignature;
    private boolean allowRefund;
    private boolean allowVoid;
    private boolean allowInstallments;
    private boolean allowCashback;
    private boolean allowRoundUp;
    private boolean allowTipAdjust;
    private boolean allowPartial;
    private boolean allowAdjust;
    private boolean allowSplit;
    private boolean allowCancelSale;
    private boolean allowPreAuth;
    private boolean allowDebit;
    private boolean allowCredit;
    /**
     * Among the permissions, only active, allowCash and allowPix start true; allowCancel is
     * explicitly false, like the rest.
     */
    private boolean active = true;
    private boolean allowChip;
    private boolean allowSwipe;
    private boolean allowNfc;
    private boolean allowQuickPay;
    private boolean allowQrCode;
    private boolean allowManual;
    private boolean allowCash = true;
    private boolean allowPix = true;
    private boolean allowCancel = false;
    private boolean printReceipt;
    private boolean allowVoucher;
    private boolean hasPinpad;
    private boolean showBalance;
    private boolean multiMerchant;

    /**
     * Each list starts empty. Its setter swaps in the caller's list reference, so later changes to
     * that list show through the getters, and passing null makes the getter return null.
     */
    private ArrayList<Restriction> rates = new ArrayList<>();
    private ArrayList<ChatMessage> commissions = new ArrayList<>();
    private ArrayList<Category> discounts = new ArrayList<>();
    private ArrayList<PaymentCard> cards = new ArrayList<>();
    private ArrayList<Tier> fees = new ArrayList<>();

    /**
     * Leaves every field at its declared default.
     */
    public TerminalSettings() {

    }

    /**
     * Goes through setDescription for the description but assigns code directly; everything else
     * keeps its default.
     */
    public TerminalSettings(String description, String code) {
        setDescription(description);
        this.code = code;
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public void setAllowCredit(boolean allowCredit) {
        this.allowCredit = allowCredit;
    }

    public double getSurchargeRate() {
        return surchargeRate;
    }

    public void setAllowCashback(boolean allowCashback) {
        this.allowCashback = allowCashback;
    }

    public void setAllowRoundUp(boolean allowRoundUp) {
        this.allowRoundUp = allowRoundUp;
    }

    public boolean getAllowVoid() {
        return allowVoid;
    }

    public double getSurcharge() {
        return surcharge;
    }

    public void setAllowSplit(boolean allowSplit) {
        this.allowSplit = allowSplit;
    }

    public double getDiscount() {
        return discount;
    }

    public void setAllowPreAuth(boolean allowPreAuth) {
        this.allowPreAuth = allowPreAuth;
    }

    public void setAllowAdjust(boolean allowAdjust) {
        this.allowAdjust = allowAdjust;
    }

    public boolean getAllowManual() {
        return allowManual;
    }

    public void setAllowTipAdjust(boolean allowTipAdjust) {
        this.allowTipAdjust = allowTipAdjust;
    }

    public boolean getAllowInstallments() {
        return allowInstallments;
    }

    public double getTip() {
        return tip;
    }

    public void setAllowCancelSale(boolean allowCancelSale) {
        this.allowCancelSale = allowCancelSale;
    }

    /**
     * Returns the stored list itself, the same one getRestrictions returns.
     */
    public ArrayList<Restriction> getRates() {
        return rates;
    }

    public boolean getPrintReceipt() {
        return printReceipt;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public boolean getRequirePassword() {
        return requirePassword;
    }

    public ArrayList<ChatMessage> getCommissions() {
        return commissions;
    }

    public boolean getRequireSignature() {
        return requireSignature;
    }

    /**
     * Returns the stored PaymentCard list itself, so cards added through it stay in these
     * settings.
     */
    public ArrayList<PaymentCard> getCards() {
        return cards;
    }

    public boolean getOnline() {
        return online;
    }

    public ArrayList<Category> getDiscounts() {
        return discounts;
    }

    public boolean getAllowCash() {
        return allowCash;
    }

    public boolean getAllowPix() {
        return allowPix;
    }

    public boolean getAllowCancel() {
        return allowCancel;
    }

    public boolean getAllowDebit() {
        return allowDebit;
    }

    public double getMaxValue() {
        return maxValue;
    }

    /**
     * Returns the same list as getCancelReasons.
     */
    public ArrayList<Tier> getFees() {
        return fees;
    }

    public boolean getAllowPartial() {
        return allowPartial;
    }

    public double getFixedFee() {
        return fixedFee;
    }

    public boolean getAllowCredit() {
        return allowCredit;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * getCommission reads this back; getSurchargeCommission reads a separate field, maxAmount.
     */
    public void setCommission(double commission){
        this.commission=commission;
    }

    public void setMaxRetries(int maxRetries){
        this.maxRetries=maxRetries;
    }

    /**
     * Appends a new PaymentMethod built from the five arguments in this order. The list keeps
     * insertion order, so adding the same plan twice gives two entries.
     */
    public void addInstallmentPlan(int months, int amount, PaymentMethod.PaymentType interest, int description, int position) {
        this.installmentPlans.add(new PaymentMethod(months, amount, interest, description, position));
    }
    public void setDescription(String description) {

        this.description = description;
    }

    /**
     * Replaces the list that both getRates and getRestrictions return.
     */
    public void setRates(ArrayList<Restriction> rate) {
        this.rates = rate;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMaxInstallments() {
        return maxInstallments;
    }

    public double getInstallmentFee() {
        return installmentFee;
    }

    public boolean getAllowCashback() {
        return allowCashback;
    }

    public boolean getAllowRoundUp() {
        return allowRoundUp;
    }

    public boolean getAllowSplit() {
        return allowSplit;
    }

    public boolean getAllowPreAuth() {
        return allowPreAuth;
    }

    public boolean getAllowAdjust() {
        return allowAdjust;
    }

    public boolean getAllowTipAdjust() {
        return allowTipAdjust;
    }

    public boolean getAllowCancelSale() {
        return allowCancelSale;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Stored as given, with no unit attached here. getDispatchTimeout reads a separate, fixed
     * value.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setCommissions(ArrayList<ChatMessage> commissions) {
        this.commissions = commissions;
    }

    public void setAutoPrint(boolean autoPrint) {
        this.autoPrint = autoPrint;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public String getCode() {
        return this.code;
    }

    public void setInterestRate(double interestRate) {
        this.interestRate = interestRate;
    }

    /**
     * Also sets what getMinVehicleYear returns: after setMaxInstallments(2015), both
     * getMaxInstallments and getMinVehicleYear give 2015.
     */
    public void setMaxInstallments(int maxInstallments) {
        this.maxInstallments = maxInstallments;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCards(ArrayList<PaymentCard> cards) {
        this.cards = cards;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public List<PaymentMethod> getInstallmentPlans() {
        return installmentPlans;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setDiscounts(ArrayList<Category> discounts) {
        this.discounts = discounts;
    }

    public void setHasPinpad(boolean hasPinpad) {
        this.hasPinpad = hasPinpad;
    }

    /**
     * Empties the same list object that getInstallmentPlans hands out, so a caller holding that
     * list sees it empty too.
     */
    public void clearInstallmentPlans() {
        this.installmentPlans.clear();
    }

    /**
     * Also sets getSurchargeCommission: after setMaxAmount(2.5), both getters return 2.5.
     */
    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    /**
     * Replaces the list that both getFees and getCancelReasons return.
     */
    public void setFees(ArrayList<Tier> fees) {
        this.fees = fees;
    }

    public void setShowBalance(boolean showBalance) {
        this.showBalance = showBalance;
    }

    public void setAllowVoucher(boolean allowVoucher) {
        this.allowVoucher = allowVoucher;
    }

    public void setSurchargeRate(double surchageRate) {
        this.surchargeRate = surchageRate;
    }

    public boolean getAutoPrint() {
        return autoPrint;
    }

    public void setSurcharge(double surcharge) {
        this.surcharge = surcharge;
    }

    public void setMultiMerchant(boolean multiMerchant) {
        this.multiMerchant = multiMerchant;
    }

    public boolean getOffline() {
        return offline;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    /**
     * Also switches isPayPalEnabled, which reads the same flag.
     */
    public void setAllowQrCode(boolean allowQrCode) {
        this.allowQrCode = allowQrCode;
    }

    public boolean getHasPinpad() {
        return hasPinpad;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public void setAllowNfc(boolean allowNfc) {
        this.allowNfc = allowNfc;
    }

    public boolean getShowBalance() {
        return showBalance;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public boolean getAllowVoucher() {
        return allowVoucher;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public boolean getMultiMerchant() {
        return multiMerchant;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAllowChip(boolean allowChip) {
        this.allowChip = allowChip;
    }

    public void setFixedFee(double fxfee) {
        this.fixedFee = fxfee;
    }

    public void setAllowSwipe(boolean allowSwipe) {
        this.allowSwipe = allowSwipe;
    }

    /**
     * Also sets getMinRangeValue, which returns the same field.
     */
    public void setInstallmentFee(double infee) {
        this.installmentFee = infee;
    }

    public void setAllowQuickPay(boolean allowQuickPay) {
        this.allowQuickPay = allowQuickPay;
    }

    public void setAllowRefund(boolean allowRefund) {
        this.allowRefund = allowRefund;
    }

    public void setAllowVoid(boolean allowVoid) {
        this.allowVoid = allowVoid;
    }

    public boolean getAllowQrCode() {
        return allowQrCode;
    }

    public void setAllowManual(boolean allowManual) {
        this.allowManual = allowManual;
    }

    public boolean getAllowNfc() {
        return allowNfc;
    }

    public void setAllowInstallments(boolean allowInstallments) {
        this.allowInstallments = allowInstallments;
    }

    public boolean getActive() {
        return active;
    }

    public void setPrintReceipt(boolean printReceipt) {
        this.printReceipt = printReceipt;
    }

    public boolean getAllowChip() {
        return allowChip;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setRequirePassword(boolean requirePassword) {
        this.requirePassword = requirePassword;
    }

    public double getCommission() {
        return commission;
    }

    public void setRequireSignature(boolean requireSignature) {
        this.requireSignature = requireSignature;
    }

    public void setOnline(boolean isOnline){
        this.online = isOnline;
    }

    public boolean getAllowSwipe() {
        return allowSwipe;
    }

    public void setAllowCash(boolean allowCash) {
        this.allowCash = allowCash;
    }

    public boolean getAllowQuickPay() {
        return allowQuickPay;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setAllowPix(boolean allowPix) {
        this.allowPix = allowPix;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public void setAllowCancel(boolean allowCancel) {
        this.allowCancel = allowCancel;
    }

    public double getLimit() {
        return limit;
    }

    public void setAllowDebit(boolean allowDebit) {
        this.allowDebit = allowDebit;
    }

    public void setAllowPartial(boolean allowPartial) {
        this.allowPartial = allowPartial;
    }

    public boolean getAllowRefund() {
        return allowRefund;
    }

    /**
     * The login stores the server's maps key Base64-encoded; getMapsKey gives it back as text, or
     * null when none was stored.
     */
    private char[] accessKey;

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array change what
     * getAccessKey and getMapsKey see.
     */
    public void setAccessKey(char[] accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * Turns the chars into a String and decodes it through Base64Util.decodeToString on every
     * call; the decoded result is not cached.
     */
    public String getMapsKey() {
        return accessKey == null ? null : br.com.telletec.taxion.util.Base64Util.decodeToString(new String(accessKey));
    }

    /**
     * Returns the stored array itself, still in its encoded form.
     */
    public char[] getAccessKey() {
        return accessKey;
    }

    // The screens read these under their own names.

    /** The area's restrictions (Restricoes). */
    public ArrayList<Restriction> getRestrictions() {
        // Alias of getRates: the rates field holds the restrictions, and setRates supplies them.
        return rates;
    }

    /** The area's cancel reasons (MotivoCancelamentoList). */
    public ArrayList<Tier> getCancelReasons() {
        // Alias of getFees; setFees supplies these reasons.
        return fees;
    }

    /** The area's minimum car year (MinCarYear). */
    public int getMinVehicleYear() {
        // Reads maxInstallments, so it is 0 until setMaxInstallments is called.
        return maxInstallments;
    }

    /** The second fare's price per km (Bandeira2), as getCommission is the first's. */
    public double getSurchargeCommission() {
        // Reads maxAmount, so setMaxAmount supplies this price; getCommission reads a separate
        // field set by setCommission.
        return maxAmount;
    }

    /** The lowest fare a discounted range may show (ValorMinDiscount). */
    public double getMinRangeValue() {
        // Reads installmentFee, which setInstallmentFee sets.
        return installmentFee;
    }

    /** The feature flag that adds the PAYPAL plan turns this on. */
    public boolean isPayPalEnabled() {
        // Reads allowQrCode, so it is false until setAllowQrCode(true) is called.
        return allowQrCode;
    }

    /*
     * Switches the screens read that no server reply sets: they keep these values.
     */
    private boolean areaCheck = true, showDrivers = true, cardsEnabled = true, chatEnabled = true,
            demoEnabled = true, navigationEnabled = true, placesAutocompleteEnabled = true, layoutTaxi = true;
    /**
     * These start false and, with no setter in the class, stay false, just as the switches above
     * stay true.
     */
    private boolean cardRequired, discountEnabled, layoutTaxi2, layoutTaxi3, layoutTaxi4, blueHidden, cabLabel,
            businessMode, coordinateGeocoding, addressLocked, allowClosePrice, requireNeighborhood, scheduleLocked;
    /**
     * dispatchTimeout is fixed at 120 and payPalMode at 0, and these are always the values their
     * getters return.
     */
    private int dispatchTimeout = 120, payPalMode;
    private String reference = "";

    public boolean isAreaCheck() {
        return areaCheck;
    }

    public boolean isShowDrivers() {
        return showDrivers;
    }

    public boolean isCardsEnabled() {
        return cardsEnabled;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isDemoEnabled() {
        return demoEnabled;
    }

    /**
     * A second name for isDemoEnabled; both read demoEnabled, which stays true.
     */
    public boolean isDemo() {
        return demoEnabled;
    }

    public boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    public boolean isPlacesAutocompleteEnabled() {
        return placesAutocompleteEnabled;
    }

    public boolean isLayoutTaxi() {
        return layoutTaxi;
    }

    public boolean isLayoutTaxi2() {
        return layoutTaxi2;
    }

    public boolean isLayoutTaxi3() {
        return layoutTaxi3;
    }

    public boolean isLayoutTaxi4() {
        return layoutTaxi4;
    }

    public boolean isCardRequired() {
        return cardRequired;
    }

    public boolean isDiscountEnabled() {
        return discountEnabled;
    }

    public boolean isBlueHidden() {
        return blueHidden;
    }

    public boolean isCabLabel() {
        return cabLabel;
    }

    public boolean isBusinessMode() {
        return businessMode;
    }

    public boolean isCoordinateGeocoding() {
        return coordinateGeocoding;
    }

    public boolean isAddressLocked() {
        return addressLocked;
    }

    public boolean getAllowClosePrice() {
        return allowClosePrice;
    }

    public boolean getRequireNeighborhood() {
        return requireNeighborhood;
    }

    public boolean getScheduleLocked() {
        return scheduleLocked;
    }

    /** Seconds the ride screen counts down while a vehicle is sought. */
    public int getDispatchTimeout() {
        return dispatchTimeout;
    }

    public int getPayPalMode() {
        return payPalMode;
    }

    public String getReference() {
        return reference;
    }
}
