/*
 * Turns startup module events into either an alert or an immediate follow-up event posted back
 * through the application manager. A CAS login error shows a quit-only alert. An AGS fetch error
 * shows a continue/quit alert only when the application reported itself mounted at module start;
 * otherwise it posts the continue event directly. Three other error events are answered at once
 * with their retry or continue event. The mount flag is read in onModuleStarted, so the
 * fetch-error branch depends on that call having happened first.
 */
package com.welvelia.android.mobiletv.connectivity;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.appmanager.init.AgsFetchModule;
import com.welvelia.android.events.listener.EventListener2;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.appmanager.modules.ChannelRegistrationAlert;
import com.welvelia.android.theme.alerts.AlertDisplay;
import com.welvelia.android.theme.common.view.lifecycle.EmptyLifecycleListener;
import com.welvelia.android.tv.root.helpers.ErrorHandler2;
import com.welvelia.android.tv.root.startup.tasks.CasLoginTask;
import com.welvelia.android.tv.root.startup.tasks.WifiModuleTask;

public class EsgEventHandler extends EventListener2 {

    private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(EsgEventHandler.class);
    protected final AlertDisplay dialogHost;
    protected final ApplicationManager session;
    /**
     * Holds the isMounted() result taken at module start; it is false until onModuleStarted runs,
     * so fetch errors arriving earlier skip the alert.
     */
    private boolean dataEnabled;


    public EsgEventHandler(AlertDisplay dialogHost, ApplicationManager session) {
        this.dialogHost = dialogHost;
        this.session = session;
    }

    @Override
    public void onModuleStarted(Module module) {
        super.onModuleStarted(module);
        // Read once per start, so later mount changes are not seen until the module starts again.
        dataEnabled = module.getApplication().isMounted();
    }

    @Override
    public void onModuleError(Module module) {
    }

    @Override
    public void onModuleEvent(Module module, ModuleEvent eventType, Object... params) {
        if (eventType.equals(CasLoginTask.casError)) {
            // Passes 0 where other alerts pass a continue label, so only the quit label is
            // supplied; the no-op listener posts nothing, and the network label is formatted into
            // the message.
            dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                    session.getContext().getString(R.string.event_no_esg_available, ErrorHandler2.networkLabel(session.getContext())),
                    0, R.string.init_btn_quit, new EmptyLifecycleListener(), true);

        } else if(eventType.equals(AgsFetchModule.fetchError)) {
            if (dataEnabled) {
                EmptyLifecycleListener callbacks = new EmptyLifecycleListener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // When the alert's listener receives onStart, the fetch flow resumes by
                        // posting fetchErrorContinue.
                        EsgEventHandler.this.session.postModuleEvent(AgsFetchModule.fetchErrorContinue, new Object[0]);
                    }
                };

                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_ags_fetch_error),
                        R.string.init_btn_continue, R.string.init_btn_quit, callbacks, true);
            } else {
                // Without the mount flag no alert is shown and the fetch flow resumes immediately.
                session.postModuleEvent(AgsFetchModule.fetchErrorContinue, new Object[0]);
            }
        } else if(eventType.equals(WifiModuleTask.agsToCasError)) {
            // Retries are posted without asking the user, as are the two branches below.
            session.postModuleEvent(WifiModuleTask.agsToCasErrorRetry, new Object[0]);

        }  else if(eventType.equals(WifiModuleTask.getUpsError)) {
            session.postModuleEvent(WifiModuleTask.getUpsErrorRetry, new Object[0]);

        }  else if(eventType.equals(ChannelRegistrationAlert.REGISTRATION_FAILED)) {
            session.postModuleEvent(ChannelRegistrationAlert.REGISTRATION_FAILED_CONTINUE, new Object[0]);

        }
    }

}
