/*
 * Holds one process-wide CacheManager, built lazily by getInstance, together with a lock object,
 * three string-keyed maps and a one-thread scheduled executor that live as long as that instance.
 */
package com.welvelia.android.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class CacheManager {

    private static final String TAG = CacheManager.class.getSimpleName();

    private final Object lock = new Object();

    /**
     * Two levels of string keys lead to a list of objects.
     */
    private final Map<String, Map<String, List<Object>>> cache = new HashMap<String, Map<String, List<Object>>>();

    private final Map<String, Object> values = new HashMap<String, Object>();

    private final Map<String, String> names = new HashMap<String, String>();

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    private static CacheManager instance;

    private CacheManager() {
        /* Prevent instantiation */
    }

    /**
     * Synchronized on the class, so threads racing on the first call cannot each build a separate
     * instance.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }
}
