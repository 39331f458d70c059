/*
 * Resolves external storage directories through the platform helpers available from level 8;
 * StorageFacade picks this class on those levels. The folder type constants are Environment type
 * names, not slash paths as in LegacyStorage, because they are passed to getExternalFilesDir and
 * getExternalStoragePublicDirectory. Only the databases directory is built by hand, using the same
 * /Android/data/ layout as LegacyStorage.
 */
package com.welvelia.android.device.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

// API 8+
public class StorageApi {
	
	public static final String alarmsDirType = Environment.DIRECTORY_ALARMS;
	public static final String notificationsDirType = Environment.DIRECTORY_NOTIFICATIONS;
	public static final String ringtonesDirType = Environment.DIRECTORY_RINGTONES;
	public static final String musicDirType = Environment.DIRECTORY_MUSIC;
	public static final String podcastsDirType = Environment.DIRECTORY_PODCASTS;
	public static final String picturesDirType = Environment.DIRECTORY_PICTURES;
	public static final String moviesDirType = Environment.DIRECTORY_MOVIES;
	public static final String downloadDirType = Environment.DIRECTORY_DOWNLOADS;
	public static final String dcimDirType = Environment.DIRECTORY_DCIM;
	
	private static final String androidDataPath = "/Android/data/";
	
	private static final String databasesDirName = "/databases";
	
	
	// 8
	public static File getExternalStorageRoot() {
		// Applies the same GT-P1000 root override as LegacyStorage, so both branches agree on the
		// root for that model.
		boolean isSdCardDirNeeded = Build.MODEL.equalsIgnoreCase("GT-P1000");
		return isSdCardDirNeeded ? new File("/mnt/sdcard/external_sd") : Environment.getExternalStorageDirectory();
	}
	
	// 8
	public static File getAppFilesDir(Context context, String type) {
		// The platform resolves the app's external files folder, or its subfolder named by type
		// when type is non-null.
		return context.getExternalFilesDir(type);
	}
	
	// 8
	public static File getPublicDir(Context context, String type) {
		File publicDir;
		if (type == null) {
			// A null type falls back to the storage root, matching LegacyStorage.
			publicDir = getExternalStorageRoot();
		} else {
			publicDir = Environment.getExternalStoragePublicDirectory(type);
		}
		
		publicDir.mkdirs();	
		return publicDir;
	}
	
	// 8
	public static File getAppCacheDir(Context context) {
		// The platform supplies the cache folder; no mkdirs call is made here.
		return context.getExternalCacheDir();
	}
		
	// 8
	public static File getAppDatabasesDir(Context context) {
		String packageName = context.getPackageName();
		String externalStoragePath = String.valueOf(getExternalStorageRoot());
		// With root /mnt/sdcard and package com.example, this gives
		// /mnt/sdcard/Android/data/com.example/databases.
		String dirPath = externalStoragePath + androidDataPath + packageName + databasesDirName;
		File f = new File(dirPath);
		f.mkdirs();
		return f;
	}
     
	// 8
	public static File getAppDatabaseFile(Context context, String databaseName) {
		String dbDirPath = getAppDatabasesDir(context).toString();
		String filePath = dbDirPath + "/" + databaseName;
		return new File(filePath);
	}

	
}
