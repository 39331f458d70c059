/*
 * Shows an error screen and handles what the user does on it: going back, picking an option,
 * retrying, or opening system permission settings. inflateScreen hands off to createErrorView,
 * which reuses or builds the ErrorScreen and resets it. It then reads the navigation bundle
 * through applyErrorBundle into the errorTitle, errorDescription and causeException fields, and
 * shows them while sending analytics events. The bundle holds either a permission exception, which
 * turns the screen into a permission prompt, or plain title, description, options and exception
 * keys. Both close paths go back through the router with a bundle marking that an error was just
 * shown.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ValueMatcher;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.helpers.ErrorHandler2;
import com.welvelia.android.tv.root.helpers.ImmersiveModeHelper;
import com.welvelia.android.tv.root.helpers.OverlayPermissions;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.ErrorScreen;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Set;

public class ErrorScreenController extends BaseTvScreen implements ValueMatcher, ImmersiveModeHelper.OrientationFilter, ImmersiveModeHelper.SystemUiFilter {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ErrorScreenController.class);

    /**
     * Callbacks from the ErrorScreen. They read this controller's fields as they are when the
     * callback runs, not as they were when the listener was built.
     */
    ErrorScreen.ErrorListener screenListener = new ErrorScreen.ErrorListener() {
        @Override
        public void onClose() {
            refreshBackground();

            // Go back history :
            // Remember that error has just occurred
            Bundle bundle = new Bundle();
            bundle.putBoolean("back_from_error_screen", true);
            // The description is passed back only when it is non-empty, so the previous screen can
            // tell a described error from a bare flag.
            if (!TextUtils.isEmpty(errorDescription)) {
                bundle.putString("back_from_error_description", errorDescription);
            }
            // If the router cannot go back, the application rebinds the activity with the same
            // bundle, so the flag and description still get through.
            if (!getRouter().goBack(bundle)) {
                // route back not available
                ((SFRTvApplication)app).bindActivity(activity, bundle);
            }
        }

        @Override
        public void onOptionSelected(Object o) {
            // The selected object is dispatched on its runtime type: an SFRTvOption opens its
            // detail route, an AccountScreen.Mode goes to the account error screen, a Uri goes to
            // an external ACTION_VIEW activity, and a String is treated as a navigator path. Any
            // other type is ignored.
            if (o instanceof SFRTvOption) {
                // Open detail screen
                final Bundle bundle = new Bundle();
                bundle.putParcelable("option", (SFRTvOption) o);

                getRouter().navigate("/option/item", bundle);
            } else if (o instanceof AccountScreen.Mode) {
                AccountScreen.Mode mode = (AccountScreen.Mode) o;
                openAccountError(mode, null, null);
            } else if (o instanceof Uri) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData((Uri)o);
                activity.startActivity(intent);
            } else if (o instanceof String) {
                String value = (String)o;
                ((SFRTvApplication)app).getNavigator().navigate(value);
            }
        }

        @Override
        public void onRetry() {
            // Retry does not run the failed action again. It switches the screen to a detailed
            // view, with the details title plus the cause's message and full stack trace. Without
            // a cause, only the title changes.
            if (screen != null) {
                ((ErrorScreen) screen).setTitle(
                        activity.getString(R.string.default_error_title_details)
                );
                if (null != causeException) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    causeException.printStackTrace(printWriter);
                    ((ErrorScreen) screen).setDescription(causeException.getMessage() + "\n" + stringWriter.toString());
                }
            }
        }
    };

    /**
     * The next three fields are filled by applyErrorBundle and read by showErrorMessage, onRetry
     * and both close paths. The controller and its screen are reused, so a null bundle leaves
     * whatever values the previous error set.
     */
    protected String errorTitle;
    protected String errorDescription;
    protected Exception causeException;

    public ErrorScreenController(ActivityHost app, Bundle extras) {
        super(app, extras);
    }

    /**
     * Analytics events are sent in this order: the error view is tracked first, then
     * showErrorMessage sends the message events.
     */
    public ErrorScreen createErrorView(LayoutInflater inflater, ViewGroup parent, String path, Bundle params) {
        ((SFRTvApplication)app).getServiceProvider().getEventDispatcher()
                .trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_ERROR).build());

        super.inflateScreen(inflater, parent, path, params);

        ((MainView) activity).getThemeHelper().showMain();

        // As screen instance is reused, we need to reset its state before reusing it
        if (null == this.screen) {
            // The screen must exist before applyErrorBundle runs, because that method adds
            // options, switches and buttons directly to it.
            this.screen = new ErrorScreen(activity, inflater, parent, screenListener);
        }
        ((ErrorScreen) this.screen).reset();

        // The bundle must be applied before showErrorMessage, because that call displays and
        // reports the fields set here.
        applyErrorBundle(params);

        // set the message
        showErrorMessage(errorTitle, errorDescription);

        return (ErrorScreen) this.screen;
    }

    @Override
    protected void applyDefaultBackground() {
        updateBackground();
    }

    @Override
    public String[] requiredPermissions() {
        // Declares "/error" as the permission this controller requires.
        return new String[]{
                "/error"
        };
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String p, Bundle params) {
        return KeyHandlingScreen.PanelPosition.INNER;
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle params) {
        return createErrorView(inflater, parent, path, params);
    }

    @Override
    public boolean accepts(String s) {
        // Returns true for every input, as do handleOrientation, matchesState and matchesCode
        // below, so this controller puts no limits on value, orientation, state or code.
        return true;
    }

    @Override
    public boolean handleOrientation(String path) {
        return true;
    }

    @Override
    public boolean matchesState(boolean b) {
        return true;
    }

    @Override
    public boolean matchesCode(int i) {
        return true;
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        // Releasing the screen and setting it to null makes the next createErrorView build a fresh
        // ErrorScreen instead of reusing this one.
        if (screen != null) {
            refreshBackground();
            ((ErrorScreen) screen).release();
            screen = null;
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean handled;
        switch (keyCode)
        {
            // Back builds the same bundle as the close callback but has no bindActivity fallback.
            // When goBack returns false, the key is reported as unhandled.
            case KeyEvent.KEYCODE_BACK:
                refreshBackground();
                // Remember that error has just occurred
                Bundle bundle = new Bundle();
                bundle.putBoolean("back_from_error_screen", true);
                if (!TextUtils.isEmpty(errorDescription)) {
                    bundle.putString("back_from_error_description", errorDescription);
                }
                handled = getRouter().goBack(bundle);
                break;
            default:
                handled = super.onKeyUp(keyCode, keyEvent);
        }
        return handled;
    }

    /**
     * Sets the screen text, then reports the description. If there is a cause exception, it also
     * reports the message of its root cause, which ErrorHandler2 supplies, but only when that
     * message is non-empty. The close button is always shown last.
     */
    private void showErrorMessage(String errorTitle, String errorDescription) {
        ((ErrorScreen)screen).setTitle(errorTitle);
        ((ErrorScreen)screen).setDescription(errorDescription);
        ((SFRTvApplication)app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                .setType(Report.ReportType.MESSAGE).setKey(Report.ReportKey.MESSAGE_ERROR).setMessage(errorDescription).build());
        if (causeException != null) {
            Throwable rootCause = ErrorHandler2.rootCause(causeException);
            if (!TextUtils.isEmpty(rootCause.getMessage())) {
                ((SFRTvApplication)app).getServiceProvider().getEventDispatcher()
                        .trackEvent(Report.builder().setType(Report.ReportType.MESSAGE).setKey(Report.ReportKey.MESSAGE_ERROR_CAUSE).setMessage(rootCause.getMessage()).build());
            }
        }
        ((ErrorScreen)screen).showCloseButton();
    }

    /**
     * interpret Bundle to apply relevant settings if available
     * @param extra bundle
     */
    protected void applyErrorBundle(Bundle extra) {
        // With no bundle, the fields keep their previous values rather than being reset to the
        // defaults.
        if (null == extra) {
            return;
        }
        // A permission exception takes priority. When this key is present, the title, description,
        // options and exception keys are not read at all.
        if (extra.containsKey("permission_exception")) {
            causeException = (Exception) extra.getSerializable("permission_exception");
            // Only PermissionRequestException gets a dedicated prompt. Any other exception stored
            // under this key gets the default title and description, but is kept as the cause.
            if (causeException instanceof OverlayPermissions.PermissionRequestException) {
                OverlayPermissions.PermissionRequestException e = (OverlayPermissions.PermissionRequestException) causeException;
                // The permissions title set here stays for the two known permissions. The default
                // branch replaces it with the generic title.
                errorTitle = activity.getResources().getString(R.string.permissions_dialog_title);
                switch (e.permission) {
                case OVERLAY_PERMISSION:
                    this.errorDescription = activity.getString(R.string.pip_android_permission_dialog_message);
                    ErrorScreen es = (ErrorScreen) screen;
                    // The switch shows the stored reminder setting and writes back every change.
                    // When the reminder is turned off, the description becomes the base message
                    // plus a blank line and an extra notice; turning it back on restores the base
                    // message alone.
                    es.showSwitch(R.string.permissions_dialog_remind_me,
                            SettingsStore.isOverlayRequestPermissionEnabled(activity),
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    SettingsStore.setOverlayRequestPermissionEnabled(activity, b);
                                    if (b) {
                                        ((ErrorScreen) screen).setDescription(activity.getResources().getString(R.string.pip_android_permission_dialog_message));
                                    } else {
                                        ((ErrorScreen) screen).setDescription(activity.getResources().getString(R.string.pip_android_permission_dialog_message) + "\n\n" +
                                                activity.getResources().getString(R.string.pip_android_permission_dialog_message_remind_me_off));
                                    }
                                }
                            });
                    es.showPositiveButton(R.string.permissions_dialog_positive_btn,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The error screen is closed before the system settings
                                    // activity starts, so the back navigation runs first. The
                                    // "package:" URI points the settings page at this
                                    // application's own entry.
                                    screenListener.onClose();
                                    Intent open = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + activity.getPackageName()));
                                    // The request code lets the activity's result handling tell an
                                    // overlay permission result apart from a write-settings
                                    // result.
                                    activity.startActivityForResult(open,
                                            OverlayPermissions.OVERLAY_REQUEST_CODE);
                                }
                            });
                    break;
                // Works like the overlay case but has no reminder switch, and opens the
                // write-settings page with its own request code.
                case WRITE_SETTINGS_PERMISSION:
                    this.errorDescription = activity.getString(R.string.write_settings_android_permission_dialog_message);
                    ((ErrorScreen) screen).showPositiveButton(R.string.permissions_dialog_positive_btn,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    screenListener.onClose();
                                    Intent open = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                            Uri.parse("package:" + activity.getPackageName()));
                                    activity.startActivityForResult(open,
                                            OverlayPermissions.WRITE_SETTINGS_REQUEST_CODE);
                                }
                            });
                    break;
                default:
                    this.errorTitle = activity.getResources().getString(R.string.default_error_title);
                    this.errorDescription = activity.getString(R.string.default_error_description);
                }
            } else {
                this.errorTitle = activity.getResources().getString(R.string.default_error_title);
                this.errorDescription = activity.getString(R.string.default_error_description);
                if (null != causeException) {
                }
            }
        } else {
            // Each missing title or description key falls back to its default string. A key that
            // is present but holds null is used as null.
            if (extra.containsKey("error_screen_title")) {
                this.errorTitle = extra.getString("error_screen_title");
            } else {
                this.errorTitle = activity.getResources().getString(R.string.default_error_title);
            }
            if (extra.containsKey("error_screen_description")) {
                this.errorDescription = extra.getString("error_screen_description");
            } else {
                this.errorDescription = activity.getString(R.string.default_error_description);
            }
            if (extra.containsKey("error_screen_options")) {
                // Every entry in the map becomes an option on the screen. HashMap iteration order
                // is not defined, so options may not appear in insertion order.
                HashMap<String, Object> options = (HashMap<String, Object>) extra.getSerializable("error_screen_options");
                Set<String> keys = options.keySet();
                for (String key : keys) {
                    ((ErrorScreen)screen).addOption(key, options.get(key));
                }
            }
            // The cause is cleared when absent, so retry details and root-cause reporting from an
            // earlier error do not carry over to this one.
            if (extra.containsKey("error_screen_exception")) {
                causeException = (Exception) extra.getSerializable("error_screen_exception");
            } else {
                causeException = null;
            }
        }
    }

    /**
     * Removes the "/error" entry from the router stack before forwarding, so the stack no longer
     * holds the error screen while the account screen is shown. This path passes null for the
     * title, description and last argument, leaving ErrorHandler2 to build the account bundle from
     * the mode alone.
     */
    protected void openAccountError(AccountScreen.Mode mode, String errorTitle, String errorDescription) {
        // going to account error screen
        getRouter().getStack().removeEntry("/error");
        forwardToScreen("/account",
                ErrorHandler2.buildAccountBundle(activity, mode, errorTitle, errorDescription, null));
    }

}
