package com.welvelia.android.alerting.push;

public interface PushListener {

    /**
     * PushRegistrar reports GOOGLE_PLAY_SERVICES, with the availability code as cause, and
     * SEA_UPDATE when the registration was not sent.
     */
    enum ErrorSource {
        APP,
        GOOGLE_PLAY_SERVICES,
        REGISTRATION,
        SEA_UPDATE
    }

    /**
     * Notifie le listener que la procedure d'enregistrement est terminée.
     *
     * @param pushId : id du device relié à la plateforme.
     */
    void onRegistered(String pushId);

    /**
     * Notifie le listener que la procedure d'enregistrement du device a échoué
     *
     * @param source : source de l'erreur.
     * @param cause : détail sur la cause.
     */
    void onError(ErrorSource source, String cause);
}
