/*
 * Displays user alerts delivered as intent extras. onCreate and onNewIntent both route the intent
 * to handleIntent. That method requires id, message and URI extras and finishes the activity if
 * any is missing. The subclass builds the dialog into the shared static field, and the base then
 * shows it non-cancelable over the lock screen, optionally with an auto-dismiss at the alert's end
 * time. Every exit path dismisses the dialog and clears the field before finishing.
 */
package com.welvelia.android.mobiletv.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

/**
 * Activité d'affichage des alertes utilisateurs.
 */
public abstract class CustomAbstractAlertDialogActivity extends Activity {

    /**
     * Tag de log
     */
    private static final String TAG = CustomAbstractAlertDialogActivity.class.getSimpleName();
    
    /**
     * Boite de dialogue
     */
    protected static Dialog dialog;

    /**
     * Initialise l'instance du dialogue de l'alerte.
     * 
     * @param message : Le message de l'alerte
     * @param uri : Le lien de l'alerte
     * @param id: L'identifiant de l'alerte
     * @param extras : Les extras de l'alerte
     */
    protected abstract void showAlertDialog(final String message, final String uri, final String id, final Bundle extras);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is handled right away, so an intent without the required extras
        // finishes the activity at creation.
        handleIntent(getIntent());
    }
  
    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away so its window is not left attached
        // to a finished activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A newer alert replaces the current one. Clearing the field also makes the old alert's
        // expiry runnable find a different dialog and return.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        handleIntent(intent);
    }

    /**
     * Réception de l'UserAlerte.
     * 
     * @param intent : l'intention
     */
    private void handleIntent(final Intent intent) {
        boolean isOK = intent.hasExtra("com.welvelia.android.applicationmanager.alert.id") && intent.hasExtra("com.welvelia.android.applicationmanager.alert.message")
                && intent.hasExtra("com.welvelia.android.applicationmanager.alert.uri");
        if (isOK) {
            final String id = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.id");
            final String message = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.message");
            final String uri = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.uri");
            final Bundle extras = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.extras");
            // A missing end_time reads as 0, which means no auto-dismiss is scheduled.
            long expiration = intent.getLongExtra("com.welvelia.android.applicationmanager.alert.end_time", 0);

            Window window = this.getWindow();
            // These flags let the alert appear over the keyguard and wake the screen.
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            
            // The subclass must assign the static dialog inside this call, because the next lines
            // use it directly.
            showAlertDialog(message, uri, id, extras);
            dialog.setCancelable(false);
            dialog.show();
            
            if (expiration != 0) {
                // The delay runs until the alert's end time. If that time has already passed, the
                // delay is negative, and Handler runs the task at once.
                long timer = expiration - System.currentTimeMillis();
                Handler handler = new Handler();
                // The shown dialog is captured so the runnable can tell whether it is still the
                // current one.
                final Dialog shownDialog = dialog;
                
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        // If a newer alert replaced this dialog, or the user already closed it and
                        // the field became null, the expiry does nothing.
                        if (dialog != shownDialog) {
                            return;
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        // On expiry, the alert notification is cancelled and the activity
                        // finishes.
                        com.welvelia.android.alerting.AlertService.cancelNotification(CustomAbstractAlertDialogActivity.this);
                        CustomAbstractAlertDialogActivity.this.finish();
                    }
                }, timer);
            }
        } else {
            // An intent missing id, message or URI closes the activity without showing anything.
            this.finish();
        }
    }

    /**
     * Action d'ignorer l'alerte.
     */
    protected final void dismissAlert() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        finish();
    }

    /**
     * Action de lien vers l'alerte.
     * 
     * @param uri : URI de d'alerte.
     * @param id : Identifiant de l'alerte
     * @param extras : extras de l'alerte
     */
    protected final void launchAlertUri(final String uri, final String id, final Bundle extras) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // The alert URI string is parsed as the VIEW intent's data.
        intent.setData(Uri.parse(uri));

        // The alert id is forwarded, and any alert extras are merged into the same intent.
        intent.putExtra("com.welvelia.android.applicationmanager.alert.id", id);
        if (extras != null) {
            intent.putExtras(extras);
        }
        
        // Ou un new task ?
        this.startActivity(intent);
        
        // The notification is cancelled only after the target activity has been started.
        com.welvelia.android.alerting.AlertService.cancelNotification(this);
        
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        finish();
    }
}
