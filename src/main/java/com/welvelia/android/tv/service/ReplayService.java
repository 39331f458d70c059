/*
 * Declares the replay catalogue: an enable flag that can be watched, categories and
 * sub-categories, replay items by category or id, availability checks, stream resolution and cache
 * clearing. Several lists exist in two forms, a blocking call that declares ServiceException and
 * an rx.Observable form without checked exceptions. ReplayUpdateInfo holds an update state and
 * time, and ReplayException wraps a ReplayErrorCode with no detail string.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.common.Triple;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;

import rx.Observable;

import java.util.Comparator;
import java.util.List;

public interface ReplayService {

    /**
     * state is null and lastUpdateDate is 0 until they are set. getState returns the state, and no
     * getter exposes lastUpdateDate.
     */
    public static class ReplayUpdateInfo {
        /**
         * The same three states as the channel and EPG update infos.
         */
        public enum ReplayUpdateState {
            INVALID, OUT_OF_DATE, UP_TO_DATE
        }
        private ReplayUpdateState state;
        private long lastUpdateDate;

        public ReplayUpdateState getState() {
            return state;
        }

        public void setState(ReplayUpdateState state) {
            this.state = state;
        }

        public void setLastUpdateDate(long lastUpdateDate) {
            this.lastUpdateDate = lastUpdateDate;
        }

        /**
         * state may be unset, in which case null is printed for it.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            // A default instance prints as "ReplayUpdateInfo={replayState=null,
            // replayLastUpdateDate=0, }", trailing comma included, and the runtime class name
            // comes first.
            sb.append(this.getClass().getSimpleName()).append("=");
            sb.append("{");
            // The null test prevents a NullPointerException from calling name() on an unset state.
            sb.append("replayState=").append(this.state == null ? null : this.state.name()).append(", ");
            sb.append("replayLastUpdateDate=").append(this.lastUpdateDate).append(", ");
            sb.append("}");
            return sb.toString();
        }
    }

    //
    // Enable replay service flag
    //
    void setReplayEnabled(boolean enabled) throws ServiceException;

    /**
     * This is RxJava's rx.Observable, not the java.util.Observable used in OtgService.
     */
    Observable<Boolean> observeReplayFlag(boolean immediate);

    //
    // Lookup modification dates about replay services and categories
    //
    ReplayUpdateInfo getReplayUpdateInfo();
    //
    // Provide the list of categories
    //
    List<SFRReplayCategory> listCategories() throws ServiceException;

    /**
     * Reactive counterpart of listCategories, with no checked exception declared.
     */
    Observable<List<SFRReplayCategory>> observeCategories();

    List<SFRReplayCategory> listSubCategories(SFRReplayCategory rootCategory) throws ServiceException;


    // Search for an item with ID=idDiffusion
    SFRReplayItem findReplayItem(String idDiffusion) throws ServiceException;

    List<String> listReplayItemIds(String categoryId) throws ServiceException;

    List<SFRReplayItem> listReplayItems(String categoryId, int limit) throws ServiceException;

    /**
     * The comparator chooses the order of items in the first element of the Triple.
     */
    Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>> getSortedReplayItems(SFRReplayCategory category, Comparator<SFRReplayItem> comparator);

    SFRReplayItem refreshReplayItem(SFRReplayItem item) throws ServiceException;

    /**
     * Returns a plain boolean and declares no checked exception, unlike findReplayItem.
     */
    boolean isReplayItemAvailable(String idDiffusion);
    //
    // Clean all data related to this TV service
    //
    void clearReplayCache() throws ServiceException;
    //
    // Get the current stream for the item
    //
    StreamGroup resolveReplayStream(SFRStream.SourceType sourceType, SFRReplayItem replayItem) throws ServiceException;

    SFRReplayCategory findReplayCategory(String categoryName) throws ServiceException;

    public static class ReplayException extends ServiceException {
        public static class ReplayErrorCode extends ServiceException.ErrorType {
            public static final ReplayErrorCode NO_REPLAY_CONTENT = new ReplayErrorCode("NO_REPLAY_CONTENT");
            public static final ReplayErrorCode REPLAY_ITEM_NO_MORE_AVAILABLE = new ReplayErrorCode("REPLAY_ITEM_NO_MORE_AVAILABLE");
            public static final ReplayErrorCode REPLAY_ITEM_UNKNOWN = new ReplayErrorCode("REPLAY_ITEM_UNKNOWN");
            public static final ReplayErrorCode NO_CATEGORY = new ReplayErrorCode("NO_CATEGORY");
            public static final ReplayErrorCode NO_BUNDLE = new ReplayErrorCode("NO_BUNDLE");

            public ReplayErrorCode(String code) {
                super(code);
            }
        };
        /**
         * Only a code can be given, so these exceptions carry no detail message.
         */
        public ReplayException(ReplayErrorCode code) {
            super(code);
        }
    }
}
