/*
 * Turns a SAX XML response into a list of EditoGroup universes, each holding its Edito editorials,
 * as long as the inherited upToDate flag is false. startElement resets the per-universe or
 * per-editorial state and decides whether the text that follows is buffered. characters appends
 * that text. endElement stores the text in a field chosen by the enclosing context, and when a
 * universe or editorial-info element closes it builds the object. Editorials go into the current
 * universe's list, which is attached when the universe closes. Callers read the results through
 * getUniverses or getStatusCode.
 */
package com.welvelia.android.tv.universe.sync;

import android.graphics.Color;
import android.text.TextUtils;

import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.epg.cache.parser.StreamRequestException;
import com.welvelia.android.tv.e.api.urls.TvServiceClient;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.home.Edito;
import com.welvelia.android.tv.model.home.EditoGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class UniverseXmlHandler extends MethodResponseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UniverseXmlHandler.class);

    /**
     * Elements are recognised by comparing the String.hashCode of the local name with these
     * precomputed values, not by comparing strings.
     */
    private static final int universesTag = "universes".hashCode();
    private static final int universeTag = "universe".hashCode();
    private static final int editorialInfoTag = "editorial-info".hashCode();
    private static final int imageTag = "image".hashCode();
    private static final int colorTag = "color".hashCode();
    /**
     * Lists the field elements whose text is collected. endElement switches on the array index,
     * not the hash, so inserting or reordering entries shifts every case number. "image" sits at
     * index 3 and also equals imageTag, so only image elements not taken by the logo check in
     * startElement reach this table.
     */
    private static final int[] tagHashes = new int[]{
            "name".hashCode(),
            "description".hashCode(),
            "order".hashCode(),
            "image".hashCode(),
            "title".hashCode(),
            "link".hashCode(),
            // universe logo
            "img-name".hashCode(),
            "xportrait".hashCode(),
            "yportrait".hashCode(),
            "xpaysage".hashCode(),
            "ypaysage".hashCode(),
            "reserved1".hashCode(),
            "reserved2".hashCode(),
            "frequency".hashCode()
    };
    /**
     * Holds the text of the current field element. It is cleared at every start tag so earlier
     * text never leaks in, and appended to because characters may deliver one element's text in
     * several calls.
     */
    private final StringBuilder textBuffer = new StringBuilder();
    private boolean collectingText = false;
    private final String appId;
    /**
     * Counts editorial-info elements across the whole document and is never reset per universe; it
     * is used as the suffix of each editorial id.
     */
    private int editorialCount = 0;
    //Universe
    private boolean inUniverse = false;

    private String universeId = "";
    private int universeOrder = 0;
    private String universeName = "";
    private List<Edito> editorials = null;
    private String displayJSON = null;
    private String mosaicJSON = null;

    //Editorials
    private boolean inEditorial = false;
    private String editorialId = "";
    private int editorialOrder = 0;
    private String editorialTitle = "";
    private String editorialImageName = null;
    private String editorialDescription = "";
    private String editorialLink = null;
    private int editorialFrequency;

    //Universe logo
    private boolean inImage = false;
    private String universeImageName = null;
    private Integer landscapeX;
    private Integer landscapeY;
    /**
     * Holds the universe's image_zone_background colour, reset for each universe. It is also
     * copied into each editorial as that editorial closes.
     */
    private Integer backgroundColor = null;

    /**
     * Collects the finished universes in document order. A universe is appended when its closing
     * element is read, and this class never clears the list.
     */
    List<EditoGroup> universes = new ArrayList<EditoGroup>();

    public UniverseXmlHandler(String appId) {
        this.appId = appId;
    }

    /**
     * @return the version read from the response
     * @throws StreamRequestException if the parsing failed
     */
    public int getStatusCode() throws StreamRequestException {
        // When parsing failed, the result built by the parent is thrown instead of returning the
        // version.
        if (isFailed()) {
            throw buildResult();
        }
        return getVersion();
    }

    /**
     * @return the parsed universes
     * @throws StreamRequestException if the parsing failed
     */
    public List<EditoGroup> getUniverses() throws StreamRequestException {
        if (isFailed()) {
            throw buildResult();
        }
        return universes;
    }

    // //////////////////////////////////////////////////////////////////////
    // parsing callbacks

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes attrs) {

        // Once upToDate is set, every callback skips both the parent handling and this handler's
        // own state changes.
        if (!upToDate) {
            super.startElement(namespaceURI, localName, qName, attrs);
            // erase text buffer
            collectingText = false;
            textBuffer.setLength(0);

            int hash = localName.hashCode();

            // A universe start resets all per-universe state, so nothing from the previous
            // universe carries over.
            if (hash == universeTag) {
                inUniverse = true;
                universeOrder = 0;
                universeName = "";
                editorials = new LinkedList<Edito>();
                backgroundColor = null;
                landscapeY = null;
                landscapeX = null;
                // A missing or empty id attribute makes the universe be dropped when it closes.
                universeId = attrs.getValue("id");
                mosaicJSON = null;
                displayJSON = null;
                universeImageName = null;

            } else if (hash == editorialInfoTag) {
                inEditorial = true;
                editorialOrder = 0;
                editorialTitle = "";
                editorialImageName = null;
                editorialDescription = "";
                editorialLink = null;
                editorialFrequency = 0;
                // The id joins the universe id and the running counter: with editorialCount at 2
                // and universe id "7", the id becomes "72" and the counter moves to 3.
                editorialId = universeId + (editorialCount++);

            } else if (hash == imageTag && !inEditorial
                    && TextUtils.equals(getStringAttributeOrNull(attrs, "app-id"), appId)) {
                // Universe Logo image info
                inImage = true;
            } else if (hash == colorTag && inUniverse
                    && TextUtils.equals(getStringAttributeOrNull(attrs, "type"), "image_zone_background")) {
                // Color.parseColor throws on an unknown colour string; such a value is skipped.
                String color = attrs.getValue("value");
                // An absent or empty value leaves backgroundColor as it was, which is null unless
                // an earlier colour element in this universe set it.
                if (!TextUtils.isEmpty(color)) {
                    try {
                        backgroundColor = Color.parseColor(color);
                    } catch (IllegalArgumentException e) {
                        LOG.warn("Unknown background color: {}", color);
                    }
                }
            } else {
                // get straight to the interesting bits...
                for (int i = 0, l = tagHashes.length; i < l; i++) {
                    // Any other element whose hash is in tagHashes switches collecting on. An
                    // image element inside an editorial, or one whose app-id differs from appId,
                    // arrives here as index 3.
                    if (hash == tagHashes[i]) {
                        // we are going to collect some text
                        collectingText = true;
                        // all done, exit the for loop
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!upToDate) {
            super.characters(ch, start, length);
            // Text outside the field elements, such as whitespace between tags, is dropped here.
            if (collectingText) {
                // we are in a text tag, just collect the text
                textBuffer.append(ch, start, length);
            }
            // !!! no need to analyze other characters
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (!upToDate) {
            super.endElement(namespaceURI, localName, qName);

            // Cleared at every end tag, so text between sibling elements is not appended to the
            // buffer.
            collectingText = false;

            int hash = localName.hashCode();
            // Closing a universe builds it from the state gathered since its start tag, but only
            // when it has a non-empty id.
            if (hash == universeTag) {
                inUniverse = false;
                // the universe is complete, add it to the list
                if (!TextUtils.isEmpty(universeId)) {

                    // Parse the display JSON
                    if (!TextUtils.isEmpty(displayJSON)) {
                        try {
                            JSONObject obj = new JSONObject(displayJSON);
                            obj.optInt("starbuck_display");
                        } catch (JSONException e) {
                            //Do nothing
                        }
                    }

                    // Parse the mosaic JSON
                    if (!TextUtils.isEmpty(mosaicJSON)) {
                        try {
                            JSONObject obj = new JSONObject(mosaicJSON);
                            obj.optInt("starbuck_mosaic_aligned");
                        } catch (JSONException e) {
                            //Do nothing
                        }
                    }

                    EditoGroup.EditoGroupBuilder u = EditoGroup.newBuilder();
                    u.setId(universeId);
                    u.setName(universeName);
                    u.setOrder(universeOrder);
                    // The logo URI comes from TvServiceClient.imageUrl in the LIVE section.
                    // universeImageName is null when no image element with a matching app-id held
                    // an img-name.
                    u.setLogoInfo(SFRImageInfo.builder().setUri(
                    		TvServiceClient.imageUrl(false, TvServiceClient.ProductSection.LIVE, universeImageName, -1, -1)
                    		).build());
                    u.setX(landscapeX);
                    u.setY(landscapeY);
                    u.setBackgroundColor(backgroundColor);
                    // An empty editorial list is left off, so the builder's own default is used.
                    if (editorials != null && !editorials.isEmpty()) {
                        u.setEditos(editorials);
                    }

                    universes.add(u.build());
                }

            } else if (hash == universesTag) {
            } else if (hash == editorialInfoTag) {
                inEditorial = false;
                // Requires a current editorial list; it is null until the first universe start, so
                // an editorial-info element before any universe is not kept.
                if (editorialId != null && editorialId != "" && editorials != null) {
                    if (editorialLink != null) {
                        editorialLink = editorialLink.replace("sfrtv://", "sfrtv://alert/");
                    }
                    com.welvelia.android.tv.model.home.Edito.EditoBuilder e = com.welvelia.android.tv.model.home.Edito.newBuilder();
                    e.setUniverseId(universeId);
                    e.setId(editorialId);
                    e.setTitle(editorialTitle);
                    e.setOrder(editorialOrder);
                    e.setImageInfo(SFRImageInfo.builder().setUri(
                    		TvServiceClient.imageUrl(false, TvServiceClient.ProductSection.SKINS, editorialImageName, -1, -1)
                    		).build());
                    e.setDescription(editorialDescription);
                    e.setLink(editorialLink);
                    e.setFrequency(editorialFrequency);
                    // Takes the universe colour parsed so far, so a colour element that appears
                    // after this editorial does not reach it.
                    e.setBackgroundColor(backgroundColor);
                    editorials.add(e.build());
                }
            } else if (hash == imageTag && inImage) {
                inImage = false;
            } else {
                // get straight to the interesting bits...
                for (int i = 0, l = tagHashes.length; i < l; i++) {
                    if (hash == tagHashes[i]) {
                    	// Editorial context is checked first because an editorial is nested in its
                    	// universe, and inUniverse stays true while the editorial is open.
                    	if (inEditorial) {
                    		// Editorial fields
                    		switch (i) {
                    		case 0 /*"name".hashCode()*/:
                    			// editorialName
                    			break;
                    		case 1 /*"description".hashCode()*/:
                    			// editorialDescription
                    			editorialDescription = textBuffer.toString();
                    			break;
                    		case 2 /*"order".hashCode()*/:
                    			// editorialOrder
                    			editorialOrder = textAsInt(textBuffer, 0);
                    			break;
                    		case 3 /*"image".hashCode()*/:
                    			// editorialImage
                    			editorialImageName = textOrDefault(textBuffer, null);
                    			break;
                    		case 4 /*"title".hashCode()*/:
                    			// editorialTitle
                    			editorialTitle = textBuffer.toString();
                    			break;
                    		case 5 /*"link".hashCode()*/:
                    			// editorialLink
                    			editorialLink = textOrDefault(textBuffer, null);
                    			break;
                    		// Index 13 is frequency, which is stored only for editorials.
                    		case 13:
                    			editorialFrequency = textAsInt(textBuffer, 0);
                    			break;
                    		}
                    	} else if (inUniverse) {
                    		// Universe fields
                    		switch (i) {
                    		// Indices 7 and 8 (the portrait coordinates) are buffered but stored
                    		// nowhere; only the landscape pair feeds x and y.
                    		case 0 /*"name".hashCode()*/:
                    			// universeName
                    			universeName = textBuffer.toString();
                    			break;
                    		case 2 /*"order".hashCode()*/:
                    			// universeOrder
                    			universeOrder = textAsInt(textBuffer, 0);
                    			break;
                    		case 6 /*"img-name".hashCode()*/:
                    			// img-name is kept only inside the image element whose app-id
                    			// matched, so names under other images are ignored.
                    			if (inImage) {
                    				// Universe Logo field
                    				universeImageName = textOrNull(textBuffer);
                    			} 
                    			break;
                    		case 9 /*"xpaysage".hashCode()*/:
                    			landscapeX = textAsIntegerOrNull(textBuffer);
                    			break;
                    		case 10/*"ypaysage".hashCode()*/:
                    			landscapeY = textAsIntegerOrNull(textBuffer);
                    			break;
                    		case 11 /*"reserved1".hashCode()*/:
                    			displayJSON = textOrNull(textBuffer);
                    			break;
                    		case 12 /*"reserved2".hashCode()*/:
                    			mosaicJSON = textOrNull(textBuffer);
                    			break;
                    		}
                    	}
                        // found it
                        break;
                    }
                }
            }
        }
    }

}
