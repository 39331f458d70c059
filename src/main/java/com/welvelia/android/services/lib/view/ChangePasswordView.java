package com.welvelia.android.services.lib.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.services.lib.R;
import com.welvelia.android.theme.widget.MessageProgressDialog;

/** The view displayed to modify the account password.
 * <p>
 * It will display the account name, 3 password entries (old, new and confirm new password)
 * and the change button. In case of error, it will also display the error message.
 */
public class ChangePasswordView implements ViewProvider
{
    /** Listener for the change password form submit */
    public interface ChangePasswordListener
    {
        /**
         * Called only after every form check passes. The confirmation value is not passed on.
         */
        public void onSubmit(final String oldPassword, final String newPassword);
    }

    /** Empty String */
    public static final String EMPTY = "";

    /** The view representing the change password form */
    private final View rootView;

    /** The header title and the current account */
    private final TextView headerTitle;
    private final TextView headerAccount;

    /** The old, new and confirm new password fields */
    private final EditText oldPasswordField;
    private final EditText newPasswordField;
    private final EditText confirmPasswordField;

    /** The submit button */
    private final Button submitButton;

    /** The error text label */
    private final TextView errorView;

    /** The new dialog displaying the change request progress */
    private MessageProgressDialog dialog;

    /** The listener to be notified of change form submit */
    private ChangePasswordListener listener = null;

    /** Create a view to modify the account password
     *
     * @param context - the context to create the view
     * @param listener - the listener on change password form submit
     */
    public ChangePasswordView(Context context, ChangePasswordListener listener)
    {
        this.listener = listener;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout parameters of the XML root are not applied
        // until the caller attaches the view.
        rootView = layoutInflater.inflate(R.layout.accountmgr_change_password, null);

        // submit form mains widgets
        headerTitle = (TextView)rootView.findViewById(R.id.accountmgr_header_title);
        headerAccount = (TextView)rootView.findViewById(R.id.accountmgr_header_account);
        oldPasswordField = (EditText)rootView.findViewById(R.id.accountmgr_change_password_old_password);
        newPasswordField = (EditText)rootView.findViewById(R.id.accountmgr_change_password_new_password);
        confirmPasswordField = (EditText)rootView.findViewById(R.id.accountmgr_change_password_new_confirm_password);
        submitButton = (Button)rootView.findViewById(R.id.accountmgr_change_password_submit);

        errorView = (TextView)rootView.findViewById(R.id.accountmgr_change_password_error);
        headerTitle.setText(R.string.accountmgr_change_password_header);

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // With no listener, taps are ignored and no validation error is shown.
                if (ChangePasswordView.this.listener != null)
                {
                    // Checks run in this order and only the first failure is shown: old missing,
                    // new missing, confirmation missing, new and confirmation differ, new equals
                    // old, new shorter than six characters. For example, old "secret1" with new
                    // and confirmation "abc12" passes every earlier check and fails on length.
                    CharSequence oldPasword = oldPasswordField.getText();
                    CharSequence newPassword = newPasswordField.getText();
                    CharSequence confirmPassword = confirmPasswordField.getText();

                    // Check validity
                    if (TextUtils.isEmpty(oldPasword))
                    {
                        showError(R.string.accountmgr_error_change_password_old_missing);
                    }
                    else if (TextUtils.isEmpty(newPassword))
                    {
                        showError(R.string.accountmgr_error_change_password_new_missing);
                    }
                    else if (TextUtils.isEmpty(confirmPassword))
                    {
                        showError(R.string.accountmgr_error_change_password_new_confirm_missing);
                    }
                    else if (!newPassword.toString().equals(confirmPassword.toString()))
                    {
                        showError(R.string.accountmgr_error_change_password_not_same);
                    }
                    else if (newPassword.toString().equals(oldPasword.toString()))
                    {
                        showError(R.string.accountmgr_error_change_password_same_as_old);
                    }
                    else if (newPassword.toString().length() < 6)
                    {
                        // Six characters is the minimum, and exactly six is accepted.
                        showError(R.string.accountmgr_error_change_password_min_size);
                    }
                    else
                    {
                        ChangePasswordView.this.listener.onSubmit(oldPasword.toString(), newPassword.toString());
                    }
                }
            }
        });
    }

    /** Show an account to change its password
     *
     * @param account the account to change password for
     */
    public void showAccount(final String account)
    {
        // Resets the form so one view can be reused across accounts: error hidden and all three
        // fields cleared.
        headerAccount.setText(account);

        // Make sure the error is hidden
        hideError();
        // Clear old form data
        oldPasswordField.setText(null);
        newPasswordField.setText(null);
        confirmPasswordField.setText(null);
    }

    /** Show an error in the view with the given resource message id
     *
     * @param messageRes - the resource id of the message to display
     */
    public void showError(int messageRes)
    {
        // Plays the slide-in on every call, even when an error is already shown, and replaces the
        // text.
        errorView.startAnimation(
                AnimationUtils.loadAnimation(rootView.getContext(), R.anim.theme_animator_slide_in_left));
        errorView.setText(messageRes);
        errorView.setVisibility(View.VISIBLE);
    }

    /** Hide the error message */
    public void hideError()
    {
        // Always plays the slide-out, even when no error is showing, for example on the first
        // showAccount.
        errorView.startAnimation(
                AnimationUtils.loadAnimation(rootView.getContext(), R.anim.theme_animator_slide_out_right));
        // INVISIBLE keeps the space of the error in the layout, so the form does not shift when it
        // appears.
        errorView.setVisibility(View.INVISIBLE);
    }

    /** Show the password change progress dialog */
    public void showDialog()
    {
        // Each call creates a new dialog and keeps only that one, so dismissDialog closes only the
        // most recent.
        dialog = new MessageProgressDialog(rootView.getContext());
        dialog.setTitle(R.string.accountmgr_change_password_dialog_title);
        dialog.setMessageText(EMPTY);
        dialog.showProgress();
        dialog.show();
    }

    /** Dismiss the change password progress dialog */
    public void dismissDialog()
    {
        // Does nothing if showDialog was never called.
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    /** Disable the submit button onClick listener */
    public void disableSubmit()
    {
        // Later taps do nothing, and nothing in this class sets the listener back, so the form
        // cannot be submitted again.
        submitButton.setOnClickListener(null);
    }

    @Override
    public View getView()
    {
        return rootView;
    }
}
