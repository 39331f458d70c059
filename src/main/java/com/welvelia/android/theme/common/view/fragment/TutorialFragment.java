/*
 * Builds a TutorialView, restores the current page index, gets tutorial items, and reports when
 * the user finishes. The index comes from the arguments or, failing that, from a secure preference
 * that savePageIndex() writes. Items come from a cached list in the arguments or else from
 * ThemeLoader, which calls back into onTutorialsLoaded()/onFailure(). The route decides the
 * variant: "/theme/start/tutorial" is the start-up tutorial in the INNER panel, which reports to a
 * PageSelectionListener and sets the window background; other routes use the OUTER panel and the
 * view background.
 */
package com.welvelia.android.theme.common.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.common.view.data.TutorialData;
import com.welvelia.android.theme.common.view.screen.TutorialView;
import com.welvelia.android.theme.common.view.selection.PageSelectionListener;
import com.welvelia.android.theme.licensing.ThemeLoader;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.util.device.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorial screen
 */
public abstract class TutorialFragment extends ThemeScreenController implements TutorialView.TutorialListener, ThemeLoader.TutorialListener {

    /**
     * Journal
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TutorialFragment.class);

    /**
     * Page tag
     */
    protected String pageTag;

    /**
     * Callback
     */
    private PageSelectionListener callback = null;

    /**
     * Tutorial items
     */
    protected List<TutorialData> tutorials = new ArrayList<TutorialData>();
    /**
     * 0 means no saved page; a nonzero value is used as the background image value in
     * restorePageIndex().
     */
    protected int pageIndex = 0;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String pageTag, Bundle args) {
        return createTutorialView(inflater, container, pageTag, args);
    }

    /*****************************************************************************
     * Builder
     *****************************************************************************/

    /**
     * Constructor
     *
     * @param host host
     * @param args arguments
     */
    public TutorialFragment(ActivityHost host, Bundle args) {
        super(host, args);
    }

    /*****************************************************************************
     * Interface methods
     *****************************************************************************/

    public TutorialView createTutorialView(LayoutInflater inflater, ViewGroup container, String pageTag, Bundle args) {
        // The view is built once and reused, but the argument and index handling below runs on
        // every call.
        super.inflateScreen(inflater, container, pageTag, args);

        this.pageTag = pageTag;

        BaseToolbarManager manager = getPresenter(pageTag, args);

        // Create view
        if (screen == null) {
            screen = new TutorialView(activity, inflater, container, manager);
            ((TutorialView) screen).setListener(this);
        }

        // Show close label
        if ("/theme/tutorial".equals(pageTag)) {
            ((TutorialView) screen).showCloseLabel();
        }

        // Hide toolbar
        if (manager != null) {
            manager.setVisibility(View.GONE);
        }

        // Restore page index
        boolean cached = false;
        if (args != null) {
            // A cached list under "ttc_bk_l" is applied at once through onTutorialsLoaded(), so no
            // loader runs for it.
            pageIndex = args.getInt("ttc_bki_br", 0);
            if (args.containsKey("ttc_bk_l")) {
                cached = true;
                setTutorialItems(args.<TutorialData>getParcelableArrayList("ttc_bk_l"));
                onTutorialsLoaded(tutorials);
            }
        }
        // Example: arguments give 0 and the preference holds 3, so pageIndex becomes 3.
        if (pageIndex == 0) {
            pageIndex = Prefs.getSecureInt(app, "theme_ttc_pki_br", 0);
        }

        ((TutorialView) screen).showError(false);

        if (!cached) {
            // Load tutorials
            if ("/theme/start/tutorial".equals(pageTag)) {
                // The start-up route loads items directly; other routes load the tutorial first,
                // and onFinished() then loads the items.
                new ThemeLoader(app).loadTutorialItems(this);
            } else {
                new ThemeLoader(app).loadTutorial(this);
            }
        }

        restorePageIndex();

        return (TutorialView) screen;
    }
    /**
     * Set tutorial items
     */
    public void setTutorialItems(ArrayList<TutorialData> tutorialItems) {
        // Null becomes an empty list, so this setter never leaves tutorials null.
        if (tutorialItems != null) {
            this.tutorials = tutorialItems;
        } else {
            this.tutorials = new ArrayList<TutorialData>();
        }
    }

    /**
     * Set user callback
     */
    public void setCallback(PageSelectionListener callback) {
        this.callback = callback;
    }

    /**
     * Go back
     */
    protected void navigateBack() {
        // With a callback (the start controller) the tutorial reports itself finished so the start
        // sequence moves on; otherwise it simply goes back.
        if (callback != null) {
            callback.onPageSelected("/theme/start/tutorial");
        } else {
            getRouter().goBack();
        }
    }

    @Override
    public void onPageChanged(int index) {
        // Do nothing
    }

    @Override
    public void onStartClicked() {
        navigateBack();
    }

    @Override
    public void onCloseClicked() {
        navigateBack();
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/theme/tutorial"};
    }

    @Override
    public void onTitleChanged(String pageTag) {
        // Releases the view, so the next createTutorialView() builds a new one.
        super.onTitleChanged(pageTag);

        // Clear screen
        if (screen != null) {
            ((TutorialView) screen).release();
            screen = null;
        }
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String pageTag, Bundle args) {
        if (pageTag.equals("/theme/start/tutorial")) {
            return KeyHandlingScreen.PanelPosition.INNER;
        } else {
            return KeyHandlingScreen.PanelPosition.OUTER;
        }
    }

    /**
     * Restore page index
     */
    protected void restorePageIndex() {
        // Only a nonzero index with a live view is applied. The start route puts it on the window
        // background and sets 0 on the view image.
        if ((pageIndex != 0) && (screen != null)) {
            if ("/theme/start/tutorial".equals(pageTag)) {
                android.support.design.widget.WindowBackgroundManager.of((AppCompatActivity) activity).setBackground(activity.getResources(), pageIndex);
                ((TutorialView) screen).setBackgroundImage(0);
            } else {
                ((TutorialView) screen).setBackgroundImage(pageIndex);
            }
        }
    }

    @Override
    public void onTutorialsLoaded(List<TutorialData> result) {
        this.tutorials = result;
    }

    @Override
    public void onFailure() {
        // On the start path a load failure counts as finished, so start-up is not held up;
        // elsewhere the view shows its error state.
        if (callback != null) {
            // Discard
            callback.onPageSelected("/theme/start/tutorial");
        } else {
            // Show error
            if (screen != null) {
                ((TutorialView) screen).showError(true);
            }
        }
    }

    @Override
    public void onFinished() {
        new ThemeLoader(app).loadTutorialItems(this);
    }

    /**
     * Only a nonzero index is stored. Example: 2 is written, while 0 or a missing key leaves the
     * preference unchanged.
     */
    public static void savePageIndex(Context ctx, Bundle args) {
        if (args != null) {
            int next = args.getInt("ttc_bki_br", 0);
            if (next != 0) {
                Prefs.putSecureInt(ctx, "theme_ttc_pki_br", next);
            }
        }
    }

}
