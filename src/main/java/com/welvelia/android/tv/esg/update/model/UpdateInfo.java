package com.welvelia.android.tv.esg.update.model;

import com.welvelia.android.tv.model.common.util.DateUtils;

import org.json.JSONObject;

/**
 * One record per update type: version, start and end times, the lastModified and etag strings, and
 * optional JSON extras, all persisted by LastUpdateDao.
 */
public class UpdateInfo {

    /**
     * Statut de la mise à jour (de l'ESG)
     */
    public enum UpdateStatus {
        /** A jour */
        UP_TO_DATE,
        /** Plus à jour */
        OUT_OF_DATE,
        /** Invalide, aucune mise à jour n'a été faite */
        INVALID
    }

    /**
     * Type de la mise à jour
     */
    public enum UpdateType {
        /** Mise à jour charge complete */
        FULL,
        /** Mise à jour de l'ESG */
        ESG,
        /** Mise à jour du programme du jour */
        EPG_TODAY,
        /** Mise à jour du programme du lendemain */
        EPG_TOMORROW,
        /** Mise à jour du programme des autres jours */
        EPG_OTHER,
        /** Mise à jour du programme du soir */
        TONIGHT_PROGRAM,
        /** Mise à jour de la liste des replays */
        REPLAY,
        /** Mise à jour de l'univers */
        UNIVERSE,
        /** Mise à jour de la base distributeur */
        SETUP;
    }

    /**
     * The type is stored as its enum name in update_type and read back with valueOf, so renaming a
     * constant makes older rows unreadable.
     */
    private UpdateType type;
    private int version;
    private long startTime;
    private long endTime;
    private String lastModified;
    private String etag;
    private JSONObject extras;

    /**
     * Constructeur
     *
     * @param type           type de la mise à jour
     * @param startTime      date et heure de debut de la mise à jour
     * @param endTime        date et heure de fin de la mise à jour
     * @param version        version de la mise à jour
     * @param lastModified   date de derniere modification de la mise à jour
     * @param etag           identifiant rapide de la mise à jour
     */
    public UpdateInfo(UpdateType type, long startTime, long endTime, int version, String lastModified, String etag) {
        // Extras are not a parameter here; they are set afterwards, as find does once the blob
        // decodes.
        super();
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.version = version;
        this.lastModified = lastModified;
        this.etag = etag;
    }

    /**
     * Constructeur.
     * La date de debut de mise à jour est la date actuelle.
     *
     * @param type type de la mise à jour
     */
    public UpdateInfo(UpdateType type) {
        // Sets startTime to now and version to 0. endTime stays 0, and lastModified, etag and
        // extras stay null until set.
        super();
        this.type = type;
        this.startTime = DateUtils.now();
        this.version = 0;
    }

    /**
     * Retourne le type de mise à jour
     * @return le type de mise à jour
     */
    public UpdateType getType() {
        return type;
    }

    /**
     * Recupere la date et heure de debut de la mise à jour
     * @return la date et heure de debut de la mise à jour
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Definit la date et heure de debut de la mise à jour
     * @param startTime date et heure de debut de la mise à jour
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Recupere la date et heure de fin de la mise à jour
     * @return la date et heure de fin de la mise à jour
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Definit la date et heure de fin de la mise à jour
     * @param endTime date et heure de fin de la mise à jour
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Recupere la version de la mise à jour
     * @return la version de la mise à jour
     */
    public int getVersion() {
        return version;
    }

    /**
     * Definit la version de la mise à jour
     * @param version la version de la mise à jour
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Recupere la valeur de <code>lastModified</code> de la mise à jour
     * @return la valeur de <code>lastModified</code> de la mise à jour
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * Recupere la valeur de <code>etag</code> de la mise à jour
     * @return la valeur de <code>etag</code> de la mise à jour
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Definit la valeur de <code>etag</code> de la mise à jour
     * @param etag <code>etag</code> de la mise à jour
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Recupere la liste des informations supplementaires de la mise à jour
     * @return la liste des informations supplementaires de la mise à jour
     */
    public JSONObject getExtras() {
        return extras;
    }

    /**
     * Definit la liste des informations supplementaires de la mise à jour
     * @param extras liste des informations supplementaires de la mise à jour
     */
    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "";
    }

}
