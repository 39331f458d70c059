/*
 * Builds the manual sign-in form from a layout, lets the user type an identifier, password and
 * optional codebox value, and hands them to a CredentialsListener when OK is pressed. The
 * constructor wires the behaviour that is always on: the help link, the show-password toggle, and
 * clearing the codebox when the identifier changes. It also starts with the codebox and the error
 * hidden. fillCredentials must run before OK does anything, since it is what installs the OK click
 * handler. showAuthenticating and hideAuthenticating bracket the wait for a result through one
 * shared progress dialog field, and release tears down the dialog and the click handler.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.AppEventListenerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountLoginScreen implements ViewProvider {
    private static final Logger log = LoggerFactory.getLogger(AccountLoginScreen.class);

    private final View rootView;
    private final View contentView;
    private final View codeboxLayout;
    private final TextView headerTitle;
    private final TextView errorText;
    private final EditText usernameEdit;
    private final TextView accountHeader;
    private final EditText passwordEdit;
    private final TextView codeboxLabel;
    private final EditText codeboxEdit;
    private final Button okButton;
    private final View anchor;

    private final Context context;
    /**
     * Package-private and not final; the OK handler reads it at click time, so a null value makes
     * a click only report the event without submitting anything.
     */
    CredentialsListener listener;
    private final AppEventListenerRegistry controller;
    private final CheckBox showPasswordBox;
    private final TextView forgotLink;

    private final LayoutInflater inflater;

    /**
     * username, password and codebox hold the values last passed to fillCredentials or read from
     * the fields on OK; each submit overwrites them.
     */
    private String username;
    private String password;
    private String codebox;

    private MessageProgressDialog dialog;

    public AccountLoginScreen(Context context, AppEventListenerRegistry controller,
                              CredentialsListener listener) {
        this.context = context;
        this.controller = controller;
        this.listener = listener;


        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout root's layout parameters are not applied until
        // whoever calls getView attaches it.
        rootView = inflater.inflate(R.layout.accountmgr_login_nc, null);

        contentView = rootView.findViewById(R.id.accountmgr_login_nc_layout);

        // Adds the navigation bar height to the layout's own bottom padding so the form's bottom
        // is not drawn under the bar; for example 16px of padding plus a 48px bar gives 64px.
        contentView.setPadding(
                contentView.getPaddingLeft(),
                contentView.getPaddingTop(),
                contentView.getPaddingRight(),
                contentView.getPaddingBottom() + SystemBarPadding.getNavigationBarHeight(context));

        codeboxLayout = rootView.findViewById(R.id.codebox_layout);

        headerTitle = (TextView) rootView.findViewById(R.id.accountmgr_nc_header_title);

        errorText = (TextView) rootView.findViewById(R.id.error);

        usernameEdit = (EditText) rootView.findViewById(R.id.accountmgr_login_username_edit);

        accountHeader = (TextView) rootView.findViewById(R.id.accountmgr_nc_header_account);

        passwordEdit = (EditText) rootView.findViewById(R.id.password_edit);

        codeboxLabel = (TextView) rootView.findViewById(R.id.display_codebox_label);
        codeboxEdit = (EditText) rootView.findViewById(R.id.accountmgr_login_codebox_edit);

        okButton = (Button) rootView.findViewById(R.id.ok_button);

        showPasswordBox = (CheckBox) rootView.findViewById(R.id.display_pasword_checkbox);

        forgotLink = (TextView) rootView.findViewById(R.id.nc_forgot_password);

        // The anchor gets a bottom margin equal to the navigation bar height; the cast requires
        // its parent in the layout to be a FrameLayout, otherwise a ClassCastException is thrown.
        anchor = rootView.findViewById(R.id.anchor);

        ((FrameLayout.LayoutParams) anchor.getLayoutParams())
                .setMargins(0, 0, 0, SystemBarPadding.getNavigationBarHeight(context));

        // Opens a fixed help page through an ACTION_VIEW intent, leaving it to whichever app
        // handles web links on the device.
        forgotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the password reset help page
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://assistance.isp.example/Reinitialiser-le-code-personnel.html"));
                context.startActivity(intent);


            }
        });

        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password in clear by removing the transformation; unchecked
                // restores the dot mask.
                if (isChecked) {
                    passwordEdit.setTransformationMethod(null);
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Fires on every change, including the setText in fillCredentials, so loading new
            // credentials also empties any codebox value left over from before.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // clean the codeboxEdit when we change the username
                codeboxEdit.setText("");


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starting state: the codebox label and container take no space, and the error text is
        // INVISIBLE so it keeps its space and the form does not shift when an error appears.
        codeboxLabel.setVisibility(View.GONE);
        codeboxLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.INVISIBLE);
        errorText.setText("");
    }

    /**
     * Loads stored credentials into the form and arms the OK button; until this runs, the OK
     * button has no handler from this class.
     */
    public void fillCredentials(String username, String password) {
        this.username = username;
        this.password = password;

        hideHeader();

        // The field is reset to masked password input here, so it starts hidden whatever state the
        // show-password box left it in.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordEdit.setText(this.password);

        // Setting the username triggers the TextWatcher above, which clears the codebox field.
        usernameEdit.setText(this.username);
        usernameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        usernameEdit.setVisibility(View.VISIBLE);
        // Hide the "my account" header
        accountHeader.setVisibility(View.GONE);

        // Each call replaces any earlier handler. The event is reported on every click, even with
        // no listener; the fields are then read fresh, so edits made after fillCredentials are
        // what gets submitted.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Report user action
                controller.trackEvent(Report.builder()
                        .setType(Report.ReportType.USER_ACTION)
                        .setKey(Report.ReportKey.USER_ACTION_ACCOUNT_CONNECT)
                        .setMessage(Report.ReportValue.ACCOUNT_CONNECT_MANUAL.getLabel(context))
                        .build());
                if (AccountLoginScreen.this.listener != null) {

                    AccountLoginScreen.this.username = usernameEdit.getText().toString();
                    AccountLoginScreen.this.password = passwordEdit.getText().toString();
                    AccountLoginScreen.this.codebox = codeboxEdit.getText().toString();



                    AccountLoginScreen.this.listener.submit(
                            AccountLoginScreen.this.username,
                            AccountLoginScreen.this.password,
                            AccountLoginScreen.this.codebox);
                }
            }
        });
        okButton.setText(R.string.accountmgr_login_confirm_button);
        // Unchecking fires the checkbox listener only if the box was checked, which re-masks the
        // password; otherwise the mask set above already holds.
        showPasswordBox.setChecked(false);
        clearError();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden label and field take no space in the form.
     */
    public void setCodeboxVisible(boolean visible) {
        codeboxLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        codeboxEdit.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * INVISIBLE keeps the title's space, so the rest of the header does not move up.
     */
    public void hideHeader() {
        headerTitle.setVisibility(View.INVISIBLE);

    }


    /**
     * Resolves the string resource id through the error view's context, then shows it through the
     * CharSequence overload.
     */
    public void showError(int errorText) {
        showError(this.errorText.getContext().getResources().getText(errorText));
    }

    public void showError(CharSequence errorText) {
        this.errorText.setVisibility(View.VISIBLE);
        this.errorText.setText(errorText);
    }

    /**
     * Returns to the constructor's state: hidden but still occupying its space, with empty text.
     */
    public void clearError() {
        this.errorText.setVisibility(View.INVISIBLE);
        this.errorText.setText("");
    }



    /**
     * Each call creates a new dialog and stores it in the field that hideAuthenticating and
     * release dismiss; the message is set empty so only the title and the progress indicator show.
     */
    public void showAuthenticating() {
        dialog = new MessageProgressDialog(rootView.getContext());
        dialog.setTitle(R.string.accountmgr_login_authenticating_title);
        dialog.setMessageText("");
        dialog.showProgress();
        dialog.show();
    }

    /**
     * Dismisses but keeps the reference, so release dismisses it again later; the null check
     * covers the case where showAuthenticating never ran.
     */
    public void hideAuthenticating() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Dismisses and forgets any progress dialog, then clears the focus listeners and the OK
     * handler so the view no longer calls back into this object.
     */
    public void release() {
        // Dismiss dialog if present
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        usernameEdit.setOnFocusChangeListener(null);
        passwordEdit.setOnFocusChangeListener(null);
        okButton.setOnClickListener(null);
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Receives the identifier, password and codebox text exactly as typed; any of them may be an
     * empty string, and the codebox is empty whenever the username changed after it was entered.
     */
    public interface CredentialsListener {
        void submit(String id, String password, String codebox);
    }
}
