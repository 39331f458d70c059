/*
 * Describes a TV option offer: price, category, promotion, active flag, ordering numbers, and the
 * categories and channels it contains, on top of the shared content fields id, title, description
 * and image. Instances come from the builder or from a parcel. The parcel carries only id, title,
 * price and the active flag, so every other field comes back at its default. A comparator built
 * from a sequence of sort orders ranks options by their order field or title, trying each key in
 * turn until one differs.
 */
package com.welvelia.android.tv.model.esg;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;

import java.util.ArrayList;
import java.util.Comparator;

public class SFRTvOption extends SFRContent implements Parcelable {

    public SFRTvOption() {
    }

    public static enum PromoType {
        STANDARD, CHANGE
    }

    public String price;
    public OptionCategory category;
    public String promoCode;
    public PromoType promoType;
    public String promoLabel;
    public boolean active;

    public String endDate;
    /**
     * Minus one marks reference, order and position as unset; toString prints reference and order
     * only when they are zero or more.
     */
    public int reference = -1;
    public int order = -1;
    public int position = -1;

    /**
     * Categories stay null until addCategory is first called; hasChannels treats a null and an
     * empty channel list alike.
     */
    public ArrayList<Category> categories;
    public ArrayList<SFRChannel> channels;

    @Override
    public String toString() {
        StringBuffer txt = new StringBuffer();
        txt.append(this.getClass().getSimpleName()).append("={");
        txt.append("id=").append(this.id).append(", ");
        txt.append("title=").append(this.title).append(", ");
        txt.append("description=").append(this.description).append(", ");

        // Optional values are printed only when present, so a freshly built option prints just id,
        // title, description and active.
        if (price != null)
            txt.append("price=").append(price).append(", ");

        if (category != null)
            txt.append("categorie=").append(category.name()).append(", ");

        if (reference >= 0)
            txt.append("reference=").append(reference).append(", ");

        if (order >= 0)
            txt.append("ordre=").append(order).append(", ");

        if (endDate != null)
            txt.append("dateFin=").append(endDate).append(", ");

        if (imageInfo != null)
            txt.append("imageInfo=").append(imageInfo.getUri()).append(", ");

        if (promoType != null)
            txt.append("promoType=").append(promoType.name()).append(", ");

        if (promoCode != null)
            txt.append("promoCode=").append(promoCode).append(", ");

        if (promoLabel != null)
            txt.append("promoLibelle=").append(promoLabel).append(", ");

        txt.append("active=").append(active);

        return txt.append("}").toString();
    }

    public String getPrice() {
        return price;
    }

    public OptionCategory getCategory() {
        return category;
    }

    public String getPromoLabel() {
        return promoLabel;
    }

    public boolean isActive() {
        return active;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<SFRChannel> getChannels() {
        return channels;
    }

    public boolean hasChannels() {
        return channels != null && !channels.isEmpty();
    }

    public void setChannels(ArrayList<SFRChannel> channels) {
        this.channels = channels;
    }

    public static enum OptionCategory {
        FIXE, MOBILE, SWFIXE
    }

    public static enum OptionSortOrder {
        ID_ASCENDING, ID_DESCENDING, NAME_ASCENDING, NAME_DESCENDING
    }

    /**
     * Keys apply in the order given; with no arguments, every pair compares as equal. Example:
     * ID_ASCENDING then NAME_ASCENDING sorts by order and breaks ties by title.
     */
    public static Comparator<SFRTvOption> comparatorFor(OptionSortOrder... sortOrders) {
        return new OptionComparator(sortOrders);
    }

    /**
     * Options comparator
     */
    private static class OptionComparator implements Comparator<SFRTvOption> {

        private OptionSortOrder[] sortOrders;

        private OptionComparator(OptionSortOrder[] sortOrders) {
            this.sortOrders = sortOrders;
        }

        @Override
        public int compare(SFRTvOption obj1, SFRTvOption obj2) {
            int result = 0;
            for (OptionSortOrder sortOrder : sortOrders) {
                switch(sortOrder) {
                    // Both ID cases compare the order field, e.g. orders 3 and 5 give -2 ascending
                    // and 2 descending.
                    case ID_ASCENDING:
                        result = obj1.order - obj2.order;
                        break;
                    case ID_DESCENDING:
                        result = obj2.order - obj1.order;
                        break;
                    case NAME_ASCENDING:
                        // Plain String ordering is case-sensitive, so "Zap" sorts before "abc".
                        result = obj1.title.compareTo(obj2.title);
                        break;
                    case NAME_DESCENDING:
                        result = obj2.title.compareTo(obj1.title);
                        break;
                }
                // Only a non-zero result ends the loop; a zero from one key falls through to the
                // next key.
                if(result != 0) {
                    return result;
                }
            }
            return 0;
        }

    }

    /*
    * Builders
     */

    public SFRTvOption(Parcel in) {
        // Reads in the same order writeToParcel writes: id, title, price, then a byte where any
        // non-zero value means active.
        this.id = in.readString();
        this.title = in.readString();
        this.price = in.readString();
        this.active = in.readByte() != 0;
    }

    public static OptionBuilder builder() {
        return new OptionBuilder();
    }

    public static class OptionBuilder {

        /**
         * The option is created eagerly, and build hands back that same object rather than a copy.
         */
        private SFRTvOption option = new SFRTvOption();

        protected OptionBuilder() {
        }

        public SFRTvOption build() {
            return option;
        }

        public OptionBuilder withId(String val) {
            option.id = val;
            return this;
        }

        public OptionBuilder withTitle(String val) {
            option.title = val;
            return this;
        }

        public OptionBuilder withDescription(String val) {
            option.description = val;
            return this;
        }

        public OptionBuilder withPrice(String val) {
            option.price = val;
            return this;
        }

        public OptionBuilder withCategory(OptionCategory val) {
            option.category = val;
            return this;
        }

        public OptionBuilder withReference(int val) {
            option.reference = val;
            return this;
        }

        public OptionBuilder withOrder(int val) {
            option.order = val;
            return this;
        }

        public OptionBuilder withEndDate(String val) {
            option.endDate = val;
            return this;
        }

        public OptionBuilder withImageInfo(SFRImageInfo val) {
            option.imageInfo = val;
            return this;
        }

        public OptionBuilder withPromoType(PromoType val) {
            option.promoType = val;
            return this;
        }

        public OptionBuilder withPromoCode(String val) {
            option.promoCode = val;
            return this;
        }

        public OptionBuilder withPromoLabel(String val) {
            option.promoLabel = val;
            return this;
        }

        public OptionBuilder withActive(boolean val) {
            option.active = val;
            return this;
        }

        public OptionBuilder addCategory(Category cat) {
            // The list is created on the first add, so an option built without categories keeps
            // categories null.
            if(option.categories == null) {
                option.categories = new ArrayList<>();
            }
            option.categories.add(cat);
            return this;
        }

    }

    /*
    * Parcelable implementation
     */

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.price);
        // Stored as one byte, 1 for active and 0 otherwise, matching the read in the parcel
        // constructor.
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
    }

    /**
     * Android uses this to rebuild options from a parcel through the parcel constructor, and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<SFRTvOption> CREATOR = new Parcelable.Creator<SFRTvOption>() {
        @Override
        public SFRTvOption createFromParcel(Parcel in) {
            return new SFRTvOption(in);
        }

        @Override
        public SFRTvOption[] newArray(int size) {
            return new SFRTvOption[size];
        }
    };

}
