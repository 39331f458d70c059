/*
 * Records where a loaded bitmap came from. FadeInDrawable skips its fade for MEMORY.
 */
package com.welvelia.android.imageloader.api;

public enum LoadSource {
    MEMORY, DISK, NETWORK
}
