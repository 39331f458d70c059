/*
 * Models one EPG program on top of the SFRContent fields, adding start and end times, channel
 * data, flags and a detail level. Instances come from ProgramBuilder, which writes straight into a
 * single program object, or are rebuilt from an Android Parcel whose read order mirrors
 * writeToParcel. Nested helpers sort programs by start date and compute viewing progress against
 * the system clock. UNAVAILABLE is the shared placeholder that EpgChannelPrograms hands back when
 * an index finds nothing.
 */
package com.welvelia.android.tv.model.epg;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.esg.SFRChannel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SFREpgProgram extends SFRContent implements Parcelable {

    /**
     * Shared placeholder with id "-2" and a fixed French title; because toBuilder edits the object
     * it wraps, building from this constant changes it for every user.
     */
    public static final SFREpgProgram UNAVAILABLE = newBuilder().withId(-2).withTitle("Informations programme non disponible").build();

    // Indique un niveau de détail pour ce programme
    public static enum DetailLevel {
        LIGHT,
        FULL
    }

    /**
     * Defaults to FULL; isFullDetail and writeToParcel both dereference this value, so setting it
     * to null makes them throw.
     */
    protected DetailLevel detailLevel = DetailLevel.FULL;

    public static class ExtraKeys {
        public static String PLURIMEDIA_ID = "plurimedia-id";
        public static String UNIQUE_ID = "unique-id";
        public static String OCCULTATION = "occultation";
    }

    // Identifiant epg
    protected int epgId;

    // Date de début en ms
    protected long startDateMs;

    // Date de fin en ms
    protected long endDateMs;

    // Numéro de la chaine
    protected int channelNumber;

    // Ordre de tri
    protected int sortOrder;

    protected int displayIndex;

    protected boolean restartActive;

    protected boolean recordable;

    protected int seasonNumber;

    protected int episodeNumber;

    public static class NextBroadcastKeys {
        public static String NEXT_BROADCAST_ID = "next-broadcast-id";
    }

    private SFREpgProgram() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one side must be
     * matched on the other. Only id, title, image URI, description, duration, the two dates,
     * detail level and extras are read, so epgId, channel number, the flags, season and episode
     * keep their defaults.
     */
    public SFREpgProgram(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        final String url = in.readString();
        // A null URI leaves imageInfo unset; otherwise only the URI is restored, into a new
        // SFRImageInfo.
        if (url != null) {
            this.imageInfo = SFRImageInfo.builder().setUri(url).build();
        }
        this.description = in.readString();
        this.durationInSeconds = in.readInt();
        this.startDateMs = in.readLong();
        this.endDateMs = in.readLong();
        // Enum.valueOf throws on any name other than LIGHT or FULL.
        this.detailLevel = DetailLevel.valueOf(in.readString());
        // The count comes first, then that many key and value strings in turn.
        final int extraSize = in.readInt();
        for (int extraIndex = 0; extraIndex < extraSize; extraIndex++) {
            final String key = in.readString();
            final String value = in.readString();
            extras.put(key, value);
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(getClass().getSimpleName()).append("={");
        sb.append(super.toString()).append(", ");
        // epgId is printed only when positive, so the default 0 is left out.
        if (this.epgId > 0) {
            sb.append("epgId=").append(this.epgId).append(", ");
        }
        sb.append("restartActive=").append(restartActive).append(", ");
        sb.append("startDate=").append(startDateMs).append(", ");
        if (this.imageInfo != null) {
            sb.append("imageInfo=").append(this.imageInfo.getUri()).append(", ");
        }
        if (this.thumbnailInfo != null) {
            sb.append("providerImageInfo=").append(this.thumbnailInfo.getUri()).append(", ");
        }
        if (this.detailLevel != null) {
            // The detail level is printed under the label programType.
            sb.append("programType=").append(this.detailLevel.name()).append(", ");
        }
        sb.append("extras={");
        if (this.extras != null) {
            for (String key : this.extras.keySet()) {
                sb.append(key).append("=").append(this.extras.get(key)).append(", ");
            }
        } else {
            sb.append("null");
        }
        sb.append("}");
        sb.append("}");
        return sb.toString();
    }


    // GETTERS

    public int getEpgId() {
        return epgId;
    }

    public long getStartDateMs() {
        return startDateMs;
    }

    public long getEndDateMs() {
        return endDateMs;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getDisplayIndex() {
        return displayIndex;
    }

    public boolean isRestartActive() {
        return restartActive;
    }

    public boolean isRecordable() { return recordable; }

    /**
     * Only FULL yields true; a null detailLevel throws NullPointerException from the switch.
     */
    public boolean isFullDetail() {
        switch (detailLevel) {
            case FULL:
                return true;
        }
        return false;
    }

    public static ProgramBuilder newBuilder() {
        return new ProgramBuilder();
    }

    /**
     * Wraps this same instance rather than a copy, so each builder setter changes the program it
     * was called on.
     */
    public ProgramBuilder toBuilder() {
        return new ProgramBuilder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.imageInfo != null ? this.imageInfo.getUri() : null);
        dest.writeString(this.description);
        dest.writeInt(this.durationInSeconds);
        dest.writeLong(this.startDateMs);
        dest.writeLong(this.endDateMs);
        // detailLevel must be non-null here, and the write order below must match the Parcel
        // constructor.
        dest.writeString(this.detailLevel.name());
        dest.writeInt(this.extras.size());
        for (Map.Entry<String, String> entry : this.extras.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<SFREpgProgram> CREATOR = new Parcelable.Creator<SFREpgProgram>() {
        public SFREpgProgram createFromParcel(Parcel in) {
            return new SFREpgProgram(in);
        }

        public SFREpgProgram[] newArray(int size) {
            return new SFREpgProgram[size];
        }
    };

    /**
     * Comparators
     */

    public static enum SortOrder {
        DATE_ASCENDING,
        DATE_DESCENDING;
    }

    /**
     * Every configured order compares the same start date, so the first order decides and later
     * ones only ever see ties; with no orders at all, every pair compares equal.
     */
    private static class DateComparator implements Comparator<SFREpgProgram> {

        private SortOrder[] orders;

        private DateComparator(final SFREpgProgram.SortOrder[] pOrders) {
            this.orders = pOrders;
        }

        @Override
        public int compare(final SFREpgProgram pLeftOp, final SFREpgProgram pRightOp) {
            return compareByDate(pLeftOp, pRightOp);
        }

        public int compareByDate(final SFREpgProgram a, final SFREpgProgram b) {
            int result = 0;
            for (SortOrder order : orders) {
                switch (order) {
                    case DATE_ASCENDING:
                        // Example: starts of 1000 and 2000 give -1 here, placing a first;
                        // DATE_DESCENDING swaps the operands below and gives 1.
                        result = new Date(a.getStartDateMs()).compareTo(new Date(b.getStartDateMs()));
                        if (result != 0) return result;
                        break;
                    case DATE_DESCENDING:
                        result = new Date(b.getStartDateMs()).compareTo(new Date(a.getStartDateMs()));
                        if (result != 0) return result;
                        break;
                }
            }
            return 0;
        }

    }

    /**
     * Called with no arguments it returns a comparator that treats all programs as equal; an
     * explicit null array throws on the first compare.
     */
    public static Comparator<SFREpgProgram> comparator(SFREpgProgram.SortOrder... pOrders) {
        return new DateComparator(pOrders);
    }

    /**
     * Model building tools
     */

    public static enum IdType {
        PROGRAM_ID,
        PROGRAM_UID,
        PROGRAM_PLURIMEDIA_ID
    }

    /**
     * Writes straight into one SFREpgProgram and returns that object from build; several setters
     * store into inherited fields whose names differ from the method names, as noted at each one.
     */
    public static class ProgramBuilder {

        private SFREpgProgram program;

        protected ProgramBuilder() {
            this.program = new SFREpgProgram();
        }

        protected ProgramBuilder(final SFREpgProgram pProgram) {
            this.program = pProgram;
        }

        public SFREpgProgram build() {
            return program;
        }

        /**
         * Any non-null id other than "0" (compared ignoring case) passes, so UNAVAILABLE's "-2"
         * counts as valid.
         */
        public boolean hasValidId() {
            return program.id != null && !program.id.equalsIgnoreCase("0");
        }

        /**
         * The int is stored as its decimal string, so withId(0) gives an id that hasValidId
         * rejects.
         */
        public ProgramBuilder withId(int id) {
            this.program.id = String.valueOf(id);
            return this;
        }

        public ProgramBuilder withEpgId(int id) {
            program.epgId = id;
            return this;
        }

        public ProgramBuilder withTitle(String title) {
            this.program.title = title;
            return this;
        }

        public ProgramBuilder withDescription(final String pDescription) {
            this.program.description = pDescription;
            return this;
        }

        public ProgramBuilder withImageInfo(final SFRImageInfo imageInfo) {
            this.program.imageInfo = imageInfo;
            return this;
        }

        public ProgramBuilder withProviderImageInfo(final SFRImageInfo providerImageInfo) {
            this.program.thumbnailInfo = providerImageInfo;
            return this;
        }

        public ProgramBuilder withVideoQuality(final SFRCommonType.VIDEO_QUALITY quality) {
            program.videoQuality = quality;
            return this;
        }

        /**
         * Stores the value in durationInSeconds, which the parcel carries; a null Integer throws
         * on unboxing.
         */
        public ProgramBuilder withRank(final Integer rank) {
            this.program.durationInSeconds = rank;
            return this;
        }

        /**
         * Stores the value in the inherited year field.
         */
        public ProgramBuilder withPriority(final int pPriority) {
            this.program.year = pPriority;
            return this;
        }

        /**
         * Stores the age rating in the csa field.
         */
        public ProgramBuilder withType(final SFRCommonType.AgeRating pType) {
            this.program.csa = pType;
            return this;
        }

        /**
         * Stores the value in the rating field.
         */
        public ProgramBuilder withIndex(int pIndex) {
            program.rating = pIndex;
            return this;
        }

        public ProgramBuilder withStartDate(long startDate) {
            this.program.startDateMs = startDate;
            return this;
        }

        public ProgramBuilder withEndDate(long endDate) {
            this.program.endDateMs = endDate;
            return this;
        }

        public ProgramBuilder withChannelNumber(int channelNumber) {
            this.program.channelNumber = channelNumber;
            return this;
        }

        public ProgramBuilder withSortOrder(final int pSortOrder) {
            this.program.sortOrder = pSortOrder;
            return this;
        }

        public ProgramBuilder withDisplayIndex(final int pDisplayIndex) {
            this.program.displayIndex = pDisplayIndex;
            return this;
        }

        /**
         * Stores the text in genre, not in subtitle.
         */
        public ProgramBuilder withSubtitle(final String pSubtitle) {
            this.program.genre = pSubtitle;
            return this;
        }

        /**
         * Stores the text in review.
         */
        public ProgramBuilder withSummary(final String pSummary) {
            this.program.review = pSummary;
            return this;
        }

        /**
         * Appends to people, creating the list on first use; after withCategories it appends to
         * the caller's list.
         */
        public ProgramBuilder addCategory(final ServiceInfo2 pServiceInfo2) {
            if (program.people == null) {
                program.people = new ArrayList<>();
            }
            program.people.add(pServiceInfo2);
            return this;
        }

        public ProgramBuilder withCategories(final List<ServiceInfo2> pServiceInfo2List) {
            this.program.people = pServiceInfo2List;
            return this;
        }

        /**
         * Stores the URL in the subtitle field.
         */
        public ProgramBuilder withUrl(final String pUrl) {
            this.program.subtitle = pUrl;
            return this;
        }

        /**
         * Stores the value in audioVersion.
         */
        public ProgramBuilder withStatus(final SFRCommonType.AudioVersion pStatus) {
            this.program.audioVersion = pStatus;
            return this;
        }

        public ProgramBuilder withRestartActive(final boolean pRestartActive) {
            this.program.restartActive = pRestartActive;
            return this;
        }

        public ProgramBuilder withRecordable(final boolean pRecordable) {
            this.program.recordable = pRecordable;
            return this;
        }

        public ProgramBuilder withDetailLevel(final SFREpgProgram.DetailLevel pDetailLevel) {
            this.program.detailLevel = pDetailLevel;
            return this;
        }

        public ProgramBuilder setSeasonNumber(final int pSeasonNumber) {
            this.program.seasonNumber = pSeasonNumber;
            return this;
        }

        public ProgramBuilder setEpisodeNumber(final int pEpisodeNumber) {
            this.program.episodeNumber = pEpisodeNumber;
            return this;
        }

        /**
         * A repeated key replaces the earlier value, since extras is a Map and this is a plain
         * put.
         */
        public ProgramBuilder addExtra(final String pKey, final String pValue) {
            program.extras.put(pKey, pValue);
            return this;
        }
    }

    /**
     * Static helpers that relate a program to the channel service and to the current wall-clock
     * time.
     */
    public static class ProgramProgress {

        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SFREpgProgram.class);

        /**
         * Check if a current program is watchable
         */
        public static boolean isWatchable(final ChannelService2 pChannelService, final SFRChannel pChannel, final SFREpgProgram pSFREpgProgram) {

            if (pSFREpgProgram != null) {
                pSFREpgProgram.isRestartActive();
            }

            // The answer is whatever the channel service reports for pChannel, so a null
            // pSFREpgProgram is accepted.
            return pChannelService.isChannelPlayable(pChannel);

        }

        /**
         * Get a float value that indicate a progress between 0 (0%) to 1 (100%) of the program.
         *
         * @return the value of the progress related to the current time.
         */
        public static float getProgress(final SFREpgProgram pEpgProgram) {
            // pEpgProgram must be non-null; the result changes with the system clock on each call.
            return computeProgress(pEpgProgram.getStartDateMs(), pEpgProgram.getEndDateMs());
        }

        /**
         * Compute progression between 0 and 1 from start date to end date
         *
         * @param startDateMs a date in ms.
         * @param endDateMs   a date in ms, 0 is returned when not after start date
         * @return the value of the progress related to the current time.
         */
        private static float computeProgress(long startDateMs, long endDateMs) {
            float progress = 0;
            long currentDateMs = System.currentTimeMillis();

            // A zero or negative span, such as dates of 0 and 0, skips the division and returns 0.
            long progressTotal = endDateMs - startDateMs;

            if (progressTotal > 0) {
                // Example: start 1000, end 5000 and now 2000 give 1000 / 4000 = 0.25; now 6000
                // gives 1.25, clamped to 1, and now 500 gives a negative value, clamped to 0.
                float mProgressValue = (float) (currentDateMs - startDateMs) / (float) progressTotal;
                if (mProgressValue > 1f) {
                    progress = 1;
                } else if (mProgressValue < 0f) {
                    progress = 0;
                } else {
                    progress = mProgressValue;
                }
            }
            return progress;
        }

    }

}
