/*
 * Program schedule entry that adds an availability flag to ProgramInfo and carries it through
 * parcels as one byte appended after the parent's fields. It equals another diffusion with the
 * same emission id, or a Channel whose getNcId matches its channel id.
 */
package com.welvelia.android.tv.remote.ncbox.data.model.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.remote.ncbox.data.model.labox.Channel;

/**
 * Heure et statut de la diffusion d'une emission
 * 
 * @hide
 */
public class ProgramDiffusion extends ProgramInfo {

	private boolean available;

	public ProgramDiffusion() {
		super();
		this.available = false;
	}

	public ProgramDiffusion(Parcel in) {
		super(in);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);

		// This runs during super(in), before this class's field setup. Because available has no
		// initializer, the value read here is kept; adding an initializer would overwrite it with
		// the default.
		this.available = in.readByte() != 0;

	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		super.writeToParcel(dest, arg1);
		dest.writeByte((byte) (this.available ? 1 : 0));

	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public ProgramDiffusion createFromParcel(Parcel in) {
			return new ProgramDiffusion(in);
		}

		@Override
		public ProgramDiffusion[] newArray(int size) {
			return new ProgramDiffusion[size];
		}

	};

	@Override
	public boolean equals(Object o) {
		if (o instanceof ProgramDiffusion) {
			return this.getEmissionId().equals(((ProgramDiffusion) o).getEmissionId());
		} else if (o instanceof Channel) {
			if (this.getChannelId() == ((Channel) o).getNcId()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the emissionId string, consistent with equals between diffusions.
		return this.getEmissionId().hashCode();
	}

}
