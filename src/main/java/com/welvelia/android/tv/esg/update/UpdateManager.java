package com.welvelia.android.tv.esg.update;

import android.app.Application;

import com.welvelia.android.tv.core.ManagerHub;
import com.welvelia.android.tv.esg.update.dao.LastUpdateDao;
import com.welvelia.android.tv.esg.update.model.UpdateInfo;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Decides whether the ESG reference data must be refreshed, and records each run as the single ESG
 * row kept by LastUpdateDao.
 */
public class UpdateManager {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(UpdateManager.class);

    /**
     * Format par defaut d'une date
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.FRANCE);

    /**
     * Référence vers le ManagerHub
     */
    private final ManagerHub tvComponent;

    /**
     * Réference vers la plateforme
     */
    private final AppContext platform;

    /**
     * Instance de l'application en cours
     */
    private final Application application;

    private LastUpdateDao lastUpdateDao;

    /**
     * Constructeur
     *
     * @param manager manager de gestion de l'essentiel
     * @param platform plateform
     */
    public UpdateManager(ManagerHub manager, AppContext platform) {
        this.tvComponent = manager;
        this.platform = platform;
        this.application = platform.getApplication();
        this.lastUpdateDao = new LastUpdateDao(tvComponent.getAccessManager());
    }

    // Mise à jour synchrone de la version du référentiel
    public synchronized boolean syncUpdate(boolean force, long forcedVersion) throws ServiceException {
        // Returns true only when syncVersion ran. It is synchronized, so two runs cannot read and
        // save the ESG row at the same time. The network check comes first, so a refused
        // connection saves nothing.
        if (!NetworkUtils.isDataAllowed(application, false, true, true, true, true, true)) {
            // Pas de connectivité
            throw new ServiceException(ServiceException.noNetwork, "syncDoSetupUpdate()");
        }

        // Built before the sync so its start time is the moment the run begins. It is saved on
        // both update paths, but never when the status is UP_TO_DATE.
        UpdateInfo info = new UpdateInfo(UpdateInfo.UpdateType.ESG);
        UpdateInfo lastUpdate = getLastUpdate(UpdateInfo.UpdateType.ESG);

        // With force, checkUpdateStatus is skipped and the server version is not queried.
        UpdateInfo.UpdateStatus status = force ? UpdateInfo.UpdateStatus.OUT_OF_DATE : checkUpdateStatus();

        boolean esgUpdated;
        if (status == UpdateInfo.UpdateStatus.UP_TO_DATE) {
            esgUpdated = false;
            // Pas de mise à jour nécessaire
        } else {
            // Update nécessaire

            int currentAppVersion = 0;

            // When forced, currentAppVersion stays 0 and syncVersion is called with 0.
            if (!force) {
                // la version n'est importante que si la mise à jour n'est pas forcée
                if (lastUpdate != null) {
                    currentAppVersion = lastUpdate.getVersion();
                }
            }

            // If this branch is taken, lastUpdate is not null: a positive forcedVersion can only
            // equal currentAppVersion when that value came from a stored row. Example: with stored
            // version 42 and forcedVersion 42, the sync is skipped.
            if (!force && (forcedVersion > 0 && forcedVersion == currentAppVersion)) {
                // Inutile d'aller plus loin, la version demandée est déjà là
                info.setEndTime(DateUtils.now());
                info.setVersion(lastUpdate.getVersion());
                saveUpdate(info);
                // The cache is refreshed even though no version was fetched; the method still
                // returns false.
                tvComponent.getCacheManager().extendExpiry();
                esgUpdated = false;
            } else {
                // Lancement de la mise à jour synchrone
                int newVersion = tvComponent.getCacheManager().syncBundle(currentAppVersion);
                info.setEndTime(DateUtils.now());
                info.setVersion(newVersion);
                saveUpdate(info);
                esgUpdated = true;
            }
        }
        return esgUpdated;
    }

    /**
     * Retourne le statut de la mise à jour du référentiel
     *
     * @return Statut de l'ESG
     */
    public UpdateInfo.UpdateStatus checkUpdateStatus() {
        // Order matters: a missing row or a zero start time gives INVALID before the server
        // version is asked for.
        UpdateInfo lastInfo = getLastUpdate(UpdateInfo.UpdateType.ESG);

        // Dernière version connue
        int dataVersion = (lastInfo == null) ? 0 : lastInfo.getVersion();
        // Dernière date de mise à jour connue
        long dataTimestamp = (lastInfo == null) ? 0 : lastInfo.getStartTime();

        // A start time before 5 am today, or one later than now, makes the data OUT_OF_DATE even
        // when the version is current.
        if (dataTimestamp == 0) {
            // La date est invalide, on a jamais récupéré l'ESG
            return UpdateInfo.UpdateStatus.INVALID;
        } else if (!isVersionCurrent(dataVersion)) {
            // Version connue trop vieille
            return UpdateInfo.UpdateStatus.OUT_OF_DATE;
        } else if (dataTimestamp < DateUtils.fiveAmToday() || DateUtils.isInFuture(dataTimestamp)) {
            // Date installation trop vieille
            return UpdateInfo.UpdateStatus.OUT_OF_DATE;
        } else {
            // Les données sont à jour
            return UpdateInfo.UpdateStatus.UP_TO_DATE;
        }
    }

    private boolean isVersionCurrent(int dataVersion) {
        long serverVersion = tvComponent.getCacheManager().getDefaultChannelPage().getVersion();
        // The stored version may lag the server by up to ten. Example: with server version 50,
        // stored versions 40 and above are current and 39 is not. The subtraction is done in long.
        return dataVersion >= serverVersion - 10L;
    }

    /**
     * Récupère la dernière mise à jour
     *
     * @param type type de la mise à jour
     * @return la dernière mise à jour correspondant au type
     */
    public UpdateInfo getLastUpdate(UpdateInfo.UpdateType type) {
        return lastUpdateDao.find(type);
    }

    /**
     * Recupere la date de derniere une mise à jour
     *
     * @param type type de la mise à jour
     * @return date de la derniere mise à jour ou 0 s'il n'y a pas de derniere mise à jour enregistree
     */
    public long getLastUpdateTime(UpdateInfo.UpdateType type) {
        UpdateInfo lastUpdateInfo = lastUpdateDao.find(type);
        // Returns the start time, not the end time, and 0 when no row exists.
        return (lastUpdateInfo == null) ? 0 : lastUpdateInfo.getStartTime();
    }

    /**
     * Sauvegarde une mise à jour
     *
     * @param info information sur la mise à jour à sauvegarder
     * @return si l'opération s'est bien déroulée
     */
    public boolean saveUpdate(UpdateInfo info) {
        return lastUpdateDao.save(info);
    }
}
