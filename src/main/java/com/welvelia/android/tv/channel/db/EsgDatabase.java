/*
 * Names the local SQLite database "GAIA.db" at version 1 and gives the DatabaseHelper base class
 * the asset paths of its create and upgrade scripts.
 */
package com.welvelia.android.tv.channel.db;

import android.content.Context;

import com.welvelia.android.tv.model.common.database.DatabaseHelper;

/**
 * Database helper class
 *
 * @see com.welvelia.android.tv.model.common.database.DatabaseHelper
 */
public class EsgDatabase extends DatabaseHelper {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(EsgDatabase.class);

    private static final String APP_DB_NAME = "GAIA.db";
    private static final int APP_DB_VERSION = 1;

    /**
     * EsgRepositories passes the application object here, so the helper is not tied to a
     * short-lived Context.
     */
    public EsgDatabase(Context context) {
        super(context, APP_DB_NAME, APP_DB_VERSION);
    }

    @Override
    protected String getCreateScriptPath() {
        return "gaiadb/schema.sql";
    }

    @Override
    protected String getUpgradeScriptPath() {
        return "gaiadb/drop.sql";
    }
}
