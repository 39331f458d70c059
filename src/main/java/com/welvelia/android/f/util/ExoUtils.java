package com.welvelia.android.f.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Small helpers of the player stack: clock, main thread, display strings, files, bitrate.
 */
public class ExoUtils {

    private static Handler mainHandler;

    public static long now() {
        return System.currentTimeMillis();
    }

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task at once on the main thread, or posts it there. */
    public static void runOnMainThread(Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            getMainHandler().post(task);
        }
    }

    public static String toDisplayString(Object value) {
        return String.valueOf(value);
    }

    /** Deletes what the directory holds, and the directory itself when deleteSelf is set. */
    public static boolean deleteDirectory(File dir, boolean deleteSelf) {
        boolean ok = true;
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= child.isDirectory() ? deleteDirectory(child, true) : child.delete();
            }
        }
        if (deleteSelf && dir != null && dir.exists()) {
            ok &= dir.delete();
        }
        return ok;
    }

    public static boolean deleteRecursively(File dir) {
        return deleteDirectory(dir, true);
    }

    /** Bitrate to start adaptive playback with, before any bandwidth estimate: higher on Wi-Fi. */
    public static int getInitialBitrate(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean wifi = info != null && info.getType() != ConnectivityManager.TYPE_MOBILE;
        return wifi ? 2000000 : 800000;
    }
}
