/*
 * Parcelable summary of one broadcast program: ids, name, picture link, start and end times,
 * channel, review text, flags, status and sort index. Parcel writing and reading handle the fields
 * in one fixed order. The Parcel constructor calls the overridable readFromParcel, so a subclass
 * override reads its own extra fields right after the parent's. The setters do no checking, except
 * the program name setter, which ignores null and collapses doubled quotes.
 */
package com.welvelia.android.tv.remote.ncbox.data.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgramInfo implements Parcelable {
    /**
     * Builds plain ProgramInfo objects only; a subclass such as ProgramDiffusion declares its own
     * CREATOR so that unparceling yields its type.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public ProgramInfo createFromParcel(Parcel source) {
            return new ProgramInfo(source);
        }

        @Override
        public ProgramInfo[] newArray(int size) {
            return new ProgramInfo[size];
        }
    };
    
    private boolean locked = false;

    
    private String emissionId;

    
    private String pictureLink;

    
    private String programName;
    
    private long startTime;

    
    private long endTime;

    
    private int channelId;

    
    private String channelName;
    
    private String review;

    
    private boolean selected;
    
    private int status;
    
    private int sortIndex;

    public ProgramInfo() {
        this.emissionId = "";
        this.pictureLink = "";
        this.programName = "";
        this.startTime = 0;
        this.endTime = 0;
        this.channelId = 0;
        this.channelName = "";
        this.review = "";
        this.selected = false;
        this.locked = false;
        // Empty strings and zeros are the defaults, except status, which starts at 1.
        this.status = 1;
        this.sortIndex = 0;
    }

    public ProgramInfo(Parcel in) {
        // This dispatches to the runtime class's readFromParcel, so for a ProgramDiffusion the
        // availability byte is read here too. This class's field initializers have already run, so
        // locked takes the parcel value.
        readFromParcel(in);
    }

    /**
     * @param channelName
     *            the channelName to set
     */
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * The live session sets the current channel's name here.
     */
    public String getChannelName() {
        return channelName;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return the emissionId
     */
    public String getEmissionId() {
        return emissionId;
    }

    /**
     * @param emissionId
     *            the emissionId to set
     */
    public void setEmissionId(String emissionId) {
        this.emissionId = emissionId;
    }

    /**
     * @param pictureLink
     *            the pictureLink to set
     */
    public void setPictureLink(String pictureLink) {
        this.pictureLink = pictureLink;
    }

    /**
     * @param programName
     *            the programName to set
     */
    public void setProgramName(String programName) {
        if (programName != null) {
			// Null leaves the current name unchanged. Otherwise each doubled single quote becomes
			// one, so "it''s" is stored as "it's".
			this.programName = programName.replace("''", "'");
        }
    }

    /**
     * @param startTime
     *            the startTime to set
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * @param endTime
     *            the endTime to set
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the channelId
     */
    public int getChannelId() {
        return channelId;
    }

    /**
     * @param channelId
     *            the channelId to set
     */
    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /**
     * @param review
     *            the review to set
     */
    public void setReview(String review) {
        this.review = review;
    }

    @Override
    public int describeContents() {
        // 0 tells the platform that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // The write order here must match readFromParcel exactly, because a parcel stores values
        // without names. Subclasses append their own values after the last int.
        dest.writeString(this.emissionId);
        dest.writeString(this.pictureLink);
        dest.writeString(this.programName);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(channelId);
        dest.writeString(channelName);
        dest.writeString(review);
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeByte((byte) (this.locked ? 1 : 0));
        dest.writeInt(status);
        dest.writeInt(sortIndex);
    }

    protected void readFromParcel(Parcel in) {
        // Reads in the same order that writeToParcel wrote. Status and sortIndex come last, and
        // any subclass data follows them.
        this.emissionId = in.readString();
        this.pictureLink = in.readString();
        this.programName = in.readString();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.channelId = in.readInt();
        this.channelName = in.readString();
        this.review = in.readString();
        this.selected = in.readByte() != 0;
        this.locked = in.readByte() != 0;
        this.status = in.readInt();
        this.sortIndex = in.readInt();

    }

}
