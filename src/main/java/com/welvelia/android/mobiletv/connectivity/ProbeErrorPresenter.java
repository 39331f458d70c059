/*
 * Maps each network error code reported during the connectivity check to an alert or to a
 * NetworkModuleCheck event posted through the session. Most codes show an alert whose only
 * supplied button label is quit. A few offer a choice, and their listener callbacks post the next
 * event: switch to 3G, open Wi-Fi settings, or dontCareAndExit. For several codes the mount flag
 * captured in onModuleStarted decides between showing the alert and posting dontCareAndExit
 * silently. Codes without a case also post dontCareAndExit.
 */
package com.welvelia.android.mobiletv.connectivity;

import com.welvelia.android.modules.Module;
import com.welvelia.android.appmanager.init.NetworkModuleCheck;
import com.welvelia.android.events.listener.NetworkErrorListener;
import com.welvelia.android.device.feature.SystemFeaturesCompat;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.appmanager.ModuleFlags;
import com.welvelia.android.theme.alerts.AlertDisplay;
import com.welvelia.android.theme.common.view.lifecycle.EmptyLifecycleListener;
import com.welvelia.android.util.network.NetworkUtils;

/**
 *
 * Affiche une alerte, ou poste l'evenement suivant,
 * pour chaque erreur reseau.
 *
 */

public class ProbeErrorPresenter extends NetworkErrorListener {

    private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ProbeErrorPresenter.class);
    protected final AlertDisplay dialogHost;
    protected final ModuleFlags session;
    /**
     * Copy of the application's isMounted() value taken at module start; false until then, which
     * routes the flag-dependent codes to dontCareAndExit.
     */
    private boolean dataEnabled;

    public ProbeErrorPresenter(AlertDisplay dialogHost, ModuleFlags session) {
        this.dialogHost = dialogHost;
        this.session = session;
    }

    @Override
    public void onModuleStarted(Module module) {
        super.onModuleStarted(module);
        // Read only here, so a later change in mount state is not reflected until the next start.
        dataEnabled = module.getApplication().isMounted();
    }

    @Override
    public void onNetworkError(NetworkErrorCode eventType, Object... params) {

        // A null code would throw NullPointerException here, because a switch on an enum
        // dereferences it.
        switch (eventType) {
            case WIFI_CHECK_PROBES_KO:
                // Only devices that report telephony get the offer to switch to 3G; the others get
                // a quit-only no-network alert instead.
                if (SystemFeaturesCompat.hasTelephonyCompat(session.getContext())) {
                    EmptyLifecycleListener callbacks = new EmptyLifecycleListener() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // onStart posts userApprovedToSwitchTo3g and onStop posts
                            // userRequiredToOpenWifiSettings, so both outcomes of the alert move
                            // the check forward.
                            ProbeErrorPresenter.this.session.postModuleEvent(NetworkModuleCheck.userApprovedToSwitchTo3g, new Object[0]);
                        }

                        @Override
                        public void onStop() {
                            super.onStop();
                            ProbeErrorPresenter.this.session.postModuleEvent(NetworkModuleCheck.userRequiredToOpenWifiSettings, new Object[0]);
                        }
                    };

                    dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                            session.getContext().getString(R.string.event_checkprobes_wifi),
                            R.string.event_checkprobes_btn_3g, R.string.init_btn_continue, callbacks, true);
                } else {
                    dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                            session.getContext().getString(R.string.event_no_network),
                            0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                }
                break;

            case MOBILE_CHECK_PROBES_KO:
                if (dataEnabled) {
                    // The session is made visible only when mounted, but the alert below is shown
                    // in both cases.
                    session.setVisible(true);
                }
                EmptyLifecycleListener callbacks = new EmptyLifecycleListener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Only onStart posts an event, dontCareAndExit; onStop adds nothing beyond
                        // the base class.
                        ProbeErrorPresenter.this.session.postModuleEvent(NetworkModuleCheck.dontCareAndExit, new Object[0]);
                    }

                    @Override
                    public void onStop() {
                        super.onStop();
                    }
                };

                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_checkprobes_mobile),
                        R.string.init_btn_continue, R.string.init_btn_quit, callbacks, true);
                break;

            case PLANE_MODE:
                // When mounted the user sees a quit-only alert; otherwise dontCareAndExit lets the
                // check proceed without any user interaction.
                if (dataEnabled) {
                    dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                            session.getContext().getString(R.string.event_plane_mode),
                            0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                } else {
                    session.postModuleEvent(NetworkModuleCheck.dontCareAndExit, new Object[0]);
                }
                break;

            case TELEPHONY_NOT_SUPPORTED:
                // This code and the four below always show a quit-only alert, whatever the mount
                // flag.
                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_no_telephony),
                        0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                break;

            case CHECK_PROBES_KO:
                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_checkprobes_other),
                        0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                break;

            case SRR_SIM:
                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_srr_network),
                        0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                break;

            case NOT_SFR_SIM:
                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_no_sfr_network),
                        0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                break;

            case IS_NOT_UNDER_GSM_COVERAGE:
                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_no_gsm_coverage),
                        0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                break;

            case NEED_TO_SWITCH_TO_3G:
                // Named callbacks2 because a local declared in one case stays in scope for the
                // whole switch block, so reusing the name callbacks would not compile.
                EmptyLifecycleListener callbacks2 = new EmptyLifecycleListener() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Accepting posts userApprovedToSwitchTo3g; the quit path posts nothing
                        // from this listener.
                        ProbeErrorPresenter.this.session.postModuleEvent(
                                NetworkModuleCheck.userApprovedToSwitchTo3g, new Object[0]);
                    }

                    @Override
                    public void onStop() {
                        super.onStop();
                    }
                };

                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_wifi_conn_activate),
                        R.string.init_btn_accept, R.string.init_btn_quit, callbacks2, true);
                break;

            case CAN_T_SWITCH_TO_3G:
                // Quit-only, independent of the mount flag, as are the two Wi-Fi disconnect cases
                // below.
                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_cannot_switch),
                        0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                break;

            case NO_NETWORK_PLANE_MODE:
                // This case and the two that follow share one pattern: a quit-only alert when
                // mounted, otherwise dontCareAndExit.
                if (dataEnabled) {
                    dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                            session.getContext().getString(R.string.event_no_net_plane_mode),
                            0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                } else {
                    session.postModuleEvent(NetworkModuleCheck.dontCareAndExit, new Object[0]);
                }
                break;

            case NO_NETWORK:
                if (dataEnabled) {
                    dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                            session.getContext().getString(R.string.event_no_network),
                            0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                } else {
                    session.postModuleEvent(NetworkModuleCheck.dontCareAndExit, new Object[0]);
                }
                break;

            case IS_ON_ROAMING_AND_DATA_DISABLED:
                if (dataEnabled) {
                    dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                            session.getContext().getString(R.string.event_roaming),
                            0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                } else {
                    session.postModuleEvent(NetworkModuleCheck.dontCareAndExit, new Object[0]);
                }
                break;

            case AGS_FETCH_ERROR:
                if (dataEnabled) {
                    // -1 stands for "no usable code" and covers an empty params array, a missing
                    // first entry and an unparsable string.
                    int errorCode = -1;
                    if (params != null && params.length > 0) {
                        String errorCodeStr = (String) params[0];
                        try {
                            // Integer.parseInt also throws NumberFormatException for null, so a
                            // null first parameter leaves errorCode at -1.
                            errorCode = Integer.parseInt(errorCodeStr);
                        } catch (NumberFormatException e) {
                        }
                    }

                    // no code, or codes 100 to 104: the user may continue
                    if (errorCode == -1 || errorCode == 101 || errorCode == 102 || errorCode == 103 || errorCode == 104 || errorCode == 100) {
                        EmptyLifecycleListener alertEventCallback = new EmptyLifecycleListener() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                ProbeErrorPresenter.this.session.postModuleEvent(NetworkModuleCheck.dontCareAndExit, new Object[0]);
                            }

                            @Override
                            public void onStop() {
                                super.onStop();
                            }

                        };

                        // The same continue message is used for every code in the accepted set:
                        // params {"102"} gives 102 and this alert, {"abc"} gives -1 and this
                        // alert, and {"200"} falls to the generic quit-only alert below.
                        String errorMsg = session.getContext().getString(R.string.event_ags_token_get_error_100);
                        dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                                errorMsg,
                                R.string.init_btn_continue, R.string.init_btn_quit, alertEventCallback, true);
                    } else {
                        dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                                session.getContext().getString(R.string.event_ags_token_get_error),
                                0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                    }

                } else {
                    // When not mounted the code is not parsed at all and the check simply
                    // proceeds.
                    session.postModuleEvent(NetworkModuleCheck.dontCareAndExit, new Object[0]);
                }
                break;

            case ERROR_DISCONNECTING_WIFI:
                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_cannot_disconnect),
                        0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                break;

            case SWITCH_ERROR_DISCONNECTING_WIFI:
                dialogHost.showAlertWithText(session.getContext().getString(R.string.app_name),
                        session.getContext().getString(R.string.event_switch_cannot_disconnect),
                        0, R.string.application_manager_btn_quit, new EmptyLifecycleListener(), true);
                break;

            case INSUFFICIENT_BEARER:
                if (dataEnabled) {
                    // When mounted and the session is locked, the session is enabled and Wi-Fi is
                    // reconnected if it is not already connected; dontCareAndExit is posted below
                    // in every case.
                    if (session.isLocked()) {
                        session.setEnabled(true);
                        if (!NetworkUtils.isWifiConnected(session.getContext())) {
                            NetworkUtils.reconnectWifi(session.getContext());
                        }
                    }
                }
                session.postModuleEvent(NetworkModuleCheck.dontCareAndExit, new Object[0]);
                break;

            default:
                // Any code without its own case proceeds silently with dontCareAndExit.
                session.postModuleEvent(NetworkModuleCheck.dontCareAndExit, new Object[0]);
        }
    }
}
