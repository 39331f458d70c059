/*
 * Callback contract letting a handler claim a selected menu item.
 */
package com.welvelia.android.theme.common;

import android.view.MenuItem;

public interface MenuItemListener {

	boolean onMenuItemSelected(MenuItem item);
}
