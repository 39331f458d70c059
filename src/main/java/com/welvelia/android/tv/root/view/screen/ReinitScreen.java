package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.theme.widget.SFRSwitch;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ecran de réinitialisation de votre Box.
 * 
 */
public class ReinitScreen extends LegacyScreen {
	private static final Logger LOG = LoggerFactory.getLogger(ReinitScreen.class);

	private final SFRSwitch keepCredentialsSwitch;

	private final SFRTextView reinitButton;

	private ReinitListener listener;

	/**
	 * Constructeur.
	 * @param c contexte
	 * @param inflater le {@link LayoutInflater}
	 * @param container parent
	 */
	public ReinitScreen(Activity c, LayoutInflater inflater, ViewGroup container) {
		// The activity must be a MainView, or this cast throws ClassCastException.
		super(c, inflater, container, R.layout.tv_settings_reinit_screen, ((MainView) c).getThemeHelper());
		keepCredentialsSwitch = (SFRSwitch) view.findViewById(R.id.tv_settings_reinit_keep_credentials);
		reinitButton = (SFRTextView) view.findViewById(R.id.tv_settings_reinit_reinit_button);

		// Interactions utilisateur
		reinitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A hidden switch counts as false whatever its checked state, so the listener only
				// gets true when the switch is both visible and checked.
				final boolean checked = keepCredentialsSwitch.getVisibility() == View.VISIBLE && keepCredentialsSwitch.isChecked();
				if (listener != null) {
					listener.onReinitRequested(checked);
				}
			}
		});
	}
	@Override
	public void release() {
		super.release();
		this.listener = null;
		// Detaches the button so a late click cannot reach a released listener.
		reinitButton.setOnClickListener(null);
	}

	//
	// Getters/Setters
	//

	/**
	 * Accesseur en écriture de l'UI indiquant si l'utilisateur souhaite garder ses identifiants.
	 * @param checked si {@code true}, le switch est visible et coché.
	 * Sinon ({@code false}), le switch est caché et décoché.
	 */
	public void setKeepCredentialsChecked(boolean checked) {
		if (checked) {
			keepCredentialsSwitch.setVisibility(View.VISIBLE);
			keepCredentialsSwitch.setChecked(true);
		} else {
			keepCredentialsSwitch.setVisibility(View.GONE);
			keepCredentialsSwitch.setChecked(false);
		}
	}

	public void setListener(ReinitListener listener) {
		this.listener = listener;
	}

	/**
	 * Listener permettant de notifier le parent d'une action utilisateur dans l'écran de réinitialisation de la Box.
	 */
	public interface ReinitListener {
		/**
		 * Notifie le parent de la demande de réinitialisation.
		 * @param keepCredentials {@code true} si l'utilisateur souhaite garder ses identifiants en mémoire. Sinon {@code false}.
		 */
		void onReinitRequested(boolean keepCredentials);
	}
}
