package com.welvelia.android.tv.model.common.database;

import android.content.Context;
import android.database.SQLException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Methods to help with sql script execution & manipulation
 */
public class CipherSqlUtils {

	private static final Logger LOG = LoggerFactory.getLogger(CipherSqlUtils.class);

	/**
	 * Executes all the SQL statements in the given SQL script (fileName) contained in the assets directory
	 * on the given database.  You must supply the {@code Context} so that we can get access to the
	 * assets.
	 *
	 * Good for creating/upgrading the database when it's first opened when using {@link android.database.sqlite.SQLiteOpenHelper}
	 *
	 * @param context the context that we are to get the assets from
	 * @param db      the database to execute the file
	 * @param fileName the SQL script file name within the assets path.
	 */
	public static void executeScript(Context context, SQLiteDatabase db, String fileName) {
		InputStream sql = null;
		Scanner scanner = null;
		// A null db makes the call a no-op, and the asset is not even opened.
		if (null != db) {
			try {
				sql = context.getAssets().open(fileName);

				scanner = new Scanner(sql);
				// Splitting happens on every ';', so a ';' inside a string literal or trigger body
				// would cut that statement in two.
				scanner.useDelimiter(";");

				while (scanner.hasNext()) {
					try {
						String statement = scanner.next().trim();
						// A failing statement does not stop the script: later statements still
						// run, and no error reaches the caller.
						db.execSQL(statement);
					}
					catch (SQLException sqle) {
						// Skip the failing statement
					}
				}
			}
			catch (IOException e) {
				// Script cannot be read: nothing is executed
			}
			finally {
				// Both are closed however reading ended; errors while closing are dropped.
				try {
					if (sql != null) {
						sql.close();
					}
					if (scanner != null) {
						scanner.close();
					}
				}
				catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Binds the given {@code String} to the {@code SQLiteStatement} at the given {@code index} allowing
	 * for {@code null} values to be treated properly.
	 *
	 * @param statement the statement to bind
	 * @param index the index of the parameter
	 * @param value the value to bind (or {@code null}
	 */
	public static void bindString(SQLiteStatement statement, int index, String value) {
		// bindNull is used so that a null value is stored as SQL NULL.
		if (value != null) {
			statement.bindString(index, value);
		}
		else {
			// handle null value
			statement.bindNull(index);
		}
	}

	/**
	 * Binds the given {@code Integer} to the {@code SQLiteStatement} at the given {@code index} allowing
	 * for {@code null} values to be treated properly.
	 *
	 * @param statement the statement to bind
	 * @param index the index of the parameter
	 * @param value the value to bind (or {@code null}
	 */
	public static void bindInteger(SQLiteStatement statement, int index, Integer value) {
		if (value != null) {
			// The Integer is unboxed and bound as a 64-bit integer.
			statement.bindLong(index, value);
		}
		else {
			// handle null value
			statement.bindNull(index);
		}
	}

}
