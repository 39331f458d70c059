/*
 * Declares the storage contract for channel data. Channels and thematic rights are inserted from
 * API models, then read back as SFRChannel, ChannelRights or SFRChannelThematic values, filtered
 * by type, key, id, display group or thematics, with options for published-only and free-only
 * results and a result limit. clearChannels empties the store and countChannels reports how much
 * it holds.
 */
package com.welvelia.android.tv.channel.db;

import com.welvelia.android.tv.api.tv.model.Channel;
import com.welvelia.android.tv.channels.ChannelRights;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

/**
 * DAO for channels
 */

public interface ChannelDao {

    ChannelRights findChannel(SFRChannel.ChannelKey type, String id);

    SFRChannel findChannelDetail(SFRChannel.ChannelType type, SFRChannel.ChannelKey key, String id);

    List<SFRChannel> findChannelsByGroup(SFRChannel.ChannelType channelType, String displayGroup, int limit);

    List<SFRChannel> findChannelsByIds(SFRChannel.ChannelType type, List<String> channelId, boolean publishedOnly, boolean freeOnly);

    List<SFRChannel> findChannelsByThematics(SFRChannel.ChannelType type, SFRChannelThematic[] channelThematics, boolean publishedOnly, int limit) throws ServiceException;

    void clearChannels();

    void insertChannels(List<Channel> channels);

    int countChannels();

    /**
     * The parameter type is the API model ChannelRights, a different class from the ChannelRights
     * returned by findChannel, so it is written fully qualified to avoid the name clash with the
     * import.
     */
    void insertChannelThematics(List<com.welvelia.android.tv.api.tv.model.ChannelRights> channels);

    List<SFRChannelThematic> getThematics();
}
