/*
 * Opens and checks the SQLite database that stores one token row per login, at schema version 2.
 * createOpenHelper gives the configured factory a RoomOpenHelper whose delegate creates or drops
 * the token table and checks its shape after a migration. On open, the delegate passes the
 * database to the base class and its invalidation tracker before registered callbacks run. The
 * CREATE statement, the column map in validateMigration and the identity hash must agree, or
 * opening fails. The DAO is created lazily and shared.
 */
package com.welvelia.android.tv.root.providers.token.db;

import android.arch.persistence.room.RoomOpenHelper;

import com.welvelia.android.tv.root.providers.token.db.dao.TokenDao;
import com.welvelia.android.tv.root.providers.token.db.dao.TokenDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class TokenDatabase_Impl extends TokenDatabase {
  /**
   * The DAO is volatile so that a thread returning it without the lock sees a fully constructed
   * instance.
   */
  private volatile TokenDao _tokenDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
    // Version 2 is compared with the stored version to choose create, migrate or open. The
    // trailing hash must match the row in room_master_table, or opening is refused.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // login is the sole primary key, so there is at most one row per login. hash is a NOT NULL
        // integer, while token and lastupdate may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `token` (`login` TEXT NOT NULL, `hash` INTEGER NOT NULL, `token` TEXT, `lastupdate` INTEGER, PRIMARY KEY(`login`))");
        // The row may already exist, because dropAllTables keeps room_master_table. INSERT OR
        // REPLACE overwrites that row instead of failing on its key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"15155eeb8bc5dacab2565ad7720d6178\")");
      }

      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Only the token table is dropped, and the master table is kept.
        _db.execSQL("DROP TABLE IF EXISTS `token`");
      }

      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callback was registered. Otherwise each callback is told
        // about the new database in list order.
        if (TokenDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = TokenDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            TokenDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // The database is assigned and the tracker initialized before callbacks, so a callback
        // using this database finds it already set.
        TokenDatabase_Impl.this.mDatabase = _db;
        TokenDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (TokenDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = TokenDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            TokenDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // login has key position 1 and the other three columns 0. The not-null flags must mirror
        // the CREATE statement: for example, hash is true and token is false.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsToken = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(4);
        _columnsToken.put("login", new android.arch.persistence.room.util.TableInfo.Column("login", "TEXT", true, 1));
        _columnsToken.put("hash", new android.arch.persistence.room.util.TableInfo.Column("hash", "INTEGER", true, 0));
        _columnsToken.put("token", new android.arch.persistence.room.util.TableInfo.Column("token", "TEXT", false, 0));
        _columnsToken.put("lastupdate", new android.arch.persistence.room.util.TableInfo.Column("lastupdate", "INTEGER", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysToken = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesToken = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoToken = new android.arch.persistence.room.util.TableInfo("token", _columnsToken, _foreignKeysToken, _indicesToken);
        final android.arch.persistence.room.util.TableInfo _existingToken = android.arch.persistence.room.util.TableInfo.read(_db, "token");
        // Any difference between the expected and actual table, such as a missing column or a
        // changed nullability, stops opening with both descriptions in the message.
        if (! _infoToken.equals(_existingToken)) {
          throw new IllegalStateException("Migration didn't properly handle token(com.welvelia.android.tv.root.providers.token.db.entity.TokenEntity).\n"
                  + " Expected:\n" + _infoToken + "\n"
                  + " Found:\n" + _existingToken);
        }
      }
    }, "15155eeb8bc5dacab2565ad7720d6178");
    // The configuration's factory builds the actual SQLite helper from the name and the callback,
    // and a null name gives an in-memory database.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    // Only the token table is observed, so observers can be notified of changes to it alone.
    return new android.arch.persistence.room.InvalidationTracker(this, "token");
  }

  @Override
  public TokenDao tokenDao() {
    // After the first creation the DAO is returned without locking. The check inside the lock
    // stops two racing threads from each building an instance.
    if (_tokenDao != null) {
      return _tokenDao;
    } else {
      synchronized(this) {
        if(_tokenDao == null) {
          _tokenDao = new TokenDaoImpl(this);
        }
        return _tokenDao;
      }
    }
  }
}
