package com.welvelia.android.theme.helper;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.welvelia.android.theme.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appliquer un padding pour prendre en compte la barre de navigation
 *
 */
public class SystemBarPadding {

    private static final Logger logger = LoggerFactory.getLogger(SystemBarPadding.class);

    /**
     * Vrai si on est sur tablette
     * @param context contexte
     * @return vrai si on est sur tablette
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.theme_action_bar_is_tablet);
    }

    /**
     * Formate une couleur en "#RRGGBB" (sans alpha).
     * @param n couleur
     * @return couleur hexadécimale
     */
    public static String toHexColor(int n) {
        // The alpha byte is masked off, so 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", (0xFFFFFF & n));
    }

    /**
     *
     * @param layout layout to inset
     */
    public static void applyBottomInset(ViewGroup layout) {
        if (layout != null) {
            int bottom = getNavigationBarHeight(layout.getContext());

            if (bottom > 0) {
                // Replaces the bottom padding rather than adding to it, and keeps the other sides.
                // A null layout or a height of zero or less leaves the view untouched.
                layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(),
                        layout.getPaddingRight(), bottom);
                // Lets children draw into the padded area instead of being cut at it.
                layout.setClipToPadding(false);
            }
        }
    }

    /**
     *
     * @param snack snackbar to inset
     */
    public static void applySnackbarInset(Snackbar snack) {
        if(snack != null) {
            // add padding
            View layout = snack.getView();
            int bottom = getNavigationBarHeight(layout.getContext());

            if (bottom > 0) {
                layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(),
                        layout.getPaddingRight(), bottom);
            }
        }
    }

    /**
     * Hauteur de la barre de navigation (0 avant KitKat).
     * @param context contexte
     * @return hauteur en pixels
     */
    public static int getNavigationBarHeight(Context context) {
        int bottom = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = DisplayMetricsUtil.getBasicMetrics(display);
            DisplayMetrics displayMetrics = DisplayMetricsUtil.getDisplayMetrics(display);
            // Full display height minus app-visible height, e.g. 1920 - 1794 = 126 px. KitKat is
            // above API 17, so getDisplayMetrics always takes the getRealMetrics path here.
            bottom = displayMetrics.heightPixels - realDisplayMetrics.heightPixels;
        }

        return bottom;
    }
}
