/*
 * Holds one editorial home-screen entry as a serializable value, assembled through the nested
 * EditoBuilder. A caller gets a builder from newBuilder, chains setters that write straight into
 * one hidden Edito, and calls build to take that same instance. Edito itself exposes only getters.
 */
package com.welvelia.android.tv.model.home;

import com.welvelia.android.tv.model.common.SFRImageInfo;

import java.io.Serializable;

public class Edito implements Serializable {
    private String universeId;
    protected String id;
    protected String title;
    protected int order;
    protected String description;
    protected SFRImageInfo imageInfo;
    protected String link;
    private int frequency;
    private int backgroundColor;

    @Override
    public String toString() {
        // Prints each field as name=value. A missing image prints as null, and an int that was
        // never set prints 0.
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("={");
        buffer.append("universeId=").append(universeId).append(", ");
        buffer.append("id=").append(id).append(", ");
        buffer.append("title=").append(title).append(", ");
        buffer.append("order=").append(order).append(", ");
        buffer.append("description=").append(description).append(", ");
        buffer.append("imageInfo=").append(imageInfo != null ? imageInfo : "null").append(", ");
        buffer.append("link=").append(link).append(", ");
        buffer.append("frequency=").append(frequency).append(", ");
        buffer.append("backgroundColor=").append(backgroundColor);
        buffer.append("}");
        return buffer.toString();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getOrder() {
        return order;
    }

    public SFRImageInfo getImageInfo() {
        return imageInfo;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getUniverseId() {
        return universeId;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public static EditoBuilder newBuilder() {
        return new EditoBuilder();
    }

    public static class EditoBuilder {
        /**
         * This single instance is what build returns every time. Setters called after build
         * therefore still change the object already handed out.
         */
        private Edito edito = new Edito();

        /**
         * Protected, so code outside the package that is not a subclass must obtain a builder
         * through newBuilder.
         */
        protected EditoBuilder() {
        }

        public Edito build() {
            return edito;
        }

        public EditoBuilder setId(String id) {
            edito.id = id;
            return this;
        }

        public EditoBuilder setTitle(String title) {
            edito.title = title;
            return this;
        }

        public EditoBuilder setOrder(int order) {
            edito.order = order;
            return this;
        }

        public EditoBuilder setImageInfo(SFRImageInfo imageInfo) {
            edito.imageInfo = imageInfo;
            return this;
        }

        public EditoBuilder setDescription(String description) {
            edito.description = description;
            return this;
        }

        public EditoBuilder setLink(String link) {
            edito.link = link;
            return this;
        }

        public EditoBuilder setUniverseId(String universeId) {
            edito.universeId = universeId;
            return this;
        }

        /**
         * A null frequency leaves the current value in place, which is 0 unless an earlier call
         * set it. A non-null Integer is unboxed into the int field.
         */
        public EditoBuilder setFrequency(Integer frequency) {
            if (frequency != null) {
                edito.frequency = frequency;
            }
            return this;
        }

        /**
         * Same null rule as setFrequency: null keeps the previous colour int, 0 by default.
         */
        public EditoBuilder setBackgroundColor(Integer backgroundColor) {
            if (backgroundColor != null) {
                edito.backgroundColor = backgroundColor;
            }
            return this;
        }
    }
}
