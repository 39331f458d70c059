/*
 * Holds a named group of Edito entries with its order, logo, x and y values and background colour.
 * It is assembled through EditoGroupBuilder the same way as Edito: setters write into one hidden
 * EditoGroup that build returns. Its toString summarizes the child entries by id only.
 */
package com.welvelia.android.tv.model.home;

import com.welvelia.android.tv.model.common.SFRImageInfo;

import java.util.List;

public class EditoGroup {
    protected String id;
    protected String name;
    protected int order;
    protected SFRImageInfo logoInfo;
    protected List<Edito> editos;
    protected int x;
    protected int y;
    protected int backgroundColor;

    @Override
    public String toString() {
        // Lists the scalar fields, then the child ids, but only when the list is non-null. For
        // example, children with ids a and b give editos={edito=a, edito=b, }, including the
        // trailing separator. A null list leaves the editos part out entirely.
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("={");
        buffer.append("id=").append(id).append(", ");
        buffer.append("name=").append(name).append(", ");
        buffer.append("order=").append(order).append(", ");
        buffer.append("logoInfo=").append(logoInfo != null ? logoInfo : "null").append(", ");
        buffer.append("x=").append(x).append(", ");
        buffer.append("y=").append(y).append(", ");
        buffer.append("backgroundColor=").append(backgroundColor).append(", ");
        if (editos != null) {
            buffer.append("editos={");
            for (Edito edito : editos) {
                buffer.append("edito=").append(edito.getId()).append(", ");
            }
            buffer.append("}");
        }
        buffer.append("}");
        return buffer.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public SFRImageInfo getLogoInfo() {
        return logoInfo;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this group's children.
     */
    public List<Edito> getEditos() {
        return editos;
    }

    public static EditoGroupBuilder newBuilder() {
        return new EditoGroupBuilder();
    }

    public static class EditoGroupBuilder {
        /**
         * The one instance that build returns. Repeated build calls give the same object, and
         * setters used afterwards change it.
         */
        private EditoGroup editoGroup = new EditoGroup();

        protected EditoGroupBuilder() {
        }

        public EditoGroup build() {
            return editoGroup;
        }

        public EditoGroupBuilder setId(String id) {
            editoGroup.id = id;
            return this;
        }

        public EditoGroupBuilder setName(String name) {
            editoGroup.name = name;
            return this;
        }

        public EditoGroupBuilder setOrder(int order) {
            editoGroup.order = order;
            return this;
        }

        public EditoGroupBuilder setLogoInfo(SFRImageInfo logoInfo) {
            editoGroup.logoInfo = logoInfo;
            return this;
        }

        /**
         * Null keeps the current x, 0 by default. setY and setBackgroundColor follow the same
         * rule.
         */
        public EditoGroupBuilder setX(Integer x) {
            if (x != null) {
                editoGroup.x = x;
            }
            return this;
        }

        public EditoGroupBuilder setY(Integer y) {
            if (y != null) {
                editoGroup.y = y;
            }
            return this;
        }

        public EditoGroupBuilder setBackgroundColor(Integer backgroundColor) {
            if (backgroundColor != null) {
                editoGroup.backgroundColor = backgroundColor;
            }
            return this;
        }

        /**
         * Stores the given list reference without copying, so later changes to that list show
         * through getEditos and toString. Null is accepted and makes toString skip the children.
         */
        public EditoGroupBuilder setEditos(List<Edito> editos) {
            editoGroup.editos = editos;
            return this;
        }
    }
}
