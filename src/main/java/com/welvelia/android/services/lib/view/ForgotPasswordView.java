/*
 * Shows the forgotten-password form and drives a two-step reset through its listener. A tap on the
 * reset button sends the typed login to onSubmit until showChoices is called with a check-login
 * response. showChoices stores that response's LoginModel and reveals the email and SMS options,
 * and the next tap sends the stored model to onEmailChoice or onSmsChoice. showResult then shows
 * the confirmation and locks the form, and setLogin restores it. Typing in the login field hides
 * the error and the choices, which returns the button to the first step.
 */
package com.welvelia.android.services.lib.view;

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
import com.welvelia.android.services.lib.R;

public class ForgotPasswordView implements ViewProvider
{
    private static final String EMPTY = "";

    /**
     * Callbacks the view raises. Every call is guarded by a null check on the listener, so with a
     * null listener the buttons do nothing beyond validation.
     */
    public interface ForgottenPasswordListener
    {
        void onSubmit(final LoginModel model);

        void onEmailChoice(final LoginModel model);

        void onSmsChoice(final LoginModel model);

        void onLoginHelp();
    }

    /** The view representing the forgotten password form */
    private View rootView;

    /** The login field */
    private final EditText loginField;

    /** Here to store the authenticator choices for the SMS/EMAIL selection */
    private LoginModel authenticator;

    /** The error text label */
    private final TextView errorView;

    /** The message view */
    private final TextView messageView;

    /** The password reset button */
    private final Button resetButton;

    /** forgotten login link */
    private final TextView forgotLoginLink;

    /** Radio group for the password reset choices */
    private final RadioGroup choicesGroup;

    /** Choice 1 for the password reset : email */
    private final RadioButton emailChoice;

    /** Choice 2 for the password reset : sms */
    private final RadioButton smsChoice;

    /** The listener to be notified of the form events */
    private ForgottenPasswordListener listener;

    public ForgotPasswordView(Context context, ForgottenPasswordListener listener)
    {
        this.listener = listener;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.accountmgr_forgot_password, null);
        loginField = (EditText) rootView.findViewById(R.id.login_value);
        errorView = (TextView) rootView.findViewById(R.id.error);
        messageView = (TextView) rootView.findViewById(R.id.callback_message);
        resetButton = (Button) rootView.findViewById(R.id.resetpassword_button);
        forgotLoginLink = (TextView) rootView.findViewById(R.id.forgot_login);
        choicesGroup = (RadioGroup) rootView.findViewById(R.id.authenticator_choices_radio_group);
        emailChoice = (RadioButton) rootView.findViewById(R.id.authenticator_choice_email);
        smsChoice = (RadioButton) rootView.findViewById(R.id.authenticator_choice_sms);

        // Slides the radio options in from the top each time showChoices schedules the animation;
        // ORDER_REVERSE starts with the last child.
        LayoutAnimationController controller =
                new LayoutAnimationController(AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_top));
        controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
        choicesGroup.setLayoutAnimation(controller);

        // textWatcher is set by a field initializer, and Java runs field initializers before the
        // constructor body, so the watcher already exists here.
        loginField.addTextChangedListener(textWatcher);
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The login is validated before the listener check, so an empty field shows an
                // error even without a listener.
                CharSequence login = loginField.getText().toString();
                if (TextUtils.isEmpty(login))
                {
                    showError(R.string.accountmgr_error_forgotten_password_empty);
                }
                else if (ForgotPasswordView.this.listener != null)
                {
                    // Visible choices mean showChoices has run for the current login, so this tap
                    // picks a reset channel instead of checking the login again.
                    if (choicesGroup.getVisibility() == View.VISIBLE)
                    {
                        // Check choices selection
                        int selectionId = choicesGroup.getCheckedRadioButtonId();
                        // getCheckedRadioButtonId returns -1 when nothing is checked; an id that
                        // matches neither option leads to no callback.
                        if (selectionId < 0)
                        {
                            showError(R.string.accountmgr_error_forgotten_password_choice_missing);
                        }
                        else if (selectionId == R.id.authenticator_choice_sms)
                        {
                            // Passes the model kept by showChoices, not the text now in the field.
                            // Editing the field hides the choices, so the two stay in step.
                            ForgotPasswordView.this.listener.onSmsChoice(authenticator);
                        }
                        else if (selectionId == R.id.authenticator_choice_email)
                        {
                            ForgotPasswordView.this.listener.onEmailChoice(authenticator);
                        }
                    }
                    else
                    {
                        // Builds a LoginModel from the login text and an empty second argument for
                        // the first step.
                        ForgotPasswordView.this.listener.onSubmit(new LoginModel.Builder(login.toString(),
                                EMPTY).build());
                    }
                }
            }
        });

        forgotLoginLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (ForgotPasswordView.this.listener != null)
                {
                    ForgotPasswordView.this.listener.onLoginHelp();
                }
            }
        });
    }

    /** Callback for modification of the forgotten password TextField. */
    public TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Any edit invalidates the error and the choices offered for the previous login, so
            // the next tap starts again with onSubmit.
            hideError();

            // Hide authenticator choices if any
            if (choicesGroup != null)
            {
                choicesGroup.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Set the login.
     *
     * @param login the login
     */
    public void setLogin(String login)
    {
        // Resets the form to its editable first-step state, undoing what showResult hides or
        // disables.
        loginField.setText(login);
        loginField.setEnabled(true);
        resetButton.setVisibility(View.VISIBLE);
        forgotLoginLink.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
    }

    /** Hide the error message
     */
    public void hideError()
    {
        // Animating only when the label is visible stops each keystroke from replaying the
        // slide-out on a label that is already hidden. INVISIBLE keeps the label's space in the
        // layout.
        if (errorView.getVisibility() == View.VISIBLE)
        {
            errorView.startAnimation(
                    AnimationUtils.loadAnimation(rootView.getContext(), R.anim.theme_animator_slide_out_right));
            errorView.setVisibility(View.INVISIBLE);
        }
    }

    /** Show the response to the password reset choice
     *
     * @param response the reset choice validation response
     */
    public void showResult(PasswordResponse response)
    {
        // Update Message from authenticator response
        switch (response.getPasswordInfo())
        {
            case EMAIL:
                {
                    // The success text embeds the address the reset was sent to, taken from the
                    // response's LoginModel.
                    messageView.setText(rootView.getContext().getString(
                            R.string.accountmgr_forgotten_password_email_success,
                            response.getLoginModel().getEmailNotificationAddress()));
                }
                break;
            case SMS:
                {
                    messageView.setText(rootView.getContext().getString(
                            R.string.accountmgr_forgotten_password_sms_success,
                            response.getLoginModel().getMsisdnNotificationNumber()));
                }
                break;
            // Any other password info leaves the previous message text in place, yet the message
            // is still shown and the form is still locked below.
            default:
                break;
        }
        messageView.setVisibility(View.VISIBLE);

        // Disable/Hide form controls
        loginField.setEnabled(false);
        // Hiding the button and the choices ends the flow; setLogin is what brings the form back.
        resetButton.setVisibility(View.GONE);
        forgotLoginLink.setVisibility(View.GONE);
        choicesGroup.setVisibility(View.GONE);
    }

    /** Show an error in the view with the given resource message id
     *
     * @param messageRes - the resource id of the message to display
     */
    public void showError(int messageRes)
    {
        errorView.startAnimation(
                AnimationUtils.loadAnimation(rootView.getContext(), R.anim.theme_animator_slide_in_left));
        // The label is made visible before its text is set, and the slide-in animation plays on
        // every call, even when an error is already shown.
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(messageRes);
    }

    public void showChoices(CheckLoginResponse checkLoginResponse)
    {
        // Keep authenticator information
        LoginModel authenticator = checkLoginResponse.getLoginModel();
        // Stored for the second step, where the reset button passes it to onEmailChoice or
        // onSmsChoice.
        this.authenticator = authenticator;

        Context context = rootView.getContext();
        // EMAIL
        if (checkLoginResponse.getResponse().hasEmailAddress())
        {
            emailChoice.setText(context.getString(R.string.accountmgr_forgotten_password_choice_email,
                    checkLoginResponse.getResponse().emailAddress));
            emailChoice.setVisibility(View.VISIBLE);
        }
        else
        {
            emailChoice.setVisibility(View.GONE);
            // A hidden option that was still checked is cleared, so the next tap cannot submit a
            // channel the response no longer offers. With nothing checked, the tap shows the
            // choice-missing error.
            if (choicesGroup.getCheckedRadioButtonId() == R.id.authenticator_choice_email)
            {
                choicesGroup.clearCheck();
            }
        }
        // SMS
        if (checkLoginResponse.getResponse().hasMsisdnNumber())
        {
            smsChoice.setText(context.getString(R.string.accountmgr_forgotten_password_choice_sms,
                    checkLoginResponse.getResponse().msisdnNumber));
            smsChoice.setVisibility(View.VISIBLE);
        }
        else
        {
            smsChoice.setVisibility(View.GONE);
            if (choicesGroup.getCheckedRadioButtonId() == R.id.authenticator_choice_sms)
            {
                choicesGroup.clearCheck();
            }
        }

        // Animate and show
        choicesGroup.scheduleLayoutAnimation();
        // Making the group visible moves the reset button into its second step, even when both
        // options ended up hidden.
        choicesGroup.setVisibility(View.VISIBLE);
    }

    /** Clear the listeners on the forgotten password view's fields.
     */
    public void clearListeners()
    {
        // Detaches the watcher and both click listeners set by the constructor, so later taps or
        // edits reach no callback; the focus listener is cleared as well.
        loginField.setOnFocusChangeListener(null);
        loginField.removeTextChangedListener(textWatcher);
        resetButton.setOnClickListener(null);
        forgotLoginLink.setOnClickListener(null);
    }

    @Override
    public View getView()
    {
        return rootView;
    }
}
