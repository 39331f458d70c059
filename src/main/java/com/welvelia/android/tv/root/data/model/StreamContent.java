/*
 * Extends SFRContent with an extra field that is read back as a stream URL, a fluent builder, and
 * Parcelable support. The builder fills one instance in place. The Parcel constructor reads back
 * the strings that writeToParcel writes.
 */
package com.welvelia.android.tv.root.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;

public class StreamContent extends SFRContent {

    /**
     * Set by the builder's withTitle and returned by getStreamUrl.
     */
    protected String title4;

    public StreamContent() {
        super();
    }

    public StreamContent(Parcel in) {
        this();

        id = in.readString();
        title = in.readString();

        // Load image info
        final String imageInfoUri = in.readString();
        // Only the URI is parcelled, so the image info is rebuilt from its URI alone. A null URI
        // gives no image.
        imageInfo = (imageInfoUri != null ? SFRImageInfo.builder().setUri(imageInfoUri).build() : null);

        description = in.readString();
    }

    public String getStreamUrl() {
        return title4;
    }

    public static StreamContentBuilder newBuilder() {
        return new StreamContentBuilder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Four strings are written in this exact order, and the Parcel constructor reads them in
        // the same order. Changing one side alone would shift every later field.
        dest.writeString(id);
        dest.writeString(title);

        // Save image info
        dest.writeString(imageInfo != null ? imageInfo.getUri() : null);

        dest.writeString(description);
    }

    public static class StreamContentBuilder {

        /**
         * A builder holds one instance, and build returns that same object each time, so with*
         * calls made after build still change it.
         */
        private StreamContent element = new StreamContent();

        protected StreamContentBuilder() {
        }

        public StreamContent build() {
            return element;
        }

        /**
         * The id is also the title shown for the content (the editorial shortcut passes its label
         * here and shows getTitle()).
         */
        public StreamContentBuilder withId(String id) {
            element.id = id;
            element.title = id;
            return this;
        }

        public StreamContentBuilder withImage(SFRImageInfo imageInfo) {
            element.imageInfo = imageInfo;
            return this;
        }

        public StreamContentBuilder withTitle(String title) {
            // This sets the value getStreamUrl returns, not the displayed title, which withId
            // sets.
            element.title4 = title;
            return this;
        }

    }

    public static final Parcelable.Creator<StreamContent> CREATOR = new Parcelable.Creator<StreamContent>() {
        public StreamContent createFromParcel(Parcel in) {
            return new StreamContent(in);
        }

        public StreamContent[] newArray(int size) {
            return new StreamContent[size];
        }

    };

}
