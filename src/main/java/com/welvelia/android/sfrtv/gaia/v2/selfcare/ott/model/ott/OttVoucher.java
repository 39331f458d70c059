/*
 * Describes a voucher or promo code attached to an offer: its code and description, usage and
 * billing flags, an amount, three extra text fields, a validity window and a duration. Only the
 * code and description have getters; the rest is carried through a Parcel or Java serialization.
 * writeToParcel and the Parcel constructor share one field order that differs from the declaration
 * order, so both must change together.
 */
package com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.model.ott;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.helpers.basket.Duration;

import java.io.Serializable;

public class OttVoucher implements Parcelable, Serializable {

    private String voucherCode;

    private boolean used;

    private String description;

    /**
     * Boxed so that an absent amount stays null; writeValue and readValue keep that null across a
     * parcel.
     */
    private Double relativeAmount;

    private boolean voucher;

    private boolean validBillingStatus;

    private boolean autoUnsubscribe;

    private String firstExtraInfo;

    private String secondExtraInfo;

    private String thirdExtraInfo;

    private OttValidity validity;

    private Duration duration;

    public String getVoucherCode() {
        return voucherCode;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The summary leaves out the three extra info strings, the validity and the duration.
        return getClass().getSimpleName() + "={" +
                "voucherOrPromoCode=" + voucherCode + ", " +
                "used=" + used + ", " +
                "description=" + description + ", " +
                "relativeAmount=" + relativeAmount + ", " +
                "voucher=" + voucher + ", " +
                "validBillingStatus=" + validBillingStatus + ", " +
                "autoUnsubscribe=" + autoUnsubscribe + ", " +
                "}";
    }

    public OttVoucher() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.voucherCode);
        dest.writeString(this.description);
        // Nested parcelables are written with their class name, so readParcelable can rebuild them
        // with the given class loader, and a null validity or duration comes back as null.
        dest.writeParcelable(this.validity, flags);
        dest.writeParcelable(this.duration, flags);
        // Each boolean is stored as one byte, 1 for true and 0 for false, and is read back as true
        // for any nonzero byte.
        dest.writeByte(this.used ? (byte) 1 : (byte) 0);
        dest.writeValue(this.relativeAmount);
        dest.writeByte(this.voucher ? (byte) 1 : (byte) 0);
        dest.writeByte(this.validBillingStatus ? (byte) 1 : (byte) 0);
        dest.writeByte(this.autoUnsubscribe ? (byte) 1 : (byte) 0);
        dest.writeString(this.firstExtraInfo);
        dest.writeString(this.secondExtraInfo);
        dest.writeString(this.thirdExtraInfo);
    }

    protected OttVoucher(Parcel in) {
        this.voucherCode = in.readString();
        this.description = in.readString();
        this.validity = in.readParcelable(OttValidity.class.getClassLoader());
        this.duration = in.readParcelable(Duration.class.getClassLoader());
        this.used = in.readByte() != 0;
        this.relativeAmount = (Double) in.readValue(Double.class.getClassLoader());
        this.voucher = in.readByte() != 0;
        this.validBillingStatus = in.readByte() != 0;
        this.autoUnsubscribe = in.readByte() != 0;
        this.firstExtraInfo = in.readString();
        this.secondExtraInfo = in.readString();
        this.thirdExtraInfo = in.readString();
    }

    public static final Creator<OttVoucher> CREATOR = new Creator<OttVoucher>() {
        @Override
        public OttVoucher createFromParcel(Parcel source) {
            return new OttVoucher(source);
        }

        @Override
        public OttVoucher[] newArray(int size) {
            return new OttVoucher[size];
        }
    };
}
