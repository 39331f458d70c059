/*
 * A LoginResultCallback of Intent, the listener type that LoginLauncher.launch takes.
 */
package com.welvelia.android.accounts.login.callbacks;

import android.content.Intent;

public interface IntentResultListener extends LoginResultCallback<Intent> {
}
