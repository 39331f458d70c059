/*
 * Builds the settings hub: a scrollable list of account, general and about rows, each tied to a
 * SettingItem, shown or hidden through setItemVisible and reporting clicks to one
 * SettingsItemListener. The constructor looks up every row and the three account views, then sets
 * a default state: account rows follow the configured favorite action, and general and about rows
 * get fixed visibilities. Callers refine that state afterwards. bindAccounts chooses the
 * add-account rows from which fix, mobile and OTT subscriptions exist and shows one account view
 * per subscription, while the show methods reveal optional rows. The scroll state is saved to and
 * restored from a Bundle, and release drops the listener and the row click handlers.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvelia.android.auth.GenericAccountView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.ChannelService;
import com.welvelia.android.tv.service.ConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hub principal <em>Réglages</em> : permet d'accéder aux autres écrans de paramétrages.
 * 
 */
public class SettingsHubScreen extends BaseScreen {
	private static final Logger LOG = LoggerFactory.getLogger(SettingsHubScreen.class);
	/**
	 * ScrollView de la page de réglages.
	 */
	private ScrollView hubScrollView;
	
	/**
	 * Row views, each looked up once in the constructor. setItemVisible maps each SettingItem to
	 * one of them, and release clears their click handlers.
	 */
	private TextView addAccountDefaultText;

	private TextView addAccountFixText;

	private TextView addAccountMobileText;

	private TextView connectedDevicesText;

	private TextView favoriteChannelsText;

	private TextView alertText;

	private TextView videoModeText;

	private TextView restartText;

	private TextView bandwidthTestText;

	private TextView storageText;

	private TextView notificationsText;

	private TextView downloadsText;

	private TextView backgroundText;

	private TextView reinitText;

	private TextView versionText;

	private TextView legalText;

	private TextView licensingText;

	private TextView sfrAppsText;
	
	private GenericAccountView fixAccountView;
	
	private GenericAccountView mobileAccountView;
	
	private GenericAccountView ottAccountView;

	/**
	 * Stays null until setListener is called and is set back to null by release. Every click
	 * handler checks it at click time, so clicks with no listener do nothing.
	 */
	private SettingsItemListener itemListener;
	
	/**
	 * Read for the favorite action that chooses the add-account layout, and for isTvEnabled when
	 * picking an account icon.
	 */
	ChannelService settingsManager;
	
	/**
	 * Constructeur.
	 * @param c contexte
	 * @param inflater le {@link LayoutInflater}
	 * @param container parent
	 */
	public SettingsHubScreen(Activity c, LayoutInflater inflater, ViewGroup container) {
		super(c, inflater, container, R.layout.tv_settings_hub_screen);
		// Must be fetched before resetAccountsState runs, because that method reads
		// getFavoriteAction from it. The application context must implement ConfigProvider, or
		// this cast throws ClassCastException.
		settingsManager = ((ConfigProvider) activity.getApplicationContext()).getServiceProvider().getFeatureConfig();
		hubScrollView = (ScrollView) view.findViewById(R.id.tv_settings_hub_scrollview);
		
		SystemBarPadding.applyBottomInset(hubScrollView);
		fixAccountView = (GenericAccountView) view.findViewById(R.id.tv_settings_fixe_V2_account);
		mobileAccountView = (GenericAccountView) view.findViewById(R.id.tv_settings_mobile_V2_account);
		ottAccountView = (GenericAccountView) view.findViewById(R.id.tv_settings_ott_V2_account);
		
		addAccountDefaultText = (TextView) view.findViewById(R.id.settings_account_add_account_default);
		addAccountFixText = (TextView) view.findViewById(R.id.settings_account_add_account_fix);
		addAccountMobileText = (TextView) view.findViewById(R.id.settings_account_add_account_mobile);
		connectedDevicesText = (TextView) view.findViewById(R.id.settings_account_connected_devices);
		favoriteChannelsText = (TextView) view.findViewById(R.id.settings_general_favorite_channels);
		alertText = (TextView) view.findViewById(R.id.settings_general_alert);
		videoModeText = (TextView) view.findViewById(R.id.settings_general_video_mode);
		restartText = (TextView) view.findViewById(R.id.settings_general_restart);
		bandwidthTestText = (TextView) view.findViewById(R.id.settings_general_bandwidth_test);
		storageText = (TextView) view.findViewById(R.id.settings_general_storage);
		notificationsText = (TextView) view.findViewById(R.id.settings_general_notifications);
		downloadsText = (TextView) view.findViewById(R.id.settings_general_downloads);
		backgroundText = (TextView) view.findViewById(R.id.settings_general_background);
		reinitText = (TextView) view.findViewById(R.id.settings_general_reinit);
		versionText = (TextView) view.findViewById(R.id.settings_about_version);
		legalText = (TextView) view.findViewById(R.id.settings_about_legal);
		licensingText = (TextView) view.findViewById(R.id.settings_about_licensing);
		sfrAppsText = (TextView) view.findViewById(R.id.settings_about_sfr_apps);

		// Order matters: every view above must already be found, because setItemVisible
		// dereferences the fields. These defaults are in place before any caller binds accounts or
		// reveals optional rows.
		resetAccountsState();
		initGeneralItems();
		initAboutItems();
	}

	@Override
	public void release() {
		super.release();
		// The three account views are not touched here. releaseAccountViews resets them as a
		// separate step.
		this.itemListener = null;
		addAccountDefaultText.setOnClickListener(null);
		addAccountFixText.setOnClickListener(null);
		addAccountMobileText.setOnClickListener(null);
		connectedDevicesText.setOnClickListener(null);
		favoriteChannelsText.setOnClickListener(null);
		alertText.setOnClickListener(null);
		restartText.setOnClickListener(null);
		bandwidthTestText.setOnClickListener(null);
		storageText.setOnClickListener(null);
		notificationsText.setOnClickListener(null);
		downloadsText.setOnClickListener(null);
		backgroundText.setOnClickListener(null);
		reinitText.setOnClickListener(null);
		versionText.setOnClickListener(null);
		legalText.setOnClickListener(null);
		licensingText.setOnClickListener(null);
		sfrAppsText.setOnClickListener(null);
	}

	public void setListener(SettingsItemListener listener) {
		itemListener = listener;
	}

	/**
	 * Items without a row, namely the three DISCONNECT_ACCOUNT_* values and HD, reach the default
	 * branch, and the call then does nothing. Showing a row attaches a fresh click handler, and
	 * hiding it removes the handler so a GONE row cannot report clicks.
	 */
	private void setItemVisible(final SettingItem item, boolean visible) {
		final View itemView;
		switch (item) {
			case ADD_ACCOUNT_DEFAULT:
				itemView = addAccountDefaultText;
				break;
			case ADD_ACCOUNT_FIX:
				itemView = addAccountFixText;
				break;
			case ADD_ACCOUNT_MOBILE:
				itemView = addAccountMobileText;
				break;
			case CONNECTED_DEVICES:
				itemView = connectedDevicesText;
				break;
			case FAVORITE_CHANNELS:
				itemView = favoriteChannelsText;
				break;
			case ALERT:
				itemView = alertText;
				break;
			case VIDEO_MODE:
				itemView = videoModeText;
				break;
			case RESTART:
				itemView = restartText;
				break;
			case BANDWIDTH_TEST:
				itemView = bandwidthTestText;
				break;
			case STORAGE:
				itemView = storageText;
				break;
			case NOTIFICATIONS:
				itemView = notificationsText;
				break;
			case DOWNLOADS:
				itemView = downloadsText;
				break;
			case BACKGROUND:
				itemView = backgroundText;
				break;
			case REINIT:
				itemView = reinitText;
				break;
			case VERSION:
				itemView = versionText;
				break;
			case LEGAL:
				itemView = legalText;
				break;
			case LICENSING:
				itemView = licensingText;
				break;
			case SFR_APPS:
				itemView = sfrAppsText;
				break;
			default:
				itemView = null;
				break;
		}

		if(itemView != null) {
			if(visible) {
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// itemListener is read when the click happens, so a listener set after the
						// row was shown is used, and one cleared by release is skipped.
						if(itemListener != null) {
							itemListener.onSettingItemClicked(item);
						}								
					}
				});
				itemView.setVisibility(View.VISIBLE);
			} else {
				itemView.setOnClickListener(null);
				itemView.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Affiche les comptes raccordés et les lignes d'ajout de compte correspondantes.
	 * 
	 * @param fixSubscription le compte fixe, ou {@code null}
	 * @param mobileSubscription le compte mobile, ou {@code null}
	 * @param ottSubscription le compte OTT, ou {@code null}
	 */
	public void bindAccounts(Subscription fixSubscription, Subscription mobileSubscription, Subscription ottSubscription) {

		// Boutons ajout de compte
		switch (settingsManager.getFavoriteAction()) {
			// In ADD_FIX mode only the fix add row and the connected-devices row change.
			// ADD_ACCOUNT_DEFAULT and ADD_ACCOUNT_MOBILE keep their earlier state, which
			// resetAccountsState left hidden in this mode.
			case ADD_FIX:
				if(fixSubscription != null) {
					setItemVisible(SettingItem.ADD_ACCOUNT_FIX, false);
					setItemVisible(SettingItem.CONNECTED_DEVICES, true);
				} else {
					setItemVisible(SettingItem.ADD_ACCOUNT_FIX, true);
					setItemVisible(SettingItem.CONNECTED_DEVICES, false);
				}
				break;
			// Any other mode runs a decision table: no account shows the generic add row; OTT
			// hides every add row; fix alone offers mobile; mobile alone offers fix unless the
			// mobile option is present; fix plus mobile offers nothing.
			default:
				// Evaluated only when a mobile subscription exists, so hasMobileOption never
				// receives null; without a mobile subscription the value is false.
				boolean hasMobileOption = mobileSubscription != null && Subscription.SubscriptionHelper.hasMobileOption(mobileSubscription);
				if( mobileSubscription == null && fixSubscription == null & ottSubscription == null) {
					setItemVisible(SettingItem.ADD_ACCOUNT_DEFAULT, true);
					setItemVisible(SettingItem.ADD_ACCOUNT_FIX, false);
					setItemVisible(SettingItem.ADD_ACCOUNT_MOBILE, false);
					setItemVisible(SettingItem.CONNECTED_DEVICES, false);
				} else {
					// OTT wins over the fix and mobile states: every add row is hidden and only
					// the connected-devices row is shown.
					if(ottSubscription != null) {
						setItemVisible(SettingItem.ADD_ACCOUNT_DEFAULT, false);
						setItemVisible(SettingItem.ADD_ACCOUNT_FIX, false);
						setItemVisible(SettingItem.ADD_ACCOUNT_MOBILE, false);
						setItemVisible(SettingItem.CONNECTED_DEVICES, true);
					} else {
						
						// OTT is null here and at least one of fix or mobile exists, so a null
						// mobile means fix only, and adding a mobile account is offered.
						if(mobileSubscription == null) {
							setItemVisible(SettingItem.ADD_ACCOUNT_DEFAULT, false);
							setItemVisible(SettingItem.ADD_ACCOUNT_FIX, false);
							setItemVisible(SettingItem.ADD_ACCOUNT_MOBILE, true);
							setItemVisible(SettingItem.CONNECTED_DEVICES, true);
						} else { // Mobile connecté
							if(fixSubscription == null) {
								setItemVisible(SettingItem.ADD_ACCOUNT_DEFAULT, false);
								// Example: mobile connected, no fix, no OTT. With a mobile option
								// the fix add row is hidden; without one it is shown.
								setItemVisible(SettingItem.ADD_ACCOUNT_FIX, !hasMobileOption);
								setItemVisible(SettingItem.ADD_ACCOUNT_MOBILE, false);
								setItemVisible(SettingItem.CONNECTED_DEVICES, true);
							} else { // Les 2 comptes sont raccordés
								setItemVisible(SettingItem.ADD_ACCOUNT_DEFAULT, false);
								setItemVisible(SettingItem.ADD_ACCOUNT_FIX, false);
								setItemVisible(SettingItem.ADD_ACCOUNT_MOBILE, false);
								setItemVisible(SettingItem.CONNECTED_DEVICES, true);
							}
						}
					}
				}
		}

		// Comptes raccordés
		if(fixSubscription != null) {
			fixAccountView.bind(null, fixSubscription);
			fixAccountView.setAccountDrawableResId(getAccountIcon(fixSubscription));
			fixAccountView.setVisibility(View.VISIBLE);
			// A delete listener is attached on every bindAccounts call. Deleting is reported as
			// DISCONNECT_ACCOUNT_FIX, an item with no row of its own.
			fixAccountView.setViewListener(new GenericAccountView.AccountDeleteListener() {
				@Override
				public void onDeleteRequested(Subscription subscription) {
					if(itemListener != null) {
						itemListener.onSettingItemClicked(SettingItem.DISCONNECT_ACCOUNT_FIX);
					}
				}
			});
		} else {
			// A null subscription hides the view, so a later call with null removes an account
			// that was shown earlier.
			fixAccountView.setVisibility(View.GONE);
		}

		if(mobileSubscription != null) {
			mobileAccountView.bind(null, mobileSubscription);
			mobileAccountView.setAccountDrawableResId(getAccountIcon(mobileSubscription));
			mobileAccountView.setVisibility(View.VISIBLE);
			mobileAccountView.setViewListener(new GenericAccountView.AccountDeleteListener() {
				@Override
				public void onDeleteRequested(Subscription subscription) {
					if(itemListener != null) {
						itemListener.onSettingItemClicked(SettingItem.DISCONNECT_ACCOUNT_MOBILE);
					}
				}
			});
		} else {
			mobileAccountView.setVisibility(View.GONE);
		}

		if(ottSubscription != null) {
			ottAccountView.bind(null, ottSubscription);
			ottAccountView.setAccountDrawableResId(getAccountIcon(ottSubscription));
			ottAccountView.setVisibility(View.VISIBLE);
			// The OTT view follows the same pattern and reports DISCONNECT_ACCOUNT_OTT.
			ottAccountView.setViewListener(new GenericAccountView.AccountDeleteListener() {
				@Override
				public void onDeleteRequested(Subscription subscription) {
					if(itemListener != null) {
						itemListener.onSettingItemClicked(SettingItem.DISCONNECT_ACCOUNT_OTT);
					}
				}
			});
		} else {
			ottAccountView.setVisibility(View.GONE);
		}
	}

	/**
	 * release does not call this method, so resetting the three account views is a separate step
	 * for the owner.
	 */
	public void releaseAccountViews() {
		fixAccountView.resetState();
		mobileAccountView.resetState();
		ottAccountView.resetState();
	}

	/**
	 * Sets the state before any bindAccounts call: all account views and the connected-devices row
	 * are hidden. ADD_FIX mode offers the fix add row, and any other mode offers the generic one.
	 * The DISCONNECT_ACCOUNT_FIX calls map to no row and change nothing.
	 */
	private void resetAccountsState() {
		fixAccountView.setVisibility(View.GONE);
		mobileAccountView.setVisibility(View.GONE);
		ottAccountView.setVisibility(View.GONE);
		
		switch (settingsManager.getFavoriteAction()) {
			case ADD_FIX:
				setItemVisible(SettingItem.ADD_ACCOUNT_DEFAULT, false);
				setItemVisible(SettingItem.ADD_ACCOUNT_FIX, true);
				setItemVisible(SettingItem.ADD_ACCOUNT_MOBILE, false);
				setItemVisible(SettingItem.DISCONNECT_ACCOUNT_FIX, false);
				break;
			default:
				setItemVisible(SettingItem.ADD_ACCOUNT_DEFAULT, true);
				setItemVisible(SettingItem.ADD_ACCOUNT_FIX, false);
				setItemVisible(SettingItem.ADD_ACCOUNT_MOBILE, false);
				setItemVisible(SettingItem.DISCONNECT_ACCOUNT_FIX, false);
				break;
		}
		setItemVisible(SettingItem.CONNECTED_DEVICES, false);
	}

	private int getAccountIcon(Subscription subscription) {
		int resId;
		
		if(settingsManager.isTvEnabled()) {
			resId = settingsManager.countChannels(subscription);
		} else {
			// getSource must not return null, since a switch on a null enum throws
			// NullPointerException. NC gets its own pictogram, and every other source gets the
			// default one.
			final ServiceInfo2.Source source = subscription.getSource();
			switch (source) {
				case NC:
					resId = R.drawable.picto_reglage_nc;
					break;
				default:
					resId = R.drawable.picto_reglage_sfr;
					break;
			}
		}
		return resId;
	}

	/**
	 * Fixed visibilities at construction. RESTART and DOWNLOADS start hidden and can be revealed
	 * later through showRestartItem and showDownloadsItem.
	 */
	private void initGeneralItems() {
		setItemVisible(SettingItem.FAVORITE_CHANNELS, true);
		setItemVisible(SettingItem.ALERT, true);
		setItemVisible(SettingItem.VIDEO_MODE, true);
		setItemVisible(SettingItem.RESTART, false);
		setItemVisible(SettingItem.BANDWIDTH_TEST, false);
		setItemVisible(SettingItem.STORAGE, true);
		setItemVisible(SettingItem.NOTIFICATIONS, false);
		setItemVisible(SettingItem.DOWNLOADS, false);
		setItemVisible(SettingItem.BACKGROUND, true);
		setItemVisible(SettingItem.REINIT, true);
	}
	/**
	 * Reveals the row hidden by initGeneralItems and wires its click to the listener. Nothing in
	 * this class hides the row again afterwards.
	 */
	public void showRestartItem() {
		setItemVisible(SettingItem.RESTART, true);
	}

	public void showDownloadsItem() {
		setItemVisible(SettingItem.DOWNLOADS, true);
	}

	/**
	 * SFR_APPS starts hidden and is revealed only by showSfrAppsItem; the other about rows are
	 * always shown.
	 */
	private void initAboutItems() {
		setItemVisible(SettingItem.VERSION, true);
		setItemVisible(SettingItem.LEGAL, true);
		setItemVisible(SettingItem.LICENSING, true);
		setItemVisible(SettingItem.SFR_APPS, false);
	}

	public void showSfrAppsItem() {
		setItemVisible(SettingItem.SFR_APPS, true);
	}

	@Override
	public void onSaveState(Bundle state) {
		// Captures the hierarchy state of the scroll view, scroll position included, under a
		// single key. onRestoreState reads the same key back, so both strings must stay identical.
		final SparseArray<Parcelable> hubScrollPositions = new SparseArray<Parcelable>();
		hubScrollView.saveHierarchyState(hubScrollPositions);
		state.putSparseParcelableArray("tnhs_srk_sv", hubScrollPositions);
	}
	@Override
	public void onRestoreState(Bundle state) {
		final SparseArray<Parcelable> topHighlightPositions = state.getSparseParcelableArray("tnhs_srk_sv");
		// A bundle lacking the key, such as one never filled by onSaveState, yields null, and
		// restoring is then skipped.
		if(topHighlightPositions != null) {
			hubScrollView.restoreHierarchyState(topHighlightPositions);
		}
	}	

	//
	// Classes internes
	//

	/**
	 * Enumération des éléments de l'écran.
	 * 
	 */	
	public enum SettingItem {
		/**
		 * The DISCONNECT_ACCOUNT_* values are reported only by account delete listeners, and HD
		 * has no row mapping, so setItemVisible ignores all four of them.
		 */
		ADD_ACCOUNT_DEFAULT,
		ADD_ACCOUNT_FIX,
		ADD_ACCOUNT_MOBILE,
		DISCONNECT_ACCOUNT_FIX,
		DISCONNECT_ACCOUNT_MOBILE,
		DISCONNECT_ACCOUNT_OTT,
		CONNECTED_DEVICES,
		HD,
		FAVORITE_CHANNELS,
		ALERT,
		VIDEO_MODE,
		RESTART,
		BANDWIDTH_TEST,
		STORAGE,
		NOTIFICATIONS,
		DOWNLOADS,
		BACKGROUND,
		REINIT,
		VERSION,
		LEGAL,
		LICENSING,
		SFR_APPS
	}

	/**
	 * Listener appelé lorsqu'un élément de l'écran est cliqué.
	 * 
	 */
	public interface SettingsItemListener {
		/**
		 * Receives the clicked row's item, or a DISCONNECT_ACCOUNT_* item when an account view
		 * asks for deletion.
		 */
		void onSettingItemClicked(SettingItem item);
	}
}
