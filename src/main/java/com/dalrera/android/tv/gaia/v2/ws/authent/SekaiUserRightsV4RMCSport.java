/*
 * Holds the nested rmcsport block of the V4 rights as three Gson-mapped strings for url, offer and
 * status. It is Parcelable so it can travel inside SekaiUserRightsV4. Equality and hash treat two
 * nulls as equal and include every field.
 */
package com.dalrera.android.tv.gaia.v2.ws.authent;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SekaiUserRightsV4RMCSport implements Parcelable {

    @SerializedName("url")
    private String url;

    @SerializedName("offer")
    private String offer;

    @SerializedName("status")
    private String status;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SekaiUserRightsV4RMCSport rmcSport = (SekaiUserRightsV4RMCSport) o;

        // Each check returns false at the first field that differs, including when one side is
        // null and the other is set.
        if (url != null ? !url.equals(rmcSport.url) : rmcSport.url != null) return false;
        if (offer != null ? !offer.equals(rmcSport.offer) : rmcSport.offer != null) return false;
        return status != null ? status.equals(rmcSport.status) : rmcSport.status == null;
    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (offer != null ? offer.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Falls back to Object's text, so nested rights print without their values.
        return super.toString();
    }

    // Start of parcel
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order url, offer, status must match the Parcel constructor, which reads the three
        // strings back in turn.
        out.writeString(this.url);
        out.writeString(this.offer);
        out.writeString(this.status);
    }

    /**
     * parseParcel and newTypedArray give typed results, which the raw createFromParcel and
     * newArray overrides return as Object.
     */
    public static final Parcelable.Creator<SekaiUserRightsV4RMCSport> CREATOR = new Parcelable.Creator() {
        public SekaiUserRightsV4RMCSport parseParcel(Parcel source) {
            return new SekaiUserRightsV4RMCSport(source);
        }

        public SekaiUserRightsV4RMCSport[] newTypedArray(int size) {
            return new SekaiUserRightsV4RMCSport[size];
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

    public SekaiUserRightsV4RMCSport() {
        // no code
    }

    protected SekaiUserRightsV4RMCSport(Parcel in) {
        this.url = in.readString();
        this.offer = in.readString();
        this.status = in.readString();
    }
}
