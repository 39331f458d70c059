/*
 * Login screen for one account provider, implementing LoginView: the constructor reads background,
 * logo and title from XML attributes, inflates the layout and wires each field, and the host then
 * drives it through showProgress, setAccountSelected, setAlternativeAccountProviders,
 * setAvailableLogins, onConnected and showError. Credential, help, retry and provider actions go
 * back to the AuthCallback set by setListener. setConnecting switches between an editable form
 * with a Connect button and a locked form with a spinner; after a submit the form stays locked
 * until onConnected, showError or showLoginForm is called.
 */
package com.welvelia.android.auth;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.enabler.theme.SFRButton;
import com.welvelia.android.theme.widget.SFREditText;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;

import java.util.List;

/**
 * Vue générique de connexion à un compte.
 *
 */
public class GenericLoginView extends RelativeLayout implements com.welvelia.android.auth.LoginView {


    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(GenericLoginView.class);

    private AuthCallback listener;

    private ImageView logoView;
    private TextView titleView;
    private TextView helpView;
    private TextView discoverView;
    private ProgressBar progressView;
    private final GenericLoginInstantAutoCompleteTextView loginField;
    private final SFREditText passwordField;
    private final CheckBox displayPasswordCheckBox;
    private TextView errorView;
    private ProgressBar connectProgress;
    private SFRButton connectButton;

    private View separatorView;

    private RecyclerView alternativeProvidersView;
    private AccountProviderAdapter providerAdapter;

    private View addAccountView;

    /**
     * Set only by setAccountSelected; until then it is null and the callbacks receive null as the
     * account.
     */
    private AccountProviderItem currentAccount;


    public GenericLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attributes are read into locals and the TypedArray is recycled in finally, before
        // inflation, so it is released even if a lookup throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.GenericLoginView, 0, 0);

        Drawable bgDrawable = null;
        Drawable logoDrawable = null;
        String title = null;
        try {
            bgDrawable = a.getDrawable(R.styleable.GenericLoginView_backgroundBase);
            logoDrawable = a.getDrawable(R.styleable.GenericLoginView_logoBase);
            title = a.getString(R.styleable.GenericLoginView_titleBase);

        } finally {
            a.recycle();
        }


        // Inflation adds the layout's children to this view; every findViewById below depends on
        // it having run first.
        inflate(getContext(), R.layout.generic_login_view, this);

        addAccountView = findViewById(R.id.generic_login_account_add);


        if (bgDrawable != null) {
            setBackground(bgDrawable);
        }

        logoView = (ImageView) findViewById(R.id.generic_login_view_logo);
        if (logoDrawable!=null) {
            logoView.setImageDrawable(logoDrawable);
        }

        titleView = (TextView) findViewById(R.id.generic_login_view_title);
        if (title != null) {
            titleView.setText(title);
        }

        helpView = (TextView) findViewById(R.id.generic_login_help);
        helpView.setOnClickListener(helpClickListener);

        discoverView = (TextView) findViewById(R.id.generic_login_discover);
        discoverView.setOnClickListener(discoverClickListener);
        // The discover link starts hidden and no method here makes it visible again; its listener
        // reports onRetry.
        discoverView.setVisibility(GONE);

        progressView = (ProgressBar) findViewById(R.id.generic_login_progress);
        progressView.setVisibility(GONE);

        loginField = (GenericLoginInstantAutoCompleteTextView) findViewById(R.id.generic_login_add_login);
        loginField.addTextChangedListener(textWatcher);
        loginField.setOnItemClickListener(autoCompleteClickListener);

        passwordField = (SFREditText) findViewById(R.id.generic_login_add_password);
        passwordField.addTextChangedListener(textWatcher);

        displayPasswordCheckBox = (CheckBox) findViewById(R.id.generic_login_display_password);
        displayPasswordCheckBox.setChecked(false);
        displayPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows the password in clear text; unticking restores the
                // masking dots.
                if (isChecked) {
                    passwordField.setTransformationMethod(null);
                } else {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        errorView = (TextView) findViewById(R.id.generic_login_error_message);
        errorView.setVisibility(GONE);

        connectProgress = (ProgressBar) findViewById(R.id.generic_login_connect_progress);


        connectButton = (SFRButton) findViewById(R.id.generic_login_connect_button);
        connectButton.setOnClickListener(connectClickListener);

        // Starts in the editable state: spinner hidden, Connect shown, fields enabled.
        setConnecting(false);

        separatorView = findViewById(R.id.generic_login_or_separator);
        separatorView.setVisibility(GONE);

        // Taps in the provider list reach providerListener, which forwards them to
        // onAccountSelected.
        providerAdapter = new com.welvelia.android.auth.AccountProviderAdapter(providerListener);
        alternativeProvidersView = (RecyclerView) findViewById(R.id.generic_login_alternative_providers);

        alternativeProvidersView.setLayoutManager(new LinearLayoutManager(getContext()));
        alternativeProvidersView.setItemAnimator(new DefaultItemAnimator());
        alternativeProvidersView.setAdapter(providerAdapter);


    }

    public void onShown() {

    }

    @Override
    public void setBackgroundResource(int resid) {
        // Only delegates to the superclass; setAccountSelected uses it to apply the account badge
        // as background.
        super.setBackgroundResource(resid);
    }



    /**
     * Mode connexion.
     * @param connecting : if true, the connect progress is displayed and the fields are disabled.
     */
    private void setConnecting(boolean connecting) {
        // The Connect button is swapped for the spinner rather than disabled, so it cannot be
        // pressed again while a request runs.
        if (connecting) {
            connectProgress.setVisibility(VISIBLE);
            connectButton.setVisibility(GONE);
            loginField.setEnabled(false);
            passwordField.setEnabled(false);
            displayPasswordCheckBox.setEnabled(false);
        } else {
            connectProgress.setVisibility(GONE);
            connectButton.setVisibility(VISIBLE);
            loginField.setEnabled(true);
            passwordField.setEnabled(true);
            displayPasswordCheckBox.setEnabled(true);
        }
    }


    @Override
    public void showProgress() {
        progressView.setVisibility(VISIBLE);
        // Hides the add-account form while loading; setAccountSelected shows it again.
        addAccountView.setVisibility(GONE);
    }

    @Override
    public void setAccountSelected(AccountProviderItem accountInfo, boolean applyBackground) {

        progressView.setVisibility(GONE);
        addAccountView.setVisibility(VISIBLE);

        currentAccount = accountInfo;

        // A missing icon hides the logo entirely rather than keeping the one set from XML.
        if (accountInfo.getIconRes() != null) {
            logoView.setVisibility(VISIBLE);
            logoView.setImageResource(accountInfo.getIconRes());
        } else {
            logoView.setVisibility(GONE);
        }

        // Without a subtitle the title from XML or from a previous account stays unchanged.
        if (accountInfo.getSubtitleRes() != null) {
           titleView.setText(accountInfo.getSubtitleRes().intValue());
        }

        if (accountInfo.isEnabled()) {
            helpView.setVisibility(VISIBLE);
        } else {
            helpView.setVisibility(GONE);
        }

        // The badge becomes the background only when the caller asks for it, replacing the XML
        // background.
        if (applyBackground && accountInfo.getBadgeRes()!=null) {
            setBackgroundResource(accountInfo.getBadgeRes());
        }

    }

    @Override
    public void setAlternativeAccountProviders(List<AccountProviderItem> providers) {

        // An empty list and null both hide the separator and the list, but only a non-null list
        // reaches the adapter, so null leaves the previous providers in it.
        if (providers != null) {

            if (providers.size() > 0) {
                separatorView.setVisibility(VISIBLE);
                alternativeProvidersView.setVisibility(VISIBLE);
            } else {
                separatorView.setVisibility(GONE);
                alternativeProvidersView.setVisibility(GONE);
            }
            providerAdapter.setProviders(providers);
            providerAdapter.notifyDataSetChanged();
            addAccountView.invalidate();

        } else {
            separatorView.setVisibility(GONE);
            alternativeProvidersView.setVisibility(GONE);
        }
    }


    @Override
    public void hideProgress() {
        progressView.setVisibility(GONE);
    }

    @Override
    public void setAvailableLogins(List<String> logins) {
        // Each call builds a new ArrayAdapter from logins, replacing the previous suggestions;
        // picking one triggers autoCompleteClickListener.
        progressView.setVisibility(GONE);

        ArrayAdapter<String> adple = new ArrayAdapter<String>(getContext(), R.layout.generic_login_auto_complete_item, logins);
        loginField.setAdapter(adple);
    }

    /**
     * Réactive le formulaire de connexion.
     *
     * @param token : valeur reçue.
     */
    @Override
    public void onConnected(ServiceInfo2 token) {
        setConnecting(false);
    }

    /**
     * Réactive le formulaire de connexion et affiche le message d'erreur.
     *
     * @param msg : message à afficher à l'utilisateur.
     */
    @Override
    public void showError(String msg) {
        setConnecting(false);
        showErrorText(msg);
    }

    public void setListener(AuthCallback listener) {
        if (this.listener != null) {
        }
        // Replaces any previous callback; only one AuthCallback receives the events.
        this.listener = listener;
    }

    @Override
    public void showLoginForm() {
        setConnecting(false);
        hideError();
    }

    private void showErrorText(String msg) {
        errorView.setVisibility(VISIBLE);
        errorView.setText(msg);
    }

    private void hideError() {
        errorView.setVisibility(GONE);
    }

    /**
     * Returns the untrimmed text, unlike the login sent on Connect, which is trimmed.
     */
    public String getLogin() {
        return loginField.getText().toString();
    }




    /**
     * Shared by the login and password fields: any edit hides the error message before the text
     * changes.
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            hideError();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    AdapterView.OnItemClickListener autoCompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Choosing a suggestion locks the form and reports the login alone through
            // onCredentialsEntered, with no password; the form stays locked until onConnected,
            // showError or showLoginForm is called, even when no listener is set.
            String login = parent.getItemAtPosition(position).toString();
            setConnecting(true);
            if (listener != null) {
                listener.onCredentialsEntered(currentAccount, login);
            }
        }
    };


    View.OnClickListener helpClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Tapping the help link calls onAccountDeleted with the current account.
                listener.onAccountDeleted(currentAccount);
            }
        }
    };


    View.OnClickListener discoverClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onRetry();
            }
        }
    };

    View.OnClickListener connectClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The form is locked before validation; if either trimmed value is empty, the
            // invalid-login message is shown, the form is unlocked at once and nothing is sent.
            // Example: login "  bob " and password "   " give "bob" and "", which fails.
            setConnecting(true);

            String login = loginField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();

            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                // With valid input but no listener, the form stays locked.
                if (listener != null) {
                    listener.onCredentialsSubmitted(currentAccount, login, password);
                }
            } else {
                showErrorText(getContext().getString(R.string.accountmgr_error_login_invalid));
                setConnecting(false);
            }
        }
    };


    AccountProviderAdapter.ProviderClickListener providerListener = new AccountProviderAdapter.ProviderClickListener() {
        @Override
        public void onProviderClicked(AccountProviderItem provider) {
            // Forwards the tapped provider rather than currentAccount, which changes only through
            // setAccountSelected.
            if (listener != null) {
                listener.onAccountSelected(provider);
            }
        }
    };












}
