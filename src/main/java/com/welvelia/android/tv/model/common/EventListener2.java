/*
 * Callback interface that receives an event category and that event's string payload.
 */
package com.welvelia.android.tv.model.common;

public interface EventListener2 {

    enum EventType {
        AGS, NC, ACCOUNT_MODIFICATION_CHANGED, ACCOUNT_INITIALIZATION_EVENT
    }

    public void onEvent(EventType type, String event);
}
