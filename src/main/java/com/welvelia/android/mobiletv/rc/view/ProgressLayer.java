package com.welvelia.android.mobiletv.rc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.util.FontHelper;

/**
 * Remote Controller Progress Layer Class
 */
public class ProgressLayer extends RelativeLayout {

   /**
    * Title and description views come from rc_progress_layer. Only the description can be changed
    * after construction.
    */
   private final TextView descText;

   private final TextView titleText;

   /**
    * Default constructor of the Progress layer
    * @param context the context
    * @param attrs the set of attributes
    */
   public ProgressLayer(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      // Inflate the progress layout...
      LayoutInflater.from(context).inflate(R.layout.rc_progress_layer, this);
      // These lookups only work after the layout has been inflated into this view.
      this.titleText = (TextView) this.findViewById(R.id.rc_progress_title);
      this.descText = (TextView) this.findViewById(R.id.rc_progress_desc);
      FontHelper.applyLabelFont(this.titleText);
      FontHelper.applyTextFont(this.descText);
   }

   /**
    * Set the progress layer description
    * @param id  the resource identifier
    */
   public final void setDescription(final int id) {
      // id must be a string resource id; TextView.setText(int) throws Resources.NotFoundException
      // otherwise.
      this.descText.setText(id);
   }
}
