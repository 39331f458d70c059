/*
 * One editorial entry in the sliding menu, showing a description, an image loaded asynchronously
 * and an optional detail link. bind() fills the row and, only when a URL is given, shows the
 * detail icon and makes the container clickable. A click closes the sliding menu. URLs with the
 * scheme checked in the click handler are rewritten into an alert URI for AlertLauncher. Any other
 * URL opens through an ACTION_VIEW intent. The inflating Context must be a MobileTV activity,
 * because the constructor casts it.
 */
package com.welvelia.android.mobiletv.view.slidingmenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.alert.AlertLauncher;
import com.welvelia.android.mobiletv.core.image.ImageLoader;
import com.welvelia.android.mobiletv.task.BitmapCallback;
import com.welvelia.android.mobiletv.util.FontHelper;
import com.welvelia.android.mobiletv.util.StringUtils;

/**
 * Component to represent an item in editorial feed.
 */
public class EditoItem extends LinearLayout {

    /**
     * Taken from the constructor's Context by a cast, so any other Context type throws
     * ClassCastException there. It supplies the callback host, menu closing, the alert manager and
     * the application.
     */
    private MobileTV mainActivity;
    private ImageView image;
    private TextView description;
    private View separator;
    private LinearLayout container;
    private ImageView detailIcon;

    public EditoItem(Context context) {
        this(context, null);
    }

    public EditoItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditoItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        mainActivity = (MobileTV) context;
        // attachToRoot is true, so the inflated children are added under this LinearLayout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(
                R.layout.sliding_menu_edito_item, this, true);
        
        image = (ImageView) findViewById(R.id.slide_menu_edito_image);
        description = (TextView) findViewById(R.id.slide_menu_edito_description);
        separator = (View) findViewById(R.id.separator);
        container = (LinearLayout) findViewById(R.id.slide_menu_edito_main_container);
        detailIcon = (ImageView) findViewById(R.id.icn_detail);

        FontHelper.applyDescriptionFont(description);
    }

    /**
     * Bind the specified values to the item.
     * 
     * @param descriptionText description text
     * @param url URL link
     * @param imageUrl image URL
     * @param imageLoader image loader
     */
    public final void bind(String descriptionText, final String url, String imageUrl, ImageLoader imageLoader) {
         
        description.setText(descriptionText);

        // The callback hides the image view when no bitmap comes back, so a failed load leaves no
        // empty gap. A later bitmap makes the view visible again.
        imageLoader.loadImage(imageUrl, true, 2, new BitmapCallback(mainActivity) {
            @Override
            public final void onResult(Object param) {
                Bitmap bitmap = (Bitmap) param;
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.GONE);
                }
            }
        });
                
        // Show the detail icon and set click Listener when url is not empty
        if (url == null || url.equals("")) {
            // Turning off clickability stops any listener set by an earlier bind from firing. The
            // listener itself is left attached.
            container.setClickable(false);
            detailIcon.setVisibility(View.GONE);
        } else {
            detailIcon.setVisibility(View.VISIBLE);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The URL is checked again with StringUtils at click time, and the activity
                    // reference is guarded before use.
                    if (!StringUtils.isEmpty(url) && mainActivity != null) {
                        Uri _url = Uri.parse(url);
                        // The menu is closed before either navigation path runs.
                        mainActivity.closeSlidingMenu();
                        if ("sfrtv".equals(_url.getScheme())) {
                            AlertLauncher alertLauncher = new AlertLauncher(mainActivity.getAlertManager(), mainActivity, mainActivity.getTvApplication()); 
                            // The alert URI has authority "alert" and a path made from the
                            // original host followed by its path. For example, host "promo" with
                            // path "/x" gives the path "promo/x".
                            Uri.Builder b = new Uri.Builder();
                            b.authority("alert");
                            b.path(_url.getHost() + _url.getPath());
                            alertLauncher.launch(b.build(), "/main/promo", false);
                        } else {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, _url);
                            // The intent is started through getTvApplication(). Android requires
                            // FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                            // non-activity Context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mainActivity.getTvApplication().startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    public final void setSeparatorVisible(boolean visible) {
        if (visible) {
            separator.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden separator takes no space.
            separator.setVisibility(View.GONE);
        }
    }
}
