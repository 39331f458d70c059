package com.welvelia.android.sea.update;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.sea.common.InitCallback;
import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.sea.profile.model.Identity;
import com.welvelia.android.sea.profile.model.Profile;

import java.util.List;

/**
 * Each update returns whether it succeeded. getUpdateResult gives the profile parsed from the last
 * response that was read.
 */
public interface UpdateApi extends InitCallback {

    /**
     * Sends the given identities together with the stored channels.
     */
    boolean updateIdentities(HttpClient client, List<Identity> identities);

    /**
     * Sends the given channels together with the stored identities.
     */
    boolean updateChannels(List<Channel> channels);

    /**
     * Sends the stored identities and channels.
     */
    boolean updateAll();

    /**
     * Sends the given channels together with the stored identities, using the given client.
     */
    boolean updateChannelsWith(HttpClient client, List<Channel> newChannels);

    /**
     * @return the profile received from the last update
     */
    Profile getUpdateResult();

}
