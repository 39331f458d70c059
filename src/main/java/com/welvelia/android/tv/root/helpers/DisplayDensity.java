package com.welvelia.android.tv.root.helpers;

import android.content.Context;

/**
 * Class utilitaire pour convertir des dimensions suivant la densité d'affichage
 */

public class DisplayDensity {

    public static Integer dpToPx(Context context, Float dimension) {
        if (dimension == null) return null;
        // Null stays null. The result truncates toward zero: 10.5 dp at density 1.5 gives 15.75,
        // returned as 15.
        return (int) (dimension * context.getResources().getDisplayMetrics().density);
    }

}
