/*
 * Declares the passport store: typed items, keys grouped by PassportScope, plain key-value pairs,
 * per-stream keys and timestamps, and checks on whether channels and programs are held.
 * PassportChannels builds on listPassportItems to extract channel ids and to compare a stored
 * channel set with a given id list by hash. Only addPassportItem declares ServiceException, and
 * PassportException carries the MAX_REACH code.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.channel.StreamItem;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public interface PassportService {

    /**
     * Passed to addScopedKey, addPassportData, removeScopedKey and listScopedKeys to pick which
     * group of keys the call works on.
     */
    enum PassportScope {
        GLOBAL,
        TV
    }

    public static class PassportChannels {
        private static final Logger LOG = LoggerFactory.getLogger(PassportChannels.class);

        /**
         * Requests CHANNEL items and filters on type again, so items of any other type returned by
         * the implementation are dropped; the ids keep the order of the returned list.
         */
        public static List<String> getChannelIds(PassportService passport) {
            final List<SFRPassportItem> list = passport.listPassportItems(SFRPassportItem.ItemType.CHANNEL);
            final List<String> ids = new ArrayList<String>();
            // The loop needs a non-null list from listPassportItems, otherwise it throws
            // NullPointerException.
            for (final SFRPassportItem i : list) {
                if (i.getType() ==  SFRPassportItem.ItemType.CHANNEL) {
                    ids.add(i.getId());
                }
            }
            return ids;
        }

        /**
         * Returns true exactly when computeListHash gives the same value for both lists; ids are
         * not compared one by one here, so the result depends entirely on that hash.
         */
        public static boolean hasSameChannels(PassportService passport, List<String> list) {
            final List<String> ids = PassportChannels.getChannelIds(passport);
            final int hash1 = SFRChannel.ChannelUtils.computeListHash(list);
            final int hash2 =  SFRChannel.ChannelUtils.computeListHash(ids);
            return (hash1 == hash2);
        }
    }

    List<SFRPassportItem> listPassportItems(SFRPassportItem.ItemType... typeList);

    SFRPassportItem findPassportItem(SFRPassportItem.ItemType itemType);

    /**
     * Adds an Item into passport
     *
     * @param sfrPassportItem
     * @throws ServiceException
     */
    void addPassportItem(SFRPassportItem sfrPassportItem) throws ServiceException;

    /**
     * Removes an Item from passport
     *
     * @param sfrPassportItem
     */
    void removePassportItem(SFRPassportItem sfrPassportItem);


    /**
     * Clear all passportItems
     */
    void clearPassport();

    boolean isChannelInPassport(SFRChannel channel);

    void addScopedKey(PassportScope scope, String value);

    String addPassportData(PassportScope scope);

    void removeScopedKey(PassportScope scope, String value);

    /**
     * The prefix narrows the keys listed within the chosen scope.
     */
    List<String> listScopedKeys(PassportScope scope, String prefix);

    void putKeyValue(String key, String value);

    String getKeyValue(String key);

    void removeChannel(SFRChannel channel);

    void addStreamItem(StreamItem streamItem);

    void removeStreamKey(SFRStream sfrStream, String key);

    void addChannelProgram(SFRChannel channelPassport, SFREpgProgram program);

    void addThematic(SFRChannelThematic channelThematic);

    /**
     * Associate a value to a stream
     *
     * @param sfrStream
     * @param key
     */
    void setStreamKey(SFRStream sfrStream, String key);

    String getStreamKey(SFRStream sfrStream);

    String getStreamValue(SFRStream sfrStream);

    void setStreamTimestamp(SFRStream sfrStream, long timestamp);

    int countStreamItems(SFRStream sfrStream);


    boolean isProgramInPassport(SFREpgProgram program);

    boolean isProgramSubscribed(SFREpgProgram program);

    boolean isProgramOnChannelInPassport(SFRChannel channel, SFREpgProgram program);

    /**
     * MAX_REACH is the only code declared here, and the constructor needs both the code and a
     * detail string.
     */
    public static class PassportException extends ServiceException {
        public static class PassportErrorCode extends ServiceException.ErrorType {
            public static final PassportErrorCode MAX_REACH = new PassportErrorCode("MAX_REACH");
            public PassportErrorCode(String code) {
                super(code);
            }
        }
        public PassportException(PassportErrorCode code, String detail) {
            super(code, detail);
        }
    };
}
