/*
 * Declares the channel operations of a TV service: availability and playability checks, stream
 * resolution, lookups by key, group or thematic, channel pages, searches, TV options with
 * subscribing and unsubscribing, and cache and refresh calls. Most lookups and updates report
 * failures as ServiceException, and the nested ChannelException pairs a ChannelErrorCode with a
 * detail string. ChannelUpdateInfo is a plain mutable holder for an update state and a last update
 * time.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;

import java.util.List;

/**
 *
 * Describe the Channel(s) the TV Service can handle
 *
 */

public interface ChannelService2 {

    /**
     * Four states are returned by getAvailability, so callers can tell an optional channel
     * (IN_OPTION) or an unknown case (UNDETERMINED) apart from a simple yes or no.
     */
    public enum ChannelAvailability {
        NOT_AVAILABLE, IN_OPTION, UNDETERMINED, AVAILABLE // availability of a channel for this TV service
    }

    /**
     * Passed to updateSubscription to choose whether the given TV option is subscribed or
     * unsubscribed.
     */
    public enum SubscriptionAction {
        SUBSCRIBE, UNSUBSCRIBE
    }

    public enum ChannelFilter {
        ALL, FAVORITE, ALL_PLAYABLE,
        ALL_ACCESS, SPORT_PLAYABLE, OTT_PLAYABLE;
    }


    /**
     * getAvailability returns one of the four states above, while isChannelPlayable gives only a
     * boolean; neither declares a checked exception.
     */
    public ChannelAvailability getAvailability(SFRChannel channel);
    public boolean isChannelPlayable(SFRChannel channel);


    /**
     * The source type is taken from SFRStream, so one channel can give different StreamGroup
     * results for different sources.
     */
    public StreamGroup resolveStream(SFRStream.SourceType sourceType, SFRChannel channel) throws ServiceException;

    /**
     * The ChannelKey tells which kind of identifier externalId holds.
     */
    public SFRChannel findChannel(SFRChannel.ChannelKey key, String externalId) throws ServiceException;

    /**
     * Lookup the channel page for the given subscriptions
     *
     * @return information from identified subscriptions to this device
     */
    public AppSettings getChannelPage(Subscription subscription, Subscription mobileSubscription, Subscription positioningSubscription) throws ServiceException;

    public Category getChannelGroup(String groupId) throws ServiceException;

    public List<SFRTvOption> getTvOptions(final SFRChannel channel, ServiceInfo2.Kind... kinds) throws ServiceException;

    public List<SFRChannel> searchChannels(final String keywords, final int maxItems) throws ServiceException;

    public List<SFRChannelThematic> listThematics() throws ServiceException;

    public List<SFRChannel> listChannelsByThematic(final SFRChannelThematic thematic, boolean retrieveAll) throws ServiceException;

    /**
     * Lookup the list of Channels of this group
     *
     * @return the channels of the group
     */
    public List<SFRChannel> listChannelsByGroup(final Category group) throws ServiceException;

    /**
     * Unlike getChannelPage, this needs no subscriptions and declares no checked exception.
     */
    public AppSettings getDefaultChannelPage();

    public void clearCache();

    public void updateSubscription(SubscriptionAction action, SFRTvOption tvOption) throws ServiceException;

    public ChannelUpdateInfo getChannelUpdateInfo();

    public void refreshChannels() throws ServiceException;

    public List<SFRTvOption> listTvOptions(ServiceInfo2.Kind... kinds) throws ServiceException;

    /**
     * State stays null and lastUpdateDate stays 0 until the setters are called, and the setters
     * accept any value without checks.
     */
    public static class ChannelUpdateInfo {
        public enum ChannelUpdateState {
            INVALID, OUT_OF_DATE, UP_TO_DATE
        }

        private ChannelUpdateState state;
        private long lastUpdateDate;

        public ChannelUpdateState getState() {
            return state;
        }

        public void setState(ChannelUpdateState state) {
            this.state = state;
        }

        public long getLastUpdateDate() {
            return lastUpdateDate;
        }

        public void setLastUpdateDate(long lastUpdateDate) {
            this.lastUpdateDate = lastUpdateDate;
        }

        /**
         * state may be unset, in which case null is printed for it.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            // getSimpleName reports the runtime class, so a default instance prints as
            // "ChannelUpdateInfo={esgState=null, esgLastUpdateDate=0, }", trailing comma included.
            sb.append(this.getClass().getSimpleName()).append("=");
            sb.append("{");
            // The null test is needed because calling name() on a null state would throw
            // NullPointerException.
            sb.append("esgState=").append(this.state == null ? null : this.state.name()).append(", ");
            sb.append("esgLastUpdateDate=").append(this.lastUpdateDate).append(", ");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     *
     * Implement some Channel exception error codes
     *
     */
    public static class ChannelException extends ServiceException {
        /**
         * Each constant is built from a string equal to its own name, and the public constructor
         * lets other code add further codes.
         */
        public static class ChannelErrorCode extends ServiceException.ErrorType {
            public static final ChannelErrorCode NO_CHANNEL = new ChannelErrorCode("NO_CHANNEL");
            public static final ChannelErrorCode NO_CHANNELS = new ChannelErrorCode("NO_CHANNELS");
            public static final ChannelErrorCode NO_TV_OPTIONS = new ChannelErrorCode("NO_TV_OPTIONS");
            public static final ChannelErrorCode MISSING_CHANNEL_INFORMATIONS = new ChannelErrorCode("MISSING_CHANNEL_INFORMATIONS");
            public static final ChannelErrorCode USE_CASE = new ChannelErrorCode("USE_CASE");
            public ChannelErrorCode(String code) {
                super(code);
            }
        }
        /**
         * Only a ChannelErrorCode is accepted, so error types of other services cannot be used to
         * build this exception.
         */
        public ChannelException(ChannelErrorCode code, String detail) {
            super(code, detail);
        }
    }
}
