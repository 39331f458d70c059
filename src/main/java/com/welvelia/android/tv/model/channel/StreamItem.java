/*
 * A named stream entry with a stream URI and two optional images, assembled through the nested
 * Builder, which writes straight into one instance it creates up front. Equality and hashing
 * depend on the name alone, ignoring case.
 */
package com.welvelia.android.tv.model.channel;

import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.StringUtils;

public class StreamItem {

    protected String name;
    protected String streamUri;
    protected SFRImageInfo image;
    protected SFRImageInfo thumbnail;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "={ name=" + name + " streamUri=" + streamUri + "}";
    }

    public String getName() {
        return name;
    }

    public SFRImageInfo getImage() {
        return image;
    }

    public SFRImageInfo getThumbnail() {
        return thumbnail;
    }

    public String getStreamUri() {
        return streamUri;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The hash comes from the name alone, through a helper that ignores case, to match equals.
     * Items named "News" and "NEWS" must therefore land in the same bucket.
     */
    @Override
    public int hashCode() {
        return StringUtils.hashIgnoreCase(name);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof StreamItem) {
            if (name != null) {
                result = name.equalsIgnoreCase(((StreamItem) o).getName());
            }
            else if (((StreamItem) o).getName() == null) {
                result = true;
            }
        }
        return result;
    }

    public static class Builder {

        /**
         * The builder owns one instance from the moment it is made. build() returns that same
         * object every time, so setters called after build() change an item already handed out.
         */
        private StreamItem item = new StreamItem();

        protected Builder() {
        }
        public StreamItem build() {
            return item;
        }

        public Builder setName(String name) {
            item.name = name;
            return this;
        }

        public Builder setImage(SFRImageInfo image){
            item.image = image;
            return this;
        }

        public Builder setThumbnail(SFRImageInfo thumbnail){
            item.thumbnail = thumbnail;
            return this;
        }

        public Builder setStreamUri(String streamUri) {
            item.streamUri = streamUri;
            return this;
        }

    }
}
