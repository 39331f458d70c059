package com.welvelia.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.ViewAnimator;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>SlideView is a view navigator working over a specific Adapter.</p>
 * 
 * <p>It can scroll the content using a gesture (or via the slideBy() method),
 * moving between each element of the internal adapter hierarchy, calling
 * a change listener when the current location changes.</p>
 * 
 * 
 */
public class SlideView extends ViewAnimator implements GestureDetector.OnGestureListener {

	/**
	 * <p>The PageChangeListener is a callback interface called when the
	 * current location in the Adapter changes 
	 * 
	 * 
	 */
	public static interface PageChangeListener {

		/**
		 * Notifies that the current location has changed.
		 * 
		 * The location can be set programatically using the
		 * setCurrentIndex() methods or interactively by sliding.
		 * 
		 * @param position The new location
		 */
		public void onPageChanged( int position );

	}
	
	
	/**
	 * A simple inner class that forces the view to reload when
	 * the Adapter hierarchy changes 
	 * 
	 * 
	 */
	protected final class AdapterObserver extends DataSetObserver {

		@Override
		public final void onChanged() {
			// Without an adapter, all children are dropped and no page event is sent.
			if( SlideView.this.adapter == null ) {
				SlideView.this.removeAllViews();
				return;
			}
			final int count = SlideView.this.adapter.getCount();
			if( SlideView.this.currentIndex >= count ) {
				SlideView.this.currentIndex = Math.max( 0, count - 1 );
			}
			// Passing true rebinds the active view in place without swapping children. The
			// listener is then told the current index again, since the data changed.
			SlideView.this.loadView( true );
			SlideView.this.notifyPageChanged();
		}
		
	}
	
	
	
	
	
	/**
	 * The adapter used as underlying model for the sliding
	 * operations 
	 */
	protected Adapter adapter;
	
	/**
	 * The adapter observer used to react to any change
	 */
	protected final AdapterObserver adapterObserver = new AdapterObserver();
	
	/**
	 * The current pointer in the adapter
	 */
	protected int currentIndex = 0;
	
	/**
	 * The view displayed within the SlideView
	 */
	protected View activeView = null;
	
	/**
	 * The view to reuse for the next requested view
	 */
	protected SoftReference<View> recycledView = null;
	
	/**
	 * The listener interested on pointer movements
	 */
	protected PageChangeListener pageListener;
	
	/**
	 * Indicate that when the current pointer reaches an end, further
	 * iteration continues again from the start (wrapping mode) 
	 */
	protected boolean wrapEnabled = true;
	
	/**
	 * Animation used when displaying a new element from the right
	 */
	protected Animation inFromRight = null;
	
	/**
	 * Animation used when displaying a new element from the left
	 */
	protected Animation inFromLeft = null;
	
	/**
	 * Animation used when removing an element to the left
	 */
	protected Animation outToLeft = null;
	
	/**
	 * Animation used when removing an element to the right
	 */
	protected Animation outToRight = null;
	
	/**
	 * Indicate whether the view is actually in a scrolling
	 * animation
	 */
	protected AtomicBoolean animating = new AtomicBoolean();
	
	/**
	 * Runnable used to delay the current view update, when
	 * an animation is needed
	 */
	protected final Runnable updateViewRunnable = new Runnable() {

		@Override
		public final void run() {
			// Runs posted so that the in/out animations chosen by move() apply when loadView
			// switches the displayed child.
			SlideView.this.loadView( false );
		}
		
	};
	
	/**
	 * Runnable used to delay the PageChangedListener notification
	 * when the slide ends (to cope with animations)
	 */
	protected final Runnable notifyChangeRunnable = new Runnable() {

		@Override
		public final void run() {
			SlideView.this.notifyPageChanged();
		}
		
	};

	
	
	
	
	
	
	
	/**
	 * Creates an animation that moves the associated view
	 * from "from" to "to" along the X-axis
	 * 
	 * @param from The starting position
	 * @param to The ending position
	 * @return The slide animation
	 */
	private static TranslateAnimation createSlideAnimation( final float from, final float to ) {
		// Values are fractions of the parent width: 1 is one full parent width to the right, and
		// -1 is one to the left.
		return new TranslateAnimation( TranslateAnimation.RELATIVE_TO_PARENT, from, TranslateAnimation.RELATIVE_TO_PARENT, to, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0 );
	}
	
	
	/**
	 * Moves the internal Adapter pointer to the first "next or previous" element
	 * watching to not exceed the init or end of the Adapter (this position is basically ignored
	 * for sliding offset)
	 * 
	 * @param offset The offset (+1 for next, -1 for previous) used to set the pointer
	 * @param animate true if a slide animation should be used
	 * @return true if the new value is valid, false otherwise
	 */
	private boolean move( final int offset, final boolean animate ) {
		boolean ret = false;

		//retrieve the adapter
		Adapter a = this.adapter;
		if( a != null ) {
			//no value nor animation if the adapter is invalid
			final int elementCount = a.getCount();
			// An animated move is refused while a slide is still running. Non-animated moves
			// always proceed and cancel any running slide.
			if( !animate || !this.animating.get() ) {
				//modify the internal position only if there is more than one element
				if( elementCount > 1 ) {
					int newValue = this.currentIndex + offset;
					//verify if wrapping is allowed
					if( this.wrapEnabled ) {
						// Java's % keeps the sign of the dividend, hence the fix-up. Example: 5
						// elements, index 0, offset -1 gives -1 % 5 = -1, then 4. Index 4 with
						// offset +1 gives 0.
						newValue %= elementCount;
						if( newValue < 0 && elementCount > 0 ) {
							newValue += elementCount;
						}
					} else {
						//no wrapping, just set the value
						int max = elementCount - 1;
						// Without wrapping, out-of-range targets are clamped. Example: 5 elements,
						// index 4, offset +1 stays at 4, so nothing moves.
						if( newValue > max ) {
							newValue = max;
						} else if( newValue < 0 ) {
							newValue = 0;
						}
					}
					//now verify if the value is new
					if( this.currentIndex != newValue ) {
						//store the value
						this.currentIndex = newValue;
						//then reload the view with/without animation
						if( animate ) {
							//setup the animations
							if( offset < 0 ) {
								// A negative offset means "previous": the old page leaves to the
								// right and the new one enters from the left.
								this.setOutAnimation( this.outToRight );
								this.setInAnimation( this.inFromLeft );
							} else {
								this.setOutAnimation( this.outToLeft );
								this.setInAnimation( this.inFromRight );
							}
							//disable new animations while animating
							this.animating.set( true );
							//load the view later
							this.post( this.updateViewRunnable );
						} else {
							//stop animating now if needed
							this.cancelAnimations();
							// Without clearing these, setDisplayedChild in loadView would still
							// play the last slide animations.
							this.setOutAnimation( null );
							this.setInAnimation( null );
							//load view
							this.loadView( false );
							//send a new event
							this.notifyPageChanged();
						}
						// True as soon as the index changes. When animated, the new view is loaded
						// later and the event is sent when the in-animation ends.
						ret = true;
					}
				}
			}
		}
		
		return ret;
	}
	
	
	
	
	
	/**
	 * Initializes the internal fields
	 */
	private void initialize() {
		this.currentIndex	= 0;
		//init the gestures detector
		this.gestureDetector = new GestureDetector( this );
		//setup the listeners
		this.touchListener = new View.OnTouchListener() {
			
			@Override
			public final boolean onTouch( final View view, final MotionEvent event ) {
				boolean ret = false;
				if( SlideView.this.gestureDetector.onTouchEvent( event ) ) {
					int action = event.getAction();
					if( action == MotionEvent.ACTION_UP ) {
						view.setPressed( false );
						ret = true;
					}
				}
				return ret;
			}
			
		};
		this.gestureTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				return SlideView.this.gestureDetector.onTouchEvent( event );
			}
			
		};
		this.setOnTouchListener( this.gestureTouchListener );
		
		//setup the init slide animation
	 	this.inFromRight = createSlideAnimation( 1, 0 );
	 	// Field initializers run before this constructor body, so animationListener is already
	 	// set. Only the in-animations carry it, because their end marks the end of a slide.
	 	this.inFromRight.setAnimationListener( this.animationListener );

	 	this.inFromLeft = createSlideAnimation( -1, 0 );
	 	this.inFromLeft.setAnimationListener( this.animationListener );
	 	
	 	this.outToLeft = createSlideAnimation( 0, -1 );
	 	this.outToRight = createSlideAnimation( 0, 1 );

	 	// Both halves of a slide take 400 ms, so the outgoing and incoming views move together.
	 	this.inFromRight.setDuration( 400 );
	 	this.inFromLeft.setDuration( 400 );
	 	this.outToLeft.setDuration( 400 );
	 	this.outToRight.setDuration( 400 );
	}
	
	
	/**
	 * Cancels the ongoing animations if any
	 */
	private void cancelAnimations() {
		for( int i = 0, c = this.getChildCount(); i < c; i++ ) {
			this.getChildAt( i ).clearAnimation();
		}
		this.animating.set( false );
	}

	
	/**
	 * Creates a SlideView within the given Context
	 * 
	 * @param context The context
	 */
	public SlideView(Context context) {
		super( context );
		this.initialize();
	}

	
	/**
	 * Creates a SlideView within the given Context, using an
	 * already inflated ViewAnimator as underlying view
	 * 
	 * 
	 * @param context The current context
	 * @param attrs The inflated view
	 */
	public SlideView(Context context, AttributeSet attrs) {
		super( context, attrs );
		this.initialize();
	}
	
	


	
	
	
	
	/**
	 * Returns the current PageListener
	 * 
	 * @return A PageListener or null if none exist
	 */
	public final PageChangeListener getPageListener() {
		return this.pageListener;
	}
	
	
	/**
	 * Sets the interpolator used for all the slide animations
	 * 
	 * @param i The interpolator to use
	 */
	public final void setInterpolator(Interpolator i) {
		this.inFromRight.setInterpolator( i );
		this.inFromLeft.setInterpolator( i );
		this.outToLeft.setInterpolator( i );
		this.outToRight.setInterpolator( i );
	}

	
	
	
	
	
	
	/**
	 * Sets the Adapter providing the element of the Sliding process 
	 * 
	 * @param adapter The Adapter to use
	 */ 
	public final void setAdapter( final Adapter adapter ) {
		
		// The adapter must not be null; it is used before any null check. Only one view type is
		// allowed because a single recycled view is handed to getView for every position.
		if( adapter.getViewTypeCount() > 1 ) {
			throw new IllegalArgumentException( "Unsupported adapter with getViewTypeCount() > 1" );
		}
		
		//verify if the current adapter should be changed
		if( this.adapter == null || !this.adapter.equals( adapter ) ) {
			//relinquish the current adapter if any
			if( this.adapter != null ) {
				this.adapter.unregisterDataSetObserver( this.adapterObserver );
			}
			//use the new one
			this.adapter = adapter;
			if( this.adapter != null ) {
				this.adapter.registerDataSetObserver( this.adapterObserver );
			}
			//reset the current position
			this.currentIndex = 0;
			//clear the internal views
			this.removeAllViews();
			//load the new view now
			this.loadView( false );
			
			//post a page change event if needed
			if( this.adapter != null ) {
				this.notifyPageChanged();
			}
		}
	}
	

	
	
	
	
	
	/**
	 * Sets the PageListener called when this class needs to notify
	 * any interesting change
	 * 
	 * @param listener The PageListener to call when the position changes
	 */
	public final void setPageListener( final PageChangeListener listener ) {
		this.pageListener = listener;
	}
	
	
	
	
	
	
	
	
	/**
	 * Loads the view backing the data at the current position.
	 * 
	 * A new view is created only if needed, to reduce allocations delegate to the
	 * adapter the recycling associated with the alterating view type shown by this
	 * view  
	 * 
	 * @params alternate flag used to load a specific child in the ViewAnimator
	 */
	protected final void loadView( final boolean alternate ) {
		// An empty adapter loads nothing and keeps any existing children.
		if( this.adapter == null || this.adapter.getCount() == 0 ) return;
		//get a valid view from the adapter
		final View view = this.adapter.getView(
			//position to use
			this.currentIndex,
			//alternate view
			alternate ? this.activeView : (this.recycledView != null ? this.recycledView.get() : null),
			//the root view
			this
		);
		// When alternate, or when the adapter returns the view already shown, children are left
		// untouched.
		if( view != null && !alternate && !view.equals( this.getCurrentView() ) ) {
			//a new view is provided, relinquish the current
			
			//current view to recycle
			final View activeView = this.activeView;
			if( activeView != null ) {
				activeView.setOnTouchListener( null );
				activeView.setOnClickListener( null );
				// The old view is kept only softly, so it can be collected between slides.
				this.recycledView = new SoftReference<View>( activeView );
			}
			
			//maintain the new view as the current view (to be reused later)
			this.activeView = view;
			//setup the listener and add the view
			view.setOnTouchListener( this.gestureTouchListener );
			//setup the click listener used to cope with the disabled view (for the press effect)
			view.setOnClickListener( this.clickListener );
			
			//add this view
			if( this.indexOfChild(view) == -1 ) {
				this.addView( view );
			}
			
			//retrieve the views count
			int count = this.getChildCount();
			//retrieve the last added item
			int pos = count - 1;
			//show this child
			this.setDisplayedChild( pos );
			//remove previous childs
			this.removeViews( 0, pos );
		}
	}
	
	
	
	
	
	
	
	@Override
	protected void onDetachedFromWindow() {
		//cancel the list of running animations
		this.cancelAnimations();
		//continue the processing the detaching
	    super.onDetachedFromWindow();
	}


	/**
	 * Moves the current adapter position by the given offset, playing the slide
	 * animation. If the end of the underlying Adapter is reached the wrapping
	 * behavior can be used 
	 * 
	 * @param delta The offset to move the current position by
	 * 
	 * @return true if a new view is shown, false otherwise
	 */
	public final boolean slideBy( final int delta ) {
		return this.move( delta, true );
	}
	
	
	/**
	 * Disallow wrapping during the iteration over the component Adapter.
	 * Once this method is called the SlideView will reach the last element of the
	 * Adapter and then it doesn't allow to go further 
	 */
	public final void disableWrapping() {
		this.wrapEnabled = false;
	}
	
	
	
	/**
	 * Sets the adapter logical pointer to the given position and shows its
	 * associated view
	 * 
	 * @param position The position to use
	 * @return true if a new element is displayed, false if the same one is retained
	 */
	public final boolean setCurrentIndex( final int position ) {
		
		// Positions outside the adapter wrap or clamp as in move(). Example: with 5 elements and
		// wrapping, position 7 shows index 2.
		int delta = position - this.currentIndex;
		//update the index slider only if needed
		return delta != 0 ? this.move( delta, false ) : false;
	}
	
	
	
	/**
	 * Returns the current index
	 * 
	 * @return The current index
	 */
	public final int getCurrentIndex() {
		return this.currentIndex;
	}
	
	
	
	/**
	 * Notifies the PageListener that the current page has changed
	 */
	final void notifyPageChanged() {
		
		//we need an adapter and a listener
		final PageChangeListener pl = this.pageListener;
		if( this.adapter != null && pl != null ) {
			final int position = this.currentIndex;
			this.adapter.getItemId( this.currentIndex );
			//send the current page index
			pl.onPageChanged( position );
		}
			
	}
	
	
	
	/* OnGesturesListener implementation */
	@Override
	public boolean onDown( MotionEvent e ) {
		return false;
	}

	@Override
	public boolean onFling( final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY ) {
		boolean ret = true;
		// Flings are swallowed while a slide runs or when there is at most one element. Only
		// flings that are mostly vertical return false.
		if( !this.animating.get() && (this.adapter == null || this.adapter.getCount() > 1) ) {
			if( Math.abs( velocityX ) > Math.abs( velocityY ) ) {
				//horizontal fling
				
				//right: previous, left: next
				int offset = velocityX > 0 ? -1 : 1;
				
				this.move( offset, true );
			} else {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public void onLongPress( final MotionEvent e ) {}

	@Override
	public boolean onScroll( final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY ) {
		return false;
	}

	@Override
	public void onShowPress( final MotionEvent e ) {}

	@Override
	public boolean onSingleTapUp( final MotionEvent e ) {
		return false;
	}


	
	
	
	/**
	 * A click listener used to cope with the disabled item
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public final void onClick( final View view ) {
		}
	
	};
	

	
	
	
	/**
	 * Animation listener used notify a new event when the associated
	 * animation has ended
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public final void onAnimationStart( final Animation arg0 ) {}
		
		@Override
		public final void onAnimationRepeat( final Animation arg0 ) {}
		
		@Override
		public final void onAnimationEnd( final Animation arg0 ) {
			//verify if a notification is needed
			if( SlideView.this.getPageListener() != null ) {
				//later, to the view in a stable state
				SlideView.this.post( SlideView.this.notifyChangeRunnable );
			}
			//re-enable animations
			SlideView.this.animating.set( false );
		}
	};
	
	
	
	
	
	
	
	/**
	 * Used by the gestureTouchListener to detect the gestures needed to move
	 * the internal Adapter pointer
	 */
	protected GestureDetector gestureDetector;
	/**
	 * A TouchListener forwarding the events to the gesture detector and
	 * releasing the pressed state when a gesture ends with an up event
	 */
	protected View.OnTouchListener touchListener;
	/**
	 * The TouchListener used by this view and by the displayed child
	 * to detect the watched gestures
	 */
	private OnTouchListener gestureTouchListener;
	
	protected static String placeholder = "";
	
	
	
	
}
