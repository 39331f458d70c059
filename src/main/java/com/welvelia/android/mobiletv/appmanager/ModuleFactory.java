/*
 * Builds the list of startup modules handed to the application manager, creating fresh module
 * instances on every getModules call and appending them in a fixed order from a preliminary
 * version check to a tutorial task. The preliminary check carries a listener that compares the
 * previous and current app versions and, for some upgrades, migrates stored credentials, rebuilds
 * identities or releases the service provider. A single EsgEventHandler is shared by most of the
 * startup tasks, and the two config keys read once at class load are passed to the network check
 * and the mobile and Wi-Fi tasks.
 */
package com.welvelia.android.mobiletv.appmanager;

import android.text.TextUtils;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleSource;
import com.welvelia.android.appmanager.init.AppManagerFinalCheckModule;
import com.welvelia.android.appmanager.init.AppManagerInitialCheckModule;
import com.welvelia.android.appmanager.init.CompatibilityAndVersionModule;
import com.welvelia.android.appmanager.init.CompatibilityModule;
import com.welvelia.android.appmanager.init.IpPushModule;
import com.welvelia.android.appmanager.init.NetworkModuleCheck;
import com.welvelia.android.events.listener.LoginStateListener;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.appmanager.modules.ChannelRegistrationAlert;
import com.welvelia.android.mobiletv.connectivity.EsgEventHandler;
import com.welvelia.android.mobiletv.connectivity.ProbeErrorPresenter;
import com.welvelia.android.mobiletv.connectivity.SeaConfigHandler;
import com.welvelia.android.mobiletv.config.ConfigStrings;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.profile.model.Identity;
import com.welvelia.android.theme.alerts.AlertDisplay;
import com.welvelia.android.theme.alerts.module.AlertInfo;
import com.welvelia.android.theme.appmanager.AppManagerTask;
import com.welvelia.android.theme.appmanager.dialog.NpsResultHandler;
import com.welvelia.android.theme.appmanager.dialog.TrackingListener;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.root.startup.tasks.ApplicationModuleTask;
import com.welvelia.android.tv.root.startup.tasks.CasLoginTask;
import com.welvelia.android.tv.root.startup.tasks.MobileNetworkTask;
import com.welvelia.android.tv.root.startup.tasks.UserInfoTask;
import com.welvelia.android.tv.root.startup.tasks.WifiModuleTask;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.device.Prefs;
import com.welvelia.android.util.AppVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code ModuleFactory} provides a module list for the TV application.
 *
 */
public class ModuleFactory extends AlertInfo implements ModuleSource {

	private static final Logger LOG = LoggerFactory.getLogger(ModuleFactory.class);

	/**
	 * Both keys are resolved once, when the class is loaded, and reused by every list built
	 * afterwards.
	 */
	private static final String aasKey = ConfigStrings.lookupString("AAS");
	private static final String asiKey = ConfigStrings.lookupString("ASI");

	private final SFRTVApplication application;
	private final MobileTV mobileTV;

	/**
	 * Create a new {@code ModuleFactory}.
	 *
	 * @param application the managed {@link BaseApplication}
	 * @param alertDisplay {@link AlertDisplay} reference
	 * @param tabletActivity {@link MobileTV} reference
	 */
	public ModuleFactory(BaseApplication application, AlertDisplay alertDisplay, MobileTV tabletActivity) {
		super(application, alertDisplay);
		// The cast throws ClassCastException if the application is not an SFRTVApplication, so the
		// factory cannot be built with another application type.
		this.application = (SFRTVApplication) application;
		this.mobileTV = tabletActivity;
	}

	@Override
	public List<Module> getModules(ApplicationManager applicationManager) {
		List<Module> modulesList = new ArrayList<Module>();

		// Préliminaires
		AppManagerInitialCheckModule preliminaryCheckModule = new AppManagerInitialCheckModule(
				app.getString(R.string.module_label_preliminary_check),
				false,
				new LoginStateListener() {
					@Override
					public boolean matchesStoredLogin(String oldVersion, String newVersion) {
						// Stays false for version pairs that need no work; it becomes true
						// whenever a branch releases the service provider or rebuilds identities.
						boolean result = false;
						AppVersion prevVersion = new AppVersion(oldVersion);
						AppVersion currentVersion = new AppVersion(newVersion);

						// Branches are tried in order and only the first match runs, so an exact
						// pair such as 4.4.1 to 4.5.x returns false before the general comparison
						// at the end is reached.
						if (prevVersion.major == 4 && prevVersion.minor == 4 && prevVersion.patch == 1
								&& currentVersion.major == 4 && currentVersion.minor == 5) {
							// 4.4.1 -> 4.5 : aucun traitement
						} else if (prevVersion.major == 4 && prevVersion.minor == 6 && prevVersion.patch == 0
								&& currentVersion.major == 4 && currentVersion.minor == 6) {
							// 4.6.0 -> 4.6 : aucun traitement
						} else if (prevVersion.major == 4 && prevVersion.minor == 6
								&& currentVersion.major == 5 && currentVersion.minor == 0 && currentVersion.patch == 0) {
							// 4.6 -> 5.0.0 : aucun traitement
						} else if (prevVersion.major == 7 && prevVersion.minor == 0 && prevVersion.patch < 3
								&& currentVersion.major == 7 && currentVersion.minor == 0 && currentVersion.patch == 3) {
							// 7.0.x -> 7.0.3
							application.getServiceProvider().release();
							// For example 7.0.1 to 7.0.3 releases the provider and returns true,
							// while 7.0.3 to 7.0.3 falls through to the final comparison and
							// returns false.
							result = true;
						} else if (prevVersion.major == 7 && prevVersion.minor == 0
								&& currentVersion.major == 7 && currentVersion.minor == 1) {
							// 7.0 -> 7.1 : migration des credentials locaux vers des comptes
							String agsLogin = Prefs.getSecureString(application, "AGS_LOGIN");
							String agsPassword = Prefs.getSecureString(application, "AGS_PASSWORD");
							// The stored login and password are removed before the emptiness
							// check, so they are gone after this branch even when no account is
							// created or creation throws.
							Prefs.commitRemoveSecurePrefs(application, new String[]{"AGS_LOGIN", "AGS_PASSWORD"});
							if (StringUtils.isNotEmpty(agsLogin) && StringUtils.isNotEmpty(agsPassword)) {
								try {
									application.getServiceProvider().getAccountService().createAccountByLogin(ServiceInfo2.Source.SFR_AGS, ServiceInfo2.Kind.MOBILE, agsLogin, agsPassword, true, new EventListener2() {
										@Override
										public void onEvent(EventType event, String details) {
										}
									});
									// Reached only if createAccountByLogin did not throw; on
									// ServiceException the pending state is left as it is.
									mobileTV.clearPendingIfMatch(AccountService2.AccountException.NO_ACCOUNT_MOBILE);
								} catch (ServiceException e) {
								}
							}
							// Récupération credentials compte NC local
							String ncLogin = Prefs.getSecureStringOrDefault(mobileTV, "NC_LOGIN", null);
							// These credentials are read and removed through the activity's
							// context, while the credentials above use the application.
							String ncPassword = Prefs.getSecureStringOrDefault(mobileTV, "NC_PASSWORD", null);
							Prefs.commitRemoveSecurePrefs(mobileTV, new String[]{"NC_LOGIN", "NC_PASSWORD"});
							if (StringUtils.isNotEmpty(ncLogin) && StringUtils.isNotEmpty(ncPassword)) {
								try {
									application.getServiceProvider().getAccountService().createAccountByLogin(ServiceInfo2.Source.NC, ServiceInfo2.Kind.FIXE, ncLogin, ncPassword, true, null);
									mobileTV.clearPendingIfMatch(AccountService2.AccountException.NO_ACCOUNT_FIXE);
								} catch (ServiceException e) {
								}
							}

							// The provider is released after both migration attempts, whatever
							// their outcome.
							application.getServiceProvider().release();
							result = true;
						} else if (prevVersion.major == 7 && prevVersion.minor == 1 && prevVersion.patch == 0
								&& currentVersion.major == 7 && currentVersion.minor == 1 && currentVersion.patch == 1) {
							// 7.1.0 -> 7.1.1
							application.getServiceProvider().release();
							result = true;
						} else if (currentVersion.major == 7 && currentVersion.minor == 2 && currentVersion.patch == 1) {
							// Reconstruction des identités à partir des comptes actifs stockés
							try {
								List<Identity> identities = new ArrayList<Identity>();
								for (ServiceInfo2.Kind kind : ServiceInfo2.Kind.values()) {
									String storedActiveAccount = Prefs.getSecureStringOrDefault(application, "ActiveAccount:" + kind.name(), null);
									if (!TextUtils.isEmpty(storedActiveAccount)) {
										// Each stored value has the form identity:source; for
										// example abc@host:SFR_AGS splits into two parts and
										// yields identity abc with type loginSFR.
										String[] splittedValue = storedActiveAccount.split(":");
										// Store only valid accounts.
										if (splittedValue != null && splittedValue.length == 2) {
											String identity = splittedValue[0];
											String source = splittedValue[1];
											if (TextUtils.equals(source, "NC")) {
												identities.add(new Identity(identity, "userId"));
											} else {
												// Only SFR_AGS identities are cut at the first
												// at-sign; any other non-NC source keeps its full
												// identity.
												if (TextUtils.equals(source, "SFR_AGS")) {
													int atIndex = identity.indexOf("@");
													if (atIndex >= 0) {
														identity = identity.substring(0, atIndex);
													}
												}
												identities.add(new Identity(identity, "loginSFR"));
											}
										}
									}
								}
								// The preferences receive a copy of the list, and the same
								// identities are then pushed through the update API.
								StorePreferencesHelper.getInstance().setAppIdentities(application.getApplicationContext(), new ArrayList<Identity>(identities));
								if (application.getUpdateApi().updateIdentities(application.getTrackingClient(), identities)) {
								}
							} catch (Exception e) {

							}
							// Set even when the block above threw, because the exception is caught
							// and ignored.
							result = true;
						} else if (prevVersion.major >= currentVersion.major && prevVersion.minor >= currentVersion.minor) {
							// Pas de montée de version majeure ou mineure.
						} else {
							application.getServiceProvider().release();
							result = true;
						}
						return result;
					}

					@Override
					public void onLoginRequired() {

					}
				});

		// The application manager is cast to ModuleFlags for the error presenter; any other
		// manager type throws ClassCastException here.
		NetworkModuleCheck networkCheck = new NetworkModuleCheck(
				app.getString(R.string.module_label_sfr_network_connexion),
				NetworkModuleCheck.NetworkNeed.NEVER, false, false, null, false, aasKey, asiKey, false, true, true, true, true, true, new ProbeErrorPresenter(alertView, (ModuleFlags) applicationManager));

		// Compatibilité et version du terminal
		CompatibilityAndVersionModule compatilityModule = new CompatibilityAndVersionModule(
				app.getString(R.string.module_label_terminal_version_check),
				true, new SeaConfigHandler((SFRTVApplication)app, alertView, applicationManager, true));

		CompatibilityModule npsModule = new CompatibilityModule(app.getString(R.string.module_label_terminal_version_check), new NpsResultHandler(alertView, applicationManager, 5000L));

		// This handler is the observer shared by the user info, mobile network, Wi-Fi, CAS login
		// and channel registration tasks.
		EsgEventHandler eventHandler = new EsgEventHandler(alertView, applicationManager);


		UserInfoTask userInfoTask = new UserInfoTask(application, mobileTV.getString(R.string.tv_wizard_module_title_init), eventHandler);
		MobileNetworkTask mobileNetworkTask = new MobileNetworkTask(application, mobileTV.getString(R.string.tv_wizard_module_title_init), aasKey, asiKey, eventHandler);
		WifiModuleTask wifiModuleTask = new WifiModuleTask(application, mobileTV.getString(R.string.module_label_sfr_network_connexion), aasKey, asiKey, eventHandler);
		CasLoginTask casLoginTask = new CasLoginTask(application, mobileTV.getString(R.string.tv_wizard_module_title_init), eventHandler);
		// Unlike the other startup tasks, this one gets no observer.
		ApplicationModuleTask applicationModuleTask = new ApplicationModuleTask(application, mobileTV.getString(R.string.tv_wizard_module_title_init), null);
		ChannelRegistrationAlert channelRegAlertTask = new ChannelRegistrationAlert(application, mobileTV.getString(R.string.module_label_alert_settings), eventHandler);

		IpPushModule ipPushModule = new IpPushModule(mobileTV.getString(R.string.module_label_alert_settings), new TrackingListener(alertView, applicationManager));
		// Built with FinalCheckMode.NEVER and no listener.
		AppManagerFinalCheckModule wifiRecoModule = new AppManagerFinalCheckModule(mobileTV.getString(R.string.module_label_wifi_reconnexion), AppManagerFinalCheckModule.FinalCheckMode.NEVER, null);

		// Modules are appended in this order, which is the order of the returned list.
		modulesList.add(preliminaryCheckModule);
		modulesList.add(networkCheck);
		modulesList.add(compatilityModule);
		modulesList.add(npsModule);
        modulesList.add(userInfoTask);
		modulesList.add(mobileNetworkTask);
		modulesList.add(wifiModuleTask);
		modulesList.add(casLoginTask);
        modulesList.add(applicationModuleTask);
        modulesList.add(channelRegAlertTask);
        modulesList.add(ipPushModule);
		modulesList.add(wifiRecoModule);
		// The tutorial task is created inline and is always the last entry.
		modulesList.add(new AppManagerTask(mobileTV.getString(R.string.tv_tutorial_module_title_init)));

		return modulesList;
	}

}
