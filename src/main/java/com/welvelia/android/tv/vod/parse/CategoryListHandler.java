/*
 * Parses a SAX stream of nested category lists into VodCategory objects and passes each one to the
 * VodListener as soon as it is known. startElement builds a category from its attributes,
 * characters collects title or date text, and endElement applies that text. A stack of parent ids
 * gives each category its parent, and a running counter gives its order. When a date element's
 * text equals the date given to the constructor, the inherited parsing flag is set, and every
 * callback then returns at once, so the rest of the document is skipped.
 */
package com.welvelia.android.tv.vod.parse;

import android.text.TextUtils;

import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.vod.cache2.VodStoreInfo;
import com.welvelia.android.tv.vod.listener.VodListener;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

public class CategoryListHandler extends StatusResponseHandler {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CategoryListHandler.class);

    /**
     * Tags are recognised by comparing the String.hashCode of the local name with these
     * precomputed values, not by comparing the strings themselves.
     */
    private static final int CATEGORIES_TAG_HASH = "categories".hashCode();
    private static final int CATEGORY_TAG_HASH = "category".hashCode();

    /**
     * These are indexes into FIELD_TAG_HASHES, and endElement switches on the loop index, so the
     * array order must match these constants.
     */
    private static final int TAG_CATEGORY_TITLE = 0;
    private static final int TAG_CATEGORY_DATE = 1;
    private static final int[] FIELD_TAG_HASHES = new int[] { "title".hashCode(), "date".hashCode() };

    /**
     * A category whose id is in this list is never passed to the listener, but its id is still
     * pushed as the parent id of any categories nested inside it.
     */
    private static final List<String> EXCLUDED_IDS = Arrays.asList("141500");


    /**
     * Holds the text of the last date element read; only a value equal to targetDate stops
     * parsing.
     */
    protected String currentDate;
    private final StringBuilder textBuffer = new StringBuilder();
    private boolean collectingText = false;

    /**
     * The top of the stack is the parent id for the categories being read now: one entry is pushed
     * when a categories element starts and popped when it ends.
     */
    private final Stack<String> categoryIdStack = new Stack<>();
    /**
     * True from a category's start tag until it is emitted, so that it is sent to the listener
     * only once.
     */
    private boolean pendingCategory = false;

    private final VodListener callback;

    VodCategory.VodCategoryBuilder currentCategory = null;

    private String currentCategoryId = null;
    /**
     * Order value for the next emitted category; it advances only on emission, so excluded
     * categories leave no gap in the numbering.
     */
    private int position = 0;

    private final String targetDate;

    public CategoryListHandler(VodListener callback, String date) {
        this.callback = callback;
        this.targetDate = date;
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) {
        // After the date match in endElement sets this flag, every later event returns here.
        if (parsing) {
            return;
        }

        super.startElement(uri, localName, name, attributes);

        // The buffer is reset on every start tag, so only text after the last start tag inside a
        // title or date element is kept.
        collectingText = false;
        textBuffer.setLength(0);

        int hashCode = localName.hashCode();
        if (hashCode == CATEGORIES_TAG_HASH) {
            // The enclosing category is emitted before its child list is read, so parents reach
            // the listener before their children, and only a title that comes before the nested
            // list is included. Example: category A with a title, then a categories element
            // holding B, gives A order 0 with parent "00000", then B order 1 with parent A.
            if (pendingCategory)
            {
                addCurrentCategory();
            }
            // Cleared so that the end tag of the enclosing category does not emit it a second
            // time.
            pendingCategory = false;
            // categories without an enclosing category get the root id
            if (currentCategoryId == null) {
                categoryIdStack.push("00000");
            } else {
                categoryIdStack.push(currentCategoryId);
            }
        } else if (hashCode == CATEGORY_TAG_HASH) {
            currentCategoryId = getStringAttribute(attributes, "id");

            currentCategory = VodCategory.newBuilder().withId(currentCategoryId)
                    .withAdult(getBooleanAttribute(attributes, "adult", false))
                    .withLast(getBooleanAttribute(attributes, "leaf", false))
                    .withProductsCount(getIntAttribute(attributes, "productsCount", 0))
                    .withCatalog(VodStoreInfo.fromStoreName(getStringAttribute(attributes, "store", null)));
            pendingCategory = true;
        } else {
            // Title and date start tags only switch on text collection; the text is read when the
            // element ends.
            for (int tagType = 0; tagType < FIELD_TAG_HASHES.length; tagType++) {
                if (hashCode == FIELD_TAG_HASHES[tagType]) {
                    collectingText = true;
                    break;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (parsing) {
            return;
        }

        super.characters(ch, start, length);
        if (collectingText) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if (parsing) {
            return;
        }

        super.endElement(uri, localName, name);

        collectingText = false;

        int hashCode = localName.hashCode();
        if (hashCode == CATEGORIES_TAG_HASH) {
            // Popping restores the previous parent id, so sibling categories after a nested list
            // get the correct parent.
            categoryIdStack.pop();
        } else if (hashCode == CATEGORY_TAG_HASH) {
            if (pendingCategory)
            {
                addCurrentCategory();
            }
            pendingCategory = false;
        } else {
            for (int tagType = 0; tagType < FIELD_TAG_HASHES.length; tagType++) {
                if (hashCode == FIELD_TAG_HASHES[tagType]) {
                    switch (tagType) {
                        case TAG_CATEGORY_TITLE:
                            // The title goes to the builder of the most recently started category.
                            currentCategory.withTitle(textBuffer.toString());
                            break;
                        case TAG_CATEGORY_DATE:
                            currentDate = textBuffer.toString();
                            // same date as the requested one: ignore the rest of the document
                            if (TextUtils.equals(currentDate, targetDate)) {
                                parsing = true;
                            }
                            break;
                    }
                    break;
                }
            }
        }
    }

    private void addCurrentCategory() {
        // The check uses currentCategoryId, the id of the last category whose start tag was read.
        if (!EXCLUDED_IDS.contains(currentCategoryId)) {
            // peek needs an open categories element; on an empty stack, java.util.Stack throws
            // EmptyStackException.
            String parentId = categoryIdStack.peek();
            currentCategory.withParentId(parentId).withOrder(position++);
            callback.onCatalogItem(currentCategory.build());
        }
    }
}
