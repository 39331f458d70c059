/*
 * Defines a record type that adds nothing to SFRRecord except its own Parcelable creator and a
 * fluent builder. The CREATOR rebuilds instances through the Parcel constructor, which hands the
 * parcel to the parent. The Builder fills the inherited id, title, start and end times and channel
 * id on a single instance, which build() returns.
 */
package com.welvelia.android.tv.pvr.impl.evo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.pvr.SFRRecord;

public class EvoRecord extends SFRRecord {

	private static final long serialVersionUID = -1994749444261874751L;

	/**
	 * No-argument constructor used by the Builder. It leaves every inherited field at the parent's
	 * defaults.
	 */
	public EvoRecord() {};

	public EvoRecord(final Parcel pParcel) {
		super(pParcel);
	}

	/**
	 * Android finds this static field by name when unparcelling. Both overrides just delegate to
	 * the helper methods below.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
        public EvoRecord createFromParcel(final Parcel pParcel) {
            return parseParcel(pParcel);
        }

        @Override
        public EvoRecord[] newArray(final int pInt) {
            return createArray(pInt);
        }

        public EvoRecord parseParcel(final Parcel pParcel) {
            return new EvoRecord(pParcel);
        }

        public EvoRecord[] createArray(final int pSize) {
            return new EvoRecord[pSize];
        }
	};

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Every build() call hands out this same instance, so with... calls made after build()
         * change the record already returned.
         */
        private EvoRecord record;

        protected Builder() {
            this.record = new EvoRecord();
        }

        /**
         * Returns the record filled by the previous calls.
         *
         * @return the built {@link EvoRecord}
         */
        public EvoRecord build() {
            return this.record;
        }


        public Builder withPvrId(final String pPvrId) {
        	record.id = pPvrId;
        	return this;
        }
        public Builder withTitle(final String pTitle) {
        	record.title = pTitle;
        	return this;
        }
        public Builder withBeginDate(final long pBeginDate) {
        	record.startTime = pBeginDate;
        	return this;
        }
        public Builder withEndDate(final long pEndDate) {
        	record.endTime = pEndDate;
        	return this;
        }
        public Builder withChannelId(final String pChannelId) {
        	record.channelId = pChannelId;
        	return this;
        }
    }
	
}
