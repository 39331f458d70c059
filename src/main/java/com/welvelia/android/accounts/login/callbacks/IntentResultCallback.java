package com.welvelia.android.accounts.login.callbacks;

import android.content.Intent;

/**
 * IntentResultCallback intent result callback.
 */
public interface IntentResultCallback extends LoginResultCallback<Intent> {
}
