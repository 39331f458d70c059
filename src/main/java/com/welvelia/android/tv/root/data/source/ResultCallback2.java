/*
 * Single-method callback that hands over a ValueCallback carrying a Boolean or a ServiceException.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.service.ServiceException;

public interface ResultCallback2 {

    void onResult(final ValueCallback<Boolean, ServiceException> resultCallback);

}
