/*
 * Streams a bundles and categories XML response and turns each category element into a
 * ReplayCategoryData tagged with its bundle and parent category. The SAX callbacks share mutable
 * state: startElement opens bundles and categories and arms text capture, characters fills one
 * shared buffer, and endElement copies that text into the current category and closes scopes. A
 * stack of enclosing ids tracks nesting, so each category learns its parent. When a bundle closes
 * and the settings display it, its category list goes to the listener; when the bundles element
 * closes, the ids of the reported bundles follow.
 */
package com.welvelia.android.tv.vod.parser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.replay.data.ReplayCategoryData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAX parser for loading VOD categories tree,
 * parsing results are emitted with an instance of {@link VodParseListener}.
 */
public class BundlesParser extends MethodResponseHandler {

    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger(BundlesParser.class);

    /**
     * Element names are matched by comparing the local name's hashCode with these precomputed
     * values, not by comparing strings.
     */
    private static final int BUNDLES_HASH = "bundles".hashCode();
    private static final int BUNDLE_HASH = "bundle".hashCode();
    private static final int CATEGORIES_HASH = "categories".hashCode();
    private static final int CATEGORY_HASH = "category".hashCode();
    private static final int TITLE_HASH = "title".hashCode();
    private static final int SUMMARY_HASH = "summary".hashCode();
    private static final int GENRE_HASH = "genre-tv".hashCode();
    private static final int IMG_NAME_HASH = "img-name".hashCode();
    private static final int ORDER_HASH = "order".hashCode();
    // Elements whose text content is collected
    private static final List<Integer> FIELD_HASHES = Arrays.asList(TITLE_HASH, SUMMARY_HASH, GENRE_HASH,
            IMG_NAME_HASH, ORDER_HASH);

    /**
     * Category being filled; field elements such as title or order write into the most recently
     * started category, even after a nested child category has ended.
     */
    private ReplayCategoryData currentCategory = null;
    // Ids of the enclosing bundle / categories, the top one is the parent of the current category
    private final Stack<String> categoryStack = new Stack<>();
    /**
     * Id of the open category, or null between categories, since every category end clears it.
     */
    private String currentCategoryId;
    private String currentBundleId;

    private final AppSettings model;
    private final VodParseListener listener;

    /**
     * True while the current category has not yet been added to the list; it stops a category from
     * being added twice.
     */
    private boolean inCategory;
    /**
     * Set at each bundle start from the settings and read by emitBundle to decide whether that
     * bundle is reported.
     */
    private boolean bundleMatched;
    /**
     * Ids of the reported bundles in document order, handed to the listener once, at the end of
     * the bundles element.
     */
    private final List<String> bundleIds = new LinkedList<>();
    /**
     * A new list is created at each bundle start, so each list given to the listener holds only
     * one bundle's categories.
     */
    private List<ReplayCategoryData> categories = new ArrayList<>();

    private boolean readingText;
    private final StringBuilder textBuffer = new StringBuilder();


    // =============================================================================================
    // Constructors
    // =============================================================================================

    public BundlesParser(AppSettings model, VodParseListener listener) {
        this.model = model;
        this.listener = listener;
    }


    // =============================================================================================
    // Overriding
    // =============================================================================================

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);
        int hash = localName.hashCode();
        // Resetting at every start tag leaves only the innermost element's text in the buffer, so
        // text before a child element is discarded.
        readingText = false;
        textBuffer.setLength(0);

        if (hash == BUNDLE_HASH) {
            currentBundleId = getStringAttribute(attributes, "id", null);
            categories = new ArrayList<>();
            bundleMatched = model.isDisplayedFor(currentBundleId);

        } else if (hash == CATEGORIES_HASH) {
            // A categories element opened inside an open category adds that parent now, so parents
            // precede their children in the list; clearing inCategory stops its end tag from
            // adding it again.
            if (inCategory) {
                categories.add(currentCategory);
            }
            inCategory = false;
            // The pushed id is the parent for the categories inside; at bundle level there is no
            // category id, so the bundle id is pushed instead.
            if (currentCategoryId == null) {
                categoryStack.push(currentBundleId);
            } else {
                categoryStack.push(currentCategoryId);
            }

        } else if (hash == CATEGORY_HASH) {
            inCategory = true;
            currentCategoryId = getStringAttributeOrNull(attributes, "id");
            // peek needs an open categories element; a category outside one finds an empty stack
            // and Stack throws EmptyStackException.
            String parentCategoryId = categoryStack.peek();
            // A category directly under the bundle has no parent category
            parentCategoryId = TextUtils.equals(parentCategoryId, currentBundleId) ? null : parentCategoryId;
            // Only whether nb-emphases is positive is kept, and a missing attribute reads as zero,
            // giving false; activation is true when absent.
            int nbEmphases = getIntAttributeOrZero(attributes, "nb-emphases");
            currentCategory = new ReplayCategoryData(currentCategoryId, currentBundleId, parentCategoryId,
                    getStringAttributeOrNull(attributes, "type"), nbEmphases > 0,
                    getBooleanAttribute(attributes, "activation", true));

        } else if (FIELD_HASHES.contains(hash)) {
            readingText = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        readingText = false;
        int hash = localName.hashCode();

        if (hash == BUNDLES_HASH) {
            emitBundleIds();

        } else if (hash == BUNDLE_HASH) {
            emitBundle();

        } else if (hash == CATEGORIES_HASH) {
            // Balances the push made at the start tag, so the enclosing parent id is back on top.
            categoryStack.pop();

        } else if (hash == CATEGORY_HASH) {
            // A leaf category is added here; a category with children was already added when its
            // categories element opened.
            if (inCategory) {
                categories.add(currentCategory);
            }
            inCategory = false;
            currentCategoryId = null;

        } else if (hash == TITLE_HASH) {
            // Buffered text goes to the current category's setters as mapped here: title to
            // subtitle, summary to description, genre-tv to synopsis, img-name to credits.
            currentCategory.setSubtitle(textBuffer.toString());

        } else if (hash == SUMMARY_HASH) {
            currentCategory.setDescription(textBuffer.toString());

        } else if (hash == GENRE_HASH) {
            currentCategory.setSynopsis(textBuffer.toString());

        } else if (hash == IMG_NAME_HASH) {
            currentCategory.setCredits(textBuffer.toString());

        } else if (hash == ORDER_HASH) {
            // order text becomes the position, read with textAsIntOrZero.
            currentCategory.setPosition(textAsIntOrZero(textBuffer));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);
        // SAX may deliver one element's text in several chunks, so chunks are appended, not
        // assigned.
        if (readingText) {
            textBuffer.append(ch, start, length);
        }
    }


    // =============================================================================================
    // Internals
    // =============================================================================================

    private void emitBundle() {
        // A bundle is reported only with a listener, a non-empty id and a display match, and only
        // then is its id recorded, so onBundleIds lists exactly the reported bundles.
        if (listener != null && !TextUtils.isEmpty(currentBundleId) && bundleMatched) {
            bundleIds.add(currentBundleId);
            listener.onBundleCategories(currentBundleId, categories);
        }
    }

    private void emitBundleIds() {
        if (listener != null) {
            listener.onBundleIds(bundleIds);
        }
    }
}
