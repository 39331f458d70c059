/*
 * Turns an XML reply into EpgRow objects, one per doc element that carries an id entry. The three
 * SAX callbacks share state. startElement resets the per-document fields on doc and, for date or
 * str children inside a doc, remembers the hash of their name attribute. characters accumulates
 * text. endElement stores that text in the field the remembered hash selects and, on the closing
 * doc, appends a row. Every callback returns at once while the inherited upToDate flag is set.
 */
package com.welvelia.android.tv.epg.cache.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Collects the fields of each <code>doc</code> element into an {@link EpgRow}.
 */
public final class ProgramSaxHandler extends MethodResponseHandler {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ProgramSaxHandler.class);

    /**
     * These constants hold hashes of name attribute values, or of element names for doc, date and
     * str; matching compares hashes only.
     */
    private final static int TAG_CONTENT_PROVIDER_NAME = "content-provider-name".hashCode();

    private final static int TAG_ORIGINAL_TITLE = "original-title".hashCode();

    private final static int TAG_SUB_TITLE = "sub-title".hashCode();

    private final static int TAG_TITLE = "title".hashCode();

    private final static int TAG_MEDIA_TYPE = "media-type".hashCode();

    private final static int TAG_IMG_NAME = "img-name".hashCode();

    private final static int TAG_ID = "id".hashCode();

    private final static int TAG_DIFFUSION_DATE = "diffusion-date".hashCode();

    private final static int TAG_CATEGORY = "category".hashCode();

    private final static int TAG_BUNDLE = "bundle".hashCode();

    private final static int TAG_EPG_ID = "epg-id".hashCode();

    private final static int TAG_GENRE_TV = "genre-tv".hashCode();

    private final static int TAG_CATEGORY_ID = "category-id".hashCode();

    private final static int TAG_BUNDLE_ID = "bundle-id".hashCode();

    private final static int TAG_DOC = "doc".hashCode();

    private final static int TAG_DATE = "date".hashCode();

    private final static int TAG_STR = "str".hashCode();

    /**
     * Holds the hash of the current date or str element's name attribute, or -1 when it has none;
     * it is read at the matching end tag.
     */
    private int attributeNameHash;

    /**
     * Cleared at every start tag and appended to by every text callback, so it holds the text
     * since the most recent start tag.
     */
    private final StringBuilder textBuffer4 = new StringBuilder();

    private String id = null;

    /**
     * title and category start as "" while the other fields start as null, both here and at each
     * doc reset.
     */
    private String title = "";

    private String category = "";

    private String subTitle = null;

    private String originalTitle = null;

    private String contentProviderName = null;

    private String imageName = null;

    private String mediaType = null;

    private String diffusionDate = null;

    private String epgId = null;

    private String genreTv = null;

    private String categoryId = null;

    private String bundle = null;

    private String bundleId = null;

    private boolean inDocument = false;

    /**
     * Rows are kept in document order; getPrograms hands out this same list, not a copy.
     */
    ArrayList<EpgRow> programs = new ArrayList<EpgRow>();

    public ProgramSaxHandler() {
        super();
    }

    public List<EpgRow> getPrograms() {
        return programs;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {

        if (upToDate)
            return;

        if (localName != null) {
            textBuffer4.setLength(0);

            int nameHash = localName.hashCode();
            // All fields are reset so that values from the previous doc do not carry into this
            // one.
            if (TAG_DOC == nameHash) {
                title = "";
                category = "";
                subTitle = null;
                id = null;
                originalTitle = null;
                contentProviderName = null;
                imageName = null;
                mediaType = null;
                diffusionDate = null;
                epgId = null;
                genreTv = null;
                categoryId = null;
                bundle = null;
                bundleId = null;
                inDocument = true;
            } else if ((TAG_DATE == nameHash || TAG_STR == nameHash)
                    && inDocument) {
                final String n = getStringAttributeOrNull(attributes, "name");
                attributeNameHash = -1;
                if (n != null)
                    attributeNameHash = n.hashCode();
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (upToDate)
            return;
        textBuffer4.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        if (upToDate)
            return;

        if (localName != null) {
            int nameHash = localName.hashCode();
            if (TAG_DOC == nameHash) {
                inDocument = false;
                // A doc without an id entry is dropped. For example, a doc holding only <str
                // name="title"> adds nothing, while adding <str name="id">42</str> yields a row
                // with id 42.
                if (id != null) {
                    programs.add(new EpgRow(id, title, originalTitle, subTitle,
                            category, mediaType, contentProviderName, imageName, diffusionDate,
                            epgId, genreTv, categoryId, bundleId));
                }
            } else if (TAG_DATE == nameHash
                    || (TAG_STR == nameHash && inDocument)) {
                final StringBuilder textBuffer = textBuffer4;
                // id keeps the raw text, even when it is empty, while every other field goes
                // through textOrDefault with a null default.
                if (attributeNameHash == TAG_ID)
                    this.id = textBuffer.toString();
                else if (attributeNameHash == TAG_TITLE)
                    title = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_SUB_TITLE)
                    subTitle = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_ORIGINAL_TITLE)
                    originalTitle = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_CONTENT_PROVIDER_NAME)
                    contentProviderName = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_IMG_NAME)
                    imageName = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_MEDIA_TYPE)
                    mediaType = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_DIFFUSION_DATE)
                    diffusionDate = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_CATEGORY)
                    category = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_BUNDLE)
                    bundle = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_EPG_ID)
                    epgId = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_GENRE_TV)
                    genreTv = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_CATEGORY_ID)
                    categoryId = textOrDefault(textBuffer, null);
                else if (attributeNameHash == TAG_BUNDLE_ID)
                    bundleId = textOrDefault(textBuffer, null);
            }
        }
    }
}
