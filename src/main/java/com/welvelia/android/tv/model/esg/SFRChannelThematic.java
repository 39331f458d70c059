/*
 * Represents a channel category as a label, a channel filter and an EPG kind, with shared
 * constants for fixed categories. Equality, matchesAny and normalize all compare labels ignoring
 * case, and build passes each new thematic through normalize so that a label matching one of four
 * sport or all-channel constants yields that constant with its filter and kind. compareByLabel
 * orders labels by prefixing a rank to known category names. A thematic is parcelled as three
 * strings: the label and the filter and kind enum names.
 */
package com.welvelia.android.tv.model.esg;

import android.os.Parcel;
import android.os.Parcelable;
import com.welvelia.android.tv.model.common.util.StringUtils;

public class SFRChannelThematic implements Parcelable, Comparable {

    public enum ChannelFilter {
        NONE,
        WITH_SPORT_PROGRAMS
    }

    public enum EpgKind {
        NOW,
        SPORT_NOW,
        SPORT_NEXT,
        SPORT_TONIGHT
    }

    public static class ThematicUtils {
        /**
         * Returns the shared constant whose label equals this one ignoring case, else the argument
         * unchanged. A label of "maintenant" built with default filter and kind comes back as
         * sportNow with WITH_SPORT_PROGRAMS and SPORT_NOW. While the constants are being
         * initialised, those not yet assigned are null, equals(null) is false, and so each
         * constant keeps its freshly built object.
         */
        public static SFRChannelThematic normalize(SFRChannelThematic thematic) {
            if (thematic.equals(sportNow)) {
                thematic = sportNow;
            } else if (thematic.equals(sportNext)) {
                thematic = sportNext;
            } else if (thematic.equals(sportTonight)) {
                thematic = sportTonight;
            } else if (thematic.equals(allChannels)) {
                thematic = allChannels;
            }
            return thematic;
        }

        /**
         * Two nulls match and a single null does not. NOW and SPORT_NOW count as one kind, so
         * allChannels and sportNow match while sportNow and sportNext do not; any other pair
         * matches only on equal kinds.
         */
        public static boolean isSameKind(SFRChannelThematic t1, SFRChannelThematic t2) {
            boolean sameKind = true;
            if (t1 == null) {
                sameKind = (t2 == null);
            } else if (t2 == null) {
                sameKind = false;
            } else if ((t1.kind == EpgKind.NOW && t2.kind == EpgKind.SPORT_NOW)
                    || (t1.kind == EpgKind.SPORT_NOW && t2.kind == EpgKind.NOW)) {
                sameKind = true;
            } else if (t1.kind != t2.kind) {
                sameKind = false;
            }
            return sameKind;
        }

        /**
         * Returns null, not an empty array, for a null or empty input; labels keep the input
         * order.
         */
        public static String[] toLabels(SFRChannelThematic[] thematicArray) {
            String[] labels = null;
            if (thematicArray != null && thematicArray.length != 0) {
                labels = new String[thematicArray.length];
                for (int i = 0; i < thematicArray.length; i++) {
                    labels[i] = thematicArray[i].getLabel();
                }
            }
            return labels;
        }
    }

    /**
     * Constants built without setFilter or setKind keep the defaults NONE and NOW.
     */
    public static final SFRChannelThematic all = SFRChannelThematic.newBuilder().setLabel("TOUT").build();
    public static final SFRChannelThematic myChannels = SFRChannelThematic.newBuilder().setLabel("MES CHAÎNES").build();
    public static final SFRChannelThematic favorites = SFRChannelThematic.newBuilder().setLabel("FAVORIS").build();
    public static final SFRChannelThematic search = SFRChannelThematic.newBuilder().setLabel("RECHERCHE").build();
    public static final SFRChannelThematic generalists = SFRChannelThematic.newBuilder().setLabel("Généralistes").build();
    public static final SFRChannelThematic sport = SFRChannelThematic.newBuilder().setLabel("Sport").build();
    public static final SFRChannelThematic sportNow = SFRChannelThematic.newBuilder()
            .setLabel("Maintenant")
            .setFilter(ChannelFilter.WITH_SPORT_PROGRAMS)
            .setKind(EpgKind.SPORT_NOW)
            .build();
    public static final SFRChannelThematic sportNext = SFRChannelThematic.newBuilder()
            .setLabel("À suivre")
            .setFilter(ChannelFilter.WITH_SPORT_PROGRAMS)
            .setKind(EpgKind.SPORT_NEXT)
            .build();
    public static final SFRChannelThematic sportTonight = SFRChannelThematic.newBuilder()
            .setLabel("Ce soir")
            .setFilter(ChannelFilter.WITH_SPORT_PROGRAMS)
            .setKind(EpgKind.SPORT_TONIGHT)
            .build();
    public static final SFRChannelThematic allChannels = SFRChannelThematic.newBuilder()
            .setLabel("Toutes les chaînes")
            .setKind(EpgKind.NOW)
            .build();
    public static final SFRChannelThematic sfrSport = SFRChannelThematic.newBuilder()
            .setLabel("Chaînes SFR Sport")
            .build();

    protected String label;
    /**
     * These defaults apply when a builder does not set them, and toString omits them from its
     * output.
     */
    protected ChannelFilter filter = ChannelFilter.NONE;
    protected EpgKind kind = EpgKind.NOW;

    public static class ThematicBuilder {
        private SFRChannelThematic thematic;

        protected ThematicBuilder() {
            thematic = new SFRChannelThematic();
        }

        /**
         * The result may be a shared constant rather than the object this builder filled, so
         * setters called after build then change an object nobody received.
         */
        public SFRChannelThematic build() {
            return ThematicUtils.normalize(thematic);
        }

        public ThematicBuilder setLabel(String label) {
            thematic.label = label;
            return this;
        }

        public ThematicBuilder setFilter(ChannelFilter filter) {
            thematic.filter = filter;
            return this;
        }

        public ThematicBuilder setKind(EpgKind kind) {
            thematic.kind = kind;
            return this;
        }
    }

    public static ThematicBuilder newBuilder() {
        return new ThematicBuilder();
    }

    public SFRChannelThematic() {
    }

    /**
     * Reads in writeToParcel order; unlike build it does not go through normalize, so compare such
     * objects with equals rather than identity. valueOf throws IllegalArgumentException for a name
     * that is not in the enum.
     */
    public SFRChannelThematic(Parcel in) {
        this.label = in.readString();
        this.filter = ChannelFilter.valueOf(in.readString());
        this.kind = EpgKind.valueOf(in.readString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        SFRChannelThematic that = (SFRChannelThematic) o;
        // Two null labels are equal and a single null label is not; otherwise labels match
        // ignoring case, and filter and kind are never compared.
        if (this.getLabel() == null || that.getLabel() == null) {
            return this.getLabel() == null && that.getLabel() == null;
        }
        return this.getLabel().equalsIgnoreCase(that.getLabel());
    }

    @Override
    public int hashCode() {
        return StringUtils.hashIgnoreCase(this.getLabel());
    }

    public boolean matchesAny(SFRChannelThematic... thematics) {
        // Null or empty input gives false; matching uses equals, so only labels count.
        if (thematics == null || thematics.length < 1) {
            return false;
        }
        for (SFRChannelThematic thematic : thematics) {
            if (this.equals(thematic)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable cast throws ClassCastException for any argument of another type.
        SFRChannelThematic t2 = (SFRChannelThematic) o;
        return this.compareByLabel(t2);
    }

    public int compareByLabel(SFRChannelThematic t2) {
        String s1 = this.getLabel();
        String s2 = t2.getLabel();
        return sortKey(s1).compareTo(sortKey(s2));
    }

    /**
     * Prefixes a rank to known category names, matched ignoring case, so that plain String
     * comparison gives a fixed order: "Sport" becomes "04Sport" and sorts after "03Découverte". An
     * unlisted label starting with a letter keeps its text and, since digits sort before letters,
     * follows all ranked ones; "Adulte" becomes "zAdulte", which sorts after labels beginning with
     * a capital letter.
     */
    private String sortKey(String sortKey) {
        if (sortKey.equalsIgnoreCase(generalists.getLabel())) {
            sortKey = "00" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Cinéma")) {
            sortKey = "01" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Séries & Divertissements")) {
            sortKey = "02" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Découverte")) {
            sortKey = "03" + sortKey;
        } else if (sortKey.equalsIgnoreCase(sport.getLabel())) {
            sortKey = "04" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Jeunesse")) {
            sortKey = "05" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Musique")) {
            sortKey = "06" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Infos & Société")) {
            sortKey = "07" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Art de vivre")) {
            sortKey = "08" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Chaînes locales")) {
            sortKey = "09" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Monde")) {
            sortKey = "10" + sortKey;
        } else if (sortKey.equalsIgnoreCase("Adulte")) {
            sortKey = "z" + sortKey;
        }
        return sortKey;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("={");
        buffer.append("thematic=").append(this.label);
        if (this.filter != ChannelFilter.NONE) {
            buffer.append(", dynamicChannelFilter=").append(filter);
        }
        if (this.kind != EpgKind.NOW) {
            buffer.append(", defaultEpgProgramKind=").append(kind);
        }
        buffer.append("}");
        return buffer.toString();
    }

    public String getLabel() {
        return label;
    }

    public ChannelFilter getFilter() {
        return filter;
    }

    public EpgKind getKind() {
        return kind;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Enums travel by name, so the reader's valueOf depends on the constant names staying the
        // same.
        out.writeString(this.label);
        out.writeString(this.filter.name());
        out.writeString(this.kind.name());
    }

    public static final Parcelable.Creator<SFRChannelThematic> CREATOR = new
            Parcelable.Creator<SFRChannelThematic>() {
                public SFRChannelThematic createFromParcel(Parcel in) {
                    return new SFRChannelThematic(in);
                }

                public SFRChannelThematic[] newArray(int size) {
                    return new SFRChannelThematic[size];
                }
            };
}
