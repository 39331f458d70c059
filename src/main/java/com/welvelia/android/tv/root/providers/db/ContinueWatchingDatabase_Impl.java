package com.welvelia.android.tv.root.providers.db;

import android.arch.b.b.g;

import com.welvelia.android.tv.root.providers.db.dao.ContinueWatchingDao;
import com.welvelia.android.tv.root.providers.db.dao.ContinueWatchingDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Declares three tables; the create statements, the expected-column maps and the table list below
 * must all describe the same tables.
 */
public class ContinueWatchingDatabase_Impl extends ContinueWatchingDatabase {
  /**
   * Volatile so a thread that skips the lock still sees a fully built DAO.
   */
  private volatile ContinueWatchingDao _continueWatchingDao;

  @Override
  protected android.arch.b.a.c_2 b(android.arch.b.b.a_2 configuration) {
    final g _openCallback = new g(configuration, new g.a_2(9) {
      @Override
      public void b(android.arch.b.a.b_2 _db) {
        // One row per contentId whatever the profile, since profile is outside the key and may be
        // NULL. Episode, season, position and duration numbers may not be NULL.
        _db.c("CREATE TABLE IF NOT EXISTS `continue_watching` (`contentId` TEXT NOT NULL, `profile` TEXT, `contentType` TEXT, `contentObject` TEXT, `name` TEXT, `description` TEXT, `episodeNumber` INTEGER NOT NULL, `seasonId` TEXT, `seasonNumber` INTEGER NOT NULL, `serieId` TEXT, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `lastUpdate` INTEGER, PRIMARY KEY(`contentId`))");
        // The four key columns are NOT NULL because SQLite would otherwise allow NULLs in a text
        // primary key. A track row needs a value in each, even for content without a season or
        // series.
        _db.c("CREATE TABLE IF NOT EXISTS `audio_track` (`contentId` TEXT NOT NULL, `profile` TEXT NOT NULL, `seasonId` TEXT NOT NULL, `serieId` TEXT NOT NULL, `trackName` TEXT, `lastUpdate` INTEGER, PRIMARY KEY(`profile`, `contentId`, `seasonId`, `serieId`))");
        // Same columns and key as audio_track, kept as a separate table.
        _db.c("CREATE TABLE IF NOT EXISTS `caption_track` (`contentId` TEXT NOT NULL, `profile` TEXT NOT NULL, `seasonId` TEXT NOT NULL, `serieId` TEXT NOT NULL, `trackName` TEXT, `lastUpdate` INTEGER, PRIMARY KEY(`profile`, `contentId`, `seasonId`, `serieId`))");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row for this id when creation runs again. The string
        // repeats the one passed after the callback, so keep the two equal.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a15a902d15786a153c274600b0afc4ba\")");
      }

      // Drops only the three data tables; room_master_table stays.
      @Override
      public void a(android.arch.b.a.b_2 _db) {
        _db.c("DROP TABLE IF EXISTS `continue_watching`");
        _db.c("DROP TABLE IF EXISTS `audio_track`");
        _db.c("DROP TABLE IF EXISTS `caption_track`");
      }

      // Calls a(_db) on each entry of b, in list order, when b is set.
      @Override
      protected void d(android.arch.b.a.b_2 _db) {
        if (ContinueWatchingDatabase_Impl.this.b != null) {
          for (int _i = 0, _size = ContinueWatchingDatabase_Impl.this.b.size(); _i < _size; _i++) {
            ContinueWatchingDatabase_Impl.this.b.get(_i).a(_db);
          }
        }
      }

      // The connection is stored in a before a(_db) runs and before any entry of b receives it
      // through b(_db). Entries run in list order.
      @Override
      public void c(android.arch.b.a.b_2 _db) {
        ContinueWatchingDatabase_Impl.this.a = _db;
        ContinueWatchingDatabase_Impl.this.a(_db);
        if (ContinueWatchingDatabase_Impl.this.b != null) {
          for (int _i = 0, _size = ContinueWatchingDatabase_Impl.this.b.size(); _i < _size; _i++) {
            ContinueWatchingDatabase_Impl.this.b.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void e(android.arch.b.a.b_2 _db) {
        // Keys are column names. The flag is true exactly where the create statement says NOT
        // NULL. The number is the column's place in PRIMARY KEY, or 0 outside it. The capacity of
        // 13 is the column count.
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsContinueWatching = new HashMap<String, android.arch.b.b.b.b_2.a_2>(13);
        _columnsContinueWatching.put("contentId", new android.arch.b.b.b.b_2.a_2("contentId", "TEXT", true, 1));
        _columnsContinueWatching.put("profile", new android.arch.b.b.b.b_2.a_2("profile", "TEXT", false, 0));
        _columnsContinueWatching.put("contentType", new android.arch.b.b.b.b_2.a_2("contentType", "TEXT", false, 0));
        _columnsContinueWatching.put("contentObject", new android.arch.b.b.b.b_2.a_2("contentObject", "TEXT", false, 0));
        _columnsContinueWatching.put("name", new android.arch.b.b.b.b_2.a_2("name", "TEXT", false, 0));
        _columnsContinueWatching.put("description", new android.arch.b.b.b.b_2.a_2("description", "TEXT", false, 0));
        _columnsContinueWatching.put("episodeNumber", new android.arch.b.b.b.b_2.a_2("episodeNumber", "INTEGER", true, 0));
        _columnsContinueWatching.put("seasonId", new android.arch.b.b.b.b_2.a_2("seasonId", "TEXT", false, 0));
        _columnsContinueWatching.put("seasonNumber", new android.arch.b.b.b.b_2.a_2("seasonNumber", "INTEGER", true, 0));
        _columnsContinueWatching.put("serieId", new android.arch.b.b.b.b_2.a_2("serieId", "TEXT", false, 0));
        _columnsContinueWatching.put("positionMs", new android.arch.b.b.b.b_2.a_2("positionMs", "INTEGER", true, 0));
        _columnsContinueWatching.put("durationMs", new android.arch.b.b.b.b_2.a_2("durationMs", "INTEGER", true, 0));
        _columnsContinueWatching.put("lastUpdate", new android.arch.b.b.b.b_2.a_2("lastUpdate", "INTEGER", false, 0));
        // Empty sets, because the table declares no foreign keys and no indices.
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysContinueWatching = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d> _indicesContinueWatching = new HashSet<android.arch.b.b.b.b_2.d>(0);
        final android.arch.b.b.b.b_2 _infoContinueWatching = new android.arch.b.b.b.b_2("continue_watching", _columnsContinueWatching, _foreignKeysContinueWatching, _indicesContinueWatching);
        final android.arch.b.b.b.b_2 _existingContinueWatching = android.arch.b.b.b.b_2.a(_db, "continue_watching");
        // Any difference in columns, keys or indices throws, with both the expected and found
        // descriptions in the message.
        if (! _infoContinueWatching.equals(_existingContinueWatching)) {
          throw new IllegalStateException("Migration didn't properly handle continue_watching(com.welvelia.android.tv.root.providers.db.entity.ContinueWatchingEntity).\n"
                  + " Expected:\n" + _infoContinueWatching + "\n"
                  + " Found:\n" + _existingContinueWatching);
        }
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsAudioTrack = new HashMap<String, android.arch.b.b.b.b_2.a_2>(6);
        // Key positions follow PRIMARY KEY(profile, contentId, seasonId, serieId), so profile is 1
        // and contentId 2.
        _columnsAudioTrack.put("contentId", new android.arch.b.b.b.b_2.a_2("contentId", "TEXT", true, 2));
        _columnsAudioTrack.put("profile", new android.arch.b.b.b.b_2.a_2("profile", "TEXT", true, 1));
        _columnsAudioTrack.put("seasonId", new android.arch.b.b.b.b_2.a_2("seasonId", "TEXT", true, 3));
        _columnsAudioTrack.put("serieId", new android.arch.b.b.b.b_2.a_2("serieId", "TEXT", true, 4));
        _columnsAudioTrack.put("trackName", new android.arch.b.b.b.b_2.a_2("trackName", "TEXT", false, 0));
        _columnsAudioTrack.put("lastUpdate", new android.arch.b.b.b.b_2.a_2("lastUpdate", "INTEGER", false, 0));
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysAudioTrack = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d> _indicesAudioTrack = new HashSet<android.arch.b.b.b.b_2.d>(0);
        final android.arch.b.b.b.b_2 _infoAudioTrack = new android.arch.b.b.b.b_2("audio_track", _columnsAudioTrack, _foreignKeysAudioTrack, _indicesAudioTrack);
        final android.arch.b.b.b.b_2 _existingAudioTrack = android.arch.b.b.b.b_2.a(_db, "audio_track");
        if (! _infoAudioTrack.equals(_existingAudioTrack)) {
          throw new IllegalStateException("Migration didn't properly handle audio_track(com.welvelia.android.tv.root.providers.db.entity.AudioTrackEntity).\n"
                  + " Expected:\n" + _infoAudioTrack + "\n"
                  + " Found:\n" + _existingAudioTrack);
        }
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsCaptionTrack = new HashMap<String, android.arch.b.b.b.b_2.a_2>(6);
        // Same layout as audio_track, checked on its own.
        _columnsCaptionTrack.put("contentId", new android.arch.b.b.b.b_2.a_2("contentId", "TEXT", true, 2));
        _columnsCaptionTrack.put("profile", new android.arch.b.b.b.b_2.a_2("profile", "TEXT", true, 1));
        _columnsCaptionTrack.put("seasonId", new android.arch.b.b.b.b_2.a_2("seasonId", "TEXT", true, 3));
        _columnsCaptionTrack.put("serieId", new android.arch.b.b.b.b_2.a_2("serieId", "TEXT", true, 4));
        _columnsCaptionTrack.put("trackName", new android.arch.b.b.b.b_2.a_2("trackName", "TEXT", false, 0));
        _columnsCaptionTrack.put("lastUpdate", new android.arch.b.b.b.b_2.a_2("lastUpdate", "INTEGER", false, 0));
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysCaptionTrack = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d> _indicesCaptionTrack = new HashSet<android.arch.b.b.b.b_2.d>(0);
        final android.arch.b.b.b.b_2 _infoCaptionTrack = new android.arch.b.b.b.b_2("caption_track", _columnsCaptionTrack, _foreignKeysCaptionTrack, _indicesCaptionTrack);
        final android.arch.b.b.b.b_2 _existingCaptionTrack = android.arch.b.b.b.b_2.a(_db, "caption_track");
        if (! _infoCaptionTrack.equals(_existingCaptionTrack)) {
          throw new IllegalStateException("Migration didn't properly handle caption_track(com.welvelia.android.tv.root.providers.db.entity.CaptionTrackEntity).\n"
                  + " Expected:\n" + _infoCaptionTrack + "\n"
                  + " Found:\n" + _existingCaptionTrack);
        }
      }
    }, "a15a902d15786a153c274600b0afc4ba");
    final android.arch.b.a.c_2.b_2 _sqliteConfig = android.arch.b.a.c_2.b_2.a(configuration.b).a(configuration.c).a(_openCallback).a();
    final android.arch.b.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.b.b.c_2 c() {
    // Must name every table created above, spelled exactly as there.
    return new android.arch.b.b.c_2(this, "continue_watching","audio_track","caption_track");
  }

  @Override
  public ContinueWatchingDao continueWatchingDao() {
    // Checked without the lock first, so calls after creation never synchronize.
    if (_continueWatchingDao != null) {
      return _continueWatchingDao;
    } else {
      // Checked again under the lock so two racing threads build only one instance.
      synchronized(this) {
        if(_continueWatchingDao == null) {
          _continueWatchingDao = new ContinueWatchingDaoImpl(this);
        }
        return _continueWatchingDao;
      }
    }
  }
}
