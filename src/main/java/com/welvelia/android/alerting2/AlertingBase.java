/*
 * Abstract base that builds every BaseIpAlertLoader subclass with the argument 0.
 */
package com.welvelia.android.alerting2;

import com.welvelia.android.alerting.BaseIpAlertLoader;

public abstract class AlertingBase extends BaseIpAlertLoader {
    protected AlertingBase() {
        super(0);
    }
}
