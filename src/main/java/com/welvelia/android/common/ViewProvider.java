/*
 * Declares a single method that supplies a View to callers.
 */
package com.welvelia.android.common;

import android.view.View;

public interface ViewProvider {

    View getView();

}
