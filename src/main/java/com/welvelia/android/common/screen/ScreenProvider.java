/*
 * Supplies a screen for a view id that the registry lacks; null means there is none.
 */
package com.welvelia.android.common.screen;

import com.welvelia.android.common.KeyHandlingScreen;

public interface ScreenProvider {
 KeyHandlingScreen findScreen(String viewId);
}
