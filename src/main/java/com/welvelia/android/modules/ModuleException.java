/*
 * Exception for module failures; every instance carries error code -200 and the given message.
 */
package com.welvelia.android.modules;

import com.welvelia.android.errors.CodedException;

public class ModuleException extends CodedException {

    private static final long serialVersionUID = 1L;

    public ModuleException(final String s) {
        super(-200, s);
    }
}
