/*
 * Base for encrypted SQLite helpers that build and migrate the schema from asset scripts whose
 * paths subclasses supply. A new database runs the create script. A version change runs the
 * upgrade script, then the create script again. onOpen records the opened database so close can
 * roll back any open transaction and close it. The transaction helpers reach the database through
 * the stored passphrase.
 */
package com.welvelia.android.tv.model.common.database;

import android.content.Context;

import com.welvelia.android.util.AppLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Base class to support DB migration
 * Works with a script for table creation and a script for table upgrade
 */
public abstract class CipherDatabaseHelper extends SQLiteOpenHelper {

    private static final Logger LOG = LoggerFactory.getLogger(CipherDatabaseHelper.class);

    private final Context context;
    /**
     * Key passed to every getWritableDatabase call in this class; subclasses can read it too.
     */
    protected final String passphrase;

    /**
     * Null until onOpen runs; while it is null, close only calls the superclass.
     */
    private SQLiteDatabase openedDb;

    public CipherDatabaseHelper(Context context, String databaseName, int databaseVersion, String passphrase) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
        this.passphrase = passphrase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Execute database creation script
        CipherSqlUtils.executeScript(context, db, getCreateScriptPath());
    }

    /**
     * Table update method
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CipherSqlUtils.executeScript(context, db, getUpgradeScriptPath());
        // Create runs after upgrade, so the create script meets tables that may already exist;
        // executeScript skips any statement that throws SQLException and carries on.
        onCreate(db);
    }

    @Override
    public void onOpen( SQLiteDatabase db ) {
        // Keep the opened database so close can release it without opening it
        openedDb = db;
    }

    @Override
    public void close() {
        SQLiteDatabase db = openedDb;
        if( db != null && db.isOpen() ) {
            if( db.inTransaction() ) { // Cancel transaction if required
                AppLogger.debug(LOG, "Transaction on going => closing");
                // No success mark was set, so ending here discards the pending changes.
                db.endTransaction(); // WARNING: this rollback current transaction
            }
            if( db.isDbLockedByCurrentThread() ) {
                AppLogger.debug(LOG, "Current thread is locking DB");
            }
            if( db.isDbLockedByOtherThreads() ) {
                AppLogger.debug(LOG, "Another thread is locking DB");
            }
            db.close();
        }
        super.close();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    protected abstract String getCreateScriptPath();
    protected abstract String getUpgradeScriptPath();

    /**
     * Must be followed on the same thread by commitTransaction, which marks the transaction
     * successful before ending it.
     */
    public void beginTransaction() {
        SQLiteDatabase db = getWritableDatabase(passphrase);
        db.beginTransaction();
    }

    public void commitTransaction() {
        SQLiteDatabase db = getWritableDatabase(passphrase);
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
