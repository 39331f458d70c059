package com.welvelia.android.tv.model.vod;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ConfigProvider;

import java.io.Serializable;

/**
 * Definition of all VOD common types
 */
public class VodTypes {

    /**
     * VOD Providers : 3rd party that provides video content
     */
    @SuppressWarnings("unused")
    public enum Provider implements Serializable {
        /**
         * SFR is the main provider for SFR subscriptions
         */
        SFR,
        /**
         * CANALPLAY provider
         */
        CANALPLAY,
        /**
         * ZIVE & NEO provider
         */
        ZIVE;

        /**
         * Exact, case-sensitive match on the constant name, so "sfr" does not resolve to SFR. A
         * null or unknown name returns null rather than throwing.
         */
        public static Provider fromName(String name) {
            if (name != null) {
                Provider[] items = values();
                for (Provider item : items) {
                    if (TextUtils.equals(item.name(), name)) {
                        return item;
                    }
                }
            }
            return null;
        }

        // Serialization
        static final long serialVersionUID = 1L;
    }

    /**
     * Offer Types used for Vod Items in catalog
     */
    @SuppressWarnings("unused")
    public enum OfferType implements Serializable {
        /**
         * Standard VOD offer packaging
         */
        VOD,
        /**
         * SVOD offer packaging
         */
        SVOD,
        /**
         * Pack offer packaging
         */
        PACK,
        /**
         * Bonus item
         */
        BONUS,
        /**
         * Screddit Item
         */
        SCREDIT;

        /**
         * TextUtils.equals treats null safely, so a null name matches no constant and returns
         * null, as does any unknown name.
         */
        public static OfferType fromName(String name) {
            OfferType[] values = values();
            for (OfferType value : values) {
                if (TextUtils.equals(value.name(), name)) {
                    return value;
                }
            }
            return null;
        }

        // Serialization
        static final long serialVersionUID = 1L;
    }

    /**
     * All known OTT sub-categories
     */
    @SuppressWarnings("unused")
    public enum VodCategory {
        /**
         * SFR - Pass Cinema
         */
        PASS_CINEMA("cinema", Provider.SFR),

        /**
         * SFR - Pass Kids
         */
        PASS_KIDS("kids", Provider.SFR),

        /**
         * SFR - Canal Play
         */
        CANALPLAY("canalplay", Provider.CANALPLAY),

        /**
         * SFR - Pack 3 VOD
         */
        PACK_3_VOD("pack3VOD", Provider.SFR),

        /**
         * SFR - Pass Series
         */
        PASS_SERIES("series", Provider.SFR),

        /**
         * PAY - Zive
         */
        ZIVE("zive", Provider.ZIVE),

        /**
         * PAY - Neo
         */
        NEO("neo", Provider.ZIVE),

        /**
         * SFR - Club Vidéo
         */
        CLUBVIDEO("clubvideo", Provider.SFR),

        /**
         * NC - tel que vidéo club
         */
        VIDEOCLUB("videoclub", StoreType.NC),

        /**
         * NC - Star ou EST
         */
        VIDEOSTORE("videostore", StoreType.NC_EST),

        /**
         * Unknown
         */
        UNKNOWN("unknown", Provider.SFR);

        /**
         * Only the label is kept. The Provider or StoreType given to the constructors is not
         * stored, so a category cannot report its provider or store type.
         */
        private String label;

        VodCategory(String label, Provider provider) {
            this.label = label;
        }

        VodCategory(String label, StoreType storeType) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Matches labels case-insensitively, so "PACK3vod" resolves to PACK_3_VOD. Unlike the
         * fromName lookups, an unknown label throws IllegalArgumentException. A null str also
         * throws, because equalsIgnoreCase(null) is false for every label.
         */
        public static VodCategory fromLabel(String str) {
            VodCategory[] values = values();
            for (int i = 0 ; i < values.length ; ++i) {
                if (values[i].label.equalsIgnoreCase(str)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("Unable to resolve " + str);
        }

        public static VodCategory resolveFromProvider(ConfigProvider configProvider,
                                                      Provider provider,
                                                      String duration) {
            // The stream info is read before the provider null check, so configProvider and its
            // service provider and app context must be non-null even when provider is null.
            AppContext.StreamInfo info = configProvider.getServiceProvider().getAppContext().getStreamInfo();
            if (provider == null) {
                return UNKNOWN;
            }

            switch (provider) {
                case ZIVE:
                    // TODO choose proper content between NEO or ZIVE
                    return ZIVE;
                case CANALPLAY:
                    return CANALPLAY;
                case SFR:
                    // A SFR item with no duration counts as club video. Otherwise the duration is
                    // compared case-insensitively with the configured pass labels in the order
                    // cinema, kids, series. The first match wins and no match gives UNKNOWN.
                    if (duration == null) {
                        return CLUBVIDEO;
                    } else if (duration.equalsIgnoreCase(info.cinemaPassLabel)) {
                        return PASS_CINEMA;
                    } else if (duration.equalsIgnoreCase(info.kidsPassLabel)) {
                        return PASS_KIDS;
                    } else if (duration.equalsIgnoreCase(info.seriesPassLabel)) {
                        return PASS_SERIES;
                    } else {
                        return UNKNOWN;
                    }
                default:
                    return UNKNOWN;
            }
        }

        /**
         * vodItem must be non-null, and so must its catalog, since switching on a null enum throws
         * NullPointerException. Here the pass labels are the fixed strings below rather than the
         * configured ones, and a duration that matches neither gives CLUBVIDEO, not UNKNOWN.
         */
        public static VodCategory fromVodItem(SFRVodItem vodItem) {
            Provider provider = vodItem.getCatalog();
            switch (provider) {
                case SFR:
                    if (vodItem.getDuration() == null) {
                        return CLUBVIDEO;
                    } else if (vodItem.getDuration().equalsIgnoreCase("Pass Cinéma")) {
                        return VodCategory.PASS_CINEMA;
                    } else if (vodItem.getDuration().equalsIgnoreCase("Pass Kids")) {
                        return VodCategory.PASS_KIDS;
                    } else {
                        return VodCategory.CLUBVIDEO;
                    }
                case CANALPLAY:
                    return VodCategory.CANALPLAY;
                case ZIVE:
                    // TODO choose proper content between NEO or ZIVE
                    return VodCategory.ZIVE;
                default:
                    return VodCategory.UNKNOWN;
            }
        }

        public static VodCategory fromNcItem(VodNCItem ncItem) {
            // Store item if the parent id starts with "ESTFRA" or the code starts with "EST". For
            // example, code "EST42" gives VIDEOSTORE and code "TV42" with a null parent id gives
            // VIDEOCLUB. The parent id may be null, but the code must not be.
            if ( (ncItem.getParentId() != null && ncItem.getParentId().startsWith("ESTFRA")) ||
                    ncItem.getId().startsWith("EST")) {
                return VIDEOSTORE;
            } else {
                return VIDEOCLUB;
            }
        }

        /**
         * A null content gives UNKNOWN. Only SFRVodItem and VodNCItem are dispatched, and any
         * other SFRContent type also gives UNKNOWN.
         */
        public static VodCategory fromContent(SFRContent content) {
            if (content == null) {
                return VodCategory.UNKNOWN;
            } else if (content instanceof SFRVodItem) {
                return VodCategory.fromVodItem((SFRVodItem)content);
            } else if (content instanceof VodNCItem) {
                return VodCategory.fromNcItem((VodNCItem)content);
            } else {
                return UNKNOWN;
            }
        }
    }

    /**
     * The different real file types.
     */
    @SuppressWarnings("unused")
    public enum VodKind implements Serializable {
        /**
         * VOD type for a full movie
         */
        FILM,
        /**
         * VOD type for a full serie
         */
        SERIE,
        /**
         * VOD type for an episode of a serie
         */
        EPISODE,
        /**
         * VOD episode replay type of a flux
         */
        EPISODE_REPLAY,
        /**
         * VOD replay type of a flux
         */
        FILM_REPLAY;
        // Serialization
        static final long serialVersionUID = 1L;

        /**
         * A null or unknown name returns null.
         */
        public static VodKind fromName(String name) {
            VodKind[] values = values();
            for (VodKind value : values) {
                if (TextUtils.equals(value.name(), name)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Store type of vod item
     */
    @SuppressWarnings("unused")
    public enum StoreType implements Serializable {
        /**
         * Virtual store non specified type
         */
        NC,
        /**
         * Estore
         */
        NC_EST,
        /**
         * Tvod store
         */
        NC_TVOD,
        /**
         * NeoTv or ZIVE type of Offer
         */
        NEO;

        // Serialization
        static final long serialVersionUID = 1L;
    }

    public enum Orientation implements Serializable {
        PORTRAIT,
        LANDSCAPE;

        // Serialization
        static final long serialVersionUID = 1L;

        /**
         * Return Orientation depending on a boolean true = LANDSCAPE, false = Portrait
         * @param landscape landscape flag
         * @return Equivalent Orientation
         */
        public static Orientation fromFlag(Boolean landscape) {
            // A null Boolean is auto-unboxed here and throws NullPointerException.
            return (landscape) ? LANDSCAPE : PORTRAIT;
        }

        /**
         * Unlike the other fromName lookups, a null or unknown name falls back to PORTRAIT instead
         * of null.
         */
        public static Orientation fromName(String name) {
            Orientation[] values = values();
            for (Orientation orientation : values) {
                if (TextUtils.equals(orientation.name(), name)) {
                    return orientation;
                }
            }
            return PORTRAIT;
        }
    }

    /**
     * Series level
     */
    @SuppressWarnings("unused")
    public enum SeriesLevel implements Serializable {
        SERIE("serie"), SAISON("saison"), OTHER("");
        private String label;

        SeriesLevel(String label) {
            this.label = label;
        }

        /**
         * A null or empty str returns null. Any other string returns the exact, case-sensitive
         * match, or OTHER if nothing matches. Because empty input returns early, OTHER's empty
         * label is never matched directly.
         */
        public static SeriesLevel fromLabel(String str) {
            if (!TextUtils.isEmpty(str)) {
                SeriesLevel[] values = values();
                for (SeriesLevel value : values) {
                    if (TextUtils.equals(value.label, str)) {
                        return value;
                    }
                }
                return OTHER;
            } else {
                return null;
            }
        }

        // Serialization
        static final long serialVersionUID = 1L;
    }

}
