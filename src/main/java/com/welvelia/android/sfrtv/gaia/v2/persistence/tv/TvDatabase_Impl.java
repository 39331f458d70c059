/*
 * Implements the TV Room database on top of the abstract TvDatabase. createOpenHelper builds a
 * RoomOpenHelper whose delegate creates, drops and checks the four tables channel, store,
 * last_update and tv_preference, then passes that helper as the callback to the configured SQLite
 * helper factory. The schema appears three times: in the CREATE statements, in the TableInfo
 * expectations of validateMigration and in the invalidation tracker's table list. All three must
 * stay in step with each other and with the identity hash passed to RoomOpenHelper. getTvDao
 * lazily builds one TvDao_Impl shared by every caller.
 */
package com.welvelia.android.sfrtv.gaia.v2.persistence.tv;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.welvelia.android.sfrtv.gaia.v2.persistence.tv.dao.TvDao;
import com.welvelia.android.sfrtv.gaia.v2.persistence.tv.dao.TvDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class TvDatabase_Impl extends TvDatabase {
  // Lazily created DAO. It is volatile so the unlocked first check in getTvDao sees a fully built
  // instance written by another thread.
  private volatile TvDao _tvDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's schema version is 1. The string passed after the delegate is the identity
    // hash that RoomOpenHelper compares with the row kept in room_master_table when the database
    // opens. A mismatch makes opening fail, so that string must change together with the CREATE
    // statements below.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column except the primary key id and epg_id accepts NULL. Boolean-like flags such
        // as uhd or npvr are stored as INTEGER, and lists such as categories or streams are stored
        // as TEXT, so the entity side must convert them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `channel` (`id` TEXT NOT NULL, `epg_id` TEXT NOT NULL, `service_id` TEXT, `number` INTEGER, `title` TEXT, `description` TEXT, `categories` TEXT, `image_url` TEXT, `black_image_url` TEXT, `replay_catalog_id` TEXT, `access` INTEGER, `startOver` INTEGER, `stream_available` INTEGER, `streams` TEXT, `npvr` INTEGER, `npvr_id` TEXT, `uhd` INTEGER, `restriction_chromecast` INTEGER, `restriction_airplay` INTEGER, `restriction_hdmi` INTEGER, `restriction_lan` INTEGER, `restriction_min_resolution` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `store` (`id` TEXT NOT NULL, `type` TEXT, `name` TEXT, `legal_terms` TEXT, `imagesList` TEXT, `channel_id` TEXT, `access` INTEGER, `restriction_chromecast` INTEGER, `restriction_airplay` INTEGER, `restriction_hdmi` INTEGER, `restriction_lan` INTEGER, `restriction_min_resolution` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `last_update` (`feature` TEXT NOT NULL, `version` TEXT, `lastupdate` INTEGER, PRIMARY KEY(`feature`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tv_preference` (`name` TEXT NOT NULL, `value` TEXT, `lastupdate` INTEGER, PRIMARY KEY(`name`))");
        // Room's bookkeeping table holds a single row with id 42. The INSERT OR REPLACE overwrites
        // that row, so re-running creation keeps exactly one identity hash.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"425952d902546231a7b50a9dee872ec9\")");
      }

      // Called by Room when it rebuilds the schema destructively. It drops only the four entity
      // tables and leaves room_master_table in place; createAllTables rewrites its row afterwards.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `channel`");
        _db.execSQL("DROP TABLE IF EXISTS `store`");
        _db.execSQL("DROP TABLE IF EXISTS `last_update`");
        _db.execSQL("DROP TABLE IF EXISTS `tv_preference`");
      }

      // Runs the builder-registered callbacks in order after the tables exist. mCallbacks is null
      // when none were registered, so the null check avoids an exception.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // The order of steps matters. mDatabase must be set and the invalidation tracker initialised
      // before user callbacks run, so that any query or observer a callback starts already works
      // on this connection.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Checks after a migration that each of the four tables matches exactly what the entities
      // expect. It reads the live table definition with TableInfo.read and compares it with an
      // expected TableInfo, throwing IllegalStateException with both descriptions on the first
      // mismatch.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each TableInfo.Column gives the name, the declared SQL type, whether it is NOT NULL and
        // its position in the primary key, where 0 means not part of the key. For example, id is
        // "TEXT", true, 1 because it is the only key column and is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsChannel = new HashMap<String, TableInfo.Column>(22);
        _columnsChannel.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsChannel.put("epg_id", new TableInfo.Column("epg_id", "TEXT", true, 0));
        _columnsChannel.put("service_id", new TableInfo.Column("service_id", "TEXT", false, 0));
        _columnsChannel.put("number", new TableInfo.Column("number", "INTEGER", false, 0));
        _columnsChannel.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsChannel.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsChannel.put("categories", new TableInfo.Column("categories", "TEXT", false, 0));
        _columnsChannel.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0));
        _columnsChannel.put("black_image_url", new TableInfo.Column("black_image_url", "TEXT", false, 0));
        _columnsChannel.put("replay_catalog_id", new TableInfo.Column("replay_catalog_id", "TEXT", false, 0));
        _columnsChannel.put("access", new TableInfo.Column("access", "INTEGER", false, 0));
        _columnsChannel.put("startOver", new TableInfo.Column("startOver", "INTEGER", false, 0));
        _columnsChannel.put("stream_available", new TableInfo.Column("stream_available", "INTEGER", false, 0));
        _columnsChannel.put("streams", new TableInfo.Column("streams", "TEXT", false, 0));
        _columnsChannel.put("npvr", new TableInfo.Column("npvr", "INTEGER", false, 0));
        _columnsChannel.put("npvr_id", new TableInfo.Column("npvr_id", "TEXT", false, 0));
        _columnsChannel.put("uhd", new TableInfo.Column("uhd", "INTEGER", false, 0));
        _columnsChannel.put("restriction_chromecast", new TableInfo.Column("restriction_chromecast", "INTEGER", false, 0));
        _columnsChannel.put("restriction_airplay", new TableInfo.Column("restriction_airplay", "INTEGER", false, 0));
        _columnsChannel.put("restriction_hdmi", new TableInfo.Column("restriction_hdmi", "INTEGER", false, 0));
        _columnsChannel.put("restriction_lan", new TableInfo.Column("restriction_lan", "INTEGER", false, 0));
        _columnsChannel.put("restriction_min_resolution", new TableInfo.Column("restriction_min_resolution", "INTEGER", false, 0));
        // None of the four tables declares foreign keys or indices, so empty sets are expected. A
        // migration that adds an index to channel would therefore fail this check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChannel = new TableInfo("channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
        final TableInfo _existingChannel = TableInfo.read(_db, "channel");
        // TableInfo equality compares the table name, its columns, its foreign keys and its
        // indices. A column whose type or nullability differs from the CREATE statement above, or
        // an extra column, makes the two unequal.
        if (! _infoChannel.equals(_existingChannel)) {
          throw new IllegalStateException("Migration didn't properly handle channel(com.welvelia.android.sfrtv.gaia.v2.persistence.tv.entity.ChannelEntity).\n"
                  + " Expected:\n" + _infoChannel + "\n"
                  + " Found:\n" + _existingChannel);
        }
        final HashMap<String, TableInfo.Column> _columnsStore = new HashMap<String, TableInfo.Column>(12);
        _columnsStore.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsStore.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsStore.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsStore.put("legal_terms", new TableInfo.Column("legal_terms", "TEXT", false, 0));
        _columnsStore.put("imagesList", new TableInfo.Column("imagesList", "TEXT", false, 0));
        _columnsStore.put("channel_id", new TableInfo.Column("channel_id", "TEXT", false, 0));
        _columnsStore.put("access", new TableInfo.Column("access", "INTEGER", false, 0));
        _columnsStore.put("restriction_chromecast", new TableInfo.Column("restriction_chromecast", "INTEGER", false, 0));
        _columnsStore.put("restriction_airplay", new TableInfo.Column("restriction_airplay", "INTEGER", false, 0));
        _columnsStore.put("restriction_hdmi", new TableInfo.Column("restriction_hdmi", "INTEGER", false, 0));
        _columnsStore.put("restriction_lan", new TableInfo.Column("restriction_lan", "INTEGER", false, 0));
        _columnsStore.put("restriction_min_resolution", new TableInfo.Column("restriction_min_resolution", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStore = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStore = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStore = new TableInfo("store", _columnsStore, _foreignKeysStore, _indicesStore);
        final TableInfo _existingStore = TableInfo.read(_db, "store");
        if (! _infoStore.equals(_existingStore)) {
          throw new IllegalStateException("Migration didn't properly handle store(com.welvelia.android.sfrtv.gaia.v2.persistence.tv.entity.StoreEntity).\n"
                  + " Expected:\n" + _infoStore + "\n"
                  + " Found:\n" + _existingStore);
        }
        // last_update and tv_preference share the same shape: a NOT NULL TEXT key, one nullable
        // TEXT value and a nullable INTEGER lastupdate.
        final HashMap<String, TableInfo.Column> _columnsLastUpdate = new HashMap<String, TableInfo.Column>(3);
        _columnsLastUpdate.put("feature", new TableInfo.Column("feature", "TEXT", true, 1));
        _columnsLastUpdate.put("version", new TableInfo.Column("version", "TEXT", false, 0));
        _columnsLastUpdate.put("lastupdate", new TableInfo.Column("lastupdate", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLastUpdate = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLastUpdate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLastUpdate = new TableInfo("last_update", _columnsLastUpdate, _foreignKeysLastUpdate, _indicesLastUpdate);
        final TableInfo _existingLastUpdate = TableInfo.read(_db, "last_update");
        if (! _infoLastUpdate.equals(_existingLastUpdate)) {
          throw new IllegalStateException("Migration didn't properly handle last_update(com.welvelia.android.sfrtv.gaia.v2.persistence.tv.entity.LastUpdateEntity).\n"
                  + " Expected:\n" + _infoLastUpdate + "\n"
                  + " Found:\n" + _existingLastUpdate);
        }
        final HashMap<String, TableInfo.Column> _columnsTvPreference = new HashMap<String, TableInfo.Column>(3);
        _columnsTvPreference.put("name", new TableInfo.Column("name", "TEXT", true, 1));
        _columnsTvPreference.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsTvPreference.put("lastupdate", new TableInfo.Column("lastupdate", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTvPreference = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTvPreference = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTvPreference = new TableInfo("tv_preference", _columnsTvPreference, _foreignKeysTvPreference, _indicesTvPreference);
        final TableInfo _existingTvPreference = TableInfo.read(_db, "tv_preference");
        if (! _infoTvPreference.equals(_existingTvPreference)) {
          throw new IllegalStateException("Migration didn't properly handle tv_preference(com.welvelia.android.sfrtv.gaia.v2.persistence.tv.entity.PreferenceEntity).\n"
                  + " Expected:\n" + _infoTvPreference + "\n"
                  + " Found:\n" + _existingTvPreference);
        }
      }
    }, "425952d902546231a7b50a9dee872ec9");
    // The SQLite configuration takes the context and file name from Room's configuration and uses
    // the RoomOpenHelper as its callback, so creation, upgrade and open events reach the delegate
    // above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    // The real helper comes from the factory chosen when the database was built. Room later opens
    // the database through it, which triggers the delegate.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Names the tables whose changes are tracked for observers. A table missing from this list would
  // not notify observers when it changes, so the list must match the created tables.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "channel","store","last_update","tv_preference");
  }

  // Uses double-checked locking. The fast path returns the existing DAO without locking. Otherwise
  // it locks on this database, checks again so that two racing threads cannot each build a DAO,
  // and creates the DAO at most once per database instance.
  @Override
  public TvDao getTvDao() {
    if (_tvDao != null) {
      return _tvDao;
    } else {
      synchronized(this) {
        if(_tvDao == null) {
          _tvDao = new TvDao_Impl(this);
        }
        return _tvDao;
      }
    }
  }
}
