/*
 * Empty marker interface; implementers take on no methods or behaviour.
 */
package com.welvelia.android.tv.model.lookup;

public interface RecordTag {

}
