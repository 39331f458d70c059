/*
 * Wraps a LinearLayout so that an optional SoftInputListener can take over key events before the
 * input method sees them, and holds a pixel threshold derived from 100 dp.
 */
package com.welvelia.android.mobiletv.rc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.welvelia.android.tv.root.helpers.DisplayDensity;

/**
 * 
 * Soft Detection layout Class
 * 
 */
public class SoftInputDetectionLayout extends LinearLayout {
   public interface SoftInputListener {
	  public boolean onKeyPreIme();
   }
   
   private final int thresholdPx;
   private SoftInputListener imeListener;

   /**
    * Default Constructor (set the ime threshold height)
    * @param context the application Context
    * @param attrs the attributes set
    */
   public SoftInputDetectionLayout(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      // Height of 100 dp...
      this.thresholdPx = DisplayDensity.dpToPx(context, 100F);
   }
   
   @Override
   public boolean dispatchKeyEventPreIme(final KeyEvent event) {
	  if (this.imeListener == null) {
	     return super.dispatchKeyEventPreIme(event);
	  }
	  // When a listener is present, super is skipped entirely and the listener's return value
	  // alone decides whether the event counts as handled.
	  return this.imeListener.onKeyPreIme();
   }
   
   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
      if (this.imeListener != null) {
         final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
         // Read before super.onMeasure, this is still the height from the previous measure pass,
         // while proposedheight is the parent's offer for this pass.
         final int actualHeight = getMeasuredHeight();
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }
}
