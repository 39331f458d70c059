package android.support.v4.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.slidingmenu.SlidingMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a bezel view (sliding menu) integration on top of
 * {@link android.support.v4.widget.DrawerLayout DrawerLayout}
 * <p>
 * A placeholder main view is added on creation and replaced by {@link #setMainView(View, boolean)}.
 */
public class SFRDrawerLayout extends DrawerLayout implements SlidingMenu {

    /**
     * LOG TAG
     */
    private final static Logger LOG_TAG = LoggerFactory.getLogger(SFRDrawerLayout.class);

    /**
     * Left view configuration
     */
    protected DrawerViewConf mLeftViewConf = new DrawerViewConf();
    /**
     * Right view configuration
     */
    protected DrawerViewConf mRightViewConf = new DrawerViewConf();

    /**
     * Bezel listeners
     */
    private ArrayList<BezelListener> mBezelLeftViewListenerList = new ArrayList<>();
    private ArrayList<BezelListener> mBezelRightViewListenerList = new ArrayList<>();

    public SFRDrawerLayout(Context context) {
        this(context, null);
    }

    public SFRDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.theme_sfr_bezel_style);
    }

    public SFRDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BezelSwipe, defStyle, 0);

        //get left menu width (-1 if not defined)
        int leftMenuWidth = (int) a.getDimension(R.styleable.BezelSwipe_themeBezelLeftMenuWidth, -1.f);
        //get left menu offset (in case of no width defined)
        int leftMenuOffset = (int) a.getDimension(R.styleable.BezelSwipe_themeBezelLeftOffset, -1.f);
        setDrawerViewConf(mLeftViewConf, leftMenuWidth, leftMenuOffset);

        //get right menu width (-1 if not defined)
        int rightMenuWidth = (int) a.getDimension(R.styleable.BezelSwipe_themeBezelRightMenuWidth, -1.f);
        //get right menu offset (in case of no width defined)
        int rightMenuOffset = (int) a.getDimension(R.styleable.BezelSwipe_themeBezelRightOffset, -1.f);
        setDrawerViewConf(mRightViewConf, rightMenuWidth, rightMenuOffset);

        //get shadow
        int shadowId = a.getResourceId(R.styleable.BezelSwipe_pageEffectDrawable, -1);

        //sync left/right view (can scroll in sync with main view when opening...)
        mLeftViewConf.hasSyncScroll = a.getBoolean(R.styleable.BezelSwipe_themeBezelLeftSyncScroll, false);
        mRightViewConf.hasSyncScroll = a.getBoolean(R.styleable.BezelSwipe_themeBezelRightSyncScroll, false);

        //overriding new setting to modify default color scrim
        if (a.hasValue(R.styleable.BezelSwipe_themeBezelScrimColor)) {
            setScrimColor(a.getColor(R.styleable.BezelSwipe_themeBezelScrimColor, 0xFFFFFFFF));
        }

        // All attributes are read above this point, because the TypedArray cannot be used after
        // recycle.
        a.recycle();

        //init main content view
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View viewMain = new FrameLayout(context);
        // This placeholder holds index 0 until setMainView replaces it, so getChildAt(0) is never
        // a drawer.
        addView(viewMain, lp);

        //initial listener
        setDrawerListener(new DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                //get menu gravity
                final int gravity = GravityCompat.getAbsoluteGravity(((LayoutParams) drawerView.getLayoutParams()).gravity,
                        ViewCompat.getLayoutDirection(drawerView));
                //get right listener list
                List<BezelListener> list = gravity == Gravity.LEFT ? mBezelLeftViewListenerList : mBezelRightViewListenerList;
                //notify listener
                for (BezelListener lis : list) {
                    lis.onBezelSlide(drawerView, slideOffset);
                }
                //track main view (scroll with other view)
                View mainView = getChildAt(0);
                if(mainView != null) {
                    // The main view moves by the drawer width scaled by slideOffset (0 to 1). For
                    // example, a 600 px drawer at 0.5 moves it by 300 px. A right drawer moves it
                    // to the negative side.
                    if (gravity == Gravity.LEFT && mLeftViewConf.hasSyncScroll) {
                        //sync left view
                        ViewCompat.setTranslationX(mainView, mLeftViewConf.width * slideOffset);
                    }
                    if (gravity == Gravity.RIGHT && mRightViewConf.hasSyncScroll) {
                        //sync right view
                        ViewCompat.setTranslationX(mainView, -slideOffset * mRightViewConf.width);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                //get menu gravity
                final int gravity = GravityCompat.getAbsoluteGravity(((LayoutParams) drawerView.getLayoutParams()).gravity,
                        ViewCompat.getLayoutDirection(drawerView));
                //get right listener list
                List<BezelListener> list = gravity == Gravity.LEFT ? mBezelLeftViewListenerList : mBezelRightViewListenerList;
                //notify listener
                for (BezelListener lis : list) {
                    lis.onBezelStart();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                //get menu gravity
                final int gravity = GravityCompat.getAbsoluteGravity(((LayoutParams) drawerView.getLayoutParams()).gravity,
                        ViewCompat.getLayoutDirection(drawerView));
                //get right listener list
                List<BezelListener> list = gravity == Gravity.LEFT ? mBezelLeftViewListenerList : mBezelRightViewListenerList;
                //notify listener
                for (BezelListener lis : list) {
                    lis.onBezelEnd();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        //in case we got a drawable set, set it (if available)
        if (shadowId != -1) {
            setShadowDrawable(shadowId);
        }
    }

    /**
     * Use to set drawer view configuration
     *
     * @param viewConf drawer configuration definition
     * @param width the drawer width (0 for wrap content, negative to use the offset)
     * @param offset the space left between the drawer and the opposite edge of the screen.
     */
    protected void setDrawerViewConf(DrawerViewConf viewConf, int width, int offset) {
        // A width of 0 is stored as WRAP_CONTENT and any negative width falls back to the offset,
        // so a theme without a width attribute gets a width computed from the screen. For example,
        // a 1080 px wide screen with an offset of 200 gives a drawer 880 px wide.
        if (width >= 0) {
            //save width
            viewConf.setWidth((width == 0)?LayoutParams.WRAP_CONTENT:width);
        } else {
            //uses offset
            viewConf.setOffset(getContext(), offset);
        }
    }

    //
    // IMPLEMENTS BEZEL CONTRACT
    //

    @Override
    public void setMainView(View view, boolean openedOnCreate) {
        //add as child but use view as main fragment
        addView(view, 0, new DrawerLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        //detach from parent
        detachViewFromParent(1);
        //request relayout
        requestLayout();
        //show/hide
        if (!openedOnCreate) {
            showMainView();
        }
    }

    @Override
    public void setLeftView(View view) {
        setBezelView(GravityCompat.START, view, mLeftViewConf.width);
    }

    @Override
    public void setRightView(View view) {
        //check if the view is null... means that we plan to delete
        if (view != null) {
            setBezelView(GravityCompat.END, view, mRightViewConf.width);
        } else {
            //remove bezel view
            removeBezelView(GravityCompat.END);
        }
    }

    private void setBezelView(int gravity, View view, int width) {
        DrawerLayout.LayoutParams lp;
        int index = findDrawerWithGravityIndex(gravity);
        lp = new DrawerLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        lp.gravity = gravity;
        // The new drawer goes in at the old drawer's index, which shifts the old one to index + 1
        // before it is detached. A view that is already a child only gets its layout params
        // replaced.
        if (index >= 0) {
            //already added?
            if (view.getParent() != this) {
                //not added, add to specific index
                addView(view, index, lp);
                //detach
                detachViewFromParent(index + 1);
            } else {
                view.setLayoutParams(lp);
            }
        } else {
            //not added
            addView(view, lp);
        }
        //request relayout
        requestLayout();
    }

    private void removeBezelView(int gravity) {
        int index = findDrawerWithGravityIndex(gravity);
        if (index >= 0) {
            // This detaches the view from this layout without releasing it. Nothing happens to the
            // children when no drawer has this gravity.
            detachViewFromParent(index);
        }
        //request relayout
        requestLayout();
    }

    public void setSlidingEnabled(boolean b) {
        // This lock mode applies to every drawer, but isSlidingEnabled only reads the START
        // drawer.
        super.setDrawerLockMode(b ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public boolean isSlidingEnabled() {
        return super.getDrawerLockMode(GravityCompat.START) == LOCK_MODE_UNLOCKED;
    }

    @Override
    public void setStatic(boolean b) {
        // This is the opposite mapping of setSlidingEnabled: true locks both drawers closed.
        super.setDrawerLockMode(b ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED);
    }

    @Override
    public void showMainView() {
        if(isDrawerVisible(GravityCompat.START)) {
            closeDrawer(GravityCompat.START);
        }
        if(isDrawerVisible(GravityCompat.END)) {
            closeDrawer(GravityCompat.END);
        }
    }

    @Override
    public void showMainViewImmediate() {
        View leftDrawer = findDrawerWithGravity(GravityCompat.START);
        // The drawer is first placed at offset 0 so it disappears at once, and closeDrawer then
        // updates the drawer state.
        if (leftDrawer != null && isDrawerVisible(leftDrawer)) {
            //move drawer offset
            moveDrawerToOffset(leftDrawer, 0.0f);
            //close
            closeDrawer(leftDrawer);
        }
        View rightDrawer = findDrawerWithGravity(GravityCompat.END);
        if (rightDrawer != null && isDrawerVisible(rightDrawer)) {
            //move drawer offset
            moveDrawerToOffset(rightDrawer, 0.0f);
            //close
            closeDrawer(rightDrawer);
        }
    }

    @Override
    public void showLeftView() {
        //close others views
        if(isDrawerVisible(GravityCompat.END)) {
            closeDrawer(GravityCompat.END);
        }
        //open
        openDrawer(GravityCompat.START);
    }

    @Override
    public void showRightView() {
        //close others views
        if(isDrawerVisible(GravityCompat.START)) {
            closeDrawer(GravityCompat.START);
        }
        //open
        openDrawer(GravityCompat.END);
    }

    @Override
    public void lockLeftView(boolean b) {
        super.setDrawerLockMode(b ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED, GravityCompat.START);
    }

    @Override
    public void lockRightView(boolean b) {
        super.setDrawerLockMode(b ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED, GravityCompat.END);
    }

    @Override
    public boolean isMainViewShowing() {
        // isDrawerVisible is true while a drawer is even partly on screen, so this is true only
        // when both drawers are fully closed.
        return !isLeftViewShowing() && !isRightViewShowing();
    }

    @Override
    public boolean isLeftViewShowing() {
        return isDrawerVisible(GravityCompat.START);
    }

    @Override
    public boolean isRightViewShowing() {
        return isDrawerVisible(GravityCompat.END);
    }

    /*
     * ALIASES
     */

    public void setViewAbove(int i) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null root drops the XML root's layout params. setMainView applies
        // MATCH_PARENT instead.
        setMainView(inflater.inflate(i, null), false);
    }

    public void setViewAbove(View v, boolean openOnCreate) {
        setMainView(v, openOnCreate);
    }

    public void setViewAbove(View v) {
        setMainView(v, false);
    }

    public void setViewBehind(int i) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null root drops the XML root's layout params. setBezelView applies the
        // drawer layout params instead.
        setLeftView(inflater.inflate(i, null));
    }

    public void setViewBehind(View v) {
        setLeftView(v);
    }

    public void showBehind() {
        showLeftView();
    }

    public void showAbove() {
        showMainView();
    }

    public boolean isBehindShowing() {
        return isLeftViewShowing();
    }

    public boolean isAboveShowing() {
        return isMainViewShowing();
    }

    /*
     * OTHER METHODS
     */

    public int getBehindOffset() {
        return mLeftViewConf.offset;
    }

    public void setBehindOffset(int i) {
        mLeftViewConf.setOffset(getContext(), i);
        applyDrawerConf(GravityCompat.START, mLeftViewConf);
    }

    public void setBehindOffsetRes(int resID) {
        // getDimension returns pixels, and the cast truncates any fractional part.
        setBehindOffset((int) getContext().getResources().getDimension(resID));
    }

    public void setMenuWidth(int width) {
        mLeftViewConf.setWidth(width);
        applyDrawerConf(GravityCompat.START, mLeftViewConf);
    }

    protected void applyDrawerConf(int gravity, DrawerViewConf conf) {
        int index = findDrawerWithGravityIndex(gravity);
        // This does nothing when no drawer has this gravity. Fresh params also reset the drawer's
        // gravity.
        if (index != -1) {
            //create lp
            DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(conf.width, LayoutParams.MATCH_PARENT);
            lp.gravity = gravity;
            //apply
            getChildAt(index).setLayoutParams(lp);
        }
    }

    public void setShadowDrawable(int resId) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowWidth(int width) {
    }

    @Override
    public void addLeftBezelListener(BezelListener listener) {
        addBezelListener(mBezelLeftViewListenerList, listener);
    }

    @Override
    public void removeLeftBezelListener(BezelListener listener) {
        removeBezelListener(mBezelLeftViewListenerList, listener);
    }

    @Override
    public void addRightBezelListener(BezelListener listener) {
        addBezelListener(mBezelRightViewListenerList, listener);
    }

    public void removeRightBezelListener(BezelListener listener) {
        removeBezelListener(mBezelRightViewListenerList, listener);
    }

    private static void addBezelListener(ArrayList<BezelListener> list, BezelListener listener) {
        // A listener is added at most once. Removing one that is not in the list leaves the list
        // unchanged.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    private static void removeBezelListener(ArrayList<BezelListener> list, BezelListener listener) {
        list.remove(listener);
    }

    /**
     * These listener methods without a side only work on the left drawer's list.
     */
    public void addBezelListener(BezelListener listener) {
        addLeftBezelListener(listener);
    }

    public void removeBezelListener(BezelListener listener) {
        removeLeftBezelListener(listener);
    }

    /**
     * This clears the listeners of both sides.
     */
    public void removeAllBezelListener() {
        mBezelLeftViewListenerList.clear();
        mBezelRightViewListenerList.clear();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    protected int findDrawerWithGravityIndex(int gravity) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final int childGravity =
                    GravityCompat.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
                            ViewCompat.getLayoutDirection(child));
            // Only the horizontal bits are compared, so START (masked to LEFT) matches a left
            // child and END matches a right child. The main view has no gravity and never matches.
            // The first match wins, and -1 means no drawer was found.
            if ((childGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)) {
                return i;
            }
        }
        return -1;
    }

    //
    // DISABLE BACK KEY
    //
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false here keeps this layout from consuming BACK, so the event goes on to the
        // window instead of closing a drawer.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        //update left view
        mLeftViewConf.updateOrientation(getContext());
        // Widths are recomputed for the new screen size and then pushed into the drawers' layout
        // params.
        applyDrawerConf(GravityCompat.START, mLeftViewConf);

        //update right view
        mRightViewConf.updateOrientation(getContext());
        applyDrawerConf(GravityCompat.END, mRightViewConf);

        //manage main view
        View mainView = getChildAt(0);
        // An open synced drawer moves the main view by its full new width. Otherwise the
        // translation is reset to 0.
        if(mainView != null) {
            //check which drawer is open
            if (isLeftViewShowing() && mLeftViewConf.hasSyncScroll) {
                //sync left view
                ViewCompat.setTranslationX(mainView, mLeftViewConf.width);
            } else if (isRightViewShowing() && mRightViewConf.hasSyncScroll) {
                //sync right view
                ViewCompat.setTranslationX(mainView, -mRightViewConf.width);
            } else {
                ViewCompat.setTranslationX(mainView, 0.f);
            }
        }
    }

    /**
     * Describe how drawer view shall appear, either has a fixed size, or an offset from the opposite edge
     * of the screen.
     */
    private static class DrawerViewConf {

        /**
         * The drawer width
         */
        int width = 0;

        /**
         * The space left between the drawer and the opposite edge of the screen.
         */
        int offset = 0;

        /**
         * Flag that determine if menu has a fixed width or a dynamic one.
         */
        boolean hasFixedWidth = false;

        /**
         * Whether the main view scrolls in sync with this drawer
         */
        boolean hasSyncScroll = false;

        /**
         * Set the drawer width.
         */
        public void setWidth(int width) {
            hasFixedWidth = true;
            this.width = width;
        }

        /**
         * Set the drawer's offset; the width becomes the screen width minus the offset.
         */
        public void setOffset(Context context, int offset) {
            hasFixedWidth = false;

            this.offset = offset;
            this.width = context.getResources().getDisplayMetrics().widthPixels - offset;
        }

        /**
         * Update internal state
         */
        public void updateOrientation(Context context) {
            // Only an offset-based width follows the screen width. For example, an offset of 200
            // gives 880 px at 1080 px wide and 1720 px at 1920 px wide. A fixed width stays
            // unchanged.
            if (!hasFixedWidth) {
                //width according to drawer width
                width = context.getResources().getDisplayMetrics().widthPixels - offset;
            }
        }
    }
}
