/*
 * Binds one content row of a detail list: the title, a time subtitle for replay items, a
 * description, the watch, details and download buttons, and an expandable area that holds either
 * the description or a DownloadView. Taps on the row, its buttons and the DownloadView controls
 * are only reported to an EpisodeListener. The holder changes its own panels only when outside
 * code pushes values into its three ValueObserver fields, which it gets through the getters.
 * progressListener toggles the download spinner, otgContentListener rewrites the download status
 * line, and panelModeListener picks the open panel. showDownloadPanel and hidePanels also read
 * otgContentListener.getValue(), so the status text depends on that value at the moment the mode
 * changes.
 */
package com.welvelia.android.tv.root.view.widget.detail;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.theme.helper.CheckableHelper;
import com.welvelia.android.theme.widget.CheckableImageView;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.StorageHelper;
import com.welvelia.android.tv.root.helpers.TimeFormatter;
import com.welvelia.android.tv.root.view.content.adapter.ValueObserver;
import com.welvelia.android.tv.root.view.widget.DownloadView;

import java.util.Date;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements OnClickListener so that one onClick serves the row and all of its buttons, which it
 * tells apart by view identity.
 */
public class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(EpisodeViewHolder.class);

    /**
     * Used to load strings and the slide-in animation.
     */
    private Context context;

    protected final View episodeClickView;
    protected final TextView titleView;
    protected final TextView subtitleView;
    protected final TextView downloadStatusView;
    protected final View downloadActionView;
    protected final View watchView;
    protected final ImageView watchImageView;
    protected final ProgressBar watchProgressView;
    protected final View detailsView;
    protected final CheckableImageView detailsImageView;
    protected final LinearLayout expandableLayout;
    protected final TextView descriptionView;
    protected final DownloadView downloadView;
    protected final ImageView downloadImageView;
    protected final ProgressBar downloadProgressView;

    /**
     * The item set by the latest bind. While it is null, onClick ignores every tap.
     */
    private SFRContent content;
    private EpisodeListener listener;

    protected final ValueObserver<Boolean> progressListener = new ValueObserver<Boolean>() {
        @Override
        public void onValueChanged(Boolean download) {
            if (download) {
                showDownloadProgress();
            } else {
                hideDownloadProgress();
            }
        }
    };

    /**
     * Each new OTGContent, including null, goes straight to updateDownloadStatus. Its current
     * value is also read by showDownloadPanel, hidePanels and the quality callback in bind.
     */
    protected final ValueObserver<OTGContent> otgContentListener = new ValueObserver<OTGContent>() {
        @Override
        public void onValueChanged(OTGContent otg) {
            updateDownloadStatus(otg);
        }
    };


    /**
     * A details tap only notifies the listener. The panel actually changes when a mode arrives
     * here, or when one of the three panel methods is called directly.
     */
    protected final ValueObserver<PanelMode> panelModeListener = new ValueObserver<PanelMode>() {
        @Override
        public void onValueChanged(PanelMode mode) {
            switch (mode) {
                case DESCRIPTION_VIEW:
                    showDescriptionPanel();
                    break;
                case DOWNLOAD_VIEW:
                    showDownloadPanel();
                    break;
                case NONE:
                    hidePanels();
                    break;
            }
        }
    };

    /**
     * Looks up every child view once and sets the starting states: subtitle, download status and
     * description hidden, and the details icon unchecked. The details button gets its click
     * listener once, here. The listeners for the row, watch and download buttons are set or
     * cleared on each bind.
     */
    public EpisodeViewHolder(View itemView, Context context) {
        super(itemView);

        this.context = context;
        this.episodeClickView = itemView.findViewById(R.id.episode_click);
        this.titleView = (TextView) itemView.findViewById(R.id.episode_title);
        this.subtitleView = (TextView) itemView.findViewById(R.id.episode_subtitle);
        this.subtitleView.setVisibility(View.GONE);
        this.downloadStatusView = (TextView) itemView.findViewById(R.id.episode_download_status);
        this.downloadStatusView.setVisibility(View.GONE);
        this.downloadActionView = itemView.findViewById(R.id.episode_action_download);
        this.watchView = itemView.findViewById(R.id.episode_action_watch);
        this.watchImageView = (ImageView) itemView.findViewById(R.id.episode_action_watch_image);
        this.watchProgressView = (ProgressBar) itemView.findViewById(R.id.episode_action_progress);
        this.detailsView = itemView.findViewById(R.id.episode_action_details);
        this.detailsImageView = (CheckableImageView) itemView.findViewById(R.id.episode_action_details_image);
        CheckableHelper.setCheckedSafe(detailsImageView, false);
        this.expandableLayout = (LinearLayout) itemView.findViewById(R.id.episode_expandable_layout);
        // Panel children slide in from the top each time scheduleLayoutAnimation is called, the
        // last child first.
        LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(this.context,
                R.anim.theme_animator_slide_in_top));
        controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
        expandableLayout.setLayoutAnimation(controller);
        this.descriptionView = (TextView) itemView.findViewById(R.id.episode_description);
        this.downloadView = (DownloadView) itemView.findViewById(R.id.episode_download_view);
        this.downloadImageView = (ImageView) itemView.findViewById(R.id.episode_action_download_image);
        this.downloadProgressView = (ProgressBar) itemView.findViewById(R.id.episode_download_progress);

        descriptionView.setVisibility(View.GONE);
        detailsView.setOnClickListener(this);
    }

    public ValueObserver<Boolean> getProgressListener() {
        return progressListener;
    }

    public ValueObserver<OTGContent> getOtgContentListener() {
        return otgContentListener;
    }

    public ValueObserver<PanelMode> getPanelModeListener() {
        return panelModeListener;
    }

    public SFRContent getContent() {
        return content;
    }

    public void setListener(EpisodeListener listener) {
        this.listener = listener;
    }


    /**
     * Stores the content and rewires the DownloadView callbacks to it, then refreshes the views
     * only when the content is non-null. With null content only the callbacks change, and the
     * views keep what the previous item left. selected decides whether the expandable area starts
     * open, and canPlay decides whether the watch button shows.
     */
    public void bind(final SFRContent content, boolean selected, boolean canPlay) {
        this.content = content;
        // Each callback does nothing when no listener is set, and passes the content captured by
        // this bind. As wired here: settings goes to onDownloadToggle, pause to onCancelDownload,
        // resume to onRemoveDownload and delete to onRetryDownload.
        this.downloadView.setOnDownloadContentActionListener(new DownloadView.OnDownloadContentActionListener() {
            @Override
            public void onSettingsClick() {
                if (listener != null) {
                    listener.onDownloadToggle(content);
                }
            }

            @Override
            public void onPauseClick() {
                if (listener != null) {
                    listener.onCancelDownload(content);
                }
            }

            @Override
            public void onResumeClick() {
                if (listener != null) {
                    listener.onRemoveDownload(content);
                }
            }

            @Override
            public void onDeleteClick() {
                if (listener != null) {
                    listener.onRetryDownload(content);
                }
            }

            @Override
            public void onQualitySelected(OTGQuality quality) {
                if (listener != null) {
                    // Free space is read at the location parsed from the current OTG value's
                    // getLocalUri(). The choice reaches the listener only if hasEnoughSpace accepts
                    // this single quality.
                    double sdCardAvailableBytes = StorageHelper.getAvailableBytes(Uri.parse(otgContentListener.getValue().getLocalUri()));
                    if (hasEnoughSpace(Collections.singletonList(quality), sdCardAvailableBytes)) {
                        listener.onQualitySelected(content, quality);
                    }

                }
            }
        });
        if (this.content != null) {
            updateViews(selected, canPlay);
        }
    }

    /**
     * Called only from bind after a null check, so content is non-null throughout.
     */
    private void updateViews(boolean expanded, boolean canPlay) {
        titleView.setText(this.content.getTitle());
        if (this.content instanceof SFRReplayItem) {
            // A missing duration counts as zero, so the start and end times are equal. Example:
            // 3600 seconds puts the end 3,600,000 ms after the broadcast start, so a 20:00 start
            // ends at 21:00.
            int duration = this.content.getDurationInSeconds() == null ? 0 : this.content.getDurationInSeconds();
            String time = this.context.getString(R.string.tv_detailed_content_time,
                    TimeFormatter.formatHourMinute(((SFRReplayItem) this.content).getBroadcastDateInMs()),
                    TimeFormatter.formatHourMinute(duration * 1000L + ((SFRReplayItem) this.content).getBroadcastDateInMs()));
            // The relative date text and the time range are joined with no separator in between.
            String subtitle = TimeFormatter.formatRelativeDate(this.context, new Date(((SFRReplayItem) this.content).getBroadcastDateInMs())) + time;
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        String description;
        // Replay items fall back to getLongDescription when the short description is empty. Other
        // types use getDescription only.
        if (this.content instanceof SFRReplayItem) {
            SFRReplayItem replayItem = (SFRReplayItem) this.content;
            if (TextUtils.isEmpty(this.content.getDescription())) {
                description = replayItem.getLongDescription();
            } else {
                description = replayItem.getDescription();
            }
        } else {
            description = this.content.getDescription();
        }

        // The literal text "null" counts as no description. In that case the details button is
        // hidden, and descriptionView keeps its earlier text; a description shows it again.
        if (TextUtils.isEmpty(description) || TextUtils.equals(description, "null")) {
            detailsView.setVisibility(View.GONE);
        } else {
            detailsView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }
        episodeClickView.setOnClickListener(this);

        // Scheduling the animation before the visibility change lets the children slide in at the
        // next layout pass when the area is shown.
        expandableLayout.scheduleLayoutAnimation();
        expandableLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // The details icon is checked exactly when the area starts open.
        CheckableHelper.setCheckedSafe(detailsImageView, expanded);
        setWatchVisible(canPlay);
        // For SFRVodItem the download button follows isAdult(), and for VodNCItem it follows
        // isSold(). No other type shows it.
        if (this.content instanceof SFRVodItem) {
            setDownloadActionVisible(((SFRVodItem) this.content).isAdult());
        } else if (this.content instanceof VodNCItem) {
            setDownloadActionVisible(((VodNCItem) this.content).isSold());
        } else {
            setDownloadActionVisible(false);
        }
        // The download spinner is reset on each bind; progressListener shows it again while a
        // download runs. The watch icon left by a watch tap is restored the same way.
        downloadProgressView.setVisibility(View.GONE);
        watchImageView.setVisibility(View.VISIBLE);
        watchProgressView.setVisibility(View.GONE);
    }

    /**
     * Hiding the button also clears its listener, so onClick never receives taps for a hidden
     * download button. setWatchVisible follows the same pattern.
     */
    private void setDownloadActionVisible(boolean visible) {
        downloadActionView.setOnClickListener(visible ? this : null);
        downloadActionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setWatchVisible(boolean visible) {
        watchView.setOnClickListener(visible ? this : null);
        watchView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the area with the description and hides the download view. The checked details icon
     * marks the description as the open panel.
     */
    public void showDescriptionPanel() {
        descriptionView.setVisibility(View.VISIBLE);
        CheckableHelper.setCheckedSafe(detailsImageView, true);
        downloadView.setVisibility(View.GONE);
        expandableLayout.scheduleLayoutAnimation();
        expandableLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only STATE_PREPARED adds text here: the free space at the getLocalUri() location. Other states
     * keep whatever updateDownloadStatus wrote.
     */
    public void showDownloadPanel() {
        // The description is hidden and the icon unchecked, so only the download view shows in the
        // area.
        descriptionView.setVisibility(View.GONE);
        CheckableHelper.setCheckedSafe(detailsImageView, false);
        downloadView.setVisibility(View.VISIBLE);
        expandableLayout.scheduleLayoutAnimation();
        expandableLayout.setVisibility(View.VISIBLE);
        // With no OTGContent held, the panel opens and the status line is left untouched.
        OTGContent value = otgContentListener.getValue();
        if (value != null) {
            switch (value.getDownloadState()) {
                case STATE_BLOCKED:
                    break;
                case STATE_PREPARED:
                    // -1 marks a failed lookup. If getAvailableBytes throws, the value stays -1,
                    // the test below fails, and the insufficient-space text is shown.
                    double sdCardAvailableBytes = -1;
                    try {
                        sdCardAvailableBytes = StorageHelper.getAvailableBytes(Uri.parse(otgContentListener.getValue().getLocalUri()));
                    } catch (Exception e) {
                        // IGNORE
                    }
                    // Example: 2,000,000 available against qualities at 3,000,000 and 1,500,000
                    // passes on the second quality, so the available-space text is shown.
                    if (sdCardAvailableBytes > -1 && hasEnoughSpace(value.getQualities(), sdCardAvailableBytes)) {
                        downloadStatusView.setText("Espace disponible: " + StorageHelper.formatSizeLong((long) sdCardAvailableBytes));
                    } else {
                        downloadStatusView.setText("Espace insuffisant: " + StorageHelper.formatSizeLong((long) sdCardAvailableBytes));
                    }
                    downloadStatusView.setVisibility(View.VISIBLE);
                    break;
                case STATE_PAUSED:
                    break;
                case STATE_RUNNING:
                    break;
                case STATE_COMPLETE:
                    break;
                case STATE_WAITING:
                    break;
            }
        }
    }

    /**
     * Closes the area, hides both panels and unchecks the details icon.
     */
    public void hidePanels() {
        expandableLayout.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        CheckableHelper.setCheckedSafe(detailsImageView, false);
        downloadView.setVisibility(View.GONE);
        OTGContent value = otgContentListener.getValue();
        if (value != null) {
            switch (value.getDownloadState()) {
                case STATE_BLOCKED:
                    break;
                // In STATE_PREPARED, updateDownloadStatus leaves the line empty. Any text here
                // therefore came from showDownloadPanel and is removed when the panels close.
                case STATE_PREPARED:
                    downloadStatusView.setVisibility(View.GONE);
                    downloadStatusView.setText("");
                    break;
                case STATE_PAUSED:
                    break;
                case STATE_RUNNING:
                    break;
                case STATE_COMPLETE:
                    break;
                case STATE_WAITING:
                    break;
            }
        }
    }

    /**
     * Passes otg to the DownloadView first, then writes the status line for its state. Null hides
     * both the line and the download view. PREPARED and unlisted states leave the line empty and
     * hidden. PAUSED, RUNNING and COMPLETE put a label and getProgress() into the percentage
     * string.
     */
    public void updateDownloadStatus(OTGContent otg) {
        downloadView.setDownloadAction(otg);
        if (otg == null) {
            downloadStatusView.setText("");
            downloadStatusView.setVisibility(View.GONE);
            downloadView.setVisibility(View.GONE);
        } else {
            switch (otg.getDownloadState()) {
                case STATE_BLOCKED:
                    downloadStatusView.setText(context.getString(R.string.vod_my_download_list_blocked));
                    downloadStatusView.setVisibility(View.VISIBLE);
                    break;
                case STATE_PREPARED:
                    downloadStatusView.setText("");
                    downloadStatusView.setVisibility(View.GONE);
                    break;
                case STATE_PAUSED:
                    downloadStatusView.setText(this.context.getString(R.string.vod_my_download_list_percentage,
                            this.context.getString(R.string.vod_my_download_list_waiting),
                            otg.getProgress()));
                    downloadStatusView.setVisibility(View.VISIBLE);
                    break;
                case STATE_RUNNING:
                    downloadStatusView.setText(this.context.getString(R.string.vod_my_download_list_percentage,
                            this.context.getString(R.string.vod_my_download_list_pre_progress),
                            otg.getProgress()));
                    downloadStatusView.setVisibility(View.VISIBLE);
                    break;
                case STATE_COMPLETE:
                    downloadStatusView.setText(this.context.getString(R.string.vod_my_download_list_percentage,
                            this.context.getString(R.string.vod_my_download_list_complete),
                            otg.getProgress()));
                    downloadStatusView.setVisibility(View.VISIBLE);
                    break;
                case STATE_WAITING:
                    downloadStatusView.setText(this.context.getString(R.string.vod_my_download_list_waiting));
                    downloadStatusView.setVisibility(View.VISIBLE);
                    break;
                default:
                    downloadStatusView.setText("");
                    downloadStatusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true at the first quality whose getBitrate() is strictly below the available value.
     * It returns false for a null or empty list or a negative value. Example: 500 against 800 then
     * 300 returns true on the second quality, while 300 against 300 returns false.
     */
    private boolean hasEnoughSpace(List<OTGQuality> qualities, double sdCardAvailableBytes) {
        if (qualities != null && sdCardAvailableBytes >= 0) {
            Iterator<OTGQuality> iterator = qualities.iterator();
            while (iterator.hasNext()) {
                if (sdCardAvailableBytes > iterator.next().getBitrate()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the spinner in place of the download icon; hideDownloadProgress reverses the swap.
     */
    public void showDownloadProgress() {
        this.downloadImageView.setVisibility(View.GONE);
        this.downloadProgressView.setVisibility(View.VISIBLE);
    }

    public void hideDownloadProgress() {
        this.downloadImageView.setVisibility(View.VISIBLE);
        this.downloadProgressView.setVisibility(View.GONE);
    }

    /**
     * Every tap is ignored until bind has set content and a listener has been set.
     */
    @Override
    public void onClick(View v) {
        if (content != null && listener != null) {
            if (v == episodeClickView) {
                listener.onEpisodeClick(content);
            } else if (v == downloadActionView) {
                listener.onDownloadClick(content);
            } else if (v == watchView) {
                // The spinner replaces the watch icon before the listener runs.
                this.watchImageView.setVisibility(View.GONE);
                this.watchProgressView.setVisibility(View.VISIBLE);
                listener.onWatchClick(content);
            } else if (v == detailsView) {
                listener.onDetailsClick(content);
            }
        }
    }

    /**
     * Receives every user action from this holder, each one with the content bound at that time.
     */
    public interface EpisodeListener {
        void onEpisodeClick(SFRContent content);

        void onDetailsClick(SFRContent content);

        void onDownloadClick(SFRContent content);

        void onDownloadToggle(SFRContent content);

        void onQualitySelected(SFRContent content, OTGQuality quality);

        void onWatchClick(SFRContent content);

        void onRetryDownload(SFRContent content);

        void onCancelDownload(SFRContent content);

        void onRemoveDownload(SFRContent content);
    }

    /**
     * Selects which panel the expandable area shows. NONE closes the area.
     */
    public enum PanelMode {
        NONE,
        DESCRIPTION_VIEW,
        DOWNLOAD_VIEW
    }
}
