/*
 * Parses one VOD item's detail response into a ReplayItemData and hands it to the listener when
 * the vod element closes. startElement creates the item and its name buffers and arms text capture
 * for field elements; characters buffers their text; endElement stores it through the item's
 * setters. Each people entry is built from its function and lastname children into a director list
 * or an actor list, and tag ids into a tag list. These lists are joined with a separator and set
 * on the item when their peoples or tags element closes.
 */
package com.welvelia.android.tv.vod.parser;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;

import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.replay.data.ReplayItemData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAX parser for loading details of a VOD item,
 * parsing results are emitted with an instance of {@link VodParseListener}.
 */
public class VodDetailsParser extends MethodResponseHandler {

    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger(VodDetailsParser.class);

    private static final int VOD_HASH = "vod".hashCode();
    private static final int TITLE_HASH = "title".hashCode();
    private static final int SUMMARY_HASH = "summary".hashCode();
    private static final int GENRE_HASH = "genre-tv".hashCode();
    private static final int IMG_NAME_HASH = "img-name".hashCode();
    private static final int SEASON_LABEL_HASH = "season-label".hashCode();
    private static final int SEASON_NUM_HASH = "season-num".hashCode();
    private static final int SEASON_QUANTITY_HASH = "season-quantity".hashCode();
    private static final int EPISODE_LABEL_HASH = "episode-label".hashCode();
    private static final int EPISODE_NUM_HASH = "episode-num".hashCode();
    private static final int EPISODE_QUANTITY_HASH = "episode-quantity".hashCode();
    private static final int ORDER_HASH = "order".hashCode();
    private static final int DIFFUSION_DATE_HASH = "diffusion-date".hashCode();
    private static final int DURATION_HASH = "duration".hashCode();
    private static final int URL_PUB_HASH = "url-pub".hashCode();
    private static final int LONG_SUMMARY_HASH = "long-summary".hashCode();
    private static final int CSA_HASH = "csa".hashCode();
    private static final int YEAR_HASH = "year".hashCode();
    private static final int MOVIE_RATING_HASH = "movie-rating".hashCode();
    private static final int CONTENT_PROVIDER_NAME_HASH = "content-provider-name".hashCode();
    private static final int DEPTH_HASH = "depth".hashCode();
    private static final int CUID_HASH = "cuid".hashCode();
    private static final int PEOPLES_HASH = "peoples".hashCode();
    private static final int PEOPLE_HASH = "people".hashCode();
    private static final int FUNCTION_HASH = "function".hashCode();
    private static final int LASTNAME_HASH = "lastname".hashCode();
    private static final int TAGS_HASH = "tags".hashCode();
    private static final int TAG_HASH = "tag".hashCode();
    // Elements whose text content is collected
    private static final List<Integer> FIELD_HASHES = Arrays.asList(TITLE_HASH, SUMMARY_HASH, GENRE_HASH,
            IMG_NAME_HASH, ORDER_HASH, VOD_HASH, LONG_SUMMARY_HASH, CSA_HASH, YEAR_HASH, MOVIE_RATING_HASH,
            CONTENT_PROVIDER_NAME_HASH, DEPTH_HASH, CUID_HASH, SEASON_LABEL_HASH, SEASON_NUM_HASH,
            SEASON_QUANTITY_HASH, EPISODE_LABEL_HASH, EPISODE_NUM_HASH, EPISODE_QUANTITY_HASH,
            DIFFUSION_DATE_HASH, DURATION_HASH, URL_PUB_HASH, FUNCTION_HASH, LASTNAME_HASH, TAGS_HASH, TAG_HASH);

    private final String sourceId;
    private final VodParseListener listener;

    private ReplayItemData currentItem;
    /**
     * Role of the current person: null until a function element is read, then true for a director
     * and false for anyone else.
     */
    private Boolean isDirector;
    /**
     * Last name of the current person, or null until a lastname element supplies one.
     */
    private String currentPersonName;
    // Values are joined with a "=#=" separator
    private StringBuilder directorNames, actorNames, tagsBuffer;
    /**
     * True only between the tags start and end tags, so tag elements elsewhere are ignored.
     */
    private boolean inTags = false;

    private boolean readingText;
    private final StringBuilder textBuffer = new StringBuilder();


    // =============================================================================================
    // Constructors
    // =============================================================================================

    public VodDetailsParser(String sourceId, VodParseListener listener) {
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
        readingText = false;
        textBuffer.setLength(0);

        // The name builders are new for each vod element, so names never carry from one item into
        // the next.
        if (hash == VOD_HASH) {
            currentItem = new ReplayItemData(getStringAttributeOrNull(attributes, "id"), sourceId,
                    getStringAttributeOrNull(attributes, "parent-category-id"));
            directorNames = new StringBuilder();
            actorNames = new StringBuilder();

        } else if (hash == TAGS_HASH) {
            inTags = true;
            // A new buffer per tags element; each tags end overwrites the item's tag value, so a
            // later tags element replaces an earlier one.
            tagsBuffer = new StringBuilder();

        } else if (hash == TAG_HASH) {
            // Each tag contributes its id attribute, not its text: ids a and b give "a=#=b=#=",
            // with a trailing separator.
            if (inTags)
            { tagsBuffer.append(getStringAttributeOrNull(attributes, "id")).append("=#=");
            }

        } else if (hash == PEOPLE_HASH) {
            // Clearing both values means a person missing either child is skipped at its end tag
            // instead of reusing the previous person's values.
            isDirector = null;
            currentPersonName = null;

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
            emitItem();
            // Clearing the item makes the null checks in the people, peoples and tags handling
            // skip content after the vod element.
            currentItem = null;

        } else if (hash == TITLE_HASH) {
            // Buffered text goes to the item's setters as mapped here, e.g. title to short
            // description, summary to episode title, genre-tv to summary.
            currentItem.setShortDescription(textBuffer.toString());

        } else if (hash == SUMMARY_HASH) {
            currentItem.setEpisodeTitle(textBuffer.toString());

        } else if (hash == GENRE_HASH) {
            currentItem.setSummary(textBuffer.toString());

        } else if (hash == IMG_NAME_HASH) {
            currentItem.setImagePath(textBuffer.toString());

        } else if (hash == ORDER_HASH) {
            // Numeric elements are read with textAsIntOrZero; the other fields use textOrNull or
            // the raw buffer text.
            currentItem.setPlaybackPosition(textAsIntOrZero(textBuffer));

        } else if (hash == LONG_SUMMARY_HASH) {
            currentItem.setSeriesTitle(textBuffer.toString());

        } else if (hash == CSA_HASH) {
            currentItem.setEpisode(textAsIntOrZero(textBuffer));

        } else if (hash == YEAR_HASH) {
            currentItem.setContentType(textAsIntOrZero(textBuffer));

        } else if (hash == MOVIE_RATING_HASH) {
            currentItem.setYear(textAsIntOrZero(textBuffer));

        } else if (hash == CONTENT_PROVIDER_NAME_HASH) {
            currentItem.setAuthor(textBuffer.toString());

        } else if (hash == DEPTH_HASH) {
            currentItem.setDuration(textAsIntOrZero(textBuffer));

        } else if (hash == CUID_HASH) {
            currentItem.setCopyright(textOrNull(textBuffer));

        } else if (hash == SEASON_LABEL_HASH) {
            currentItem.setOriginalTitle(textOrNull(textBuffer));

        } else if (hash == SEASON_NUM_HASH) {
            currentItem.setViewCount(textAsIntOrZero(textBuffer));

        } else if (hash == SEASON_QUANTITY_HASH) {
            currentItem.setLikeCount(textAsIntOrZero(textBuffer));

        } else if (hash == EPISODE_LABEL_HASH) {
            currentItem.setStreamUrl(textOrNull(textBuffer));

        } else if (hash == EPISODE_NUM_HASH) {
            currentItem.setRating(textAsIntOrZero(textBuffer));

        } else if (hash == EPISODE_QUANTITY_HASH) {
            currentItem.setMinAge(textAsIntOrZero(textBuffer));

        } else if (hash == DIFFUSION_DATE_HASH) {
            currentItem.setCategory(textOrNull(textBuffer));

        } else if (hash == DURATION_HASH) {
            currentItem.setRank(textAsIntOrZero(textBuffer));

        } else if (hash == URL_PUB_HASH) {
            currentItem.setKeywords(textOrNull(textBuffer));

        } else if (hash == FUNCTION_HASH) {
            String fonction = textOrNull(textBuffer);
            // Any text other than director, ignoring case, and a missing function text both make
            // the person an actor.
            isDirector = fonction != null && fonction.equalsIgnoreCase("director");

        } else if (hash == LASTNAME_HASH) {
            currentPersonName = textOrNull(textBuffer);

         } else if (hash == PEOPLE_HASH) {
            // Example: a person with function Director and lastname Doe, then one with function
            // Actor and lastname Roe, give directors "Doe=#=" and actors "Roe=#=" at peoples end.
            if (currentItem!= null && isDirector != null && currentPersonName != null) {
                if (isDirector) {
                    directorNames.append(currentPersonName).append("=#=");
                } else {
                    actorNames.append(currentPersonName).append("=#=");
                }
            }

        } else if (hash==PEOPLES_HASH) {
            if (currentItem != null) {
                // An empty list is stored as null rather than an empty string.
                currentItem.setDirectorsRaw((directorNames.length() == 0) ? null : directorNames.toString());
                currentItem.setActorsRaw((actorNames.length() == 0) ? null : actorNames.toString());
            }

        } else if (hash == TAGS_HASH) {
            inTags = false;
            if (currentItem != null) {
                currentItem.setTagsRaw(tagsBuffer.length() != 0 ? tagsBuffer.toString() : null);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);
        // Text may arrive in several chunks, so chunks are appended while capture is on.
        if (readingText) {
            textBuffer.append(ch, start, length);
        }
    }


    // =============================================================================================
    // Internals
    // =============================================================================================

    public void emitItem() {
        // Skips the call when there is no listener or no open item.
        if (listener != null && currentItem != null) {
            listener.onVodItem(currentItem);
        }
    }
}
