/*
 * A Toolbar that styles its title and subtitle TextViews with theme font stylers built from the
 * title and subtitle text appearances. Toolbar creates those TextViews itself. setTitle and
 * setSubtitle therefore locate each one after the superclass call, as the last child whose text
 * equals the value just set, cache it in a SoftReference and style it once. Later calls skip the
 * lookup while the reference is still alive.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.support.v7.widget.TintTypedArray;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.ThemeFontHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.SoftReference;

public class SFRToolbar extends Toolbar {

    private static final Logger LOG = LoggerFactory.getLogger(SFRToolbar.class);

    /**
     * Field initializers run only after the superclass constructor returns, so these stylers are
     * null during any setTitle or setSubtitle the superclass makes while constructing.
     */
    private ThemeFontHelper.ThemeTextStyler titleHelper = new ThemeFontHelper.ThemeTextStyler();
    private ThemeFontHelper.ThemeTextStyler subtitleHelper = new ThemeFontHelper.ThemeTextStyler();

    /**
     * Having no initializer, a reference stored during the superclass constructor survives into
     * the rest of this constructor.
     */
    private SoftReference<TextView> titleView;
    private SoftReference<TextView> subtitleView;

    public SFRToolbar(Context context) {
        this(context, null);
    }

    public SFRToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public SFRToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read some style
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                getContext(), attrs, R.styleable.Toolbar,
                defStyleAttr, 0);

        titleHelper.applyFromStyle(context, a.getResourceId(R.styleable.Toolbar_titleTextAppearance, 0));
        subtitleHelper.applyFromStyle(context, a.getResourceId(R.styleable.Toolbar_subtitleTextAppearance, 0));
        a.recycle();
        // If setTitle ran during the superclass constructor and cached a view, that view could not
        // be styled then because the helper was still null, so it is styled here.
        TextView title = (titleView != null)? titleView.get() : null;
        if (title != null) {
            titleHelper.applyTo(context, title);
        }
        TextView subtitle = (subtitleView != null)? subtitleView.get() : null;
        if (subtitle != null) {
            subtitleHelper.applyTo(context, subtitle);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView titleView = (this.titleView != null)? this.titleView.get() : null;
        if (titleView == null) {
            // A newly created title view is expected to be the last child, and matching on the
            // text guards against picking another TextView. An empty title never matches, so no
            // view is cached for it.
            final int n = getChildCount();
            if (n > 0) {
                final View v = getChildAt(n - 1);
                if (v instanceof TextView && !TextUtils.isEmpty(title)
                        && TextUtils.equals(((TextView) v).getText(), title)) {
                    titleView = (TextView) v;
                    this.titleView = new SoftReference<>(titleView);
                    // Null only when called from within the superclass constructor.
                    if (titleHelper != null) {
                        titleHelper.applyTo(getContext(), titleView);
                    }
                }
            }
        }
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        super.setSubtitle(subtitle);
        TextView subTitleView = (this.subtitleView != null)? this.subtitleView.get() : null;
        if (subTitleView == null) {
            final int n = getChildCount();
            if (n > 0) {
                final View v = getChildAt(n - 1);
                // Same lookup as for the title: the subtitle view must be the last child and show
                // exactly this non-empty text.
                if (v instanceof TextView && !TextUtils.isEmpty(subtitle)
                        && TextUtils.equals(((TextView) v).getText(), subtitle)) {
                    subTitleView = (TextView) v;
                    this.subtitleView = new SoftReference<>(subTitleView);
                    if (subtitleHelper != null) {
                        subtitleHelper.applyTo(getContext(), subTitleView);
                    }
                }
            }
        }
    }
}
