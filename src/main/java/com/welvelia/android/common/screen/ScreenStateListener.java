/*
 * Receives a bundle to restore values from, or to write values into when state is saved.
 */
package com.welvelia.android.common.screen;

import android.os.Bundle;

public interface ScreenStateListener {
	
    void onRestoreState(Bundle state);
	
	void onSaveState(Bundle state);
}
