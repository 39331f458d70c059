package com.welvelia.android.services.lib.view;

import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.common.ViewProvider;

/** A view to display password recovery view.
 *
 */
public interface PasswordRecoveryView extends ViewProvider
{
    /**
     * Password recovery listener used by the PasswordRecoveryView to send events.
     *
     */
    interface AccountViewListener
    {
        /**
         * Called when the view should be dismissed.
         */
        void onDismiss();

        /**
         * Called when the user wants to recover his account information.
         *
         * @param loginModel the login entered by the user
         */
        void onSubmit(LoginModel loginModel);

        /**
         * Called when the user selected the email option for password recovery.
         *
         * @param loginModel the login entered by the user
         */
        void onEmailChoice(LoginModel loginModel);

        /**
         * Called when the user selected the SMS option for password recovery.
         *
         * @param loginModel the login entered by the user
         */
        void onSmsChoice(LoginModel loginModel);

        /**
         * Called when the user wants to recover his account login.
         */
        void onLoginHelp();
    }

    /** Show an error in the forgotten password view with the given resource message id.
     *
     * @param messageRes the resource identifier for the message
     */
    void showError(int messageRes);

    /**
     * Show the authenticator choices.
     *
     * @param loginModel the login model containing the choices
     */
    void showChoices(LoginModel loginModel);

    /** Hide the error message.
     */
    void hideError();

    /**
     * Show the response to the password recovery request.
     */
    void showRecoveryResult(LoginModel loginModel);

    /** Clear the listeners on the forgotten password view's fields.
     */
    void clearListeners();

    /** Show the form fields.
     */
    void showForm();

    /** Hide the form fields.
     */
    void hideForm();
}
