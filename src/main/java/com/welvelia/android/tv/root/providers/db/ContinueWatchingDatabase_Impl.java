/*
 * Opens and checks the SQLite database behind the continue-watching store, which has three tables:
 * one playback position row per content item, and audio and caption track names keyed by profile,
 * content, season and series. createOpenHelper wraps a RoomOpenHelper delegate for schema version
 * 9 in a helper built by the configured factory. The delegate creates or drops the tables and
 * checks their shape after a migration. On open, it hands the database to the base class and its
 * invalidation tracker before any registered callback runs. The table SQL, the column maps in
 * validateMigration and the identity hash must describe the same schema, or opening fails.
 */
package com.welvelia.android.tv.root.providers.db;

import android.arch.persistence.room.RoomOpenHelper;

import com.welvelia.android.tv.root.providers.db.dao.ContinueWatchingDao;
import com.welvelia.android.tv.root.providers.db.dao.ContinueWatchingDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class ContinueWatchingDatabase_Impl extends ContinueWatchingDatabase {
  /**
   * Cached DAO, built once and shared. It is volatile so that a thread taking the unlocked path in
   * continueWatchingDao sees an instance fully built by another thread.
   */
  private volatile ContinueWatchingDao _continueWatchingDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
    // RoomOpenHelper compares version 9 with the version stored in the file to decide whether to
    // create, migrate or just open. It compares the hash given as the last argument with the one
    // stored in room_master_table, so a file with a different schema at the same version is
    // rejected.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // contentId alone is the primary key, so there is at most one row per contentId whatever
        // the profile. The four NOT NULL integer columns must always be given a value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `continue_watching` (`contentId` TEXT NOT NULL, `profile` TEXT, `contentType` TEXT, `contentObject` TEXT, `name` TEXT, `description` TEXT, `episodeNumber` INTEGER NOT NULL, `seasonId` TEXT, `seasonNumber` INTEGER NOT NULL, `serieId` TEXT, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `lastUpdate` INTEGER, PRIMARY KEY(`contentId`))");
        // The composite key of four NOT NULL columns allows one stored track name per profile,
        // content, season and series combination. caption_track below repeats this exact shape.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_track` (`contentId` TEXT NOT NULL, `profile` TEXT NOT NULL, `seasonId` TEXT NOT NULL, `serieId` TEXT NOT NULL, `trackName` TEXT, `lastUpdate` INTEGER, PRIMARY KEY(`profile`, `contentId`, `seasonId`, `serieId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `caption_track` (`contentId` TEXT NOT NULL, `profile` TEXT NOT NULL, `seasonId` TEXT NOT NULL, `serieId` TEXT NOT NULL, `trackName` TEXT, `lastUpdate` INTEGER, PRIMARY KEY(`profile`, `contentId`, `seasonId`, `serieId`))");
        // The master table holds a single row under a fixed id. INSERT OR REPLACE is needed
        // because dropAllTables leaves this table in place. After a drop and recreate the row
        // already exists, and a plain insert would break its primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a15a902d15786a153c274600b0afc4ba\")");
      }

      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped. room_master_table survives and its hash row is
        // rewritten by createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `continue_watching`");
        _db.execSQL("DROP TABLE IF EXISTS `audio_track`");
        _db.execSQL("DROP TABLE IF EXISTS `caption_track`");
      }

      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // This runs only after the tables have been created in a new file. mCallbacks is null when
        // no callback was registered, hence the check. Callbacks run in list order.
        if (ContinueWatchingDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ContinueWatchingDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ContinueWatchingDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // mDatabase is assigned and the invalidation tracker is initialized before callbacks run.
        // A callback that uses this database therefore finds it already set.
        ContinueWatchingDatabase_Impl.this.mDatabase = _db;
        ContinueWatchingDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (ContinueWatchingDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ContinueWatchingDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ContinueWatchingDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // This is the expected shape of continue_watching after a migration. The Column arguments
        // are name, SQL type, not-null flag and 1-based position in the primary key, where 0 means
        // the column is outside the key. The map capacity matches the 13 columns.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsContinueWatching = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(13);
        _columnsContinueWatching.put("contentId", new android.arch.persistence.room.util.TableInfo.Column("contentId", "TEXT", true, 1));
        _columnsContinueWatching.put("profile", new android.arch.persistence.room.util.TableInfo.Column("profile", "TEXT", false, 0));
        _columnsContinueWatching.put("contentType", new android.arch.persistence.room.util.TableInfo.Column("contentType", "TEXT", false, 0));
        _columnsContinueWatching.put("contentObject", new android.arch.persistence.room.util.TableInfo.Column("contentObject", "TEXT", false, 0));
        _columnsContinueWatching.put("name", new android.arch.persistence.room.util.TableInfo.Column("name", "TEXT", false, 0));
        _columnsContinueWatching.put("description", new android.arch.persistence.room.util.TableInfo.Column("description", "TEXT", false, 0));
        _columnsContinueWatching.put("episodeNumber", new android.arch.persistence.room.util.TableInfo.Column("episodeNumber", "INTEGER", true, 0));
        _columnsContinueWatching.put("seasonId", new android.arch.persistence.room.util.TableInfo.Column("seasonId", "TEXT", false, 0));
        _columnsContinueWatching.put("seasonNumber", new android.arch.persistence.room.util.TableInfo.Column("seasonNumber", "INTEGER", true, 0));
        _columnsContinueWatching.put("serieId", new android.arch.persistence.room.util.TableInfo.Column("serieId", "TEXT", false, 0));
        _columnsContinueWatching.put("positionMs", new android.arch.persistence.room.util.TableInfo.Column("positionMs", "INTEGER", true, 0));
        _columnsContinueWatching.put("durationMs", new android.arch.persistence.room.util.TableInfo.Column("durationMs", "INTEGER", true, 0));
        _columnsContinueWatching.put("lastUpdate", new android.arch.persistence.room.util.TableInfo.Column("lastUpdate", "INTEGER", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysContinueWatching = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesContinueWatching = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoContinueWatching = new android.arch.persistence.room.util.TableInfo("continue_watching", _columnsContinueWatching, _foreignKeysContinueWatching, _indicesContinueWatching);
        // TableInfo.read describes the table as it exists in the file, and equals compares
        // columns, foreign keys and indices. A missing column, a changed type or nullability, or a
        // different key position makes opening fail with both descriptions in the message.
        final android.arch.persistence.room.util.TableInfo _existingContinueWatching = android.arch.persistence.room.util.TableInfo.read(_db, "continue_watching");
        if (! _infoContinueWatching.equals(_existingContinueWatching)) {
          throw new IllegalStateException("Migration didn't properly handle continue_watching(com.welvelia.android.tv.root.providers.db.entity.ContinueWatchingEntity).\n"
                  + " Expected:\n" + _infoContinueWatching + "\n"
                  + " Found:\n" + _existingContinueWatching);
        }
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsAudioTrack = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(6);
        // Key positions follow the PRIMARY KEY clause, not the order of these puts: profile is 1,
        // contentId 2, seasonId 3 and serieId 4. Swapping two of these numbers would fail
        // validation even against a correctly migrated table.
        _columnsAudioTrack.put("contentId", new android.arch.persistence.room.util.TableInfo.Column("contentId", "TEXT", true, 2));
        _columnsAudioTrack.put("profile", new android.arch.persistence.room.util.TableInfo.Column("profile", "TEXT", true, 1));
        _columnsAudioTrack.put("seasonId", new android.arch.persistence.room.util.TableInfo.Column("seasonId", "TEXT", true, 3));
        _columnsAudioTrack.put("serieId", new android.arch.persistence.room.util.TableInfo.Column("serieId", "TEXT", true, 4));
        _columnsAudioTrack.put("trackName", new android.arch.persistence.room.util.TableInfo.Column("trackName", "TEXT", false, 0));
        _columnsAudioTrack.put("lastUpdate", new android.arch.persistence.room.util.TableInfo.Column("lastUpdate", "INTEGER", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysAudioTrack = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesAudioTrack = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoAudioTrack = new android.arch.persistence.room.util.TableInfo("audio_track", _columnsAudioTrack, _foreignKeysAudioTrack, _indicesAudioTrack);
        final android.arch.persistence.room.util.TableInfo _existingAudioTrack = android.arch.persistence.room.util.TableInfo.read(_db, "audio_track");
        if (! _infoAudioTrack.equals(_existingAudioTrack)) {
          throw new IllegalStateException("Migration didn't properly handle audio_track(com.welvelia.android.tv.root.providers.db.entity.AudioTrackEntity).\n"
                  + " Expected:\n" + _infoAudioTrack + "\n"
                  + " Found:\n" + _existingAudioTrack);
        }
        // caption_track is checked the same way with an identical column set. Its key positions
        // must also follow PRIMARY KEY(profile, contentId, seasonId, serieId).
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsCaptionTrack = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(6);
        _columnsCaptionTrack.put("contentId", new android.arch.persistence.room.util.TableInfo.Column("contentId", "TEXT", true, 2));
        _columnsCaptionTrack.put("profile", new android.arch.persistence.room.util.TableInfo.Column("profile", "TEXT", true, 1));
        _columnsCaptionTrack.put("seasonId", new android.arch.persistence.room.util.TableInfo.Column("seasonId", "TEXT", true, 3));
        _columnsCaptionTrack.put("serieId", new android.arch.persistence.room.util.TableInfo.Column("serieId", "TEXT", true, 4));
        _columnsCaptionTrack.put("trackName", new android.arch.persistence.room.util.TableInfo.Column("trackName", "TEXT", false, 0));
        _columnsCaptionTrack.put("lastUpdate", new android.arch.persistence.room.util.TableInfo.Column("lastUpdate", "INTEGER", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysCaptionTrack = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesCaptionTrack = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoCaptionTrack = new android.arch.persistence.room.util.TableInfo("caption_track", _columnsCaptionTrack, _foreignKeysCaptionTrack, _indicesCaptionTrack);
        final android.arch.persistence.room.util.TableInfo _existingCaptionTrack = android.arch.persistence.room.util.TableInfo.read(_db, "caption_track");
        if (! _infoCaptionTrack.equals(_existingCaptionTrack)) {
          throw new IllegalStateException("Migration didn't properly handle caption_track(com.welvelia.android.tv.root.providers.db.entity.CaptionTrackEntity).\n"
                  + " Expected:\n" + _infoCaptionTrack + "\n"
                  + " Found:\n" + _existingCaptionTrack);
        }
      }
    }, "a15a902d15786a153c274600b0afc4ba");
    // The helper receives the database name and the callback above, and a null name gives an
    // in-memory database. The factory carried by the configuration decides which SQLite open
    // helper implementation is actually used.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    // Observers registered on the tracker can only be told about the tables named here. A new
    // entity table must be listed both here and in createAllTables.
    return new android.arch.persistence.room.InvalidationTracker(this, "continue_watching","audio_track","caption_track");
  }

  @Override
  public ContinueWatchingDao continueWatchingDao() {
    // Once the DAO exists, this fast path returns it without locking. The second null check inside
    // the lock stops two racing threads from building two instances. For example, threads A and B
    // both see null; A takes the lock and builds the DAO; B then takes the lock, finds it set and
    // returns A's instance.
    if (_continueWatchingDao != null) {
      return _continueWatchingDao;
    } else {
      synchronized(this) {
        if(_continueWatchingDao == null) {
          _continueWatchingDao = new ContinueWatchingDaoImpl(this);
        }
        return _continueWatchingDao;
      }
    }
  }
}
