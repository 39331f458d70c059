// Stand-in for SQLCipher for Android's database (net.zetetic:android-database-sqlcipher, the members the app calls):
// the library's native part (libsqlcipher, an Android binary) cannot be loaded in the JVM the app runs in here, so
// its Java classes stand in stubs/, ahead of the library's on the class path. The database is an ordinary SQLite
// database (android.database.sqlite) worked on in a decrypted copy while open; the file itself only ever holds it
// encrypted: AES-256-GCM under a key derived from the passphrase (PBKDF2-HMAC-SHA1 over a random salt kept at the
// head of the file), written back each time a change is committed and on close. A wrong passphrase is refused as
// SQLCipher refuses it ("file is not a database"); an empty one leaves the file unencrypted, as SQLCipher does.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import net.sqlcipher.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SQLiteDatabase {

    /** Creates the cursors of queries; the app passes none. */
    public interface CursorFactory {
    }

    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int KDF_ROUNDS = 64000;

    private final File file;
    private final File workingCopy;
    private final byte[] salt;
    private final SecretKeySpec key;
    private final android.database.sqlite.SQLiteDatabase database;

    /** SQLCipher loads its native library here; the stand-in has none to load. */
    public static void loadLibs(Context context) {
    }

    /** Opens (or creates) the encrypted database file with its passphrase. */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        try {
            return new SQLiteDatabase(file, password);
        } catch (IOException | GeneralSecurityException e) {
            throw new SQLiteException("file is not a database", e);
        }
    }

    /** The same, for the database file at this path. */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openOrCreateDatabase(new File(path), password, factory);
    }

    private SQLiteDatabase(File file, String password) throws IOException, GeneralSecurityException {
        this.file = file;
        byte[] stored = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        this.workingCopy = File.createTempFile(file.getName(), ".plain", file.getParentFile());
        if (password == null || password.isEmpty()) {
            this.salt = null;
            this.key = null;
            Files.write(workingCopy.toPath(), stored);
        } else {
            this.salt = stored.length > 0 ? Arrays.copyOf(stored, SALT_BYTES) : random(SALT_BYTES);
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KDF_ROUNDS, 256);
            this.key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
        }
        if (key == null) {
            // unencrypted: the working copy is the file's content
        } else if (stored.length > 0) {
            if (stored.length < SALT_BYTES + IV_BYTES) {
                throw new GeneralSecurityException("truncated");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, stored, SALT_BYTES, IV_BYTES));
            try {
                Files.write(workingCopy.toPath(), cipher.doFinal(stored, SALT_BYTES + IV_BYTES, stored.length - SALT_BYTES - IV_BYTES));
            } catch (GeneralSecurityException e) {
                workingCopy.delete();
                throw e;
            }
        } else {
            workingCopy.delete();
        }
        this.database = android.database.sqlite.SQLiteDatabase.openDatabase(workingCopy.getPath(), null,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY);
        database.disableWriteAheadLogging();
        persist();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** Writes the working copy back to the file, encrypted, unless a transaction is still open. */
    synchronized void persistIfCommitted() {
        if (database.isOpen() && !database.inTransaction()) {
            persist();
        }
    }

    private void persist() {
        try {
            if (key == null) {
                Files.copy(workingCopy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            byte[] iv = random(IV_BYTES);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(Files.readAllBytes(workingCopy.toPath()));
            File next = new File(file.getPath() + ".next");
            try (FileOutputStream out = new FileOutputStream(next)) {
                out.write(salt);
                out.write(iv);
                out.write(sealed);
            }
            Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | GeneralSecurityException e) {
            throw new SQLiteException("cannot write " + file, e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CipherCursor(database.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
        persistIfCommitted();
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
        persistIfCommitted();
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(this, database.compileStatement(sql));
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
        persistIfCommitted();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public boolean isDbLockedByCurrentThread() {
        return database.isDbLockedByCurrentThread();
    }

    @SuppressWarnings("deprecation")
    public boolean isDbLockedByOtherThreads() {
        return database.isDbLockedByOtherThreads();
    }

    public int getVersion() {
        return database.getVersion();
    }

    public void setVersion(int version) {
        database.setVersion(version);
        persistIfCommitted();
    }

    public synchronized void close() {
        if (database.isOpen()) {
            persist();
            database.close();
        }
        workingCopy.delete();
        new File(workingCopy.getPath() + "-journal").delete();
    }

    /** A query's rows, read from the decrypted working copy. */
    private static class CipherCursor extends android.database.CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
