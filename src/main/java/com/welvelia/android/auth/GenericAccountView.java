/*
 * Shows one account row with a title and a delete icon, and drives a two-step deletion: tapping
 * the icon reveals an animated confirmation panel naming the account, Continue swaps the icon for
 * a progress bar, disables both buttons and hands the account to the delete listener, and Cancel
 * hides the panel. The view never clears the progress by itself; the owner calls resetState to
 * return the row to its idle look. The Continue and Cancel listeners are attached only while the
 * panel is shown.
 */
package com.welvelia.android.auth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.theme.widget.LoginAccountProvider;
import com.welvelia.android.tv.model.subscription.Subscription;

public class GenericAccountView extends LinearLayout {


    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(GenericAccountView.class);


    protected TextView titleView;
    protected ImageView deleteButton;
    protected ProgressBar deleteProgress;
    private LinearLayout confirmationLayout;
    private TextView confirmationText;
    private Button continueButton;
    private Button cancelButton;

    private Subscription account;
    private AccountDeleteListener viewListener;



    /**
     * When no account is bound, the confirmation text is formatted with an empty name instead of
     * failing.
     */
    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            String accountName = account != null ? account.getDisplayName() : "";
            showConfirmation(getContext().getResources().getString(R.string.generic_account_delete_expandable_description, accountName));
        }

    };

    private OnClickListener continueClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Without a listener the tap does nothing, so the buttons stay enabled and no progress
            // appears.
            if (viewListener != null) {
                showProgress();
                // Disabling both buttons blocks a second request or a cancel while deletion is
                // pending; only showConfirmation enables them again.
                continueButton.setEnabled(false);
                cancelButton.setEnabled(false);

                viewListener.onDeleteRequested(account);
            }
        }
    };

    private OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hideConfirmation();
        }
    };


    public GenericAccountView(Context context) {
        super(context);
        initViews();
    }

    public GenericAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GenericAccountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Called from every constructor; it inflates the layout into this view, so each lookup below
     * depends on the ids in generic_account_view.
     */
    protected void initViews() {

        inflate(getContext(), R.layout.generic_account_view, this);

        titleView = (TextView) findViewById(R.id.account_label);
        deleteButton = (ImageView) findViewById(R.id.account_action_delete);
        deleteButton.setOnClickListener(deleteClickListener);

        deleteProgress = (ProgressBar) findViewById(R.id.account_action_delete_progress);

        confirmationLayout = (LinearLayout) findViewById(R.id.account_action_expandable_layout);

        // animation
        final Animation animSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.theme_animator_slide_in_top);
        final LayoutAnimationController controller = new LayoutAnimationController(animSlideIn);

        // Reverse order makes the panel's last child animate first when the layout animation is
        // scheduled.
        controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
        confirmationLayout.setLayoutAnimation(controller);



        confirmationText = (TextView) findViewById(R.id.account_action_delete_confirmation);
        continueButton = (Button) findViewById(R.id.account_action_delete_continue);
        cancelButton = (Button) findViewById(R.id.account_action_delete_cancel);
    }


    /**
     * Hides the panel and detaches its button listeners, then shows the delete icon again in place
     * of the progress bar.
     */
    public void resetState() {
        hideConfirmation();
        hideProgress();
    }


    public void setViewListener(AccountDeleteListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * account must not be null, since its display name is read at once; a null provider leaves the
     * current icon in place, while a provider without a logo clears it.
     */
    public void bind(LoginAccountProvider provider, Subscription account) {
        this.account = account;

        titleView.setText(account.getDisplayName());

        if (provider != null) {
            if (provider.getLogoResId() != null) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(provider.getLogoResId().intValue(), 0, 0, 0);
            } else {
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

    }

    public void setAccountDrawableResId(int drawableResId) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
    }


    private void showConfirmation(String text) {
        confirmationText.setText(text);

        continueButton.setEnabled(true);
        cancelButton.setEnabled(true);

        continueButton.setOnClickListener(continueClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // The animation is scheduled before the panel becomes visible so that it plays on the next
        // layout pass.
        confirmationLayout.scheduleLayoutAnimation();
        confirmationLayout.setVisibility(VISIBLE);
    }

    private void hideConfirmation() {
        // Detaching the listeners keeps a late tap from reaching the delete listener once the
        // panel is closed.
        continueButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        confirmationLayout.setVisibility(GONE);
    }

    private void showProgress() {
        deleteButton.setVisibility(GONE);
        deleteProgress.setVisibility(VISIBLE);
    }

    private void hideProgress() {
        deleteButton.setVisibility(VISIBLE);
        deleteProgress.setVisibility(GONE);
    }


    public interface AccountDeleteListener {
        void onDeleteRequested(Subscription account);
    }


}
