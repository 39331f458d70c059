package com.welvelia.android.accounts.v3.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * This parcelable class represents unambiguously the <i>account manager</i> principle.
 * Basically, it provides only an identifier and is useful to distinguish <i>account manager</i>
 * amongst each other.<br />
 */
public class AccountManagerInstance implements Parcelable {

	/**
	 * the main account manager
	 */
	public static AccountManagerInstance mainInstance = new AccountManagerInstance("sfr");

	/**
	 * the account manager identified by <code>"red"</code>
	 */
	public static AccountManagerInstance redInstance = new AccountManagerInstance("red");

	/**
	 * the account manager identified by <code>"nc"</code>
	 */
	public static AccountManagerInstance ncInstance = new AccountManagerInstance("nc");

	/**
	 * a User Preference data account manager
	 */
	public static AccountManagerInstance preferenceInstance = new AccountManagerInstance("preference");

	/**
	 * the unique instance identifier
	 */
	private final String instanceName;

	/**
	 * a parcelable creator for <code>AccountManagerInstance</code>.
	 */
	public static final Parcelable.Creator<AccountManagerInstance> CREATOR = new Parcelable.Creator<AccountManagerInstance>() {
		public AccountManagerInstance createFromParcel(Parcel source) {
			return readInstance(source);
		}

		public AccountManagerInstance[] newArray(int size) {
			return newInstanceArray(size);
		}

		public AccountManagerInstance readInstance(Parcel source) {
			// Reads back the single string that writeToParcel writes. The constructor check runs
			// again here, so an empty or null name is rejected.
			return new AccountManagerInstance(source.readString());
		}

		public AccountManagerInstance[] newInstanceArray(int size) {
			return new AccountManagerInstance[size];
		}
	};

	/**
	 * Builds unambiguously an instance of <i>account manager</i>.
	 *
	 * @param instanceName the unique instance identifier.
	 */
	public AccountManagerInstance(String instanceName) {
		// TextUtils.isEmpty is true for both null and "", so every instance holds a non-empty
		// name. equals and toString use it without a null check.
		if (TextUtils.isEmpty(instanceName)) {
			throw new IllegalArgumentException("the instanceName must not be empty: " + instanceName);
		}
		this.instanceName = instanceName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.instanceName);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this ){
			return true;
		}

		if (o instanceof AccountManagerInstance){
			AccountManagerInstance instance = (AccountManagerInstance)o;
			// Names must match exactly, case included. "red" and "RED" are different instances
			// even though toString prints both in upper case.
			return this.instanceName.equals(instance.instanceName);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return this.instanceName.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append(AccountManagerInstance.class.getSimpleName());
		builder.append(" {");
		// Upper case is for display only; equality uses the name as given.
		builder.append(this.instanceName.toUpperCase());
		builder.append("}" );

		return builder.toString();
	}
}
