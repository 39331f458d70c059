package com.welvelia.android.mobiletv;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.radio.SFRRadio;
import com.welvelia.android.tv.playback.PlaybackController;

/**
 * Opens the player that matches the content held by the playback controller, or the MobileTV home
 * screen when the controller has no content, then closes itself.
 */
public class ExpandedControlsActivity extends AppCompatActivity {

    /**
     * Logger tag
     */
    private static final org.slf4j.Logger LOG_TAG = org.slf4j.LoggerFactory.getLogger(ExpandedControlsActivity.class);

    /**
     * Application instance
     */
    private SFRTVApplication mApp;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Perform default processing
        super.onCreate(savedInstanceState);

        mApp = (SFRTVApplication) getApplication();
        PlaybackController contentChooser = mApp.getServiceProvider().getPlaybackController();

        // Validate that we have something to play
        if (contentChooser.hasContent()) {

            SFRContent mediaItem = contentChooser.getContent();

            // Fallback URI. Any content that is neither an SFRRadio nor an SFRChannel opens the
            // media player.
            String selectedVideo = "sfrtv://alert/mediaplayer";

            if (mediaItem instanceof SFRRadio) {

                // This is a radio
                selectedVideo = "sfrtv://alert/radio";

            } else if (mediaItem instanceof SFRChannel) {

                // The player for currently playing "LIVE" channel
                selectedVideo = "sfrtv://alert/live";
            }

            // Create intent from player item
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedVideo));

            // Start in a new task, clearing the activities on top of the player
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Create (or update) the matching pending intent
            PendingIntent.getActivity(
                    this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Start the intent
            startActivity(intent);

        } else {
            // Default action if there is nothing to play.
            Intent intent = new Intent(this, MobileTV.class);
            // Without content there is no player URI to build, so the home screen opens instead.
            startActivity(intent);
        }
        finish();
    }
}
