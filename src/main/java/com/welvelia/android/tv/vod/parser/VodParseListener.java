/*
 * Callbacks through which VOD parsers deliver each parsed item, each reported bundle's categories,
 * and the reported bundle ids.
 */
package com.welvelia.android.tv.vod.parser;

import java.util.List;

import com.welvelia.android.tv.replay.data.ReplayCategoryData;
import com.welvelia.android.tv.replay.data.ReplayItemData;

public interface VodParseListener {

    void onVodItem(ReplayItemData item);
    void onBundleCategories(String bundleId, List<ReplayCategoryData> categories);
    void onBundleIds(List<String> bundleIds);
}
