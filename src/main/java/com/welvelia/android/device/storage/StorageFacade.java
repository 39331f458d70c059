/*
 * Chooses, for each storage call, between StorageApi on level 8 and above and LegacyStorage below
 * it, using one flag read at class load. The folder constants also differ by branch: on level 8
 * and above they are Environment type names, and below it they are slash-prefixed paths. Each form
 * is what the matching getAppFilesDir and getPublicDir expect as their type argument. Passing
 * these constants rather than literal strings keeps the type in the form the chosen branch
 * expects.
 */
package com.welvelia.android.device.storage;

import android.content.Context;

import com.welvelia.android.core.AndroidVersion;

import java.io.File;

public class StorageFacade {
	
	public static final int apiLevel = AndroidVersion.getSdkVersion();
	public static final boolean atLeastApi8 = (apiLevel >= 8);
	
	/**
	 * For example, on level 8 and above picturesDirPath is Environment.DIRECTORY_PICTURES, while
	 * below it is /Pictures, which LegacyStorage appends to the path.
	 */
	public static final String alarmsDirPath = atLeastApi8 ? StorageApi.alarmsDirType : LegacyStorage.alarmsDir; 
	public static final String notificationsDirPath = atLeastApi8 ? StorageApi.notificationsDirType : LegacyStorage.notificationsDir; 
	public static final String ringtonesDirPath = atLeastApi8 ? StorageApi.ringtonesDirType: LegacyStorage.ringtonesDir; 
	public static final String musicDirPath = atLeastApi8 ? StorageApi.musicDirType : LegacyStorage.musicDir; 
	public static final String podcastsDirPath = atLeastApi8 ? StorageApi.podcastsDirType : LegacyStorage.podcastsDir; 
	public static final String picturesDirPath = atLeastApi8 ? StorageApi.picturesDirType : LegacyStorage.picturesDir; 
	public static final String moviesDirPath = atLeastApi8 ? StorageApi.moviesDirType : LegacyStorage.moviesDir; 
	public static final String downloadDirPath = atLeastApi8 ? StorageApi.downloadDirType : LegacyStorage.downloadDir; 
	public static final String dcimDirPath = atLeastApi8 ? StorageApi.dcimDirType : LegacyStorage.dcimDir; 
	
	
	public static File getExternalStorageRoot() {
		return atLeastApi8 ? StorageApi.getExternalStorageRoot() : LegacyStorage.getExternalStorageRoot();
	}
	
	public static File getAppFilesDir(Context context, String type) {
		return atLeastApi8 ? StorageApi.getAppFilesDir(context, type) : LegacyStorage.getAppFilesDir(context, type);
	}
	
	public static File getPublicDir(Context context, String type) {
		return atLeastApi8 ? StorageApi.getPublicDir(context, type) : LegacyStorage.getPublicDir(context, type);
	}
	
	public static File getAppCacheDir(Context context) {
		return atLeastApi8 ? StorageApi.getAppCacheDir(context) : LegacyStorage.getAppCacheDir(context);
	}

	/**
	 * No databases directory getter is exposed here; either branch of this call creates that
	 * directory as a side effect.
	 */
	public static File getAppDatabaseFile(Context context, String databaseName) {
		return atLeastApi8 ? StorageApi.getAppDatabaseFile(context, databaseName) : LegacyStorage.getAppDatabaseFile(context, databaseName);
	}

}
