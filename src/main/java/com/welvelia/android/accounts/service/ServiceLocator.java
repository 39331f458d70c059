/*
 * Holds one process-wide ServiceProvider, a DefaultServiceProvider created on the first request
 * under the class lock; the Context argument is not used.
 */
package com.welvelia.android.accounts.service;

import android.content.Context;

public class ServiceLocator {

    // instance singleton
    private static ServiceProvider instance;

    /**
     * Obtains a default provider
     */
    public static ServiceProvider getInstance(Context context)  {

        synchronized (ServiceLocator.class) {
            if (instance == null) {
                instance = new DefaultServiceProvider();
            }
            return instance;
        }
    }
}
