/*
 * Screen controller for a 0-to-10 rating form. It inflates one NpsScreenView, sets the toolbar
 * title and listens for cancel and send. Sending passes the rating and comment to
 * AppDispatcher.reportError, sets thanksShown and shows a thanks toast. Leaving the screen through
 * onTitleChanged releases the view and tracks a dismiss event unless a rating was sent. Both
 * cancel and send finish the activity only when the router stack holds at most one entry.
 */
package com.welvelia.android.theme.nps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.app.AppDispatcher;
import com.welvelia.android.sea.common.SeaEnums;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.fragment.ThemeScreenController;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.widget.ThemeToast;

public class NpsScreen extends ThemeScreenController implements KeyHandlingScreen, NpsScreenView.Listener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(NpsScreen.class);

    private boolean thanksShown = false;

    @Override
    public ViewProvider inflateScreen(LayoutInflater layoutInflater, ViewGroup container, String screenName, Bundle params) {
        return createNpsView(layoutInflater,container,screenName,params);
    }

    public NpsScreen(ActivityHost router, Bundle bundle) {
        super(router, bundle);
    }

    /**
     * The view is built only when none exists, so repeated inflation reuses it and keeps its
     * listener. The title is set each time a presenter is available.
     */
    public NpsScreenView createNpsView(LayoutInflater layoutInflater, ViewGroup container, String screenName, Bundle params) {
        super.inflateScreen(layoutInflater, container, screenName, params);

        BaseToolbarManager helper = getPresenter(screenName, params);

        if ( screen == null ) {
            screen = new NpsScreenView(activity, layoutInflater, container, helper);
            ((NpsScreenView) screen).setListener(this);
        }

        if ( helper != null ) {
            helper.setTitle(R.string.theme_nps_title);
        }

        return (NpsScreenView) screen;
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        // Releasing and nulling the view here makes the next createNpsView build a fresh one.
        if ( screen != null ) {
            ((NpsScreenView)screen).release();
            screen = null;

            if ( !thanksShown ) { // Screen left without a rating having been sent
                AppDispatcher.trackMessage(app, SeaEnums.ToastEvent.DISMISS_NPS_SCREEN);
            }
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{ "/theme/nps" };
    }

    @Override
    public void onCancel() {
        if ( !(getRouter().getStack().size() > 1)) {
            activity.finish();
        }
    }

    @Override
    public void onSend(int nbStar, String text) {
        AppDispatcher.reportError(app, nbStar, text);
        // Set before the screen is left, so that onTitleChanged skips the dismiss event.
        thanksShown = true;
        ThemeToast.create(app, R.string.theme_nps_thanks_toast_message, Toast.LENGTH_LONG).show();
        if ( !(getRouter().getStack().size() > 1)) {
            activity.finish();
        }
    }

    @Override
    public PanelPosition resolvePanel(String panelName, Bundle paramAndValues) {
        return PanelPosition.OUTER;
    }
}
