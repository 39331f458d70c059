/*
 * Hosts the generic login view for the TV account screen and adds two surfaces on top of it. The
 * first is a modal dialog holding a second login view for a chosen account provider. The second is
 * a bottom popup menu whose choices are forwarded to a ScreenListener. The popup reads the login
 * from the dialog's view while that dialog is showing and from the main view otherwise, so both
 * views share one action menu. release dismisses the dialog and drops the screen listener.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.ListPopupWindow;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.auth.AccountProviderItem;
import com.welvelia.android.auth.AuthCallback;
import com.welvelia.android.auth.GenericLoginView;
import com.welvelia.android.auth.LoginView;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.service.ConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginScreen2 extends AccountScreen {

    private GenericLoginView loginView;
    private static Logger log = LoggerFactory.getLogger(LoginScreen2.class);

    private final View anchor;
    private ScreenListener screenListener;
    private Dialog dialog;
    private GenericLoginView dialogLoginView;

    public LoginScreen2(Activity activity, LayoutInflater layoutInflater,
                        ViewGroup parent) {
        // The activity must be a MainView, whose theme helper is passed to the base screen; any
        // other activity type fails with a ClassCastException.
        super(activity, layoutInflater, parent, R.layout.tv_account_v2_screen, ((MainView) activity).getThemeHelper());

        this.loginView = (GenericLoginView) view.findViewById(R.id.generic_login_view);
        // The popup menu is anchored to this view, which gets a bottom margin equal to the
        // navigation bar height; the scroll view gets the same bottom inset.
        this.anchor = view.findViewById(R.id.anchor);

        ((FrameLayout.LayoutParams) anchor.getLayoutParams())
                .setMargins(0, 0, 0, SystemBarPadding.getNavigationBarHeight(activity));

        SystemBarPadding.applyBottomInset(((ScrollView) view.findViewById(R.id.scrollview)));
    }


    public LoginView getLoginView() {
        return this.loginView;
    }

    /**
     * Runs the base release first, then closes the dialog if it is open and drops the screen
     * listener, so later popup clicks reach nobody.
     */
    @Override
    public void release() {
        super.release();
        dismissDialog();
        loginView.onShown();
        screenListener = null;
    }

    /**
     * The mapping is the same whatever the feature check returns: true hides the page with GONE,
     * false makes it VISIBLE.
     */
    public void applyVisibility(Boolean visibility) {
        ConfigProvider configProvider = ((ConfigProvider) activity.getApplicationContext());
        if (configProvider.getServiceProvider().getFeatureConfig().isAvailable()) {
            if (visibility) {
                hidePage(View.GONE);
            } else {
                hidePage(View.VISIBLE);
            }
        } else {
            if (visibility) {
                this.hidePage(View.GONE);
            } else {
                this.hidePage(View.VISIBLE);
            }
        }
    }

    public void showMessage(String message) {

    }

    public void hideMessage(String message) {

    }

    /**
     * Sets the callbacks for the embedded login view only; the dialog's view gets its own listener
     * in showLoginDialog.
     */
    public void setLoginListener(AuthCallback listener) {
        loginView.setListener(listener);
    }

    /**
     * Each call builds a fresh dialog and login view preselected on the given provider, replacing
     * the stored references. The window is sized after show to 90% of screen width and 70% of
     * height, truncated: a 1920x1080 display gives 1728x756.
     */
    public void showLoginDialog(AccountProviderItem providerItem, AuthCallback listener) {
        dialogLoginView = new GenericLoginView(activity,null);
        dialogLoginView.setAccountSelected(providerItem,true);
        dialog = new MessageProgressDialog(activity,R.style.GenericLoginDialog);
        dialog.setContentView(dialogLoginView);
        dialogLoginView.setListener(listener);
        dialog.show();
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels * 0.9);
        int height = (int) (displayMetrics.heightPixels * 0.7);
        dialog.getWindow().setLayout(width,height);
    }


    /**
     * True only while a dialog exists and is on screen; a dismissed dialog stays stored but
     * reports false.
     */
    public boolean isDialogShowing() {
        return (dialog!=null && dialog.isShowing());
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }


    /**
     * Null until showLoginDialog has run, and after that it still returns the last dialog's view
     * even once that dialog is dismissed.
     */
    public LoginView getDialogLoginView() {
        return dialogLoginView;
    }

    public void setScreenListener(ScreenListener screenListener) {
        this.screenListener = screenListener;
    }

    /**
     * Builds a new modal popup on each call from the menu string array, full width and anchored to
     * the bottom anchor view.
     */
    public void showPopupMenu(final AccountProviderItem providerItem) {
        final ListPopupWindow menu = new ListPopupWindow(view.getContext());
        menu.setAdapter(ArrayAdapter.createFromResource(view.getContext(),R.array.accountmgr_login_menu_array,R.layout.theme_spinner_item));
        menu.setAnchorView(anchor);
        menu.setWidth(ListPopupWindow.MATCH_PARENT);
        menu.setHeight(ListPopupWindow.WRAP_CONTENT);
        menu.setAnimationStyle(R.style.Widget_SFR_BottomSheet_Animation);
        menu.setModal(true);

        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (screenListener!=null) {
                    // Positions follow the order of the menu string array: 0 and 1 both start a
                    // login, 2 asks for help, 3 removes the account, and any other position does
                    // nothing.
                    switch (position) {
                        case 0 :
                        case 1 : {
                            // The model starts with an empty login and password, and only the
                            // login is then filled in, from whichever login view the user is
                            // looking at.
                            LoginModel loginModel = new LoginModel.Builder("","").build();
                            if (isDialogShowing()) {
                                loginModel.setLogin(dialogLoginView.getLogin());
                            } else {
                                loginModel.setLogin(loginView.getLogin());
                            }
                            screenListener.onLogin(loginModel);
                            break;
                        }
                        case 2 :
                            screenListener.onShowHelp();
                            break;
                        case 3 :
                            screenListener.onRemoveAccount();
                            break;

                        default: break;
                    }

                }
                // Dismissed after every click, even when no screen listener is set.
                menu.dismiss();
            }
        });
        menu.show();
    }


    public interface ScreenListener {
        void onRemoveAccount();

        void onLogin(LoginModel loginModel);

        void onShowHelp();
    }
}
