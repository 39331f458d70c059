package com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.helpers.basket;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Durees
 */
public class Duration implements Parcelable, Serializable {

    /**
     * Les différentes valeurs possibles pour le champs period des objet de type Duration
     *
     */
    public enum DurationPeriod {
        /**
         * The position of each constant is what goes into a parcel. Adding or moving constants
         * changes how parcelled values are read back.
         */
        FOREVER, YEARLY, MONTHLY, DAILY, UNKNOWN
    }

    /**
     * type de période de la durée.
     */
    private DurationPeriod period;

    /**
     * quantité de la période, associé à l'attribut period.
     */
    private int quantity;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 encodes a null period, and the parcel constructor maps it back to null.
        dest.writeInt(this.period == null ? -1 : this.period.ordinal());
        dest.writeInt(this.quantity);
    }

    /**
     * A new instance has a null period and a quantity of 0.
     */
    public Duration() {
    }

    protected Duration(Parcel in) {
        int tmpPeriod = in.readInt();
        this.period = tmpPeriod == -1 ? null : DurationPeriod.values()[tmpPeriod];
        this.quantity = in.readInt();
    }

    public static final Creator<Duration> CREATOR = new Creator<Duration>() {
        @Override
        public Duration createFromParcel(Parcel in) {
            return new Duration(in);
        }

        @Override
        public Duration[] newArray(int size) {
            return new Duration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
