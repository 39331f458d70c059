/*
 * Holds a content type and one wrapped content object, both fixed at construction. Subclasses fill
 * in the presentation accessors declared here: icon, menu label, display name, image, subtitle,
 * description and extra.
 */
package com.welvelia.android.tv.root.data.model;

import android.content.Context;

import com.welvelia.android.tv.model.common.SFRImageInfo;

import java.io.Serializable;

/**
 * Base class to wrap content.
 *
 * @param <Wrapped> Type of the wrapped content
 */
public abstract class ContentWrapper<Wrapped> implements Serializable {

    public final ContentType type;
    public final Wrapped content;

    public ContentWrapper(final ContentType type, final Wrapped content) {
        this.type = type;
        this.content = content;
    }

    public ContentType getType() {
        return type;
    }

    public Wrapped getContent() {
        return content;
    }

    public boolean isNeo() {
        return false;
    }

    /**
     * Check if other object is equal to this. Comparison is based only on content type.
     */
    @Override
    public boolean equals(final Object o) {
        // Two wrappers of the same type are equal whatever their content or subclass, so a hash
        // set keeps one wrapper per type. Wrappers whose type is null are all equal to one
        // another.
        return o instanceof ContentWrapper && ((ContentWrapper) o).type == type;
    }

    @Override
    public int hashCode() {
        // A null type hashes to 0, which keeps hashing consistent with the null-type equality
        // above.
        return type == null ? 0 : type.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder dest = new StringBuilder();

        return dest.toString();
    }

    public abstract int getBezelIconRes();

    public abstract String getDisplayName(final Context _context);

    public abstract int getMenuLabelRes();

    public abstract SFRImageInfo getImage();

    public abstract String getSubtitle();

    public abstract String getDescription();

    public abstract String getExtra();

}
