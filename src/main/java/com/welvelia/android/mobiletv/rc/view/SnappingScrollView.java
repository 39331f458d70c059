package com.welvelia.android.mobiletv.rc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.SFRTVApplication;

import java.util.List;

/**
 * A HorizontalScrollView that snaps to whole pages, like a ViewFlipper would.
 */
public class SnappingScrollView extends HorizontalScrollView {
    
    /** The pages. */
    private List<View> pages;
    
    /** The flipper page. */
    private int currentPage;
    
    /** The gestures detector. */
    private GestureDetector gestureDetector;
    
    /** The activity context. */
    private Context context;
    
    /**
     * Scrolls to a page. Also fires events to update UI components
     * 
     * @param newPage
     *            the page we want to scroll to
     */
    public final void snapToPage(final int newPage) {
      // The page is stored before scrolling. The target offset is page times view width, so page 2
      // on a 720 px wide view scrolls to x = 1440.
      setCurrentPage(newPage);
      smoothScrollTo(this.currentPage * getWidth(), 0);
      String screenName;
      // Only pages 0 and 1 have screen names; any other index is tracked as "remote_unknown".
      switch (newPage) {
      case 0:
         screenName = "remote_home";
         break;
      case 1:
         screenName = "remote_media";
         break;
      default:
         screenName = "remote_unknown";
         break;
      }
      ((SFRTVApplication) this.getContext().getApplicationContext()).trackScreen(10, screenName, "portrait");
    }

    /**
     * Add pages to the snapping scroll view.
     * 
     * @param views
     *            a list of views to add
     */
    public final void setPages(final List<View> views) {
        // All existing children are replaced by one horizontal LinearLayout that holds every page
        // side by side.
        removeAllViews();
        final LinearLayout l = new LinearLayout(getContext());
        l.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        l.setOrientation(LinearLayout.HORIZONTAL);
        addView(l);

        this.pages = views;
        // The width is read at call time and may be 0 before layout. onMeasure later resizes each
        // page to the parent width.
        final int myWidth = getWidth();
        for (int i = 0; i < views.size(); i++) {
            l.addView(views.get(i), myWidth, LayoutParams.MATCH_PARENT);
        }
        
        // If we want for some reason to disable scrolling, just return true without calling the gestureDetector
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean consumed = false;
                // Flings are handled first. A finger lift or cancel snaps to the nearest page only
                // when no fling was detected.
                if (gestureDetector.onTouchEvent(event)) {
                    // handled the event by ourselves.
                    consumed = true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        
                        final int scrollX = getScrollX();
                        final int featureWidth = v.getMeasuredWidth();
                        // Rounds to the nearest page: with width 720 and scrollX 1000, (1000 +
                        // 360) / 720 = 1.
                        final int page = (scrollX + (featureWidth / 2)) / featureWidth;
                        
                        // Instantiate current page
                        setCurrentPage(page);
                        
                        final int newX = currentPage * featureWidth;
                        smoothScrollTo(newX, 0);
                        consumed = true;
                    }
                }
                return consumed;
            }
        });
        gestureDetector = new GestureDetector(context, new PageFlingListener());
    }

    // Helper class for detection of horizontal scroll (flips to new page)
    /**
     * The Class PageFlingListener handling Fling.
     */
    private final class PageFlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                final float velocityY) {
            boolean snapped = false;
            if (e1 != null && e2 != null) {
                // A fling counts only with more than 5 px of horizontal travel and more than 300
                // px/s horizontal speed. Leftward finger travel moves to the next page, clamped to
                // the last one.
                if ((e1.getX() - e2.getX()) > 5 && Math.abs(velocityX) > 300) {
                    //scrolling to the right
                    snapped = true;
                    SnappingScrollView.this.snapToPage(SnappingScrollView.this.currentPage < SnappingScrollView.this.pages.size() - 1 ? 
                       SnappingScrollView.this.currentPage + 1 
                       : SnappingScrollView.this.pages.size() - 1);
                    
                } else if ((e2.getX() - e1.getX()) > 5 && Math.abs(velocityX) > 300) {
                    //scrolling to the left
                    snapped = true;
                    // Rightward finger travel moves to the previous page, clamped at 0.
                    SnappingScrollView.this.snapToPage(SnappingScrollView.this.currentPage > 0 ? SnappingScrollView.this.currentPage - 1
                          :0);
                }
            }
            // Returning true makes the touch listener consume the event and skip its own snap.
            return snapped;
        }
    }

    /**
     * When the page changed...
     */
    public void onPageChanged() {
    }
    
    /**
     * Default constructor taking just the context.
     * 
     * @param context
     *            the context
     */
    public SnappingScrollView(final Context context) {
        super(context);
        // pages stays null until setPages is called, and onFling reads its size.
        this.pages = null;
        this.currentPage = 0;
        this.context = context;
    }

    /**
     * Default constructor taking the context and the attribute set.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attribute set
     */
    public SnappingScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.pages = null;
        this.currentPage = 0;
        this.context = context;
    }

    /**
     * Default constructor taking the context, the attribute set and the style.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attribute set
     * @param defStyle
     *            the style
     */
    public SnappingScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.pages = null;
        this.currentPage = 0;
        this.context = context;
    }

    /**
     * Get current page
     * @return page
     */
    public final int getCurrentPage() {
       return this.currentPage;
    }
    
    /**
     * Set current page
     * @param currentPage to set 
     */
    public final void setCurrentPage(final int currentPage) {
       this.currentPage = currentPage;
       // The hook fires even when the page number does not change.
       onPageChanged();
    }
    
    /**
     * All key events are refused, so arrow keys never scroll between pages.
     */
    @Override
    public boolean executeKeyEvent(final KeyEvent event) {
       // Do nothing...
        return false;
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
       // Do nothing...
        return false;
    }
    
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
       // Do nothing...
        return false;
    }
    
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-snaps after every layout so that a size change keeps the current page aligned.
        setCurrentPage(this.currentPage);
        smoothScrollTo(this.currentPage * getWidth(), 0);
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Sets every page to the full available width before the normal measure, so one page fills
        // the viewport exactly.
        if (this.getChildCount() > 0) {
            // Handle the width of each page here, spaces views...
            final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (parentWidth > 0) {
                final LinearLayout pageContainer = (LinearLayout) this.getChildAt(0);
                for (int i = 0; i < pageContainer.getChildCount(); i++) {
                    final View page = pageContainer.getChildAt(i);
                    page.getLayoutParams().width = parentWidth;
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void requestChildFocus(final View child, final View focused) {
        // Snaps to the page nearest the current scroll position whenever a descendant takes focus.
        super.requestChildFocus(child, focused);
        final int scrollX = getScrollX();
        final int featureWidth = getWidth();
        int page = 0;
        // When the view has not been laid out yet, page 0 is used to avoid dividing by zero.
        if(featureWidth > 0){
           page = (scrollX + (featureWidth / 2)) / featureWidth;
        }
        
        // Instantiate current page
        setCurrentPage(page);
        
        final int newX = currentPage * featureWidth;
        smoothScrollTo(newX, 0);
    }
}
