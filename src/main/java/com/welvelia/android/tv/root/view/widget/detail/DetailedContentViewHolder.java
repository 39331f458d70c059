/*
 * Shows the detail panel for one content item: a poster or backdrop image, badges, title, a
 * subtitle that depends on the content type, duration, rating, age rating, air time with progress,
 * an expandable description and optional action buttons. bind() resets the views when the content
 * id changes, starts an asynchronous image load through an ImageTarget callback, then fills the
 * text fields in bindDetails(). When a load fails, ImageTarget moves from the poster to the
 * content's own image, then to the backdrop, then to a plain background. setPosterImage() and
 * setBackdropImage() only change the image choice if they are called before bind().
 * setShowProgress() and updateTimeInfo() can be called again later to refresh the time line of a
 * program that is airing.
 */
package com.welvelia.android.tv.root.view.widget.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.common.util.BitmapEffects;
import com.welvelia.android.theme.helper.CheckableHelper;
import com.welvelia.android.theme.widget.CheckableImageView;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GenreColors;
import com.welvelia.android.tv.root.helpers.TimeFormatter;
import com.welvelia.android.tv.root.view.widget.BitmapFadeDrawable;
import com.welvelia.android.tv.root.view.widget.CsaView;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailedContentViewHolder extends RecyclerView.ViewHolder {

    private static final Logger LOG = LoggerFactory.getLogger(DetailedContentViewHolder.class);

    /**
     * When true, every loaded bitmap is drawn onto a larger white canvas before it is shown.
     */
    private boolean framed = false;
    private Context context;

    private ViewGroup root;
    private ImageView contentImage;
    private View closeButton;
    private ImageView logo;

    private TextView titleView;
    private TextView subtitleView;
    private ImageView qualityIcon;
    private ImageView audioIcon;
    private ImageView multiscreenIcon;

    private TextView durationView;
    private RatingBar ratingBar;
    private CsaView csaView;
    private TextView trailerButton;

    private View progressLayout;
    private TextView timeView;
    private ProgressBar progressBar;

    private View descriptionLayout;
    private TextView descriptionView;
    private CheckableImageView moreDescriptionIcon;

    /**
     * The item currently bound; null until the first bind() with non-null content.
     */
    private SFRContent content;

    /**
     * Preferred image for bind(); when it is null the content's own image info is loaded instead.
     */
    private SFRImageInfo posterImage = null;
    /**
     * Last fallback image, tried in onLoadFailed before the plain background.
     */
    private SFRImageInfo backdropImage = null;

    /**
     * Affects only SFREpgProgram content: when false, an EPG program shows no time line or
     * progress bar.
     */
    private boolean showProgress = false;
    private boolean highlighted;

    private ContentActionListener detailAction;
    /**
     * True while the description shows all its lines; the layout listener below does nothing while
     * it is set.
     */
    private boolean expanded;

    /**
     * The root must contain every view id looked up below, since each one is used without a null
     * check.
     */
    public DetailedContentViewHolder(ViewGroup root, Context context, boolean framed) {
        super(root);

        this.framed = framed;
        this.context = context;
        this.root = root;

        contentImage = (ImageView) root.findViewById(R.id.tv_detailed_content_image);
        closeButton = root.findViewById(R.id.btn_close);

        logo = (ImageView) root.findViewById(R.id.logo);
        qualityIcon = (ImageView) root.findViewById(R.id.video_quality);
        audioIcon = (ImageView) root.findViewById(R.id.audio_version);
        multiscreenIcon = (ImageView) root.findViewById(R.id.multiscreen);

        titleView = (TextView) root.findViewById(R.id.title);
        subtitleView = (TextView) root.findViewById(R.id.subtitle);

        durationView = (TextView) root.findViewById(R.id.duration);
        ratingBar = (RatingBar) root.findViewById(R.id.rating);
        csaView = (CsaView) root.findViewById(R.id.csa);
        trailerButton = (TextView) root.findViewById(R.id.action_watch_trailer);

        progressLayout = root.findViewById(R.id.progress_layout);
        timeView = (TextView) root.findViewById(R.id.time);
        progressBar = (ProgressBar) root.findViewById(R.id.progress);

        descriptionLayout = root.findViewById(R.id.description_layout);
        descriptionView = (TextView) root.findViewById(R.id.description);
        moreDescriptionIcon = (CheckableImageView) root.findViewById(R.id.more_description);
        // INVISIBLE rather than GONE, so the icon keeps its space in the layout while hidden.
        moreDescriptionIcon.setVisibility(View.INVISIBLE);
        expanded = false;
        // A tap anywhere on the description block toggles between the preview line count and the
        // full text.
        descriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapseDescription();
                } else {
                    // Removing the line limit and the ellipsis is what expands the text;
                    // collapseDescription() puts both back.
                    descriptionView.setMaxLines(Integer.MAX_VALUE);
                    descriptionView.setEllipsize(null);
                    CheckableHelper.setCheckedSafe(moreDescriptionIcon, true);
                    expanded = true;
                }
            }
        });

        // After each layout of the collapsed text, the more icon is shown only if the text was
        // actually cut with an ellipsis, so short descriptions get no icon.
        descriptionView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!expanded) {
                    boolean ellipsize = hasEllipsis((TextView) view);
                    moreDescriptionIcon.setVisibility(ellipsize ? View.VISIBLE : View.INVISIBLE);
                    // The layout request is posted rather than made directly, because this runs
                    // during a layout pass; the icon's visibility change is measured on the next
                    // pass.
                    moreDescriptionIcon.post(new Runnable() {
                        @Override
                        public void run() {
                            moreDescriptionIcon.requestLayout();
                        }
                    });
                }
            }
        });

        // Leaves every optional view hidden before the first bind.
        reset();
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setDetailAction(ContentActionListener detailAction) {
        this.detailAction = detailAction;
    }

    /**
     * The callback of the image load in progress; bind() and each fallback in onLoadFailed replace
     * it, and refreshImage() hands it to the loader again.
     */
    private ImageTarget imageTarget;

    /**
     * recommendations is only passed through to bindDetails(), which does not read it.
     */
    public void bind(SFRContent content, List<? extends SFRContent> recommendations) {

        // Views are cleared only when the item changes or either side is null; rebinding the same
        // id keeps the current views, including an expanded description.
        if (this.content == null || content == null || !TextUtils.equals(this.content.getId(), content.getId())) {
            reset();
        }
        this.content = content;

        // Cleared first so that binding null content leaves no stale callback for refreshImage().
        imageTarget = null;
        // Image a charger
        if (this.content != null) {

            SFRImageInfo imageInfo;
            if (posterImage != null) {
                imageInfo = posterImage;
            } else {
                imageInfo = this.content.getImageInfo();
            }
            imageTarget = new ImageTarget(imageInfo);

            try {
                boolean useCache = true;

                // On ne met pas en cache les images des contenus SVOD
                if (this.content instanceof SFRVodItem && ((SFRVodItem) this.content).getType() == VodTypes.OfferType.SVOD) {
                    useCache = false;
                }

                ImageLoader.getInstance(context).loadInfoWithCachePolicy(imageInfo, useCache).intoCallback(imageTarget, useCache);
            } catch (ServiceException e) {
                // Affectation du fond degrade de base si on a une erreur de chargement de l'image
                root.setBackground(new BitmapFadeDrawable(null, context.getResources().getColor(R.color.tv_detailed_top_panel_gradient_end), context.getResources().getColor(new GenreColors(context).getColor(content.getGenre()))));
                imageTarget = null;
            }

            // Runs even when the image load has failed, so the text still appears over the
            // fallback background.
            bindDetails(recommendations);
        }
    }

    public void setPosterImage(SFRImageInfo posterImage) {
        this.posterImage = posterImage;
    }

    public void setBackdropImage(SFRImageInfo backdropImage) {
        this.backdropImage = backdropImage;
    }

    /**
     * The logo stays visible while it loads; only a ServiceException from loadInfo hides it.
     */
    public void showLogo(SFRImageInfo imageInfo) {
        ImageLoader loader = ImageLoader.getInstance(context);

        // Clear
        loader.into(logo);

        try {
            loader.loadInfo(imageInfo).into(logo);
            logo.setVisibility(View.VISIBLE);
        } catch (ServiceException e) {
            logo.setVisibility(View.GONE);
        }
    }

    /**
     * Only turning progress off for an EPG program hides the layout here; turning it on relies on
     * updateTimeInfo() to show it again.
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        if (!showProgress && this.content instanceof SFREpgProgram) {
            progressLayout.setVisibility(View.GONE);
        }
        updateTimeInfo();
    }

    /**
     * The multiscreen icon is set both ways, but the quality and audio helpers can only show their
     * icons, never hide them.
     */
    public void setBadges (boolean multiscreen, SFRCommonType.VIDEO_QUALITY quality, SFRCommonType.AudioVersion audioVersion) {
        // Multiscreen
        multiscreenIcon.setVisibility(multiscreen ? View.VISIBLE : View.GONE);

        // Qualité video (HD - Ultra HD)
        showQualityBadge(quality);

        // Audio
        showAudioBadge(audioVersion);
    }

    /**
     * Orientation decides placement: a 300x450 portrait bitmap goes into contentImage, while a
     * 1280x720 or square bitmap becomes the panel background, faded into the gradient end colour.
     */
    private void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.getWidth() < bitmap.getHeight()) {
                contentImage.setImageBitmap(bitmap);
                contentImage.setVisibility(View.VISIBLE);
            } else {
                contentImage.setVisibility(View.GONE);
                root.setBackground(new BitmapFadeDrawable(bitmap, context.getResources().getColor(R.color.tv_detailed_top_panel_gradient_end)));
            }
        } else {
            showDefaultBackground();
        }
    }

    /**
     * Used for a null bitmap, which onLoadFailed passes when every fallback is used up.
     */
    private void showDefaultBackground() {
        root.setBackground(BitmapEffects.createEmptyDrawable(context));
        contentImage.setVisibility(View.GONE);
    }

    /**
     * The only place badges, rating, subtitle and description are hidden; progress is also hidden
     * by setShowProgress(false). bind() relies on it before showing anything.
     */
    private void reset() {
        closeButton.setVisibility(View.GONE);

        logo.setVisibility(View.GONE);
        qualityIcon.setVisibility(View.GONE);
        audioIcon.setVisibility(View.GONE);
        multiscreenIcon.setVisibility(View.GONE);

        titleView.setText("");
        subtitleView.setText("");
        subtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        subtitleView.setVisibility(View.GONE);
        durationView.setText("");
        ratingBar.setVisibility(View.GONE);
        // Age rating returns to TOUS_PUBLIC rather than being hidden; replay categories keep this
        // value because bindDetails() skips them.
        csaView.setCsaRating(SFRCommonType.AgeRating.TOUS_PUBLIC, false, true);
        trailerButton.setVisibility(View.GONE);

        progressLayout.setVisibility(View.GONE);
        timeView.setText("");
        progressBar.setProgress(0);
        descriptionView.setText("");
        descriptionLayout.setVisibility(View.GONE);
        moreDescriptionIcon.setVisibility(View.INVISIBLE);
        // Also sets expanded to false, so the layout listener resumes updating the more icon.
        collapseDescription();

        root.setBackground(BitmapEffects.createEmptyDrawable(context));
        contentImage.setVisibility(View.GONE);
    }

    /**
     * Back to the preview line count with an end ellipsis, the icon unchecked.
     */
    private void collapseDescription() {
        // The preview line count is a resource integer, so it can differ between resource
        // configurations.
        descriptionView.setMaxLines(context.getResources().getInteger(R.integer.tv_detailed_top_panel_description_preview_line));
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        CheckableHelper.setCheckedSafe(moreDescriptionIcon, false);
        expanded = false;
    }

    /**
     * Called only from bind() with non-null content. It only shows views and sets text; hiding is
     * left to reset(), so after a rebind with the same id, views that were shown before stay
     * visible.
     */
    private void bindDetails (List<? extends SFRContent> recommendations) {


        // VOD items get no quality or audio badge here; for them, only setBadges() can show one.
        if (!(content instanceof SFRVodItem)) {
            showQualityBadge(content.getVideoQuality());
        }

        if (!(content instanceof SFRVodItem)) {
            showAudioBadge(content.getAudioVersion());
        }

        // Multiscreen
        if (content instanceof VodNCItem) {
            multiscreenIcon.setVisibility(View.VISIBLE);
        }

        // Titre
        if (!TextUtils.isEmpty(content.getTitle())) {
            titleView.setText(content.getTitle());
        }

        // Sous-titre (selon content type)
        if (this.content instanceof SFREpgProgram) {
            SFREpgProgram epgProgram = (SFREpgProgram) content;
            // Sous-titre de l'emission (si disponible)
            if (!TextUtils.isEmpty(epgProgram.getSubtitle())) {
                subtitleView.setText(epgProgram.getSubtitle());
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else if (this.content instanceof SFRReplayItem) {
            // Replay items and replay categories get no subtitle; these branches only keep those
            // types out of the later VOD branches.
            SFRReplayItem replayItem = (SFRReplayItem) content;
        } else if (this.content instanceof SFRReplayCategory) {
            SFRReplayCategory replayCategory = (SFRReplayCategory) this.content;
        } else if (this.content instanceof VodNCItem) {
            VodNCItem vodNCItem = (VodNCItem) content;
            // The episode count is the node list size, e.g. 3 nodes gives the episodes plural with
            // quantity 3.
            if (vodNCItem.getNodeList() != null && vodNCItem.getNodeList().size() > 0) {
                subtitleView.setText(context.getResources().getQuantityString(R.plurals.tv_detailed_content_nb_episodes, vodNCItem.getNodeList().size(), vodNCItem.getNodeList().size()));
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else if (this.content instanceof SFRVodItem) {
            SFRVodItem sfrv = (SFRVodItem) this.content;

            // Only PACK offers with a season count get a subtitle, and that count is used as the
            // number for both plurals.
            if (sfrv.getType() == VodTypes.OfferType.PACK && sfrv.getSeasonCount() != null) {
                if (sfrv.getCategory() == VodTypes.SeriesLevel.SAISON) {
                    subtitleView.setText(context.getResources().getQuantityString(R.plurals.tv_detailed_content_nb_episodes, sfrv.getSeasonCount(), sfrv.getSeasonCount()));
                } else if (sfrv.getCategory() == VodTypes.SeriesLevel.SERIE && sfrv.getRelated() != null && !sfrv.getRelated().isEmpty()) {
                    SFRVodItem firstSeason = sfrv.getRelated().get(0);
                    if (firstSeason != null && firstSeason.getType() == VodTypes.OfferType.PACK && firstSeason.getCategory() == VodTypes.SeriesLevel.SAISON) {
                        subtitleView.setText(context.getResources().getQuantityString(R.plurals.tv_detailed_content_nb_seasons, sfrv.getSeasonCount(), sfrv.getSeasonCount()));
                    } else {
                        subtitleView.setText(context.getResources().getQuantityString(R.plurals.tv_detailed_content_nb_episodes, sfrv.getSeasonCount(), sfrv.getSeasonCount()));
                    }
                }
                // Shown for every PACK with a season count, even when the category is neither
                // SAISON nor SERIE; in that case the text is left as it was.
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else if (this.content instanceof SFRTvOption) {
            SFRTvOption sfrTvOption = (SFRTvOption) this.content;
            if (!TextUtils.isEmpty(sfrTvOption.getPromoLabel())) {
                subtitleView.setText(sfrTvOption.getPromoLabel());
                // reset() removes this promo icon again, so it cannot carry over to the next item.
                subtitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_promo, 0, 0, 0);
                subtitleView.setVisibility(View.VISIBLE);
            }
        }

        // Duree formatee si disponible
        if (content.getDurationInSeconds() != null && content.getDurationInSeconds() > 0) {
            durationView.setText(this.formatDuration(context, content.getDurationInSeconds()));
        }

        // Rating si disponible
        if (content.getRating() != null && content.getRating() > 0) {
            ratingBar.setRating(content.getRating());
            ratingBar.setVisibility(View.VISIBLE);
        }

        // CSA
        if(content.getCsa() == SFRCommonType.AgeRating.TOUS_PUBLIC && content instanceof SFRReplayItem) {
            csaView.setCsaRating(content.getCsa(), false, true);
        } else if (! (content instanceof SFRReplayCategory)) {
            csaView.setCsaRating(content.getCsa(), false, true);
        }

        updateTimeInfo();

        // Description
        String description = null;
        // Replay items prefer the long description and fall back to the short one when it is
        // empty.
        if (this.content instanceof SFRReplayItem) {
            SFRReplayItem replay = (SFRReplayItem) this.content;

            if (TextUtils.isEmpty(replay.getLongDescription())) {
                description = replay.getDescription();
            } else {
                description = replay.getLongDescription();
            }
        } else if (this.content instanceof SFRReplayCategory) {
            // Pas de synopsis pour les categories
        } else {
            description = content.getDescription();
        }

        // Skips empty text as well as the literal text "null", so neither one shows an empty or
        // meaningless block.
        if (!TextUtils.isEmpty(description) && !TextUtils.equals(description,"null")) {
            descriptionView.setText(description);
            descriptionLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Picks the largest fitting unit from whole minutes, truncating the seconds: 45 gives 45 s,
     * 150 gives 2 mn, 7200 gives 120 mn and then 2 h, and 5400 gives 90 mn and then 1 h and 30 mn.
     * Any value below 60, including a negative one, takes the seconds form.
     */
    public static String formatDuration (Context context, int durationSec) {
        StringBuffer buffer = new StringBuffer();

        int totalMn = durationSec / 60;

        if (durationSec < 60) {
            buffer.append(context.getString(R.string.tv_detailed_content_duration_in_s, durationSec));
        } else if (totalMn < 60) {
            buffer.append(context.getString(R.string.tv_detailed_content_duration_in_mn, totalMn));
        } else if (totalMn % 60 == 0) {
            buffer.append(context.getString(R.string.tv_detailed_content_duration_in_h, (totalMn / 60)));
        } else {
            buffer.append(context.getString(R.string.tv_detailed_content_duration_in_h_and_mn, (totalMn / 60), (totalMn % 60)));
        }

        return buffer.toString();
    }

    /**
     * Content of any other type changes nothing here. This method never hides the progress layout;
     * reset() and setShowProgress(false) do.
     */
    public void updateTimeInfo () {

        // An EPG program shows a time line only while showProgress is set; calling this method
        // again refreshes the text and the bar as time passes.
        if (showProgress && this.content instanceof SFREpgProgram) {
            SFREpgProgram epgProgram = (SFREpgProgram) this.content;

            // Emission en cours
            if (DateUtils.isWithin(epgProgram.getStartDateMs(), epgProgram.getEndDateMs(), DateUtils.now())) {
                timeView.setText(context.getString(R.string.tv_detailed_content_time_program_running) +
                        context.getString(R.string.tv_detailed_content_time,
                                TimeFormatter.formatHourMinute(epgProgram.getStartDateMs()), TimeFormatter.formatHourMinute(epgProgram.getEndDateMs())));

                progressBar.setProgress((int) (SFREpgProgram.ProgramProgress.getProgress(epgProgram) * 100f));
                progressBar.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);

                // Emission hors diffusion
            } else {
                // Before or after airing, the text gives the start date followed by the time
                // range, and the bar is hidden.
                timeView.setText(
                        TimeFormatter.formatDateMillis(context, epgProgram.getStartDateMs()) +
                                context.getString(R.string.tv_detailed_content_time,
                                        TimeFormatter.formatHourMinute(epgProgram.getStartDateMs()), TimeFormatter.formatHourMinute(epgProgram.getEndDateMs())));

                progressBar.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
            }

        } else if (this.content instanceof SFRReplayItem) {
            SFRReplayItem replayItem = (SFRReplayItem) this.content;

            // The end time is the broadcast time plus the duration in milliseconds; 1000L keeps
            // the multiplication in long, e.g. 5400 s adds 5,400,000 ms.
            if (replayItem.getDurationInSeconds() != null) {
                // Informations de diffusion du replay
                timeView.setText(TimeFormatter.formatDateMillis(context, replayItem.getBroadcastDateInMs()) +
                        context.getString(R.string.tv_detailed_content_time,
                                TimeFormatter.formatHourMinute(replayItem.getBroadcastDateInMs()), TimeFormatter.formatHourMinute(replayItem.getBroadcastDateInMs() + (replayItem.getDurationInSeconds() * 1000L))));

            }
            // The layout is shown even when the duration is null; in that case timeView keeps its
            // previous text.
            progressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Values other than HD and ULTRA_HD leave the icon untouched; it is hidden only by reset().
     */
    private void showQualityBadge(SFRCommonType.VIDEO_QUALITY videoQuality) {
        if (videoQuality == SFRCommonType.VIDEO_QUALITY.HD) {
            qualityIcon.setImageResource(R.drawable.icn_fiche_details_hd);
            qualityIcon.setVisibility(View.VISIBLE);
        } else if (videoQuality == SFRCommonType.VIDEO_QUALITY.ULTRA_HD) {
            qualityIcon.setImageResource(R.drawable.icn_fiche_details_4k);
            qualityIcon.setVisibility(View.VISIBLE);
        }
    }

    private void showAudioBadge(SFRCommonType.AudioVersion audioVersion) {
        if (audioVersion == SFRCommonType.AudioVersion.VM) {
            audioIcon.setImageResource(R.drawable.icn_fiche_details_vm);
            audioIcon.setVisibility(View.VISIBLE);
        } else if (audioVersion == SFRCommonType.AudioVersion.VO || audioVersion == SFRCommonType.AudioVersion.VOST) {
            audioIcon.setImageResource(R.drawable.icn_fiche_details_vo);
            audioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only WATCH_TRAILER and CLOSE have a button; any other action matches no case and is ignored.
     */
    public void setActionVisible (final ContentActionListener.ContentAction action, boolean visible) {
        View buttonView = null;
        switch (action) {
            case WATCH_TRAILER:
                buttonView = trailerButton;
                break;
            case CLOSE:
                buttonView = closeButton;
                break;
        }

        if (buttonView != null) {
            if (visible) {
                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The content is read when the click happens, so the button reports
                        // whatever item is bound at that moment; nothing is sent without a
                        // listener or content.
                        if (detailAction != null && DetailedContentViewHolder.this.content != null) {
                            detailAction.onAction(action, DetailedContentViewHolder.this.content);
                        }
                    }
                });
                buttonView.setVisibility(View.VISIBLE);
            } else {
                // Removing the listener also stops clicks on the hidden button from reaching
                // detailAction.
                buttonView.setOnClickListener(null);
                buttonView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if any line of the current layout has ellipsized characters, and false before
     * the view has been laid out, when getLayout() is null.
     */
    private boolean hasEllipsis (TextView textView) {
        boolean ellipsize = false;
        if (textView != null) {
            Layout layout = textView.getLayout();
            if (layout != null) {
                int lines = layout.getLineCount();
                for (int i = 0; i < lines; i++) {
                    if (layout.getEllipsisCount(i) > 0) {
                        ellipsize = true;
                        break;
                    }
                }
            }
        }
        return ellipsize;
    }

    /**
     * Hands the current callback (possibly null) and the logo view to the loader again, using the
     * same call that showLogo() uses to clear the logo.
     */
    public void refreshImage () {
        ImageLoader loader = ImageLoader.getInstance(context);
        loader.intoCallback(imageTarget);
        loader.into(logo);
    }

    /**
     * Callback for one image; it remembers which SFRImageInfo it loads so that onLoadFailed can
     * pick the next fallback.
     */
    private class ImageTarget implements ImageLoader.ImageCallback {

        /**
         * Storage for the loader's setTag/getTag calls; this class never reads it itself.
         */
        Object tag = null;
        final SFRImageInfo image;

        public ImageTarget(SFRImageInfo image) {
            this.image = image;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, LoadSource cacheLevel) {
            if (framed) {
                // The canvas is 280 px wider and taller, and the image is drawn at (140, 35): a
                // 400x600 bitmap becomes 680x880, with 140 px of white on each side, 35 px above
                // and 245 px below. The local name hides the outer framed flag inside this block.
                Bitmap framed = Bitmap.createBitmap(bitmap.getWidth() + 280, bitmap.getHeight() + 280, bitmap.getConfig());
                Canvas canvas = new Canvas(framed);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, 140, 35, null);
                showBitmap(framed);
            } else {
                showBitmap(bitmap);
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            // Matched by identity: a failed poster falls back to the content's own image, a failed
            // content image falls back to the backdrop, and a failed backdrop (or no backdrop)
            // gives the plain background.
            if (image == posterImage && content != null && content.getImageInfo() != null) {
                imageTarget = new ImageTarget(content.getImageInfo());
                try {
                    // Fallback loads use loadInfo with no cache policy, unlike the first load in
                    // bind().
                    ImageLoader.getInstance(context).loadInfo(content.getImageInfo()).intoCallback(imageTarget);
                } catch (ServiceException e) {
                    imageTarget = null;
                }
            } else if (image != backdropImage && backdropImage != null) {
                // Image de secours (backdrop)
                imageTarget = new ImageTarget(backdropImage);
                try {
                    ImageLoader.getInstance(context).loadInfo(backdropImage).intoCallback(imageTarget);
                } catch (ServiceException e) {
                    imageTarget = null;
                }
            } else {
                showBitmap((Bitmap) null);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Nothing to do
        }

        @Override
        public void setTag(Object o) {
            this.tag = o;
        }

        @Override
        public Object getTag() {
            return tag;
        }
    }
}
