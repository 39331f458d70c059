package com.welvelia.android.util.cache;

import d.b.b_2;
import d.b.c_2;

/**
 * Base for named tasks; toString returns the name exactly as given, including null.
 */
public abstract class NamedTaskBase {
    
    private static final b_2 log = c_2.a(NamedTaskBase.class);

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
