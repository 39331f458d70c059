/*
 * Contract for objects that claim and route navigation intents, may supply their own back stack,
 * and rewrite bundles on restore and save.
 */
package com.welvelia.android.common.navigation;

import android.content.Intent;
import android.os.Bundle;

public interface IntentRouter {

    void route(Intent intent);

    boolean canRoute(Intent intent);

    boolean needsCustomStack(Intent intent);

    BackStack getBackStackFor(Intent intent);

    Bundle transformRestore(Bundle state);

    Bundle transformSave(Bundle state);

}
