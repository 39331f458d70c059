/*
 * Builds a login form from an inflated layout and switches it between two modes. showChoices shows
 * the login as fixed text with only the password editable, and OK goes to onSmsChoice.
 * showRecoveryResult shows an editable username, and OK goes to onSubmit. Both modes write the
 * edited fields into the account model they were given before calling the listener. A help link
 * opens a popup menu whose entries call other listener methods, and clearListeners, showForm and
 * hideForm create and dismiss a progress dialog kept in a field.
 */
package com.welvelia.android.services.lib.view;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.services.lib.R;
import com.welvelia.android.theme.widget.MessageProgressDialog;

/**
 * Displays a login view.
 */
public class AccountLoginView implements PasswordRecoveryView {

    protected final LayoutInflater inflater;
    protected View rootView;
    private final TextView headerTitle;
    private final EditText usernameEdit;
    private final TextView accountText;
    private final EditText passwordEdit;
    private final CheckBox displayPasswordCheckBox;
    private final Button okButton;
    /**
     * Created by clearListeners and dismissed by showForm and hideForm; only hideForm resets it to
     * null, so a later showForm can dismiss the same dialog again.
     */
    private MessageProgressDialog progressDialog;

    private final TextView errorText;
    private final TextView needHelpView;

    /**
     * Null until showChoices or showRecoveryResult runs; the OK and help-menu handlers write the
     * user's edits into this object in place rather than into a copy.
     */
    private LoginModel account;

    private static final String EMPTY = "";
    /**
     * May be null; every handler here that forwards to it checks for null first and otherwise does
     * nothing.
     */
    private PasswordRecoveryView.AccountViewListener listener;

    public AccountLoginView(final Context context, final PasswordRecoveryView.AccountViewListener listener) {
        super();
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with a null parent, so the caller attaches the returned view, obtained through
        // getView.
        rootView = inflater.inflate( R.layout.accountmgr_login_sfr, null );
        headerTitle = (TextView) rootView.findViewById( R.id.accountmgr_header_title );
        errorText = (TextView) rootView.findViewById( R.id.error );
        usernameEdit = (EditText) rootView.findViewById( R.id.accountmgr_login_username_edit );
        accountText = (TextView) rootView.findViewById( R.id.accountmgr_header_account );
        passwordEdit = (EditText) rootView.findViewById( R.id.password_edit );
        okButton = (Button) rootView.findViewById( R.id.ok_button );
        needHelpView = (TextView) rootView.findViewById( R.id.need_help );
        displayPasswordCheckBox = (CheckBox) rootView.findViewById(R.id.display_pasword_checkbox);
        needHelpView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showHelpMenu();
            }
        });
        // Checked removes the transformation so the password shows as plain text; unchecked
        // restores dot masking. The show methods set the box to unchecked, which fires this
        // listener and re-masks the field if it had been revealed.
        displayPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    passwordEdit.setTransformationMethod(null);
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    @Override
    public void showChoices(final LoginModel account) {
        this.account = account;
        showHeaderTitle(R.string.accountmgr_confirm_header);
        // Input type, masking and IME options are applied again on every call because the other
        // mode and the checkbox change the same field. IME_ACTION_DONE gives the keyboard a done
        // action, and NO_EXTRACT_UI stops the full-screen editor in landscape.
        passwordEdit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        passwordEdit.setTransformationMethod( PasswordTransformationMethod.getInstance() );
        passwordEdit.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE );
        passwordEdit.setText( account.getPassword() );
        accountText.setText( account.getLogin() );
        // In this mode the login cannot be edited: it shows as plain text and the username field
        // is hidden.
        usernameEdit.setVisibility( View.GONE );
        accountText.setVisibility( View.VISIBLE );
        // Replaces any earlier OK handler; only the password is copied back, since the login comes
        // from the model.
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    AccountLoginView.this.account.setPassword(passwordEdit.getText().toString());
                    listener.onSmsChoice(AccountLoginView.this.account);
                }
            }
        } );
        okButton.setText(R.string.theme_btn_confirmation);
        displayPasswordCheckBox.setChecked(false);
        hideError();
    }

    @Override
    public void showRecoveryResult(final LoginModel response) {
        this.account = response;
        // INVISIBLE keeps the header's space, so the layout does not shift between the two modes.
        hideHeaderTitle();
        passwordEdit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        passwordEdit.setTransformationMethod( PasswordTransformationMethod.getInstance() );
        passwordEdit.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE );
        passwordEdit.setText( response.getPassword() );
        usernameEdit.setText( response.getLogin() );
        // NEXT lets the keyboard action move focus from the username on to the password.
        usernameEdit.setImeOptions( EditorInfo.IME_ACTION_NEXT );
        usernameEdit.setVisibility( View.VISIBLE );
        accountText.setVisibility( View.GONE );
        // Both the username and the password edits are copied into the shared model before
        // onSubmit, so the listener receives the user's changes.
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    AccountLoginView.this.account.setLogin(usernameEdit.getText().toString());
                    AccountLoginView.this.account.setPassword(passwordEdit.getText().toString());
                    listener.onSubmit(AccountLoginView.this.account);
                }
            }
        } );
        okButton.setText(R.string.accountmgr_login_confirm_button);
        displayPasswordCheckBox.setChecked(false);
        hideError();
    }

    public void showHeaderTitle(int resId) {
        headerTitle.setVisibility( View.VISIBLE );
        headerTitle.setText( resId );
    }

    public void hideHeaderTitle() {
        headerTitle.setVisibility( View.INVISIBLE );
    }

    @Override
    public void showError(int resId) {
        // Resolves the text through the error view's context, then delegates to the CharSequence
        // overload so both paths share the animation.
        showError(errorText.getContext().getResources().getText(resId));
    }

    public void showError(CharSequence message) {
        // The slide-in animation plays on every call, even when an error is already visible.
        errorText.startAnimation(AnimationUtils.loadAnimation(rootView.getContext(), R.animator.theme_animator_slide_in_left) );
        errorText.setVisibility( View.VISIBLE );
        errorText.setText( message );
    }

    @Override
    public void hideError() {
        // Runs on every call, including the ones from the show methods, so the slide-out animation
        // plays even when no error was shown.
        errorText.startAnimation(
                AnimationUtils.loadAnimation(
                        rootView.getContext(),
                        R.animator.theme_animator_slide_out_right)
        );
        errorText.setVisibility( View.INVISIBLE );
    }

    public void showHelpMenu() {
        // A new popup is built each time the help link is tapped. It is anchored to the view with
        // the anchor id and filled from a string array, with each row using the spinner item
        // layout.
        final ListPopupWindow listPopup = new ListPopupWindow(rootView.getContext());
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                rootView.getContext(),
                R.array.accountmgr_login_menu_array,
                R.layout.theme_spinner_item);
        listPopup.setAdapter(adapter);
        listPopup.setAnchorView(rootView.findViewById(R.id.anchor));
        listPopup.setWidth(ListPopupWindow.MATCH_PARENT);
        listPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
        listPopup.setAnimationStyle(R.style.Widget_SFR_BottomSheet_Animation);
        listPopup.setModal(true);

        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listener != null) {
                    // Positions follow the order of the string array: 0 and 1 both lead to
                    // onEmailChoice, 2 to onDismiss and 3 to onLoginHelp; any other position calls
                    // nothing.
                    switch(position) {
                        case 0:
                        case 1:
                            if (usernameEdit.getVisibility() == View.VISIBLE) {
                                // There is a username field filled and visible
                                // Set the model login with the value in the username field
                                account.setLogin(usernameEdit.getText().toString());
                            }
                            listener.onEmailChoice(account);
                            break;
                        case 2:
                            listener.onDismiss();
                            break;
                        case 3:
                            listener.onLoginHelp();
                            break;
                    }
                }
                // The popup closes after any tap, whether or not a listener is set.
                listPopup.dismiss();
            }
        });
        listPopup.show();
    }

    @Override
    public void clearListeners() {
        // Each call creates a new modal progress dialog with the authenticating title and an empty
        // message, then shows it.
        progressDialog = new MessageProgressDialog(rootView.getContext());
        progressDialog.setTitle(R.string.accountmgr_login_authenticating_title);
        progressDialog.setMessageText(EMPTY);
        progressDialog.showProgress();
        progressDialog.show();
    }

    @Override
    public void showForm() {
       // Dismisses the dialog but keeps the reference, so a later showForm or hideForm acts on the
       // same dialog.
       if (progressDialog != null) {
           progressDialog.dismiss();
       }
    }

    @Override
    public void hideForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Detaching the OK handler stops further submits until a show method installs a new one.
        okButton.setOnClickListener(null);
    }

    @Override
    public View getView() {
        return rootView;
    }
}
