/*
 * Drives a password-reset form in which the user enters a login. The reset button asks the
 * listener for a plain reset, or, after showChoices has supplied the account's contact details,
 * for an email or SMS reset. Any change to the login text hides the error and drops the choice
 * list, so choices from an earlier lookup never apply to a different login. showResult switches
 * the form to a read-only confirmation and resetForm returns it to editable input. The listener
 * receives every user action; the screen itself sends no requests.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.accounts.model.response.CheckLoginResponse;
import com.welvelia.android.accounts.model.response.PasswordResponse;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Écran de saisie du login et demande de la réinitialiser
 */
public class ForgotPasswordScreen implements ViewProvider {

    private static final Logger logger = LoggerFactory.getLogger(ForgotPasswordScreen.class);

    private View rootView;

    private final EditText loginValue;
    private final TextView errorView;
    private final TextView messageView;
    private final Button resetButton;
    private final TextView forgotLoginView;
    private final RadioGroup choicesGroup;
    private final RadioButton emailChoice;
    private final RadioButton smsChoice;

    /**
     * Set only by showChoices; the email and SMS callbacks pass this model, while the plain reset
     * builds a fresh one from the typed login.
     */
    private LoginModel loginModel;

    /**
     * May be null, in which case clicks do nothing beyond the empty-login validation.
     */
    private ForgotPasswordListener listener;

    public interface ForgotPasswordListener {
        void onLoginRequested();
        void onResetRequested(LoginModel loginModel);

        void onEmailResetRequested(LoginModel loginModel);
        void onSmsResetRequested(LoginModel loginModel);
    }

    public ForgotPasswordScreen(Context context, ForgotPasswordListener listener) {
        this.listener = listener;
        this.rootView = ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.accountmgr_forgot_password_tv, null);
        this.loginValue = (EditText) rootView.findViewById(R.id.login_value);
        this.errorView = (TextView) rootView.findViewById(R.id.error);
        this.messageView = (TextView) rootView.findViewById(R.id.callback_message);
        this.resetButton = (Button) rootView.findViewById(R.id.resetpassword_button);
        this.forgotLoginView = (TextView) rootView.findViewById(R.id.forgot_login);
        this.choicesGroup = (RadioGroup) rootView.findViewById(R.id.authenticator_choices_radio_group);
        this.emailChoice = (RadioButton) rootView.findViewById(R.id.authenticator_choice_email);
        this.smsChoice = (RadioButton) rootView.findViewById(R.id.authenticator_choice_sms);

        // The radio choices slide in from the top, and ORDER_REVERSE makes the last child animate
        // first; showChoices starts the animation through scheduleLayoutAnimation.
        final LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(context, R.anim.theme_animator_slide_in_top));
        controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
        choicesGroup.setLayoutAnimation(controller);

        // textWatcher is a field initializer, so it is already assigned when the constructor body
        // runs and can be registered here.
        loginValue.addTextChangedListener(textWatcher);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String loginText = loginValue.getText().toString();
                // An empty login shows an error; only a non-empty login can reach the listener.
                if (TextUtils.isEmpty(loginText)) {
                    showErrorResId(R.string.accountmgr_error_forgotten_password_empty);
                } else {
                    if (listener != null) {
                        // A visible group means showChoices ran for the current text, because any
                        // edit hides the group again. A choice is then required:
                        // getCheckedRadioButtonId returns -1 when nothing is checked, which leads
                        // to the missing-choice error.
                        if (choicesGroup.getVisibility() == View.VISIBLE) {
                            final int checkedId = choicesGroup.getCheckedRadioButtonId();
                            if (checkedId < 0) {
                                showErrorResId(R.string.accountmgr_error_forgotten_password_choice_missing);
                            } else {
                                if (checkedId == R.id.authenticator_choice_sms) {
                                    listener.onSmsResetRequested(loginModel);
                                } else if (checkedId == R.id.authenticator_choice_email) {
                                    listener.onEmailResetRequested(loginModel);
                                }
                            }
                        } else {
                            // Without choices, the request carries only the typed login and an
                            // empty password.
                            listener.onResetRequested(new LoginModel.Builder(loginText, "").build());
                        }
                    }
                }
            }

        });

        forgotLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLoginRequested();
                }
            }
        });

    }

    /**
     * setText fires textWatcher, so the error is hidden and the choice group is dropped as part of
     * this reset; the field, the button and the login link are brought back from the result state.
     */
    public void resetForm(String loginText) {
        loginValue.setText(loginText);
        // Reset UI mode
        loginValue.setEnabled(true);
        resetButton.setVisibility(View.VISIBLE);
        forgotLoginView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);

    }

    public void hideError() {
        // Animates only while the error is showing, so the calls made on each keystroke do not
        // replay the slide-out. INVISIBLE keeps the error's layout space, so the form does not
        // jump.
        if (errorView.getVisibility() == View.VISIBLE) {
            errorView.startAnimation(AnimationUtils.loadAnimation(rootView.getContext(), R.anim.theme_animator_slide_out_right));
            errorView.setVisibility(View.INVISIBLE);
        }
    }


    public void showResult(PasswordResponse response) {
        // Only EMAIL and SMS set the message text; any other value keeps the previous text but
        // still switches the form to its finished state below.
        switch (response.getPasswordInfo()) {
            case EMAIL:
                messageView.setText(rootView.getContext().getString(R.string.accountmgr_forgotten_password_email_success, response.getLoginModel().getEmailNotificationAddress()));
                break;
            case SMS:
                messageView.setText(rootView.getContext().getString(R.string.accountmgr_forgotten_password_sms_success, response.getLoginModel().getMsisdnNotificationNumber()));
                break;
            default:
                break;
        }

        // Result state: the message is shown, the login is locked, and the actions and choices
        // stay hidden until resetForm.
        messageView.setVisibility(View.VISIBLE);
        loginValue.setEnabled(false);
        resetButton.setVisibility(View.GONE);
        forgotLoginView.setVisibility(View.GONE);
        choicesGroup.setVisibility(View.GONE);
    }

    /**
     * Show error message which id is given from resources
     *
     * @param errorId error message resource id
     */
    public void showErrorResId(int errorId) {
        errorView.startAnimation(AnimationUtils.loadAnimation(rootView.getContext(), R.anim.theme_animator_slide_in_left));
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(errorId);
    }

    public void showChoices(CheckLoginResponse response) {
        // Kept so that the email or SMS callback can send the looked-up model.
        loginModel = response.getLoginModel();

        final Context ctx = rootView.getContext();
        if (response.getResponse().hasEmailAddress()) {
            emailChoice.setText(ctx.getString(R.string.accountmgr_forgotten_password_choice_email, response.getResponse().emailAddress));
            emailChoice.setVisibility(View.VISIBLE);
        } else {
            emailChoice.setVisibility(View.GONE);
            // A hidden option loses its check so that a later click cannot request a channel that
            // was not offered. Example: email was checked and the new response has no email
            // address, so the email option is hidden and cleared, and the button shows the
            // missing-choice error unless SMS is picked.
            if (choicesGroup.getCheckedRadioButtonId() == R.id.authenticator_choice_email) {
                choicesGroup.clearCheck();
            }
        }

        if (response.getResponse().hasMsisdnNumber()) {
            smsChoice.setText(ctx.getString(R.string.accountmgr_forgotten_password_choice_sms, response.getResponse().msisdnNumber));
            smsChoice.setVisibility(View.VISIBLE);
        } else {
            smsChoice.setVisibility(View.GONE);
            if (choicesGroup.getCheckedRadioButtonId() == R.id.authenticator_choice_sms) {
                choicesGroup.clearCheck();
            }
        }
        // The animation is scheduled before the group becomes visible, so it plays on the next
        // layout pass.
        choicesGroup.scheduleLayoutAnimation();
        choicesGroup.setVisibility(View.VISIBLE);
    }


    /**
     * Text watcher to allow cleaning error when user edit one of the text fields
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // None
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            hideError();
            if (choicesGroup != null) {
                choicesGroup.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // None
        }
    };

    /**
     * Unbind view
     */
    public void unbind() {
        //unbind listeners
        loginValue.setOnFocusChangeListener(null);
        // The same textWatcher instance added in the constructor is removed, which detaches it.
        loginValue.removeTextChangedListener(textWatcher);
        resetButton.setOnClickListener(null);
        forgotLoginView.setOnClickListener(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView() {
        return rootView;
    }

}
