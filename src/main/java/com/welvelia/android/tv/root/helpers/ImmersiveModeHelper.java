/*
 * Reapplies system UI visibility flags from the application's feature config after screen
 * transitions, when the window regains focus, on an unhandled zero visibility and on the last back
 * press. After transitions it also sets the requested orientation and the left view lock. Each
 * transition hook first checks whether the target screen implements SystemUiFilter,
 * OrientationFilter or VisibilityFilter and lets it opt out for its key; otherwise the default
 * behaviour applies. transformSave, transformRestore and canRoute only delegate to
 * BezelThemeDelegate.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.SFRViewAnimator;
import com.welvelia.android.tv.root.SFRTvApplication;

public class ImmersiveModeHelper extends BezelThemeDelegate {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ImmersiveModeHelper.class);

    protected ImmersiveModeHelper(AppCompatActivity activity) {
        super(activity);
    }

    /**
     * Both branches set the same animation mode, so the direction does not change which mode the
     * animator gets.
     */
    @Override
    public void onAnimate(SFRViewAnimator view, boolean animateIn) {
        if (animateIn) {
            view.setModeAnim(5);
        } else {
            view.setModeAnim(5);
        }
    }

    /**
     * Hides the system UI after the transition unless the target screen is a SystemUiFilter that
     * accepts the target key; a screen that is not a filter, including null, gets the default.
     */
    @Override
    protected void onAfterTransition(KeyHandlingScreen router, String fromKey, KeyHandlingScreen screen, String toKey, Bundle args) {
        boolean setSystemUi = true;
        if (screen instanceof SystemUiFilter) {
            SystemUiFilter filter = (SystemUiFilter) screen;
            if (filter.accepts(toKey)) {
                setSystemUi = false;
            }
        }
        if (setSystemUi) {
            hideSystemUi();
        }
    }

    /**
     * Unless the target screen is an OrientationFilter that handles the key itself, this requests
     * sensor-driven landscape on devices SystemBarPadding reports as tablets and fixed portrait on
     * all others.
     */
    @Override
    protected void onTransitionEnd(KeyHandlingScreen router, String fromKey, KeyHandlingScreen screen, String toKey, Bundle args) {
        boolean setOrientation = true;
        if (screen instanceof OrientationFilter) {
            OrientationFilter filter = (OrientationFilter) screen;
            if (filter.handleOrientation(toKey)) {
                setOrientation = false;
            }
        }
        if (setOrientation) {
            activity.setRequestedOrientation(SystemBarPadding.isTablet(activity)
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * A boolean under the vlh_bkb_lh extra decides the left view lock and takes precedence over
     * the screen's panel position. Without it, INNER_RIGHT locks, OUTER leaves the current lock as
     * it is, and every other position unlocks. A VisibilityFilter that accepts the key skips all
     * of this.
     */
    @Override
    protected void applyLockState(KeyHandlingScreen router, String fromKey, KeyHandlingScreen screen, String toKey, Bundle extras) {
        boolean setLock = true;
        if (screen instanceof VisibilityFilter) {
            VisibilityFilter filter = (VisibilityFilter) screen;
            if (filter.accepts3(toKey)) {
                setLock = false;
            }
        }
        if (setLock) {
            boolean locked = false;
            boolean set = false;
            // containsKey is checked first so that an explicit false can be told apart from a
            // missing key, since getBoolean returns false for both.
            if (extras!=null && extras.containsKey("vlh_bkb_lh")) {
                locked = extras.getBoolean("vlh_bkb_lh");
                set = true;
            }

            if (set) {
                lockLeftView(locked);
            } else {
                KeyHandlingScreen.PanelPosition position = screen.resolvePanel(toKey, extras);
                switch (position) {
                    case INNER_RIGHT: {
                        lockLeftView(true);
                        break;
                    }
                    case OUTER: {
                        // ignore
                        break;
                    }
                    default:
                        lockLeftView(false);
                        break;
                }
            }
        }
    }

    /**
     * Hides the system UI again when the parent does not handle a visibility of 0.
     *
     * @return false when the system UI had to be hidden again
     */
    @Override
    public boolean handleSystemUiVisibility(int visibility) {
        // Example: if the parent returns false and visibility is 0, the UI is hidden and false is
        // returned; with visibility 2 the method returns true and nothing is hidden.
        if (super.handleSystemUiVisibility(visibility)) {
            return true;
        }
        if (visibility != 0) {
            return true;
        }
        hideSystemUi();
        return false;

    }

    @Override
    public boolean handleBack(boolean last) {
        // The parent gets the back press first. When it does not consume it and this is the last
        // entry, the system UI is hidden and the press counts as handled; otherwise false is
        // returned.
        if (super.handleBack(last)) {
            return true;
        }
        if (last) {
            hideSystemUi();
            return true;
        }
        return false;
    }

    /**
     * Hides the system UI again when the window gets the focus back, unless the current screen's
     * SystemUiFilter accepts its key.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        final String tag = getCurrentTag();
        final KeyHandlingScreen screen = getFragment(tag);
        if (hasFocus && !(screen instanceof SystemUiFilter && ((SystemUiFilter) screen).accepts(tag))) {
            hideSystemUi();
        }
    }

    /**
     * Applies the system UI visibility flags configured for the application.
     */
    public void hideSystemUi() {
        // The application context must be an SFRTvApplication, otherwise the cast throws
        // ClassCastException; the flags value is whatever the feature config's getSize returns.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                ((SFRTvApplication) activity.getApplicationContext()).getServiceProvider().getFeatureConfig().getSize()
        );
    }

    @Override
    public Bundle transformSave(Bundle bundle) {
        return super.transformSave(bundle);
    }

    @Override
    public Bundle transformRestore(Bundle bundle) {
        return super.transformRestore(bundle);
    }


    @Override
    public boolean canRoute(Intent intent) {
        return super.canRoute(intent);
    }

    /**
     * Returning true skips hiding the system UI for the key.
     */
    public interface SystemUiFilter {
        boolean accepts(String key);
    }
    /**
     * Returning true skips the left view lock update for the key.
     */
    public interface VisibilityFilter {
        boolean accepts3(String key);
    }

    /**
     * Returning true skips the orientation change for the key.
     */
    public interface OrientationFilter {
        boolean handleOrientation(String key);
    }
}
