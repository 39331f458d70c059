package com.welvelia.android.tv.model.pvr;

/**
 * Type de répétition du programme planifié
 */
public enum RepeatType {

    NONE,

    DAILY,

    WEEKLY,

    /**
     * Weekdays only; MONDAY_TO_SATURDAY adds Saturday.
     */
    MONDAY_TO_FRIDAY,

    MONDAY_TO_SATURDAY

}
