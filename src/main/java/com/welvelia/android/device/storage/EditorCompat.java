/*
 * Calls apply on the editor; PrefsEditor invokes it only when supportsEditorApply is true.
 */
package com.welvelia.android.device.storage;

import android.content.SharedPreferences;

// API 9+
public class EditorCompat {
	
	// 9
	public static void applyEditor(SharedPreferences.Editor editor) {
		editor.apply();
	}

}
