/*
 * Builds an error panel from the rc_error_layer layout that holds a message text and two tappable
 * labels, retry and configure, styled through FontHelper. Callers set the message and the
 * configure handler with showError, attach the retry handler with setRetryListener, and call
 * showActions to make both labels visible.
 */
package com.welvelia.android.mobiletv.rc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.util.FontHelper;

public class ErrorLayer extends LinearLayout {

   private final Context context;
   private final TextView errorText;
   private final TextView configureText;
   private final TextView retryText;

   /**
    * Default constructor
    * 
    * @param context
    *           the context
    * @param attrs
    *           the attribute set
    */
   public ErrorLayer(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      // The layout must be inflated into this view before the findViewById lookups below, because
      // the three TextViews only exist once it is attached.
      LayoutInflater.from(context).inflate(R.layout.rc_error_layer, this);
      this.errorText = (TextView) this.findViewById(R.id.error_tv);
      FontHelper.applyTextFont(this.errorText);
      this.configureText = (TextView) this.findViewById(R.id.configure_tv);
      FontHelper.applyLabelFont(this.configureText);
      this.retryText = (TextView) this.findViewById(R.id.retry_tv);
      FontHelper.applyLabelFont(this.retryText);
   }

   public final void showActions() {
      this.retryText.setVisibility(View.VISIBLE);
      this.configureText.setVisibility(View.VISIBLE);
   }

   public final void setRetryListener(OnClickListener listener) {
      this.retryText.setOnClickListener(listener);
   }

   public final void showError(Integer messageId, OnClickListener configureClickListener) {
      // A null id keeps the message already shown, but the configure listener below is still
      // replaced on every call, even with null.
      if (messageId != null) {
         this.errorText.setText(messageId.intValue());
      }
      this.configureText.setOnClickListener(configureClickListener);
   }

}
