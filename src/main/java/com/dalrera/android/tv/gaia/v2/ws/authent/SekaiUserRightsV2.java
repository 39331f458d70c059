/*
 * Carries the same four Gson-mapped rights fields as a separate Parcelable type, with null-safe
 * equality and hashing over all of them. Parcel writing and reading share one fixed order: string,
 * Boolean, Boolean, string. Changing one side without the other shifts every later field.
 */
package com.dalrera.android.tv.gaia.v2.ws.authent;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SekaiUserRightsV2 implements Parcelable {

    @SerializedName("rmcsport")
    private String rmcSport;

    @SerializedName("startover")
    private Boolean startOver;

    @SerializedName("npvr")
    private Boolean npvr;

    @SerializedName("status")
    private String status;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Reached only after the exact class check, so this cast cannot fail and a subclass
        // instance is never equal.
        SekaiUserRightsV2 userRights = (SekaiUserRightsV2) o;

        if (rmcSport != null ? !rmcSport.equals(userRights.rmcSport) : userRights.rmcSport != null)
            return false;
        if (startOver != null ? !startOver.equals(userRights.startOver) : userRights.startOver != null)
            return false;
        if (npvr != null ? !npvr.equals(userRights.npvr) : userRights.npvr != null) return false;
        return status != null ? status.equals(userRights.status) : userRights.status == null;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier hash with 0 for each null field, consistent with equals.
        int result = rmcSport != null ? rmcSport.hashCode() : 0;
        result = 31 * result + (startOver != null ? startOver.hashCode() : 0);
        result = 31 * result + (npvr != null ? npvr.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Gives the default Object text, so logs show no field values.
        return super.toString();
    }

    // Start of parcel
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.rmcSport);
        // Booleans go through writeValue, which records a type tag, so a null survives and reads
        // back as null in the Parcel constructor.
        out.writeValue(this.startOver);
        out.writeValue(this.npvr);
        out.writeString(this.status);
    }

    public static final Parcelable.Creator<SekaiUserRightsV2> CREATOR = new Parcelable.Creator() {
        public SekaiUserRightsV2 parseParcel(Parcel source) {
            return new SekaiUserRightsV2(source);
        }

        public SekaiUserRightsV2[] newTypedArray(int size) {
            return new SekaiUserRightsV2[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newTypedArray(size);
        }
    };

    /**
     * Left empty; in the shown code, fields are set only by Gson or by the Parcel constructor.
     */
    public SekaiUserRightsV2() {
        // no code
    }

    protected SekaiUserRightsV2(Parcel in) {
        this.rmcSport = in.readString();
        this.startOver = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.npvr = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.status = in.readString();
    }
}
