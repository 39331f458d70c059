/*
 * Enums shared by the TV model: network kind, a coarse video quality, pixel qualities with bitrate
 * ranges, age ratings and audio versions. Both quality enums write themselves to a Parcel as their
 * constant name and read it back with valueOf. Text parsing falls back to a default constant
 * instead of failing. Pixel quality constants are declared in ascending bitrate order, and
 * fromBitrate relies on that order because it returns the first range that matches.
 */
package com.welvelia.android.tv.model.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List of enums types used by the TV object model.
 */
public class SFRCommonType {

  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SFRCommonType.class);

  public SFRCommonType() {
  }

  public enum NetworkType {
    MOBILE_3G, MOBILE_4G, WIFI, ETHERNET
  }

  /**
   * Video quality enumeration.
   */
  public enum VIDEO_QUALITY implements Parcelable {
    /**
     * SD mode.
     */
    SD,
    /**
     * HD mode.
     */
    HD,
    /**
     * 4K mode.
     */
    ULTRA_HD;

    /**
     * Utility method use for deserialization.
     *
     * @param value The string representation of the content quality.
     * @return The {@link VIDEO_QUALITY} enum corresponding.
     */
    public static VIDEO_QUALITY fromString(String value) {
      // SD is the default, so null or any text other than "hd" or "4k" (in any case) gives SD; for
      // example "Hd" gives HD and "uhd" gives SD.
      VIDEO_QUALITY quality = VIDEO_QUALITY.SD;

      if (value != null) {
        if (value.equalsIgnoreCase("hd")) {
          quality = VIDEO_QUALITY.HD;
        } else if (value.equalsIgnoreCase("4k")) {
          quality = VIDEO_QUALITY.ULTRA_HD;
        }
      }

      return quality;
    }

    public int describeContents() {
      return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
      // Only the constant name goes into the parcel, so renaming a constant stops older parcels
      // from reading back.
      dest.writeString(name());
    }

    public static final Parcelable.Creator<VIDEO_QUALITY> CREATOR = new Parcelable.Creator<VIDEO_QUALITY>() {

      public VIDEO_QUALITY createFromParcel(Parcel in) {
        return readQuality(in);
      }

      public VIDEO_QUALITY[] newArray(int size) {
        return newQualityArray(size);
      }

      protected VIDEO_QUALITY readQuality(Parcel in) {
        // A missing name, or one that valueOf rejects, yields null rather than an exception
        // reaching the caller.
        VIDEO_QUALITY quality = null;
        String qualityName = in.readString();
        if (qualityName != null) {
          try {
            quality = VIDEO_QUALITY.valueOf(qualityName);
          } catch (Exception | Error e) {
            // nop
          }
        }
        return quality;
      }

      protected VIDEO_QUALITY[] newQualityArray(int size) {
        return new VIDEO_QUALITY[size];
      }
    };

  }

  /**
   * Video quality in pixel definition, with the bitrate range of each quality.
   */
  public enum VIDEO_PIXEL_QUALITY implements Parcelable {

    /**
     * _auto's range of -1 to 1 sits below every other range. From _144p upward the ranges are
     * contiguous: each max equals the next constant's min.
     */
    _auto("Auto", "", -1, 1),
    _144p("144p", "", 80000, 300000),
    _180p("180p", "", 300000, 400000),
    _234p("234p", "", 400000, 500000),
    _360p("360p", "", 500000, 700000),
    _360p_PLUS("360p", "", 700000, 900000),
    _360p_2PLUS("360p+", "", 900000, 1100000),
    _404p("404p", "", 1100000, 1350000),
    _480p("480p", "", 1350000, 1650000),
    _540p("540p", "", 1650000, 1900000),
    _576p("576p", "", 1900000, 2200000),
    _720p("720p", "HD", 2200000, 3200000),
    _720p_PLUS("720p+", "HD", 3200000, 4200000),
    _1080p("1080p", "HD", 4200000, 5000000),
    other("2160p", "HD", 5000000, 30000000);

    public static final VIDEO_PIXEL_QUALITY defaultQuality = _576p;
    public static final VIDEO_PIXEL_QUALITY fallbackQuality = _404p;

    ;
    String label;
    String hdLabel;
    int minBitrate;
    int maxBitrate;

    VIDEO_PIXEL_QUALITY(String label, String hdLabel, int minBitrate, int maxBitrate) {
      this.label = label;
      this.hdLabel = hdLabel;
      this.minBitrate = minBitrate;
      this.maxBitrate = maxBitrate;
    }

    public String getLabel() {
      return label;
    }

    public String getHdLabel() {
      return hdLabel;
    }

    public int getMinBitrate() {
      return minBitrate;
    }

    public int getMaxBitrate() {
      return maxBitrate;
    }

    /**
     * Rank on the quality scale: the constants are declared from the lowest bitrate range to the highest.
     */
    public int getLevel() {
      return ordinal();
    }

    public boolean fitsBitrate(int bitrate) {
      // Min is inclusive and max exclusive, so _720p fits 2200000 but not 3200000, which fits
      // _720p_PLUS.
      return minBitrate <= bitrate && bitrate < maxBitrate;
    }

    public static VIDEO_PIXEL_QUALITY fromBitrate(int bitrate) {

      for (final VIDEO_PIXEL_QUALITY quality : values()) {
        // Here the min is exclusive and the max inclusive, and the first match in declaration
        // order wins. For example 650000 gives _360p (500000 < 650000 <= 700000), and 3200000
        // gives _720p.
        if (quality.getMinBitrate() < bitrate && bitrate <= quality.getMaxBitrate()) {
          return quality;
        }
      }
      // Reached when no range matches, for example 50000, 80000 or anything above 30000000.
      return fallbackQuality;
    }

    /**
     * Sorts the caller's list in place and returns that same list.
     */
    public static ArrayList<VIDEO_PIXEL_QUALITY> sortByBitrate(ArrayList<VIDEO_PIXEL_QUALITY> qualities) {
      Collections.sort(qualities, new Comparator<VIDEO_PIXEL_QUALITY>() {
        @Override
        public int compare(VIDEO_PIXEL_QUALITY o1, VIDEO_PIXEL_QUALITY o2) {
          // Subtraction cannot overflow, since every min lies between -1 and 5000000.
          return o1.getMinBitrate() - o2.getMinBitrate();
        }
      });
      return qualities;
    }

    public static ArrayList<VIDEO_PIXEL_QUALITY> fromBitrates(Integer[] bitrates) {
      ArrayList<VIDEO_PIXEL_QUALITY> qualities = new ArrayList<>();
      for (int i = 0; i < bitrates.length; i++) {
        // Gives one entry per input in input order, so duplicate bitrates or bitrates in the same
        // range give repeated constants.
        qualities.add(fromBitrate(bitrates[i]));
      }
      return qualities;
    }

    /*
     * Every quality is currently allowed.
     */
    public static boolean isAllowed(VIDEO_PIXEL_QUALITY quality, SFRStream.ContentType contentType, List<VIDEO_PIXEL_QUALITY> qualities) {
      return true;
    }

    public static final Parcelable.Creator<VIDEO_PIXEL_QUALITY> CREATOR = new Parcelable.Creator<VIDEO_PIXEL_QUALITY>() {

      public VIDEO_PIXEL_QUALITY createFromParcel(Parcel in) {
        return readQuality(in);
      }

      public VIDEO_PIXEL_QUALITY[] newArray(int size) {
        return newQualityArray(size);
      }

      protected VIDEO_PIXEL_QUALITY readQuality(Parcel in) {
        // Same reading rule as VIDEO_QUALITY: an unknown or missing name gives null.
        VIDEO_PIXEL_QUALITY quality = null;
        String qualityName = in.readString();
        if (qualityName != null) {
          try {
            quality = VIDEO_PIXEL_QUALITY.valueOf(qualityName);
          } catch (Exception | Error e) {
            // nop
          }
        }
        return quality;
      }

      protected VIDEO_PIXEL_QUALITY[] newQualityArray(int size) {
        return new VIDEO_PIXEL_QUALITY[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
      parcel.writeString(name());
    }

  }

  /**
   * Video age rating enumeration.
   */
  public enum AgeRating {
    /**
     * [CSA] Tout public.
     */
    TOUS_PUBLIC,
    /**
     * [CSA] Moins de 10 ans.
     */
    MOINS_10,
    /**
     * [CSA] Moins de 12 ans.
     */
    MOINS_12,
    /**
     * [CSA] Moins de 16 ans.
     */
    MOINS_16,
    /**
     * [CSA] Moins de 18 ans.
     */
    MOINS_18;

  }

  /**
   * Version enumeration.
   */
  public enum AudioVersion {
    // TODO Deal with unknown value
    /**
     * Version française.
     */
    VF,
    /**
     * Version multi.
     */
    VM,
    /**
     * Version originelle.
     */
    VO,
    /**
     * Version originelle sous-titrée.
     */
    VOST;

    /**
     * Utility method use for deserialization.
     *
     * @param value The string representation of the content version.
     * @return The {@link AudioVersion} enum corresponding.
     */
    public static AudioVersion fromString(String value) {
      // VF is the fallback for null or unrecognised text. Matching ignores case, so "VOST" and
      // "vost" both give VOST.
      AudioVersion version;

      if (value != null && value.equalsIgnoreCase("vm")) {
        version = AudioVersion.VM;
      } else if (value != null && value.equalsIgnoreCase("vo")) {
        version = AudioVersion.VO;
      } else if (value != null && value.equalsIgnoreCase("vost")) {
        version = AudioVersion.VOST;
      } else {
        version = AudioVersion.VF;
      }
      return version;
    }

  }
}
