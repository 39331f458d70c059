// Stand-in for SQLCipher for Android's cursor type (net.zetetic:android-database-sqlcipher): see
// database/SQLiteDatabase for why the library stands in here. Rows are read from the SQLite database that
// database/SQLiteDatabase keeps decrypted while it is open.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
