/*
 * Pairs an OTT product with an optional voucher and carries both between Android components as one
 * Parcelable. Each half travels through Java serialization inside the parcel, and the parcel
 * constructor reads them back in the same order writeToParcel wrote them.
 */
package com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.model.ott;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OttOffer implements Parcelable, Serializable {

    private OttProduct product;

    private OttVoucher voucher;

    @Override
    public String toString() {
        // Null-safe summary: a missing product or voucher prints the text null in place of each of
        // its fields.
        return new StringBuilder()
                .append(getClass().getSimpleName()).append("={")
                .append("serviceId=").append(product != null ? product.getServiceId() : "null").append(", ")
                .append("productId=").append(product != null ? product.getProductId() : "null").append(", ")
                .append("productName=").append(product != null ? product.getProductName() : "null").append(", ")
                .append("promoCode=").append(voucher != null ? voucher.getVoucherCode() : "null").append(", ")
                .append("promoDescription=").append(voucher != null ? voucher.getDescription() : "null").append(", ")
                .append("}")
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The product is written first and the voucher second; the Parcel constructor must read in
        // this same order, and either slot may hold null.
        dest.writeSerializable(this.product);
        dest.writeSerializable(this.voucher);
    }

    public OttOffer() {
    }

    protected OttOffer(Parcel in) {
        this.product = (OttProduct) in.readSerializable();
        this.voucher = (OttVoucher) in.readSerializable();
    }

    public static final Creator<OttOffer> CREATOR = new Creator<OttOffer>() {
        @Override
        public OttOffer createFromParcel(Parcel source) {
            return new OttOffer(source);
        }

        @Override
        public OttOffer[] newArray(int size) {
            return new OttOffer[size];
        }
    };
}
