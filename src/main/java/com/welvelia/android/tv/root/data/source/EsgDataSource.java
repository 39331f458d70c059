/*
 * Declares how ESG data is loaded: results come back through callbacks rather than return values,
 * and each load call takes an EsgCallback that receives either its result or a ServiceException,
 * while subscribe registers an EsgListener that needs only error and option notifications.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

public interface EsgDataSource {

    void loadProgramOptions(ChannelService2.SubscriptionAction actionType, SFRTvOption option, EsgCallback callback);

    void loadChannelInfo(SFRChannel channel, EsgCallback callback);

    void subscribe(EsgListener test);

    void loadEsgEntries(List<Category> categories, EsgCallback callback);

    interface EsgListener {
        void onError(ServiceException e);

        void onOptionsLoaded(List<SFRTvOption> options);
    }

    /**
     * EsgCallback extends EsgListener, so any callback passed to a load call can also be passed to
     * subscribe.
     */
    interface EsgCallback extends EsgListener {
        void onTvOptionsLoaded(ChannelService2.SubscriptionAction actionType, SFRTvOption activeOption);

        void onTvOptionsFailed(ChannelService2.SubscriptionAction actionType, SFRTvOption activeOption, ServiceException e);

        void onChannelsLoaded(List<SFRChannel> channels);
    }
}
