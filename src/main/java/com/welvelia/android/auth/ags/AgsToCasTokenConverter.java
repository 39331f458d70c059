package com.welvelia.android.auth.ags;

import com.welvelia.android.auth.xmlrpc.CasCredentials;
import com.welvelia.android.auth.cas.CasTokenFetcher;
import com.welvelia.android.auth.credentials.AgsToCasCredentialsResult;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.StreamService;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.userdata.CasUserData;

/**
 * Conversion des identifiants AGS en données CAS (notamment, le jeton CAS).
 */
public class AgsToCasTokenConverter implements StreamService {

    /**
     * Logger.
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AgsToCasTokenConverter.class);

    // Client Ags vers Cas
    private final CasTokenFetcher casClient;

    /**
     * Constructeur principal.
     *
     * @param context             Context
     * @param requestEvtBroadcast Registre d'événements
     * @param httpClient          Client HTTP
     */
    public AgsToCasTokenConverter(AppContext context, AppEventListenerRegistry requestEvtBroadcast, HttpClient httpClient)
    {
        final AppContext.TitleInfo titleInfo = context.getTitleInfo();
        // Only the title URL is passed here, not the title key.
        this.casClient = new CasTokenFetcher(requestEvtBroadcast, httpClient, titleInfo.titleUrl);
    }

    /**
     * Récupère les données CAS associées aux identifiants AGS.
     */
    @Override
    public CasUserData getStreamUrl(String login, String password, EventListener2 eventListener2)
            throws StreamException
    {
        // The credentials are passed as a two-element array, login first, then password.
        final AgsToCasCredentialsResult casCredentials
                = casClient.fetchToken(new CasCredentials(new String[]{login, password}));

        // Fired as soon as the fetch returns, even when the result turns out invalid.
        if (eventListener2 != null) {
            eventListener2.onEvent(EventListener2.EventType.AGS, "AGS_TO_CAS");
        }

        /*
         * Si les informations obtenues sont invalides
         * (vides ou une erreur est renvoyée), une exception est levée.
         */
        casCredentials.throwIfInvalid();

        // Reached only when the error code is "" or "0" and the login, password and CAS token are
        // all non-empty. END is therefore fired only on success.
        final CasUserData.CasUserDataBuilder out = CasUserData.builder()
                .setPrimaryToken(casCredentials.getAgsLogin())
                .setSecondaryToken(casCredentials.getAgsPassword())
                .setCasToken(casCredentials.getCasToken());
        if (eventListener2 != null) {
            eventListener2.onEvent(EventListener2.EventType.AGS, "END");
        }
        return out.build();
    }
}
