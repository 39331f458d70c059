/*
 * Theme delegate for the authenticator activity. It is built on the activity's own AppCompat
 * delegate and starts with an empty back stack. It exposes its router so the activity can
 * navigate. On back press from one of the four account-manager paths it calls popIfMatch for that
 * path and returns false without consulting the parent; for other paths, or when there is no
 * stack, the parent's handling decides.
 */
package com.welvelia.android.services.lib.view.activity;

import android.os.Bundle;

import com.welvelia.android.accounts.view.activity.AuthenticatorActivity;
import com.welvelia.android.common.navigation.BackStack;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.theme.helper.BezelThemeDelegate;

public class AuthenticatorPresenter extends BezelThemeDelegate {

    private static final String TAG = AuthenticatorPresenter.class.getSimpleName();

    public AuthenticatorPresenter(AuthenticatorActivity activity, String appName) {
        // createDelegate caches its instance in the activity, so this presenter and the activity
        // share one AppCompatDelegate.
        super(activity, activity.createDelegate(), appName);
        // Remise à zéro de la pile de retour
        navigator.setStack(new BackStack());
    }

    public static BezelThemeDelegate create(
            AuthenticatorActivity activity, Bundle savedInstanceState,
            int rootResource, boolean needActionBar,
            String appName) {
        // The activity casts the returned delegate back to AuthenticatorPresenter to reach
        // getNavigator, so this method must keep returning the instance it constructs.
        return new AuthenticatorPresenter(activity, appName)
                .initBezel(savedInstanceState, rootResource, needActionBar);
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        String current = getCurrentTag();
        BackStack backStack = navigator.getStack();
        // For login, change, confirm and update, the matching entry is passed to popIfMatch and
        // false is returned; super.onBackPressed is not called on those paths.
        if (backStack != null) {
            if ("/acctmgr/login".equals(current)) {
                backStack.popIfMatch("/acctmgr/login");
                return handled;
            } else if ("/acctmgr/change".equals(current)) {
                backStack.popIfMatch("/acctmgr/change");
                return handled;
            } else if ("/acctmgr/confirm".equals(current)) {
                backStack.popIfMatch("/acctmgr/confirm");
                return handled;
            } else if ("/acctmgr/update".equals(current)) {
                backStack.popIfMatch("/acctmgr/update");
                return handled;
            }
        }
        handled = super.onBackPressed();
        return handled;
    }

    public NavigationRouter getNavigator() {
        return navigator;
    }


}
