/*
 * Saves editor changes with apply where AndroidVersion reports support for it, and with commit
 * otherwise; the boolean result of commit is discarded.
 */
package com.welvelia.android.device.storage;

import android.content.SharedPreferences;

import com.welvelia.android.core.AndroidVersion;

public class PrefsEditor {
	
	public static void commitEditor(SharedPreferences.Editor editor) {
		if (AndroidVersion.supportsEditorApply) {
			EditorCompat.applyEditor(editor);
		} else {
			editor.commit();
		}
	}

}
