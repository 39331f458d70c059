/*
 * Drives the SD card storage switch. Depending on the values passed to setSdcardState, a toggle
 * goes straight to the SdcardListener, shows an unavailability reason, or asks for confirmation
 * first. The switch handler is attached only in setSdcardState, which first sets the checked value
 * with the handler detached so that value is not reported. In the confirmation path, continue
 * reports the switch value, while cancel flips the switch back and sets ignoreNextChange so the
 * handler swallows that revert. setLoading swaps the confirmation buttons for a progress bar.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.theme.widget.SFRSwitch;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paramétrage de l'utilisation ou non d'une carte SD (externe).
 * 
 */
public class StorageScreen extends LegacyScreen {
	private static final Logger LOG = LoggerFactory.getLogger(StorageScreen.class);

	/**
	 * Set by cancel just before it reverts the switch. The handler clears it and skips exactly one
	 * change, so the revert is neither reported nor confirmed again.
	 */
	private boolean ignoreNextChange = false;

	private final SFRSwitch sdcardSwitch;

	private final ViewGroup confirmLayout;

	private final ViewGroup confirmButtonsLayout;

	private final ProgressBar progressBar;

	private final ViewGroup unavailableLayout;

	private final SFRTextView unavailableReasonText;

	private SdcardListener listener;

	/**
	 * Constructeur.
	 * @param c contexte
	 * @param inflater le {@link LayoutInflater}
	 * @param container parent
	 */
	public StorageScreen(Activity c, LayoutInflater inflater, ViewGroup container) {
		super(c, inflater, container, R.layout.tv_settings_storage_screen, ((MainView) c).getThemeHelper());

		// Animation
		final Animation slideTopAnim = AnimationUtils.loadAnimation(c, R.anim.theme_animator_slide_in_top);
		final LayoutAnimationController controller = new LayoutAnimationController(slideTopAnim);
		// ORDER_REVERSE animates the confirmation layout's children from last to first each time
		// scheduleLayoutAnimation runs.
		controller.setOrder(LayoutAnimationController.ORDER_REVERSE);

		sdcardSwitch = (SFRSwitch) view.findViewById(R.id.tv_settings_storage_on_sdcard);
		confirmLayout = (ViewGroup) view.findViewById(R.id.tv_settings_storage_on_sdcard_confirm_layout);
		confirmLayout.setLayoutAnimation(controller);

		((Button) view.findViewById(R.id.tv_settings_storage_confirmation_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Annulation
				hideConfirmation();
				// Must be set before setChecked, because setChecked calls the change handler
				// synchronously when the value changes.
				ignoreNextChange = true;
				sdcardSwitch.setChecked(!sdcardSwitch.isChecked());
			}
		});
		((Button) view.findViewById(R.id.tv_settings_storage_confirmation_continue)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirmation
				if (listener != null) {
					// Reports the value the switch already holds, since the user's toggle was
					// applied before the confirmation appeared.
					listener.onSdcardToggled(sdcardSwitch.isChecked());
				}
			}
		});

		confirmButtonsLayout = (ViewGroup) view.findViewById(R.id.tv_settings_storage_confirmation_buttons_layout);
		progressBar = (ProgressBar) view.findViewById(R.id.tv_settings_storage_progress);

		unavailableLayout = (ViewGroup) view.findViewById(R.id.tv_settings_storage_on_sdcard_unavailability_layout);
		unavailableReasonText = (SFRTextView) view.findViewById(R.id.tv_settings_storage_unavailability_reason);
	}
	@Override
	public void release() {
		super.release();
		this.listener = null;
		// After this call, toggles are no longer handled until setSdcardState attaches a new
		// handler.
		sdcardSwitch.setOnCheckedChangeListener(null);
	}

	public void setListener(SdcardListener listener) {
		this.listener = listener;
	}

	public void setSdcardState(boolean checked, final boolean unavailable, final SdcardState state) {
		// Detaching first keeps this programmatic setChecked from reaching the handler and being
		// reported to the SdcardListener.
		sdcardSwitch.setOnCheckedChangeListener(null);
		sdcardSwitch.setChecked(checked);
		sdcardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (ignoreNextChange) {
					// Cas où l'action de l'utilisateur a été annulée
					ignoreNextChange = false;
				} else {
					// unavailable and state are captured from this call. A later setSdcardState
					// installs a new handler holding the new values.
					if (unavailable) {
						// Cas où le switch n'est pas "modifiable"
						switch (state) {
							case INSUFFICIENT_ANDROID_VERSION: {
								showUnavailable(R.string.tv_settings_storage_insufficient_android_version);
								return;
							}
							case MEDIA_REMOVED: {
								showUnavailable(R.string.tv_settings_storage_media_removed);
								return;
							}
							case MEDIA_MOUNTED: {
								// A mounted card in the gated path keeps the toggle on the switch
								// but reports it only when continue is pressed.
								showConfirmation();
								return;
							}
							default : {
								return;
							}
						}
					} else {
						// Cas standard
						if (listener != null) {
							listener.onSdcardToggled(isChecked);
						}
					}
				}
			}
		});

		// Clears both panels first, so a confirmation or reason left from an earlier call does not
		// stay on screen.
		hideConfirmation();
		hideUnavailable();

		if (unavailable) {
			switch (state) {
				case INSUFFICIENT_ANDROID_VERSION: {
					showUnavailable(R.string.tv_settings_storage_insufficient_android_version);
					break;
				}
				case MEDIA_REMOVED: {
					showUnavailable(R.string.tv_settings_storage_media_removed);
					break;
				}
				case MEDIA_MOUNTED: {
					// A mounted card shows nothing yet; the confirmation appears only after the
					// user toggles.
					break;
				}
				default : {
					break;
				}
			}
		}

		// Ends any loading state by restoring the confirmation buttons. They stay unseen while
		// confirmLayout is GONE.
		setLoading(false);
	}
	private void showConfirmation() {
		hideUnavailable();
		// The switch stays disabled while the confirmation is shown, so only continue or cancel
		// can move on.
		sdcardSwitch.setEnabled(false);
		confirmButtonsLayout.setVisibility(View.VISIBLE);
		confirmLayout.setVisibility(View.VISIBLE);
		confirmLayout.scheduleLayoutAnimation();
	}
	private void hideConfirmation() {
		sdcardSwitch.setEnabled(true);
		confirmLayout.setVisibility(View.GONE);
	}
	private void showUnavailable(int reasonResId) {
		// Only one panel shows at a time: the reason replaces any confirmation. The switch stays
		// disabled until hideUnavailable or hideConfirmation enables it again.
		hideConfirmation();
		sdcardSwitch.setEnabled(false);
		unavailableLayout.setVisibility(View.VISIBLE);
		unavailableReasonText.setText(reasonResId);
	}
	private void hideUnavailable() {
		sdcardSwitch.setEnabled(true);
		unavailableLayout.setVisibility(View.GONE);
		unavailableReasonText.setText("");
	}

	/**
	 * While loading, the progress bar takes the place of the continue and cancel buttons, so the
	 * choice cannot be made twice.
	 */
	public void setLoading(boolean loading) {
		if (loading) {
			confirmButtonsLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			confirmButtonsLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	//
	// Classes internes
	//
	/**
	 * {@code Listener} permettant de notifier le parent d'une action utilisateur dans l'écran des paramétres de stockage.
	 * 
	 */
	public interface SdcardListener {
		void onSdcardToggled(boolean checked);
	}

	/**
	 * Etats possibles de la carte mémoire.
	 */
	public enum SdcardState {
		/**
		 * La carte mémoire est montée.
		 */
		MEDIA_MOUNTED,
		/**
		 * La carte mémoire n'est pas insérée.
		 */
		MEDIA_REMOVED,
		/**
		 * La version d'Android ne supporte pas un tel usage.
		 */
		INSUFFICIENT_ANDROID_VERSION
	}
}
