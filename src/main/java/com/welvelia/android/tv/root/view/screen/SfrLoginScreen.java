/*
 * Provides a login view with two modes on one layout. showAccount confirms a known account, with
 * the login shown as text and only the password editable. showLoginForm asks for both login and
 * password and may offer automatic connection. Each mode installs its own OK listener, which
 * copies the edited fields into the LoginModel passed in and hands it back through LoginListener.
 * A help popup offers account switching, password reset or cancel, and unbind dismisses the
 * progress dialog and detaches the OK listener.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.util.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfrLoginScreen implements ViewProvider, LoginScreen {

    private static final Logger logger = LoggerFactory.getLogger(SfrLoginScreen.class);

    protected View view;
    protected final LayoutInflater inflater;

    private LoginListener listener;
    private final TextView headerTitle;
    private final TextView errorView;

    //Confirm views
    private final TextView accountView;
    private final EditText passwordEdit;
    private final TextView okButton;
    private final TextView needHelpView;
    private final CheckBox passwordCheckbox;
    private final TextView agsDetectionView;

    private final TextView loginLabel;

    //Login views
    private final EditText usernameEdit;

    /**
     * The model from the last showAccount or showLoginForm call; the listeners mutate it in place
     * before passing it on, so the caller's own object receives the edited login and password.
     */
    private LoginModel account;
    private final TextView agsLoginLabel;
    private final View anchor;
    private ProgressBar progressBar;
    private final View contentLayout;

    private final AppEventListenerRegistry tracker;
    private MessageProgressDialog progressDialog;
    /**
     * Searched by hasPackage; null turns off the automatic connection offer.
     */
    private final String[] packageNames;
    private final Context context;

    public SfrLoginScreen(Context context, AppEventListenerRegistry tracker, LoginListener listener, String[] packageNames) {
        this.context = context;
        this.tracker = tracker;
        this.packageNames = packageNames;
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.view = inflater.inflate(R.layout.accountmgr_login_sfr_tv, null);
        // Leave room for the navigation bar
        contentLayout = view.findViewById(R.id.accountmgr_login_sfr_layout);
        // Adds the navigation bar height to the existing bottom padding so the content is not
        // covered. The view is inflated fresh for each instance, so the height is added only once.
        contentLayout.setPadding(contentLayout.getPaddingLeft(), contentLayout.getPaddingTop(), contentLayout.getPaddingRight()
                ,contentLayout.getPaddingBottom() + SystemBarPadding.getNavigationBarHeight(context));


        this.headerTitle = (TextView) view.findViewById(R.id.accountmgr_header_title);
        this.errorView = (TextView) view.findViewById(R.id.error);


        this.usernameEdit = (EditText) view.findViewById(R.id.accountmgr_login_username_edit);
        this.accountView = (TextView) view.findViewById(R.id.accountmgr_header_account);
        this.passwordEdit = (EditText) view.findViewById(R.id.password_edit);
        this.okButton = (TextView) view.findViewById(R.id.ok_button);
        this.needHelpView = (TextView) view.findViewById(R.id.need_help);
        this.passwordCheckbox = (CheckBox) view.findViewById(R.id.display_pasword_checkbox);

        this.agsLoginLabel = (TextView) view.findViewById(R.id.display_ags_login_label);
        this.agsDetectionView = (TextView) view.findViewById(R.id.activer_ags_detection);

        this.loginLabel = (TextView) view.findViewById(R.id.display_login_label);

        this.anchor = view.findViewById(R.id.anchor);

        // Leave room for the navigation bar
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) anchor.getLayoutParams();
        // The same reserve applies to the anchor, which positions the help popup above the
        // navigation bar.
        params.setMargins(0,0, 0, SystemBarPadding.getNavigationBarHeight(context));


        this.needHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpMenu();
            }
        });

        this.passwordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A null transformation shows the password as plain text; unchecking restores
                // masking.
                if (isChecked) {
                    passwordEdit.setTransformationMethod(null);
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        //Init with all features disabled
        this.agsLoginLabel.setVisibility(View.GONE);
        this.agsDetectionView.setVisibility(View.GONE);

        this.loginLabel.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the error line's space, so showing an error does not
        // shift the form.
        this.errorView.setVisibility(View.INVISIBLE);
        this.errorView.setText("");

        progressBar = (ProgressBar) inflater.inflate(R.layout.tv_progress_bar, (ViewGroup) contentLayout, false);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void showAccount(LoginModel account) {
        this.account = account;
        showHeader(R.string.accountmgr_confirm_header);
        // Input type, masking and IME options are reapplied on each mode switch because both modes
        // share this field. Done is the action key, and the flag avoids the full-screen extracted
        // editing UI.
        this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        this.passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.passwordEdit.setText(account.getPassword());
        this.accountView.setText(account.getLogin());

        this.usernameEdit.setVisibility(View.GONE);
        this.accountView.setVisibility(View.VISIBLE);

        this.agsLoginLabel.setVisibility(View.GONE);
        this.agsDetectionView.setVisibility(View.GONE);

        this.loginLabel.setVisibility(View.GONE);
        // Replaces any listener installed by the login form; in this mode only the password is
        // copied into the account and the login stays as given.
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    SfrLoginScreen.this.account.setPassword(passwordEdit.getText().toString());
                    listener.onConfirmAccount(SfrLoginScreen.this.account);
                }
            }
        });
        this.okButton.setText(R.string.theme_btn_confirmation);
        // Resets the show-password box so each mode starts masked; its listener fires only if the
        // box was checked.
        this.passwordCheckbox.setChecked(false);
        hideError();
    }


    @Override
    public void showLoginForm(LoginModel account) {
        this.account = account;
        hideHeader();
        this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        this.passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.passwordEdit.setText(account.getPassword());
        this.usernameEdit.setText(account.getLogin());

        this.usernameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        this.usernameEdit.setVisibility(View.VISIBLE);
        this.accountView.setVisibility(View.GONE);

        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The manual-connect event is tracked before the listener check, so it is recorded
                // even when no listener is set.
                tracker.trackEvent(Report.builder()
                        .setType(Report.ReportType.USER_ACTION)
                        .setKey(Report.ReportKey.USER_ACTION_ACCOUNT_CONNECT)
                        .setMessage(Report.ReportValue.ACCOUNT_CONNECT_MANUAL.getLabel(context)).build());
                if (listener != null) {
                    SfrLoginScreen.this.account.setLogin(usernameEdit.getText().toString());
                    SfrLoginScreen.this.account.setPassword(passwordEdit.getText().toString());
                    listener.onManualConnect(SfrLoginScreen.this.account);
                }
            }
        });
        this.okButton.setText(R.string.accountmgr_login_confirm_button);

        this.passwordCheckbox.setChecked(false);

        // Only offer AGS login when the mobile package is present
        if (hasPackage(packageNames, "com.welvelia.android.mobile")
                && !NetworkUtils.getSimOperator(context).equals("00000")
                // Check AGS is still enabled
                && ((ConfigProvider)context.getApplicationContext()).getServiceProvider().getFeatureConfig().isAgsEnabled()) {
            this.agsLoginLabel.setVisibility(View.VISIBLE);
            this.agsDetectionView.setVisibility(View.VISIBLE);
            this.loginLabel.setVisibility(View.VISIBLE);


            this.agsDetectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tracker.trackEvent(Report.builder()
                            .setType(Report.ReportType.USER_ACTION)
                            .setKey(Report.ReportKey.USER_ACTION_ACCOUNT_CONNECT)
                            .setMessage(Report.ReportValue.ACCOUNT_CONNECT_AUTO.getLabel(context)).build());
                    connectAuto();
                }
            });
        }

        hideError();
    }

    /**
     * Requires account to have been set by showAccount or showLoginForm. The login and password on
     * the shared model are cleared before onAutoConnect, so the request carries no typed
     * credentials; without a listener, nothing changes.
     */
    public void connectAuto() {
        // Connect auto
        if (listener != null) {
            account.setLogin("");
            account.setPassword("");
            listener.onAutoConnect(account);
        }
    }

    // Utility to check existence of package on device
    private boolean hasPackage(String[] packageNames, String packageName) {

        // Linear search: a null array gives false, a null packageName with a non-null array gives
        // true, and otherwise the result is true at the first equal entry. Example: {"a", "b"}
        // with "b" matches at index 1 and stops there.
        boolean ret = false;

        if (packageNames != null) {

            if (packageName != null) {


                for (int i = 0; i < packageNames.length; i++) {

                    if (packageNames[i].equals(packageName)) {

                        ret = true;
                        break;

                    }

                }

            } else {

                ret = true;

            }
        }

        return ret;
    }

    public void showHeader(int headerTitleRes) {
        headerTitle.setVisibility(View.VISIBLE);
        headerTitle.setText(headerTitleRes);
    }

    public void hideHeader() {
        // INVISIBLE keeps the header's space so the form does not move between modes.
        headerTitle.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showErrorResId(int errorId) {
        // Resolves the resource through the error view's context and reuses showErrorMessage, so
        // both paths set text and visibility the same way.
        showErrorMessage(errorView.getContext().getResources().getText(errorId));
    }

    @Override
    public void showErrorMessage(CharSequence errorId) {
        errorView.setText(errorId);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideError() {
        errorView.setVisibility(View.INVISIBLE);
        errorView.setText("");
    }

    public void showHelpMenu() {
        // A new popup is built on each call, anchored to the bottom anchor view, full width and
        // modal, so a touch outside dismisses it instead of reaching the form.
        final ListPopupWindow listPopupWindow = new ListPopupWindow(view.getContext());
        listPopupWindow.setAdapter(ArrayAdapter.createFromResource(view.getContext(), R.array.accountmgr_login_menu_array,
                R.layout.theme_spinner_item));
        listPopupWindow.setAnchorView(anchor);
        listPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        listPopupWindow.setAnimationStyle(R.style.Widget_SFR_BottomSheet_Animation);
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (SfrLoginScreen.this.listener != null) {
                    // Positions follow the order of the menu string array: 0 and 1 both switch
                    // account, 2 requests a password reset, 3 cancels, and any other position does
                    // nothing. When the login field is visible, its text is saved to the account
                    // first so the switch carries it.
                    switch (position) {
                        case 0:
                        case 1:
                            // Switch mode
                            if (usernameEdit.getVisibility() == View.VISIBLE) {
                                SfrLoginScreen.this.account.setLogin(usernameEdit.getText().toString());
                            }
                            SfrLoginScreen.this.listener.onSwitchAccount(account);
                            break;
                        case 2:
                            // Forgot password
                            SfrLoginScreen.this.listener.onForgotPasswordRequested();
                            break;
                        case 3:
                            // Cancel
                            SfrLoginScreen.this.listener.onCancelRequested();
                            break;
                        default:
                            break;
                    }
                }
                // Dismissed after every click, even when no listener is set.
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.show();
    }

    @Override
    public void showProgress() {
        // Each call creates a new dialog and overwrites the field, so hideProgress and unbind
        // dismiss only the latest dialog.
        progressDialog = new MessageProgressDialog(view.getContext());
        progressDialog.setTitle(R.string.accountmgr_login_authenticating_title);
        progressDialog.setMessageText("");
        progressDialog.showProgress();
        progressDialog.show();

    }

    @Override
    public void hideProgress() {
        // The reference is kept after dismissing; only unbind clears it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void unbind() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        this.okButton.setOnClickListener(null);
    }


    @Override
    public View getView() {
        return view;
    }
}
