/*
 * Notification popup built on ThemeBaseDialog: the constructor inflates the notification layout
 * into the base content panel. Callers then fill the heading, an icon or a larger image, and an
 * HTML or plain message, and each part with no data is hidden. Showing an image or a message sets
 * hasContent, which hasVisibleContent combines with the base button check. An optional image click
 * listener also reveals a play overlay, and clearButtonListeners drops it together with the button
 * listeners.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.theme.R;

/**
 * A theme-compatible notification dialog, features optional image and/or
 * message
 */
public class NotificationDialog extends ThemeBaseDialog {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(NotificationDialog.class);

    /**
     * Set true once an image or a message has been shown; none of these methods sets it back to
     * false, so hiding a part later does not clear it.
     */
    protected boolean hasContent = false;

    public NotificationDialog(Context context) {
        this(context, R.style.Theme_SFR_Dialog);
    }

    public NotificationDialog(Context context, int theme) {
        super(context, theme);
        inflateContent(context);
    }

    public void inflateContent(Context context) {
        setCustomView(((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.theme_dialog_notification,
                        getContentPanel(), false));
    }

    public void setHeading(final CharSequence headingText) {
        TextView heading = (TextView) findViewById(R.id.theme_popup_dialog_alertTitle);
        if (heading != null) {
            // Null and empty text both hide the heading.
            if (TextUtils.isEmpty(headingText)) {
                heading.setVisibility(View.GONE);
            } else {
                heading.setVisibility(View.VISIBLE);
                heading.setText(headingText);
            }
        }
    }

    public void setImages(final Bitmap icon, final Bitmap image) {
        View imageContainer = findViewById(R.id.theme_popup_dialog_image_container);
        SFRConstantRatioImageView imageView = (SFRConstantRatioImageView) findViewById(R.id.theme_popup_dialog_image);
        ImageView iconView = (ImageView) findViewById(R.id.theme_popup_dialog_message_icon);
        // A large image wins over the icon: when both are given, only the image shows and the icon
        // is hidden.
        if (image != null) {
            if (imageView != null) {
                imageView.setImageBitmapAndRatio(image);
                imageContainer.setVisibility(View.VISIBLE);
                hasContent = true;
            }
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
        } else {
            if (imageView != null) {
                imageContainer.setVisibility(View.GONE);
            }
            if (iconView != null) {
                // With no image, the icon shows only when non-null; passing null also clears any
                // bitmap set before.
                iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
                iconView.setImageBitmap(icon);
            }
        }
    }

    /**
     * Display the HTML message, or else the plain text message, and hide the panel if both are null
     *
     * @param messageHtml HTML message to display
     * @param messageText plain text message to display when there is no HTML message
     */
    @SuppressWarnings("deprecation")
    public void setMessage(final String messageHtml, final String messageText) {
        View panel = getContentPanel();
        TextView message = (TextView) findViewById(R.id.theme_popup_dialog_message);
        // If the message view or the panel is missing, nothing changes and hasContent is left as
        // it was.
        if (message != null && panel != null) {
            if (messageHtml == null) {
                if (messageText == null) {
                    // Both null hides the whole content panel, which holds the inflated
                    // notification layout.
                    panel.setVisibility(View.GONE);
                } else {
                    panel.setVisibility(View.VISIBLE);
                    message.setText(messageText);
                    hasContent = true;
                }
            } else {
                panel.setVisibility(View.VISIBLE);
                // HTML takes precedence, and the plain text is ignored whenever messageHtml is
                // non-null, even if it is empty.
                message.setText(Html.fromHtml(messageHtml));
                hasContent = true;
            }
        }
    }

    public void setImageClickListener(final View.OnClickListener listener) {
        // A null listener hides the play overlay and the click target and detaches any earlier
        // listener.
        if (listener == null) {
            findViewById(R.id.theme_popup_dialog_image_play)
                    .setVisibility(View.GONE);
            findViewById(R.id.theme_popup_dialog_image_click).setOnClickListener(null);
            findViewById(R.id.theme_popup_dialog_image_click).setVisibility(View.GONE);
        } else {
            findViewById(R.id.theme_popup_dialog_image_play)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.theme_popup_dialog_image_click)
                    .setOnClickListener(listener);
            findViewById(R.id.theme_popup_dialog_image_click).setVisibility(View.VISIBLE);
        }
    }

    public boolean hasVisibleContent() {
        return hasContent || hasVisibleButtons();
    }

    @Override
    public void clearButtonListeners() {
        super.clearButtonListeners();
        // The image click target holds a listener of its own, so it is cleared alongside the base
        // buttons.
        findViewById(R.id.theme_popup_dialog_image_click).setOnClickListener(null);
    }

}
