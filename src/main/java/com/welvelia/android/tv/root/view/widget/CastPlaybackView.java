/*
 * Inflates the Google Cast layout into this frame and fills its views with metadata for what is
 * being cast. showProgram takes the title, description and an image URL from the program, falls
 * back to the channel logo, and hands them to bindDetails. bindDetails shows or hides each view
 * depending on whether its value is empty. showLoading and hideLoading toggle the spinner.
 * showLoadingOnDevice and showPlayingOnDevice share one text view, so whichever is called last
 * sets its message.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.theme.widget.SFRAutoResizeTextView;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View shown while playing on a Google Cast device<br/>
 *
 */
public class CastPlaybackView extends FrameLayout {

    private static final Logger LOG = LoggerFactory.getLogger(CastPlaybackView.class);

    private Context context;

    private TextureView textureView;
    private ProgressBar loadingProgress;
    private ImageView background;
    private SFRAutoResizeTextView title;
    private SFRTextView castingOnDeviceText;
    private SFRTextView description;
    private ImageView image;
    private SFRTextView directors;
    private SFRTextView actors;

    /**
     * Each child is looked up by id right after inflating with this frame as parent. Every later
     * method relies on the layout defining all these ids with the widget types cast here; a wrong
     * type throws ClassCastException at construction.
     */
    public CastPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        View contentView = inflate(getContext(), R.layout.tv_mediaplayer_google_cast, this);
        textureView = (TextureView)contentView.findViewById(R.id.googlecast_texture_view);
        loadingProgress = (ProgressBar)contentView.findViewById(R.id.googlecast_loading_progressbar);
        background = (ImageView)contentView.findViewById(R.id.googlecast_background);
        title = (SFRAutoResizeTextView)contentView.findViewById(R.id.googlecast_title);
        castingOnDeviceText = (SFRTextView)contentView.findViewById(R.id.googlecast_casting_on_device);
        description = (SFRTextView)contentView.findViewById(R.id.googlecast_description);
        image = (ImageView)contentView.findViewById(R.id.googlecast_image);
        directors = (SFRTextView)contentView.findViewById(R.id.googlecast_directors);
        actors = (SFRTextView)contentView.findViewById(R.id.googlecast_actors);


    }

    /**
     * Display a given channel/program to the playerView<br/>
     *
     * @param channel live channel if playing live tv
     * @param program playing program
     */
    public void showProgram(final SFRChannel channel, final SFREpgProgram program) {
        // Starts empty so that, when the program has no image or its URI is not an http or https
        // URL, the isEmpty test below switches to the channel logo.
        String imgUrl = "";
        if (program != null && program.getImageInfo()!=null && URLUtil.isNetworkUrl(program.getImageInfo().getUri())) {
            imgUrl = program.getImageInfo().getUri();
        }
        String pTitle = (program != null ? program.getTitle() : null);
        String pDesc = (program != null ? program.getDescription() : null);
        // Example: the program image URI is not a network URL and the channel has a logo, so
        // imgUrl stays empty and the logo URI is passed. With no channel or no logo, an empty
        // string is passed and bindDetails hides both image views. Directors and actors are always
        // null from here, so their views end up GONE.
        bindDetails(pTitle,
                TextUtils.isEmpty(imgUrl) && (channel != null) && (channel.getLogo() != null) ? channel.getLogo().getUri() : imgUrl,
                pDesc, null, null);
    }


    /**
     * Fill a player view with dynamic metadata
     */
    private void bindDetails(String title, final String img, String pDesc, String directors, String actors) {

        // The same path is loaded twice: once blurred with radius 20 under a translucent overlay
        // colour for the background, and once unchanged for the foreground image.
        if (!TextUtils.isEmpty(img)) {
            image.setVisibility(View.VISIBLE);
            background.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = ImageLoader.getInstance(context);
            // If the loader throws IllegalArgumentException, both image views stay visible and the
            // method goes on to bind the text fields.
            try {
                imageLoader.loadPath(img)
                        .blur()
                        .blurRadius(20)
                        .overlayColor(context.getResources().getColor(R.color.theme_color_sfr_black_40_transp))
                        .into(background)
                ;
                imageLoader.loadPath(img)
                        .into(image)
                ;
            } catch(IllegalArgumentException e) {
                // NOP
            }
        } else {
            image.setVisibility(View.GONE);
            background.setVisibility(View.GONE);
        }

        // The title uses INVISIBLE rather than GONE, so it keeps its space in the layout when
        // empty, while the other text fields collapse.
        if (!TextUtils.isEmpty(title)) {
            this.title.setVisibility(View.VISIBLE);
            this.title.setText(title);
        } else {
            this.title.setVisibility(View.INVISIBLE);
        }

        // Directors and actors are formatted into their string resources. Each view is GONE when
        // its value is null or empty.
        if (!TextUtils.isEmpty(directors)) {
            this.directors.setVisibility(View.VISIBLE);
            this.directors.setText(context.getString(R.string.cast_directors, directors));
        } else {
            this.directors.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(actors)) {
            this.actors.setVisibility(View.VISIBLE);
            this.actors.setText(context.getString(R.string.cast_actors, actors));
        } else {
            this.actors.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(pDesc)) {
            this.description.setVisibility(View.VISIBLE);
            this.description.setText(pDesc);
        } else {
            this.description.setVisibility(View.GONE);
        }
    }

    /**
     * Only the progress bar changes; the metadata views keep their current state.
     */
    public void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * The device name is formatted into cast_load_on_device. A null or empty name hides the shared
     * text view instead.
     */
    public void showLoadingOnDevice(String stb) {
        if (!TextUtils.isEmpty(stb)) {
            this.castingOnDeviceText.setVisibility(View.VISIBLE);
            this.castingOnDeviceText.setText(context.getString(R.string.cast_load_on_device, stb));
        } else {
            this.castingOnDeviceText.setVisibility(View.GONE);
        }
    }


    /**
     * Same as showLoadingOnDevice but with the cast_play_on_device string, overwriting any loading
     * message.
     */
    public void showPlayingOnDevice(String stb) {
        if (!TextUtils.isEmpty(stb)) {
            this.castingOnDeviceText.setVisibility(View.VISIBLE);
            this.castingOnDeviceText.setText(context.getString(R.string.cast_play_on_device, stb));
        } else {
            this.castingOnDeviceText.setVisibility(View.GONE);
        }

    }




}
