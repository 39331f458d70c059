/*
 * Holds one box recording as an SFRRecord extended with programme details such as picture, rating,
 * season and episode data, synopsis, repetition and cast. It moves between Android components as a
 * Parcelable: writeToParcel writes the parent's fields and then this class's, and the Parcel
 * constructor reads them back in exactly that order, so any added field must go at the same
 * position in both. Instances are assembled through the nested Builder, which fills a single
 * record in place.
 */
package com.welvelia.android.tv.pvr.impl.labox.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;

import java.util.ArrayList;

public class LaBoxFibreRecord extends SFRRecord {

    private static final long serialVersionUID = -7125865204929607137L;
    /**
     * Parcelable creator
     */
    public final static Parcelable.Creator CREATOR = new Parcelable.Creator<LaBoxFibreRecord>() {

        @Override
        public LaBoxFibreRecord createFromParcel(Parcel pParcel) {
            // Delegates to the Parcel constructor, which holds the reading order.
            return new LaBoxFibreRecord(pParcel);
        }

        @Override
        public LaBoxFibreRecord[] newArray(int pSize) {
            return new LaBoxFibreRecord[pSize];
        }

    };
    public String photo;
    public String csa;
    /**
     * A Boolean rather than a boolean, so that an unknown protection state stays null, including
     * across a parcel round trip.
     */
    public Boolean isProtected;
    public String category;
    public String epgId;
    public String seasonNumber;
    public String seasonLength;
    public String episodeNumber;
    public String synopsis;
    public String channelIdNc;
    /**
     * Travels through the parcel as its enum name; null is preserved.
     */
    public RepeatType periodicity;
    public ArrayList<String> actors;
    public ArrayList<String> realisators;
    public String lcn;

    /**
     * Reads the parent's fields, then this class's in the order writeToParcel writes them.
     */
    public LaBoxFibreRecord(Parcel pParcel) {
        super(pParcel);
        photo = pParcel.readString();
        csa = pParcel.readString();
        // readValue mirrors the writeValue call in writeToParcel, which lets a null flag come back
        // as null instead of false.
        isProtected = (Boolean) pParcel.readValue(Boolean.class.getClassLoader());
        category = pParcel.readString();
        epgId = pParcel.readString();
        seasonNumber = pParcel.readString();
        seasonLength = pParcel.readString();
        episodeNumber = pParcel.readString();
        synopsis = pParcel.readString();
        channelIdNc = pParcel.readString();
        final String lPeriodicity = pParcel.readString();
        // The name is turned back with valueOf, which throws IllegalArgumentException if the
        // stored name is not a RepeatType constant.
        periodicity = (lPeriodicity != null) ? RepeatType.valueOf(lPeriodicity) : null;
        // A list written as null by writeStringList comes back as null here, not as an empty list.
        actors = pParcel.createStringArrayList();
        realisators = pParcel.createStringArrayList();
        lcn = pParcel.readString();
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        // The parent writes first because the Parcel constructor calls super(pParcel) before
        // reading this class's fields.
        super.writeToParcel(pDest, pFlags);
        pDest.writeString(photo);
        pDest.writeString(csa);
        pDest.writeValue(isProtected);
        pDest.writeString(category);
        pDest.writeString(epgId);
        pDest.writeString(seasonNumber);
        pDest.writeString(seasonLength);
        pDest.writeString(episodeNumber);
        pDest.writeString(synopsis);
        pDest.writeString(channelIdNc);
        pDest.writeString((periodicity != null) ? periodicity.name() : null);
        pDest.writeStringList(actors);
        pDest.writeStringList(realisators);
        pDest.writeString(lcn);
    }

    /**
     * Leaves every field at its default; the Builder starts from this.
     */
    public LaBoxFibreRecord() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every setter writes straight into the same record and returns the builder for chaining.
     * build hands out that instance without copying, so later setter calls also change a record
     * already built.
     */
    public static class Builder {

        /**
         * The one record this builder fills, created by the constructor.
         */
        private LaBoxFibreRecord mRecord;

        /**
         * Constructor
         */
        protected Builder() {
            mRecord = new LaBoxFibreRecord();
        }

        public LaBoxFibreRecord build() {
            return mRecord;
        }

        public Builder setTitle(String pTitle) {
            mRecord.title = pTitle;
            return this;
        }

        public Builder setPvrId(String pPvrId) {
            mRecord.id = pPvrId;
            return this;
        }

        public Builder setStartTime(long pStartTime) {
            mRecord.startTime = pStartTime;
            return this;
        }

        public Builder setEndTime(long pEndTime) {
            mRecord.endTime = pEndTime;
            return this;
        }

        public Builder setChannelName(String pChannelName) {
            mRecord.channelName = pChannelName;
            return this;
        }

        public Builder setPhoto(String pPhoto) {
            mRecord.photo = pPhoto;
            return this;
        }

        public Builder setCsa(String pCsa) {
            mRecord.csa = pCsa;
            return this;
        }

        public Builder setProtected(Boolean pProtected) {
            mRecord.isProtected = pProtected;
            return this;
        }

        public Builder setCategory(String pCategory) {
            mRecord.category = pCategory;
            return this;
        }

        public Builder setEpgId(String pEpgId) {
            mRecord.epgId = pEpgId;
            return this;
        }

        public Builder setSeasonNumber(String pSeasonNumber) {
            mRecord.seasonNumber = pSeasonNumber;
            return this;
        }

        public Builder setSeasonLength(String pSeasonLength) {
            mRecord.seasonLength = pSeasonLength;
            return this;
        }

        public Builder setEpisodeNumber(String pEpisodeNumber) {
            mRecord.episodeNumber = pEpisodeNumber;
            return this;
        }

        public Builder setSynopsis(String pSynopsis) {
            mRecord.synopsis = pSynopsis;
            return this;
        }

        public Builder setChannelIdNc(String pChannelIdNc) {
            mRecord.channelIdNc = pChannelIdNc;
            return this;
        }

        public Builder setPeriodicity(RepeatType pPeriodicity) {
            mRecord.periodicity = pPeriodicity;
            return this;
        }

        public Builder setActors(ArrayList<String> pActors) {
            mRecord.actors = pActors;
            return this;
        }

        public Builder setRealisators(ArrayList<String> pRealisators) {
            mRecord.realisators = pRealisators;
            return this;
        }

        public Builder setLcn(String pLcn) {
            mRecord.lcn = pLcn;
            return this;
        }

        public Builder setStatus(SFRRecord.RecordStatus pStatus) {
            mRecord.status = pStatus;
            return this;
        }

        /**
         * The flag is stored as the record's deletable field.
         */
        public Builder setFlag(boolean pFlag) {
            mRecord.deletable = pFlag;
            return this;
        }
    }
}
