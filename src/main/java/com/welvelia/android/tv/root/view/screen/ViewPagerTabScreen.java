/*
 * Builds a screen on an app bar layout whose root is a FrameLayout holding a view pager and an
 * optional tab indicator from getIndicator. Three views are added in code, all hidden at first: a
 * centred progress bar, a bottom-right floating action button and a bottom-centred text button.
 * bindAdapter links an adapter and the indicator and picks a starting tab. setFloatingAction shows
 * one of the two buttons, showStatusMessage swaps them for a message, and reset returns progress,
 * buttons and tab to their starting settings. Tab methods check the indicator for null, since a
 * screen may have none.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.SFRTabLayout;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.viewpagerindicator.PageIndicator;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.theme.widget.SFRViewPager;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ecran qui contient un tabLayout, un viewPager, une progresse bar, un floatingButton et un statusMessage
 */
public class ViewPagerTabScreen extends AppBarScreen {

    private static final Logger logger = LoggerFactory.getLogger(ViewPagerTabScreen.class);

    private final SFRViewPager viewPager;

    private final PageIndicator tabIndicator;

    private ProgressBar progressBar;

    private final FloatingActionButton floatingButton;

    private final SFRTextView floatingText;

    /**
     * Kept for inflating status messages; it must be an Activity, because the constructor casts
     * it.
     */
    private Context context;

    /**
     * Constructeur pour wrapper la vue.
     */
    public ViewPagerTabScreen(LayoutInflater inflater, ViewGroup container, Context context, boolean withTabLayout) {
        super(inflater, container, (Activity) context, R.layout.tv_view_pager_tab_screen);

        this.context = context;

        this.viewPager = (SFRViewPager) view.findViewById(R.id.main);

        this.tabIndicator = getIndicator();

        // ajout de la progressbar
        this.progressBar = (ProgressBar) inflater.inflate(R.layout.tv_progress_bar, (ViewGroup) view, false);
        // The progress bar, like the floating views, is inflated with the root only for layout
        // params and is attached by addView with explicit FrameLayout params.
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        ((FrameLayout) view).addView(progressBar, progressBarLayoutParams);

        // initialisation du bouton flottant
        this.floatingButton = (FloatingActionButton) inflater.inflate(R.layout.tv_floating_button, (ViewGroup) view, false);
        floatingButton.setVisibility(View.GONE);
        this.floatingText = (SFRTextView) inflater.inflate(R.layout.tv_floating_text, (ViewGroup) view, false);
        floatingText.setVisibility(View.GONE);
        FrameLayout.LayoutParams fabLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        // The navigation bar height is added to the bottom margins so the floating views sit above
        // it.
        int navigationHeight = SystemBarPadding.getNavigationBarHeight(context);
        // The FAB margins are applied only from KITKAT on; for example, a tv_fab_margin_b of 16 px
        // and a 48 px bar give a 64 px bottom margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fabLayoutParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.tv_fab_margin_r), context.getResources().getDimensionPixelSize(R.dimen.tv_fab_margin_b) + navigationHeight);
        }
        ((FrameLayout) this.view).addView(floatingButton, fabLayoutParams);
        // The text button gets a new params object with the navigation bar bottom margin on every
        // API level.
        fabLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
        fabLayoutParams.setMargins(0, 0, 0, navigationHeight);
        ((FrameLayout) this.view).addView(floatingText, fabLayoutParams);
    }

    @Override
    public void unbind() {
        super.unbind();

        floatingText.setOnClickListener(null);
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Sélectionne le tab.
     */
    public void setCurrentTab(int currentTab) {
        // The tab is passed as given, without the clamping that bindAdapter applies.
        if (this.tabIndicator != null) {
            this.tabIndicator.setCurrentItem(currentTab);
        }
    }

    /**
     * Désactive ou non la possibilité de scroll le viewPager.
     */
    public void setScrollDisabled(boolean disabled) {
        this.viewPager.setNoScroll(disabled);
    }

    /**
     * Ajoute l'adapter au viewPager.
     */
    public void bindAdapter(ContentPagerAdapter adapter, int currentTab) {
        this.viewPager.setAdapter(adapter);
        if (this.tabIndicator != null) {
            // Fixed mode for exactly two pages is set before the indicator is linked to the pager.
            if ((this.tabIndicator instanceof SFRTabLayout) && (adapter.getCount() == 2)) {
                ((SFRTabLayout) tabIndicator).setTabMode(TabLayout.MODE_FIXED);
            }
            this.tabIndicator.setViewPager(this.viewPager);
            // A negative tab starts on page 0 and the jump is not animated; for example, -1
            // selects the first page directly.
            this.tabIndicator.setCurrentItem(currentTab < 0 ? 0 : currentTab, false);
        }
    }

    /**
     * Sélectionne le tab avec animation.
     */
    public void smoothSetCurrentTab(int currentTab) {
        // Ignored until an adapter is bound, so it has no effect before bindAdapter.
        if (this.tabIndicator != null && this.viewPager.getAdapter() != null) {
            this.tabIndicator.setCurrentItem(currentTab < 0 ? 0 : currentTab, true);
        }
    }

    /**
     * Defini les actions ainsi que l'affichage du bouton flottant.
     */
    public void setFloatingAction(boolean showFloating, int icon, View.OnClickListener floatingAction) {
        if (showFloating) {
            // An icon of 0 selects the text button instead of the FAB. Showing one does not hide
            // the other, so switching between them needs a call with showFloating false first.
            if (icon != 0) {
                this.floatingButton.setImageResource(icon);
                this.floatingButton.setVisibility(View.VISIBLE);
                this.floatingButton.setOnClickListener(floatingAction);
            } else {
                this.floatingText.setVisibility(View.VISIBLE);
                this.floatingText.setOnClickListener(floatingAction);
            }
        } else {
            this.floatingButton.setVisibility(View.GONE);
            this.floatingButton.setOnClickListener(null);
            this.floatingText.setVisibility(View.GONE);
            this.floatingText.setOnClickListener(null);
        }
    }

    /**
     * Affiche un message d'état à la place des boutons flottants.
     */
    public void showStatusMessage(String text) {
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root params are replaced by the ones built
        // here; the padding and margins are raw pixels.
        SFRTextView messageTextView = (SFRTextView) layoutInflater.inflate(R.layout.tv_status_message, null);
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(text);
        messageTextView.setPadding(20, 20, 20, 20);
        FrameLayout.LayoutParams floatingParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The floating views are taken out of the frame and nothing in this class adds them back,
        // so setFloatingAction has no visible effect afterwards. Each call adds one more message
        // view.
        floatingParams.setMargins(50, 50, 50, 50);
        ((FrameLayout) view).removeView(this.floatingButton);
        ((FrameLayout) view).removeView(this.floatingText);
        ((FrameLayout) view).addView(messageTextView, floatingParams);
    }

    /**
     * Affiche ou masque la progress bar.
     */
    public void setProgressVisible(boolean isVisible) {
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Back to the first tab, without animation (before the pages are replaced).
     */
    public void resetTabs() {
        // The pager moves to page 0 even without an adapter; the indicator follows only once an
        // adapter is set.
        this.viewPager.setCurrentItem(0, false);
        if (this.tabIndicator != null && this.viewPager.getAdapter() != null) {
            this.tabIndicator.setCurrentItem(0, false);
        }
    }

    /**
     * The screen as when first shown: no progress bar, no floating action, the first tab.
     */
    public void reset() {
        // Matches the constructor's state: progress hidden, floating views hidden with their
        // listeners cleared, first tab selected.
        setProgressVisible(false);
        setFloatingAction(false, 0, null);
        resetTabs();
    }

    public void setTabMode(int mode) {
        // Only an SFRTabLayout indicator takes a tab mode; with any other indicator, or none, the
        // call has no effect.
        if (tabIndicator instanceof SFRTabLayout) {
            ((SFRTabLayout) tabIndicator).setTabMode(mode);
        }
    }
}
