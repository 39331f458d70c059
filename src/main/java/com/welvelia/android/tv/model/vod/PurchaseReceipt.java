/*
 * Carries the outcome of a rent or buy request as a serializable value that the nested Builder
 * fills in field by field. A caller gets a Builder from builder(), chains setters that write
 * straight into one receipt instance, and then calls build() to receive that same instance. Only
 * id, price, duration and transaction id can be read back through getters, while toString prints
 * every field for logging.
 */
package com.welvelia.android.tv.model.vod;

import java.io.Serializable;

/**
 * This class defines the state of a purchase operation.
 */
public class PurchaseReceipt implements Serializable {
    /**
     * Asset id that has been rented or bought
     */
    protected String id;
    /**
     * Asset title
     */
    protected String title;
    /**
     * Transaction status
     */
    protected String status;
    /**
     * Charged price if any
     */
    protected Float price;
    /**
     * Asset duration in minutes
     */
    protected int durationInMn;
    /**
     * Success transaction state
     */
    protected boolean success;
    /**
     * Coupon code if any was used
     */
    protected String coupon;
    /**
     * Boolean stating if a coupon has been effectively used or not
     */
    protected boolean couponUsed;
    /**
     * Transaction id
     */
    protected String transactionId;

    /**
     * Fixed at 1 so that serialized receipts stay readable across recompiles while the field set
     * stays compatible; a field change that breaks older streams calls for a new number.
     */
    static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        // Fields are appended in declaration order, and null references print as the text null. A
        // receipt with only id "A1" set gives "PurchaseReceipt={ id=A1 title=null ... price=null
        // durationInMn=0 isSuccess=false ...}". getSimpleName gives the subclass name when called
        // on a subclass.
        StringBuffer str = new StringBuffer();
        str.append(this.getClass().getSimpleName()).append("={");
        str.append(" id=").append(id);
        str.append(" title=").append(title);
        str.append(" status=").append(status);
        str.append(" price=").append(price);
        str.append(" durationInMn=").append(durationInMn);
        str.append(" isSuccess=").append(success);
        str.append(" coupon=").append(coupon);
        str.append(" isCouponUsed=").append(couponUsed);
        str.append(" transactionId=").append(transactionId);
        return str.append("}").toString();
    }

    public String getId() {
        return id;
    }

    /**
     * The price is boxed, so null means no price was set, which is not the same as 0.0.
     */
    public Float getPrice() {
        return price;
    }

    public int getDurationInMn() {
        return durationInMn;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private PurchaseReceipt receipt = new PurchaseReceipt();

        protected Builder() {
        }

        /**
         * Returns the builder's own instance, not a copy, so setters called after build() still
         * change the receipt already handed out.
         */
        public PurchaseReceipt build() {
            return receipt;
        }

        public Builder setId(String id) {
            receipt.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            receipt.title = title;
            return this;
        }

        public Builder setStatus(String status) {
            receipt.status = status;
            return this;
        }

        public Builder setPrice(Float price) {
            receipt.price = price;
            return this;
        }

        public Builder setDurationInMn(int durationInMn) {
            receipt.durationInMn = durationInMn;
            return this;
        }

        public Builder setSuccess(boolean success) {
            receipt.success = success;
            return this;
        }

        public Builder setCoupon(String coupon) {
            receipt.coupon = coupon;
            return this;
        }

        public Builder setCouponUsed(boolean couponUsed) {
            receipt.couponUsed = couponUsed;
            return this;
        }

        public Builder setTransactionId(String transactionId) {
            receipt.transactionId = transactionId;
            return this;
        }
    }
}
