/*
 * Running totals of a difference detail: the business side's and the ledger's debit and credit
 * amounts, plus the debit and credit amounts that agree. Partial summaries are merged with add,
 * and it is Serializable so it can be carried as a whole.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 差异明细的合计：业务与总账的借方、贷方合计，以及已核对一致的金额
 */
public class ReconDiffSummeryModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All six amounts start at zero, and each setter turns null into zero, so the getters never
     * return null.
     */
    private BigDecimal bizDebitTotalAmount = BigDecimal.ZERO;
    private BigDecimal glDebitTotalAmount = BigDecimal.ZERO;
    private BigDecimal debitEqualAmount = BigDecimal.ZERO;
    private BigDecimal bizCreditTotalAmount = BigDecimal.ZERO;
    private BigDecimal glCreditTotalAmount = BigDecimal.ZERO;
    private BigDecimal creditEqualAmount = BigDecimal.ZERO;

    /** Adds every amount of the other summary. */
    public void add(ReconDiffSummeryModel other) {
        // A null summary adds nothing.
        if (other == null) {
            return;
        }
        // Each amount is added field by field, with any null on the other side counted as zero.
        // Example: a debit total of 100 plus another of 40 gives 140, and other's null gl debit
        // leaves this gl debit unchanged.
        bizDebitTotalAmount = bizDebitTotalAmount.add(nz(other.bizDebitTotalAmount));
        glDebitTotalAmount = glDebitTotalAmount.add(nz(other.glDebitTotalAmount));
        debitEqualAmount = debitEqualAmount.add(nz(other.debitEqualAmount));
        bizCreditTotalAmount = bizCreditTotalAmount.add(nz(other.bizCreditTotalAmount));
        glCreditTotalAmount = glCreditTotalAmount.add(nz(other.glCreditTotalAmount));
        creditEqualAmount = creditEqualAmount.add(nz(other.creditEqualAmount));
    }

    private static BigDecimal nz(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    public BigDecimal getBizDebitTotalAmount() {
        return bizDebitTotalAmount;
    }

    public void setBizDebitTotalAmount(BigDecimal bizDebitTotalAmount) {
        // Null becomes zero, so a later add never sees a null total here.
        this.bizDebitTotalAmount = nz(bizDebitTotalAmount);
    }

    public BigDecimal getGlDebitTotalAmount() {
        return glDebitTotalAmount;
    }

    public void setGlDebitTotalAmount(BigDecimal glDebitTotalAmount) {
        this.glDebitTotalAmount = nz(glDebitTotalAmount);
    }

    /** The debit amount of the bills and vouchers that agree. */
    public BigDecimal getDebitEqualAmount() {
        return debitEqualAmount;
    }

    public void setDebitEqualAmount(BigDecimal debitEqualAmount) {
        this.debitEqualAmount = nz(debitEqualAmount);
    }

    public BigDecimal getBizCreditTotalAmount() {
        return bizCreditTotalAmount;
    }

    public void setBizCreditTotalAmount(BigDecimal bizCreditTotalAmount) {
        this.bizCreditTotalAmount = nz(bizCreditTotalAmount);
    }

    public BigDecimal getGlCreditTotalAmount() {
        return glCreditTotalAmount;
    }

    public void setGlCreditTotalAmount(BigDecimal glCreditTotalAmount) {
        this.glCreditTotalAmount = nz(glCreditTotalAmount);
    }

    /** The credit amount of the bills and vouchers that agree. */
    public BigDecimal getCreditEqualAmount() {
        return creditEqualAmount;
    }

    public void setCreditEqualAmount(BigDecimal creditEqualAmount) {
        this.creditEqualAmount = nz(creditEqualAmount);
    }
}
