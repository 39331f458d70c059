/*
 * Hosts a tab pager screen and drives a timed background slideshow behind it. Inflation reads
 * screen parameters into per-screen state (slideshow switch, spotlight overlay, title visibility,
 * initial image), and onScreenReady pushes that state to the ViewPagerTabScreen. Page selection
 * stores the tab index per screen id and restarts the slideshow. Each tick asks the current page's
 * fragment, when it is a SlideshowSource, to offer an image, which comes back through
 * onImageInfoReceived into applyImages and the image callbacks. Callbacks remember the screen id,
 * and optionally the page, they were made for, so late loads for another screen or page are
 * dropped.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.common.MenuItemListener;
import com.welvelia.android.theme.helper.PanelStateManager;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.helpers.AppBarHelper.OverlayParams;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;
import com.welvelia.android.tv.service.ServiceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for tabbed screens with a background slideshow
 */
public abstract class BaseContentView extends BaseTvScreen implements MenuItemListener, PanelStateManager.PanelListener, ContentPagerAdapter.PageSelectionListener, ImageInfoListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(BaseContentView.class);

    private ContentPagerAdapter adapter;
    /**
     * Last selected tab index keyed by screen id; a missing key means no stored tab, which
     * getPosition reports as -1.
     */
    private final Map<String,Integer> positions = new HashMap<>();

    protected String currentKey;
    protected LogoImageCallback logoCallback;
    protected PosterImageCallback posterCallback;
    protected BackgroundImageCallback backgroundCallback;
    /**
     * Overlay drawn with the loaded images; set from screen parameters at inflate time and
     * replaced by a bitmap-based overlay when InfoImageCallback finishes loading.
     */
    protected OverlayParams spotlightLogo = null;

    protected InfoImageCallback imageCallback;

    /**
     * Created with no Looper argument, so its posts run on the looper of the thread that
     * constructs this object.
     */
    protected final Handler slideshowHandler = new Handler();
    /**
     * Built lazily by the first scheduleSlideshow call that passes its guard and reused
     * afterwards, so removeCallbacks can find and cancel it.
     */
    protected Runnable slideshowTask;
    /**
     * When true, the next start of the slideshow waits 8000 ms instead of 200 ms so an initial
     * image handed in by the caller stays on screen; every scheduleSlideshow call that passes its
     * guard clears it.
     */
    private boolean firstSlide = false;
    private SFRImageInfo initialImage = null;

    private boolean hideTitle = false;

    protected boolean slideshowEnabled = true;
    /**
     * Counts 200 ms retries of the slideshow task. It is reset only at inflate and on page
     * selection, not after a successful slide, so at most 25 retries (about 5 seconds) happen
     * between such resets.
     */
    protected int retryCount = 0;

    /**
     * panel navigation zone, updated by onPositionChanged
     */
    private PanelPosition navZone = PanelPosition.INNER;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String screenId, Bundle screenParams) {
        return createTabScreen(inflater, parent, screenId, screenParams);
    }

    /**
     * @param activity parent activity
     * @param params   passed parameters, can be null
     */
    public BaseContentView(ActivityHost activity, Bundle params) {
        super(activity, params);
    }

    /**
     * Resets per-inflate state, then applies screen parameters. initialImage, spotlightLogo and
     * retryCount start clean each time, while slideshowEnabled and hideTitle keep their previous
     * values when their keys are absent. The stored tab for screenId survives only when
     * "loading_view_back" is true, so returning to this screen can reopen the same tab.
     */
    public ViewPagerTabScreen createTabScreen(LayoutInflater inflater, ViewGroup parent, String screenId, Bundle screenParams) {
        // call super class (init view, handle interceptor)
        super.inflateScreen(inflater, parent, screenId, screenParams);

        ((MainView) activity).getThemeHelper().getBezelHelper().addListener(this);

        // Cleared here because the same instance is inflated again; without this an image or
        // overlay from the previous screen id would carry over.
        initialImage = null;
        spotlightLogo = null;
        retryCount = 0;

        boolean keepPosition = false;
        if (screenParams != null) {
            keepPosition = screenParams.getBoolean("loading_view_back", false);

            // should slideshow be enabled ?
            if (screenParams.containsKey("tvptgc_bkurs")) {
                slideshowEnabled = screenParams.getBoolean("tvptgc_bkurs", true);
            }

            // spotlight logo to display above title
            if (screenParams.containsKey("spotlight_logo_res_id")) {
                final int spotlightResId = screenParams.getInt("spotlight_logo_res_id");
                spotlightLogo = new OverlayParams(spotlightResId);
            }
            // When both spotlight keys are present the text overlay wins, since it is assigned
            // last.
            if (screenParams.containsKey("tvptdc_bkspt")) {
                final String spotlightTitle = screenParams.getString("tvptdc_bkspt");
                spotlightLogo = new OverlayParams(spotlightTitle);
            }
            if (screenParams.containsKey("tvptdc_kttws")) {
                hideTitle = screenParams.getBoolean("tvptdc_kttws");
            }

            // this view may need a toolbar
            if (!toolbarHidden) {
                getToolbarController().show();
            }

            // we may receive an image info for slideshow
            if (!useSfrBackground) {
                // Read only when the inherited background flag is unset; with that flag set
                // initialImage stays null and the slideshow never runs, because scheduleSlideshow
                // checks the same flag.
                initialImage = screenParams.getParcelable("tvptgc_bks");
            } else {
                // cancel pending slideshow
                scheduleSlideshow(false);
            }

            // delay the first slide when an initial image is given
            if (initialImage != null) {
                firstSlide = true;
            }
        }
        if (!keepPosition) {
            // forget stored tab position
            clearPosition(screenId);
        }

        // update current screen ID
        currentKey = screenId;

        // return instantiated screen
        return (ViewPagerTabScreen) screen;
    }

    @Override
    public void onScreenReady() {
        super.onScreenReady();
        // setStatusFlags follows a priority: a hidden toolbar gives (false, false, true) whatever
        // hideTitle says, then a hidden title gives (true, false, true), otherwise all three are
        // true.
        if (screen != null) {
            // notify our tabs
            if (toolbarHidden) {
                ((ViewPagerTabScreen) screen).setStatusFlags(false, false, true);
            } else if (hideTitle) {
                ((ViewPagerTabScreen) screen).setStatusFlags(true, false, true);
            } else {
                ((ViewPagerTabScreen) screen).setStatusFlags(true, true, true);
            }

            // An active screen shows an empty title and loads the initial image with the spotlight
            // overlay, not bound to any page (checkPosition false); an inactive one only shows the
            // spotlight text, when there is one.
            if (((ViewPagerTabScreen) screen).isActive()) {
                // apply title for spotlight layout
                if (!hideTitle) {
                    ((ViewPagerTabScreen) screen).showTitle("");
                }
                // apply images
                applyImages(initialImage, spotlightLogo, false, 0);
            } else if (spotlightLogo != null) {
                ((ViewPagerTabScreen) screen).showTitle(spotlightLogo.text);
            }
        }
    }

    /**
     * Tears the screen down so the next inflate builds it again: pages are destroyed, the bezel
     * listener added in createTabScreen is removed, and screen is set to null.
     */
    @Override
    public void onTitleChanged(final String screenId) {
        super.onTitleChanged(screenId);

        // Runs before screen is nulled, because scheduleSlideshow does nothing once screen is
        // null; this is the call that removes a pending slide, and the one at the end has no
        // effect.
        scheduleSlideshow(false);

        // we need to rebuild our tabs adapter if screen was created
        if (screen != null) {
            if (adapter != null) {
                adapter.destroyAllPages(screenId);
            }
            ((MainView) activity).getThemeHelper().getBezelHelper().removeListener(this);
            // destroy screen
            ((ViewPagerTabScreen) screen).unbind();
            // set screen to null, will be created on next request
            screen = null;
        }

        // cancel pending slideshow
        scheduleSlideshow(false);
    }

    @Override
    public void onConfigChanged(Configuration newConfig, boolean titleChanged) {
        if (adapter != null) {
            adapter.onConfigurationChanged(newConfig, titleChanged);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        // notify tabs adapter
        if (adapter != null) {
            adapter.onPause();
        }
    }

    /**
     * Resumes the pages but only cancels the pending slide. The slideshow restarts on the next
     * page selection, back press, failed poster load or exit from the outer panel zone; this call
     * also clears firstSlide.
     */
    @Override
    public void onShow() {
        // notify tabs adapter
        if (adapter != null) {
            adapter.onResume();
        }
        // cancel pending slideshow
        scheduleSlideshow(false);
    }

    /**
     * Destroys the adapter's pages, then restarts the slideshow timer, posting after 200 ms unless
     * firstSlide is still set.
     */
    @Override
    public void onBackPressed() {
        // notify tab adapter
        if (adapter != null) {
            adapter.onDestroy();
        }
        scheduleSlideshow(true);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back key release forgets this screen's stored tab, so a later bind starts at tab
            // 0, and stops the pending slide; the key still goes to the base handler.
            clearPosition(currentKey);
            scheduleSlideshow(false);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns -1 for a screen id with no stored tab; bindAdapter turns that into 0.
     */
    private int getPosition(final String titleKey) {
        final int position;
        if (positions.containsKey(titleKey)) {
            position = positions.get(titleKey);
        } else {
            position = -1;
        }
        return position;
    }

    /**
     * Stores the index and, whenever a screen exists, also scrolls the screen to that tab with
     * smoothSetCurrentTab.
     */
    private void storePosition(final String titleKey, final int position, boolean updateView) {
        positions.put(titleKey, position);

        if (screen != null) {
            ((ViewPagerTabScreen) screen).smoothSetCurrentTab(position);
        }
    }

    protected void setPosition(final String titleKey, final int position) {
        storePosition(titleKey, position, true);
    }

    private void clearPosition(final String titleKey) {
        positions.remove(titleKey);
    }

    public void refresh() {
        // The stored tab is read before the adapter is notified, then stored and applied again so
        // the pager comes back to the same tab after the data change.
        final int currentPosition = getPosition(currentKey);

        // schedule a data refresh
        if (adapter != null) {
            // force data update
            adapter.notifyDataSetChanged();
        }

        setPosition(currentKey, currentPosition);
    }

    /**
     * @param adapter adapter to bind
     */
    public void setAdapter(final ContentPagerAdapter adapter) {
        // Registers this view as the adapter's page selection listener and binds at once;
        // bindAdapter does nothing while no screen exists.
        this.adapter = adapter;

        if (this.adapter != null) {
            this.adapter.setSelectionListener(this);
        }

        bindAdapter();
    }

    protected void bindAdapter() {
        if (screen != null) {
            // remember current page
            int position = getPosition(currentKey);
            // Example: the first bind for a screen id with nothing stored gets -1, which becomes 0
            // and is stored, scrolling the screen to tab 0, before the adapter is bound at that
            // page.
            if (position == -1) {
                // default to 0
                position = 0;
                storePosition(currentKey, position, false);
            }

            // bind adapter
            ((ViewPagerTabScreen) screen).bindAdapter(adapter, position);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageSelected(final ContentPagerAdapter.PageItem item, final int position) {
        // A newly selected page starts with a fresh budget of 25 slideshow retries.
        retryCount = 0;

        // save current position
        storePosition(currentKey, position, false);

        // item selected
        selectItem(item, position);

        // reset scroll
        if (screen != null) {
            ((ViewPagerTabScreen) screen).hideContent();
        }
    }

    private void selectItem(final ContentPagerAdapter.PageItem item, final int position) {
        // Does nothing without an adapter. Restarting the slideshow here makes every page change
        // post a new slide after 200 ms, or after 8000 ms for the first slide following an initial
        // image.
        if (adapter != null) {
            // background
            scheduleSlideshow(true);

            // inner layout
            updateDetail(item, position);

            // allow regain focus when scrolling to lists
            if (item != null && screen != null) {
                ((ViewPagerTabScreen) screen).setScrollDisabled(item.keepAlive);
            }
        }

    }

    /**
     * Hook run by selectItem for each page selection; this version only copies the page's
     * keepAlive flag into setScrollDisabled.
     */
    protected void updateDetail(final ContentPagerAdapter.PageItem item, final int position) {
        // allow regain focus when scrolling to lists
        if (item != null && screen != null) {
            ((ViewPagerTabScreen) screen).setScrollDisabled(item.keepAlive);
        }
    }

    /**
     * Loads image info into an InfoImageCallback, whose result becomes the spotlight overlay
     * rather than a background bitmap. The previous callback is passed to intoCallback first to
     * cancel it, and the new one is kept in imageCallback so the next call can cancel it in turn.
     * A null argument changes nothing and a ServiceException is ignored.
     */
    protected void loadBackground(final SFRImageInfo backgroundImage) {
        if (backgroundImage != null) {
            try {
                // cancel any existing callback
                ImageLoader.getInstance(activity).intoCallback(imageCallback);

                // create new callback
                imageCallback = new InfoImageCallback(backgroundImage);

                ImageLoader.getInstance(activity).loadInfo(backgroundImage).intoCallback(imageCallback);
            } catch (ServiceException e) {
                // not likely to fail
            }
        }
    }

    /**
     * Does nothing unless the slideshow is enabled, the toolbar is shown, a screen exists and the
     * inherited background flag is unset. Otherwise it removes any pending run of the task, then,
     * when startNow is true, posts it again after 200 ms, or 8000 ms if firstSlide is set; calling
     * it with false therefore pauses the slideshow.
     */
    private void scheduleSlideshow(final boolean startNow) {
        if (slideshowEnabled && !toolbarHidden && screen != null && !useSfrBackground) {
            if (slideshowTask == null) {
                // Each run asks the primary page's fragment for content. Success reposts the task
                // after 8000 ms; a refusal, or no primary item yet, retries after 200 ms while
                // retryCount is below 25. A fragment that is not a SlideshowSource ends the chain
                // until scheduleSlideshow(true) is called again.
                slideshowTask = new Runnable() {
                    @Override
                    public void run() {
                        final ContentPagerAdapter.PageItem item;
                        if (adapter != null) {
                            // get current/selected item
                            item = adapter.getPrimaryItem();
                        } else {
                            item = null;
                        }
                        if (item != null) {
                            // pass us to the background source for a background to set
                            if (item.fragment instanceof SlideshowSource) {
                                // A source reports its pick through onImageInfoReceived, which
                                // applies it only if the source id still equals the primary
                                // position.
                                if (((SlideshowSource) item.fragment).offerContent(BaseContentView.this)) {
                                    // reschedule a slideshow for next item
                                    slideshowHandler.postDelayed(this, 8000);
                                } else {
                                    // Example: 25 refusals in a row at 200 ms each stop the
                                    // retries after about 5 seconds, until page selection or
                                    // inflate resets the count.
                                    if (retryCount < 25) {
                                        // retry ASAP
                                        retryCount++;
                                        slideshowHandler.postDelayed(slideshowTask, 200);
                                    }
                                }
                            } // else do nothing
                        } else {
                            if (retryCount < 25) {
                                // retry later
                                retryCount++;
                                slideshowHandler.postDelayed(slideshowTask, 200);
                            }
                        }
                    }
                };
            } else {
                // remove any pending schedule
                slideshowHandler.removeCallbacks(slideshowTask);
            }

            if (startNow) {
                // slide
                slideshowHandler.postDelayed(slideshowTask,
                        firstSlide ? 8000
                                : 200);
            }

            // eventually reset flag
            firstSlide = false;
        }
    }

    @Override
    public void onImageInfoReceived(final int sourceId, final SFRImageInfo info) {
        // sourceId must equal the adapter's primary position, so an offer that arrives after the
        // pager moved is dropped. Example: info with sourceId 2 arriving while the primary
        // position is 3 changes nothing.
        if (screen != null && adapter != null && adapter.getPrimaryPosition() == sourceId) {
            // apply version from content provider
            applyImages(info, spotlightLogo, true, sourceId);
        }
    }

    /**
     * Clears the current bitmap first. On an active screen it reloads both the poster callback
     * (showBitmap) and the background callback (setBitmap) from the same info through
     * loadImageWithOverlay. The logo callback is cancelled in every case and rebuilt only for a
     * non-null info. With checkPosition, each new callback is bound to position and dropped if the
     * pager has moved on by the time its bitmap arrives.
     */
    private void applyImages(final SFRImageInfo info, final OverlayParams spotlight, final boolean checkPosition, final int position) {
        if (screen != null) {
            final ImageLoader imageLoader;

            // hide/reset previous images
            ((ViewPagerTabScreen) screen).setBitmap(null);

            imageLoader = ImageLoader.getInstance(activity);

            if (((ViewPagerTabScreen) screen).isActive()) {

                try {
                    // cancel previous callback
                    imageLoader.intoCallback(posterCallback);
                    // build new
                    posterCallback = checkPosition ? (new PosterImageCallback(position)) : (new PosterImageCallback());
                    // load image into screen
                    ((ViewPagerTabScreen) screen).loadImageWithOverlay(info, posterCallback, false, spotlight);
                } catch (ServiceException e) {
                    // not likely to fail
                }

                // Separate try block, so a ServiceException from the poster load does not skip the
                // background load.
                try {
                    // cancel previous callback
                    imageLoader.intoCallback(backgroundCallback);
                    // build new
                    backgroundCallback = checkPosition ? (new BackgroundImageCallback(position)) : (new BackgroundImageCallback());
                    // load image into screen
                    ((ViewPagerTabScreen) screen).loadImageWithOverlay(info, backgroundCallback, true, spotlight);
                } catch (ServiceException e) {
                    // not likely to fail
                }
            }

            // cancel previous callback always
            imageLoader.intoCallback(logoCallback);

            // load logo image
            if (info != null) {
                // build new
                logoCallback = checkPosition ? (new LogoImageCallback(position)) : (new LogoImageCallback(info.getUri()));
                // Callbacks built with a position carry a null background tag to ImageLoader.applyBackgroundWithTag.
                // The others carry the image URI.
                applyImage(info, logoCallback);
            }
        }
    }

    /**
     * Shared gate for the poster, background and logo callbacks. Each captures currentKey at
     * construction and, with the position constructor, a page index. onBitmapLoaded passes the
     * bitmap to onImageLoaded only while currentKey is still the same String object (compared with
     * ==) and, when bound, only while that page is still primary; the tag is then cleared.
     */
    protected abstract class ImageLoadCallback implements ImageLoader.ImageCallback {

        Object tag;

        final int position;
        final boolean checkPosition;
        final String key;

        public ImageLoadCallback(final int position) {
            this.position = position;
            this.key = currentKey;
            this.checkPosition = true;
        }

        public ImageLoadCallback() {
            this.position = 0;
            this.key = currentKey;
            this.checkPosition = false;
        }

        @Override
        public void onBitmapLoaded(final Bitmap image, final LoadSource fromCache) {
            if (key == currentKey) {
                if (checkPosition) {
                    if (adapter != null && adapter.getPrimaryPosition() == position) {
                        // apply
                        onImageLoaded(image);
                        // clean up
                        setTag(null);
                    }
                } else {
                    // always apply
                    onImageLoaded(image);
                    // clean up
                    setTag(null);
                }
            }
        }

        /**
         * Receives a bitmap that passed the screen id and page checks; each subclass decides where
         * it goes.
         */
        public abstract void onImageLoaded(final Bitmap image);

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
            // nothing to do
        }

        @Override
        public void onLoadFailed(final Drawable errorDrawable) {
            // nothing to do
        }

        @Override
        public void setTag(final Object tag) {
            this.tag = tag;
        }

        @Override
        public Object getTag() {
            return tag;
        }

    }

    protected class PosterImageCallback extends ImageLoadCallback {

        public PosterImageCallback() {
            super();
        }

        public PosterImageCallback(final int position) {
            super(position);
        }

        @Override
        public void onImageLoaded(final Bitmap image) {
            if (screen != null) {
                ((ViewPagerTabScreen) screen).showBitmap(image);
            }
        }

        /**
         * A failed poster restarts the slideshow timer so another image gets offered, after 200 ms
         * unless firstSlide is still set.
         */
        @Override
        public void onLoadFailed(final Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);

            scheduleSlideshow(true);
        }
    }

    /**
     * Puts the bitmap into the screen through setBitmap, the slot applyImages clears with null
     * before each load.
     */
    protected class BackgroundImageCallback extends ImageLoadCallback {

        public BackgroundImageCallback() {
            super();
        }

        public BackgroundImageCallback(final int position) {
            super(position);
        }

        @Override
        public void onImageLoaded(final Bitmap image) {
            if (screen != null) {
                ((ViewPagerTabScreen) screen).setBitmap(image);
            }
        }

        @Override
        public void onLoadFailed(final Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
        }
    }

    /**
     * Hands its bitmap to the static helper applyBackgroundWithTag together with the activity and
     * backgroundTag, and only while a screen exists.
     */
    protected class LogoImageCallback extends ImageLoadCallback {

        private final String backgroundTag;

        public LogoImageCallback(final String backgroundTag) {
            super();
            this.backgroundTag = backgroundTag;
        }

        public LogoImageCallback(final int position) {
            super(position);
            this.backgroundTag = null;
        }

        @Override
        public void onImageLoaded(final Bitmap image) {
            if (screen != null) {
                // invoke helper method
                com.welvelia.android.tv.root.helpers.ImageLoader.applyBackgroundWithTag(activity, image, backgroundTag);
            }
        }

        @Override
        public void onLoadFailed(final Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
        }
    }

    /**
     * Not gated by screen id or page like ImageLoadCallback. A loaded bitmap always replaces
     * spotlightLogo, with info.toString() as its text, even when the screen is gone; the images
     * are applied again from initialImage with the new overlay only when the screen is active.
     */
    protected class InfoImageCallback implements ImageLoader.ImageCallback {

        final SFRImageInfo info;
        Object tag;

        public InfoImageCallback(final SFRImageInfo info) {
            this.info = info;
        }

        @Override
        public void onBitmapLoaded(final Bitmap image, final LoadSource fromCache) {
            spotlightLogo = new OverlayParams(image, info != null ? info.toString() : null);

            // this may be used to render standard poster layout
            if (screen != null && ((ViewPagerTabScreen) screen).isActive()) {
                applyImages(initialImage, spotlightLogo, false, 0);
                setTag(null);
            }
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
            // do nothing
        }

        @Override
        public void onLoadFailed(final Drawable errorDrawable) {
            // do nothing
        }

        @Override
        public void setTag(final Object tag) {
            this.tag = tag;
        }

        @Override
        public Object getTag() {
            return tag;
        }
    }

    /**
     * Reacts only to moves across the outer zone: entering it pauses the slideshow, leaving it
     * restarts it, and moves on one side change nothing. navZone is updated even without a screen,
     * so the next move is judged from the latest position.
     */
    @Override
    public void onPositionChanged(final PanelPosition position) {
        if (screen != null) {
            // pause slideshow when entering the outer zone, resume when leaving it
            if (navZone != PanelPosition.OUTER && position == PanelPosition.OUTER) {
                scheduleSlideshow(false);
            } else if (navZone == PanelPosition.OUTER && position != PanelPosition.OUTER) {
                scheduleSlideshow(true);
            }
        }
        navZone = position;
    }

    /**
     * Without an adapter the item is reported as not handled.
     */
    @Override
    public boolean onMenuItemSelected(final MenuItem item) {
        // pass event to adapter
        return adapter != null && adapter.onMenuItemSelected(item);
    }

    /**
     * Implemented by page fragments that can supply slideshow images. Returning true makes the
     * task repost after 8000 ms; false counts as a retry after 200 ms, up to 25 times.
     */
    public interface SlideshowSource {

        /**
         * Ask subview to generate new background
         *
         * @param parent callback
         */
        boolean offerContent(ImageInfoListener parent);
    }
}
