package com.welvelia.android.mobiletv.appmanager;

import android.content.Context;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.ModuleSource;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.sea.init.InitApp;
import com.welvelia.android.sea.session.SessionTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application manager carrying two flags, enabled and visible, both false until their setters are
 * called.
 */
public class ModuleFlags extends ApplicationManager {

	private static final Logger LOG = LoggerFactory.getLogger(ModuleFlags.class);

	/**
	 * Disabled by default
	 */
	private boolean enabled = false;

	/**
	 * Not visible by default
	 */
	private boolean visible = false;

	/**
	 * Creates a new {@code ModuleFlags}.
	 * @param context
	 * @param moduleSource
	 * @param connectionClient
	 */
	public ModuleFlags(Context context, ModuleSource moduleSource, HttpClient connectionClient, SessionTracker sessionTracker, InitApp initApp) {
		// Passes all arguments straight to ApplicationManager.
		super(context, moduleSource, connectionClient, sessionTracker, initApp);
	}

	/**
	 * Définit l'indicateur {@code enabled}.
	 * @param enabled nouvelle valeur
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Définit l'indicateur {@code visible}.
	 *
	 * @param visible nouvelle valeur
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
