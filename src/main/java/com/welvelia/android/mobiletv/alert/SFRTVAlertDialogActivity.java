/*
 * Shows an alert carried in the launching intent as a themed dialog, and closes once the alert is
 * answered, cancelled or expired. Each time the activity starts, or receives a new intent while
 * started, the alert bundle becomes the current alert and the window is set to appear over the
 * lock screen. Up to two images are fetched one after the other with Glide before the dialog is
 * built, so display is asynchronous, and the alert field is compared when that work ends so a
 * result for a replaced alert is dropped. Each button sends a callback intent that
 * SFRTVAlertActionService hands to the alert handler.
 */
package com.welvelia.android.mobiletv.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.welvelia.android.alerting.ip.Alert;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.theme.widget.ThemeAlertDialog;
import com.welvelia.android.theme.widget.ThemeDialog;

import java.lang.ref.SoftReference;

import org.slf4j.LoggerFactory;

public class SFRTVAlertDialogActivity extends AppCompatActivity {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SFRTVAlertDialogActivity.class);

    /**
     * The dialog on screen for the current alert; showDialog replaces it and onDestroy dismisses
     * it.
     */
    protected Dialog dialog;
    /**
     * The alert being shown, set in showAlertFromIntent before any image loads; asynchronous
     * callbacks compare their own alert against it and give up when it has changed.
     */
    protected Alert alert;

    /**
     * Runs expiration timeouts and post-click closing on the main thread; onDestroy clears all of
     * its callbacks.
     */
    public Handler handler = new Handler();

    /**
     * True between onStart and onStop; tells onNewIntent whether to show the new alert at once or
     * leave it for the next onStart.
     */
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Perform default behaviour
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The next onStart reads getIntent(), so replacing it here shows the new alert instead of
        // the one that first started the activity. While already started, no onStart follows, so
        // the new alert is shown here.
        setIntent(intent);
        if (started) {
            showAlertFromIntent(intent);
        }
    }

    /**
     * Finishes when there is no intent or no alert data extra, since there is nothing to show.
     * Otherwise the new Alert is stored as the current one before display starts, which makes any
     * load still running for an earlier alert stale.
     */
    protected void showAlertFromIntent(Intent intent) {

        if (intent == null || !intent.hasExtra("com.welvelia.android.applicationmanager.alert.data")) {
            finish();
            return;
        }

        final Bundle alertData = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");

        showAlert(alert = new Alert(alertData), alertData);
    }

    /**
     * Display goes through loadFirstImage, loadSecondImage, showDialogWithImages, buildDialog and
     * showDialog in that order, partly inside Glide callbacks.
     */
    protected void showAlert(Alert alert, Bundle alertData) {
        // Configure the window in order to be displayed over the locker
        configureWindow();
        // Show the dialog
        loadFirstImage(alert, alertData);
    }

    /**
     * The dialog is shown only if its alert is still the current one and the activity is not
     * finishing; otherwise the unused dialog is released. A null dialog, which buildDialog returns
     * when prepare fails, closes the activity.
     */
    protected void showDialog(Dialog dialog, Alert alert, Bundle alertData) {


        // Display the dialog
        if (alert.equals(this.alert) && !isFinishing()) {
            // Release the previous dialog
            if (this.dialog != null) {
                if (this.dialog instanceof ThemeDialog) {
                    ((ThemeDialog)this.dialog).release();
                    this.dialog.dismiss();
                }
            }
            // Save the new one
            this.dialog = dialog;
            if (dialog != null) {
                // Display the dialog
                this.dialog.show();
                // Cancelling, only possible when buildDialog left the dialog cancelable, closes
                // the activity if this alert is still current; the listener removes itself first.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Remove the listener
                        dialog.setOnCancelListener(null);
                        // Close session
                        if (alert.equals(SFRTVAlertDialogActivity.this.alert)) {
                            SFRTVAlertDialogActivity.this.finish();
                        }
                    }
                });
                // Handle expiration
                if (alert.getExpirationTime() != 0L) {
                    // An expiration time of zero means no timeout. Otherwise the delay is the time
                    // left: an expiration 30000 ms after now gives a 30000 ms delay, while a time
                    // already past gives a negative delay, which Handler treats as zero so the
                    // alert closes at once.
                    long now = System.currentTimeMillis();
                    long delay = alert.getExpirationTime() - now;
                    handler.postDelayed(new Runnable() {
                        // When it fires, the dialog is dismissed and the activity closed only if
                        // this alert is still current; after a newer alert the timeout does
                        // nothing.
                        @Override
                        public void run() {
                            // Check if it is for us
                            if (alert.equals(SFRTVAlertDialogActivity.this.alert)) {
                                dialog.dismiss();
                                // And do not handle anymore
                                finish();
                            }
                        }
                    }, delay);
                }
            } else {
                // Close activity
                finish();
            }
        } else {
            // Release the unused dialog
            if (dialog instanceof ThemeDialog) {
                ((ThemeDialog)dialog).release();
            }
        }
    }

    /**
     * An empty or null first image URL skips the fetch, and a failed fetch carries on with no
     * image, so a bad image does not stop the dialog.
     */
    protected void loadFirstImage(final Alert alert, final Bundle alertData) {

        String firstImageUrl = alert.getFirstImageUrl();

        if (TextUtils.isEmpty(firstImageUrl)) {
            loadSecondImage(alert, alertData, null);
        } else {
            // Glide.with(this) ties the request to this activity's lifecycle; the bitmap or the
            // failure arrives through the target callbacks below.
            Glide.with(this).load(firstImageUrl).asBitmap().into((new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                    loadSecondImage(alert, alertData, resource);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    loadSecondImage(alert, alertData, null);
                }
            }));
        }
    }

    /**
     * Same steps as loadFirstImage for the second image, carrying the first bitmap (possibly null)
     * along so both reach the dialog builder together.
     */
    protected void loadSecondImage(final Alert alert, final Bundle alertData, final Bitmap firstImage) {

        String secondImageUrl = alert.getSecondImageUrl();

        if (TextUtils.isEmpty(secondImageUrl)) {
            showDialogWithImages(alert, alertData, firstImage, null);
        } else {
            Glide.with(this).load(secondImageUrl).asBitmap().into((new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                    showDialogWithImages(alert, alertData, firstImage, resource);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    showDialogWithImages(alert, alertData, firstImage, null);
                }
            }));
        }

    }

    protected void showDialogWithImages(final Alert alert, final Bundle alertData, final Bitmap firstImage, final Bitmap secondImage) {

        // Create the dialog
        Dialog d = buildDialog(alert, alertData, firstImage, secondImage);

        // Display it
        showDialog(d, alert, alertData);
    }

    /**
     * Returns null when ThemeAlertDialog.prepare reports failure. withRaw records whether any
     * button was added, which decides the fallback buttons and whether the back key may cancel the
     * dialog.
     */
    protected Dialog buildDialog(Alert alert, Bundle alertData, Bitmap image1, Bitmap image2) {

        boolean withRaw = false;

        // Create builder
        ThemeAlertDialog dialogBuilder = new ThemeAlertDialog(this);

        // Get title and text
        String title = alert.getTitle();

        // A missing title is replaced only when the alert asks for the default one: the activity's
        // label from the package manager, or the theme's default title string if the activity info
        // cannot be found.
        if (TextUtils.isEmpty(title) && alert.useDefaultTitle()) {
            try {
                title = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException nnfe) {
                title = getResources().getString(R.string.theme_dialog_title_def);
            }
        }

        dialogBuilder.setTitleText(title);
        dialogBuilder.setImages(image2, image1);

        dialogBuilder.setMessage(alert.getMessage(), alert.getDescription());

        // first button
        Intent intent = createCallbackIntent(this, alert, alert.getContentAction());
        // Clicking the content sends the content action as a callback; with no content action
        // there is no click listener at all.
        dialogBuilder.setContentClickListener(intent!=null?createButtonListener(dialogBuilder, intent, 0, alert):null);

        // second button
        intent = createButtonIntent(this, alert, alert.getNeutralButtonLabel(), alert.getNeutralButtonAction());
        // A button is added only when createButtonIntent returns an intent, that is when its label
        // is non-empty and its action is non-null. Indexes passed on are content 0, positive 1,
        // negative 2, neutral 3.
        if (intent != null) {
            dialogBuilder.setNeutralButton(alert.getNeutralButtonLabel(), createButtonListener(dialogBuilder, intent, 3, alert));
            withRaw = true;
        }

        // third button
        intent = createButtonIntent(this, alert, alert.getNegativeButtonLabel(), alert.getNegativeButtonAction());
        if (intent != null) {
            dialogBuilder.setNegativeButton(alert.getNegativeButtonLabel(), createButtonListener(dialogBuilder, intent, 2, alert));
            withRaw = true;
        }

        // Fourth button
        intent = createButtonIntent(this, alert, alert.getPositiveButtonLabel(), alert.getPositiveButtonAction());
        if (intent != null) {
            dialogBuilder.setPositiveButton(alert.getPositiveButtonLabel(), createButtonListener(dialogBuilder, intent, 1, alert));
            withRaw = true;
        }

        // No button use a default one
        if (!withRaw) {

            // With no button from the alert, a cancel button sending the alert's built close
            // action and a show button sending its default action are tried, each still needing a
            // non-null action.
            intent = createButtonIntent(this, alert, getString(R.string.theme_btn_cancel), alert.buildAction("/_close"));
            if (intent != null) {
                dialogBuilder.setNegativeButton(getString(R.string.theme_btn_cancel), createButtonListener(dialogBuilder, intent, 2, alert));
                withRaw = true;
            }

            intent = createButtonIntent(this, alert, getString(R.string.theme_btn_show), alert.getDefaultAction());
            if (intent != null) {
                dialogBuilder.setPositiveButton(getString(R.string.theme_btn_show), createButtonListener(dialogBuilder, intent, 1, alert));
                withRaw = true;
            }

            // Ensure the dialog is cancelable
            if (!withRaw) {
                // With no button at all, back can cancel the dialog, which closes the activity
                // through the cancel listener set in showDialog.
                dialogBuilder.setCancelable(true);
            }

        } else {
            // prevent back action to close the dialog
            dialogBuilder.setCancelable(false);
        }

        // Prepare the dialog now
        if (dialogBuilder.prepare()) {
            // Return the dialog
            return dialogBuilder;
        }

        return null;
    }

    /**
     * Builds the listener for each button and for the content area; btnIndex is stored as given.
     */
    protected ActionClickListener createButtonListener(ThemeDialog dialog, Intent intent, int btnIndex, final Alert alert) {
        return new ActionClickListener(dialog, intent, btnIndex, alert);
    }

    /**
     * Lets the alert appear over the lock screen, asks to dismiss the keyguard and turns the
     * screen on, so an alert arriving while the device is locked or asleep is seen.
     */
    private void configureWindow() {

        // if lockscreen is launched, we must attach the alert on its upper layer.
        final Window window = this.getWindow();

        /* window attributes */
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    }

    @Override
    protected void onDestroy() {
        // Drops pending expiration and close runnables so none of them calls dismiss or finish
        // after destruction; the dialog is dismissed so its window does not outlive the activity.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Builds the intent a button or content click sends, or null when actionProvider is null. It
     * targets SFRTVAlertActionBroadcastReceiver with the ALERT_CALLBACK action, and
     * SFRTVAlertActionService reads the source, action and alert bundle back from these extras to
     * call handleAlertCallback.
     */
    public static Intent createCallbackIntent(Context context, Alert alert, String actionProvider) {

        Intent intent = null;

        if (actionProvider != null) {

            // Create and send
            intent = new Intent(context, SFRTVAlertActionBroadcastReceiver.class);

            // Configure the intent
            intent.setAction("com.welvelia.android.alerting.ALERT_CALLBACK");
            // Add the bundle
            intent.putExtra("com.welvelia.android.applicationmanager.alert.data", alert.toBundle((Bundle) null));
            // Add the action
            intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action", actionProvider);
            // Add the source
            intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source", Alert.getSource(2));

        }

        return intent;
    }

    /**
     * An empty or null label means no button, so null is returned even when an action exists.
     */
    public Intent createButtonIntent(Context context, Alert alert, String label, String actionProvider) {
        if (TextUtils.isEmpty(label)) {
            return null;
        }
        return createCallbackIntent(context, alert, actionProvider);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    /**
     * Each start, including one after onStop, rebuilds the dialog from the current intent and
     * makes its alert the current one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        showAlertFromIntent(getIntent());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStateNotSaved() {
        super.onStateNotSaved();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cleared so that an intent arriving while stopped waits for the next onStart.
        started = false;
        super.onStop();
    }

    /**
     * Click handler for a dialog button or the content area: it sends its callback intent, tears
     * down its dialog, then closes the activity.
     */
    public class ActionClickListener implements View.OnClickListener {

        private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ActionClickListener.class);

        private final Intent intent;
        /**
         * Held softly, so the dialog may already be gone at click time; onClick then skips release
         * and dismiss.
         */
        private final SoftReference<ThemeDialog> dialog;
        /**
         * Button index from buildDialog: 0 content, 1 positive, 2 negative, 3 neutral.
         */
        private final int btn;
        protected final Alert alert;

        public ActionClickListener(ThemeDialog dialog, Intent intent, int btn, Alert alert) {
            this.intent = intent;
            this.dialog = new SoftReference<>(dialog);
            this.btn = btn;
            this.alert = alert;
        }

        /**
         * The intent goes straight to SFRTVAlertActionService with the same job id the receiver
         * uses, as JobIntentService expects one id per service class; the service reads the same
         * action and extras either way.
         */
        @Override
        public void onClick(View v) {

            // Send the intent
            SFRTVAlertActionService.enqueueWork(v.getContext(), SFRTVAlertActionService.class, SFRTVAlertActionService.class.hashCode(), intent);

            ThemeDialog dialog = this.dialog.get();
            if (dialog != null) {
                // Release the dialog
                dialog.release();
                // Dismiss the dialog
                dialog.dismiss();
            }

            // Then close the activity if the alert is still the current one
            handler.post(new Runnable() {
                // Runs later on the main thread, and leaves the activity open when a newer alert
                // has replaced this one in the meantime.
                @Override
                public void run() {
                    if (alert.equals(SFRTVAlertDialogActivity.this.alert)) {
                        // Close the activity
                        finish();
                    }
                }
            });
        }
    }
}
