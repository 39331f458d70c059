/*
 * Timed survey prompt: a title-less, animated dialog whose two messages are built from HTML
 * strings tinted with a highlight colour. show() schedules a timeout that calls participate().
 * Each dismiss() reports either a participation or a plain-dismissal toast event to AppDispatcher
 * unless dismissSilently was used, then resets its flags, cancels the timeout and detaches the
 * button listener. The context must be an Activity, since dismissal and the timeout cast it.
 */
package com.welvelia.android.theme.widget;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welvelia.android.common.app.AppDispatcher;
import com.welvelia.android.sea.common.SeaEnums;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.SystemBarPadding;

public class NpsDialog extends Dialog{

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(NpsDialog.class);
	
    private Context context;
    /**
     * Created on the constructing thread, so the timeout and the outside-touch enabling run on
     * that thread's looper.
     */
    Handler handler = new Handler();
    private TimeoutTask timeoutTask = new TimeoutTask();
    /**
     * Five seconds; a value of 0 makes show() skip scheduling the timeout.
     */
    private int timeoutMillis = 5 * 1000;
    private boolean participated = false;
    private boolean suppressToast = false;

	public NpsDialog(Context context) {
		this(context, R.style.Theme_SFR_Dialog_Translucent);
		this.context = context;
	}
	
	public NpsDialog(Context context, int theme) { 
		super(context, theme);
		this.context = context;
		
		 // Must come before setContentView, because Android rejects window features requested
		 // after content is set.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getWindow();
		if (window!=null) {
			window.setWindowAnimations(R.style.Theme_SFR_NPS_Animation);
		}

		 setContentView(R.layout.theme_nps_popup_dialog);
		 setCancelable(true);
		 setupMessages(context);
		
		// Touches outside close the dialog only after 500 ms, so a tap landing as it opens does
		// not dismiss it at once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setCanceledOnTouchOutside(true);
			}
		}, 500);

	}

    @Override
    public void show() {
        if (timeoutMillis != 0) {
            // Each show() posts a new timeout, and dismiss() removes it, so a dismissed dialog is
            // not closed again by a stale task.
            handler.postDelayed(timeoutTask, timeoutMillis);
        }
        super.show();
    }
	
	public void participate() {
		participated = true;
		dismiss();
	}

    public void dismissSilently() {
        suppressToast = true;
        dismiss();
    }

	@Override
	public void dismiss() {
		super.dismiss();

		// Throws ClassCastException if the dialog was built from a context that is not an
		// Activity.
		Application app = Activity.class.cast(this.context).getApplication();
		if (!suppressToast) {
			if (participated) {
				AppDispatcher.trackMessage(app, SeaEnums.ToastEvent.TIMEOUT_PARTICIPATE_TOAST);
			} else {
				AppDispatcher.trackMessage(app, SeaEnums.ToastEvent.DISMISS_PARTICIPATE_TOAST);
			}
		}
		participated = false;
		suppressToast = false;

		handler.removeCallbacks(timeoutTask);

		// The listener is dropped on every dismiss, so setButtonListener must be called again
		// before the dialog is shown anew.
		View btn = findViewById(R.id.theme_nps_popup_content_btn);
		if (btn!=null) {
			btn.setOnClickListener(null);
		}
	}
	
	
	private final class TimeoutTask implements Runnable {
		
		private final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(TimeoutTask.class);
		
		@Override
		public void run() {
			// Does nothing when the dialog is already gone or its Activity is finishing; otherwise
			// the timeout counts as participation and reports TIMEOUT_PARTICIPATE_TOAST.
			if (NpsDialog.this.isShowing() && !Activity.class.cast(NpsDialog.this.context).isFinishing()) {
				participate();
			}
		}
	}
	
	
	private void setupMessages(Context context) {
		
		String colorHex = SystemBarPadding.toHexColor(ContextCompat.getColor(context, R.color.theme_color_nps_text_highlight));
		
		TextView message1 = (TextView) findViewById(R.id.theme_nps_popup_message_1);
		message1.setText(Html.fromHtml(context.getString(R.string.theme_nps_popup_message_1, colorHex)));
		
		TextView message2 = (TextView) findViewById(R.id.theme_nps_popup_message_2);
		message2.setText(Html.fromHtml(context.getString(R.string.theme_nps_popup_message_2, colorHex)));
	}
	
	public void setButtonListener(View.OnClickListener listener) {
		findViewById(R.id.theme_nps_popup_content_btn).setOnClickListener(listener);
	}
	
}
