/*
 * Collects VodItemBase entries from an items list and exposes them through getItems once parsing
 * is done. Each item tag starts a builder from its attributes, and the text of title, lefttime and
 * endRentDate children fills further fields. The item is added at its end tag unless its legal
 * rating attribute equals "-18".
 */
package com.welvelia.android.tv.vod.parse;

import java.util.ArrayList;
import java.util.List;

import com.welvelia.android.tv.model.vod.VodItemBase;
import com.welvelia.android.tv.model.vod.VodTypes;

import org.xml.sax.Attributes;

public class VodListHandler extends StatusResponseHandler {
    private static final int ITEM_HASH = "item".hashCode();
    private static final int ITEMS_HASH = "items".hashCode();

    /**
     * Order matters: the index of a matching hash picks the setter in endElement (0 title, 1
     * lefttime, 2 endRentDate).
     */
    private static final int[] TAG_HASHES = {
            "title".hashCode(),
            "lefttime".hashCode(),
            "endRentDate".hashCode()
    };

    private boolean inItems = false;
    private VodItemBase.Builder itemBuilder;

    /**
     * Starts empty and is replaced by a fresh list at each items tag, so getItems reflects only
     * the last items element.
     */
    private List<VodItemBase> items = new ArrayList<VodItemBase>();
    /**
     * Rating attribute of the item being built, checked at its end tag to drop "-18" entries.
     */
    private String interdictionCnc = null;

    // For our builder
	private final StringBuilder textBuffer = new StringBuilder();
    private boolean collecting = false;


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (parsing) return;
        super.startElement(uri, localName, qName, attributes);
        // Reset the collecting flag
        collecting = false;
        // Any start tag stops collection and clears the buffer, so only text that directly follows
        // a tracked tag's start is kept.
        textBuffer.setLength(0);

        int hash = localName.hashCode();

        if (hash == ITEMS_HASH) {
            // Items closed outside an items element are built but never added.
            inItems = true;
            items = new ArrayList<VodItemBase>();

        } else if (hash == ITEM_HASH) {
            itemBuilder = VodItemBase.builder()
                    .setId(getStringAttribute(attributes, "id"))
                    .setTitle(getStringAttribute(attributes, "idVod"))
                    .setSummary(getStringAttribute(attributes, "store"))
                    .setRating(getStringAttribute(attributes, "date"))
                    .setGenre(getStringAttribute(attributes, "catalog_price"))
                    .setDownloadable(getBooleanAttribute(attributes, "inRent"))
                    .setOfferType(VodTypes.OfferType.valueOf(getStringAttribute(attributes, "type")));
            interdictionCnc = getStringAttribute(attributes, "interdiction_legale_du_cnc");

        } else {
            for (int i = 0; i < TAG_HASHES.length; i++) {
                if (hash == TAG_HASHES[i]) {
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
        if (hash == ITEMS_HASH) {
            inItems = false;

        } else if (hash == ITEM_HASH) {
            if (inItems) {
                if (items == null) {
                    items = new ArrayList<VodItemBase>();
                }

                // The comparison ignores case; any other value keeps the item.
                if (!interdictionCnc.equalsIgnoreCase("-18")) {
                    items.add(itemBuilder.build());
                }
            }

        } else {
            for (int i = 0; i < TAG_HASHES.length; i++) {
                if (hash == TAG_HASHES[i]) {
                    switch (i) {
                        case 0:
                            itemBuilder.setImageUrl(textBuffer.toString());
                            break;
                        case 1:
                            // Integer.valueOf throws NumberFormatException when the lefttime text
                            // is not a plain integer, for example "12 min".
                            itemBuilder.setDuration(Integer.valueOf(textBuffer.toString()));
                            break;
                        case 2:
                            itemBuilder.setBackdropUrl(textBuffer.toString());
                            break;
                    }
                    break;
                }
            }

        }
    }

    /**
     * Returns the field itself, not a copy; it is an empty list if no items tag was read.
     */
    public List<VodItemBase> getItems() {
        return items;
    }
}
