/*
 * Reads the system brightness setting once as a 0 to 1 value, and overrides or restores the
 * brightness of one activity's window through its layout attributes.
 */
package com.welvelia.android.tv.root.helpers;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

public class ScreenBrightnessHelper {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ScreenBrightnessHelper.class);

    private float brightness = 0;
    private Activity activity = null;

    private ScreenBrightnessHelper(final Activity activity, final float brightness) {
        this.activity = activity;
        this.brightness = brightness;
    }

    /**
     * In manual mode the system setting (0 to 255) is read; in automatic mode, or when the setting
     * is missing, 128 is used. The result is scaled to 0..1, so 128 becomes about 0.502.
     */
    public static ScreenBrightnessHelper forActivity(final Activity activity) {
        int brightness = 0;
        if (activity.getWindow().getAttributes().screenBrightness > 0f) {
            // current window brightness is not taken into account
        }
        try {
            if (Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } else {
                //default brightness

                brightness = 128;
            }
        } catch (Settings.SettingNotFoundException e) {
            //default brightness
            brightness = 128;
        }
        return new ScreenBrightnessHelper(activity, (float) brightness / 255);
    }

    /**
     * Returns the window's own override, which is negative while no override is set.
     */
    public float getBrightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * The attributes must be written back with setAttributes for the window to apply the new
     * value.
     */
    public void setBrightness(float brightness) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * -1 clears the override, so the window follows the system brightness again.
     */
    public void resetBrightness() {
        setBrightness(-1f);
    }
}
