/*
 * Reads the default display's metrics for a context and chooses by SDK level how to get the full
 * screen size: getRealMetrics from JELLY_BEAN_MR1, getRawWidth/getRawHeight by reflection from
 * ICE_CREAM_SANDWICH, and plain getMetrics below that. getWindowMetrics is the entry point, and
 * the protected helpers also work on any Display passed in.
 */
package com.welvelia.android.theme.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public abstract class DisplayMetricsUtil {

    /**
     * Calcul les dimensions réelles de l'affichage.
     * @param context contexte
     * @return dimensions
     */
    public static DisplayMetrics getWindowMetrics(Context context) {
        DisplayMetrics metrics = null;
        // Récupération du display par défaut
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Récupération des métrices
        metrics = getDisplayMetrics(display);
        return metrics;
    }

    protected static DisplayMetrics getDisplayMetrics(Display display) {
        DisplayMetrics metrics = null;
        // Récupération des métrices
        int sdkVer = Build.VERSION.SDK_INT;
        // The checks run from the highest level down, so each device takes the most complete
        // method its API offers; reordering them would send newer devices down a weaker path.
        if (sdkVer >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            metrics = getRealMetrics(display);
        } else if (sdkVer >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            metrics = getRawMetrics(display);
        } else {
            metrics = getBasicMetrics(display);
        }
        return metrics;
    }

    protected static DisplayMetrics getBasicMetrics(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected static DisplayMetrics getRawMetrics(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            // Both methods are looked up at runtime. If either is missing or its call fails, the
            // catch falls back to getBasicMetrics. On success only widthPixels and heightPixels
            // are set, and every other field stays as a new DisplayMetrics has it.
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            int realWidth = (Integer) mGetRawW.invoke(display);
            int realHeight = (Integer) mGetRawH.invoke(display);
            metrics.widthPixels = realWidth;
            metrics.heightPixels = realHeight;
        } catch (Exception e) {
            metrics = getBasicMetrics(display);
        }
        return metrics;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected static DisplayMetrics getRealMetrics(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return metrics;
    }

}
