package com.welvelia.android.theme.licensing;

import android.content.Context;

import com.welvelia.android.errors.CodedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands licensing off to a fresh ThemeLoader on each load call; the context is kept exactly as
 * passed to the constructor.
 */
public class LicenseLoader {

	private static final Logger log = LoggerFactory.getLogger(LicenseLoader.class);

	/** Android context */
	protected final Context context;

	/**
	 * Create a new LicenceLoader
	 *
	 * @param context Android context
	 */
	public LicenseLoader(Context context) {
		this.context = context;
	}

	/**
	 * Delegate loading to a ThemeLoader
	 *
	 * @param feedbackListener Tutorial listener
	 * @throws CodedException Coded exception (may be thrown synchronously)
	 */
	public void load(ThemeLoader.TutorialListener feedbackListener) throws CodedException {
		// A new ThemeLoader is built per call, so no loader state carries over between loads.
		new ThemeLoader(context).refreshTutorial(feedbackListener);
	}
}
