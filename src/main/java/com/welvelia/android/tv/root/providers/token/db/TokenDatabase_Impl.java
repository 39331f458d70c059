package com.welvelia.android.tv.root.providers.token.db;

import android.arch.b.b.g;

import com.welvelia.android.tv.root.providers.token.db.dao.TokenDao;
import com.welvelia.android.tv.root.providers.token.db.dao.TokenDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Declares a single token table; the create statement, expected columns and table list must agree.
 */
public class TokenDatabase_Impl extends TokenDatabase {
  /**
   * Volatile so a thread that skips the lock still sees a fully built DAO.
   */
  private volatile TokenDao _tokenDao;

  @Override
  protected android.arch.b.a.c_2 b(android.arch.b.b.a_2 configuration) {
    final g _openCallback = new g(configuration, new g.a_2(2) {
      @Override
      public void b(android.arch.b.a.b_2 _db) {
        // One row per login. hash may not be NULL, while token and lastupdate may.
        _db.c("CREATE TABLE IF NOT EXISTS `token` (`login` TEXT NOT NULL, `hash` INTEGER NOT NULL, `token` TEXT, `lastupdate` INTEGER, PRIMARY KEY(`login`))");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Keeps a single row for this id; the string repeats the one passed after the callback, so
        // keep the two equal.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"15155eeb8bc5dacab2565ad7720d6178\")");
      }

      // Drops only the token table; room_master_table stays.
      @Override
      public void a(android.arch.b.a.b_2 _db) {
        _db.c("DROP TABLE IF EXISTS `token`");
      }

      @Override
      protected void d(android.arch.b.a.b_2 _db) {
        if (TokenDatabase_Impl.this.b != null) {
          for (int _i = 0, _size = TokenDatabase_Impl.this.b.size(); _i < _size; _i++) {
            TokenDatabase_Impl.this.b.get(_i).a(_db);
          }
        }
      }

      @Override
      public void c(android.arch.b.a.b_2 _db) {
        // The connection is stored in a before a(_db) runs and before entries of b receive it.
        TokenDatabase_Impl.this.a = _db;
        TokenDatabase_Impl.this.a(_db);
        if (TokenDatabase_Impl.this.b != null) {
          for (int _i = 0, _size = TokenDatabase_Impl.this.b.size(); _i < _size; _i++) {
            TokenDatabase_Impl.this.b.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void e(android.arch.b.a.b_2 _db) {
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsToken = new HashMap<String, android.arch.b.b.b.b_2.a_2>(4);
        // Flags mirror NOT NULL; login is the only key column, at position 1.
        _columnsToken.put("login", new android.arch.b.b.b.b_2.a_2("login", "TEXT", true, 1));
        _columnsToken.put("hash", new android.arch.b.b.b.b_2.a_2("hash", "INTEGER", true, 0));
        _columnsToken.put("token", new android.arch.b.b.b.b_2.a_2("token", "TEXT", false, 0));
        // Spelled lastupdate here, unlike lastUpdate in the other database; it must match the
        // create statement exactly.
        _columnsToken.put("lastupdate", new android.arch.b.b.b.b_2.a_2("lastupdate", "INTEGER", false, 0));
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysToken = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d> _indicesToken = new HashSet<android.arch.b.b.b.b_2.d>(0);
        final android.arch.b.b.b.b_2 _infoToken = new android.arch.b.b.b.b_2("token", _columnsToken, _foreignKeysToken, _indicesToken);
        final android.arch.b.b.b.b_2 _existingToken = android.arch.b.b.b.b_2.a(_db, "token");
        // Throws with both expected and found descriptions when they differ.
        if (! _infoToken.equals(_existingToken)) {
          throw new IllegalStateException("Migration didn't properly handle token(com.welvelia.android.tv.root.providers.token.db.entity.TokenEntity).\n"
                  + " Expected:\n" + _infoToken + "\n"
                  + " Found:\n" + _existingToken);
        }
      }
    }, "15155eeb8bc5dacab2565ad7720d6178");
    final android.arch.b.a.c_2.b_2 _sqliteConfig = android.arch.b.a.c_2.b_2.a(configuration.b).a(configuration.c).a(_openCallback).a();
    final android.arch.b.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.b.b.c_2 c() {
    // Must name the token table exactly as created above.
    return new android.arch.b.b.c_2(this, "token");
  }

  @Override
  public TokenDao tokenDao() {
    // Checked without the lock first, so calls after creation never synchronize.
    if (_tokenDao != null) {
      return _tokenDao;
    } else {
      // Checked again under the lock so two racing threads build only one instance.
      synchronized(this) {
        if(_tokenDao == null) {
          _tokenDao = new TokenDaoImpl(this);
        }
        return _tokenDao;
      }
    }
  }
}
