/*
 * Builds the Cast framework configuration that the Cast library reads through getCastOptions:
 * media notification options, the expanded-controller activity, the media intent receiver, an
 * image picker and the receiver application settings. The notification buttons come from
 * NotificationActionsImpl, which reads the current cast session each time it is asked. It picks a
 * two-button or four-button layout depending on whether the current media's JSON contains "vo".
 * getCompactViewActionIndices makes the same check, so its indices line up with that list.
 * WebImagePicker chooses which metadata image to show. getDominantColor and addTransparentBorder
 * are bitmap helpers that read mContext, which is set only once getCastOptions has run.
 */
package com.welvelia.android.mobiletv.cast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationAction;
import com.google.android.gms.cast.framework.media.NotificationActionsProvider;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;
import com.welvelia.android.chromecast.MyMediaIntentReceiver;
import com.welvelia.android.mobiletv.ExpandedControlsActivity;
import com.welvelia.android.mobiletv.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChromeCast utility class to handle CastOptions & related
 */
public class CastOptionsProvider implements OptionsProvider {

    /**
     * Custom namespace
     */
    public static final String CUSTOM_NAMESPACE = "urn:x-cast:com.welvelia.cast.sfrtv";

    private static final Logger LOG_TAG = LoggerFactory.getLogger(CastOptionsProvider.class);
    /**
     * Assigned in getCastOptions and read by getDominantColor, so the colour helper needs
     * getCastOptions to have been called first.
     */
    private Context mContext;

    @Override
    public CastOptions getCastOptions(Context context) {

        // Save context
        mContext = context;

        List<String> buttonActions = new ArrayList<>();

        // Namespaces
        List<String> castNamespaces = new ArrayList<>();
        castNamespaces.add(CUSTOM_NAMESPACE);
        castNamespaces.add("urn:x-cast:com.google.cast.media");

        // Button actions
        buttonActions.add("com.google.android.gms.cast.framework.action.REWIND");
        buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK");
        buttonActions.add("com.google.android.gms.cast.framework.action.FORWARD");
        buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");

        // Compact view indices
        int[] compatButtonActionsIndices = new int[]{1, 3};

        NotificationActionsProvider notificationActionsProvider
                = new NotificationActionsImpl(context);


        // The skip step of 30 * 1000 = 30000 ms sets how far the notification's forward and rewind
        // actions jump.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setNotificationActionsProvider(notificationActionsProvider)
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .setSkipStepMs(30 * 1000)
                .build();

        // Routes notification taps and the expanded controller to ExpandedControlsActivity, and
        // media button intents to MyMediaIntentReceiver.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new WebImagePicker())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .setMediaIntentReceiverClassName(MyMediaIntentReceiver.class.getName())
                .build();

        // Resumes a saved session when the app restarts, and stops the receiver application when
        // the session ends.
        return new CastOptions.Builder()
                .setCastMediaOptions(mediaOptions)
                .setReceiverApplicationId("CAST_RECEIVER_APP_ID")
                .setResumeSavedSession(true)
                .setStopReceiverApplicationWhenEndingSession(true)
                .build();
    }

    /**
     * Returns null instead of a list, so the Cast session is the only session type supplied.
     */
    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }

    /**
     * Rebuilds the notification button list from the live session state on each call, and keeps
     * compact-view indices that match that list.
     */
    public class NotificationActionsImpl extends NotificationActionsProvider {

        public NotificationActionsImpl(Context context) {
            super(context);
        }

        @Override
        public List<NotificationAction> getNotificationActions() {

            // Stays empty when there is no session, no remote media client or no media info, and
            // also when any step throws.
            List<NotificationAction> buttons = new ArrayList<>();

            // Play / pause
            NotificationAction backwardButton = new NotificationAction.Builder()
                    .setAction("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK")
                    .setIconResId(R.drawable.picto_play).build();

            // Forward
            NotificationAction forwardButton = new NotificationAction.Builder()
                    .setAction("com.welvelia.android.chromecast.action.SKIP_NEXT")
                    .setIconResId(R.drawable.picto_p_plus).build();

            // Backward
            NotificationAction synchroButton = new NotificationAction.Builder()
                    .setAction("com.welvelia.android.chromecast.action.SKIP_PREV")
                    .setIconResId(R.drawable.picto_p_moins).build();

            // Close
            NotificationAction stopButton = new NotificationAction.Builder()
                    .setAction("com.google.android.gms.cast.framework.action.STOP_CASTING")
                    .setIconResId(R.drawable.tvroot_notif_ic_media_close).build();


            try {
                // Current cast session
                CastSession castSession = CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession();
                // Every link of the session → client → media info chain is checked, because any of
                // them can be null while casting is starting or stopping.
                if (castSession != null && castSession.getRemoteMediaClient() != null && castSession.getRemoteMediaClient().getMediaInfo() != null) {
                    castSession.getRemoteMediaClient().getMediaStatus();

                    JSONObject jsonObject = castSession.getRemoteMediaClient().getMediaInfo().toJson();
                    // This is a plain substring test on the whole serialized media info, so "vo"
                    // anywhere in any key or value selects the short layout.
                    boolean isDvr = jsonObject.toString().contains("vo");

                    // The short layout is [toggle playback, stop casting]; the long one is [skip
                    // previous, toggle playback, skip next, stop casting].
                    if (isDvr) {
                        buttons.add(backwardButton);
                        buttons.add(stopButton);
                    } else {
                        buttons.add(synchroButton);
                        buttons.add(backwardButton);
                        buttons.add(forwardButton);
                        buttons.add(stopButton);
                    }
                }

            } catch (Exception e) {
            }

            // Exceptions are swallowed above, so the caller gets whatever was added, which is an
            // empty list when the failure happens before the adds.
            return buttons;
        }

        /**
         * Indices point into the list from getNotificationActions; {0, 1} on the short list and
         * {1, 3} on the long list both pick toggle playback and stop casting.
         */
        @Override
        public int[] getCompactViewActionIndices() {

            try {
                // Current cast session
                CastSession castSession = CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession();
                boolean isDvr = false;
                if (castSession != null && castSession.getRemoteMediaClient() != null && castSession.getRemoteMediaClient().getMediaInfo() != null) {
                    castSession.getRemoteMediaClient().getMediaStatus();

                    JSONObject jsonObject = castSession.getRemoteMediaClient().getMediaInfo().toJson();
                    isDvr = jsonObject.toString().contains("vo");
                }

                if (isDvr) {
                    return new int[]{0, 1};
                } else {
                    return new int[]{1, 3};
                }
            } catch (Exception e) {

                // A failure falls back to the indices for the four-button layout.
                return new int[]{1, 3};
            }
        }
    }

    /**
     * Returns null when the metadata is null or has no images, so nothing is shown.
     */
    private static class WebImagePicker extends ImagePicker {

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {

            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();

            // A single image is used for every request type, because index 1 would be out of
            // range.
            if (images.size() == 1) {
                return images.get(0);
            } else {
                if (type == 0) {
                    return images.get(1);
                } else if (type == 3) {
                    return images.get(1);
                } else if (type == 1) {
                    return images.get(1);
                }
                // Every type, including 0, 1, 3 and any other value, ends up at index 1; with
                // three images the second is returned.
                return images.get(1);
            }
        }
    }

    /**
     * Scaling to 1x1 with filtering averages the whole bitmap into one pixel, and that pixel is
     * taken as the colour. The temporary bitmap is recycled once the pixel has been read.
     */
    private int getDominantColor(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();

        // A result of 0 (fully transparent black) is replaced by the theme's white colour.
        if (color == 0) {
            return ContextCompat.getColor(mContext, R.color.theme_color_sfr_white);
        }
        return color;
    }

    /**
     * Fills the new canvas with the source's dominant colour, not with transparency, and then
     * draws the source on it.
     */
    private Bitmap addTransparentBorder(Bitmap bitmapSrc, int widthBorder) {
        int sWidthBorder = widthBorder * 2;

        // Both dimensions use the source width, so the result is square; a 300x200 source with
        // border 150 gives 600x600.
        Bitmap bitmapDest = Bitmap.createBitmap(bitmapSrc.getWidth() + sWidthBorder, bitmapSrc.getWidth() + sWidthBorder,
                bitmapSrc.getConfig());

        Canvas canvas = new Canvas(bitmapDest);
        canvas.drawColor(getDominantColor(bitmapSrc));
        // A border of exactly 150 places the image a quarter of the way down the spare height
        // ((600-200)/4 = 100); any other border centres it, so border 50 on 300x200 gives
        // (400-200)/2 = 100.
        if (widthBorder == 150) {
            canvas.drawBitmap(bitmapSrc, widthBorder, (bitmapDest.getHeight() - bitmapSrc.getHeight()) / 4, null);
        } else {
            canvas.drawBitmap(bitmapSrc, widthBorder, (bitmapDest.getHeight() - bitmapSrc.getHeight()) / 2, null);
        }

        return bitmapDest;
    }

}
