/*
 * Builds external storage directory paths by hand from the storage root; StorageFacade uses it
 * below level 8. App-specific paths take the form root + /Android/data/ + package name + a
 * subfolder. Every directory getter calls mkdirs before returning, and ignores its result, so the
 * directory may still be missing. The public folder constants start with a slash so they can be
 * appended directly to a path.
 */
package com.welvelia.android.device.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class LegacyStorage {
	
	public static final String alarmsDir = "/Alarms";
	public static final String notificationsDir = "/Notifications";
	public static final String ringtonesDir = "/Ringtones";
	public static final String musicDir = "/Music";
	public static final String podcastsDir = "/Podcasts";
	public static final String picturesDir = "/Pictures";
	public static final String moviesDir = "/Movies";
	public static final String downloadDir = "/Download";
	public static final String dcimDir = "/DCIM";
	
    private static final String androidDataPath = "/Android/data/";

    private static final String cacheDirName = "/cache";
	private static final String filesDirName = "/files";
	private static final String databasesDirName = "/databases";
	
	public static String getExternalStoragePath() {
		File externalStorageDir = getExternalStorageRoot();
		return externalStorageDir.toString();
	}
	
	public static File getExternalStorageRoot() {
		// For the model name GT-P1000, compared without case, a fixed external SD path replaces
		// the platform default root.
		boolean isSdCardDirNeeded = Build.MODEL.equalsIgnoreCase("GT-P1000");
		return isSdCardDirNeeded ? new File("/mnt/sdcard/external_sd") : Environment.getExternalStorageDirectory();
	}
	
	public static File getAppFilesDir(Context context, String type) {
		String packageName = context.getPackageName();
		String externalStoragePath = getExternalStoragePath();
		// With root /mnt/sdcard, package com.example and type /Music, this yields
		// /mnt/sdcard/Android/data/com.example/files/Music. The type must therefore start with a
		// slash, as the constants here do.
		String dirPath = externalStoragePath + androidDataPath + packageName + filesDirName;
		if (type != null) {
			dirPath += type;
		}
		File f = new File(dirPath);
		f.mkdirs();
		return f;
	}
	
	public static File getPublicDir(Context context, String type) {
		// A null type returns the storage root itself, after calling mkdirs on it.
		String dirPath = getExternalStoragePath();
		if (type != null) {
			dirPath += type;
		}
		File f = new File(dirPath);
		f.mkdirs();
		return f;
	}
	
	
	public static File getAppCacheDir(Context context) {
		String packageName = context.getPackageName();
		String externalStoragePath = getExternalStoragePath();
		String dirPath = externalStoragePath + androidDataPath + packageName + cacheDirName;
		File f = new File(dirPath);
		f.mkdirs();
		return f;
	}
	
	public static File getAppDatabasesDir(Context context) {
		String packageName = context.getPackageName();
		String externalStoragePath = getExternalStoragePath();
		String dirPath = externalStoragePath + androidDataPath + packageName + databasesDirName;
		File f = new File(dirPath);
		f.mkdirs();
		return f;
	}
	
	
	public static File getAppDatabaseFile(Context context, String databaseName) {
		// Calling the databases getter creates the folder, so the file's parent exists; the
		// database file itself is not created here.
		String dbDirPath = getAppDatabasesDir(context).toString();
		String filePath = dbDirPath + "/" + databaseName;
		return new File(filePath);
	}

	
}
