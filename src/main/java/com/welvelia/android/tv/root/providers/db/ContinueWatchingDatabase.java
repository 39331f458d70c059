package com.welvelia.android.tv.root.providers.db;

import android.arch.persistence.room.RoomDatabase;

import com.welvelia.android.tv.root.providers.db.dao.ContinueWatchingDao;

/**
 * Gestion Base de données Room pour <strong>reprendre sa lecture</strong>.
 */
public abstract class ContinueWatchingDatabase extends RoomDatabase {

    /**
     * The subclass builds this DAO once, on first call, and then reuses it.
     */
    public abstract ContinueWatchingDao continueWatchingDao();

}
