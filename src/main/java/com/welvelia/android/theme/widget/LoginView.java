/*
 * Shows a login form (logo, title, login with suggestions, masked password, help and discover
 * links, error text) and turns user actions into calls on a LoginActionListener. The background,
 * logo and title come first from XML attributes and can later be replaced by the provider passed
 * to showProviders. That call also stores the current account provider, which the connect, help,
 * discover and suggestion handlers all require before they notify the listener. While a request is
 * pending the form is in a connecting state with inputs disabled and a spinner in place of the
 * button; showConnectionError is the public way back out of it. A second list offers alternative
 * providers, and tapping one is forwarded to the listener.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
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

import com.welvelia.android.theme.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class LoginView extends RelativeLayout {
    private static final Logger logger = LoggerFactory.getLogger(LoginView.class);

    private final ProgressBar loadingProgress;
    private final View mainView;
    private final ImageView logoView;
    private final TextView titleView;
    private final LoginInstantAutoCompleteTextView loginInput;
    private final SFREditText passwordInput;
    private final TextView helpView;
    private final TextView discoverView;
    private final ProgressBar connectProgress;
    private final View separatorView;
    private final RecyclerView providersList;
    private final SFRButton connectButton;
    private final ProviderAdapter providersAdapter;
    private final TextView errorView;
    private final CheckBox showPasswordCheckBox;

    /**
     * Null until showProviders is called; until then connect, help, discover and suggestion taps
     * do not reach the listener.
     */
    private LoginAccountProvider accountProvider;

    private LoginActionListener listener;
    /**
     * Set by setLogin and reused by setConnecting(false), so leaving the connecting state
     * re-enables the login field only if the caller allowed editing.
     */
    private boolean loginEnabled = true;


    /**
     * Clears any shown error as soon as either field is about to change, so stale messages
     * disappear while the user types.
     */
    protected final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // No op
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            hideErrorMessage();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // No op
        }
    };

    /**
     * Runs when a suggested account is picked from the login dropdown. It enters the connecting
     * state before the listener and provider checks, and only setConnecting(false), reached
     * through showConnectionError, leaves it.
     */
    protected final AdapterView.OnItemClickListener accountClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            String account = (String) parent.getItemAtPosition(position);
            setConnecting(true);
            if (listener != null && accountProvider != null && account != null) {
                listener.onAccountSelected(accountProvider, account);
            }
        }
    };

    protected final View.OnClickListener helpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null && accountProvider != null) {
                listener.onHelpRequested(accountProvider, loginInput.getText().toString());
            }
        }
    };

    protected final View.OnClickListener discoverClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null && accountProvider != null) {
                listener.onDiscoverRequested(accountProvider);
            }
        }
    };

    /**
     * Both fields are trimmed, so input of only spaces counts as missing. Each check runs even if
     * the first fails; with both empty the password message is set last and replaces the login
     * message, since showErrorMessage overwrites the text.
     */
    protected final View.OnClickListener connectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String login = loginInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            boolean valid = true;
            if (TextUtils.isEmpty(login)) {
                showErrorMessage(getContext().getString(R.string.theme_account_error_login_missing));
                valid = false;
            }
            if (TextUtils.isEmpty(password)) {
                showErrorMessage(getContext().getString(R.string.theme_account_error_password_missing));
                valid = false;
            }
            // The form is locked only when a request is actually sent to the listener.
            if (valid && listener != null && accountProvider != null) {
                setConnecting(true);
                listener.onLoginRequested(accountProvider, login, password);
            }
        }
    };

    /**
     * Forwards a tap on an alternative provider; accountProvider and the display stay unchanged
     * until showProviders is called again.
     */
    protected final ProviderAdapter.OnProviderSelectedListener providerListener = new ProviderAdapter.OnProviderSelectedListener() {

        @Override
        public void onProviderSelected(LoginAccountProvider provider) {
            if (listener != null) {
                listener.onAlternativeProviderSelected(provider);
            }
        }
    };

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Drawable bkg = null;
        Drawable logo = null;
        String title = null;

        // Attributes are read into locals because the layout is not inflated yet; the finally
        // block recycles the TypedArray even if a read throws.
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoginView, 0, 0);
        try {
            bkg = styledAttrs.getDrawable(R.styleable.LoginView_backgroundBase);
            logo = styledAttrs.getDrawable(R.styleable.LoginView_logoBase);
            title = styledAttrs.getString(R.styleable.LoginView_titleBase);
        } finally {
            styledAttrs.recycle();
        }

        // Inflates the children into this layout; every findViewById below depends on this having
        // run.
        inflate(getContext(), R.layout.theme_account_login_view, this);

        // Without a background attribute the view keeps whatever background it already has.
        if (bkg != null) {
            ViewCompat.setBackground(this, bkg);
        }

        loadingProgress = (ProgressBar) findViewById(R.id.theme_account_login_progress);

        mainView = findViewById(R.id.theme_account_login_view_main);

        logoView = (ImageView) findViewById(R.id.theme_account_login_view_logo);
        if (logo != null) {
            logoView.setImageDrawable(logo);
        }

        titleView = (TextView) findViewById(R.id.theme_account_login_view_title);
        if (title != null) {
            titleView.setText(title);
        }

        loginInput = (LoginInstantAutoCompleteTextView) findViewById(R.id.theme_account_login_add_login);
        loginInput.addTextChangedListener(textWatcher);
        loginInput.setOnItemClickListener(accountClickListener);

        passwordInput = (SFREditText) findViewById(R.id.theme_account_login_add_password);
        passwordInput.addTextChangedListener(textWatcher);

        showPasswordCheckBox = (CheckBox) findViewById(R.id.theme_account_login_display_password);
        // Starts unchecked so the password is masked; checking removes the transformation to show
        // plain text, and unchecking restores the password mask.
        showPasswordCheckBox.setChecked(false);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordInput.setTransformationMethod(null);
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        helpView = (TextView) findViewById(R.id.theme_account_login_help);
        helpView.setOnClickListener(helpClickListener);

        discoverView = (TextView) findViewById(R.id.theme_account_login_discover);
        discoverView.setOnClickListener(discoverClickListener);

        errorView = (TextView) findViewById(R.id.theme_account_login_error_message);


        connectProgress = (ProgressBar) findViewById(R.id.theme_account_login_connect_progress);

        connectButton = (SFRButton) findViewById(R.id.theme_account_login_connect_button);
        connectButton.setOnClickListener(connectClickListener);

        // Puts the form in its idle state; this must follow the assignments above because
        // setConnecting touches the spinner, button, both inputs and the checkbox.
        setConnecting(false);

        separatorView = findViewById(R.id.theme_account_login_alternative_provider_separator);

        // The adapter gets its provider list only when setAlternativeAccountProviders finds at
        // least one alternative.
        providersAdapter = new ProviderAdapter(providerListener);
        providersList = (RecyclerView) findViewById(R.id.theme_account_login_alternative_providers);
        providersList.setLayoutManager(new LinearLayoutManager(getContext()));
        providersList.setItemAnimator(new DefaultItemAnimator());
        providersList.setAdapter(providersAdapter);

    }

    /**
     * Swaps the connect button for the spinner and locks the inputs while connecting; on return,
     * the login field follows loginEnabled while password and checkbox are always re-enabled.
     */
    private void setConnecting(boolean connecting) {
        if (connecting) {
            connectProgress.setVisibility(VISIBLE);
            connectButton.setVisibility(GONE);
            loginInput.setEnabled(false);
            passwordInput.setEnabled(false);
            showPasswordCheckBox.setEnabled(false);
        } else {
            connectProgress.setVisibility(GONE);
            connectButton.setVisibility(VISIBLE);
            loginInput.setEnabled(loginEnabled);
            passwordInput.setEnabled(true);
            showPasswordCheckBox.setEnabled(true);
        }
    }

    /**
     * Remembers the enabled state so a later setConnecting(false) does not re-enable a login the
     * caller locked.
     */
    public void setLogin(CharSequence login, boolean enabled) {
        loginEnabled = enabled;
        loginInput.setText(login);
        loginInput.setEnabled(enabled);
    }

    /**
     * Order matters: displayProvider stores the current provider first, and
     * setAlternativeAccountProviders then removes that same provider from the alternatives.
     */
    public void showProviders(LoginAccountProvider provider, boolean replaceBackground, List<LoginAccountProvider> alternatives) {
        displayProvider(provider, replaceBackground);
        setAlternativeAccountProviders(alternatives);
    }

    /**
     * Stores the provider used by all action handlers and replaces the loading spinner with the
     * form. provider must not be null, since its getters are called directly.
     */
    private void displayProvider(LoginAccountProvider provider, boolean replaceBackground) {
        this.accountProvider = provider;

        loadingProgress.setVisibility(GONE);
        mainView.setVisibility(VISIBLE);

        if (provider.getLogoResId() != null) {
            logoView.setVisibility(VISIBLE);
            logoView.setImageResource(provider.getLogoResId());
        } else {
            logoView.setVisibility(GONE);
        }

        // Without a title id the current title, from XML or an earlier provider, stays.
        if (provider.getTitleResId() != null) {
            titleView.setText(provider.getTitleResId());
        }

        if(provider.isShowHelp()) {
            helpView.setVisibility(VISIBLE);
        }
        else {
            helpView.setVisibility(GONE);
        }

        // The background changes only when the caller asks for it and the provider has one;
        // otherwise the current background is kept.
        if (replaceBackground && provider.getBackgroundResId() != null) {
            setBackgroundResource(provider.getBackgroundResId());
        }
    }

    /**
     * Works on a copy so the caller's list is not modified. LoginAccountProvider does not override
     * equals, so remove drops only the exact current instance: for [A, B, C] with B current, A and
     * C are shown.
     */
    private void setAlternativeAccountProviders(List<LoginAccountProvider> providers) {
        final List<LoginAccountProvider> alternatives = new ArrayList<>();
        if (providers != null) {
            alternatives.addAll(providers);
            alternatives.remove(accountProvider);
        }
        // With a null list, or one holding only the current provider, the separator and list are
        // hidden and the adapter keeps its previous contents.
        if (alternatives.size() > 0) {
            separatorView.setVisibility(VISIBLE);
            providersList.setVisibility(VISIBLE);
            providersAdapter.setProviders(alternatives);
            providersAdapter.notifyDataSetChanged();
        } else {
            separatorView.setVisibility(GONE);
            providersList.setVisibility(GONE);
        }
    }

    /**
     * Also hides the loading spinner, since suggestions can arrive before or after showProviders;
     * the list feeds the login field's dropdown.
     */
    public void setAvailableLoginList(List<String> availables) {
        loadingProgress.setVisibility(GONE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.theme_spinner_dropdown_item, availables);
        loginInput.setAdapter(adapter);
    }


    /**
     * Leaves the connecting state first so the user can correct input and retry, then shows the
     * message.
     */
    public void showConnectionError(CharSequence error) {
        setConnecting(false);
        showErrorMessage(error);
    }

    /**
     * Replaces any previous listener; with null, every action handler skips its callback.
     */
    public void setListener(LoginActionListener listener) {
        LoginActionListener oldListener = this.listener;

        this.listener = listener;
    }

    /**************************************************************************************************
     *
     *                                      INTERNALS
     *
     **************************************************************************************************/
    private void showErrorMessage(CharSequence error) {
        // Errors share one text view, so a new message replaces the previous one.
        errorView.setVisibility(VISIBLE);
        errorView.setText(error);
    }

    private void hideErrorMessage() {
        errorView.setVisibility(GONE);
    }
}
