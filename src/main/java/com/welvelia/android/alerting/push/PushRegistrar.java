package com.welvelia.android.alerting.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welvelia.android.alerting.R;
import com.welvelia.android.alerting.RegistrationPrefs;
import com.welvelia.android.alerting.intent.AlertServiceLocator;
import com.welvelia.android.sea.common.StaticStoreFactory;

/**
 * Registra d'une application aux push notifications.
 */
public class PushRegistrar {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(PushRegistrar.class);

    /**
     * Created once per pending registration. Register calls made before the result arrives reuse
     * it, so only the listener from the first of them is notified.
     */
    private BroadcastReceiver receiver;

    /**
     * Lance l'enregistrement (GMS push notifications) de l'application, identifié par son senderid.
     *
     * @param ctx : contexte source.
     * @param senderId : sender id depuis lequel les push notifications sont prévues
     * @param listener : ecouteur recevant la notification d'enregistrement (valide ou aborté).
     * @return true si le demarrage de la procedure peut s'effectuer, false sinon.
     */
    public boolean register(Context ctx, String senderId, final PushListener listener) {

        boolean sent = false;
        // An empty sender id keeps the one already stored.
        if (!TextUtils.isEmpty(senderId)) {
            RegistrationPrefs.setRegSenderId(ctx, senderId);
        }

        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
        // Any status other than SUCCESS is reported with its numeric code as the cause, and
        // register returns false.
        switch (available) {

            case ConnectionResult.SUCCESS: {

                if (receiver == null) {
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                            receiver = null;

                            // The outcome is read from the stored preferences, not from the
                            // broadcast intent.
                            if (RegistrationPrefs.isRegSent(context)) {
                                String gcmId = StaticStoreFactory.getInstance().getStorePreferencesHelper().getGcmToken(context);
                                // The result is ignored here; subclasses use this as a hook.
                                isRegistrationAllowed(context,gcmId);
                                if (listener != null) {
                                    listener.onRegistered(gcmId);
                                }
                            } else {
                                onRegistrationReset(context);
                                if (listener!=null) {
                                    listener.onError(PushListener.ErrorSource.SEA_UPDATE, "");
                                }
                            }
                        }
                    };

                    // A local broadcast receiver hears only senders inside this process.
                    LocalBroadcastManager.getInstance(ctx)
                            .registerReceiver(receiver, new IntentFilter("alert.registration.complete"));
                }

                Intent intent = AlertServiceLocator.findServiceIntent(ctx, R.string.alerting_alert_label);
                if (intent != null) {
                    // True means only that the service was started. The registration result
                    // arrives later through the receiver.
                    ctx.startService(intent);
                    sent = true;
                }
                break;
            }
            default: {

                if (listener != null) {
                    listener.onError(PushListener.ErrorSource.GOOGLE_PLAY_SERVICES, String.valueOf(available));
                }
            }
        }

        return sent;
    }

    /**
     * point d'extension : indique si la dernière (ou nouvelle) valeur de gcm id peut être prise en comptes
     * par l'application ou non. Cette information n'est pas utilisée dans ce contexte.
     *
     * @param ctx : contexte
     * @param gcmId : fresh identifier
     * @return true si utilisable, false sinon.
     */
    protected boolean isRegistrationAllowed(Context ctx, String gcmId) {
        // By default every id is accepted.
        return true;
    }

    /**
     * Point d'extension notifié lorsque l'enregistrement n'a pas été envoyé.
     *
     * @param ctx : contexte de l'application
     */
    protected void onRegistrationReset(Context ctx) {

    }

}
