/*
 * Resolves one process-wide ComponentFactory on first request. It loads StoreFactoryImpl by name,
 * calls its static getInstance through reflection, and uses the no-op StaticStoreFactoryBase if
 * any step fails. Whichever factory is chosen is cached, so every later call returns that same
 * object.
 */
package com.welvelia.android.sea.common;

import java.lang.reflect.Method;

public class StaticStoreFactory {

    private static ComponentFactory instance;

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(StaticStoreFactory.class);

    private StaticStoreFactory() {}

    public static ComponentFactory getInstance() {
        // Locking on the class makes the null check and the assignment one step, so concurrent
        // first callers resolve the implementation only once.
        synchronized (StaticStoreFactory.class) {
            if (instance == null) {
                instance = getImplementation();
            }
            return instance;
        }
    }

    private static ComponentFactory getImplementation() {
        ClassLoader loader = StaticStoreFactory.class.getClassLoader();
        // getClassLoader can return null for classes loaded by the bootstrap loader, so the system
        // loader is used in that case.
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }

        ComponentFactory factoryImpl = null;
        try {
            Class<?> factoryClass = loader.loadClass("com.welvelia.android.sea.common.StoreFactoryImpl");
            Method getter = factoryClass.getDeclaredMethod("getInstance");
            factoryImpl = (ComponentFactory) getter.invoke(null);
        } catch (Exception x) {
            // Any exception selects the no-op factory and then stays cached for the life of the
            // process. Examples are a missing class, a missing getInstance, or a result that is
            // not a ComponentFactory.
            factoryImpl = new StaticStoreFactoryBase();
        }
        return factoryImpl;
    }
}
