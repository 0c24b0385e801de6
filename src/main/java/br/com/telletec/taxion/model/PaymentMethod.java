/*
 * Models one payment option with a type, a sort position, a fee, a discount and an instalment
 * count. Type labels come from an Android string array that is read once, when the class loads,
 * through AppContextHolder. The context must therefore be set before PaymentMethod or PaymentType
 * is first used. Instances sort two ways: Comparable orders them by the type's label, while
 * compare orders them by sortOrder.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.ui.AppContextHolder;

import java.io.Serializable;
import java.util.Comparator;

public class PaymentMethod implements Serializable, Comparable, Comparator {

    /**
     * Read during class initialisation. If getContext() returns null or the array has fewer than
     * 45 entries, class loading fails and PaymentType cannot be used.
     */
    public static final String[] labels = AppContextHolder.getContext().getResources().getStringArray(R.array.menu_forma_pgto);

    /**
     * Each constant takes the label at its own index, so the order of the string array must match
     * the order of declaration here. toString returns that label; for example, VISA shows
     * labels[1].
     */
    public enum PaymentType {
        DINHEIRO(labels[0]),
        VISA(labels[1]),
        MASTER(labels[2]),
        VOUCHER(labels[3]),
        ETICKET(labels[4]),
        WAPPA(labels[5]),
        COOPACARD(labels[6]),
        AMEX(labels[7]),
        EVOUCHER(labels[8]),
        VOUCHER_AVULSO(labels[9]),
        CHEQUE(labels[10]),
        CARTAO_DEBITO(labels[11]),
        PAYPAL(labels[12]),
        ELO(labels[13]),
        DINHEIRO_30_OFF(labels[14]),
        DINHEIRO_15_OFF(labels[15]),
        DINHEIRO_50_OFF(labels[16]),
        DINHEIRO_40_OFF(labels[17]),
        VISA_MASTER_15_OFF(labels[18]),
        VISA_MASTER_30_OFF(labels[19]),
        AMEX_15_OFF(labels[20]),
        AMEX_30_OFF(labels[21]),
        ELO_15_OFF(labels[22]),
        ELO_30_OFF(labels[23]),
        VISA_MASTER(labels[24]),
        DINHEIRO_20_OFF(labels[25]),
        VISA_20_OFF(labels[26]),
        MASTER_20_OFF(labels[27]),
        BANESE(labels[28]),
        BANESE_30_OFF(labels[29]),
        DINHEIRO_10_OFF(labels[30]),
        VISA_MASTER_10_OFF(labels[31]),
        VISA_MASTER_20_OFF(labels[32]),
        ELO_10_OFF(labels[33]),
        ELO_20_OFF(labels[34]),
        AMEX_10_OFF(labels[35]),
        AMEX_20_OFF(labels[36]),
        VISA_MASTER_DEBITO(labels[37]),
        VISA_MASTER_DEBITO_30_OFF(labels[38]),
        ELO_DEBITO(labels[39]),
        ELO_DEBITO_30_OFF(labels[40]),
        VISA_MASTER_DEBITO_10_OFF(labels[41]),
        VISA_MASTER_DEBITO_20_OFF(labels[42]),
        ELO_DEBITO_10_OFF(labels[43]),
        ELO_DEBITO_20_OFF(labels[44]);

        private final String label;

        PaymentType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private int sortOrder;
    private int fee;
    private int discount;
    private int installments;
    public PaymentType type;

    public PaymentMethod() {
    }

    public PaymentMethod(int sortOrder, int installments, PaymentType type, int discount, int fee) {
        this.sortOrder = sortOrder;
        this.installments = installments;
        this.type = type;
        this.setDiscount(discount);
        this.setFee(fee);
    }

    public int getInstallments() {
        return installments;
    }

    public int compareByLabel(PaymentMethod other) {
        // Compares the label text. String.valueOf gives "null" when the other method has no type,
        // while a null type on this side throws.
        return this.type.toString().compareTo(String.valueOf(other.type));
    }

    public int compareBySortOrder(PaymentMethod a, PaymentMethod b) {
        // The sign of the subtraction decides the order: sortOrder 3 against 5 yields -2, so a
        // sorts first.
        return a.sortOrder - b.sortOrder;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getDiscount() {
        return this.discount;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public int getFee() {
        return this.fee;
    }

    /**
     * Ignores this instance's own fields, so any PaymentMethod can serve as the comparator for a
     * list of them.
     */
    @Override
    public int compare(Object lhs, Object rhs) {
        return this.compareBySortOrder((PaymentMethod) lhs, (PaymentMethod) rhs);
    }

    @Override
    public int compareTo(Object other) {
        return this.compareByLabel((PaymentMethod) other);
    }

    public PaymentType getType() {
        return type;
    }
}
