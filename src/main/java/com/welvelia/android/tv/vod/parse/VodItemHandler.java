/*
 * Turns a VOD catalogue XML stream, read as SAX events, into SFRVodItem objects and hands each one
 * to a VodListener when its item end tag is read. Element names are matched by comparing
 * localName.hashCode() with precomputed hashes. Category and espot tags set the parent id and
 * available flag used by the items after them. An item tag starts a builder filled from its
 * attributes, nested image tags replace its pictures, and title text is buffered between the
 * title's start and end. All state lives in fields, so one instance follows one document in event
 * order.
 */
package com.welvelia.android.tv.vod.parse;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.AgeRatingMapper;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.vod.cache2.VodStoreInfo;
import com.welvelia.android.tv.vod.listener.VodListener;

import org.xml.sax.Attributes;

public class VodItemHandler extends StatusResponseHandler {
    /**
     * Hashes of the element names; both callbacks compare these with localName.hashCode() rather
     * than comparing strings.
     */
    private static final int CATEGORY_HASH = "category".hashCode();
    private static final int ESPOT_HASH = "espot".hashCode();
    private static final int ITEM_HASH = "item".hashCode();
    private static final int IMAGE_HASH = "image".hashCode();
    /**
     * The index of a matching hash selects the branch of the switch in endElement, where index 0
     * stores the title.
     */
    private static final int[] TITLE_HASHES = {"title".hashCode()};

    /**
     * Holds the current title text: it is cleared on every start tag, and characters appends to it
     * only while collecting is true.
     */
    private final StringBuilder textBuffer = new StringBuilder();
    private boolean collecting = false;
    /**
     * Parent id given to each built item; it stays empty unless a constructor or a category or
     * espot tag sets it.
     */
    private String categoryId = "";
    private String title;
    /**
     * Store name that items must match; null or empty lets every item through.
     */
    private String storeFilter = null;
    /**
     * Passed to withAvailable for each item: true after an espot tag, false after a category tag.
     */
    private boolean espot = false;

    private String primaryType = "majaq";
    private String secondaryType = "landscape";
    private SFRVodItem.VodItemBuilder itemBuilder;
    /**
     * Image tags only count while this is true, between an item's start and end tags.
     */
    private boolean inItem = false;
    private final VodListener listener;

    public VodItemHandler(VodListener listener) {
        this.listener = listener;
    }

    public VodItemHandler(VodListener listener, String categoryId) {
        this.listener = listener;
        this.categoryId = categoryId;
    }

    public VodItemHandler(VodListener listener, String categoryId, String storeFilter) {
        this.listener = listener;
        this.categoryId = categoryId;
        this.storeFilter = storeFilter;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // While the inherited parsing flag is set, the event is dropped before it reaches the
        // superclass.
        if (parsing) return;
        super.startElement(uri, localName, qName, attributes);
        // Reset the collecting flag
        collecting = false;
        // Any start tag ends collection, so the buffer never carries text over from an earlier
        // element.
        textBuffer.setLength(0);

        int hash = localName.hashCode();
        if (hash == CATEGORY_HASH) {
            categoryId = getStringAttribute(attributes, "categoryId");
            espot = false;
        } else if (hash == ESPOT_HASH) {
            categoryId = getStringAttribute(attributes, "categoryId");
            espot = true;
        } else if (hash == ITEM_HASH) {
            inItem = true;
            // Reset so that an item without a title tag gets an empty name instead of the previous
            // item's title.
            title = "";
            String idVod = getStringAttribute(attributes, "idVod");
            VodTypes.Provider provider = VodStoreInfo.fromStoreName(getStringAttribute(attributes, "store"));
            SFRImageInfo imageInfo = VodStoreInfo.buildImageInfo(provider, idVod, false);

            // The store-derived image info is set as both image and image info, so a later image
            // tag can override either one separately; purchasable starts true and only a
            // secondary-type image clears it.
            itemBuilder = SFRVodItem.newBuilder()
                    .withId(getStringAttribute(attributes, "id", null))
                    .withName("")
                    .withType(VodTypes.OfferType.fromName(getStringAttribute(attributes, "type")))
                    .withCategory(VodTypes.SeriesLevel.fromLabel(getStringAttribute(attributes, "typePack")))
                    .withImageInfo(imageInfo)
                    .withPurchasable(true)
                    .withImage(imageInfo)
                    .withQuality(SFRCommonType.VIDEO_QUALITY.fromString(getStringAttribute(attributes, "type_de_video")))
                    .withFrozen(getBooleanAttribute(attributes, "bonus", false))
                    .withOrder(VodStoreInfo.minutesToSeconds(getIntegerAttribute(attributes, "duree_du_programme")))
                    .withCsa(AgeRatingMapper.fromSignedString(getStringAttribute(attributes, "interdiction_legale_du_cnc")))
                    .withSortOrder(Integer.valueOf(getIntAttribute(attributes, "nombre_etoiles_spectateur")))
                    .withCount(Integer.valueOf(getIntAttribute(attributes, "annee_de_sortie_en_salle")))
                    .withAudioVersion(SFRCommonType.AudioVersion.fromString(getStringAttribute(attributes, "version_audio")))
                    .withCast(getStringAttribute(attributes, "format_audio", null))
                    .withSummary(getStringAttribute(attributes, "catalog_price", null))
                    .withDirectors(getStringAttribute(attributes, "current_price", null))
                    .withSubtitle(getStringAttribute(attributes, "bandeau"))
                    .withSeasonCount(getIntegerAttribute(attributes, "componentsCount"))
                    .withCatalog(provider)
                    .withNew(getBooleanAttribute(attributes, "inRent"))
                    .withRank(getIntAttribute(attributes, "seq", 0));

        } else if (hash == IMAGE_HASH) {
            if (inItem) {
                String type = getStringAttribute(attributes, "type");
                String src = getStringAttribute(attributes, "src");
                // An image with an empty or missing src leaves the defaults in place, and a type
                // matching neither primaryType nor secondaryType is ignored.
                if (!TextUtils.isEmpty(src)) {
                    if (TextUtils.equals(type, primaryType)) {
                        itemBuilder.withImage(VodStoreInfo.imageInfoFromUrl(src));

                    } else if (TextUtils.equals(type, secondaryType)) {
                        itemBuilder.withImageInfo(VodStoreInfo.imageInfoFromUrl(src))
                                .withPurchasable(false);
                    }
                }
            }

        } else {
            // Any other element whose name hash is in TITLE_HASHES turns on text collection until
            // the next start or end tag.
            for (int i = 0; i < TITLE_HASHES.length; i++) {
                if (hash == TITLE_HASHES[i]) {
                    // Enable collecting of text data on element end
                    collecting = true;
                    break;
                }
            }
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (parsing) return;
        super.characters(ch, start, length);
        if (collecting) textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (parsing) return;
        super.endElement(uri, localName, qName);
        // Reset the collecting flag
        collecting = false;

        // Test for element type
        int hash = localName.hashCode();
        if (hash == ITEM_HASH) {
            inItem = false;
            // Assign title
            itemBuilder.withName(title);
            // The category id and espot flag come from the last category or espot tag read before
            // this end tag, or from the constructor if no such tag was seen.
            itemBuilder.withAvailable(espot);
            itemBuilder.withParentId(categoryId);
            SFRVodItem item = itemBuilder.build();

            if (item != null) {
                item.getType();
                // The item is delivered only when its id is non-empty, a listener exists, and
                // either no store filter is set or the filter equals the store name derived from
                // the item's catalog.
                if (!TextUtils.isEmpty(item.getId())
                        && (TextUtils.isEmpty(storeFilter) || TextUtils.equals(storeFilter, VodStoreInfo.getStoreName(item.getCatalog())))
                        && listener != null) {
                    listener.onVodItem(item);
                }
            }

        } else {
            for (int i = 0; i < TITLE_HASHES.length; i++) {
                if (hash == TITLE_HASHES[i]) {
                    switch (i) {
                        case 0:
                            // The buffer only holds text read since the last start tag. Example:
                            // title start, text "A", child start (buffer cleared), child end,
                            // title end gives an empty title.
                            title = textBuffer.toString();
                            break;
                    }
                    break;
                }
            }

        }
    }
}
