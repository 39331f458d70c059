/*
 * Classifies the screen as 1 or 3 from the default display's size and rotation, and caches the
 * first answer in a static field. isPortrait instead reads the current size on every call.
 */
package com.welvelia.android.util;

import android.app.Activity;
import android.view.Display;
import android.view.Surface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(DisplayUtils.class);
	
	/**
	 * Zero means not yet computed, and nothing here resets it once it is set.
	 */
	protected static int orientation=0;
	
	/**
	 * obtient l'orientation de l'écran, nécéssite d'injecter une activity
	 */
	public static int getScreenOrientation(Activity iActivity) {
		
		if (orientation!=0) {
			return orientation;
			
		} else {
			
			int screenOrientation = 0;
			Display display = iActivity.getWindowManager().getDefaultDisplay();
			
			boolean isHeightGreater = display.getHeight() >= display.getWidth();
			
			boolean orientationIsZero = false;
			
			final int screenRotation = iActivity.getWindowManager().getDefaultDisplay().getRotation();
			orientationIsZero = (screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180);
			
			// The result follows the device's shape at rotation zero. For example, 1080x1920 at
			// ROTATION_0 gives 1, and the same device turned to ROTATION_90 reports 1920x1080,
			// which also gives 1.
			if (orientationIsZero) {
				if (isHeightGreater) {
					screenOrientation = 1;
				} else {
					screenOrientation = 3;
				}
			} else {
				if (isHeightGreater) {
					screenOrientation = 3;
				} else {
					screenOrientation = 1;
				}
			}
			orientation = screenOrientation;
		}
	    
		return orientation;
		
	}
	
	/**
	 * L'ecran est-il en mode portrait
	 */
	public static boolean isPortrait(Activity iActivity) {
		Display display = iActivity.getWindowManager().getDefaultDisplay();
		return display.getHeight() >= display.getWidth();
	}
	
}
