/*
 * Fans out tracking events: registries are collected in a raw ArrayList, and trackEvent forwards
 * each event to every one of them in insertion order. Because the list is itself a registry, one
 * list can be added to another.
 */
package com.welvelia.android.tv.hub;

import com.welvelia.android.tv.model.report.TrackingEvent;
import com.welvelia.android.tv.service.AppEventListenerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * AppEventListenerList
 * <p/>
 * Register tracking reporters with the client implementation.
 * Ensures events are sent to all active reporter instances.
 *
 */
public class AppEventListenerList extends ArrayList implements AppEventListenerRegistry {

    private static final Logger log = LoggerFactory.getLogger(AppEventListenerList.class);

    /**
     * Casts before storing, so adding anything that is not a registry throws ClassCastException.
     */
    @Override
    public boolean add(Object observer) {
        return addObserver((AppEventListenerRegistry) observer);
    }

    public boolean addObserver(AppEventListenerRegistry observer) {
        return super.add(observer);
    }

    /**
     * A listener that throws stops delivery to the listeners after it.
     */
    @Override
    public void trackEvent(final TrackingEvent event) {
        Iterator<AppEventListenerRegistry> array = iterator();
        while (array.hasNext()) {
            AppEventListenerRegistry test = array.next();
            test.trackEvent(event);
        }
    }
}
