/*
 * Builds the sign-in form in a themed Robolectric context, types a blank login and a password, and
 * taps connect to check that the form turns the login down itself. The listener records any
 * username passed to onCredentialsSubmitted, so a slot that is still null shows nothing was sent.
 * The visible error text and the connect button, still shown, show that the refusal stayed on the
 * form.
 */
package com.welvelia.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The sign-in form's own check: a login left empty is refused on the form, nothing is submitted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GenericLoginViewTest {

    @Test
    public void emptyLoginIsRefusedByTheForm() {
        // The form gets the application context wrapped in AppTheme.
        GenericLoginView form = new GenericLoginView(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.welvelia.android.mobiletv.R.style.AppTheme), null);
        // A one-element array lets the anonymous listener write the username back to the test, and
        // it stays null unless a submission arrives.
        final String[] submitted = new String[1];
        form.setListener(new AuthCallback() {
            public void onCancel() { }
            public void onRetry() { }
            public void onCredentialsEntered(AccountProviderItem provider, String accountId) { }
            public void onAccountSelected(AccountProviderItem provider) { }
            public void onCredentialsSubmitted(AccountProviderItem provider, String username, String password) {
                submitted[0] = username;
            }
            public void onAccountDeleted(AccountProviderItem provider) { }
        });

        ((EditText) form.findViewById(R.id.generic_login_add_login)).setText("   ");
        ((EditText) form.findViewById(R.id.generic_login_add_password)).setText("tv-demo-2024");
        // The login holds only three spaces while the password is filled, so the refusal can come
        // only from the login check, and whitespace counts as empty.
        form.findViewById(R.id.generic_login_connect_button).performClick();

        assertNull(submitted[0]);
        TextView error = (TextView) form.findViewById(R.id.generic_login_error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The message must equal the invalid-login string resource, read through the form's own
        // context.
        assertEquals(form.getContext().getString(R.string.accountmgr_error_login_invalid), error.getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.generic_login_connect_button).getVisibility());
    }
}
