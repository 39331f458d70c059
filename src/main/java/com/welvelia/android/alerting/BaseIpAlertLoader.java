/*
 * Plugs push-message parsing into the generic alert service: each alert bundle becomes a
 * PushMessage.
 */
package com.welvelia.android.alerting;

import android.os.Bundle;

import com.welvelia.android.alerting.service.AlertService;
import com.welvelia.android.alerting.push.PushMessage;

/**
 * Builds {@link PushMessage} alerts from bundles.
 */

public abstract class BaseIpAlertLoader extends AlertService<PushMessage> {

  public BaseIpAlertLoader(int alertId) {
    super(alertId);
  }

  @Override
  protected PushMessage createAlert(Bundle data) {
    // Every field of the alert comes from the bundle as given.
    return new PushMessage(data);
  }

}
