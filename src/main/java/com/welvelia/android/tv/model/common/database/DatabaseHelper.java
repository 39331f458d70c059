/*
 * Base for plain SQLite helpers that build and migrate the schema from asset scripts whose paths
 * subclasses supply. The framework calls onCreate for a new file and onUpgrade on a version
 * change. onUpgrade runs the upgrade script and then the create script. onOpen stores the database
 * so close can end any pending transaction and close it without reopening it.
 */
package com.welvelia.android.tv.model.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvelia.android.util.AppLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to support DB migration
 * Works with a script for table creation and a script for table upgrade
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseHelper.class);

    private final Context context;

    /**
     * Volatile so a close running on another thread, such as the finalizer thread, sees the
     * database last stored by onOpen.
     */
    private volatile SQLiteDatabase openedDatabase;

    public DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Execute database creation script
        SqlUtils.executeScript(context, db, getCreateScriptPath());
    }

    /**
     * Table update method
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SqlUtils.executeScript(context, db, getUpgradeScriptPath());
        // The create script reruns against the upgraded schema; statements that fail with
        // SQLException are skipped one by one, so an existing table does not stop the rest.
        onCreate(db);
    }

    @Override
    public void onOpen( SQLiteDatabase db ) {
        // Remember the opened database so close() does not have to open it
        openedDatabase = db;
    }

    @Override
    public void close() {
        SQLiteDatabase db = openedDatabase;
        if( db != null && db.isOpen() ) {
            if( db.inTransaction() ) { // Cancel transaction if required
                AppLogger.debug(LOG, "Transaction on going => closing");
                // No success mark was set, so this rolls the pending changes back.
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

    public void beginTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * Needs a transaction begun by beginTransaction on this thread; both calls reach the database
     * through getWritableDatabase.
     */
    public void commitTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
