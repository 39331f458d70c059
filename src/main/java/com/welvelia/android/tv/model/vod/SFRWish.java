/*
 * Represents a VOD wish entry with a code, a display text, a size and a selection flag, built
 * through a nested builder that fills one instance. Equality and hash use code, display and size,
 * with null strings allowed, and leave out selected, so toggling the selection never changes
 * equality. The parcel carries all four fields, with selected sent as 1 or 0.
 */
package com.welvelia.android.tv.model.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welvelia.android.theme.config.DebugFlags;

public class SFRWish implements Parcelable {

    private String code;
    private String display;
    private int size;
    private boolean selected;

    public SFRWish() {
    }

    @Override
    public String toString() {
        // Outside debug builds this returns an empty string. Empty code or display is omitted:
        // code "A", empty display and size 3 give "SFRWish={code=A, size=3,}".
        if (DebugFlags.ENABLED) {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.getClass().getSimpleName()).append("={");
            if (!TextUtils.isEmpty(code)) {
                sb.append("code=").append(code).append(", ");
            }
            if (!TextUtils.isEmpty(display)) {
                sb.append("display=").append(display).append(", ");
            }
            sb.append("size=").append(size).append(",");
            sb.append("}");
            return sb.toString();
        } else {
            return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SFRWish) {
            final SFRWish wish = (SFRWish) o;
            // TextUtils.equals treats two nulls as equal, so wishes without a code can still match
            // on display and size.
            return (TextUtils.equals(this.code, wish.getCode()) &&
                    TextUtils.equals(this.display, wish.getDisplay()) &&
                    (this.size == wish.getSize()));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with the usual 31 multiplier;
        // selected stays out to remain consistent with equals. For example, null code, null
        // display and size 5 give 31*(31*0+0)+5 = 5.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (display != null ? display.hashCode() : 0);
        result = 31 * result + size;
        return result;
    }

    public String getCode() {
        return code;
    }

    public String getDisplay() {
        return display;
    }

    public int getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static SFRWishBuilder builder() {
        return new SFRWishBuilder();
    }

    /**
     * Reads in the order writeToParcel writes: code, display, size, selected.
     */
    public SFRWish(final Parcel in) {
        this.code = in.readString();
        this.display = in.readString();
        this.size = in.readInt();
        // Selected travels as an int written as 1 or 0; any other value reads as false.
        this.selected = in.readInt() == 1;
    }

    public static final Parcelable.Creator<SFRWish> CREATOR = new Parcelable.Creator<SFRWish>() {
        @Override
        public SFRWish createFromParcel(Parcel in) {
            return new SFRWish(in);
        }

        @Override
        public SFRWish[] newArray(int size) {
            return new SFRWish[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeString(this.display);
        dest.writeInt(this.size);
        dest.writeInt(this.selected ? 1 : 0);
    }

    public static class SFRWishBuilder {

        private SFRWish wish;

        protected SFRWishBuilder() {
            this.wish = new SFRWish();
        }

        /**
         * Returns the instance being filled, not a copy.
         */
        public SFRWish build() {
            return wish;
        }

        public SFRWishBuilder setCode(final String code) {
            wish.code = code;
            return this;
        }

        public SFRWishBuilder setDisplay(final String display) {
            wish.display = display;
            return this;
        }

        public SFRWishBuilder setSize(final int size) {
            wish.size = size;
            return this;
        }

    }
}
