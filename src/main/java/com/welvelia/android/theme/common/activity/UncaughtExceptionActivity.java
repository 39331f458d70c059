/*
 * Shows a non-cancellable dialog after a fatal error, then closes the activity when the user taps
 * Close or after 30 seconds, whichever comes first. Both the handler timer and the dialog are torn
 * down in onDestroy, so neither outlives the activity.
 */
package com.welvelia.android.theme.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.widget.MessageProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncaughtExceptionActivity extends Activity {

	private static final Logger logger = LoggerFactory.getLogger(UncaughtExceptionActivity.class);

	private final Handler handler = new Handler();

	private MessageProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.theme_uncaught_exception_activity);
		
		// Open a non-cancellable dialog explaining that a fatal error occurred
		final MessageProgressDialog dialog = new MessageProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.theme_uncaught_exception_title);
		Intent intent = getIntent();
		String message = getString(R.string.theme_uncaught_exception_message);
		// The caller's extraKeyMessage overrides the default text only when it is present and
		// non-empty; a null intent or a blank extra keeps the default.
		if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("extraKeyMessage"))) {
			message = intent.getStringExtra("extraKeyMessage");
		}
		dialog.setMessageText(message);
		dialog.setNegativeButton(R.string.theme_btn_close, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				UncaughtExceptionActivity.this.finish();
			}
		});
		dialog.show();
		progressDialog = dialog;
		// Auto-close after 30*1000 = 30000 ms, even if the user never responds.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				UncaughtExceptionActivity.this.finish();
			}
		}, 30*1000);
	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending callback, so the timer cannot finish an already
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

}
