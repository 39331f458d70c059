/*
 * Parses a stream-URL XML response into a StreamGroup, adding one SFRStream for each stream-url
 * element that carried both a format and a url. A forward-response subtree is handed to a separate
 * OptionsHandler built with sourceId, and buildResult attaches that handler's options to the
 * exception it produces. The identity from the latest token element, cleared when a tokens element
 * opens, sets the offer type of the streams that follow. The constructor's source type, content
 * type and key are copied into every stream. getStream, called after parsing, either throws the
 * recorded failure or builds the group.
 */
package com.welvelia.android.tv.epg.webservice;

import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.epg.cache.parser.StreamRequestException;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;

import org.xml.sax.Attributes;

public class StreamUrlParser extends MethodResponseHandler {

    /**
     * Local Logger instance
     * */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(StreamUrlParser.class);

    private static final int TAG_STREAM_URL = "stream-url".hashCode();
    private static final int TAG_TOKEN = "token".hashCode();
    private static final int TAG_TOKENS = "tokens".hashCode();
    private static final int TAG_FORWARD_RESPONSE = "forward-response".hashCode();

    private static final int[] CHILD_TAGS = new int[]{
            "format".hashCode(),
            "url".hashCode()
    };

    public static final String[] QUALITY_NAMES = new String[]{"low", "middle", "high", "800k", "1200k", "formatHD"};

    /**
     * True from the forward-response start tag to its end tag; while set, element callbacks go to
     * forwardParser instead of super, and this parser's own text buffer is not filled.
     */
    private boolean inForward = false;

    private final StringBuilder text = new StringBuilder();

    private boolean collecting = false;

    private String format = null;

    private String url = null;

    /**
     * "landline" maps to offer type FIXE; any other value, including null, maps to MOBILE.
     */
    private String identity = null;

    /**
     * Stays null unless a forward-response element was seen.
     */
    private OptionsHandler forwardParser;

    public final StreamGroup.Builder streamBuilder;

    public StreamGroup getStream() throws StreamRequestException {
        if (isFailed()) {
            throw buildResult();
        } else {
            return streamBuilder.build();
        }
    }

    String streamKey;

    SFRStream.SourceType streamKind;

    SFRStream.ContentType streamSource;

    private String sourceId;

    public StreamUrlParser(SFRStream.SourceType streamKind, SFRStream.ContentType streamSource, final String streamKey, String sourceId) {
        streamBuilder = StreamGroup.builder();
        streamBuilder.setType(streamKind);
        this.streamKey = streamKey;
        this.streamKind = streamKind;
        this.streamSource = streamSource;
        this.sourceId = sourceId;
    }

    @Override
    public StreamRequestException buildResult() {
        // Adds the requested content type, plus the forward options when a forward-response was
        // parsed.
        final StreamRequestException e = super.buildResult();
        e.setRequestedStreamType(streamSource);
        if (forwardParser != null) {
            e.setOptionList(forwardParser.options);
        }
        return e;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (!upToDate) {
            final int hashCode = localName.hashCode();
            // The flag is set before the delegation check, so forwardParser also receives the
            // forward-response start tag itself.
            if (hashCode == TAG_FORWARD_RESPONSE) {
                inForward = true;
                forwardParser = new OptionsHandler(sourceId);
            }
            if (inForward) {
                forwardParser.startElement(uri, localName, qName, attributes);
            } else {
                super.startElement(uri, localName, qName, attributes);
            }
            collecting = false;
            text.setLength(0);
            // This tag handling runs inside forward-response too, so a stream-url there still
            // clears format and url.
            if (hashCode == TAG_STREAM_URL) {
                // Clear values.
                format = null;
                url = null;
            } else if (hashCode == TAG_TOKEN) {
                identity = attributes.getValue("identity");
            } else if (hashCode == TAG_TOKENS) {
                identity = null;
            } else {
                for (int aChildTag : CHILD_TAGS) {
                    if (hashCode == aChildTag) {
                        collecting = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!upToDate) {
            // super always receives the text, whereas start and end tags go either to super or to
            // forwardParser.
            super.characters(ch, start, length);
            if (inForward) {
                forwardParser.characters(ch, start, length);
            } else if (collecting) {
                text.append(ch, start, length);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (!upToDate) {
            if (inForward) {
                // The forward-response end tag reaches forwardParser before inForward is cleared
                // below.
                forwardParser.endElement(uri, localName, qName);
            } else {
                super.endElement(uri, localName, qName);
            }
            final int hashCode = localName.hashCode();
            if (hashCode == TAG_FORWARD_RESPONSE) {
                inForward = false;
            }
            collecting = false;
            // A stream is emitted only when both values were seen. For example, format "drm" gives
            // PR_DRM over SS at SD, "formatHD" gives no DRM over HLS at HD, and "low" gives no DRM
            // over HLS at SD.
            if (hashCode == TAG_STREAM_URL && format != null && url != null) {
                final SFRStream.StreamBuilder builder = SFRStream.builder();
                // The url element's text is stored as the token, while streamKey becomes the
                // stream's url and its requested-content-id extra.
                builder.setToken(url);
                builder.setContentType(streamSource);
                builder.setSourceType(streamKind);
                builder.setVideoQuality(SFRCommonType.VIDEO_QUALITY.SD);
                builder.putExtra(SFRStream.StreamParams.tokenFormatKey, format);
                builder.putExtra(SFRStream.StreamParams.requestedContentIdKey, streamKey);
                builder.setUrl(streamKey);
                if (format.equalsIgnoreCase("drm")) {
                    builder.setDrmType(SFRStream.DrmType.PR_DRM);
                    builder.setProtocol(SFRStream.Protocol.SS);
                } else {
                    builder.setDrmType(SFRStream.DrmType.NONE);
                    builder.setProtocol(SFRStream.Protocol.HLS);
                    if (format.equalsIgnoreCase("formatHD")) {
                        builder.setVideoQuality(SFRCommonType.VIDEO_QUALITY.HD);
                    }
                }
                if ("landline".equalsIgnoreCase(identity)) {
                    builder.setOfferType(ServiceInfo2.Kind.FIXE);
                } else {
                    builder.setOfferType(ServiceInfo2.Kind.MOBILE);
                }
                streamBuilder.addStream(builder.build());
            } else {
                for (int i = 0; i < CHILD_TAGS.length; i++) {
                    final int aChildTag = CHILD_TAGS[i];
                    if (hashCode == aChildTag) {
                        switch (i) {
                            case 0:  // format
                                format = text.toString();
                                break;
                            case 1:  // url
                                url = text.toString();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
            }
        }
    }
}
