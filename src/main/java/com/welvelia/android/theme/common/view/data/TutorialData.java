/*
 * Parcelable holder for one text placed in either a primary or a secondary slot. The constructor's
 * type argument picks the slot, and parceling writes and reads secondary before primary, so both
 * sides must change together.
 */
package com.welvelia.android.theme.common.view.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialData implements Parcelable {

    private static final Logger LOG = LoggerFactory.getLogger(TutorialData.class);

    private String primaryText;
    private String secondaryText;

    /**
     * Type 0 fills primaryText and type 1 fills secondaryText, leaving the other field null; any
     * other type leaves both fields null.
     */
    public TutorialData(String text, int type) {
        switch (type) {
            case 0:
                this.primaryText = text;
                break;
            case 1:
                this.secondaryText = text;
                break;
        }
    }

    public String getPrimaryText() {
        return this.primaryText;
    }

    public String getSecondaryText() {
        return this.secondaryText;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Secondary is written first, and the Parcel constructor reads in this same order; null
        // texts come back as null.
        out.writeString(this.secondaryText);
        out.writeString(this.primaryText);
    }

    /**
     * Unparcels via the package-private Parcel constructor; newArray gives an array of the
     * requested size with every slot null.
     */
    public static final Creator<TutorialData> CREATOR = new Creator<TutorialData>() {
        @Override
        public TutorialData createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public TutorialData[] newArray(int size) {
            return newTutorialDataArray(size);
        }

        public TutorialData readFromParcel(Parcel in) {
            return new TutorialData(in);
        }

        public TutorialData[] newTutorialDataArray(int size) {
            return new TutorialData[size];
        }
    };

    TutorialData(Parcel in) {
        secondaryText = in.readString();
        primaryText = in.readString();
    }
}
