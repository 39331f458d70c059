/*
 * Extends ImmersiveModeHelper for a TV screen. After the base lock handling, it selects an item in
 * the hub screen when the extra bundle carries a "bkuse" id. It also strips the "tvptgc_bks" entry
 * from saved state and copies it back on restore. createPage builds the helper and returns the
 * result of initBezel.
 */
package com.welvelia.android.theme.helper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.tv.root.helpers.ImmersiveModeHelper;
import com.welvelia.android.tv.root.view.controller.BezelHubScreen;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension de {@link ImmersiveModeHelper} qui gère la sélection du hub et l'état sauvegardé.
 * @see ImmersiveModeHelper
 */
public class TvBundleHelper extends ImmersiveModeHelper {

    private static final Logger LOG15 = LoggerFactory.getLogger(TvBundleHelper.class);

    protected TvBundleHelper(AppCompatActivity activity) {
        super(activity);
    }

    public static BezelThemeDelegate createPage(AppCompatActivity activity, Bundle savedInstanceState,
                                                int rootRes, boolean forcePortrait) {
        return new TvBundleHelper(activity).initBezel(savedInstanceState, rootRes, forcePortrait);
    }

    @Override
    protected void applyLockState(KeyHandlingScreen fragment, String label, KeyHandlingScreen delegate,
                                          String delegateLabel, Bundle extraBundle) {
        // The base handling runs first. The selection then applies only when getFragmentFor(HUB)
        // returns a BezelHubScreen, and the id is read as a long.
        super.applyLockState(fragment, label, delegate, delegateLabel, extraBundle);
        // update hubfragment si un id est passé
        if (extraBundle!= null && extraBundle.containsKey("bkuse") && getFragmentFor(PanelPosition.HUB) instanceof BezelHubScreen) {
            ((BezelHubScreen) getFragmentFor(PanelPosition.HUB)).setSelectedItem(extraBundle.getLong("bkuse"));
        }
    }

    @Override
    public Bundle transformSave(Bundle superState) {
        // The key is removed after the base save, so it is left out of the returned bundle
        // whatever the base class put in.
        Bundle b = super.transformSave(superState);
        // clean global state
        b.remove("tvptgc_bks");
        return b;
    }

    @Override
    public Bundle transformRestore(Bundle superState) {
        // The value is copied back only when the incoming bundle holds it; otherwise the base
        // result is returned unchanged.
        Bundle b = super.transformRestore(superState);
        // add back global state
        if (superState!= null) {
            if (superState.get("tvptgc_bks") != null) {
                b.putParcelable("tvptgc_bks", superState.getParcelable("tvptgc_bks"));
            }
        }
        return b;
    }
}
