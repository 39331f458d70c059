/*
 * Holds a content id, a session id and a stream URL in final fields. toStream turns them into an
 * HLS stream without DRM that carries the content id as an extra.
 */
package com.welvelia.android.tv.model.pvr;

import com.welvelia.android.tv.model.common.SFRStream;

import java.io.Serializable;

public class StreamSession implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String contentId;

    public final String sessionId;

    public final String url;

    public StreamSession(final String contentId, final String sessionId, final String url) {
        this.contentId = contentId;
        this.sessionId = sessionId;
        this.url = url;
    }

    @Override
    public String toString() {
        // Only sessionId and url are printed; contentId is omitted.
        return "{ sessionId=" + sessionId + ", url=" + url + " }";
    }

    /**
     * Protocol, DRM type and content type are fixed; only the URL and the requested-content-id
     * extra come from this session.
     */
    public SFRStream toStream() {
        return SFRStream.builder()
                .setProtocol(SFRStream.Protocol.HLS)
                .setDrmType(SFRStream.DrmType.NONE)
                .setContentType(SFRStream.ContentType.LEAD)
                .putExtra(SFRStream.StreamParams.requestedContentIdKey, contentId)
                .setUrl(url)
                .build();
    }

}
