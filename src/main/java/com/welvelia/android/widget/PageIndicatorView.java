package com.welvelia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.theme.viewpagerindicator.PageIndicator;

/**
 * <p>A PageIndicatorView is a component that shows the user the current page visible
 * on screen by a set of indicators.</p>
 * 
 * <p>Each indicator matches a page (starting at 0), and the indicator currently
 * selected will show which page is currently visible.</p>
 * 
 * 
 */
public class PageIndicatorView extends View implements PageIndicator, ViewPager.OnPageChangeListener {

	/**
	 * The number of pages
	 */
	protected int pageCount = 0;
	/**
	 * The current page
	 */
	protected int currentPage = 0;
	
	/**
	 * The resource id of the drawable used to draw each indicator
	 */
	private int drawableResId = 0;
	
	/**
	 * The drawable for the indicator matching a page
	 */
	protected Drawable indicatorDrawable = null;
	
	/**
	 * A temporary rectangle to draw each indicator
	 */
	private final Rect bounds = new Rect();
	
	/**
	 * The width of the indicator
	 */
	protected int itemWidth;
	
	/**
	 * The horizontal offset between two consecutive indicators
	 */
	protected int itemStep;
	
	/**
	 * Indicate whether previous pages should be displayed as selected 
	 */
	protected boolean fillPrevious;

	/**
	 * The pager whose pages are shown, and the listener told of its page changes
	 */
	private ViewPager pager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	

	public PageIndicatorView(Context context) {
		super( context );
	}


	public PageIndicatorView(Context context, AttributeSet attrs) {
		super( context, attrs );
	}


	public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
	}



	
	
	/**
	 * Sets the current page, displaying its associated indicator as "selected".
	 * 
	 * @param positionInPage The page number
	 */
	public final void setCurrentPage( final int positionInPage ) {
		if( this.currentPage != positionInPage ) {
			this.currentPage = positionInPage;
			invalidate();
		}
	}

	
	
	
	
	
	/**
	 * Sets the number of pages, and consequently also the number of indicators
	 * 
	 * @param pageCount The number of pages
	 */
	public final void setPageCount( final int pageCount ) {
		
		// Any call turns this on, so every page up to the current one is drawn selected, not just
		// the current page.
		this.fillPrevious = true;

		final int resId = R.drawable.didacticiel_ic_bubble;
		// The drawable is reloaded, and layout requested, only when the resource or the page count
		// changes; repeating a call with the same count does nothing more.
		if( drawableResId != resId || this.pageCount != pageCount ) {
			
			this.pageCount = pageCount;
			drawableResId = resId;
			indicatorDrawable = getResources().getDrawable( resId );
			final Drawable d = this.indicatorDrawable;
			if( d != null ) {
				this.itemWidth = d.getIntrinsicWidth();
				// The step is the indicator width plus a 45% gap, rounded to nearest. Example: a
				// width of 20 gives 0.5 + 20 + 9 = 29.5, so the step is 29.
				this.itemStep = (int) (0.5f + this.itemWidth + (this.itemWidth * 0.45f));
				
				// There is no gap after the last indicator. Example: 3 pages of width 20 give 3 *
				// 29 - 9 = 78 = 20 + 9 + 20 + 9 + 20.
				this.setMinimumWidth( (this.pageCount * this.itemStep) - (int)(d.getIntrinsicWidth() * 0.45f) );
				this.setMinimumHeight( d.getIntrinsicHeight() );
			}

			this.requestLayout();
			this.invalidate();
		}
	}


	
	

	/**
	 * Follows the pages of the pager: one indicator per page of its adapter as it is now, the current one selected.
	 */
	@Override
	public void setViewPager(final ViewPager view) {
		if( pager != null ) {
			pager.removeOnPageChangeListener( this );
		}
		pager = view;
		if( pager != null ) {
			pager.addOnPageChangeListener( this );
			setPageCount( pager.getAdapter() != null ? pager.getAdapter().getCount() : 0 );
			setCurrentPage( pager.getCurrentItem() );
		}
	}

	@Override
	public void setCurrentItem(final int item) {
		pager.setCurrentItem( item );
		setCurrentPage( item );
	}

	@Override
	public void setCurrentItem(final int item, final boolean smoothScroll) {
		pager.setCurrentItem( item, smoothScroll );
		setCurrentPage( item );
	}

	@Override
	public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	@Override
	public ViewPager.OnPageChangeListener getOnPageChangeListener() {
		return pageChangeListener;
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		if( pageChangeListener != null ) {
			pageChangeListener.onPageScrolled( position, positionOffset, positionOffsetPixels );
		}
	}

	@Override
	public void onPageSelected(final int position) {
		setCurrentPage( position );
		if( pageChangeListener != null ) {
			pageChangeListener.onPageSelected( position );
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		if( pageChangeListener != null ) {
			pageChangeListener.onPageScrollStateChanged( state );
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw( canvas );
		
		final Drawable d = this.indicatorDrawable;
		if( d != null ) {
			final Rect bounds = this.bounds;
			int paddingTop = this.getPaddingTop();
			// Subtraction binds tighter than >>, so the whole free height is halved to center the
			// row inside the padding. The result is negative if the view is shorter than its
			// minimum.
			bounds.top = paddingTop + (this.getHeight() - paddingTop - this.getPaddingBottom() - this.getSuggestedMinimumHeight() >> 1);
			bounds.bottom = bounds.top + d.getIntrinsicHeight();
			
			int paddingLeft = this.getPaddingLeft();
			// The +1 rounds an odd free width up when halving, so the row is centered horizontally
			// between the paddings.
			int sx = paddingLeft + (this.getWidth() + 1 - paddingLeft - this.getPaddingRight() - this.getSuggestedMinimumWidth() >> 1);
			
			boolean fillPrevious = this.fillPrevious;
			
			final int itemStep = this.itemStep;
			final int pageCount = this.pageCount;
			for( int i = 0; i < pageCount; i++ ) {
				// With fillPrevious, indices 0..currentPage draw selected. Otherwise only
				// currentPage does. A currentPage outside 0..pageCount-1 selects none or all.
				d.setState( (fillPrevious ? i <= this.currentPage : i == this.currentPage) ? SELECTED_STATE_SET : EMPTY_STATE_SET );
				bounds.left = sx;
				bounds.right = sx + this.itemWidth;
				d.setBounds( bounds );
				d.draw( canvas );
				sx += itemStep;
			}
		}
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension(
			this.resolveSize( this.getSuggestedMinimumWidth(), widthMeasureSpec ),
			this.resolveSize( this.getSuggestedMinimumHeight(), heightMeasureSpec )
		);
	}

}
