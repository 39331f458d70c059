/*
 * Parses a category's item list response and gives the listener one ReplayItemData per vod
 * element. Each item carries the source id given at construction and the id of the most recently
 * started category element. Its fields come from child element text, which characters buffers and
 * endElement stores through the item's setters.
 */
package com.welvelia.android.tv.vod.parser;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;

import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.replay.data.ReplayItemData;

/**
 * SAX parser for loading items for a VOD category,
 * parsing results are emitted with an instance of {@link VodParseListener}.
 */
public class VodItemParser extends MethodResponseHandler {

    private static final int CATEGORY_HASH = "category".hashCode();
    private static final int VOD_HASH = "vod".hashCode();
    private static final int TITLE_HASH = "title".hashCode();
    private static final int SUMMARY_HASH = "summary".hashCode();
    private static final int IMG_NAME_HASH = "img-name".hashCode();
    private static final int SEASON_LABEL_HASH = "season-label".hashCode();
    private static final int ORDER_HASH = "order".hashCode();
    private static final int DIFFUSION_DATE_HASH = "diffusion-date".hashCode();
    private static final int DURATION_HASH = "duration".hashCode();
    private static final int URL_PUB_HASH = "url-pub".hashCode();
    // Elements whose text content is collected
    private static final List<Integer> FIELD_HASHES = Arrays.asList(TITLE_HASH, SUMMARY_HASH,
            IMG_NAME_HASH, SEASON_LABEL_HASH, ORDER_HASH, DIFFUSION_DATE_HASH, DURATION_HASH, URL_PUB_HASH);

    /**
     * Not cleared after emission, so field elements write into the latest vod item started.
     */
    private ReplayItemData currentItem = null;

    private final VodParseListener listener;

    /**
     * Set at each category start and never cleared, so a vod takes the id of the latest category
     * before it, or null if none came first.
     */
    private String parentCategoryId;
    private final String sourceId;

    private boolean readingText;
    private final StringBuilder textBuffer = new StringBuilder();


    // =============================================================================================
    // Constructors
    // =============================================================================================

    public VodItemParser(String sourceId, VodParseListener listener) {
        this.sourceId = sourceId;
        this.listener = listener;
    }


    // =============================================================================================
    // Overriding
    // =============================================================================================

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);
        int hash = localName.hashCode();
        // Each start tag resets capture, so the buffer holds only the innermost element's text.
        readingText = false;
        textBuffer.setLength(0);

        if (hash == CATEGORY_HASH) {
            parentCategoryId = getStringAttributeOrNull(attributes, "id");

        } else if (hash == VOD_HASH) {
            currentItem = new ReplayItemData(getStringAttributeOrNull(attributes, "id"), sourceId,
                    parentCategoryId);

        } else if (FIELD_HASHES.contains(hash)) {
            readingText = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        readingText = false;
        int hash = localName.hashCode();

        if (hash == VOD_HASH) {
            // The item is emitted at its end tag, after all of its child fields have been stored.
            emitItem();

        } else if (hash == TITLE_HASH) {
            // title keeps the raw buffer text, which may be empty, while the other text fields go
            // through textOrNull.
            currentItem.setShortDescription(textBuffer.toString());

        } else if (hash == SUMMARY_HASH) {
            currentItem.setEpisodeTitle(textOrNull(textBuffer));

        } else if (hash == IMG_NAME_HASH) {
            currentItem.setImagePath(textOrNull(textBuffer));

        } else if (hash == SEASON_LABEL_HASH) {
            currentItem.setOriginalTitle(textOrNull(textBuffer));

        } else if (hash == ORDER_HASH) {
            // order and duration are read as integers with textAsIntOrZero.
            currentItem.setPlaybackPosition(textAsIntOrZero(textBuffer));

        } else if (hash == DIFFUSION_DATE_HASH) {
            currentItem.setCategory(textOrNull(textBuffer));

        } else if (hash == DURATION_HASH) {
            currentItem.setRank(textAsIntOrZero(textBuffer));

        } else if (hash == URL_PUB_HASH) {
            currentItem.setKeywords(textOrNull(textBuffer));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);
        // Chunks of one element's text are appended while capture is on.
        if (readingText) {
            textBuffer.append(ch, start, length);
        }
    }


    // =============================================================================================
    // Internals
    // =============================================================================================

    private void emitItem() {
        // Only the listener is checked; currentItem is passed as it stands.
        if (listener != null) {
            listener.onVodItem(currentItem);
        }
    }
}
