/*
 * Reads an application settings XML response with SAX into an AppSettings builder. Each callback
 * first calls MethodResponseHandler, which handles the method name, the status and the version.
 * Bundles are kept only inside a "bundles" element whose bearer is UMTS, and the text of "content"
 * and "tech-id" elements is gathered in one buffer. Call build() after parsing, because it stamps
 * the version read from the response element and the current time.
 */
package com.welvelia.android.tv.epg.cache.parser;

import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.esg.AppSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.xml.sax.Attributes;

public class EsgSettingsParser extends MethodResponseHandler {

    private final static Logger log = LoggerFactory.getLogger(EsgSettingsParser.class);

    private final StringBuilder buffer = new StringBuilder();
    private boolean inContent;
    private boolean inOffer;


    private AppSettings.AppSettingsBuilder builder;

    boolean umtsBundle = false;
    public boolean finished = false;

    public EsgSettingsParser() {
        builder = AppSettings.builder();
    }

    public AppSettings build() {
        // Save main data
        builder.withVersion(getVersion());
        builder.withCreationTs(DateUtils.now());
        return builder.build();
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("bundles")) {
            // Only read UMTS bundles
            if (attributes.getValue("bearer").equalsIgnoreCase("UMTS")) {
                umtsBundle = true;
            } else {
                umtsBundle = false;
            }
        } else if (localName.equals("bundle")) {
            if (umtsBundle) {
                final String id = attributes.getValue("id");
                if (!StringUtils.isEmpty(id)) {

                    AppSettings.UserBundle u = new AppSettings.UserBundle();
                    // Integer.valueOf throws on a missing or non-numeric "version-cache".
                    // Boolean.valueOf gives false for a missing value and for anything other than
                    // "true", ignoring case.
                    u.cacheVersion = Integer.valueOf(attributes.getValue("version-cache"));
                    u.accessible = Boolean.valueOf(attributes.getValue("hasAccess"));
                    u.displayed = Boolean.valueOf(attributes.getValue("display"));
                    u.identity = attributes.getValue("identity");
                    u.drmProtected = Boolean.valueOf(attributes.getValue("drm"));
                    u.bundleId = id;
                    builder.addUserBundle(u);
                }
            }
        } else if (localName.equals("content")) {
            buffer.setLength(0);
            inContent = true;
        } else if (localName.equals("offer")) {
            // Only the first "offer" element is read, because inOffer is set here and never
            // cleared.
            if (!inOffer) {
                inOffer = true;
                String offerId = attributes.getValue("id");
                if (!StringUtils.isEmpty(offerId)) {
                    builder.withOfferId(offerId);
                }
            }
        } else if (localName.equals("start-over")) {
            // Balise ignorée
        } else if (localName.equals("tech-id")) {
            // Tech-id text uses the same buffer as content; clearing it here makes each tech id
            // start empty.
            buffer.setLength(0);
            inContent = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        if (localName.equals("bundles")) {
            // finished becomes true at the end of each "bundles" element.
            finished = true;
        } else if (localName.equals("content")) {
            builder.withContent(buffer.toString());
            buffer.setLength(0);
            inContent = false;
        } else if (localName.equals("start-over")) {
            // Balise ignorée
        } else if (localName.equals("tech-id")) {
            // Each "tech-id" element adds one start-over tech id with the text gathered since its
            // start tag.
            builder.addStartoverTechId(buffer.toString());
        }
    }



    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);
        if (inContent) {
            buffer.append(ch, start, length);
        }
    }

}
