/*
 * Holds the from and to bounds of a validity period as plain strings and moves them through a
 * Parcel or Java serialization without parsing them.
 */
package com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.model.ott;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OttValidity implements Parcelable, Serializable {

    private String from;

    private String to;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "={" +
                "from=" + from + ", " +
                "to=" + to + ", " +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // From is written before to; the Parcel constructor reads them in that order, so changing
        // the order on one side only would swap the two bounds.
        dest.writeString(this.from);
        dest.writeString(this.to);
    }

    public OttValidity() {
    }

    protected OttValidity(Parcel in) {
        this.from = in.readString();
        this.to = in.readString();
    }

    public static final Creator<OttValidity> CREATOR = new Creator<OttValidity>() {
        @Override
        public OttValidity createFromParcel(Parcel source) {
            return new OttValidity(source);
        }

        @Override
        public OttValidity[] newArray(int size) {
            return new OttValidity[size];
        }
    };
}
