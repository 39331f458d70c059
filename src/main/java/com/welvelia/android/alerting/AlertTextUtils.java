package com.welvelia.android.alerting;

import com.welvelia.android.util.device.SecurityUtil;

public class AlertTextUtils extends SecurityUtil {

  private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AlertTextUtils.class);

  /**
   * Resolves a known key to its decoded value; returns null for unknown keys or on failure.
   */
  public static String resolveKey(String key) {
    String result = null;
    try {
      if (key != null) {
        // Dispatch is on hashCode. 79332 is "PMA".hashCode(): 80·961 + 77·31 + 65.
        switch (key.hashCode()) {
          case 79332:
            result = decrypt("FDEA6D6514B365FFC0E614CF8CA4751B");
        }
      }
    }
    catch (Exception e) {
    }
    // Null for a null or unknown key, or when decrypt throws, since the catch discards the
    // exception.
    return result;
  }

}
