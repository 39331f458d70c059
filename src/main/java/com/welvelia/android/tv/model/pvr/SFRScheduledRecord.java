/*
 * Extends SFRRecord with a recordStatus saying whether the scheduled recording has started.
 * Parcelling chains to the parent first and then appends the status as a name string. The Parcel
 * constructor reads in that same order.
 */
package com.welvelia.android.tv.model.pvr;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SFRScheduledRecord extends SFRRecord implements Parcelable, Serializable {

    private  static final long serialVersionUID = 4203128587000614870L;


    public enum RecordStatus {
        NOT_STARTED,
        IN_PROGRESS;
    }

    public RecordStatus recordStatus;

    protected SFRScheduledRecord(final Parcel source) {
        // The parent must consume its own fields first, because the status string follows them in
        // the parcel.
        super(source);

        String status = source.readString();

        // A null string maps to null, but a non-null name with no matching constant makes valueOf
        // throw IllegalArgumentException here.
        this.recordStatus = status != null ? RecordStatus.valueOf(status) : null;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        // Null is written as a null string so the reader can tell the status was absent.
        dest.writeString(recordStatus != null ? recordStatus.name() : null);
    }

    public static final Creator<SFRScheduledRecord> CREATOR = new Creator<SFRScheduledRecord>() {
        @Override
        public SFRScheduledRecord createFromParcel(final Parcel source) {
            return fromParcel(source);
        }

        @Override
        public SFRScheduledRecord[] newArray(final int size) {
            return arrayOf(size);
        }

        public SFRScheduledRecord fromParcel(final Parcel source) {
            return new SFRScheduledRecord(source);
        }

        public SFRScheduledRecord[] arrayOf(final int size) {
            return new SFRScheduledRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
