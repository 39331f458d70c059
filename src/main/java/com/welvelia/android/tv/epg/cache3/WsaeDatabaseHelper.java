/*
 * Configures DatabaseHelper for the WSAE database: the file name WSAE.db, schema version 2, the
 * path of the create script, and an upgrade script path that points to a drop script.
 */
package com.welvelia.android.tv.epg.cache3;

import android.content.Context;

import com.welvelia.android.tv.model.common.database.DatabaseHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class de construction de la DDL utilisée par le module WSAE
 */
public class WsaeDatabaseHelper extends DatabaseHelper {

    private static final Logger log = LoggerFactory.getLogger(WsaeDatabaseHelper.class);

    public WsaeDatabaseHelper(Context context) {
        super(context, "WSAE.db", 2);
    }

    @Override
    protected String getCreateScriptPath() {
        return "wsaedb/schema.sql";
    }

    @Override
    protected String getUpgradeScriptPath() {
        return "wsaedb/drop.sql";
    }


}
