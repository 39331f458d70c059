/*
 * A content entry tagged with an ItemType that moves between Android components as a Parcelable.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them: id,
 * title, image URI, description, duration, genre, type ordinal, position. The builder sets only id
 * and type, on an instance it creates up front.
 */
package com.welvelia.android.tv.model.favorite;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;

public class SFRPassportItem extends SFRContent {

    public static final Parcelable.Creator<SFRPassportItem> CREATOR = new Parcelable.Creator<SFRPassportItem>() {
        @Override
        public SFRPassportItem createFromParcel(Parcel source) {
            return new SFRPassportItem(source);
        }

        @Override
        public SFRPassportItem[] newArray(int size) {
            return new SFRPassportItem[size];
        }
    };
    /**
     * Parcels store this type by ordinal, so reordering or inserting constants changes what older
     * parcels decode to.
     */
    public enum ItemType{
        CHANNEL,
        CHANNEL_THEMATIC,
        CHANNEL_BUNDLE,
        REPLAY_CATEGORY,
        REPLAY_ITEM,
        VOD_ITEM,
        RADIO
    };
    protected ItemType type;
    /**
     * Carried through the parcel as a long; in this class only the Parcel constructor sets it.
     */
    protected long position;

    public ItemType getType() {
        return type;
    }

    public static Builder builder() {
        return new Builder();
    }

    SFRPassportItem() {
        super();
    }

    public SFRPassportItem(Parcel source) {
        this.id = source.readString();
        this.title = source.readString();
        // Only the image URI travels in the parcel. A null URI leaves imageInfo unset, and the
        // image is rebuilt from the URI alone.
        String imageUri = source.readString();

        if (imageUri != null){
            this.imageInfo = SFRImageInfo.builder().setUri(imageUri).build();
        }

        this.description = source.readString();
        this.durationInSeconds = source.readInt();
        this.genre = source.readString();
        // Indexes values() with the ordinal that writeToParcel wrote; for example, ordinal 2
        // becomes CHANNEL_BUNDLE.
        this.type = ItemType.values()[source.readInt()];
        this.position = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        // Writes null when there is no image, which the Parcel constructor reads back as no image.
        dest.writeString(imageInfo != null ? imageInfo.getUri() : null);
        dest.writeString(description);
        dest.writeInt(durationInSeconds);
        dest.writeString(genre);
        dest.writeInt(type.ordinal());
        dest.writeLong(position);
    }

    public static class Builder{
        /**
         * build() returns this same instance each time, so later setter calls alter items already
         * built.
         */
        private SFRPassportItem item = new SFRPassportItem();

        protected Builder() {
        }
        public SFRPassportItem build() {
            return item;
        }

        public Builder setId(String title) {
            item.id = title;
            return this;
        }
        public Builder setType(ItemType type) {
            item.type = type;
            return this;
        }
    }
}
