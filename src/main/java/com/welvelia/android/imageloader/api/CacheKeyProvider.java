/*
 * Declares one method, getKey, which returns a string key.
 */
package com.welvelia.android.imageloader.api;

public interface CacheKeyProvider {

    String getKey();
}
