package com.welvelia.android.accounts.v3.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Tiny class used to model an authentication token and its type.
 */
public class SFRBaseToken implements Parcelable {
	/**
	 * the token string (mandatory)
	 */
	public final String token;

	/**
	 * the token type (mandatory)
	 */
	public final String type;

	/**
	 * a parcelable creator for <code>SFRBaseToken</code>.
	 */
	public static final Parcelable.Creator<SFRBaseToken> CREATOR = new Parcelable.Creator<SFRBaseToken>() {
		public SFRBaseToken createFromParcel(Parcel source) {
			return readToken(source);
		}

		public SFRBaseToken[] newArray(int size) {
			return newTokenArray(size);
		}

		public SFRBaseToken readToken(Parcel source) {
			return new SFRBaseToken(source);
		}

		public SFRBaseToken[] newTokenArray(int size) {
			return new SFRBaseToken[size];
		}
	};

	/**
	 * Builds a particular instance of the <code>SFRBaseToken</code>.
	 *
	 * @param token the token string to use
	 * @param tokenType the type of token to use
	 */
	public SFRBaseToken(String token, String tokenType) {
		// Null counts as empty, so both token and type are always set when built here.
		if (TextUtils.isEmpty(token)) {
			throw new IllegalArgumentException("the token must not be empty: " + token);
		}

		if (TextUtils.isEmpty(tokenType)) {
			throw new IllegalArgumentException("the type must not be empty: " + tokenType);
		}

		this.token = token;
		this.type = tokenType;
	}

	/**
	 * Builds an instance of the <code>SFRBaseToken</code> given a source parcel.
	 *
	 * @param src the parcel used to feed the token and its type
	 */
	public SFRBaseToken(Parcel src) {
		// Both fields are strings read in write order: token, then type. Swapping the order on
		// only one side would silently exchange the values.
		this.token = src.readString();
		this.type = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.token);
		dest.writeString(this.type);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof SFRBaseToken) {
			SFRBaseToken token = (SFRBaseToken) o;
			// Equal only when both the token string and its type match.
			return (this.token.equals(token.token)) && (this.type.equals(token.type));
		}

		return false;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append(SFRBaseToken.class.getSimpleName());
		builder.append(" {token=");
		builder.append(this.token);
		builder.append(", type=") ;
		builder.append(this.type);
		builder.append("}");

		return builder.toString();
	}
}
