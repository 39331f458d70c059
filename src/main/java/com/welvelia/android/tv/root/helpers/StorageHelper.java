/*
 * Locates app storage folders as file Uris and reports their size through StatFs, formatting byte
 * counts with octet-based units (o, Ko, Mo, Go). Size queries return -1 when the folder cannot be
 * read, and the formatters and percentage calculation receive that value unchanged.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * External storage helper
 */
public class StorageHelper {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(StorageHelper.class);

    /**
     * Find a mounted removable storage folder for the app's external files.
     *
     * @return removable storage folder
     */
    public static Uri findRemovableStorage(final Context context) {
        // Returns the first entry of getExternalFilesDirs that is non-null, removable and mounted.
        // The result is null below Lollipop, when no entry qualifies, or when a check throws.
        Uri rv = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                File[] dirs = context.getExternalFilesDirs(null);
                if (null != dirs && dirs.length > 0) {
                    for (File outDir : dirs) {
                        // getExternalFilesDirs can hold null entries for storage that is currently
                        // unavailable, hence the null check.
                        if (outDir != null
                                && Environment.isExternalStorageRemovable(outDir)
                                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(outDir))) {
                            rv = Uri.fromFile(outDir);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            //NO OP
        }
        return rv;
    }

    public static Uri getAppFilesUri(final Context context) {
        // Uses the external app files folder while external storage is mounted, and the internal
        // files folder otherwise.
        Uri uri = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) ?
                Uri.fromFile(context.getApplicationContext().getExternalFilesDir(null))
                : Uri.fromFile(context.getApplicationContext().getFilesDir());
        return uri;
    }

    /**
     * Returns -1 when StatFs cannot read the path. Sizes are accumulated in a double, so block
     * count times block size cannot overflow int on older API levels.
     */
    private static double getTotalBytes(final Uri folderUri) {
        double nTotalBlocks = -1;
        try {
            StatFs stat = new StatFs(folderUri.getPath());
            // Before API 18 only the int-returning StatFs methods exist; the long variants are
            // used from API 18 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //noinspection deprecation
                nTotalBlocks = stat.getBlockCount();
                //noinspection deprecation
                nTotalBlocks = nTotalBlocks * stat.getBlockSize();
            } else {
                nTotalBlocks = stat.getBlockCountLong();
                nTotalBlocks = nTotalBlocks * stat.getBlockSizeLong();
            }
        } catch (Exception e) {
            //NOOP
        }
        return nTotalBlocks;
    }

    public static double getAvailableBytes(final Uri folderUri) {
        double nAvailableBlocks = -1;
        try {
            StatFs stat = new StatFs(folderUri.getPath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //noinspection deprecation
                nAvailableBlocks = stat.getAvailableBlocks();
                //noinspection deprecation
                nAvailableBlocks = nAvailableBlocks * stat.getBlockSize();
            } else {
                nAvailableBlocks = stat.getAvailableBlocksLong();
                nAvailableBlocks = nAvailableBlocks * stat.getBlockSizeLong();
            }
        } catch (Exception e) {
            //NOOP
        }
        return nAvailableBlocks;
    }

    public static int getUsedPercent(final Uri folderUri) {
        double nTotalBlocks = getTotalBytes(folderUri);
        double nAvailableBlocks = getAvailableBytes(folderUri);
        int nUsedPercent = 0;
        // A total of 0, or the -1 failure value, yields 0 instead of dividing by it.
        if (nTotalBlocks > 0) {
            nUsedPercent = (int) (nAvailableBlocks * 100 / nTotalBlocks);
        }
        return nUsedPercent;
    }

    /**
     * Divides by 1024 at most three times, choosing o, Ko, Mo or Go. A value must exceed 1024 to
     * move up, so 1024 prints as 1024 o and 1536 as 2 Ko. Only the Go unit keeps two decimals, and
     * String.format uses the default locale for the decimal separator.
     */
    public static String formatSize(double size) {
        String rv = "";
        if (size > 1024) {
            size /= 1024;
            if (size > 1024) {
                size /= 1024;
                if (size > 1024) {
                    size /= 1024;
                    rv = String.format("%.2f", size) + " Go";
                } else {
                    rv = String.format("%.0f", size) + " Mo";
                }
            } else {
                rv = String.format("%.0f", size) + " Ko";
            }
        } else {
            // Zero and the -1 failure value from the byte queries land here, so -1 prints as -1 o.
            rv = String.format("%.0f", size) + " o";
        }
        return rv;
    }

    public static String formatSizeLong(long size) {
        return formatSize((double) size);
    }

    public static String formatTotalSize(final Uri folderUri) {
        return formatSize(getTotalBytes(folderUri));
    }

    public static String formatAvailableSize(final Uri folderUri) {
        return formatSize(getAvailableBytes(folderUri));
    }

}
