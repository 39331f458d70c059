package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.service.OtgService;

import java.util.List;

/**
 * OTG content data source.
 */
public interface OtgContentSource {

    /**
     * Register an {@link OtgService.OtgCallback OTG callback}.
     *
     * @see #unregisterCallback(OtgService.OtgCallback)
     * @param callback OTG callback
     */
    void registerCallback(OtgService.OtgCallback<OTGContent> callback);

    /**
     * Unregister an {@link OtgService.OtgCallback OTG callback}.
     *
     * @see #registerCallback(OtgService.OtgCallback)
     * @param callback OTG callback
     */
    void unregisterCallback(OtgService.OtgCallback<OTGContent> callback);

    /**
     * List OTG contents
     */
    void listContents(OtgContentListCallback callback);

    /**
     * @param content SFR content
     * @param callback OTG content callback
     */
    void createContent(SFRContent content, OtgSfrContentCallback callback);

    /**
     * Errors come back as a plain Exception, unlike getStream, whose ValueCallback is typed with
     * OtgService.OtgException.
     */
    void getOtgContent(SFRContent content, OtgContentResultCallback callback);

    /**
     * Takes its own callback type even though it matches OtgContentResultCallback method for
     * method.
     */
    void getOtgContentError(SFRContent content, OtgContentErrorCallback callback);

    /**
     * Get the stream of an OTG content
     *
     * @param otgContent OTG content to query
     */
    void getStream(OTGContent otgContent, ValueCallback<SFRStream, OtgService.OtgException> callback);

    /**
     * Load the OTG content paired with an SFR content.
     *
     * @param assetId SFR content
     * @param callback OTG content pair callback
     */
    void loadContentPair(SFRContent assetId, OtgContentPairCallback callback);

    /**
     * Load the OTG content of an SFR content
     *
     * @param assetId SFR content to query
     * @param callback OTG content callback
     */
    void loadOtgContent(SFRContent assetId, OtgContentCallback callback);

    /**
     * @param assetId SFR content
     * @param quality requested OTG quality
     * @param protocol requested OTG protocol
     * @param callback OTG content callback
     */
    void loadStream(SFRContent assetId, OTGQuality quality, SFRStream.Protocol protocol, OtgContentLoadCallback callback);

    /**
     * Perform OTG action
     *
     * @param callback OTG action callback
     */
    void performAction(OtgActionCallback callback);

    /**
     * Otg content list callback
     */
    interface OtgContentListCallback {
        /**
         * Receives the whole list in one call. Any failure comes as a plain Exception through
         * onError.
         */
        void onContents(List<OTGContent> itemList);
        void onError(Exception e);
    }

    /**
     * Otg action callback
     */
    interface OtgActionCallback {
        void onSuccess();
        void onError(Exception e);
    }
    /**
     * Otg content callback
     */
    interface OtgContentCallback {
        void onContent(OTGContent mediaItem);
        void onError(Exception e);
    }

    /**
     * Otg content pair callback
     */
    interface OtgContentPairCallback {
        /**
         * Both methods pass back the SFR content that was queried, so one callback can tell apart
         * several loadContentPair calls in flight.
         */
        void onContentPair(SFRContent assetId, OTGContent mediaItem);
        void onError(SFRContent assetId, Exception e);
    }

    /**
     * Otg content load callback
     */
    interface OtgContentLoadCallback {
        /**
         * Same shape as OtgContentCallback but a separate type, used only by loadStream.
         */
        void onContent(OTGContent mediaItem);
        void onError(Exception e);
    }

    /**
     * SFR content callback
     */
    interface OtgSfrContentCallback {
        void onContent(SFRContent sfrContent);
        void onError(Exception e);
    }

    /**
     * Has the same two methods as OtgContentResultCallback. The two stay separate types, one for
     * getOtgContentError and one for getOtgContent.
     */
    interface OtgContentErrorCallback {
        void onContent(OTGContent otgContent);
        void onError(Exception e);
    }

    interface OtgContentResultCallback {
        void onContent(OTGContent otgContent);
        void onError(Exception e);
    }
}
