package com.welvelia.android.tv.epg.cache.util;

import android.content.Context;

import com.welvelia.android.tv.epg.cache.state.EpgUpdateState;
import com.welvelia.android.tv.model.common.network.ObjectSerializer;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.util.device.Prefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Classe utilitaire regroupant les opérations sur les préférences utilisateurs
 *
 */
public class EpgPreferences {

    private static final Logger log = LoggerFactory.getLogger(EpgPreferences.class);


    /**
     * Retourne le nombre de jours futurs à charger pour le guide TV.
     */
    public static int getEpgPrefetchDays(final Context context) {
        // Falls back to 8 days when the preference was never set.
        return Prefs.getInt(context, "com.welvelia.android.tv.libtv.EPG_PREFETCH_DAYS", 8);
    }

    /**
     * Enregistre les préférences ESG XML utilisateur de dernière activité.
     */
    public static void saveLastSettings(final Context context, final AppSettings settings) {
        // Settings and their update date are written together. A serialization failure records an
        // error date instead.
        try {
            Prefs.putSecureString(context, "com.welvelia.android.tv.libtv.LAST_APPLICATION_SETTINGS", ObjectSerializer.serialize(settings));
            Prefs.putSecureLong(context, "com.welvelia.android.tv.libtv.LAST_APPLICATION_SETTINGS_UPDATE_DATE", DateUtils.now());
        } catch (IOException e) {
            Prefs.putSecureLong(context, "com.welvelia.android.tv.libtv.LAST_APPLICATION_SETTINGS_ERROR_DATE", DateUtils.now());
        }
    }

    public static void saveSettingsErrorDate(final Context context) {
        Prefs.putSecureLong(context, "com.welvelia.android.tv.libtv.LAST_APPLICATION_SETTINGS_ERROR_DATE", DateUtils.now());
    }

    /**
     * True only when a success date exists, neither date lies in the future, and no failure came
     * after the last success. Equal dates count as no later failure.
     */
    public static boolean isSettingsRetryDue(final Context context) {
        long lastSuccess = Prefs.getSecureLong(context, "com.welvelia.android.tv.libtv.LAST_APPLICATION_SETTINGS_UPDATE_DATE", 0L);
        long lastFailure = Prefs.getSecureLong(context, "com.welvelia.android.tv.libtv.LAST_APPLICATION_SETTINGS_ERROR_DATE", 0L);
        return lastSuccess != 0 && !DateUtils.isInFuture(lastFailure) && !DateUtils.isInFuture(lastSuccess) && lastFailure <= lastSuccess;
    }

    /**
     * Recharge les préférences sauvegardées lors de la dernière activité.
     * @param context le contexte Android
     */
    public static AppSettings loadLastSettings(final Context context) {
        // The default profile is returned when nothing is stored or the stored text cannot be
        // read.
        AppSettings settings = AppSettings.defaultProfile;
        String value = Prefs.getSecureString(context, "com.welvelia.android.tv.libtv.LAST_APPLICATION_SETTINGS");
        if (value != null) {
            try {
                settings = (AppSettings) ObjectSerializer.deserialize(value);
            } catch (IOException e) {
                // Valeur par défaut conservée
            } catch (IllegalArgumentException e) {
                // Undecodable or incompatible content is deleted, so the next load starts from the
                // default. An IOException leaves the stored value in place.
                clearLastSettings(context);
            } catch (ClassNotFoundException e) {
                clearLastSettings(context);
            } catch (ClassCastException e) {
                clearLastSettings(context);
            }
        }
        return settings;
    }

    /**
     * Supprimer de l'enregistrement les paramètres utilisateurs sauvegardés
     * @param context le contexte Android
     */
    public static void clearLastSettings(final Context context) {
        Prefs.removeSecurePrefs(context, "com.welvelia.android.tv.libtv.LAST_APPLICATION_SETTINGS");
    }

    /**
     * Enregistre les préférences de mise à jour utilisateurs
     * @param context le contexte Android
     */
    public static void saveUpdateState(final Context context, final EpgUpdateState lastState) {
        try {
            // Written with the plain preference calls, unlike the settings, which use the secure
            // ones.
            Prefs.putString(context, "com.welvelia.android.tv.libtv.LAST_EPG_UPDATE_STATE", ObjectSerializer.serialize(lastState));
        } catch (IOException e) {
            // Etat non sauvegardé
        }
    }

    /**
     * Recharge les préférences de mise à jour sauvegardées
     * @param context le contexte Android
     */
    public static EpgUpdateState loadUpdateState(final Context context) {
        // Falls back to the shared EMPTY instance and uses the same recovery rules as
        // loadLastSettings.
        EpgUpdateState state = EpgUpdateState.EMPTY;
        String value = Prefs.getString(context, "com.welvelia.android.tv.libtv.LAST_EPG_UPDATE_STATE");
        if (value != null) {
            try {
                state = (EpgUpdateState) ObjectSerializer.deserialize(value);
            } catch (IOException e) {
                // Valeur par défaut conservée
            } catch (IllegalArgumentException e) {
                clearUpdateState(context);
            } catch (ClassNotFoundException e) {
                clearUpdateState(context);
            } catch (ClassCastException e) {
                clearUpdateState(context);
            }
        }
        return state;
    }

    /**
     * Supprimer de l'enregistrement les préférences de mise à jour sauvegardées
     * @param context le contexte Android
     */
    public static void clearUpdateState(final Context context) {
        Prefs.removePrefs(context, new String[]{"com.welvelia.android.tv.libtv.LAST_EPG_UPDATE_STATE"});
    }


}
