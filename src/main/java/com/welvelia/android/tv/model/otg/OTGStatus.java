/*
 * Enumerates download status conditions and sends them through a Parcel by constant name rather
 * than ordinal. writeToParcel stores name(), and CREATOR turns that string back into a constant.
 */
package com.welvelia.android.tv.model.otg;

import android.os.Parcel;
import android.os.Parcelable;

public enum OTGStatus implements Parcelable {
    NONE,
    MOBILE_NETWORK_BEARER_AND_MOBILE_NETWORK_DOWNLOAD_OFF,
    MAX_DOWNLOAD_REACH;

    public static final Creator<OTGStatus> CREATOR = new Creator<OTGStatus>() {
        @Override
        public OTGStatus createFromParcel(final Parcel in) {
            return fromParcel(in);
        }

        @Override
        public OTGStatus[] newArray(final int size) {
            return arrayOf(size);
        }

        // A null string or a name with no matching constant (valueOf throws) decodes to null, so a
        // renamed constant reads as null rather than aborting the parcel read.
        public OTGStatus fromParcel(final Parcel in) {
            OTGStatus status = null;
            final String name = in.readString();

            if (name != null) {
                try {
                    status = OTGStatus.valueOf(name);
                } catch (Exception e) {
                    // nothing to do, unexpected values
                } catch (Error e) {
                    // nothing to do, unexpected values
                }

            }

            return status;
        }

        public OTGStatus[] arrayOf(final int size) {
            return new OTGStatus[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name());
    }
}
