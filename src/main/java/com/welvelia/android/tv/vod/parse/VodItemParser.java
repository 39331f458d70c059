/*
 * Turns SAX events from a VOD catalog XML document into one main video item and reports each
 * finished item to a listener. startElement sets container flags (trailer, feature, offers, cross
 * selling, pack items, bonus) and opens a builder for whichever element starts. characters gathers
 * text only for elements that asked for it, and endElement routes that text to the builder the
 * flags select and adds finished children to lists. When the main item element ends, its offers,
 * trailers, cast, tags, bonuses, pack items and cross-selling items are sorted and attached, and
 * the item is built and kept for getItem. State lives in instance fields between callbacks and is
 * only partly reset when a new main item starts.
 */
package com.welvelia.android.tv.vod.parse;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.util.AgeRatingMapper;
import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.vod.SFRVodBonus;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodAsset;
import com.welvelia.android.tv.model.vod.VodDetails;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.vod.cache2.VodStoreInfo;
import com.welvelia.android.tv.vod.listener.VodListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Parser for a VOD item
 * @see SFRVodItem
 */
public class VodItemParser extends StatusResponseHandler {

    /**
     * Maps the protocol attribute of an item inside a trailer to the trailer field that endElement
     * fills with its text; matching ignores case, so "HLS" and "hls" both give STREAM_HLS.
     */
    private enum TrailerStreamType {
        STREAM_HLS("hls"),
        STREAM_HSS("hss"),
        STREAM_IPHONE("iphone"),
        STREAM_3G_LOW("gphone_low"),
        STREAM_3G_MIDDLE("gphone_middle"),
        STREAM_3G_HIGH("gphone_high"),
        STREAM_WIFI_LOW("gphone_s_low"),
        STREAM_WIFI_MIDDLE("gphone_s_middle"),
        STREAM_WIFI_HIGH("gphone_s_high");

        private final String protocolName;

        TrailerStreamType(String name) {
            protocolName = name;
        }

        /**
         * Scans the constants in order; a null, empty or unknown protocol returns null, and
         * endElement then drops that item's text.
         */
        public static TrailerStreamType fromProtocol(String protocol) {
            for (TrailerStreamType t : values()) {
                if (t.protocolName.equalsIgnoreCase(protocol)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Tags are recognised by comparing the hash of the element's local name with these precomputed
     * hashes instead of comparing strings.
     */
    private static final int ITEM_TAG_HASH = "item".hashCode();
    private static final int TRAILER_TAG_HASH = "trailer".hashCode();
    private static final int FEATURE_TAG_HASH = "feature".hashCode();
    private static final int OFFERS_TAG_HASH = "offers".hashCode();
    private static final int OFFER_TAG_HASH = "offer".hashCode();
    private static final int CROSS_SELLING_TAG_HASH = "cross_selling".hashCode();
    private static final int PACK_ITEMS_TAG_HASH = "packItems".hashCode();
    private static final int BONUS_TAG_HASH = "bonus".hashCode();
    private static final int STREAM_TAG_HASH = "stream".hashCode();
    private static final int IMAGE_TAG_HASH = "image".hashCode();

    /**
     * The position of each entry matters: endElement switches on the index (0 time, 1
     * long_description, 2 realisateur, 3 acteur, 4 tag, 5 title, through 11 endRentDate), and
     * startElement reads extra attributes for indexes 2 to 4. Inserting or reordering entries
     * changes which builder call each tag reaches.
     */
    private static final int FIELD_TAG_HASHES[] = new int[] {
            "time".hashCode(),
            "long_description".hashCode(),
            "realisateur".hashCode(),
            "acteur".hashCode(),
            "tag".hashCode(),
            "title".hashCode(),
            "short_description".hashCode(),
            "catalog_price".hashCode(),
            "current_price".hashCode(),
            "duration".hashCode(),
            "lefttime".hashCode(),
            "endRentDate".hashCode()
    };

    /**
     * Each container's start tag sets its flag and its end tag clears it; the flags decide which
     * builder an item, image or text field belongs to.
     */
    private boolean inTrailer;
    private boolean inFeature;
    private boolean inOffers;
    private boolean inCrossSelling;
    private boolean inPackItems;
    private boolean inBonus;

    /**
     * Each builder is replaced at the next start tag of its kind and is not cleared when its
     * element ends.
     */
    private VodDetails.Builder trailerBuilder;
    private TrailerStreamType trailerStreamType;
    private VodAsset.Builder offerBuilder;
    private SFRStream.StreamBuilder streamBuilder;
    private SFRVodItem.VodItemBuilder crossSellingBuilder = null;
    private SFRVodItem.VodItemBuilder packItemBuilder = null;
    private SFRVodBonus.VodBonusBuilder bonusBuilder;

    /**
     * Compared with an image's type attribute: a match on the first sets the image through
     * withImage, a match on the second through withImageInfo.
     */
    private String primaryImageType = "majaq";
    private String landscapeImageType = "landscape";

    /**
     * Holds the current element's text. It is cleared at every start tag and filled only while
     * collectingText is true, which start tags set for trailer items, offer streams and the fields
     * in FIELD_TAG_HASHES.
     */
    private final StringBuilder textBuffer = new StringBuilder();
    private boolean collectingText = false;

    /** current VOD item details */
    private SFRVodItem item;

    /** builder for the VOD item (used while parsing) */
    private SFRVodItem.VodItemBuilder itemBuilder;

    /** parent item ID */
    public String groupId = "";

    /** Comparator for the VOD items */
    private Comparator<SFRVodItem> itemComparator;

    // item status indicators
    private int packIndex = 0;
    /**
     * Given to each pack item as its parent id when the pack item ends.
     */
    private String packLabel = null;
    /**
     * Read from the main item's attributes; used when the item ends to look up the stream URL
     * recorded for that offer.
     */
    private String offerId = null;
    /**
     * Pack type of the main item; SAISON and SERIE make pack items reuse the main item's images.
     */
    private VodTypes.SeriesLevel packType = null;
    /**
     * mainImage and mainImageDefault feed withImageInfo and withPurchasable. They start from the
     * store-built image with true and switch to a landscape image with false when one is found.
     */
    private SFRImageInfo mainImage = null;
    /**
     * Image passed to withImage for the main item; a primary-type image element replaces it.
     */
    private SFRImageInfo imageInfo = null;
    private boolean mainImageDefault = false;

    // parsed content holders
    private List<SFRVodItem> items = null;
    /**
     * These four lists are reset to empty at each main item start. endElement still creates them
     * lazily when an offer, bonus or trailer ends before any main item has started.
     */
    private List<VodAsset> offers = null;
    private List<SFRVodBonus> bonuses = null;
    private List<VodDetails> trailers = null;
    private List<SFRVodItem> packItems = null;
    private List<ServiceInfo2> castMembers = null;
    private List<LabeledItem> tags = null;

    // Stream URL per offer ID
    private HashMap<String, String> streamUrlByOffer = null;
    /**
     * First non-empty URL of a stream that passes the protocol, protection and canal_diffusion
     * tests; used for the main item when its offerId has no entry in streamUrlByOffer.
     */
    private String defaultStreamUrl = null;

    /**
     * The seq attribute of the current realisateur or acteur element, default 0; it becomes the
     * cast member's level, which orders the cast list.
     */
    private int castSeq = 0;

    /** ID of the tag being parsed */
    private String tagId = null;

    /** listener for this parser's events */
    private final VodListener listener;

    /**
     * The listener may be null, since every notification checks it. groupId is read at the main
     * item's start tag, so it must be assigned before parsing reaches that tag.
     */
    public VodItemParser(final VodListener listener) {
        this.listener = listener;
        this.itemComparator = new Comparator<SFRVodItem>() {
            @Override
            public int compare(final SFRVodItem lhs, final SFRVodItem rhs) {
                return compareItems(lhs, rhs);
            }

            // Orders by ascending rank, then by title. Ranks 2 and 5 give 2 - 5 = -3, so the
            // rank-2 item comes first; with equal ranks the title comparison decides.
            public int compareItems(SFRVodItem lhs, SFRVodItem rhs) {
                if (lhs.getRank() != rhs.getRank()) {
                    return lhs.getRank() - rhs.getRank();
                }
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        };
    }

    /**
     * Returns the main item built at the last main item end tag, or null before any has ended.
     */
    public SFRVodItem getItem() {
        return item;
    }

    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes attributes) {
        if(parsing) {
            // parsing was stopped earlier by a non-OK status
            return;
        }

        super.startElement(uri, localName, name, attributes);
        // Collection is off by default, and only the branches below that need an element's text
        // turn it back on, so text of containers and unknown tags never reaches a builder.
        collectingText = false;
        // clear the buffer
        textBuffer.setLength(0);

        // The branches are tried in order, and at most one runs per tag.
        final int hashCode = localName.hashCode();
        if (hashCode == ITEM_TAG_HASH) {
            // An item inside a trailer is a stream entry: its protocol decides which trailer field
            // receives its text at the end tag.
            if (inTrailer) {
                trailerStreamType = TrailerStreamType.fromProtocol(getStringAttribute(attributes, "protocol"));
                collectingText = true;
            } else if (!inFeature) {
                // features are ignored
                if(inCrossSelling) {
                    // A cross-selling item gets an image built from its store and idVod, stays
                    // purchasable until a landscape image arrives, and is ranked by seq (default
                    // 0) for sorting among the other cross-selling items.
                    String assetId = getStringAttribute(attributes, "idVod");
                    getStringAttribute(attributes, "idnc");
                    final VodTypes.Provider store = VodStoreInfo.fromStoreName(getStringAttribute(attributes, "store"));
                    final SFRImageInfo imageInfo = VodStoreInfo.buildImageInfo(store, assetId, false);
                    crossSellingBuilder = SFRVodItem.newBuilder()
                                    .withId(getStringAttribute(attributes, "id"))
                                    .withParentId("")
                                    .withName("")
                                    .withDescription("")
                                    .withFrozen(getBooleanAttribute(attributes, "bonus"))
                                    .withSummary(getStringAttribute(attributes, "catalog_price"))
                                    .withDirectors(getStringAttribute(attributes, "current_price"))
                                    .withImageInfo(imageInfo)
                                    .withPurchasable(true)
                                    .withImage(imageInfo)
                                    .withOrder(VodStoreInfo.minutesToSeconds(getIntegerAttribute(attributes, "duree_du_programme")))
                                    .withCast(getStringAttribute(attributes, "format_audio"))
                                    .withCsa(AgeRatingMapper.fromSignedString(getStringAttribute(attributes, "interdiction_legale_du_cnc")))
                                    .withPremium(getBooleanAttribute(attributes, "multi_screen"))
                                    .withQuality(SFRCommonType.VIDEO_QUALITY.fromString(getStringAttribute(attributes, "type_de_video")))
                                    .withAudioVersion(SFRCommonType.AudioVersion.fromString(getStringAttribute(attributes, "version_audio")))
                                    .withCast(getStringAttribute(attributes, "format_audio", null))
                                    .withBundleId(getStringAttribute(attributes, "date"))
                                    .withType(VodTypes.OfferType.fromName(getStringAttribute(attributes, "type")))
                                    .withCategory(VodTypes.SeriesLevel.fromLabel(getStringAttribute(attributes, "typePack")))
                                    .withCatalog(store)
                                    .withRank(getIntAttribute(attributes, "seq", 0));
                } else if(inPackItems) {
                    // save the pack items
                    String assetId = getStringAttribute(attributes, "idVod");
                    // A pack item first gets an image built from its own store and asset; the pack
                    // type below decides whether that image is kept.
                    final VodTypes.Provider catalog = VodStoreInfo.fromStoreName(getStringAttribute(attributes, "store"));
                    final SFRImageInfo imageInfo  = VodStoreInfo.buildImageInfo(catalog, assetId, false);
                    packItemBuilder = SFRVodItem.newBuilder()
                            .withId(getStringAttribute(attributes, "id"))
                            .withName("")
                            .withDescription("")
                            .withType(VodTypes.OfferType.fromName(getStringAttribute(attributes, "type")))
                            .withCategory(VodTypes.SeriesLevel.fromLabel(getStringAttribute(attributes, "typePack")))
                            .withFrozen(getBooleanAttribute(attributes, "bonus", false))
                            .withSubtitle(getStringAttribute(attributes, "bandeau"))
                            .withOrder(VodStoreInfo.minutesToSeconds(getIntegerAttribute(attributes, "duree_du_programme")))
                            .withCount(readYear(attributes))
                            .withBundleId(getStringAttribute(attributes, "date"))
                            .withSortOrder(getIntegerAttribute(attributes, "nombre_etoiles_spectateur"))
                            .withDownloadable(getBooleanAttribute(attributes, "buyableOnlyInPack"))
                            .withCatalog(catalog)
                            .withRank(getIntAttribute(attributes, "seq", 0));

                    // seasons and series reuse the images of the main item
                    if (packType == VodTypes.SeriesLevel.SAISON || packType == VodTypes.SeriesLevel.SERIE) {
                        // For a season or series, the child takes the main item's current images
                        // and flag. Image elements of the main item must therefore come before the
                        // packItems container for the children to see them.
                        packItemBuilder.withImageInfo(mainImage).withPurchasable(mainImageDefault).withImage(this.imageInfo);
                    } else {
                        packItemBuilder.withImageInfo(imageInfo).withPurchasable(true).withImage(imageInfo);
                    }
                } else if(inBonus) {
                    // A bonus starts with withExclusive(true), which a landscape image later sets
                    // to false, the same way purchasable works for other items.
                    String assetId = getStringAttribute(attributes, "idVod");
                    final VodTypes.Provider catalog = VodStoreInfo.fromStoreName(getStringAttribute(attributes, "store"));
                    final SFRImageInfo imageInfo = VodStoreInfo.buildImageInfo(catalog, assetId, false);

                    bonusBuilder = SFRVodBonus.newBonusBuilder()
                            .withId(getStringAttribute(attributes, "id"))
                            .withImageInfo(imageInfo)
                            .withExclusive(true)
                            .withImage(imageInfo)
                            .withCsa(AgeRatingMapper.fromSignedString(getStringAttribute(attributes, "interdiction_legale_du_cnc")))
                            .withType(VodTypes.OfferType.fromName(getStringAttribute(attributes, "type")))
                            .withCatalog(catalog)
                            .withRank(getIntAttribute(attributes, "seq", 0));
                } else if(!inOffers) {
                    // save item attributes
                    String assetId = getStringAttribute(attributes, "idVod");
                    // Only an item outside every container is the main item; reaching here starts
                    // a new one and resets the per-item image state and the child lists.
                    String assetType = getStringAttribute(attributes, "idnc");
                    final VodTypes.Provider catalog = VodStoreInfo.fromStoreName(getStringAttribute(attributes, "store"));
                    offerId = getStringAttribute(attributes, "offerId");
                    packType = VodTypes.SeriesLevel.fromLabel(getStringAttribute(attributes, "typePack"));
                    final SFRImageInfo imageInfo = VodStoreInfo.buildImageInfo(catalog, assetId, false);
                    // Both image fields start from the store-built image; image elements may
                    // replace either one, and series pack items read them later.
                    this.mainImage = this.imageInfo = imageInfo;
                    this.mainImageDefault = true;
                    this.itemBuilder = SFRVodItem.newBuilder()
                            .withId(getStringAttribute(attributes, "id", null))
                            .withParentId(groupId)
                            .withTitle(assetType)
                            .withName("")
                            .withAvailable(false)
                            .withType(VodTypes.OfferType.fromName(getStringAttribute(attributes, "type")))
                            .withCategory(packType)
                            .withImageInfo(mainImage)
                            .withPurchasable(mainImageDefault)
                            .withImage(imageInfo)
                            .withQuality(SFRCommonType.VIDEO_QUALITY.fromString(getStringAttribute(attributes, "type_de_video")))
                            .withFrozen(getBooleanAttribute(attributes, "bonus", false))
                            .withOrder(VodStoreInfo.minutesToSeconds(getIntegerAttribute(attributes, "duree_du_programme")))
                            .withCsa(AgeRatingMapper.fromSignedString(getStringAttribute(attributes, "interdiction_legale_du_cnc")))
                            .withDescription("")
                            .withCount(readYear(attributes))
                            .withBundleId(getStringAttribute(attributes, "date"))
                            .withSubtitle(getStringAttribute(attributes, "bandeau"))
                            .withSummary(getStringAttribute(attributes, "catalog_price"))
                            .withDirectors(getStringAttribute(attributes, "current_price"))
                            .withAudioVersion(SFRCommonType.AudioVersion.fromString(getStringAttribute(attributes, "version_audio")))
                            .withCast(getStringAttribute(attributes, "format_audio", null))
                            .withSortOrder(getIntAttribute(attributes, "nombre_etoiles_spectateur"))
                            .withRented(getBooleanAttribute(attributes, "buyable"))
                            .withDownloadable(getBooleanAttribute(attributes, "buyableOnlyInPack"))
                            .withNew(getBooleanAttribute(attributes, "inRent"))
                            .withHd(getBooleanAttribute(attributes, "inpackage"))
                            .withRating(getStringAttribute(attributes, "packageName"))
                            .withLive(getBooleanAttribute(attributes, "insubscription"))
                            .withDuration(getStringAttribute(attributes, "svodName"))
                            .withSubscribed(getBooleanAttribute(attributes, "packInclude"))
                            .withFavorite(getBooleanAttribute(attributes, "svodInclude"))
                            .withAdult(getBooleanAttribute(attributes, "downloadable"))
                            .withReleaseYear(offerId)
                            .withSeries(getBooleanAttribute(attributes, "favoris"))
                            .withDirector(getStringAttribute(attributes, "packCategoryId"))
                            .withYear(getIntAttribute(attributes, "sCreditEncours"))
                            .withSeasonCount(getIntegerAttribute(attributes, "componentsCount"))
                            .withCatalog(catalog);
                    // Initialize embedded lists
                    trailers = new ArrayList<>();
                    // Only trailers, pack items, offers and bonuses are reset here; cross-selling
                    // items, cast, tags and stream URLs keep whatever this instance gathered
                    // earlier.
                    packItems = new ArrayList<>();
                    offers = new ArrayList<>();
                    bonuses = new ArrayList<>();
                }
            }

        } else if (hashCode == TRAILER_TAG_HASH) {
            inTrailer = true;
            // Each trailer gets a fresh builder and a cleared stream type, so a protocol left from
            // an earlier trailer item cannot route text into the new trailer.
            trailerBuilder = VodDetails.builder()
                    .setId(attributes.getValue("id"));
            trailerStreamType = null;

        } else if (hashCode == FEATURE_TAG_HASH) {
            inFeature = true;

        } else if (hashCode == OFFERS_TAG_HASH) {
            inOffers = true;

        } else if (hashCode == OFFER_TAG_HASH) {
            // Replaces the previous offer builder; streams inside the offers container attach to
            // this one until the next offer starts.
            offerBuilder = VodAsset.builder()
                    .setId(getStringAttribute(attributes, "id"))
                    .setSummary(getStringAttribute(attributes, "idVod"))
                    .setImageUrl(getStringAttribute(attributes, "idwcs"))
                    .setAvailable(getBooleanAttribute(attributes, "multi_screen", false))
                    .setRentable(getBooleanAttribute(attributes, "downloadable"))
                    .setQuality(SFRCommonType.VIDEO_QUALITY.fromString(getStringAttribute(attributes, "type_de_video")))
                    .setProvider(SFRCommonType.AudioVersion.fromString(getStringAttribute(attributes, "version_audio")))
                    .setOfferType(VodTypes.OfferType.fromName(getStringAttribute(attributes, "type")));

        } else if (hashCode == CROSS_SELLING_TAG_HASH) {
            inCrossSelling = true;

        } else if (hashCode == PACK_ITEMS_TAG_HASH) {
            inPackItems = true;

        } else if (hashCode == BONUS_TAG_HASH) {
            inBonus = true;

        } else if (hashCode == STREAM_TAG_HASH) {
            // Streams count only inside offers, after an offer has started. Protocol names must
            // match exactly: "hss" gives SS, "hls" HLS and "dash" DASH, while anything else,
            // including other letter case, gives UNKNOWN; only the exact protection literal gives
            // PR_DRM.
            if (offerBuilder != null && inOffers) {
                String protocolName = getStringAttribute(attributes, "protocol");
                streamBuilder = SFRStream.builder()
                        .putExtra(SFRStream.StreamParams.canalDiffusionKey, getStringAttribute(attributes, "canal_diffusion"))
                        .putExtra(SFRStream.StreamParams.profileSetKey, getStringAttribute(attributes, "profileSet"))
                        .setDrmType(TextUtils.equals(getStringAttribute(attributes, "protectionType"), "PLAYREADY") ? SFRStream.DrmType.PR_DRM : SFRStream.DrmType.NONE)
                        .setProtocol(TextUtils.equals(protocolName, "hss") ? SFRStream.Protocol.SS
                                        : TextUtils.equals(protocolName, "hls") ? SFRStream.Protocol.HLS
                                        : TextUtils.equals(protocolName, "dash") ? SFRStream.Protocol.DASH
                                        : SFRStream.Protocol.UNKNOWN);
                // The element's text is the stream URL, read at the end tag.
                collectingText = true;
            }

        } else if (hashCode == IMAGE_TAG_HASH) {
            // An image is ignored if its src is empty, its type is unknown, the URL yields no
            // image info, or it sits inside a trailer, a feature or offers outside other
            // containers. Otherwise the target follows the usual precedence: cross selling, then
            // pack items, then bonus, then the main item.
            String imageType = getStringAttribute(attributes, "type");
            String imageUrl = getStringAttribute(attributes, "src");
            if (!TextUtils.isEmpty(imageUrl)) {
                if (TextUtils.equals(imageType, primaryImageType)) {
                    SFRImageInfo img = VodStoreInfo.imageInfoFromUrl(imageUrl);
                    if (img != null && !inTrailer && !inFeature) {
                        if (inCrossSelling) {
                            crossSellingBuilder.withImage(img);
                        } else if (inPackItems) {
                            packItemBuilder.withImage(img);
                        } else if (inBonus) {
                            bonusBuilder.withImage(img);
                        } else if (!inOffers) {
                            // Also stored in the field so series pack items built later take this
                            // image.
                            this.imageInfo = img;
                            itemBuilder.withImage(this.imageInfo);
                        }
                    }
                } else if (TextUtils.equals(imageType, landscapeImageType)) {
                    SFRImageInfo img = VodStoreInfo.imageInfoFromUrl(imageUrl);
                    if (img != null && !inTrailer && !inFeature) {
                        if (inCrossSelling) {
                            crossSellingBuilder.withImageInfo(img).withPurchasable(false);
                        } else if (inPackItems) {
                            packItemBuilder.withImageInfo(img).withPurchasable(false);
                        } else if (inBonus) {
                            bonusBuilder.withImageInfo(img).withExclusive(false);
                        } else if (!inOffers) {
                            // A landscape image clears mainImageDefault, so the main item and any
                            // series pack items built afterwards get purchasable false.
                            mainImage = img;
                            mainImageDefault = false;
                            itemBuilder.withImageInfo(mainImage).withPurchasable(mainImageDefault);
                        }
                    }
                }
            }

        } else {
            // Check primitive field items: their text is collected until the end tag
            for (int i = 0; i < FIELD_TAG_HASHES.length; i++) {
                // A matching field turns on text collection and returns, so the scan ends at the
                // first match.
                if (hashCode == FIELD_TAG_HASHES[i]) {
                    // Indexes 2 and 3 keep their seq for the cast level; index 4 keeps its id for
                    // the labeled item built at the end tag.
                    if (i == 2 || i == 3) {
                        castSeq = getIntAttribute(attributes, "seq", 0);
                    } else if (i == 4) {
                        tagId = getStringAttribute(attributes, "id");
                    }
                    collectingText = true;
                    return;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if(parsing) {
            // parsing was stopped earlier by a non-OK status
            return;
        }

        super.characters(ch, start, length);

        if (collectingText) {
            // SAX may deliver one element's text in several chunks, so the chunks are appended;
            // the start tag already cleared the buffer.
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) {
        if(parsing) {
            // parsing was stopped earlier by a non-OK status
            return;
        }

        super.endElement(uri, localName, name);
        // Turned off at once so text between this end tag and the next start tag is not collected.
        collectingText = false;

        final int hashCode = localName.hashCode();
        if (hashCode == ITEM_TAG_HASH) {
            // A trailer item with a known protocol writes its text into the trailer field chosen
            // by that protocol.
            if (inTrailer && trailerStreamType != null) {
                String value = textOrDefault(textBuffer, null);

                // Each stream type fills one trailer field, except STREAM_3G_HIGH and
                // STREAM_WIFI_HIGH, which each write the same text into three fields.
                switch (trailerStreamType) {

                    case STREAM_IPHONE:
                        trailerBuilder.setSynopsis(value);
                        break;

                    case STREAM_HSS:
                        trailerBuilder.setOriginalTitle(value);
                        break;

                    case STREAM_HLS:
                        trailerBuilder.setTitle(value);
                        break;

                    case STREAM_3G_LOW:
                        trailerBuilder.setDirector(value);
                        break;

                    case STREAM_3G_MIDDLE:
                        trailerBuilder.setCast(value);
                        break;

                    case STREAM_3G_HIGH:
                        trailerBuilder.setGenre(value);
                        trailerBuilder.setYear(value);
                        trailerBuilder.setCountry(value);
                        break;

                    case STREAM_WIFI_LOW:
                        trailerBuilder.setProducer(value);
                        break;

                    case STREAM_WIFI_MIDDLE:
                        trailerBuilder.setMusicBy(value);
                        break;

                    case STREAM_WIFI_HIGH:
                        trailerBuilder.setWriter(value);
                        trailerBuilder.setRating(value);
                        trailerBuilder.setLanguage(value);
                        break;
                }
            } else if (inTrailer) {
                // a trailer item with a missing or unrecognised protocol: its text is dropped
            } else if(!inFeature) {
                if(inCrossSelling) {
                    // Cross-selling items go into items, which becomes the main item's episodes;
                    // an entry with an empty id is neither kept nor reported.
                    crossSellingBuilder.withAvailable(false);
                    final SFRVodItem item = crossSellingBuilder.build();
                    if (!TextUtils.isEmpty(item.getId())) {
                        if (items == null) {
                            items = new ArrayList<>();
                        }
                        items.add(item);
                        if (listener != null) {
                            listener.onVodItem(item);
                        }
                    }
                } else if(inPackItems) {
                    // Pack items with an empty id are dropped. Kept ones are reported to the
                    // listener at once and later attached, sorted, to the main item.
                    packItemBuilder.withParentId(packLabel);
                    packItemBuilder.withAvailable(false);
                    final SFRVodItem item = packItemBuilder.build();
                    if (!TextUtils.isEmpty(item.getId())) {
                        if (packItems == null) {
                            packItems = new ArrayList<>();
                        }
                        packItems.add(item);
                        if (listener != null) {
                            listener.onVodItem(item);
                        }
                    }
                } else if(inBonus) {
                    // Bonuses are kept without an id check and are not reported to the listener
                    // one by one.
                    if(bonuses == null) {
                        bonuses = new ArrayList<>();
                    }
                    bonuses.add(bonusBuilder.build());
                } else if (!inOffers) {
                    // use the stream URL of the item's offer if known, else the default one
                    if (streamUrlByOffer != null && offerId != null && streamUrlByOffer.get(offerId) != null) {
                        itemBuilder.withStreamUrl(streamUrlByOffer.get(offerId));
                    } else {
                        itemBuilder.withStreamUrl(defaultStreamUrl);
                    }

                    // finalize and save
                    if (items != null) {
                        // Sorted in place by ascending rank, then title, with the same comparator
                        // used for pack items.
                        Collections.sort(items, itemComparator);
                    }
                    itemBuilder.withEpisodes(items);
                    itemBuilder.withSubItems(tags);
                    if (castMembers != null) {
                        // Cast members are ordered by ascending level, their seq value; equal
                        // levels keep parse order because Collections.sort is stable.
                        Collections.sort(castMembers, new Comparator<ServiceInfo2>() {
                            @Override
                            public int compare(ServiceInfo2 lhs, ServiceInfo2 rhs) {
                                return compareLevels(lhs, rhs);
                            }

                            public int compareLevels(ServiceInfo2 lhs, ServiceInfo2 rhs) {
                                return lhs.getLevel() - rhs.getLevel();
                            }
                        });
                    }
                    itemBuilder.withExtras(castMembers);
                    itemBuilder.withOptions(trailers);
                    itemBuilder.withTags(offers);
                    if (bonuses != null) {
                        // Bonuses are ordered by ascending rank; equal ranks keep document order.
                        Collections.sort(bonuses, new Comparator<SFRVodBonus>() {
                            @Override
                            public int compare(SFRVodBonus lhs, SFRVodBonus rhs) {
                                return compareBonusRank(lhs, rhs);
                            }

                            public int compareBonusRank(SFRVodBonus lhs, SFRVodBonus rhs) {
                                return lhs.getRank() - rhs.getRank();
                            }
                        });
                    }
                    itemBuilder.withBonuses(bonuses);
                    if (packItems != null) {
                        Collections.sort(packItems, itemComparator);
                    }
                    itemBuilder.withRelated(packItems);
                    // The built item replaces any earlier one in this.item; it is reported only
                    // when its id is non-empty.
                    this.item = itemBuilder.build();
                    // notify item was parsed to the listener
                    if(this.listener != null && item != null && !TextUtils.isEmpty(item.getId())) {
                        this.listener.onVodItem(this.item);
                    }
                }
            }

        } else if (hashCode == TRAILER_TAG_HASH) {
            inTrailer = false;
            // A trailer is added only when its builder reports content; otherwise it is discarded.
            if (trailerBuilder.hasContent()) {
                if (trailers == null) {
                    trailers = new ArrayList<>();
                }
                trailers.add(trailerBuilder.build());
            }

        } else if (hashCode == FEATURE_TAG_HASH) {
            inFeature = false;

        } else if (hashCode == OFFERS_TAG_HASH) {
            inOffers = false;

        } else if (hashCode == OFFER_TAG_HASH) {
            // Every ended offer is appended; the lazy list covers an offer that ends before any
            // main item start has reset the list.
            if(offers == null) {
                offers = new ArrayList<>();
            }
            offers.add(offerBuilder.build());

        } else if (hashCode == CROSS_SELLING_TAG_HASH) {
            inCrossSelling = false;

        } else if (hashCode == PACK_ITEMS_TAG_HASH) {
            inPackItems = false;

        } else if (hashCode == BONUS_TAG_HASH) {
            inBonus = false;

        } else if (hashCode == STREAM_TAG_HASH) {
            // streams are attached to the current offer
            if (streamBuilder != null && offerBuilder != null && inOffers) {
                // build stream.
                SFRStream builtStream = streamBuilder.build();

                // remember the Smooth Streaming PlayReady "abr" URLs: the first one and one per offer
                if (builtStream.getProtocol() == SFRStream.Protocol.SS &&
                        builtStream.getDrmType() == SFRStream.DrmType.PR_DRM &&
                        TextUtils.equals(builtStream.getExtra(SFRStream.StreamParams.canalDiffusionKey), "abr")) {
                    // Only a stream passing all three tests records its URL. The first non-empty
                    // URL becomes defaultStreamUrl, and each non-empty URL is stored under the
                    // current offer's id, so a later matching stream of the same offer overwrites
                    // the earlier URL.
                    final String streamUrl = textOrDefault(textBuffer, null);
                    if (defaultStreamUrl == null && !TextUtils.isEmpty(streamUrl)) {
                        defaultStreamUrl = streamUrl;
                    }
                    if (streamUrlByOffer == null) {
                        streamUrlByOffer = new HashMap<>();
                    }
                    if (!TextUtils.isEmpty(streamUrl)) {
                        streamUrlByOffer.put(offerBuilder.getId(), streamUrl);
                    }
                }
                // Every stream built inside an offer is attached to it, whether or not its URL was
                // recorded.
                offerBuilder.addStream(builtStream);
            }

        } else {
            // Check primitive field items
            for (int i = 0; i < FIELD_TAG_HASHES.length; i++) {
                // Each index is handled by the switch and returns. Routing relies on the container
                // flags still being set, which holds because containers close after their
                // children.
                if (hashCode == FIELD_TAG_HASHES[i]) {
                    switch (i) {
                        case 0:
                            try {
                                // The time text is parsed as a decimal int for the main item's
                                // position; text such as "12a" or an empty buffer throws
                                // NumberFormatException and leaves the position unchanged.
                                itemBuilder.withPosition(Integer.valueOf(Integer.parseInt(textBuffer.toString())));
                            } catch (NumberFormatException e) {
                                // not a number: ignored
                            }
                            return;

                        case 1:
                            // long_description goes to the bonus first, then to the pack item, and
                            // otherwise to the main item builder, even inside cross selling or
                            // offers.
                            if (inBonus) {
                                bonusBuilder.withDescription(textBuffer.toString());
                            } else if (inPackItems) {
                                packItemBuilder.withDescription(textBuffer.toString());
                            } else {
                                itemBuilder.withDescription(textBuffer.toString());
                            }
                            return;

                        case 2:
                        case 3:
                            if (castMembers == null) {
                                castMembers = new ArrayList<>();
                            }

                            // Each realisateur or acteur element becomes one cast entry with a
                            // fixed function label and the seq level read at its start tag.
                            ServiceInfo2.Builder builder = ServiceInfo2.builder()
                                    .setRealName(textBuffer.toString());

                            if (i == 2) {
                                builder.setFunction("REALISATEUR");
                            } else if (i == 3) {
                                builder.setFunction("ACTEUR");
                            }
                            builder.setLevel(castSeq);
                            castMembers.add(builder.build());
                            return;

                        case 4:
                            if (tags == null) {
                                tags = new LinkedList<>();
                            }
                            // The tag id comes from this element's start tag; tags are kept in a
                            // LinkedList and attached unsorted.
                            tags.add(LabeledItem.builder().setId(tagId).setLabel(textBuffer.toString()).build());
                            return;

                        case 5:
                            // title goes to the first open container in the order offers, pack
                            // items, cross selling, bonus; the main item gets it only outside all
                            // of these and outside features and trailers.
                            if(inOffers) {
                                offerBuilder.setTitle(textBuffer.toString());
                            }
                            else if(inPackItems) {
                                packItemBuilder.withName(textBuffer.toString());
                            }
                            else if(inCrossSelling) {
                                crossSellingBuilder.withName(textBuffer.toString());
                            }
                            else if(inBonus) {
                                bonusBuilder.withTitle(textBuffer.toString());
                            }
                            else if (!inBonus && !inCrossSelling && !inFeature && !inTrailer) {
                                itemBuilder.withName(textBuffer.toString());
                            }
                            return;

                        case 6:
                            // For pack items both short and long descriptions go to
                            // withDescription, so whichever ends later wins.
                            if (inPackItems) {
                                packItemBuilder.withDescription(textBuffer.toString());
                            }
                            return;

                        case 7:
                            // Prices are kept as raw text on the current offer and ignored
                            // elsewhere.
                            if (inOffers) {
                                offerBuilder.setCatalogPrice(textBuffer.toString());
                            }
                            return;

                        case 8:
                            if (inOffers) {
                                offerBuilder.setCurrentPrice(textBuffer.toString());
                            }
                            return;

                        case 9:
                            if (inOffers) {
                                // Offer duration is parsed as an int; non-numeric text leaves it
                                // unset.
                                try {
                                    offerBuilder.setDuration(Integer.parseInt(textBuffer.toString()));
                                } catch (NumberFormatException e) {
                                    // not a number: ignored
                                }
                            }
                            return;

                        case 10:
                            try {
                                // lefttime text is parsed as an int and passed to
                                // withDurationSeconds; non-numeric text is ignored.
                                itemBuilder.withDurationSeconds(Integer.parseInt(textBuffer.toString()));
                            } catch (NumberFormatException e) {
                                // not a number: ignored
                            }
                            return;

                        case 11:
                            // endRentDate text is stored unparsed through withContentId.
                            itemBuilder.withContentId(textBuffer.toString());
                            return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Prefers annee_de_sortie_en_salle and falls back to annee_de_production only when the first
     * gives null; returns null when both do.
     */
    private Integer readYear(Attributes attrs) {
        Integer year = getIntegerAttribute(attrs, "annee_de_sortie_en_salle");
        if (year == null){
            year = getIntegerAttribute(attrs, "annee_de_production");
        }
        return year;
    }
}
