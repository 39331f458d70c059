/*
 * Shows a marker inside a full-width strip and slides it as a ViewPager scrolls, acting as that
 * pager's page-change listener. setNumberOfPages sizes the marker to an equal share of the screen
 * width, raised to a floor when that share is too narrow, and stores the per-page step in offset.
 * onPageScrolled turns the pager position into a left margin built from that step. Until
 * setNumberOfPages runs, offset is 0 and the marker sits at the left edge.
 */
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welvelia.android.theme.config.DebugFlags;
import com.welvelia.android.util.AppLogger;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvSmallPageIndicator extends FrameLayout implements ViewPager.OnPageChangeListener {

    // LOGGER
    private static final Logger logger = LoggerFactory.getLogger(TvSmallPageIndicator.class);

    private View indicatorView;
    private Context context;

    private int screenWidth;
    protected int numberOfPages = 0;
    /**
     * Pixel distance the marker moves per page; it equals the marker width unless the minimum
     * width forces overlap.
     */
    private int offset = 0;
    private int minWidth = 200;

    public TvSmallPageIndicator(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TvSmallPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TvSmallPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public void init() {
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "init()");

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.tv_small_page_indicator_height)));
        this.setBackgroundColor(getResources().getColor(R.color.black_and_white));

        addIndicatorView();
    }

    private void addIndicatorView() {
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "addIndicatorView()");
        // Starts at 50 pixels wide until setNumberOfPages sets the real width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, LinearLayout.LayoutParams.MATCH_PARENT);
        indicatorView = new View(context);
        indicatorView.setBackgroundColor(getResources().getColor(R.color.black_and_white));

        addView(indicatorView, layoutParams);
    }

    public void setNumberOfPages(int numberOfPages) {
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "setNumberOfPages ({})", numberOfPages);
        this.numberOfPages = numberOfPages;
        recalculateIndicatorWidth();

    }

    private void recalculateIndicatorWidth() {
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "recalculateIndicatorWidth()");

        // Without pages there is no width to share out
        if (numberOfPages == 0) return;

        // Example: 1920 pixels over 5 pages gives 384, so offset is also 384 and the five
        // positions tile the strip exactly.
        int newWidth = screenWidth / numberOfPages;
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "newWidth = " + newWidth);

        if (newWidth < minWidth) {
            newWidth = minWidth;

            // Indicators overlap: spread the overflow across the page steps
            int necessaryWidth = (numberOfPages * minWidth);
            // Example: 12 pages on 1920 pixels give 160, raised to 200. The 2400 pixels needed
            // exceed the screen by 480, and 480 / 11 = 43, so offset = 157. The last marker then
            // starts at 1727 and ends near the right edge.
            offset = newWidth - (necessaryWidth - screenWidth) / (numberOfPages - 1);
        } else {
            offset = newWidth;
        }
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "offset = " + offset);
        LayoutParams layoutParams = (LayoutParams) indicatorView.getLayoutParams();
        layoutParams.width = newWidth;
        indicatorView.setLayoutParams(layoutParams);
    }

    /**
     * Takes a resource id, not a color value, since it goes through setBackgroundResource;
     * setColor below does the same for the marker.
     */
    public void setBgColor(int bgColor) {
        setBackgroundResource(bgColor);
    }

    public void setColor(int color) {
        indicatorView.setBackgroundResource(color);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "onPageScrolled({},{},{})", position, positionOffset, positionOffsetPixels);
        int relativePositionOffset = 0;
        if (numberOfPages != 0) {
            // Multiplying before dividing keeps integer precision: with offset 384, position 2 and
            // 960 pixels scrolled on a 1920 screen, the margin is 768 + 192 = 960.
            relativePositionOffset = offset * position + (offset * positionOffsetPixels / screenWidth);
        }
        LayoutParams layoutParams = (LayoutParams) indicatorView.getLayoutParams();
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "relativePositionOffset({})", relativePositionOffset);
        layoutParams.leftMargin = relativePositionOffset;
        indicatorView.setLayoutParams(layoutParams);
    }

    @Override
    public void onPageSelected(int position) {
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "onPageSelected({})", position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (DebugFlags.ENABLED) AppLogger.debug(logger, "onPageScrollStateChanged({})", state);
    }


}
