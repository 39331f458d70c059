/*
 * Activity host that also exposes the BezelThemeDelegate used for theming screens.
 */
package com.welvelia.android.theme.common;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.theme.helper.BezelThemeDelegate;

public interface ThemeHost extends ActivityHost {

	BezelThemeDelegate getThemeHelper();

}
