/*
 * Reacts to configuration and version outcomes by showing alerts through the AlertDisplay host.
 * Each alert carries an EmptyLifecycleListener that posts the matching
 * CompatibilityAndVersionModule dialog event to the ApplicationManager. The optional-update,
 * mandatory-update, grey-listed, black-listed and clock alerts use the given message when it is
 * non-null. Otherwise they use a string resource formatted with host.getMessage(). onFlagChanged
 * shows or dismisses a default alert from the connectivity and lockout flags and the silent
 * setting. The dialog's own onStart and onStop are forwarded to the host's shown and hidden hooks.
 */
package com.welvelia.android.theme.appmanager.dialog;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.Module;
import com.welvelia.android.appmanager.init.CompatibilityAndVersionModule;
import com.welvelia.android.events.listener.ConnectivityListener;
import com.welvelia.android.sea.config.model.ConfigData;
import com.welvelia.android.sea.config.model.MessageHolder;
import com.welvelia.android.sea.config.model.ParamMap;
import com.welvelia.android.theme.alerts.AlertDisplay;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.lifecycle.EmptyLifecycleListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Gestion de l'écouteur des messages de configuration.
 *
 */
@Deprecated
public class UpdateDialogHandler extends ConnectivityListener {

    /* ----------------------------------------------------------------------
     * Journalisation
     * ---------------------------------------------------------------------- */

    /**
     * Journal applicatif.
     */
    private static final Logger log = LoggerFactory.getLogger(UpdateDialogHandler.class);

    /* ----------------------------------------------------------------------
     * Membres
     * ---------------------------------------------------------------------- */

    /**
     * Hôte de visualisation.
     */
    protected final AlertDisplay host;

    /**
     * traqueur d'application.
     */
    protected final ApplicationManager tracker;

    /**
     * Vrai si l'alerte par défaut ne doit pas être affichée.
     */
    protected final boolean silent;

    /* ----------------------------------------------------------------------
     * Constructeurs
     * ---------------------------------------------------------------------- */

    /**
     * Constructeur.
     * @param host hôte de visualisation.
     * @param tracker traqueur d'applications.
     * @param silent vrai si l'alerte par défaut ne doit pas être affichée.
     */
    public UpdateDialogHandler(AlertDisplay host, ApplicationManager tracker, boolean silent) {
        this.host = host;
        this.tracker = tracker;
        // Among the methods shown, silent is read only by onFlagChanged.
        this.silent = silent;
    }

    @Override
    public void onModuleStarted(Module current) {
    }

    /* ----------------------------------------------------------------------
     * Interface ConnectivityListener
     * ---------------------------------------------------------------------- */

    @Override
    public void onNotice(boolean updaterFound, String message) {
        // onStart posts the optional-upgrade positive event and onStop the negative one;
        // updaterFound is not read.
        EmptyLifecycleListener listener = new EmptyLifecycleListener() {
            @Override
            public void onStart() {
                tracker.postModuleEvent(CompatibilityAndVersionModule.DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE);
            }

            @Override
            public void onStop() {
                tracker.postModuleEvent(CompatibilityAndVersionModule.DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE);
            }
        };

        // A null message falls back to the optional-update text, with host.getMessage() as its
        // format argument. The buttons are install and cancel, and the last argument is false here
        // but true for the blacklist and clock alerts.
        host.showAlertWithText(tracker.getContext().getString(R.string.application_manager_event_init_update_title),
                message != null ? message : tracker.getContext().getString(R.string.application_manager_update_message_optional, host.getMessage()),
                R.string.application_manager_btn_install,
                R.string.theme_btn_cancel,
                listener, false);
    }

    @Override
    public void onWarning(boolean upgradable, String message) {
        // Same shape as onNotice, but it posts the mandatory-upgrade events and offers quit
        // instead of cancel; upgradable is not read.
        EmptyLifecycleListener listener = new EmptyLifecycleListener() {
            @Override
            public void onStart() {
                tracker.postModuleEvent(CompatibilityAndVersionModule.DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE);
            }

            @Override
            public void onStop() {
                tracker.postModuleEvent(CompatibilityAndVersionModule.DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE);
            }
        };

        host.showAlertWithText(tracker.getContext().getString(R.string.application_manager_event_init_update_title),
                message != null ? message : tracker.getContext().getString(R.string.application_manager_update_message_mandatory, host.getMessage()),
                R.string.application_manager_btn_install,
                R.string.application_manager_btn_quit,
                listener, false);
    }

    @Override
    public void onAlert(String message) {
        EmptyLifecycleListener listener = new EmptyLifecycleListener() {
            @Override
            public void onStart() {
                tracker.postModuleEvent(CompatibilityAndVersionModule.DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE);
            }

            @Override
            public void onStop() {
                tracker.postModuleEvent(CompatibilityAndVersionModule.DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE);
            }
        };

        // The title is null, so the alert shows text only, with continue and quit buttons and the
        // grey-listed events.
        host.showAlertWithText(null,
                message != null ? message : tracker.getContext().getString(R.string.application_manager_device_unknown, host.getMessage()),
                R.string.application_manager_btn_continue,
                R.string.application_manager_btn_quit,
                listener, false);
    }

    @Override
    public void onMessage(boolean lockout, String message) {
        // Only onStop is overridden, so this alert posts only the black-listed negative event.
        EmptyLifecycleListener listener = new EmptyLifecycleListener() {
            @Override
            public void onStop() {
                tracker.postModuleEvent(CompatibilityAndVersionModule.DIALOG_TYPE_BLACK_LISTED_NEGATIVE);

            }
        };

        // 0 is passed in place of a positive-button resource, leaving quit as the only labelled
        // button; lockout is not read.
        host.showAlertWithText(tracker.getContext().getString(R.string.application_manager_in_blacklist_title),
                message != null ? message : tracker.getContext().getString(R.string.application_manager_device_in_blacklist, host.getMessage()),
                0,
                R.string.application_manager_btn_quit,
                listener, true);
    }

    @Override
    public void onStatus(MessageHolder messageHolder) {
        for (ConfigData.MessageInfo messageInfo : messageHolder.getList()) {
        }
    }

    @Override
    public void onResult(ParamMap paramMap) {
        ParamMap.ParamHashMap hashmap = paramMap.getMap();

        for (String key : hashmap.keySet()) {
            String value = hashmap.get(key);
        }
    }

    @Override
    public void onFlagChanged(boolean online, boolean lockout) {
        // Example: online=false, lockout=true and silent=false shows the default blocking alert.
        // Any other combination, such as online=true or silent=true, calls host.dismiss() instead.
        if (!online && lockout && !silent) {
            host.showAlert(R.string.application_manager_event_default_text, 0, R.string.application_manager_btn_quit, null, true);
        } else {
            host.dismiss();
        }
    }

    @Override
    public void onStart() {
        // Dialog start and stop are relayed to the host so it can track whether an alert is on
        // screen.
        host.onAlertShown();
    }

    @Override
    public void onStop() {
        host.onAlertHidden();
    }

    @Override
    public void onReset() {
        // En cas de décalage de l'horloge.
        String now = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());
        // The current time, formatted in the default locale with the day name, date and time, is
        // the first format argument of the bad-time message; host.getMessage() is the second.
        String message = tracker.getContext().getString(R.string.application_manager_event_bad_time, now, host.getMessage());

        // Only onStart is overridden, so continuing posts the bad-time continue event and the
        // other choice posts nothing.
        EmptyLifecycleListener listener = new EmptyLifecycleListener() {
            @Override
            public void onStart() {
                tracker.postModuleEvent(CompatibilityAndVersionModule.BAD_TIME_BUT_DON_T_CARE_AND_CONTINUE);
            }
        };

        host.showAlertWithText(null,
                message,
                R.string.application_manager_btn_continue,
                R.string.application_manager_btn_quit,
                listener, true);
    }
}
