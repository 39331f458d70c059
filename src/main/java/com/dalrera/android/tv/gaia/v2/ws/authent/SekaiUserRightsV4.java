/*
 * Models a richer rights payload for both Gson mapping and Parcel transport. Here rmcsport is a
 * nested object rather than a string, and a geolocation string is added. Equality and hash cover
 * all five fields, and the nested object is compared through its own equals and hashCode. The
 * Parcel write and read sides must agree on order: nested Parcelable, two Booleans, then status
 * and geolocation.
 */
package com.dalrera.android.tv.gaia.v2.ws.authent;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SekaiUserRightsV4 implements Parcelable {

    @SerializedName("rmcsport")
    private SekaiUserRightsV4RMCSport rmcSport;

    @SerializedName("startover")
    private Boolean startOver;

    @SerializedName("npvr")
    private Boolean npvr;

    @SerializedName("status")
    private String status;

    @SerializedName("geolocation")
    private String geolocation;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SekaiUserRightsV4 userRights = (SekaiUserRightsV4) o;

        // Delegates to SekaiUserRightsV4RMCSport.equals, which compares its url, offer and status.
        if (rmcSport != null ? !rmcSport.equals(userRights.rmcSport) : userRights.rmcSport != null)
            return false;
        if (startOver != null ? !startOver.equals(userRights.startOver) : userRights.startOver != null)
            return false;
        if (npvr != null ? !npvr.equals(userRights.npvr) : userRights.npvr != null) return false;
        if (status != null ? !status.equals(userRights.status) : userRights.status != null)
            return false;
        return geolocation != null ? geolocation.equals(userRights.geolocation) : userRights.geolocation == null;
    }

    @Override
    public int hashCode() {
        int result = rmcSport != null ? rmcSport.hashCode() : 0;
        result = 31 * result + (startOver != null ? startOver.hashCode() : 0);
        result = 31 * result + (npvr != null ? npvr.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (geolocation != null ? geolocation.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Default Object text, with no field values.
        return super.toString();
    }

    // Start of parcel
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The nested object is written with its class name and receives the same flags. A null
        // rmcSport is written as null and read back as null.
        out.writeParcelable(this.rmcSport, flags);
        out.writeValue(this.startOver);
        out.writeValue(this.npvr);
        out.writeString(this.status);
        out.writeString(this.geolocation);
    }

    public static final Parcelable.Creator<SekaiUserRightsV4> CREATOR = new Parcelable.Creator() {
        public SekaiUserRightsV4 parseParcel(Parcel source) {
            return new SekaiUserRightsV4(source);
        }

        public SekaiUserRightsV4[] newTypedArray(int size) {
            return new SekaiUserRightsV4[size];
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
     * No-argument form for Gson and plain creation; fields stay null until filled.
     */
    public SekaiUserRightsV4() {
        // no code
    }

    protected SekaiUserRightsV4(Parcel in) {
        // Its class loader is needed so readParcelable can find the CREATOR of the nested type.
        this.rmcSport = in.readParcelable(SekaiUserRightsV4RMCSport.class.getClassLoader());
        this.startOver = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.npvr = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.status = in.readString();
        // Read last to match its position in writeToParcel.
        this.geolocation = in.readString();
    }
}
