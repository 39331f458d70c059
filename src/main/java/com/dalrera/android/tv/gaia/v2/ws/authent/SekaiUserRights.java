/*
 * Holds a set of user rights read from JSON through Gson's SerializedName keys and passed between
 * Android components as a Parcelable. Equality and hash cover all four fields with null-safe
 * checks. writeToParcel and the Parcel constructor must keep the same field order: string,
 * Boolean, Boolean, string.
 */
package com.dalrera.android.tv.gaia.v2.ws.authent;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SekaiUserRights implements Parcelable {

    @SerializedName("rmcsport")
    private String rmcSport;

    @SerializedName("startover")
    private Boolean startOver;

    @SerializedName("npvr")
    private Boolean npvr;

    @SerializedName("status")
    private String status;

    /**
     * Two instances are equal only when each field is equal or both are null, and only when their
     * runtime classes match, so a subclass never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SekaiUserRights userRights = (SekaiUserRights) o;

        if (rmcSport != null ? !rmcSport.equals(userRights.rmcSport) : userRights.rmcSport != null)
            return false;
        if (startOver != null ? !startOver.equals(userRights.startOver) : userRights.startOver != null)
            return false;
        if (npvr != null ? !npvr.equals(userRights.npvr) : userRights.npvr != null) return false;
        return status != null ? status.equals(userRights.status) : userRights.status == null;
    }

    @Override
    public int hashCode() {
        int result = rmcSport != null ? rmcSport.hashCode() : 0;
        result = 31 * result + (startOver != null ? startOver.hashCode() : 0);
        result = 31 * result + (npvr != null ? npvr.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Returns Object's default text, the class name and hash code, not the field values.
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
        // writeValue rather than a primitive boolean write keeps a null Boolean as null after the
        // round trip.
        out.writeValue(this.startOver);
        out.writeValue(this.npvr);
        out.writeString(this.status);
    }

    /**
     * Declared with the raw Creator type; the typed helpers do the work and the overrides return
     * their results as Object.
     */
    public static final Creator<SekaiUserRights> CREATOR = new Creator() {
        public SekaiUserRights parseParcel(Parcel source) {
            return new SekaiUserRights(source);
        }

        public SekaiUserRights[] newTypedArray(int size) {
            return new SekaiUserRights[size];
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

    public SekaiUserRights() {
        // no code
    }

    protected SekaiUserRights(Parcel in) {
        this.rmcSport = in.readString();
        this.startOver = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.npvr = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.status = in.readString();
    }
}
