/*
 * Maps view ids to screens, filling misses lazily from a softly referenced provider and falling
 * back to ancestor paths of the id.
 */
package com.welvelia.android.common.screen;

import com.welvelia.android.common.KeyHandlingScreen;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ScreenRegistry extends HashMap<String, KeyHandlingScreen> {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ScreenRegistry.class);

    protected SoftReference<ScreenProvider> provider = new SoftReference<>(null);

    @Override
    public KeyHandlingScreen get(final Object key) {
        // get is routed through find, so plain map reads also trigger the provider lookup and the
        // path fallback; keys that are not Strings return null.
        return find(key);
    }

    public KeyHandlingScreen find(final Object key) {
        KeyHandlingScreen mScreen = null;
        if (key instanceof String) {
            final String mViewId = (String) key;
            mScreen = super.get(mViewId);
            if (mScreen == null) {
                if ((provider.get() != null)) {
                    mScreen = provider.get().findScreen(mViewId);
                    if (mScreen != null) {
                        // A provider hit is registered under all keys the screen reports through
                        // requiredPermissions, which need not include the requested id.
                        register(mScreen);
                        return mScreen;
                    }
                }
                // fall back to the parent path of the view id
                if (mViewId.length() < 2) {
                    mScreen = null;
                } else {
                    // Example: "/a/b/c" tries "/a/b", then "/a"; in "/a" the slash is at index 0,
                    // so the search ends there with null.
                    final int mIlength = mViewId.lastIndexOf('/');
                    if (mIlength >= 1) {
                        mScreen = find(mViewId.substring(0, mIlength));
                    } else {
                        mScreen = null;
                    }
                }
            }
        }
        return mScreen;
    }

    public void register(final KeyHandlingScreen... screens) {
        for (final KeyHandlingScreen screen : screens) {
            // A later registration overwrites any earlier screen on the same key.
            for (final String key : screen.requiredPermissions()) {
                put(key, screen);
            }
        }
    }

    public void setProvider(final ScreenProvider provider) {
        this.provider = new SoftReference<>(provider);
    }

    public void resetAll() {
        for (final KeyHandlingScreen screen : this.values()) {
            screen.onHide();
        }
    }
}
