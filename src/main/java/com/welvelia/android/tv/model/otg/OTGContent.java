/*
 * Models an offline-download content item: download identity, state, progress, bitrate,
 * dimensions, quality options, file size and status, on top of the fields inherited from
 * SFRContent. Instances are filled through the self-typed ContentBuilder, whose setters all write
 * into one shared OTGContent. The item crosses process boundaries through CREATOR and the Parcel
 * constructor, which must read fields in exactly the order writeToParcel writes them.
 * DOWNLOAD_STATE and OTGStatus travel inside that parcel as nested Parcelables encoded by constant
 * name, and extras follow as a counted list of string pairs.
 */
package com.welvelia.android.tv.model.otg;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OTGContent extends SFRContent implements Serializable {

    private static final long serialVersionUID = -6113718237822391551L;

    // download state available
    public enum DOWNLOAD_STATE implements Parcelable {
        NONE,
        STATE_PREPARED,
        STATE_WAITING,
        STATE_RUNNING,
        STATE_PAUSED,
        STATE_BLOCKED,
        STATE_COMPLETE;


        public static final Creator<DOWNLOAD_STATE> CREATOR = new Creator<DOWNLOAD_STATE>() {
            @Override
            public DOWNLOAD_STATE createFromParcel(final Parcel in) {
                return fromParcel(in);
            }

            @Override
            public DOWNLOAD_STATE[] newArray(final int size) {
                return arrayOf(size);
            }

            // Decodes by constant name, so "STATE_RUNNING" yields STATE_RUNNING, while a null
            // string or a name with no matching constant (valueOf throws) yields null instead of
            // failing the whole parcel read.
            public DOWNLOAD_STATE fromParcel(final Parcel in) {
                DOWNLOAD_STATE state = null;
                final String name = in.readString();

                if (name != null) {
                    try {
                        state = DOWNLOAD_STATE.valueOf(name);
                    } catch (Exception e) {
                        // nothing to do, unexpected values
                    } catch (Error e) {
                        // nothing to do, unexpected values
                    }
                }

                return state;
            }

            public DOWNLOAD_STATE[] arrayOf(final int size) {
                return new DOWNLOAD_STATE[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // The name is written rather than the ordinal, so reordering constants keeps old
            // parcels readable, but renaming one makes them decode to null through fromParcel.
            dest.writeString(name());
        }
    }

    protected String contentId = null;
    /**
     * Stays null until a builder sets it; writeToParcel passes null through and the Parcel
     * constructor reads it back as null.
     */
    protected DOWNLOAD_STATE downloadState = null;
    protected int progress = 0;
    protected int bitrate = 0;
    protected int width = 0;
    protected int height = 0;
    /**
     * Initialised eagerly because both addQualities and the Parcel constructor's readTypedList
     * write into this existing list rather than replacing it.
     */
    protected List<OTGQuality> qualities = new ArrayList<>();
    protected long fileSize = 0;
    protected OTGStatus status;

    protected String title2;
    protected String serviceUrl;
    protected int priority;
    protected int timeRemaining;

    public String getContentId() {
        return contentId;
    }

    public DOWNLOAD_STATE getDownloadState() {
        return downloadState;
    }

    public int getProgress() {
        return progress;
    }

    public List<OTGQuality> getQualities() {
        return qualities;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * The local URI lives in the title2 field, which only setLocalUri writes.
     */
    public String getLocalUri() {
        return title2;
    }

    public OTGStatus getStatus() {
        return status;
    }

    /**
     * Self-typed builder: T is the concrete subclass, so chained calls keep its type. Every setter
     * writes straight into the one shared content and returns self(), the builder.
     */
    public static abstract class ContentBuilder<T extends ContentBuilder<T>> {
        /**
         * Every setter mutates this same object in place, so values set earlier persist and a
         * later call to the same setter overwrites them.
         */
        protected OTGContent content;

        protected ContentBuilder(final OTGContent content) {
            this.content = content;
        }

        public T setContentId(final String contentId) {
            content.contentId = contentId;

            return self();
        }

        public T setLocalUri(final String title) {
            content.title2 = title;

            return self();
        }

        public T setDownloadState(final DOWNLOAD_STATE downloadState) {
            content.downloadState = downloadState;

            return self();
        }

        public T setProgress(final int progress) {
            content.progress = progress;

            return self();
        }

        public T setBitrate(final int bitrate) {
            content.bitrate = bitrate;

            return self();
        }

        public T setWidth(final int width) {
            content.width = width;

            return self();
        }

        public T setHeight(final int height) {
            content.height = height;

            return self();
        }

        /**
         * Appends rather than replaces: two calls with two items each leave four entries, and a
         * null list makes addAll throw NullPointerException.
         */
        public T addQualities(final List<OTGQuality> qualities) {
            content.qualities.addAll(qualities);

            return self();
        }

        public T setFileSize(final long fileSize) {
            content.fileSize = fileSize;

            return self();
        }

        public T setStatus(final OTGStatus status) {
            content.status = status;

            return self();
        }

        public T setServiceUrl(final String serviceUrl) {
            content.serviceUrl = serviceUrl;

            return self();
        }

        public T setPriority(final int priority) {
            content.priority = priority;

            return self();
        }

        public T setTimeRemaining(final int timeRemaining) {
            content.timeRemaining = timeRemaining;

            return self();
        }

        ///////////////////////////////////////////////
        // inherited from SFRContent                 //
        ///////////////////////////////////////////////
        public T setId(final String subtitle) {
            // This block writes SFRContent's protected fields directly; of them only id is carried
            // by writeToParcel, so the others are lost when the item is parcelled.
            content.id = subtitle;

            return self();
        }

        public T setTitle(final String thumbnailUrl) {
            content.title = thumbnailUrl;

            return self();
        }

        public T setDescription(final String imageUrl) {
            content.description = imageUrl;

            return self();
        }

        public T setImageInfo(final SFRImageInfo thumbnail) {
            content.imageInfo = thumbnail;

            return self();
        }

        public T setThumbnailInfo(final SFRImageInfo posterImage) {
            content.thumbnailInfo = posterImage;

            return self();
        }

        public T setVideoQuality(final SFRCommonType.VIDEO_QUALITY videoQuality) {
            content.videoQuality = videoQuality;

            return self();
        }

        public T setCsa(final SFRCommonType.AgeRating category) {
            content.csa = category;

            return self();
        }

        public T setRating(final Integer seasonNumber) {
            content.rating = seasonNumber;

            return self();
        }

        public T setDurationInSeconds(final Integer episodeNumber) {
            content.durationInSeconds = episodeNumber;

            return self();
        }

        public T setGenre(final String genre) {
            content.genre = genre;

            return self();
        }

        public T setPeople(final List<ServiceInfo2> cast) {
            content.people = cast;

            return self();
        }

        public T setYear(final Integer duration) {
            content.year = duration;

            return self();
        }

        public T setSubtitle(final String rating) {
            content.subtitle = rating;

            return self();
        }

        public T setAudioVersion(final SFRCommonType.AudioVersion audience) {
            content.audioVersion = audience;

            return self();
        }

        public T setTags(List<LabeledItem> tags) {
            content.tags = tags;
            return self();
        }

        /**
         * Subclasses implement this to return their own builder typed as T, which keeps
         * subclass-only setters reachable after any chained call.
         */
        public abstract T self();
    }

    public OTGContent() {
    }


    ///////////////////////////////////////////////////////////////////////////////
    // *** Parcelable part
    ///////////////////////////////////////////////////////////////////////////////
    public OTGContent(final Parcel source) {
        // Delegating to this() means the field initialisers have already run, so qualities is a
        // non-null list before readTypedList fills it.
        this();
        this.contentId = source.readString();
        // readParcelable first reads the class name written by writeParcelable, then calls
        // DOWNLOAD_STATE.CREATOR; the class loader is passed so that lookup can resolve the nested
        // enum.
        this.downloadState = source.readParcelable(DOWNLOAD_STATE.class.getClassLoader());
        this.progress = source.readInt();
        this.bitrate = source.readInt();
        this.width = source.readInt();
        this.height = source.readInt();
        // Reads the length prefix and entries produced by writeTypedList and adds each decoded
        // OTGQuality to the existing list.
        source.readTypedList(this.qualities, OTGQuality.CREATOR);
        this.fileSize = source.readLong();
        this.status = source.readParcelable(OTGStatus.class.getClassLoader());
        // SFRContent fields
        this.id = source.readString();

        // Extras arrive as a count followed by that many key and value strings, so a count of 2
        // consumes four strings.
        final int size = source.readInt();

        for (int i = 0; i < size; i++) {
            final String key = source.readString();
            final String value = source.readString();
            extras.put(key, value);
        }
    }

    public static final Parcelable.Creator<OTGContent> CREATOR = new Parcelable.Creator<OTGContent>() {
        @Override
        public OTGContent createFromParcel(final Parcel source) {
            return fromParcel(source);
        }

        @Override
        public OTGContent[] newArray(final int size) {
            return arrayOf(size);
        }

        public OTGContent fromParcel(final Parcel source) {
            return new OTGContent(source);
        }

        public OTGContent[] arrayOf(final int size) {
            return new OTGContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Any change here must be mirrored in the Parcel constructor; fields not written, such as
        // title, serviceUrl, priority, timeRemaining and title2, come back at their defaults after
        // unparcelling.
        dest.writeString(contentId);
        dest.writeParcelable(downloadState, flags);
        dest.writeInt(progress);
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeTypedList(qualities);
        dest.writeLong(fileSize);
        dest.writeParcelable(status, flags);
        // SFRContent fields
        dest.writeString(id);

        // The count is written first so the reader knows its loop bound: extras {a=1, b=2} become
        // 2, "a", "1", "b", "2".
        dest.writeInt(extras.size());

        for (Map.Entry<String, String> extra : extras.entrySet()) {
            dest.writeString(extra.getKey());
            dest.writeString(extra.getValue());
        }
    }
    // *** End of Parcelable part

    @Override
    public String toString() {
        return "";
    }
}
