/*
 * Defines the DRM operations used for content: resetting library state and the secure clock,
 * querying existing rights and acquiring new ones. Rights come back as RightsInfo start and end
 * dates, and acquisition takes a SessionRequest carrying custom data. Every failure is a
 * DrmException, a PlayerException subtype. DrmScheme names the protection kinds an implementation
 * can report.
 */
package com.welvelia.android.exo.drm;

import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.PlayerException;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.f.util.ExoUtils;

import java.util.Date;

/**
 * Interface of internal DRM manager
 */
public interface DrmManager {

    void reset() throws DrmException;

    void resetSecureClock() throws DrmException;

    RightsInfo queryRights(Content item) throws DrmException;

    RightsInfo acquireRights(Content item, SessionRequest request) throws DrmException;

    enum DrmScheme {
        CLEARTEXT,
        PLAYREADY,
        WIDEVINE,
        UNKNOWN
    }

    /**
     * Validity window of rights; only the end date has a getter.
     */
    class RightsInfo {
        private final Date startDate;
        private final Date endDate;

        public RightsInfo(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        @Override
        public String toString() {
            // Empty when verbose logging is off; otherwise both dates are formatted through
            // ExoUtils.toDisplayString.
            if (!LogFilter.isVerbose()) {
                return "";
            }
            final StringBuilder sb = new StringBuilder();
            sb.append(RightsInfo.class.getSimpleName()).append("={");
            sb.append("startDate=").append(ExoUtils.toDisplayString(startDate));
            sb.append(", endDate=").append(ExoUtils.toDisplayString(endDate));
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Carries the custom data that acquireRights forwards with the session request.
     */
    class SessionRequest {

        private final String customData;

        public SessionRequest(String customData) {
            this.customData = customData;
        }

        public String getCustomData() {
            return customData;
        }
    }

    class DrmException extends PlayerException {
        public DrmException() {
            super();
        }

        public DrmException(String message, Throwable cause) {
            super(message, cause);
        }

        public DrmException(String message) {
            super(message);
        }
    }
}
