/*
 * Renders one content action as a row: initViews inflates the layout named by getLayoutResId into
 * this view, binds its title, subtitle, detail, icon, image and progress children, then applies
 * the title, icon and image resource ids. The constructors taking attributes read those ids from
 * the actionTitle, actionIcon and actionImage attributes before initViews runs, while the
 * context-only constructor leaves them at -1 so nothing is applied. Callers then fill in text
 * through the setters. startLoading and stopLoading swap the details and icon for the progress bar
 * and back.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.theme.widget.SFRImageView;
import com.welvelia.android.tv.root.R;

public class ContentActionView extends LinearLayout {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ContentActionView.class);

    // -1 means no resource set
    protected int titleResId = -1;

    /**
     * Recorded by setIcon so that stopLoading can decide whether the icon reappears; it stays -1
     * while no icon id has been given.
     */
    protected int iconResId = -1;

    /**
     * Same role as iconResId but for the image view, and also read back by stopLoading.
     */
    protected int imageResId = -1;

    protected TextView titleView;

    protected TextView subtitleView;

    protected TextView detailOneView;

    protected TextView detailTwoView;

    protected SFRImageView iconView;

    protected ImageView imageView;

    protected ProgressBar progressBar;

    public ContentActionView(Context context) {
        super(context);
        initViews();
    }

    public ContentActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read before initViews because initViews applies these ids; with 0 for
        // both defaults, no default style is consulted.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ContentActionView,
                0, 0);

        try {
            titleResId = a.getResourceId(R.styleable.ContentActionView_actionTitle, -1);
            iconResId = a.getResourceId(R.styleable.ContentActionView_actionIcon, -1);
            imageResId = a.getResourceId(R.styleable.ContentActionView_actionImage, -1);
        } finally {
            a.recycle();
        }
        initViews();
    }

    public ContentActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ContentActionView,
                defStyleAttr, 0);

        try {
            titleResId = a.getResourceId(R.styleable.ContentActionView_actionTitle, -1);
            iconResId = a.getResourceId(R.styleable.ContentActionView_actionIcon, -1);
            imageResId = a.getResourceId(R.styleable.ContentActionView_actionImage, -1);
        } finally {
            a.recycle();
        }
        initViews();
    }

    /**
     * Subclasses override this to inflate another layout, which must still contain every id looked
     * up in initViews, or the fields stay null and the setters throw.
     */
    protected int getLayoutResId() {
        return R.layout.tv_detailed_content_action_view;
    }

    /**
     * Called from the constructors, so an override runs before the subclass's own field
     * initializers; fields it assigns must not have initializers or they are reset afterwards.
     */
    protected void initViews() {
        inflate(getContext(), getLayoutResId(), this);
        titleView = (TextView) findViewById(R.id.action_title);
        subtitleView = (TextView) findViewById(R.id.action_subtitle);
        detailOneView = (TextView) findViewById(R.id.action_detail_1);
        detailTwoView = (TextView) findViewById(R.id.action_detail_2);
        iconView = (SFRImageView) findViewById(R.id.action_icon);
        imageView = (ImageView) findViewById(R.id.action_image);
        progressBar = (ProgressBar) findViewById(R.id.action_progress);

        // Applied after binding so the attribute ids land on the fresh views; each setter skips
        // -1.
        setTitle(titleResId);
        setIcon(iconResId);
        setImage(imageResId);

    }

    /**
     * A -1 id leaves the current text in place rather than clearing it.
     */
    public void setTitle(int titleRes) {
        if (titleRes != -1) {
            titleView.setText(titleRes);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Null and empty text both clear and collapse the subtitle, so it takes no space in the row.
     */
    public void setSubtitle(String subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * With displayLock the whole text, from 0 to its length, is struck through;
     * EXCLUSIVE_EXCLUSIVE keeps text later inserted at either end unstruck.
     */
    public void setDetailOne(String detail1, boolean displayLock) {
        if (!TextUtils.isEmpty(detail1)) {
            if (displayLock) {
                SpannableString content = new SpannableString(detail1);
                content.setSpan(new StrikethroughSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailOneView.setText(content);
            } else {
                detailOneView.setText(detail1);
            }

            detailOneView.setVisibility(View.VISIBLE);
        } else {
            detailOneView.setText("");
            detailOneView.setVisibility(View.GONE);
        }
    }

    public void setDetailTwo(String detail2, boolean displayLock) {
        if (!TextUtils.isEmpty(detail2)) {

            if (displayLock) {
                SpannableString content = new SpannableString(detail2);
                content.setSpan(new StrikethroughSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailTwoView.setText(content);
            } else {
                // Unlocked text gets two leading spaces, e.g. "abc" is shown as "  abc"; the
                // struck-through branch adds no prefix.
                detailTwoView.setText("  " + detail2);
            }
            detailTwoView.setVisibility(View.VISIBLE);
        } else {
            detailTwoView.setText("");
            detailTwoView.setVisibility(View.GONE);
        }
    }

    /**
     * Only a real id is recorded and shown; -1 keeps the previous icon and its visibility.
     */
    public void setIcon(int iconRes) {
        if (iconRes != -1) {
            iconResId = iconRes;
            iconView.setImageResource(iconResId);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    public void setImage(int imageRes) {
        if (imageRes != -1) {
            imageResId = imageRes;
            imageView.setImageResource(imageResId);
            imageView.setVisibility(View.VISIBLE);
        }
    }


    public void setIconSelected(boolean selected) {
        iconView.setSelected(selected);
    }

    /**
     * Disables clicks and hides the details and icon behind the progress bar; the image view is
     * left as it is.
     */
    public void startLoading() {
        this.setEnabled(false);
        this.setClickable(false);
        detailOneView.setVisibility(View.GONE);
        detailTwoView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The detail views are made visible unconditionally, while icon and image visibility is
     * rebuilt from the recorded ids, e.g. an iconResId of -1 keeps the icon gone.
     */
    public void stopLoading() {
        this.setEnabled(true);
        this.setClickable(true);
        detailOneView.setVisibility(View.VISIBLE);
        detailTwoView.setVisibility(View.VISIBLE);
        iconView.setVisibility((iconResId != -1) ? View.VISIBLE : View.GONE);
        imageView.setVisibility((imageResId != -1) ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(View.GONE);
    }
}
