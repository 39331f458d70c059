/*
 * Startup module that sets each channel's subscribed flag from the user's offer type and pushes
 * the flags through the update API. In action, the update is skipped when channels were already
 * initialised and the stored tech channel list matches the current one. Otherwise
 * updateChannelFlags runs; if it returns false, the module tracks an error, fires
 * REGISTRATION_FAILED and waits until an event arrives in onEvent, which wakes it. getResult then
 * reports OK or ERROR from the alertSet flag.
 */
package com.welvelia.android.mobiletv.appmanager.modules;

import android.content.Context;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.device.Prefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

/**
 * Module setting up the channel subscription flags
 *
 */

public class ChannelRegistrationAlert extends Module {

	private static final Logger LOG = LoggerFactory.getLogger(ChannelRegistrationAlert.class);

    public enum AlertErrorType {
        UNKNOWN_ERROR
    }

    /** Channel registration failure event */
    public static final ModuleEvent REGISTRATION_FAILED = new ModuleEvent("CHANNELS_REGISTRATION_FAILED");

    /** Channel registration failed but startup goes on */
    public static final ModuleKey REGISTRATION_FAILED_CONTINUE = new ModuleKey("CHANNELS_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE");

    private SFRTVApplication application;

    /**
     * Starts true, so getResult reports OK when action skips the update.
     */
    private boolean alertSet = true;

    /**
     * Nothing in this class assigns this field, so action always passes null to
     * isTechChannelsAlertActive.
     */
    private String techChannels = null;

    public ChannelRegistrationAlert(SFRTVApplication application, String label, ModuleObserver observer) {
        super(ModuleType.APP_MANAGER_ALERT_MODULE, 1, label, observer);
        this.application = application;
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    @Override
    public void init() {
    }

    @Override
    public void action() {
        ServiceProvider.OfferType currentOfferType = application.getServiceProvider().getOfferType();
        // When the alert check passes, nothing is updated and alertSet keeps its previous value.
        if (!isTechChannelsAlertActive(getApplication().getContext(), techChannels)) {

            alertSet = updateChannelFlags(application, currentOfferType);

            // Problème à la configuration des chaines (flags de souscription)
            if (!alertSet) {
                getApplication().getSeaNetwork().trackEvent("app_mgr", "alert_set_error", null);
                fireEvent(REGISTRATION_FAILED, AlertErrorType.UNKNOWN_ERROR);
                // This wait is paired with the wakeUp calls in onEvent.
                waitForLock(0L);
            }
        }
    }

    @Override
    public void complete() {
    }

    @Override
    public ModuleResult getResult() {
    	return alertSet ? new ModuleResult(ModuleResult.ResultStatus.OK) :
    							new ModuleResult(ModuleResult.ResultStatus.ERROR);
    }

    @Override
    public void onEvent(ModuleKey key, Object... params) {
        super.onEvent(key, params);
        // Both branches call wakeUp, so any event key resumes a waiting action.
        if (key == REGISTRATION_FAILED_CONTINUE) {
            wakeUp();
        } else {
            wakeUp();
        }
    }

    public static final boolean isTechChannelsAlertActive(Context context, String techChannels) {
    	boolean ok = false;
    	boolean initialized = false;

        // On détermine si la configuration a déjà été faite
    	initialized = StorePreferencesHelper.getInstance().isChannelInit(context);

        // On contrôle que la configuration tech a changé où non depuis le dernier démarrage de l'application
    	String previousState = Prefs.getStringOrDefault(context, "com.welvelia.android.applicationmanager.AlertModule.techChannelsList", null);
        // Two nulls count as unchanged, as do equal strings ignoring case; one null and one
        // non-null string count as changed. With null techChannels, the check passes only when no
        // previous list is stored.
        if ((techChannels == null && previousState == null) || (techChannels != null && previousState != null && techChannels.equalsIgnoreCase(previousState))) {
            ok = true;
        }

    	// Both conditions are required: channels must already be initialised and the tech list
    	// unchanged.
    	return initialized && ok;
    }

    public static final boolean updateChannelFlags(SFRTVApplication application, ServiceProvider.OfferType currentOfferType) {
        boolean configResult = false;

        try {
            List<Channel> allChannels = null;
            // The first call, with a null list, fetches the channels; they are read only when that
            // call succeeds and leaves a result.
            if (application.getUpdateApi().updateChannelsWith(application.getTrackingClient(), null) && application.getUpdateApi().getUpdateResult() != null) {
                allChannels = application.getUpdateApi().getUpdateResult().channels;
            }
            if (allChannels != null && allChannels.size() > 0) {

                // On prépare la configuration initiale des chaînes (flags de souscription)
                String channelId;
                List<Channel> channels = new LinkedList<Channel>();
                for (Channel channel : allChannels) {
                        channelId = channel.name;
                        // Each case sets subscribed true for just one channel name, compared
                        // ignoring case; for example, with BOX_ADSL a channel named
                        // mp_box_adsl_sfr gets true and every other channel gets false. A null
                        // offer type throws NullPointerException here, which the catch below turns
                        // into a false return.
                        switch (currentOfferType) {
                            // Both mobile offer types use the same channel name.
                            case MOBILE_SFR:
                            case MOBILE_SRR:
                                channel.subscribed = channelId.equalsIgnoreCase("MP_MOBILE_SFR");
                                break;
                            case BOX_2P_SFR:
                                channel.subscribed = channelId.equalsIgnoreCase("MP_BOX_2P_SFR");
                                break;
                            case BOX_2P_STARBUCK_SFR:
                                channel.subscribed = channelId.equalsIgnoreCase("MP_BOX_2PS_SFR");
                                break;
                            case BOX_ADSL:
                                channel.subscribed = channelId.equalsIgnoreCase("MP_BOX_ADSL_SFR");
                                break;
                            case BOX_FTTB_SFR:
                                channel.subscribed = channelId.equalsIgnoreCase("MP_BOX_FTTB_SFR");
                                break;
                            case BOX_FTTB_RED_FIBRE_SFR:
                                channel.subscribed = channelId.equalsIgnoreCase("MP_BOX_FTTB_RED");
                                break;
                            case BOX_FTTB_NUMERICABLE:
                                channel.subscribed = channelId.equalsIgnoreCase("MP_BOX_FTTB_NUMERICABLE");
                                break;
                            case DEFAULT:
                            default:
                                channel.subscribed = channelId.equalsIgnoreCase("MP_DEFAULT");
                        }
                        // The channel objects from the fetched result are changed in place and
                        // then sent back.
                        channels.add(channel);
                }

                ReportEvent.Builder builder = ReportEvent.builder()
                        .setType(ReportEvent.ServiceCall.WS_SEA_UPDATE_APP);
                // The second call pushes the updated flags; its boolean decides only which report
                // is sent and whether initialisation is marked.
                boolean result = application.getUpdateApi().updateChannelsWith(application.getTrackingClient(), channels);
                application.getUpdateApi().getUpdateResult();
                if (result) {
                    // Rapport de configuration réussie
                    application.getServiceProvider().getEventDispatcher().trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
                    // Statut d'initialisation de la configuration du terminal
                    StorePreferencesHelper.getInstance().markChannelInit(application);
                } else {
                    // Rapport de configuration en erreur
                    application.getServiceProvider().getEventDispatcher().trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).build());
                }
                // Set whether or not the push succeeded; only an exception leaves the result
                // false.
                configResult = true;
            } else {
                // Liste vide : la configuration est tout de même marquée comme faite
                StorePreferencesHelper.getInstance().markChannelInit(application);
                // A null or empty channel list also counts as success and marks initialisation.
                configResult = true;
            }
        } catch(Exception e) {
            LOG.error("Channel flags update failed", e);
        }
        return configResult;
    }
}
