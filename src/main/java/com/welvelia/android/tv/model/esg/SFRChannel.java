/*
 * Models a TV channel built through a builder, plus static helpers that search, filter, hash and
 * sort channel lists. Channel identity is the id string compared ignoring case: findByName,
 * findAvailable, equals and hashCode all go through getId, which returns the id set by the
 * builder. findAvailable asks a ChannelService2 for availability and walks the list forward or
 * backward from a named channel until a channel reports AVAILABLE or UNDETERMINED. Channels are
 * parcelled with the read constructor consuming values in exactly the order writeToParcel emits
 * them, including an embedded thematic and the extras map.
 */
package com.welvelia.android.tv.model.esg;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SFRChannel extends SFRContent implements Parcelable {

    public static class ChannelUtils {

        private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRChannel.class);

        /**
         * The five listed offer types map to SFR and every other value maps to NC.
         */
        public static ChannelType toChannelType(ServiceProvider.OfferType offerType) {
            ChannelType channelType;
            switch (offerType) {
                case BOX_2P_SFR:
                case BOX_2P_STARBUCK_SFR:
                case BOX_ADSL:
                case MOBILE_SFR:
                case MOBILE_SRR:
                    channelType = ChannelType.SFR;
                    break;

                default:
                    channelType = ChannelType.NC;
                    break;
            }
            return channelType;
        }

        /**
         * Returns the first channel whose id equals name ignoring case, or null when the list is
         * null, empty or holds no such channel; for example "tf1" finds a channel with id "TF1".
         */
        public static SFRChannel findByName(List<SFRChannel> channels, String name) {
            SFRChannel channel = null;
            if (channels != null && !channels.isEmpty()) {
                for (SFRChannel sfrChannel : channels) {
                    if (sfrChannel.getId().equalsIgnoreCase(name)) {
                        channel = sfrChannel;
                        break;
                    }
                }
            }
            return channel;
        }

        /**
         * Returns a channel the service reports as AVAILABLE or UNDETERMINED, starting next to the
         * channel named initialName and stepping toward the list end when moveUp is true or toward
         * the start when false. Each unusable step recurses with that neighbour's id as the new
         * start. A null name, or a name not in the list, restarts from the first channel. At
         * either end of the list the channel reached there is returned whatever its availability.
         */
        public static SFRChannel findAvailable(ChannelService2 services, List<SFRChannel> channels, String initialName, boolean moveUp) {
            SFRChannel channel = null;
            if (channels == null || channels.isEmpty()) {
                return null;
            }

            // initial name null
            if (initialName == null) {
                // Inside the switch, break only leaves the switch, so the break after it ends the
                // loop on the first usable channel; continue in the default case skips that break.
                // With no usable channel the result stays null.
                for (SFRChannel sfrChannel : channels) {
                    ChannelService2.ChannelAvailability availability = services.getAvailability(sfrChannel);
                    switch (availability) {
                        case AVAILABLE:
                        case UNDETERMINED:
                            channel = sfrChannel;
                            break;
                        default:
                            continue;
                    }
                    break;
                }
                return channel;
            }

            // locate the initial channel and its neighbours
            boolean match = false;
            SFRChannel matchedChannel = null;
            SFRChannel previousChannel = null;
            SFRChannel nextChannel = null;
            SFRChannel closestChannelUp = null;
            // One pass records the matched channel, the element just before it and the element
            // just after it, stopping once the one after is found. For list A, B, C and name "b":
            // previousChannel and closestChannelUp are A, matchedChannel is B, nextChannel is C.
            for (SFRChannel sfrChannel : channels) {
                if (sfrChannel.getId().equalsIgnoreCase(initialName)) {

                    // compute closest channel up
                    if (previousChannel == null) {
                        // When the match is the first element there is nothing before it, so
                        // closestChannelUp is the match itself, which the moveUp false branch
                        // reads as the start of the list.
                        closestChannelUp = sfrChannel;
                    } else {
                        closestChannelUp = previousChannel;
                    }
                    matchedChannel = sfrChannel;
                    match = true;

                } else {

                    // compute next channel after the match, or previous channel before it
                    if (match) {
                        nextChannel = sfrChannel;
                        break;
                    } else {
                        previousChannel = sfrChannel;
                    }
                }
            }

            // no match
            if (!match) {
                // An unknown name falls back to the first usable channel from the start; moveUp
                // has no effect on that path.
                return findAvailable(services, channels, null, moveUp);
            }

            // then move up
            if (moveUp) {
                if (nextChannel != null) {
                    ChannelService2.ChannelAvailability availability = services.getAvailability(nextChannel);
                    switch (availability) {
                        case AVAILABLE:
                        case UNDETERMINED:
                            channel = nextChannel;
                            break;
                        default:
                            // The next channel is unusable, so the search restarts from it and
                            // goes one step further. With A, B, C, name "A" and B unavailable, the
                            // call recurses with "B" and then checks C.
                            return findAvailable(services, channels, nextChannel.getId(), moveUp);
                    }
                } else {
                    // The match is the last element, so nothing lies beyond it and the matched
                    // channel itself is returned.
                    channel = matchedChannel;
                }
            } else {
                // the first channel has no channel below it
                if (closestChannelUp != null && closestChannelUp != matchedChannel) {
                    ChannelService2.ChannelAvailability availability = services.getAvailability(closestChannelUp);
                    switch (availability) {
                        case AVAILABLE:
                        case UNDETERMINED:
                            channel = closestChannelUp;
                            break;
                        default:
                            // Steps backward: recursing with the previous channel's id makes it
                            // the new match, whose own predecessor is then checked.
                            return findAvailable(services, channels, closestChannelUp.getId(), moveUp);
                    }
                } else {
                    channel = matchedChannel;
                }
            }

            return channel;
        }

        public static List<String> getNames(List<SFRChannel> channels) {
            List<String> names = new ArrayList<String>();
            for (SFRChannel channel : channels) {
                names.add(channel.getId());
            }
            return names;
        }

        /**
         * Parses the numNC extra of every channel as a decimal int; a missing or non-numeric value
         * makes Integer.parseInt throw NumberFormatException and no list is returned.
         */
        public static List<Integer> getNumNcList(List<SFRChannel> channels) {
            List<Integer> nums = new ArrayList<Integer>();
            for (SFRChannel channel : channels) {
                nums.add(Integer.parseInt(channel.getExtra(ExtraKeys.numNcExtra)));
            }
            return nums;
        }

        /**
         * Yields a hash that ignores order and duplicates: names are deduplicated, sorted with the
         * default-locale Collator and concatenated without a separator. For example ["b", "a",
         * "a"] and ["a", "b"] both hash the string "ab".
         */
        public static int computeListHash(List<String> channelNames) {

            // remove duplicates
            List<String> list = new ArrayList<String>(new HashSet<String>(channelNames));

            // sort values
            Collections.sort(list, Collator.getInstance());

            // convert to string
            String listAsString = join("", list.toArray(new String[list.size()]));

            return listAsString.hashCode();
        }

        /**
         * Puts separator only between elements, never before the first or after the last; each
         * element goes through StringBuilder.append(Object), so null becomes "null". join(", ",
         * {1, 2}) gives "1, 2", and an empty array gives an empty string.
         */
        public static String join(CharSequence separator, Object[] elements) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object element : elements) {
                if (first) {
                    first = false;
                } else {
                    sb.append(separator);
                }
                sb.append(element);
            }
            return sb.toString();
        }

        /**
         * A null or empty query returns the given list instance itself; otherwise a new list
         * holds, in original order, the channels whose matchesQuery accepts the query.
         */
        public static List<SFRChannel> filterByQuery(CharSequence query, List<SFRChannel> channels) {
            if (!TextUtils.isEmpty(query)) {
                List<SFRChannel> filteredChannels = new ArrayList<SFRChannel>();
                for (SFRChannel channel : channels) {
                    if (channel.matchesQuery(query)) {
                        filteredChannels.add(channel);
                    }
                }
                channels = filteredChannels;
            }
            return channels;
        }
    }

    /**
     * Keys into the channel extras map; numNcExtra is the key getNumNcList parses.
     */
    public static class ExtraKeys {

        public static String channelIdExtra = "channel-id";
        public static String techIdExtra = "tech-id";
        public static String reservedExtra = "reserved1";
        public static String numNcExtra = "numNC";
    }

    public static class GaiaIds {
        public static String channelIdKey = "gaia_channel_id";
        public static String zappingIdKey = "gaia_zapping_id";
        public static String plurimediaIdKey = "gaia_plurimedia_id";
    }

    /**
     * The ID fields sort on the order field, not on the id string; the NAME fields sort on the
     * title.
     */
    public enum SortField {
        ID_ASCENDING, ID_DESCENDING, NAME_ASCENDING, NAME_DESCENDING;
    }

    private static class ChannelComparator implements Comparator<SFRChannel> {

        private SortField[] sortFields;

        private ChannelComparator(SortField[] sortFields) {
            this.sortFields = sortFields;
        }

        /**
         * Applies the sort fields in the given order and returns the first non-zero result, so
         * later fields only break ties. With ID_ASCENDING then NAME_ASCENDING, orders 2 and 5 give
         * -3 at once, while equal orders fall through to a case-sensitive String.compareTo of the
         * titles. An empty field array makes every pair compare as 0.
         */
        public int compare(SFRChannel channel1, SFRChannel channel2) {
            int value = 0;
            for (SortField sortField : sortFields) {
                switch (sortField) {
                    case ID_ASCENDING:
                        value = channel1.order - channel2.order;
                        if (value != 0) {
                            return value;
                        }
                        break;
                    case ID_DESCENDING:
                        value = channel2.order - channel1.order;
                        if (value != 0) {
                            return value;
                        }
                        break;
                    case NAME_ASCENDING:
                        value = channel1.title.compareTo(channel2.title);
                        if (value != 0) {
                            return value;
                        }
                        break;
                    case NAME_DESCENDING:
                        value = channel2.title.compareTo(channel1.title);
                        if (value != 0) {
                            return value;
                        }
                        break;
                    default:
                        break;
                }
            }
            return 0;
        }
    }

    public enum ChannelKey {
        CHANNEL_NUM_NC,
        CHANNEL_EPG_ID,
        CHANNEL_TECH_ID,
        CHANNEL_ID,
        CHANNEL_REMOTE_CONTROL_ID,
        CHANNEL_BUNDLE_ID,
    }

    public enum ChannelType {
        SFR,
        NC;
    }

    // data
    protected int number;
    protected ChannelType channelType;
    /**
     * Returned by getId, so it is the identity used by findByName, findAvailable, equals and
     * hashCode.
     */
    protected String id2;
    protected int epgId;
    protected SFRImageInfo logo;
    protected SFRImageInfo banner;
    protected List<ChannelGroup> keys;
    protected boolean visible;
    protected int order;
    protected String tag;
    private BaseItem group;

    protected SFRChannelThematic thematic;

    public ArrayList<SFRTvOption> getTvOptions() {
        return tvOptions;
    }

    public boolean hasTvOptions() {
        return ((tvOptions != null) && (!tvOptions.isEmpty()));
    }

    public void setTvOptions(ArrayList<SFRTvOption> tvOptions) {
        this.tvOptions = tvOptions;
    }

    public ArrayList<SFRTvOption> tvOptions;

    // builder
    public static class ChannelBuilder {

        /**
         * build hands out this same instance, so setter calls made after build keep changing the
         * returned channel.
         */
        private SFRChannel channel;

        protected ChannelBuilder() {
            channel = new SFRChannel();
        }

        public SFRChannel build() {
            return channel;
        }

        public ChannelBuilder setNumberAndType(int number, ChannelType channelType) {
            channel.number = number;
            channel.channelType = channelType;
            return this;
        }

        public ChannelBuilder setTitle(String name) {
            channel.title = name;
            return this;
        }

        public ChannelBuilder setId(String id) {
            channel.id2 = id;
            return this;
        }

        public ChannelBuilder setEpgId(int id) {
            channel.epgId = id;
            return this;
        }

        /**
         * The logo is also stored as the inherited imageInfo, so both fields refer to the same
         * object.
         */
        public ChannelBuilder setLogo(SFRImageInfo logo) {
            channel.logo = logo;
            channel.imageInfo = logo;
            return this;
        }

        public ChannelBuilder setBanner(SFRImageInfo banner) {
            channel.banner = banner;
            return this;
        }

        public ChannelBuilder setSlug(String slug) {
            channel.description = slug;
            return this;
        }

        public ChannelBuilder setKeys(List<ChannelGroup> keys) {
            channel.keys = keys;
            return this;
        }

        public ChannelBuilder setOrder(int order) {
            channel.order = order;
            return this;
        }

        public ChannelBuilder setTag(String tag) {
            channel.tag = tag;
            return this;
        }

        public ChannelBuilder setGroup(BaseItem group) {
            channel.group = group;
            return this;
        }

        /**
         * Writes into the inherited extras map; a repeated key replaces the earlier value.
         */
        public ChannelBuilder putExtra(String key, String value) {
            channel.extras.put(key, value);
            return this;
        }
    }

    /**
     * Private so that instances come only from newBuilder or the parcel constructor.
     */
    private SFRChannel() {
    }

    public static ChannelBuilder newBuilder() {
        return new ChannelBuilder();
    }

    // parcelable
    public SFRChannel(Parcel in) {
        // Values must be read in exactly the order writeToParcel writes them; a change on one side
        // must be mirrored on the other, or every later field is read from the wrong position.
        this.number = in.readInt();
        this.title = in.readString();
        this.id2 = in.readString();
        this.epgId = in.readInt();
        // Only the image URIs travel in the parcel, so logo and banner are rebuilt from their URIs
        // alone.
        this.logo = SFRImageInfo.builder().setUri(in.readString()).build();
        this.banner = SFRImageInfo.builder().setUri(in.readString()).build();
        this.visible = (in.readInt() == 1);
        this.description = in.readString();
        this.thematic = SFRChannelThematic.CREATOR.createFromParcel(in);
        this.order = in.readInt();
        this.tag = in.readString();
        // Extras arrive as a count followed by that many key and value pairs.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            extras.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.number);
        out.writeString(this.title);
        out.writeString(this.id2);
        out.writeInt(this.epgId);
        out.writeString(this.logo.getUri());
        out.writeString(this.banner.getUri());
        out.writeInt(this.visible ? 1 : 0);
        out.writeString(this.description);
        this.thematic.writeToParcel(out, 0);
        out.writeInt(this.order);
        out.writeString(this.tag);
        // The count goes first so the reader knows how many key and value pairs follow.
        out.writeInt(extras.size());
        for (Map.Entry<String, String> entry : this.extras.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<SFRChannel> CREATOR = new
            Parcelable.Creator<SFRChannel>() {
                public SFRChannel createFromParcel(Parcel in) {
                    return new SFRChannel(in);
                }

                public SFRChannel[] newArray(int size) {
                    return new SFRChannel[size];
                }
            };

    // accessors
    public int getNumber() {
        return number;
    }

    @Override
    public String getId() {
        return id2;
    }

    public int getEpgId() {
        return epgId;
    }

    public SFRImageInfo getLogo() {
        return logo;
    }

    public SFRImageInfo getBanner() {
        return banner;
    }

    public List<ChannelGroup> getKeys() {
        return keys;
    }

    public BaseItem getGroup() {
        return group;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName()).append("={");
        builder.append("id=").append(this.id2).append(", ");
        builder.append("epgId=").append(this.epgId).append(", ");
        builder.append("title=").append(this.title).append(", ");
        builder.append("order=").append(this.order).append(", ");
        builder.append("number=").append(this.number).append(", ");

        builder.append("extras={");
        if (extras != null) {
            for (String key : extras.keySet()) {
                builder.append(key).append("=").append(extras.get(key)).append(", ");
            }
        } else {
            builder.append("null");
        }
        builder.append("}");

        builder.append("}");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Uppercasing lets ids that differ only in case, which equals treats as equal, share a
        // hash; a null id hashes to 0.
        String id = this.getId();
        return id == null ? 0 : id.toUpperCase().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means an instance of a subclass never equals a plain SFRChannel.
        if (o == null || this.getClass() != o.getClass()) return false;
        SFRChannel sfrChannel = (SFRChannel) o;
        return this.getId().equalsIgnoreCase(sfrChannel.getId());
    }

    public boolean matchesQuery(CharSequence query) {
        // The title and the query are both lowercased, so the title match ignores case. The
        // number is tested as its decimal text; for example,
        // number 12 matches "1", "2" or "12".
        return this.getTitle().toLowerCase().contains(query.toString().toLowerCase())
                || String.valueOf(this.getNumber()).contains(query);
    }

    /**
     * Fields apply left to right, the first being the main key; comparatorOf(NAME_ASCENDING) sorts
     * by title alone.
     */
    public static Comparator<SFRChannel> comparatorOf(SortField... sortFields) {
        return new ChannelComparator(sortFields);
    }
}
