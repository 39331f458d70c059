package com.welvelia.android.theme.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welvelia.android.theme.helper.DisplayMetricsUtil;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.util.device.Prefs;

@SuppressLint("ViewConstructor") 

public class SpotlightView extends RelativeLayout  {
	
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SpotlightView.class);
	
	private Context context;                                     //  Context released when the view is detached
	private View bubble;                                         //  Bubble placed above or below the target
	
	private Paint paint;                                         //  Used to draw the hole over the target
	private Bitmap bitmap;                                       //  In memory representation of the screen 
	private boolean visible;                                     
	
	private RectF spotlightRect;                                 //  Store the coordinates of the oval hole on the window
                                                                 
    private int backgroundColor;                                 //  Color used to shade the app UI
    private View target;                                         //  Highlighted view
    
    private Rect targetRect;
    private Point offset;
    private Rect drawingRect;
    
    /*---------------------------------------------------------------------------------------
     * -1-
     * Layout the outer boundaries of the SpotLight into the coordinate system.
     * Update the bubble margins according to the position of the target 
     */
    public void layoutSpotlight() {
    	
    	// The global visible rect is in window coordinates, matching the full-size bitmap drawn in
    	// dispatchDraw. With no target, everything collapses to an empty spot at 0,0.
    	if (target != null) {
    		target.getGlobalVisibleRect(targetRect, offset);
            target.getDrawingRect(drawingRect);
    	} else {
    		targetRect.set(0, 0, 0, 0);
            offset.set(0, 0);
            drawingRect.set(0, 0, 0, 0);
    	}
        
        final int cx = targetRect.centerX();
        final int cy = targetRect.centerY();
        // The margin is 10% of the mean side. For a 200x100 target: (200 + 100) * 0.1 / 2 = 15.
        final double margin = (targetRect.width() + targetRect.height()) * 0.1 / 2;
        
        // Half-axes of side/√2 make the oval pass exactly through the target's corners, since
        // (1/2)² · 2 + (1/2)² · 2 = 1. The margin then widens it past them. For 200x100 with
        // margin 15, the half-axes are 215/√2 ≈ 152 and 115/√2 ≈ 81.
        float mLeft = (float) (cx - (targetRect.width() + margin) / Math.sqrt(2));
        float mTop = (float) (cy - (targetRect.height() + margin) / Math.sqrt(2));
        float mRight = (float) (cx + (targetRect.width() + margin)  / Math.sqrt(2));
        float mBottom = (float) (cy + (targetRect.height() + margin) / Math.sqrt(2));
        
        spotlightRect.set(mLeft, mTop, mRight, mBottom);
        
        initPaint();
        DisplayMetrics dm = DisplayMetricsUtil.getWindowMetrics(getContext());
         
        // A target in the lower half gets the bubble above the spot. A target in the upper half
        // gets it below the spot, kept clear of the navigation bar.
        if (cy > dm.heightPixels/2) {
            ((FrameLayout.LayoutParams) bubble.getLayoutParams()).topMargin = 0; 
            ((FrameLayout.LayoutParams) bubble.getLayoutParams()).bottomMargin = dm.heightPixels -  (int)mTop;
        } else {
            ((FrameLayout.LayoutParams) bubble.getLayoutParams()).topMargin = (int) mBottom;
            ((FrameLayout.LayoutParams) bubble.getLayoutParams()).bottomMargin = SystemBarPadding.getNavigationBarHeight(getContext());
        }
    }
    
    /**
     * Returns the stored flag instead of the platform's ancestor visibility check.
     */
    @Override
    public boolean isShown() {
        return visible;
    }

    /*---------------------------------------------------------------------------------------
     * -2-
     * Build the paint of the hole which allows to see the element under the background
     */

    private void initPaint() {
    	
        // MULTIPLY with a fully transparent source gives zero alpha and colour, so the oval clears
        // the shade and the UI below shows through.
        final PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
        paint = new Paint();
        paint.setColor(0x00FFFFFF);
        paint.setAlpha(0);
        paint.setXfermode(xfermode);
        paint.setAntiAlias(true);
    }

    
    /*---------------------------------------------------------------------------------------
     * Redraw the display
     */

    @Override
    protected void dispatchDraw(Canvas c) {
    	
        // A new view-sized bitmap is allocated on every draw. The spot is recomputed each time so
        // it follows the target's current position.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        
        layoutSpotlight();
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        canvas.drawOval(spotlightRect, paint);
        // The shade is drawn before the children so the bubble appears on top of it.
        c.drawBitmap(bitmap, 0, 0, null);
        super.dispatchDraw(c);
    }

	/**
	 * Consuming every touch keeps taps from reaching the UI under the shade, including through the
	 * hole.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/*---------------------------------------------------------------------------------------
	 * onDetachedFromWindow : Method handler call by the system when this element is removed
	 * from the window view
	 * This implementation will release the context used
	 */
    @Override
    protected void onDetachedFromWindow () {
        if (context != null) {
            context = null;
        }
        super.onDetachedFromWindow();
    }

    /*----------------------------------------------------------------------------------
     * Store whether the tips were shown since the app launch
     */
    public static void setTipsShown(Context context, boolean isShown) {
        Prefs.putBoolean(context, "theme_tips_shown_since_app_launch", isShown);
    }

    protected SpotlightView() {
        super(null);
    }
    
}
