package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ecran de paramétrage des marges de début et de fin.
 * 
 */
public class RestartScreen extends LegacyScreen implements SeekBar.OnSeekBarChangeListener {
	private static final Logger LOG = LoggerFactory.getLogger(RestartScreen.class);

	private final SeekBar startMarginSeekBar;

	private final SeekBar endMarginSeekBar;

	private MarginListener listener;

	private boolean trackingTouch;

	/**
	 * Constructeur.
	 * @param c contexte
	 * @param inflater le {@link LayoutInflater}
	 * @param container parent
	 */
	public RestartScreen(Activity c, LayoutInflater inflater, ViewGroup container) {
		super(c, inflater, container, R.layout.tv_settings_restart_screen, ((MainView) c).getThemeHelper());

		// Marge de début
		startMarginSeekBar = (SeekBar) view.findViewById(R.id.tv_settings_restart_start_margin_seekbar);
		// One listener serves both bars. onStopTrackingTouch tells them apart by identity.
		startMarginSeekBar.setOnSeekBarChangeListener(RestartScreen.this);

		// Marge de fin
		endMarginSeekBar = (SeekBar) view.findViewById(R.id.tv_settings_restart_end_margin_seekbar);
		endMarginSeekBar.setOnSeekBarChangeListener(RestartScreen.this);
	}

	/**
	 * Values are applied as given, without rounding to 5. The listener is not notified, because it
	 * is only called from onStopTrackingTouch.
	 */
	public void setMargins(int startMargin, int endMargin) {
		startMarginSeekBar.setProgress(startMargin);
		endMarginSeekBar.setProgress(endMargin);
	}

	public void setListener(MarginListener listener) {
		this.listener = listener;
	}
	@Override
	public void release() {
		super.release();
		this.listener = null;
		startMarginSeekBar.setOnSeekBarChangeListener(null);
		endMarginSeekBar.setOnSeekBarChangeListener(null);
	}

	//
	// OnSeekBarChangeListener
	//
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changement au clavier / télécommande : pas de début ni de fin de toucher
		if (fromUser && !trackingTouch) {
			onStopTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		trackingTouch = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		trackingTouch = false;
		// Arrondi au multiple de 5 le plus proche
		int progress = (int) Math.rint(seekBar.getProgress() / 5.0f) * 5;
		// This calls onProgressChanged with fromUser false, which does nothing here.
		seekBar.setProgress(progress);

		if (listener != null) {
			if (seekBar == startMarginSeekBar) {
				listener.onStartMarginChanged(progress);
			} else if (seekBar == endMarginSeekBar) {
				listener.onEndMarginChanged(progress);
			}
		}
	}

	public interface MarginListener {
		/**
		 * Appelé quand l'utilisateur change la marge de début.
		 * @param newMargin la nouvelle marge
		 */
		void onStartMarginChanged(int newMargin);
		/**
		 * Appelé quand l'utilisateur change la marge de fin.
		 * @param newMargin la nouvelle marge
		 */
		void onEndMarginChanged(int newMargin);
	}
}
