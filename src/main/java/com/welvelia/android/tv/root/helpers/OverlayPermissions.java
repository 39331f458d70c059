/*
 * Checks, and triggers requests for, the system overlay and settings-write permissions. Both
 * checks return true below API 23 (M), where these permissions need no runtime grant, and
 * otherwise ask Settings. A request opens no screen itself. It wraps the permission in a
 * PermissionRequestException and passes it to ErrorHandler2. The overlay request is first gated by
 * a SettingsStore flag and throws PermissionDisabledException when that flag is off.
 */
package com.welvelia.android.tv.root.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.welvelia.android.tv.root.SFRTvApplication;

/**
 * Vérifie et demande les permissions système (superposition, écriture des paramètres).
 */

public class OverlayPermissions {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(OverlayPermissions.class);

    /**
     * Request codes that tell the results of the two settings screens apart. They are public and
     * non-final, so other code can reassign them.
     */
    public static int OVERLAY_REQUEST_CODE = 5469;
    public static int WRITE_SETTINGS_REQUEST_CODE = 5479;

    public enum PermissionType {
        OUTGOING_CALLS_PERMISSION("android.permission.PROCESS_OUTGOING_CALLS"),
        WRITE_SETTINGS_PERMISSION("android.permission.WRITE_SETTINGS"),
        OVERLAY_PERMISSION("android.permission.SYSTEM_ALERT_WINDOW");

        /**
         * The manifest permission string, used in both exception messages.
         */
        public String permissionName;

        PermissionType(String permissionName) {
            this.permissionName = permissionName;
        }
    }

    public static final class PermissionDisabledException extends Exception {
        public PermissionDisabledException(PermissionType permission) {
            super("Permission request disabled for " + permission.permissionName);
        }
    }

    public static final class PermissionRequestException extends Exception {
        /**
         * Public so that whoever catches this exception can read which permission to request.
         */
        public PermissionType permission;

        public PermissionRequestException(PermissionType permission) {
            super("Should request permission for " + permission.permissionName);
            this.permission = permission;
        }
    }

    public static boolean canDrawOverlays(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context));
    }

    @SuppressLint("NewApi")
    public static void requestOverlayPermission(SFRTvApplication app) throws PermissionDisabledException {
        // Checked before anything is routed, so a disabled flag stops the request with an
        // exception instead of reaching ErrorHandler2.
        if (!SettingsStore.isOverlayRequestPermissionEnabled(app)) {
            throw new PermissionDisabledException(PermissionType.OVERLAY_PERMISSION);
        }
        requestPermission(app, PermissionType.OVERLAY_PERMISSION);
    }

    public static void requestPermission(SFRTvApplication app, PermissionType permission) {
        // No request is made here directly. A PermissionRequestException is routed through
        // ErrorHandler2.handleError with a null first argument.
        new ErrorHandler2(app, app, null, null).handleError(null, new PermissionRequestException(permission));
    }

    public static boolean canWriteSettings(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(context));
    }
}
