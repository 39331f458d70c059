package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.vod.PurchaseReceipt;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodSelection;
import com.welvelia.android.tv.model.vod.VodTypes;

import java.util.List;
import java.util.Map;

/**
 * VodException below extends ServiceException, so callers catching ServiceException from these
 * methods also receive VOD failures and can read their VodErrorType through getErrorType().
 */
public interface VodService {

    /**
     * Get possible error messages.
     *
     * @param vodItem the item to play
     * @return a map of all possible error messages as
     * couples (subscription state, message)
     * @throws ServiceException if an error occurs
     */
    Map<SubscriptionState, String> getErrorMessages(SFRVodItem vodItem) throws ServiceException;

    /**
     * Get the "rights" key for an item content streaming
     *
     * @param vodItem the item to stream
     * @return the "rights" key for an item
     * @throws ServiceException if an error occurs
     */
    ServiceInfo2.Kind getRightsKey(SFRVodItem vodItem) throws ServiceException;

    /**
     * Get the current vod user id
     *
     * @return the user id
     */
    String getUserId();

    /**
     * Get the current default category
     *
     * @return the current default category
     */
    VodCategory getDefaultCategory();

    /**
     * Get the current root category
     *
     * @return the current root category
     */
    VodCategory getRootCategory();

    /**
     * Get the current recent category
     *
     * @return the current recent category
     */
    VodCategory getRecentCategory();

    /**
     * Get the current favorite category
     *
     * @return the current favorite category
     */
    VodCategory getFavoriteCategory();

    /**
     * Get the current purchased category
     *
     * @return the current purchased category
     */
    VodCategory getPurchasedCategory();

    /**
     * Get the current category
     *
     * @return the current category
     */
    VodCategory getCurrentCategory();

    /**
     * Get available sub-categories for a given category
     *
     * @param category the category to check
     * @return the list of sub-categories
     * @throws ServiceException if an error occurs
     */
    List<VodCategory> getSubCategories(VodCategory category) throws ServiceException;

    List<SFRContent> getContentsOfCategory(VodCategory category) throws ServiceException;

    List<SFRContent> getContentsOfSection(VodCategory category) throws ServiceException;

    SFRVodItem getRentalVodItem(VodCategory category) throws ServiceException;

    /**
     * Unlike getContents and getContentsByType, these three take no provider, so the
     * implementation decides which provider is used.
     */
    List<SFRContent> getFavoriteContents() throws ServiceException;

    List<SFRContent> getRecentContents() throws ServiceException;

    List<SFRContent> getFreeContents() throws ServiceException;

    /**
     * Get the vod status for a provider
     *
     * @param provider the provider to check
     * @return the current vod status
     */
    VodStatus getVodStatus(VodTypes.Provider provider);

    /**
     * Check if a refresh of a vod provider is pending
     *
     * @param type the provider to check
     * @return true if a refresh is pending
     */
    boolean isRefreshPending(VodTypes.Provider type);

    /**
     * Check if a vod category is the pass category.
     *
     * @param category The vod category
     * @return true for the pass category
     */
    boolean isPassCategory(final VodCategory category);

    /**
     * Get the identifiers for a key.
     *
     * @param item the key to check
     * @return the identifiers
     * @throws ServiceException if an error occurs
     */
    List<String> getIds(String item) throws ServiceException;

    /**
     * Check if a vod provider has contents.
     *
     * @param type the vod provider to check
     * @return true if content available, false if no contents
     * @throws ServiceException if an error occurs
     */
    boolean hasVodContent(VodTypes.Provider type) throws ServiceException;

    /**
     * Get a vod item from its keys.
     *
     * @param keys the item keys
     * @param type the vod provider to use for fetching item
     * @return the vod item
     * @throws ServiceException if an error occurs
     */
    SFRVodItem getVodItem(String keys, VodTypes.Provider type)
            throws ServiceException;

    /**
     * Update a vod item with its last data status.
     *
     * @param item the item to update
     * @return the updated SFRVodItem
     * @throws ServiceException if an error occurs
     */
    SFRVodItem updateVodItem(SFRVodItem item) throws ServiceException;

    /**
     * Ask the item can be played ("rented")
     *
     * @param item the item to play
     * @return true if can be played, false otherwise
     */
    boolean canPlay(SFRVodItem item);

    /**
     * Ask the item can be downloaded.
     *
     * @param item the item to download
     * @return true if can be downloaded, false otherwise
     */
    boolean isDownloadable(SFRVodItem item) throws ServiceException;

    /**
     * Ask the item can be played (with previous rent or free)
     *
     * @param item the item to play
     * @return true if rented or free, false otherwise
     */
    boolean isRentedOrFree(SFRVodItem item) throws ServiceException;

    /**
     * Ask the item is rented
     *
     * @param item the item to play
     * @return true if rented, false otherwise
     */
    boolean isRented(SFRVodItem item);

    /**
     * Get the selection for a vod item.
     *
     * @param item the item to check
     * @return the selection of the item
     */
    VodSelection getPlaybackInfo(SFRVodItem item);

    /**
     * Clear the vod state.
     */
    void clearState();

    /**
     * Ask for a new stream information for an already rented stream.
     *
     * @param item     the item to play
     * @param purchase the previous rent receipt
     * @return the stream informations
     * @throws ServiceException if an error occurs
     */
    PurchaseReceipt refreshStreamInfo(SFRVodItem item, PurchaseReceipt purchase) throws ServiceException;

    /**
     * Get informations for rented item.
     *
     * @param item     the item to play
     * @param purchase the previous rent receipt
     * @return the stream informations
     * @throws ServiceException if an error occurs
     */
    PurchaseReceipt getStreamInfo(SFRVodItem item, PurchaseReceipt purchase) throws ServiceException;

    /**
     * Get informations for rented item.
     *
     * @param item         the item to play
     * @param playableByID the playable by ID
     * @return the stream informations
     * @throws ServiceException if an error occurs
     */
    PurchaseReceipt getStreamInfoForId(SFRVodItem item, String playableByID) throws ServiceException;

    /**
     * Get informations for rented item.
     *
     * @param item the item to play
     * @return the stream informations
     * @throws ServiceException if an error occurs
     */
    PurchaseReceipt getStreamInfoForItem(SFRVodItem item) throws ServiceException;

    /**
     * Get stream for an item.
     *
     * @param item     the item to play
     * @param purchase the previous rent receipt
     * @param protocol the protocol to use
     * @return the stream
     * @throws ServiceException if an error occurs
     */
    SFRStream getStream(SFRVodItem item, PurchaseReceipt purchase, SFRStream.Protocol protocol) throws ServiceException;

    /**
     * Get list of stream available for an item.
     *
     * @param item     the item to play
     * @param purchase information on the purchase of the stream
     * @return the streams
     * @throws ServiceException if an error occurs
     */
    List<SFRStream> getStreams(SFRVodItem item, PurchaseReceipt purchase) throws ServiceException;

    /**
     * Get contents for a key.
     *
     * @param key  the key for the category
     * @param type the vod type provider to use for fetching
     * @return all the contents of the category
     * @throws ServiceException if an error occurs
     */
    List<SFRContent> getContents(String key, VodTypes.Provider type) throws ServiceException;

    /**
     * Get VodCategory for a key
     *
     * @param type the vod type provider to use for fetching
     * @param key  the key for the category
     * @return the category
     */
    VodCategory getCategoryByKey(VodTypes.Provider type, String key);

    /**
     * Get Vod Category for a name
     *
     * @param type the vod type provider to use for fetching
     * @param name the name for the category
     * @return the category
     */
    VodCategory getCategoryByName(VodTypes.Provider type, String name);

    /**
     * Get boolean flag.
     *
     * @param flag the flag name
     * @param type the provider to use for fetching
     * @return the flag value
     * @throws ServiceException if an error occurs
     */
    Boolean getBooleanFlag(String flag, VodTypes.Provider type) throws ServiceException;

    /**
     * Get boolean flag by key.
     *
     * @param flag the flag key
     * @param type the provider to use for fetching
     * @return the flag value
     * @throws ServiceException if an error occurs
     */
    Boolean getBooleanFlagByKey(String flag, VodTypes.Provider type) throws ServiceException;

    /**
     * Get contents by type.
     *
     * @param type     the type of content to fetch
     * @param category the provider to use for fetching
     * @return the contents
     * @throws ServiceException if an error occurs
     */
    List<SFRContent> getContentsByType(String type, VodTypes.Provider category) throws ServiceException;

    /**
     * Mark a refresh of a vod provider as pending.
     *
     * @param type the provider to refresh
     */
    void markRefreshPending(VodTypes.Provider type);

    /**
     * State of a vod status, as a couple:
     * <ul>
     * <li>the state of the vod offers</li>
     * <li>the last update date</li>
     * </ul>
     */
    class VodStatus {

        /**
         * Null until setState is called; until then toString() prints null for it.
         */
        private VodState state;
        /**
         * There is no getter, so this value is visible only through toString().
         */
        private long lastUpdateDate;

        public VodState getState() {
            return state;
        }

        public void setState(VodState pState) {
            state = pState;
        }

        public void setLastUpdateDate(long pLastUpdateDate) {
            lastUpdateDate = pLastUpdateDate;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            // Example output for a status whose date was never set:
            // "VodStatus={vodState=UP_TO_DATE, vodLastUpdateDate=0}".
            buffer.append(getClass().getSimpleName()).append("={");
            buffer.append("vodState=").append(state == null ? null : state.name()).append(", ");
            buffer.append("vodLastUpdateDate=").append(lastUpdateDate);
            buffer.append("}");

            return buffer.toString();
        }

        /**
         * Declaration order fixes ordinal() and compareTo(), so reordering changes any code that
         * compares or stores these by position.
         */
        public enum VodState {
            INVALID, OUT_OF_DATE, UP_TO_DATE
        }
    }

    /**
     * Subscription states of a vod item.
     */
    enum SubscriptionState {

        /**
         * These are the keys of the map returned by getErrorMessages, so that map holds at most
         * three entries.
         */
        NOT_SUBSCRIBED, SUBSCRIBED_NOT_ACTIVATED, SUBSCRIBED_AND_ACTIVATED
    }

    /**
     * Both constructors pass the error type to ServiceException, which calls getCode() on it, so
     * it must not be null.
     */
    class VodException extends ServiceException {

        /**
         * With no detail, getMessage() is just the code, e.g. "WS_ERROR".
         */
        public VodException(final VodErrorType errorType) {
            super(errorType);
        }

        /**
         * The detail is appended to the code: VodException(noOffer, "x") gives getMessage()
         * "NO_OFFER - x".
         */
        public VodException(final VodErrorType errorType, final String pDetail) {
            super(errorType, pDetail);
        }

        /**
         * Inherits ErrorType equality, which compares codes ignoring case. A VodErrorType
         * therefore equals a plain ErrorType with the same code, so keep these codes distinct from
         * those in ServiceException.
         */
        public static class VodErrorType extends ErrorType {

            /**
             * Compare against these constants with equals(), since a VodErrorType built again from
             * the same code is a different object.
             */
            public static final VodErrorType wsError = new VodErrorType("WS_ERROR");
            public static final VodErrorType noVodContent = new VodErrorType("NO_VOD_CONTENT");
            public static final VodErrorType noOffer = new VodErrorType("NO_OFFER");
            public static final VodErrorType noPassOffer = new VodErrorType("NO_PASS_OFFER");
            public static final VodErrorType unrentedPass = new VodErrorType("UNRENTED_PASS");
            public static final VodErrorType badDeviceId = new VodErrorType("BAD_DEVICE_ID");
            public static final VodErrorType svodAlreadyRented = new VodErrorType("SVOD_ALREADY_RENTED");
            public static final VodErrorType packAlreadyRented = new VodErrorType("PACK_ALREADY_RENTED");
            public static final VodErrorType unknownStreamingProtocol = new VodErrorType("UNKNOWN_STREAMING_PROTOCOL");

            /**
             * Public, so new types can be created; an instance built with an existing code equals
             * the matching constant but is not the same object.
             */
            public VodErrorType(String pCode) {
                super(pCode);
            }

        }
    }
}
