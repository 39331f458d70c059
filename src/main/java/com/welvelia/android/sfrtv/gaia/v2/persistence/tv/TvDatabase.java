package com.welvelia.android.sfrtv.gaia.v2.persistence.tv;

import android.arch.persistence.room.RoomDatabase;

import com.welvelia.android.sfrtv.gaia.v2.persistence.tv.dao.TvDao;

/**
 * Base de données TV.
 */
public abstract class TvDatabase extends RoomDatabase {

    /**
     * Récupération du DAO d'accès aux données TV.
     * @return le DAO.
     */
    public abstract TvDao getTvDao();

}
