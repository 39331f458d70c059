package dorsafen.nmp.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevicePermissions {
    private static final String TAG = "DevicePermissions";
    private static final int VERSION_CODE_M = 23;

    /**
     * Collects the per-volume app directories, which getPackageLocations' callers use as prefixes.
     * Entries can be null when a volume is unavailable, so both loops skip null.
     */
    @TargetApi(19)
    private static List<File> getPackageLocations(Context context) {
        List<File> allAppPaths = new ArrayList<>();
        Collections.addAll(allAppPaths, context.getExternalCacheDirs());
        Collections.addAll(allAppPaths, context.getExternalFilesDirs(null));
        Collections.addAll(allAppPaths, context.getObbDirs());
        return allAppPaths;
    }

    public static boolean isReadPermissionGranted(Context appContext, String downloadPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (downloadPath.startsWith("file://")) {
            for (File path : getPackageLocations(appContext)) {
                if (path != null && downloadPath.startsWith("file://" + path.getAbsolutePath())) {
                    NMPLog.d(TAG, "Download file is within application package location");
                    return true;
                }
            }
            // checkPermission returns 0 when the permission is granted, so any other code counts
            // as denied.
            int errorCode = appContext.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", Process.myPid(), Process.myUid());
            if (errorCode != 0) {
                NMPLog.e(TAG, "PERMISSION ERROR: ERROR_NO_STORAGE_ACCESS");
                return false;
            }
        }
        return true;
    }

    public static boolean isWritePermissionGranted(Context appContext, String storagePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (File path : getPackageLocations(appContext)) {
            // Compared against the plain path with no scheme, unlike the read check.
            if (path != null && storagePath.startsWith(path.getAbsolutePath())) {
                NMPLog.d(TAG, "Storage path is within application package location");
                return true;
            }
        }
        int errorCode = appContext.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", Process.myPid(), Process.myUid());
        if (errorCode != 0) {
            NMPLog.e(TAG, "PERMISSION ERROR: ERROR_NO_STORAGE_ACCESS");
            return false;
        }
        return true;
    }
}
