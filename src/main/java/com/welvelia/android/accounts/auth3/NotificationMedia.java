/*
 * Notification channels; getCode returns the constant's name, such as "SMS", sent verbatim.
 */
package com.welvelia.android.accounts.auth3;

public enum NotificationMedia {
	SMS,
	EMAIL,
	AUTRE
	;

    public String getCode() {
        return name();
    }
}
