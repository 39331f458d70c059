/*
 * Drives a collapsing TV app bar made of a toolbar, a tab strip and a spotlight image inside a
 * CoordinatorLayout. bindViews must run first: it looks up the views, builds the layered
 * backgrounds and subscribes scrollListener to the app bar behavior. Section toggles go through a
 * shown-flags and allowed-mask pair into applyLayout. applyLayout recomputes the collapsed and
 * expanded heights that the scroll listener and updateDimAlpha then use to shift views, slide the
 * parallax layers and fade the toolbar dim. Images reach the screen either as a crossfaded,
 * panning spotlight in two background slots or as one bitmap shared by three parallax drawables,
 * and loadImage and loadImageWithOverlay build the ImageLoader requests for them.
 */
package com.welvelia.android.tv.root.helpers;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SFRTabLayout;
import android.support.design.widget.TvAppBarLayout;
import android.support.design.widget.TvAppBarLayoutBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.util.BitmapEffects;
import com.welvelia.android.theme.viewpagerindicator.PageIndicator;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.ImageReflectionDrawable;
import com.welvelia.android.tv.root.view.widget.PathPanDrawable;
import com.welvelia.android.tv.service.ServiceException;

/**
 * AppBar background & overlay image management
 * <p/>
 * Keeps the toolbar background and the highlight image offset
 * while the app bar scrolls.
 */
public class AppBarHelper {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AppBarHelper.class);

    /**
     * Each section owns one bit, so stateFlags and stateMask can be combined with OR and
     * intersected with AND.
     */
    private static final int STATE_FLAG_TOOLBAR = 1;
    private static final int STATE_FLAG_TABS = 2;
    private static final int STATE_FLAG_IMAGE = 4;

    private CoordinatorLayout coordinator;
    private ViewGroup appBarContainer;
    private ImageView highlightImage;
    private TvAppBarLayout appBarLayout;
    /**
     * imageParallax, dimImageParallax and overlayParallax all draw the same background bitmap
     * against highlightImage. Scrolling shifts the dim copy down and the plain copy up by the same
     * scaled amount, while the overlay copy only takes a fixed offset.
     */
    private ImageReflectionDrawable imageParallax;
    private ImageReflectionDrawable dimImageParallax;
    // loading images
    private LayerDrawable backgroundLayers;
    /**
     * Two layers on the toolbar: index 0 is the dim color whose alpha follows scrolling, and index
     * 1 (id tv_background_imagein) holds the dimmed image copy.
     */
    private LayerDrawable toolbarBackground;
    private ColorDrawable dimColor;
    private Drawable firstImage;
    private Drawable secondImage;
    /**
     * Picks the slot the next setSpotlightImage call fills; it is flipped after every call, so
     * images alternate between the first and second layers.
     */
    private boolean firstSlot = true;

    private SFRTabLayout tabLayout;
    private Toolbar toolbar;

    private View mainView;
    private WindowInsetsCompat windowInsets = null;
    /**
     * Pixel heights: spotlightHeight comes from resources in bindViews, while collapsedHeight and
     * expandedHeight are recomputed by applyLayout and read by the scroll listener and
     * updateDimAlpha.
     */
    private int spotlightHeight;
    private int collapsedHeight;
    private int expandedHeight;

    // multi toggle mode
    private int overlayAlpha = 255;
    /**
     * stateFlags holds the sections currently shown and stateMask the ones allowed; every write
     * keeps stateFlags a subset of stateMask.
     */
    private int stateFlags = 0;
    private int stateMask = STATE_FLAG_TOOLBAR | STATE_FLAG_IMAGE | STATE_FLAG_TABS;
    private ImageReflectionDrawable overlayParallax;
    /**
     * The pan animation in flight, kept so that a new spotlight image can cancel it before
     * starting its own.
     */
    private ImageFadeRunnable pendingRunnable = null;

    /**
     * Steps a PathPanDrawable every 50 ms on the highlight image's message queue until step()
     * returns false.
     */
    public class ImageFadeRunnable implements Runnable {
        private final PathPanDrawable drawable;

        public ImageFadeRunnable(final PathPanDrawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public void run() {
            if (this.drawable.step()) {
                highlightImage.postDelayed(this, 50);
            }
        }

    }

    /**
     * Must be called once before any other method, since they all use the views and drawables set
     * here. The app bar's layout params must carry a TvAppBarLayoutBehavior, because the listener
     * registration casts to it.
     */
    public void bindViews(View rootView) {
        this.appBarLayout = (TvAppBarLayout) rootView.findViewById(R.id.generic_appbar_appbarlayout);
        this.mainView = rootView.findViewById(R.id.main);
        this.toolbar = (Toolbar) rootView.findViewById(R.id.generic_appbar_toolbar);
        this.coordinator = (CoordinatorLayout) rootView.findViewById(R.id.generic_appbar_coordinatorlayout);
        this.highlightImage = (ImageView) rootView.findViewById(R.id.generic_appbar_highlighted_image);
        // mutate() gives this instance its own drawable state, so swapping layers here does not
        // change other drawables loaded from the same resource.
        this.backgroundLayers = (LayerDrawable) ContextCompat.getDrawable(rootView.getContext(), R.drawable.tv_highlight_background).mutate();
        if (this.highlightImage != null && this.backgroundLayers != null) {
            this.highlightImage.setBackground(this.backgroundLayers);
        }
        this.tabLayout = (SFRTabLayout) rootView.findViewById(R.id.generic_appbar_pageindicator_tab);

        ((TvAppBarLayoutBehavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior()).addOnOffsetChangedListener(scrollListener);

        this.appBarContainer = (ViewGroup) rootView.findViewById(R.id.generic_appbar_container);
        // The initial minimum height is toolbar plus tabs; applyLayout later replaces it with the
        // height of only the visible sections.
        appBarContainer.setMinimumHeight(toolbar.getMinimumHeight() + tabLayout.getMinimumHeight());

        this.dimColor = new ColorDrawable(rootView.getResources().getColor(R.color.tv_color_spotlight_dark_filter));
        // Layer order matters: updateDimAlpha and applyLayout address the dim color by index 0.
        Drawable[] drawables = new Drawable[2];
        drawables[0] = dimColor;
        drawables[1] = BitmapEffects.createEmptyDrawable(rootView.getContext());

        // If building or tagging the layered drawable throws, toolbarBackground stays null and the
        // toolbar is given no background.
        try {
            this.toolbarBackground = new LayerDrawable(drawables);
            this.toolbarBackground.setId(0, R.id.tv_background_dim);
            this.toolbarBackground.setId(1, R.id.tv_background_imagein);
        } catch (Exception e) {
            this.toolbarBackground = null;
        }
        this.dimImageParallax = new ImageReflectionDrawable(null, highlightImage);

        this.toolbar.setBackground(this.toolbarBackground);
        this.imageParallax = new ImageReflectionDrawable(null, highlightImage);
        this.overlayParallax = new ImageReflectionDrawable(null, highlightImage);
        // applyLayout reads spotlightHeight, so bindViews must complete before any section toggle.
        this.spotlightHeight = rootView.getResources().getDimensionPixelSize(R.dimen.tv_spotlight_image_h);
    }

    /**
     * Moves the toolbar by the full offset, and the parallax layers and visible highlight image by
     * offset times dimIfParallax. With offset 100 and factor 0.5, the toolbar moves 100, the dim
     * layer and highlight image move +50, and the plain image layer moves -50. updateDimAlpha runs
     * last because it reads the toolbar offset just set.
     */
    private void applyScrollOffset(int offset, float dimIfParallax) {
        getOffsetHelper(toolbar).setTopOffset(offset);
        if (dimImageParallax != null) {
            dimImageParallax.setOffset((int) (offset * dimIfParallax));
        }
        if (imageParallax != null) {
            imageParallax.setOffset((int) (-offset * dimIfParallax));
        }
        // An invisible highlight image keeps its previous offset.
        if (highlightImage.getVisibility() == View.VISIBLE) {
            getOffsetHelper(highlightImage).setTopOffset((int) (offset * dimIfParallax));
        }
        updateDimAlpha();
    }

    /**
     * Applies specified list of toggles to the layout
     */
    public void showSections(boolean showToolbar, boolean showSpotlight, boolean showTabs) {
        // Requested sections are masked by stateMask: with only toolbar and tabs allowed (mask 3),
        // showSections(true, true, true) gives 7 & 3 = 3 and the image stays hidden.
        this.stateFlags = ((showToolbar) ? STATE_FLAG_TOOLBAR : 0)
                | ((showSpotlight) ? STATE_FLAG_IMAGE : 0)
                | ((showTabs) ? STATE_FLAG_TABS : 0);
        this.stateFlags &= stateMask;
        applyLayout();
    }

    /**
     * Sets the sections allowed in a multi toggle mode
     * Shown sections that are no longer allowed get hidden
     */
    public void setVisibleSections(boolean showToolbar, boolean showSpotlight, boolean showTabs) {
        // The mask is replaced, not merged; applyLayout runs only if the intersection hides
        // something currently shown.
        stateMask = ((showToolbar) ? STATE_FLAG_TOOLBAR : 0)
                | ((showSpotlight) ? STATE_FLAG_IMAGE : 0)
                | ((showTabs) ? STATE_FLAG_TABS : 0);
        final int newFlags = stateFlags & stateMask;
        if (newFlags != stateFlags) {
            stateFlags = newFlags;
            applyLayout();
        }
    }

    /**
     * Rebuilds the app bar from stateFlags. It first resets the scroll to offset 0, both in the
     * views and in the behavior. It then sums the minimum heights of the visible toolbar and tabs
     * into collapsedHeight and picks expandedHeight. For example, toolbar 56, tabs 48 and
     * spotlight 300 give collapsed 104 and expanded 300; without the image, expanded equals
     * collapsed, so the container is only as tall as the visible sections.
     */
    private void applyLayout() {
        applyScrollOffset(0, 0.5f);
        ((TvAppBarLayoutBehavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior()).setOffset(0);
        collapsedHeight = 0;
        if ((stateFlags & STATE_FLAG_TOOLBAR) != 0) {
            toolbar.setVisibility(View.VISIBLE);
            collapsedHeight += toolbar.getMinimumHeight();
        } else {
            toolbar.setVisibility(View.GONE);
        }
        if ((stateFlags & STATE_FLAG_TABS) != 0) {
            tabLayout.setVisibility(View.VISIBLE);
            collapsedHeight += tabLayout.getMinimumHeight();
            overlayParallax.setFixedOffset(0);
            dimImageParallax.setFixedOffset(0);
            imageParallax.setFixedOffset(spotlightHeight - tabLayout.getMinimumHeight());
        } else {
            tabLayout.setVisibility(View.GONE);
            // Without tabs, the dim and overlay layers are raised by half the tab height, for
            // example -24 for a 48 pixel tab strip.
            dimImageParallax.setFixedOffset((int) (-tabLayout.getMinimumHeight() * 0.5f));
            overlayParallax.setFixedOffset((int) (-tabLayout.getMinimumHeight() * 0.5f));
        }
        if ((stateFlags & STATE_FLAG_IMAGE) != 0) {
            overlayAlpha = 255;
            expandedHeight = spotlightHeight;
            this.highlightImage.setVisibility(View.VISIBLE);
        } else {
            overlayAlpha = 0;
            expandedHeight = collapsedHeight;
            setBackgroundBitmap(null);
            toolbarBackground.getDrawable(0).setAlpha(0);
            this.highlightImage.setVisibility(View.INVISIBLE);
        }
        if ((stateFlags & STATE_FLAG_TABS) != 0) {
            this.tabLayout.setVisibility(View.VISIBLE);
        } else {
            this.tabLayout.setVisibility(View.GONE);
        }
        // The container's height is the expanded size and its minimum height the collapsed size.
        // Layout is requested on the container, the app bar and the coordinator so that all three
        // pick up the change.
        TvAppBarLayout.LayoutParams params = (TvAppBarLayout.LayoutParams) appBarContainer.getLayoutParams();
        params.height = expandedHeight;
        appBarContainer.setLayoutParams(params);
        appBarContainer.setMinimumHeight(collapsedHeight);
        appBarContainer.requestLayout();
        appBarLayout.requestLayout();
        coordinator.requestLayout();
    }

    /**
     * Reports the requested image section, not the current visibility of the image view.
     */
    public boolean isImageVisible() {
        return (stateFlags & STATE_FLAG_IMAGE) != 0;
    }

    public void resetScroll() {
        // Posted so the scroll runs after the current layout pass; it scrolls the behavior by
        // -expandedHeight with no target view and a scratch consumed array.
        appBarLayout.post(new Runnable() {
            @Override
            public void run() {
                ((TvAppBarLayoutBehavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior())
                        .scrollBy(coordinator, appBarLayout, null, 0, -expandedHeight, new int[2]);
            }
        });
    }

    public final TvAppBarLayoutBehavior.OnOffsetChangedListener scrollListener = new TvAppBarLayoutBehavior.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(TvAppBarLayout abl, int scroll) {
            // The bar's visible height is its height minus the top inset plus the negative scroll.
            // Below collapsedHeight, the views are pinned at the fully collapsed offset and the
            // bar is raised above its siblings. Example: height 300, collapsed 104 and scroll -250
            // leave 50, so the offset is pinned at 300 - 104 = 196; scroll -100 leaves 200, and
            // the offset simply becomes 100.
            int insetH = windowInsets != null ? windowInsets.getSystemWindowInsetTop() : 0;
            if (appBarLayout.getVisibility() != View.VISIBLE
                    || appBarLayout.getHeight() - insetH + scroll < collapsedHeight) {
                applyScrollOffset(expandedHeight - collapsedHeight, 0.5f);
                appBarLayout.invalidate();
                appBarLayout.bringToFront();
            } else {
                applyScrollOffset(-scroll, 0.5f);
            }
        }

        @Override
        public void onLaidOut(TvAppBarLayout appBarLayout) {
            // A layout pass puts views back at their laid-out positions, so the stored offsets are
            // reapplied and the dim alpha recomputed.
            getOffsetHelper(toolbar).applyOffsets();
            updateDimAlpha();
            getOffsetHelper(highlightImage).applyOffsets();
        }
    };

    public void setTitle(CharSequence title) {
        this.toolbar.setTitle(title);
    }

    public void setTitleRes(int textId) {
        this.toolbar.setTitle(textId);
    }

    /**
     * Crossfades a new panning image into the highlight background. When firstSlot is set, the
     * image fills the second layer and fades in from alpha 0 to 255; otherwise it fills the first
     * layer while the second layer fades out from 255 to 0, over theme_animator_duration.
     */
    public void setSpotlightImage(final Bitmap fullPoster) {

        PathPanDrawable swiper = new PathPanDrawable(fullPoster);

        if (firstSlot) {
            secondImage = swiper;
            secondImage.setAlpha(0);
            backgroundLayers.setDrawableByLayerId(R.id.tv_main_background_second, secondImage);
            final ValueAnimator anim = ObjectAnimator.ofInt(secondImage, "alpha", 0, 255);
            anim.setDuration(appBarLayout.getResources().getInteger(R.integer.theme_animator_duration));
            anim.start();
        } else {
            firstImage = swiper;
            backgroundLayers.setDrawableByLayerId(R.id.tv_main_background_first, firstImage);
            if (secondImage != null) {
                final ValueAnimator anim = ObjectAnimator.ofInt(secondImage, "alpha", 255, 0);
                anim.setDuration(appBarLayout.getResources().getInteger(R.integer.theme_animator_duration));
                anim.start();
            }
        }
        firstSlot = !firstSlot;
        // Any pan still stepping for the previous image is cancelled before the new one starts, so
        // only one ImageFadeRunnable reposts itself at a time.
        if (pendingRunnable != null) {
            highlightImage.removeCallbacks(pendingRunnable);
        }
        // A null bitmap still takes a slot and flips firstSlot, but hides the image view instead
        // of starting a pan.
        if (fullPoster != null) {
            highlightImage.setVisibility(View.VISIBLE);
            pendingRunnable = new ImageFadeRunnable(swiper);
            highlightImage.postDelayed(pendingRunnable, 50);
        } else {
            highlightImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A non-null bitmap goes into all three parallax drawables, with the dim copy placed in the
     * toolbar's image layer and the overlay copy in the highlight background's overlay layer; null
     * puts empty drawables in both layers.
     */
    public void setBackgroundBitmap(final Bitmap fullPoster) {
        boolean updateToolbar;
        boolean updateImage;
        if (fullPoster != null) {
            dimImageParallax.setBitmap(fullPoster);
            imageParallax.setBitmap(fullPoster);
            updateToolbar = this.toolbarBackground.setDrawableByLayerId(R.id.tv_background_imagein, dimImageParallax);
            overlayParallax.setBitmap(fullPoster);
            updateImage = backgroundLayers.setDrawableByLayerId(R.id.tv_main_background_overlay, overlayParallax);
        } else {
            updateToolbar = this.toolbarBackground.setDrawableByLayerId(R.id.tv_background_imagein, BitmapEffects.createEmptyDrawable(appBarLayout.getContext()));
            updateImage = backgroundLayers.setDrawableByLayerId(R.id.tv_main_background_overlay, BitmapEffects.createEmptyDrawable(appBarLayout.getContext()));
        }
        // setDrawableByLayerId returns false when no layer has that id, in which case nothing is
        // redrawn or laid out again.
        if (updateToolbar) {
            this.toolbarBackground.invalidateSelf();
            this.toolbar.requestLayout();
        }
        if (updateImage) {
            backgroundLayers.invalidateSelf();
            this.highlightImage.requestLayout();
        }
    }

    public void loadImage(final SFRImageInfo info, final ImageLoader.ImageCallback callback, boolean centerCrop) {
        // The error color is only attached when centerCrop is false.
        final boolean error = !centerCrop;
        try {
            ImageLoader.ImageRequest req = buildImageRequest(info, centerCrop, error);
            req.intoCallback(callback);
        } catch (ServiceException e) {
            callback.onLoadFailed(null);
        }
    }

    public void loadImageWithOverlay(final SFRImageInfo info, final ImageLoader.ImageCallback callback, boolean centerCrop, final OverlayParams overlayParams) {
        // A width of 0 means the image view has not been laid out and cannot size the request. The
        // call is retried from a one-shot layout-change listener, which removes itself after
        // retrying; the retry registers again if the width is still 0.
        if (highlightImage.getWidth() == 0) {
            //register layout change listener and try again later
            highlightImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    loadImageWithOverlay(info, callback, centerCrop, overlayParams);
                    highlightImage.removeOnLayoutChangeListener(this);
                }
            });
        } else {
            try {
                if (centerCrop) {
                    ImageLoader.ImageRequest req = buildImageRequest(info, centerCrop, !centerCrop);
                    if (overlayParams != null) {
                        // Overlays sit halfway through the space left below toolbar and tabs:
                        // expanded 300, toolbar 56 and tabs 48 give (300 - 56 - 48) * 0.5 = 98.
                        // The first set field wins, in the order color, bitmap, text.
                        int offset = (int) ((expandedHeight - toolbar.getMinimumHeight() - tabLayout.getMinimumHeight()) * 0.5f);
                        if (overlayParams.colorRes != 0) {
                            req.resize(overlayParams.colorRes, -offset);
                        } else if (overlayParams.bitmap != null) {
                            req.transform(overlayParams.bitmap, overlayParams.caption, -offset);
                        } else if (!TextUtils.isEmpty(overlayParams.text)) {
                            req.addTag(overlayParams.text, R.layout.tv_appbarmanager_textoverlay, toolbar.getMinimumHeight(), offset);
                        }
                    }
                    req.intoCallback(callback);
                } else {
                    // Requests with centerCrop false ignore overlayParams and go through
                    // loadImage.
                    loadImage(info, callback, centerCrop);
                }
            } catch (ServiceException e) {
                callback.onLoadFailed(null);
            }
        }
    }


    /**
     * With centerCrop true, the request loads the tv_spotlight_bitmap_overlay resource sized to
     * the image view width and spotlightHeight, without using info. Otherwise it loads info at 1.2
     * times that size and center-crops it, so 1000 by 300 becomes 1200 by 360.
     */
    private ImageLoader.ImageRequest buildImageRequest(SFRImageInfo info, boolean centerCrop, boolean error) throws ServiceException {
        ImageLoader.ImageRequest req;
        if (centerCrop) {
            req = ImageLoader.getInstance(appBarLayout.getContext()).loadResource(R.drawable.tv_spotlight_bitmap_overlay);
            req.resizeFit(highlightImage.getWidth(), spotlightHeight);
        } else {
            req = ImageLoader.getInstance(appBarLayout.getContext()).loadInfo(info);
            req.resizeFit((int) (highlightImage.getWidth() * 1.2f), (int) (spotlightHeight * 1.2f)).centerCrop();
        }
        if (error) {
            req.error(appBarLayout.getResources().getColor(R.color.theme_color_sfr_black_50_transp));
        }
        return req;
    }

    /**
     * Both presets go through showSections, so sections outside stateMask stay hidden.
     */
    public void showFull() {
        showSections(true, true, true);
    }

    public void showCollapsed() {
        showSections(true, false, false);
    }

    /**
     * Returns null while the tabs are hidden, so callers must check before binding pages.
     */
    public PageIndicator getTabIndicator() {
        return this.tabLayout.getVisibility() == View.VISIBLE ? this.tabLayout : null;
    }

    /**
     * One helper per view is cached in the view's tag, so stored offsets survive between calls.
     */
    public static ViewOffsetHelper getOffsetHelper(View view) {
        ViewOffsetHelper rv = (ViewOffsetHelper) view.getTag(R.id.view_offset_helper);
        if (rv == null) {
            rv = new ViewOffsetHelper(view);
            view.setTag(R.id.view_offset_helper, rv);
        }
        return rv;
    }

    public static class ViewOffsetHelper {

        private final View view;

        private int offsetTop;
        private int offsetLeft;
        private int layoutTop;
        private int layoutLeft;

        public ViewOffsetHelper(View view) {
            this.view = view;
        }

        /**
         * On API 22 exactly, the offsets are applied as translations. Elsewhere the view is moved
         * so its top lands at offsetTop minus layoutTop and its left at offsetLeft minus
         * layoutLeft; this is an absolute position, so applying it repeatedly does not accumulate.
         */
        public void applyOffsets() {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                ViewCompat.setTranslationY(view, offsetTop);
                ViewCompat.setTranslationX(view, offsetLeft);
            } else {
                ViewCompat.offsetTopAndBottom(view, offsetTop - view.getTop() - layoutTop);
                ViewCompat.offsetLeftAndRight(view, offsetLeft - view.getLeft() - layoutLeft);
            }
        }

        /**
         * Applies immediately and returns true only when the offset changed; repeating the same
         * value does nothing.
         */
        public boolean setTopOffset(int offset) {
            if (this.offsetTop != offset) {
                this.offsetTop = offset;
                applyOffsets();
                return true;
            }
            return false;
        }

        public int getTopOffset() {
            return this.offsetTop;
        }
    }

    /**
     * Fades the toolbar dim linearly between the expanded and collapsed states. With overlayAlpha
     * 255, expanded 300, collapsed 104 and bar height 300, toolbar offset 0 gives 255 * 0 / -196 =
     * 0. Offset 196 gives 255 * -196 / -196 = 255, and offset 98 gives 127, since multiplication
     * comes before integer division. When the heights are equal, overlayAlpha is used as is.
     */
    private void updateDimAlpha() {
        int yOffset = -getOffsetHelper(toolbar).getTopOffset();
        final int alpha;
        if (collapsedHeight != expandedHeight) {
            alpha = overlayAlpha * (yOffset + appBarLayout.getHeight() - expandedHeight) / (collapsedHeight - expandedHeight);
        } else {
            alpha = overlayAlpha;
        }
        toolbarBackground.getDrawable(0).setAlpha(alpha);
    }

    /**
     * Each instance describes one overlay kind: each constructor sets its own fields and leaves
     * the others at 0 or null, which loadImageWithOverlay uses to choose the overlay.
     */
    public static class OverlayParams {
        public final Bitmap bitmap;
        public final String caption;
        public final int colorRes;
        public final String text;

        public OverlayParams(Bitmap bitmap, String caption) {
            this.bitmap = bitmap;
            this.caption = caption;
            this.colorRes = 0;
            this.text = null;
        }

        public OverlayParams(int colorRes) {
            this.bitmap = null;
            this.caption = null;
            this.colorRes = colorRes;
            this.text = null;
        }

        public OverlayParams(String text) {
            this.bitmap = null;
            this.caption = null;
            this.colorRes = 0;
            this.text = text;
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
