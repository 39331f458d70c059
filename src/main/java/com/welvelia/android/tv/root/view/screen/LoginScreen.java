/*
 * Contract between a login presenter and its view: the view switches between account confirmation
 * and a login form, shows errors and progress, and reports user actions through LoginListener,
 * whose model arguments carry the entered credentials.
 */
package com.welvelia.android.tv.root.view.screen;

import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.common.ViewProvider;

public interface LoginScreen extends ViewProvider {


    void showErrorResId(int errorId);

    void showAccount(LoginModel account);

    void showErrorMessage(CharSequence msg);

    void hideError();

    void showLoginForm(LoginModel account);

    void showProgress();

    void hideProgress();

    void unbind();

    /**
     * Call backs
     */
    public interface LoginListener {
        void onCancelRequested();
        void onManualConnect(LoginModel account);
        void onForgotPasswordRequested();
        void onAutoConnect(LoginModel account);
        void onConfirmAccount(LoginModel account);
        void onSwitchAccount(LoginModel account);
    }
}
