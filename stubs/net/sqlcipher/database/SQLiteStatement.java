// Stand-in for SQLCipher for Android's compiled statement (net.zetetic:android-database-sqlcipher): see
// SQLiteDatabase. Runs on the decrypted working copy and has the database written back encrypted once a change is
// committed.
package net.sqlcipher.database;

public class SQLiteStatement {

    private final SQLiteDatabase database;
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(SQLiteDatabase database, android.database.sqlite.SQLiteStatement statement) {
        this.database = database;
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void execute() {
        statement.execute();
        // Outside a transaction, each write here re-encrypts and rewrites the whole database file,
        // unlike SQLCipher, which encrypts only the pages SQLite writes.
        database.persistIfCommitted();
    }

    public long executeInsert() {
        long id = statement.executeInsert();
        database.persistIfCommitted();
        return id;
    }

    public int executeUpdateDelete() {
        int count = statement.executeUpdateDelete();
        database.persistIfCommitted();
        return count;
    }

    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }

    public void close() {
        statement.close();
    }
}
