/*
 * Unchecked exception whose message is the class's full name plus " not found".
 */
package com.welvelia.android.tv.model.lookup;

public class TypeNotFoundException extends RuntimeException {
    public TypeNotFoundException(final Class<?> pClass) {
        super(pClass.getName() + " not found");
    }
}
