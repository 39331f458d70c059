package com.welvelia.android.tv.model.vodnc;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.vod.VodTypes;

import java.util.List;

/**
 * A Parcel keeps only id, parentId, title, contentId and the rented, sold and inPass flags. Every
 * other field is back at its default in an unparcelled copy, with favorite reset to false by its
 * initializer.
 */
public class VodNCItem extends SFRContent implements Parcelable {
  protected VodTypes.VodKind type;
  protected String         parentId;
  protected String         contentId;
  protected String         filename;
  protected String         trailerFilename;
  protected Integer        trailerDuration;
  protected Integer        order;
  /**
   * Boxed, so setFavorite or setFavoriteFlag can set it to null. isFavorite then returns null, and
   * unboxing that result throws NullPointerException.
   */
  protected Boolean        favorite = false;

  protected boolean        inPass;
  protected boolean        sold;
  protected boolean        rented;

  protected List<VodNCItem> nodeList;

  protected List<VodNCItem> children;

  public VodNCItem() {
    super();
  }

  public VodNCItem(Parcel in) {
      super();
      // Same order as writeToParcel: four strings, then rented, sold and inPass as ints.
      id = in.readString();
      parentId = in.readString();
      title = in.readString();
      contentId = in.readString();

      // Any non-zero int reads as true; the writer only emits 0 or 1.
      rented = in.readInt() != 0;
      sold = in.readInt() != 0;
      inPass = in.readInt() != 0;
  }

  public VodTypes.VodKind getType() {
    return type;
  }

  public String getParentId() {
    return parentId;
  }

  public String getContentId() {
    return contentId;
  }

  public String getFilename() {
    return filename;
  }

  public String getTrailerFilename() {
    return trailerFilename;
  }

  public Integer getTrailerDuration() {
    return trailerDuration;
  }

  @Override
  public String getTitle() {
    return title;
  }

  public Integer getOrder() {
    return order;
  }

  public Boolean isFavorite() {
    return favorite;
  }

  public List<VodNCItem> getChildren() {
    return children;
  }

  public boolean hasChildren() {
    // Returns false both for a null list and for an empty one.
    return children != null && !children.isEmpty();
  }

  public List<VodNCItem> getNodeList() {
      return nodeList;
  }

  public boolean isRented() {
      return rented;
  }

  public boolean isSold() {
      return sold;
  }

  public boolean isInPass() {
      return inPass;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public VodNCItem.Builder toBuilder() {
    return new VodNCItem.Builder(this);
  }

  @Override
  public String toString() {
      // duration prints durationInSeconds, the field that setDuration fills.
      return "VodNCItem [id=" + id
              + " type=" + type + " imageInfo=" + imageInfo + " parent_id=" + parentId
              + " contentId=" + contentId + " duration=" + durationInSeconds + " filename=" + filename
              + " trailerFilename=" + trailerFilename + " trailerDuration=" + trailerDuration
              + " title=" + title + " order=" + order + " is_favorite=" + favorite
              + " isRented=" + rented + " isSold=" + sold + " isInPass=" + inPass +
              "]";
  }

  public static class Builder {
    /** Item */
    private VodNCItem item;

    /** Protected !! */
    protected Builder() {
      // build returns this same instance, so setters called after build still change it.
      item = new VodNCItem();
    }

    protected Builder(VodNCItem item) {
      // No copy is made: setters reached through toBuilder change the item it was called on.
      this.item = item;
    }

    /**
     * Build the item
     *
     * @return item
     */
    public VodNCItem build() {
      return item;
    }

    /**
     * Sets Favorite
     *
     * @param isFavorite is favorite
     * @return this item data
     */
    public Builder setFavorite(Boolean isFavorite) {
      // Writes the same field as setFavoriteFlag.
      item.favorite = isFavorite;
      return this;
    }

    /**
     * Sets Trailer Duration
     *
     * @param duration
     *            duration of trailer
     * @return this item data
     */
    public Builder setTrailerDuration(Integer duration) {
      item.trailerDuration = duration;
      return this;
    }

    /**
     * Sets Image information
     *
     * @param info
     *            Image information
     * @return this item data
     */
    public Builder setImageInfo(SFRImageInfo info) {
      item.imageInfo = info;
      return this;
    }

    /**
     * Sets Id
     *
     * @param id
     *            id
     * @return this item data
     */
    public Builder setId(String id) {
      item.id = id;
      return this;
    }

    /**
     * Sets isRented
     *
     * @param rented
     *            rented flag
     * @return this item data
     */
    public Builder setRented(boolean rented) {
        item.rented = rented;
        return this;
    }
    /**
     * Sets Vod Type
     *
     * @param type
     *            type
     * @return this item data
     */
    public Builder setType(VodTypes.VodKind type) {
        item.type = type;
        return this;
    }

    /**
     * Set Item Duration
     *
     * @param duration
     *            duration
     * @return this item data
     */
    public Builder setDuration(Integer duration) {
        item.durationInSeconds = duration;
        return this;
    }

    /**
     * Set Item Children
     *
     * @param children
     *            children
     * @return this item data
     */
    public Builder setChildren(List<VodNCItem> children) {
        // The list is stored in children and nodeList, so it reads back through getChildren and getNodeList.
        item.children = children;
        item.nodeList = children;
        return this;
    }

    /**
     * Sets parent id
     *
     * @param parentId
     *            parent id
     * @return this item data
     */
    public Builder setParentId(String parentId) {
        item.parentId = parentId;
        return this;
    }

    /**
     * Set sold
     *
     * @param sold
     *            sold
     * @return this item data
     */
    public Builder setSold(boolean sold) {
        item.sold = sold;
        return this;
    }

    /**
     * Sets order
     *
     * @param idx
     *            order
     * @return this item data
     */
    public Builder setOrder(Integer idx) {
        item.order = idx;
        return this;
    }

    /**
     * Sets content id
     *
     * @param catId
     *            content id
     * @return this item data
     */
    public Builder setContentId(String catId) {
        item.contentId = catId;
        return this;
    }

    /**
     * Set is in Pass
     *
     * @param inPass
     *            In pass flag
     * @return this item data
     */
    public Builder setInPass(boolean inPass) {
        item.inPass = inPass;
        return this;
    }

    /**
     * Sets Count
     *
     * @param count
     *            count
     * @return this item data
     */
    public Builder setCount(Integer count) {
        // The count is stored in the inherited year field.
        item.year = count;
        return this;
    }

    /**
     * Sets Filename
     *
     * @param filename
     *            filename
     * @return this item data
     */
    public Builder setFilename(String filename) {
        item.filename = filename;
        return this;
    }

    /**
     * Sets Trailer Filename
     *
     * @param trailerFileName
     *            trailer filename
     * @return this item data
     */
    public Builder setTrailerFilename(String trailerFileName) {
        item.trailerFilename = trailerFileName;
        return this;
    }

    /**
     * Set item title
     *
     * @param title
     *            title
     * @return this item data
     */
    public Builder setTitle(String title) {
        item.title = title;
        return this;
    }

    /**
     * Sets extra information
     *
     * @param extra
     *            extra information
     * @return this item data
     */
    public Builder setExtra(String extra) {
        // The extra text is stored in the inherited description field.
        item.description = extra;
        return this;
    }

    /**
     * Sets Subtitle
     *
     * @param subtitle
     *            subtitle
     * @return this item data
     */
    public Builder setSubtitle(String subtitle) {
        // The subtitle is stored in the inherited genre field.
        item.genre = subtitle;
        return this;
    }

    /**
     * Set the audio version
     *
     * @param audioVersion
     *            audio version
     * @return this item
     */
    public Builder setAudioVersion(SFRCommonType.AudioVersion audioVersion) {
        item.audioVersion = audioVersion;
        return this;
    }

    /**
     * Set Age Rating
     *
     * @param ageRating Age rating
     * @return this item data
     */
    public Builder setAgeRating(SFRCommonType.AgeRating ageRating) {
        // The age rating is stored in the inherited csa field.
        item.csa = ageRating;
        return this;
    }

    /**
     * Set Video Quality
     *
     * @param videoQuality Video Quality
     * @return this item data
     */
    public Builder setVideoQuality(SFRCommonType.VIDEO_QUALITY videoQuality) {
        item.videoQuality = videoQuality;
        return this;
    }

    /**
     * Set whether the item is favorite
     *
     * @param favorite
     *            true if favorite
     * @return this item data
     */
    public Builder setFavoriteFlag(Boolean favorite) {
        item.favorite = favorite;
        return this;
    }

    /**
     * Sets List of People
     *
     * @param people
     *            List of people
     * @return this item data
     */
    public Builder setPeople(List<ServiceInfo2> people) {
        item.people = people;
        return this;
    }

  }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Order must match the Parcel constructor; changing one side alone shifts every later
        // read.
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(title);
        dest.writeString(contentId);

        dest.writeInt(rented ? 1 : 0);
        dest.writeInt(sold ? 1 : 0);
        dest.writeInt(inPass ? 1 : 0);
    }

    /**
     * Rebuilds through the Parcel constructor, so only the parcelled fields survive the round
     * trip.
     */
    public static final Parcelable.Creator<VodNCItem> CREATOR        = new Parcelable.Creator<VodNCItem>() {
        @Override
        public VodNCItem createFromParcel(Parcel source) {
            return new VodNCItem(source);
        }

        @Override
        public VodNCItem[] newArray(int size) {
            return new VodNCItem[size];
        }
    };
}
