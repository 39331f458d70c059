/*
 * Looks up AudioManager's media-button register and unregister methods by reflection once, when
 * the class loads, and keeps them in static fields. registerMediaButton calls the cached register
 * method and does nothing if the lookup failed. Unchecked failures thrown inside the called method
 * are rethrown as they are, and checked ones are wrapped in Exception.
 */
package com.welvelia.android.tv.root.background.radio;

import android.content.ComponentName;
import android.media.AudioManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaButtonHelper {

	private static final Logger LOG = LoggerFactory.getLogger(MediaButtonHelper.class);

	static {
		// The two fields below have no initializers, so the values set here while the class
		// initializes are not reset to null afterwards.
		initMethods();
	}

	static Method registerMethod;
	static Method unregisterMethod;
	static void initMethods() {
		try {
			registerMethod = AudioManager.class.getMethod("registerMediaButtonEventReceiver", new Class[] { ComponentName.class });
			unregisterMethod = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", new Class[] { ComponentName.class });
		} catch (java.lang.NoSuchMethodException e) {
			// Methods not available on this platform
		}
	}

	public static void registerMediaButton(final AudioManager audioManager, final ComponentName component) throws Exception {
		if (registerMethod != null) {
			try {
				registerMethod.invoke(audioManager, component);
			} catch (InvocationTargetException e) {
				// Reflection wraps whatever the target threw, so the cause is unwrapped to let
				// callers see the original RuntimeException or Error.
				final Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException)cause;
				} else if (cause instanceof Error) {
					throw (Error)cause;
				} else {
					throw new Exception(e);
				}
			} catch (IllegalAccessException e) {
				// Ignored
			}
		}
	}

}
