/*
 * Collects playable stream addresses from a streams response and turns them into SFRStream objects
 * for an SVOD content. While parsing, the first order element supplies the transaction id, and
 * each item element with qualifying protocol and broadcast attributes has its text captured as a
 * stream token. After parsing, buildStreams rebuilds every collected stream with the transaction,
 * provider, order and content ids, the account kind and the DRM type. The parent class still
 * handles the status and error envelope of the same response.
 */
package com.welvelia.android.tv.vod.parse;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.LogUtils;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class StreamsHandler extends StatusResponseHandler {

    private static final  Logger log9 = LoggerFactory.getLogger(StreamsHandler.class);

    // Response data
    private String transactionId;

    /**
     * Protocol of the last qualifying item, read when that item's end tag arrives.
     */
    private String protocol;

    private List<SFRStream> streams = new ArrayList<>();

    private boolean capturingUrl;
    private boolean streamPending;
    private final StringBuilder urlBuffer = new StringBuilder();



    /** The store providing this instance stream */
    private VodTypes.Provider vodStore;

    public StreamsHandler(VodTypes.Provider vodStore) {
        this.vodStore = vodStore;
    }



    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        final String SERVICE_HLS = "hls";
        final String SERVICE_DASH = "dash";
        final String SERVICE_SS = "hss";

        super.startElement(uri, localName, qName, attributes);

        capturingUrl = false;
        // Every start tag clears the buffer and stops capture, so the token is the text between an
        // item's start tag and its first child tag or end tag.
        urlBuffer.setLength(0);

        if ("order".equals(localName)) {

            // Only the first order element sets the transaction id; later values are logged and
            // skipped.
            if (transactionId == null) {
                transactionId = getStringAttribute(attributes, "transactionId");
            } else {
                LogUtils.log(log9, "Multiple 'transactionId' definition : skip [" + getStringAttribute(attributes, "transactionId") + "]");
            }

            return;
        }

        if ("item".equals(localName)) {

            String broadcast = getStringAttribute(attributes, "canal_diffusion");
            String service = getStringAttribute(attributes, "protocol");

            // An item qualifies when its protocol begins with iphone, hls, hss or dash and its
            // broadcast attribute is exactly mobile or abr; all other items are ignored.
            if ((StringUtils.startsWithPrefix(service, "iphone") || StringUtils.startsWithPrefix(service, SERVICE_HLS)
                    || StringUtils.startsWithPrefix(service, SERVICE_SS) || StringUtils.startsWithPrefix(service, SERVICE_DASH))
                    && (TextUtils.equals(broadcast, "mobile") ||  TextUtils.equals(broadcast, "abr"))) {

                capturingUrl = true;
                streamPending = true;
                protocol = service;

            }

            return;
        }

    }


    @Override
    public void endElement(String uri, String localName, String qName) {

        final String SERVICE_HLS = "hls";
        final String SERVICE_DASH = "dash";
        final String SERVICE_SS = "hss";


        super.endElement(uri, localName, qName);

        capturingUrl = false;

        if ("item".equals(localName)) {

            if (streamPending) {
                SFRStream.Protocol aProtocol;

                // Matches the exact protocol string, so a prefixed variant passes the filter but
                // maps to UNKNOWN: "hls" gives HLS, while "hls_v4" or "iphone" gives UNKNOWN.
                switch (protocol) {
                    case SERVICE_HLS:
                        aProtocol = SFRStream.Protocol.HLS;
                        break;

                    case SERVICE_SS:
                        aProtocol = SFRStream.Protocol.SS;
                        break;

                    case SERVICE_DASH:
                        aProtocol = SFRStream.Protocol.DASH;
                        break;

                    default:
                        aProtocol = SFRStream.Protocol.UNKNOWN;
                }

                if (streams == null) {
                    streams = new ArrayList<>();
                }
                streams.add(SFRStream.builder()
                        .setToken(urlBuffer.toString())
                        .setProtocol(aProtocol)
                        .build());

                // Clears the flag so that a later end tag for a non-qualifying item does not add
                // this stream again.
                streamPending = false;
            }

            return;
        }

    }


    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);

        if (capturingUrl) {
            urlBuffer.append(ch, start, length);
        }
    }

    /**
     * Only FIXE and MOBILE account kinds are accepted; any other kind throws a ServiceException
     * before any stream is built. Returns an empty list when no item qualified.
     */
    public List<SFRStream> buildStreams(ServiceInfo2.Kind accountKind, String sVodContentId, String sVodOrderId) throws ServiceException {

        ServiceInfo2.Kind resultAccountKind;

        switch(accountKind) {
            case FIXE:
                resultAccountKind = ServiceInfo2.Kind.FIXE;
                break;

            case MOBILE:
                resultAccountKind = ServiceInfo2.Kind.MOBILE;
                break;

            default:
                throw new ServiceException(ServiceException.getStreamError, "Bad account type=" + accountKind.name() + " at that stage");
        }

        // Enrich each instance
        List<SFRStream> result = new ArrayList<>();
        // Results keep the document order of the items.
        for (SFRStream current : streams) {

            // The token from parsing stays on the stream, while the url field is given the content
            // id.
            SFRStream enriched =

                    SFRStream.toBuilder(current)
                            .putExtra(SFRStream.StreamParams.entitlementIdKey, transactionId)
                            .putExtra(SFRStream.StreamParams.catalogKey, vodStore.name())
                            .putExtra(SFRStream.StreamParams.orderIdKey, sVodOrderId)
                            .setUrl(sVodContentId) // Url is content id on SVOD, the token the stream's address
                            .putExtra(SFRStream.StreamParams.requestedContentIdKey, sVodContentId)

                            .setContentType(SFRStream.ContentType.SVOD)
                            .setOfferType(resultAccountKind)
                            .setDrmType(SFRStream.DrmType.PR_DRM) // These SVOD are always DRM

                            .build();


            result.add(enriched);
        }

        return result;

    }



}
