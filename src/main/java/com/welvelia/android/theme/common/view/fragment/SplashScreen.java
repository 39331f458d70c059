/*
 * Controller for the splash screen: it builds a SplashView and sets its center image, center
 * background and top-left image from bundle keys. It then loads a theme background asynchronously,
 * falling back to bundle values. Whether any image key was supplied decides how soon the
 * PageSelectionListener hears that the splash is done. The loaded SplashData is kept so a rotation
 * can swap between its portrait and landscape backgrounds.
 */
package com.welvelia.android.theme.common.view.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.data.SplashData;
import com.welvelia.android.theme.common.view.screen.SplashView;
import com.welvelia.android.theme.common.view.selection.PageSelectionListener;
import com.welvelia.android.theme.licensing.ThemeLoader;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.util.DisplayUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashScreen extends ThemeScreenController {

	private static final Logger logger = LoggerFactory.getLogger(SplashScreen.class);

	protected String backgroundUrl = null;
	protected int backgroundColor = 0;
	protected SplashData splashData = null;
	protected Handler handler = new Handler();
	private PageSelectionListener listener = null;

	@Override
	public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String path, Bundle bundle) {
		return buildView(inflater, container, path, bundle);
	}

	public SplashScreen(ActivityHost host, Bundle bundle) {
		super(host, bundle);
	}

	/**
	 * Uses the superclass inflateScreen to avoid recursing into this class's override; the view is
	 * created once and reused while screen is non-null.
	 */
	public SplashView buildView(LayoutInflater inflater, ViewGroup container, String path, Bundle bundle) {
		super.inflateScreen(inflater, container, path, bundle);
		BaseToolbarManager presenter = getPresenter(path, bundle);

		if (screen == null) {
			screen = new SplashView(activity, inflater, container, presenter);
		}

		setSplashHidden(applyBundle(bundle, (SplashView) screen));
		
		return (SplashView) screen;
	}

	/**
	 * Same as buildView, but constructs the SplashView from the activity alone, with no inflater,
	 * container or toolbar presenter.
	 */
	public SplashView buildSplashView(Bundle bundle) {
		if (screen == null) {
			screen = new SplashView(activity);
		}

		setSplashHidden(applyBundle(bundle, (SplashView) screen));
		
		return (SplashView) screen;
	}

	/**
	 * Returns true when at least one image key is present, even if its URL value is null; a null
	 * bundle applies nothing, starts no theme load and returns false.
	 */
	public boolean applyBundle(Bundle bundle, SplashView splashView) {
		boolean isHidden = false;
		if (bundle != null) {
			// In each slot a URL key takes priority over its resource-id key: a bundle with both
			// tsc_bks_su and tsc_bki_sr loads the URL and ignores the resource.
			if (bundle.containsKey("tsc_bks_su")) {
				String imageUrl = bundle.getString("tsc_bks_su");
				if (imageUrl != null) {
					splashView.loadCenterImage(imageUrl);
				}
				isHidden = true;
			} else if (bundle.containsKey("tsc_bki_sr")) {
				splashView.setCenterImageResource(bundle.getInt("tsc_bki_sr"));
				isHidden = true;
			}

			if (bundle.containsKey("tsc_bks_snu")) {
				String imageUrl = bundle.getString("tsc_bks_snu");
				if (imageUrl != null) {
					splashView.loadCenterBackground(imageUrl);
				}
				isHidden = true;
			} else if (bundle.containsKey("tsc_bki_snr")) {
				splashView.setCenterBackgroundResource(bundle.getInt("tsc_bki_snr"));
				isHidden = true;
			} else {
				// With neither background key the default wizard animation background is used, and
				// this alone does not set isHidden.
				splashView.setCenterBackgroundResource(R.drawable.theme_wizard_animation_bg);
			}

			if (bundle.containsKey("tsc_bks_lu")) {
				String imageUrl = bundle.getString("tsc_bks_lu");
				if (imageUrl != null) {
					splashView.loadTopLeftImage(imageUrl);
				}
				isHidden = true;
			} else if (bundle.containsKey("tsc_bki_lr")) {
				splashView.setTopLeftImageResource(bundle.getInt("tsc_bki_lr"));
				isHidden = true;
			}

			// Stored in fields because the asynchronous theme callbacks and onConfigChanged read
			// them after this method returns.
			backgroundUrl = bundle.getString("tsc_bks_bu");
			backgroundColor = bundle.getInt("tsc_bki_br", 0);

			/*
			 * Load the splash background from the theme, falling back to the bundle's values
			 */
			ThemeLoader theme = new ThemeLoader(app);
			theme.loadSplash(new ThemeLoader.SplashListener() {
				@Override
				public void onSplashLoaded(SplashData splashData) {
					SplashScreen.this.splashData = splashData;
					if (screen != null) {
						((SplashView) screen).loadBackground(
								DisplayUtils.isPortrait(activity)
										? splashData.getTitle()
										: splashData.getSubtitle(),
								backgroundColor);
					}
				}

				@Override
				public void onFailure() {
					// Falls back to the bundle's background URL, or else treats backgroundColor as
					// a drawable resource id, using theme_bg when it is 0.
					if (screen != null) {
						if (backgroundUrl != null) {
							((SplashView) screen).loadBackground(backgroundUrl, backgroundColor);
						} else {
							((SplashView) screen).setBackgroundResource(
									backgroundColor == 0
											? R.drawable.theme_bg
											: backgroundColor);
						}
					}
				}
			});
		}
		return isHidden;
	}

	// Notify the listener that the splash is done, after a short delay when it shows content
	public void setSplashHidden(boolean isAutoHide) {
		if (!isAutoHide) {
			if (listener != null) {
				listener.onPageSelected("/theme/splash");
			}

		} else {
			// Content was supplied, so notification waits 1500 ms; the listener field is read when
			// the timer fires, not when it is posted.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onPageSelected("/theme/splash");
					}
				}
			}, 1500);
		}
	}
	
	public void setListener(PageSelectionListener listener) {
		this.listener = listener;

	}

	@Override
	public void onTitleChanged(String id) {
		super.onTitleChanged(id);
		if (screen != null) {
			((SplashView) screen).release();
			screen = null;
		}
	}

	@Override
	public void onConfigChanged(Configuration newConfig, boolean landscape) {
		super.onConfigChanged(newConfig, landscape);
		// Needs loaded SplashData, so before the theme load succeeds, or after it fails, rotation
		// leaves the background unchanged. Landscape selects the subtitle image and portrait the
		// title, matching onSplashLoaded.
		if (screen != null && splashData != null) {
			((SplashView) screen).loadBackground(landscape ? splashData.getSubtitle() : splashData.getTitle(), backgroundColor);
		}
	}

	@Override
	public String[] requiredPermissions() {
		return new String[] { "/theme/splash" };
	}
}
