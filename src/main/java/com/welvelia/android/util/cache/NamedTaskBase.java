/*
 * Base for named tasks: keeps the name passed at construction, returns it from toString, and
 * supplies onFinish and onError hooks that do nothing until overridden.
 */
package com.welvelia.android.util.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NamedTaskBase {
    
    private static final Logger log = LoggerFactory.getLogger(NamedTaskBase.class);

    protected final String taskName;

    public NamedTaskBase(String name) {
        this.taskName = name;
    }

    public void onFinish(){
        // do nothing
    }

    public void onError(Throwable t){
        // do nothing
    }
    
    @Override
    public String toString() {
        return taskName;
    }
}
