package com.welvelia.android.tv.root.view.widget.detail;

import com.welvelia.android.tv.model.common.SFRContent;

/**
 * Generic representation of available actions for a particular content.
 */
public interface ContentActionListener<Data extends SFRContent> {

    /**
     * List of actions available for any content wich should be available in the details screens
     */
    enum ContentAction {
        /**
         * Watch this content
         */
        WATCH,
        /**
         * Watch this content trailer
         */
        WATCH_TRAILER,
        /**
         * Rent this content
         */
        RENT,
        /**
         * Buy this content
         */
        BUY,
        /**
         * Subscribe to an option allowing display this content
         */
        SUBSCRIBE_OPTION,
        /**
         * Unsubscribe to an option allowing display this content
         */
        UNSUBSCRIBE_OPTION,
        /**
         * Download this content on device
         */
        DOWNLOAD_ON_DEVICE,
        /**
         * Display the catalog containing this content
         */
        DISPLAY_CATALOG,
        /**
         * Display the pack (VOD) containing this content
         */
        DISPLAY_PACK,
        /**
         * Action on this content is not possible since user already subscribed to it
         */
        ALREADY_SUBSCRIBED,
        /**
         * Record this program (program time)
         */
        RECORD_OR_SCHEDULE,
        /**
         * Restart this program (program time)
         */
        RESTART,
        /**
         * Watch this content on TV
         */
        WATCH_ON_TV,
        /**
         * Watch this content trailer on TV
         */
        WATCH_TRAILER_ON_TV,
        /**
         * Rent this content on TV
         */
        RENT_ON_TV,
        /**
         * Buy this content on TV
         */
        BUY_ON_TV,
        /**
         * Subscribe to an option allowing display this content on TV
         */
        SUBSCRIBE_ON_TV,
        /**
         * Add this content to favorites
         */
        ADD_FAVORITE,
        /**
         * Remove this content to favorites
         */
        REMOVE_FAVORITE,
        /**
         * Create an alert on the associated club
         */
        CREATE_ALERT,
        /**
         * Delete an alert on the associated club
         */
        DELETE_ALERT,
        /**
         * Document inclus dans le pass
         */
        AVAILABLE_IN_PASS,
        /**
         * Document inclus dans ce pack
         */
        AVAILABLE_IN_PACK,
        /**
         * Resume the download of this document
         */
        RESUME_DOWNLOAD,
        /**
         * Pause the download of this document
         */
        PAUSE_DOWNLOAD,
        /**
         * Cancel the download of this document
         */
        DELETE_DOWNLOAD,
        /**
         * Add the download of this document
         */
        ADD_DOWNLOAD,

        /**
         * Nothing in this file uses declaration order. Still, reordering or inserting constants
         * changes ordinal() and the order of values(), so any code that stores or compares those
         * positions would see different actions.
         */
        SETTINGS_DOWNLOAD,
        /**
         * Share this document
         */
        SHARE,
        /**
         * Sharing of this document is done
         */
        SHARE_DONE,
        /**
         * Close the Detail Page
         */
        CLOSE,
        /**
         * Remote control button
         */
        REMOTE,
        /**
         * Remote backward button
         */
        REMOTE_BACKWARD,
        /**
         * Remote play/pause button
         */
        REMOTE_PLAY_PAUSE,
        /**
         * Remote forward button
         */
        REMOTE_FORWARD,
        /**
         * Remote stop button
         */
        REMOTE_STOP
    }

    /**
     * Notify of the current action to perform on the provided content
     *
     * @param action the action to perform on the content
     * @param document the content to perform the action on
     * @param argument an optional action argument
     */
    void onAction(ContentAction action, Data document, Object ... argument);
}
