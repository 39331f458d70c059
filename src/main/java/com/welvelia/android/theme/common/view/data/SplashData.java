/*
 * Parcelable holder for a title and a subtitle, either of which may be null, since Parcel writes
 * and reads null strings. writeToParcel and the Parcel constructor must keep the same order, title
 * then subtitle, or the two values swap when read back.
 */
package com.welvelia.android.theme.common.view.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashData implements Parcelable {

    private static final Logger LOG = LoggerFactory.getLogger(SplashData.class);

    protected final String title;
    protected final String subtitle;

    public SplashData(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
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
        out.writeString(this.title);
        out.writeString(this.subtitle);
    }

    /**
     * Unparcels through the package-private Parcel constructor; newArray returns an array of the
     * given size with every slot null.
     */
    public static final Creator<SplashData> CREATOR = new Creator<SplashData>() {
        @Override
        public SplashData createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public SplashData[] newArray(int size) {
            return newSplashDataArray(size);
        }

        public SplashData readFromParcel(Parcel in) {
            return new SplashData(in);
        }

        public SplashData[] newSplashDataArray(int size) {
            return new SplashData[size];
        }
    };

    SplashData(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
    }
}
