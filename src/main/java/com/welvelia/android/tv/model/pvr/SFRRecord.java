package com.welvelia.android.tv.model.pvr;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A recording of a recorder, network or set-top box: its programme, channel, times and state.
 * The recorders' own record types extend it.
 */
public class SFRRecord implements Parcelable, Serializable {

    private static final long serialVersionUID = 4736915720163214350L;

    /**
     * Where a recording stands against the current time.
     */
    public enum RecordStatus {
        NOT_STARTED,
        IN_PROGRESS,
        COMPLETED
    }

    /** Recorder id of the record */
    public String id;

    public String title;

    /** Start and end, in milliseconds since the epoch */
    public long startTime;

    public long endTime;

    /** Technical id of the channel */
    public String channelId;

    public String channelName;

    public String channelLogoUrl;

    public RecordStatus status;

    /** False while the record cannot be deleted */
    public boolean deletable;

    public SFRRecord() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected SFRRecord(final Parcel source) {
        this.id = source.readString();
        this.title = source.readString();
        this.startTime = source.readLong();
        this.endTime = source.readLong();
        this.channelId = source.readString();
        this.channelName = source.readString();
        this.channelLogoUrl = source.readString();
        final String statusName = source.readString();
        this.status = (statusName != null) ? RecordStatus.valueOf(statusName) : null;
        this.deletable = source.readInt() != 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(channelId);
        dest.writeString(channelName);
        dest.writeString(channelLogoUrl);
        dest.writeString((status != null) ? status.name() : null);
        dest.writeInt(deletable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPvrId() {
        return id;
    }

    /** The key the record is tracked under */
    public String getContentKey() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    /** The image shown for the record: its channel's logo */
    public String getImageUrl() {
        return channelLogoUrl;
    }

    public RecordStatus getStatus() {
        return status;
    }
}
