package com.welvelia.android.tv.model.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Representation of an image.
 */
public class SFRImageInfo implements Parcelable, Serializable {

  /**
   * The image intrinsic width.
   */
  protected int width;

  /**
   * The image intrinsic height.
   */
  protected int height;

  /**
   * The image uri.
   */
  protected String uri;

  /**
   * Private constructor, use {@link #builder()}.
   */
  private SFRImageInfo() {
    // Do nothing
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(this.getClass().getSimpleName()).append("={");
    buf.append("uri=").append(this.uri);
    buf.append("}");

    return buf.toString();
  }


  /**
   * Return true is this image is a local one, else false.
   *
   * @return True is is locale else false.
   */
  public boolean isLocal() {
    // Case-sensitive prefix test on the uri string. A null uri counts as not local.
    return this.uri != null && this.uri.startsWith("file:");
  }

  /**
   * Return the image Uri.
   *
   * @return The image uri. Null if none.
   */
  public String getUri() {
    return uri;
  }

  /**
   * Create a builder for {@link SFRImageInfo}.
   *
   * @return the new builder.
   */
  public static SFRImageInfoBuilder builder() {
    return new SFRImageInfoBuilder();
  }

  /**
   * Builder for {@link SFRImageInfo}.
   */
  public static class SFRImageInfoBuilder {

    /**
     * build() returns this same instance, so later setUri calls change an image already built. The
     * builder never sets width or height, which stay 0.
     */
    private SFRImageInfo info;

    protected SFRImageInfoBuilder() {
      info = new SFRImageInfo();
    }

    public SFRImageInfo build() {
      return info;
    }

    public SFRImageInfoBuilder setUri(String uri) {
      info.uri = uri;
      return this;
    }
  }

  /*
   * Parcelable
   */

  private SFRImageInfo(Parcel in) {
    // Read order must match writeToParcel: uri, then width, then height.
    uri = in.readString();
    this.width = in.readInt();
    this.height = in.readInt();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uri);
    dest.writeInt(this.width);
    dest.writeInt(this.height);
  }

  public static final Parcelable.Creator<SFRImageInfo> CREATOR = new Parcelable.Creator<SFRImageInfo>() {

    public SFRImageInfo createFromParcel(Parcel in) {
      return readImageInfo(in);
    }

    public SFRImageInfo[] newArray(int size) {
      return newImageInfoArray(size);
    }

    protected SFRImageInfo readImageInfo(Parcel in) {
      return new SFRImageInfo(in);
    }

    protected SFRImageInfo[] newImageInfoArray(int size) {
      return new SFRImageInfo[size];
    }
  };

  /**
   * Changing this value makes previously serialized images fail to deserialize.
   */
  private static final long serialVersionUID = -4857215995154376499L;
}
