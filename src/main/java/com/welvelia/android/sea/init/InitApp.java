package com.welvelia.android.sea.init;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.sea.common.InitCallback;
import com.welvelia.android.sea.config.model.ConfigData;

/**
 * Client appel serveur InitApp pour récupérer la configuration de l'application.
 */
public interface InitApp extends InitCallback {

    /**
     * Envoi de la requête d'initialisation au serveur.
     *
     * @param client client HTTP à utiliser, ou {@code null} pour en créer un
     * @return {@code true} si l'initialisation s'est bien déroulée
     */
    boolean requestInit(final HttpClient client, final boolean forceClientCredentials);

    /**
     * Obtient les données de configuration.
     *
     * @return la configuration
     */
    ConfigData getConfig();
}
