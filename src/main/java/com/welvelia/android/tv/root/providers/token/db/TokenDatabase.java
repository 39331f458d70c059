package com.welvelia.android.tv.root.providers.token.db;

import android.arch.persistence.room.RoomDatabase;

import com.welvelia.android.tv.root.providers.token.db.dao.TokenDao;

/**
 * Gestion Base de données Room pour le Token Client.
 */
public abstract class TokenDatabase extends RoomDatabase {

    /**
     * The subclass builds this DAO once, on first call, and then reuses it.
     */
    public abstract TokenDao tokenDao();

}
