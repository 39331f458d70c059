/*
 * Stores push-registration state in shared preferences: the sender id and whether registration was
 * already sent.
 */
package com.welvelia.android.alerting;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welvelia.android.util.device.Prefs;

@SuppressLint("MethodWrapperRequired")
public class RegistrationPrefs {

  private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(RegistrationPrefs.class);

  public static void setRegSenderId(Context ctx, String id) {
    Prefs.putString(ctx, "ip.reg_sender_id", id);
  }

  /**
   * With no stored value, falls back to the key resolved for "PMA", which is null if that lookup
   * fails.
   */
  public static String getRegSenderId(Context ctx) {
    return Prefs.getStringOrDefault(ctx, "ip.reg_sender_id", AlertTextUtils.resolveKey("PMA"));
  }

  public static void setRegSent(Context ctx, boolean sent) {
    Prefs.putBoolean(ctx, "ip.reg.sent", sent);
  }

  /**
   * False until setRegSent stores true.
   */
  public static boolean isRegSent(Context ctx) {
    return Prefs.getBoolean(ctx, "ip.reg.sent", false);
  }

}
