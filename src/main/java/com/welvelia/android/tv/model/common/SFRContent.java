package com.welvelia.android.tv.model.common;

import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of a content, it could be a live channel, a vod or a record.
 */
public abstract class SFRContent implements Parcelable, Serializable {

    /**
     * The unique id.
     */
    protected String id;

    /**
     * The content title.
     */
    protected String title;

    /**
     * The content description.
     */
    protected String description;

    /**
     * The content image info.
     */
    protected SFRImageInfo imageInfo;

    /**
     * The content thumbnail info.
     */
    protected SFRImageInfo thumbnailInfo;

    /**
     * The content quality.
     */
    protected SFRCommonType.VIDEO_QUALITY videoQuality;

    /**
     * The AgeRating for CSA.
     */
    protected SFRCommonType.AgeRating csa;

    /**
     * The rating.
     */
    protected Integer rating;

    /**
     * The duration of the content.
     */
    protected Integer durationInSeconds;

    /**
     * The genre of the content.
     */
    protected String genre;

    /**
     * The review.
     */
    protected String review;

    /**
     * The list of people / cast.
     */
    protected List<ServiceInfo2> people;

    /**
     * The year of the content.
     */
    protected Integer year;

    /**
     * The subtitle or shortDescription field.
     */
    protected String subtitle;

    /**
     * The version of audio for this content.
     */
    protected SFRCommonType.AudioVersion audioVersion;

    /**
     * The tags of that content.
     */
    protected List<LabeledItem> tags;

    /**
     * Starts as an empty map. getExtra and toString still tolerate null.
     */
    protected Map<String, String> extras = new HashMap<String, String>();

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(SFRContent.class.getSimpleName()).append("={");

        buf.append("id=").append(this.id).append(", ");

        if (!TextUtils.isEmpty(this.title)) {
            buf.append("title=").append(this.title).append(", ");
        }

        if (!TextUtils.isEmpty(this.description)) {
            // Only the first 10 characters are printed, e.g. "Documentary film" prints as
            // "Documentar".
            buf.append(" description=").append(this.description.substring(0, Math.min(10, this.description.length())));
        }

        if (this.imageInfo != null) {
            buf.append("imageInfo.uri=").append(this.imageInfo.getUri()).append(", ");
        }

        if (this.videoQuality != null) {
            buf.append("videoQuality=").append(this.videoQuality).append(", ");
        }

        if (this.csa != null) {
            buf.append("csa=").append(this.csa).append(", ");
        }

        if (this.rating != null) {
            buf.append("rating=").append(this.rating).append(", ");
        }

        if (this.durationInSeconds != null) {
            buf.append("durationInS=").append(this.durationInSeconds).append(", ");
        }

        if (!TextUtils.isEmpty(this.genre)) {
            buf.append("genre=").append(this.genre).append(", ");
        }

        if (!TextUtils.isEmpty(this.review)) {
            buf.append("review=").append(this.review).append(", ");
        }

        // People, tags and extras are always printed, as null when absent, unlike the optional
        // fields above.
        buf.append("peoples={");
        if (this.people != null) {
            for (ServiceInfo2 oPeople : this.people) {
                buf.append(oPeople).append(", ");
            }
        } else {
            buf.append("null");
        }
        buf.append("}, ");

        if (this.year != null) {
            buf.append("year=").append(this.year).append(", ");
        }

        if (this.subtitle != null) {
            buf.append("subtitle=").append(this.subtitle).append(", ");
        }

        if (this.audioVersion != null) {
            buf.append("audioVersion=").append(this.audioVersion).append(", ");
        }

        buf.append("tags={");
        if (this.tags != null) {
            for (LabeledItem tag : this.tags) {
                buf.append(tag).append(", ");
            }
        } else {
            buf.append("null");
        }
        buf.append("}");


        buf.append("extras={");
        if (this.extras != null) {
            for (String key : this.extras.keySet()) {
                buf.append(key).append("=").append(this.extras.get(key)).append(", ");
            }
        } else {
            buf.append("null");
        }
        buf.append("}");

        buf.append("}");

        return buf.toString();
    }

    /**
     * Return the unique id.
     *
     * @return the unique id, null if none.
     */
    public String getId() {
        return id;
    }

    /**
     * Return the content title.
     *
     * @return the title, null if none.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Return the content description.
     *
     * @return the description, null if none.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Return the content image or poster info.
     *
     * @return the info, null if none.
     */
    public SFRImageInfo getImageInfo() {
        return imageInfo;
    }

    /**
     * Return the content thumbnail info.
     *
     * @return the info, null if none.
     */
    public SFRImageInfo getThumbnailInfo() {
        return thumbnailInfo;
    }

    /**
     * Return the content quality.
     *
     * @return the quality, null if none.
     */
    public SFRCommonType.VIDEO_QUALITY getVideoQuality() {
        return videoQuality;
    }

    /**
     * Return the age rating for CSA.
     *
     * @return the rating, null if none.
     */
    public SFRCommonType.AgeRating getCsa() {
        return csa;
    }

    /**
     * Return the rating.
     *
     * @return the rating, null if none.
     */
    public Integer getRating() {
        return rating;
    }

    /**
     * Return the duration of this content in seconds.
     *
     * @return the duration, null if none.
     */
    public Integer getDurationInSeconds() {
        return durationInSeconds;
    }

    /**
     * Return the duration of this content in minutes.
     *
     * @return the duration in minutes.
     */
    public Integer getDurationInMinutes() {
        // Integer division truncates, so 150 seconds give 2. durationInSeconds must be set,
        // because unboxing null throws NullPointerException.
        return durationInSeconds / 60;
    }

    /**
     * Return the genre.
     *
     * @return the genre, null if none.
     */
    public String getGenre() {
        return genre;
    }

    /**
     * Return the review.
     *
     * @return the review, null if none.
     */
    public String getReview() {
        return review;
    }

    /**
     * Return the list of people/casts.
     *
     * @return the list, null if none.
     */
    public List<ServiceInfo2> getPeople() {
        return people;
    }

    /**
     * Specify if this content has casts/people.
     *
     * @return true if this content has people else false.
     */
    public boolean hasPeople() {
        // False both when the list is null and when it is empty.
        return this.people != null && !this.people.isEmpty();
    }

    /**
     * Return the production year of this content.
     *
     * @return the year, null if none.
     */
    public Integer getYear() {
        return year;
    }

    /**
     * Return the subtitle of this content.
     *
     * @return the subtitle, null if none.
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Return the audio version of this content.
     *
     * @return the version, null if none.
     */
    public SFRCommonType.AudioVersion getAudioVersion() {
        return audioVersion;
    }

    /**
     * Return the list of tags specific to this content.
     *
     * @return the list, null if none.
     */
    public List<LabeledItem> getTags() {
        return tags;
    }

    /**
     * Specify if this content has list of tags.
     *
     * @return true if this content has tags else false.
     */
    public boolean hasTags() {
        // Same rule as hasPeople: null and empty lists both give false.
        return this.tags != null && !this.tags.isEmpty();
    }

    /**
     * @param iExtraId Id of the field to get
     * @return The extra field if it exists in the map, null otherwise
     */
    public String getExtra(String iExtraId) {
        // Returns null both for a missing key and for a key mapped to null.
        return (extras != null) ? extras.get(iExtraId) : null;
    }

    // Comparator

    /**
     * Enum to define how you want to sort contents lists
     */
    public enum SortOrder {
        TITLE_ASCENDING, TITLE_DESCENDING
    }

    /**
     * Factory method that constructs SFRContent Comparators
     *
     * @param sortOrders - Pass as many SortOrders you like, the Comparator will sort elements by the order the SortOrders appear
     * @return a comparator applying the given sort orders
     */
    public static Comparator<SFRContent> comparatorFor(SortOrder... sortOrders) {
        // Orders apply in sequence, and a later one is consulted only when all earlier ones tie.
        // With no orders, every pair compares as 0.
        return new ContentComparator(sortOrders);
    }

    private static class ContentComparator implements Comparator<SFRContent> {
        private SortOrder[] sortOrders;

        private ContentComparator(SortOrder[] sortOrders) {
            this.sortOrders = sortOrders;
        }

        private static int compareTitles(String a, String b) {
            if (a == null) {
                return (b == null) ? 0 : -1;
            }
            return (b == null) ? 1 : a.compareTo(b);
        }

        @Override
        public int compare(SFRContent lhs, SFRContent rhs) {
            for (SortOrder sortOrder : sortOrders) {
                int result = 0;
                switch (sortOrder) {
                    case TITLE_ASCENDING:
                        result = compareTitles(lhs.getTitle(), rhs.getTitle());
                        if (result != 0) {
                            return result;
                        }
                        break;
                    case TITLE_DESCENDING:
                        result = compareTitles(rhs.getTitle(), lhs.getTitle());
                        if (result != 0) {
                            return result;
                        }
                        break;
                    default:
                        break;
                }
            }
            return 0;
        }
    }


    /**
     * Provide specific write serialization.
     *
     * @param out The serialization stream.
     * @throws IOException Thrown on stream serialization error
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Default serialization writes every non-transient field, so each field's runtime type
        // must itself be Serializable.
        out.defaultWriteObject();
        //TODO Add others fields
    }

    /**
     * Provide specific read deserialization.
     *
     * @param in The serialization stream.
     * @throws ClassNotFoundException Thrown if classes are not defined
     * @throws IOException            Thrown on stream deserialization error
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        //TODO Add others fields
    }


    /**
     * Changing this value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Equality rests on id alone. Two SFRContent instances with the same non-null id are equal,
     * even when they are of different subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof SFRContent) {
            String otherId = ((SFRContent) o).id;
            return otherId != null && otherId.equals(this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal contents share an id and therefore a hash. A null id
        // hashes to 17.
        int h = (id != null) ? id.hashCode() : 0;
        return 17 + h;
    }

}
