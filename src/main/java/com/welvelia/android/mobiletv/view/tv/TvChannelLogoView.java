package com.welvelia.android.mobiletv.view.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.mobiletv.core.image.LogoLoader;
import com.welvelia.android.mobiletv.core.model.ChannelInfo;
import com.welvelia.android.mobiletv.task.BitmapCallback;
import com.welvelia.android.mobiletv.util.FontHelper;
import com.welvelia.android.mobiletv.util.StringUtils;

/**
 * View for displaying channel logos.
 * Rules of logo display are the following:
 * 1) If the logo url is null or empty, nothing is loaded
 * 2) If the logo url is valid but no logo image is returned, the channel name text is displayed instead
 * 3) If the logo image exists, it is displayed
 *
 */
public class TvChannelLogoView extends FrameLayout {

    private final ImageView logoImage;
    private final TextView placeholderText;

    /**
     * Has the same value for every instance, since it depends only on the class.
     */
    private int requestKey = getClass().hashCode();

    public TvChannelLogoView(Context context) {
        this(context, null);
    }

    public TvChannelLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        placeholderText = new TextView(context);
        placeholderText.setEllipsize(TextUtils.TruncateAt.END);
        placeholderText.setGravity(Gravity.CENTER);
        FontHelper.applySecondaryFont(placeholderText);
        // The size is in sp, the unit that setTextSize(float) uses.
        placeholderText.setTextSize(16);

        addView(placeholderText,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                             FrameLayout.LayoutParams.MATCH_PARENT,
                                             Gravity.CENTER));

        // Added after the placeholder, so this FrameLayout draws the logo on top of the channel
        // name.
        logoImage = new ImageView(context);
        logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(logoImage,
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

    }

    /**
     * Load the channel logo for the given channel in an ImageView.
     *
     * @param activity the Android activity
     * @param logoLoader the Logo Loader that'll be used to load the logo
     * @param channel the channel for which the logo will be loaded
     */
    public final void loadLogo(final Activity activity, LogoLoader logoLoader, final ChannelInfo channel) {

        // With an empty logo URL nothing is requested; the view is rebound to the channel, its
        // logo is cleared and the channel name is shown.
        if (StringUtils.isNotEmpty(channel.logoUrl)) {
            final String logoUrl = channel.logoUrl;
            // The callback compares this tag with its own channel id, so a late result for an
            // earlier channel is dropped when the view has been rebound.
            setTag(channel.id);

            String placeholder = channel.name;
            placeholderText.setText(placeholder);

            logoLoader.loadLogo(logoUrl, channel.logoWidth, channel.logoHeight, requestKey, 1, new BitmapCallback(activity) {

                @Override
                public final void onResult(Object param) {
                    Bitmap bitmap = (Bitmap) param;
                    // Ignore results for a channel that is no longer bound to this view
                    if (StringUtils.areEqual(((String)TvChannelLogoView.this.getTag()), channel.id)) {
                        // A null bitmap clears the logo and shows the channel name in its place.
                        logoImage.setImageBitmap(bitmap);
                        placeholderText.setVisibility(bitmap != null ? GONE : VISIBLE);
                    }
                }

            });
        } else {
            setTag(channel.id);
            placeholderText.setText(channel.name);
            placeholderText.setVisibility(VISIBLE);
            logoImage.setImageBitmap(null);
        }
    }

}
