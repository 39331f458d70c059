/*
 * Controls the reinitialisation settings page. Inflation reports a view event, builds the
 * ReinitScreen once with this controller as its listener, and puts the title in the screen or on
 * the toolbar depending on toolbarHidden. It then asks the shared AccountRepository for active
 * accounts, and the answer sets the keep-credentials checkbox. A user confirmation reaches
 * onReinitRequested, which reports the action and hands the flag to the activity on a new thread.
 * The screen field is nulled by onTitleChanged, so the account callbacks check it before use.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.ThreeValueCallback;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.AccountRepository;
import com.welvelia.android.tv.root.view.screen.ReinitScreen;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <p>Controleur pour l'écran "Réinitialisation".</p>
 *
 */
public class ReinitController extends BaseTvScreen implements ReinitScreen.ReinitListener {

    private static final Logger logger = LoggerFactory.getLogger(ReinitController.class);

    private final AccountRepository accountRepository;

    public ReinitController(ActivityHost host, Bundle arguments) {
        super(host, arguments);

        // Shared repository instance; the application must be a ConfigProvider.
        accountRepository = AccountRepository.getInstance((ConfigProvider) app);
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String topScreenPath, Bundle parentBundle) {
        return createReinitScreen(inflater, container, topScreenPath, parentBundle);
    }

    /**
     * The screen is built only when absent, with this controller as its listener. The account
     * query runs on every inflation, so the checkbox reflects the accounts at that moment.
     */
    public ReinitScreen createReinitScreen(LayoutInflater inflater, ViewGroup container, String topScreenPath, Bundle parentBundle) {

        // TCA
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_SETTINGS_REINIT)
                        .build());

        super.inflateScreen(inflater, container, topScreenPath, parentBundle);
        if (screen == null) {
            screen = new ReinitScreen(activity, inflater, container);
            ((ReinitScreen) screen).setListener(this);
        }

        // With the toolbar hidden, the title goes into the screen's page header. Otherwise the
        // toolbar is shown and titled, and the screen header is left unset.
        if (toolbarHidden){
            // Title directement dans l'écran si toolbar cachée
            ((ReinitScreen) screen).showPage(R.string.tv_settings_reinit_title);
        } else {
            // La toolbar existe, on la met à jour
            getToolbarController().show();
            getToolbarController().setTitle(R.string.tv_settings_reinit_title);
        }

        observeAccounts();


        return (ReinitScreen) screen;
    }

    @Override
    public void onTitleChanged(String newTitle) {
        super.onTitleChanged(newTitle);
        // Releasing and nulling the screen turns a late getActiveAccounts answer into a no-op and
        // forces a new ReinitScreen on the next inflation.
        if (screen != null){
            ((ReinitScreen) screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] {
                "/settings/reinit"
        };
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String topScreenPaths, Bundle parentBundle) {
        // Outer panel regardless of the arguments.
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    /*
     * Comptes
     */

    private void observeAccounts() {
        // Keep-credentials is checked when at least one of the three accounts exists. For example,
        // fixe present with mobile and ott null gives true, and all three null gives false.
        accountRepository.getActiveAccounts(new ThreeValueCallback<Subscription, Subscription, Subscription, AccountService2.AccountException>() {

            @Override
            public void onSuccess(Subscription fixe, Subscription mobile, Subscription ott) {
                if (screen != null) {
                    if (fixe == null && mobile == null && ott == null) {
                        ((ReinitScreen) screen).setKeepCredentialsChecked(false);
                    } else {
                        ((ReinitScreen) screen).setKeepCredentialsChecked(true);
                    }
                }
            }

            @Override
            public void onError(AccountService2.AccountException e) {
                // A lookup error is treated like having no account, so the box is unchecked.
                if (screen != null) {
                    ((ReinitScreen) screen).setKeepCredentialsChecked(false);
                }
            }
        });
    }

    /**
     * Reports the choice with the flag in the message, for example keepCredentials=true, before
     * the work starts.
     */
    @Override
    public void onReinitRequested(final boolean keepCredentials) {

        // TCA
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder()
                        .setType(Report.ReportType.USER_ACTION)
                        .setKey(Report.ReportKey.USER_ACTION_REINIT)
                        .setMessage("keepCredentials=" + keepCredentials)
                        .build());

        // Réinit dans un thread séparé
        new Thread(new Runnable() {
            // Runs off the calling thread. The activity must be a MainView or the cast throws, and
            // setFullscreen receives the keepCredentials flag unchanged.
            @Override
            public void run() {
                // Réinit
                ((MainView) activity).setFullscreen(keepCredentials);
            }
        }).start();
    }
}
