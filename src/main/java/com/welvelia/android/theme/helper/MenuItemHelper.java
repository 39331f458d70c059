package com.welvelia.android.theme.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MenuItem;

/**
 * Styles toolbar menu items with the theme: the item's icon takes the theme's control colours.
 */
public class MenuItemHelper {

    /**
     * Tints the item's icon with the theme's control colour list. A null item or an item without
     * icon is left as it is.
     */
    public static void applyMenuItemStyle(Context context, MenuItem menuItem) {
        if (menuItem == null || menuItem.getIcon() == null) {
            return;
        }
        Drawable icon = DrawableCompat.wrap(menuItem.getIcon().mutate());
        DrawableCompat.setTintList(icon, ThemeColors.getControlColorStateList(context));
        menuItem.setIcon(icon);
    }
}
