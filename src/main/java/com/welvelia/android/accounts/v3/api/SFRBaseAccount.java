package com.welvelia.android.accounts.v3.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Tiny class representing a user account.<br />
 * <blockquote><pre>
 * Login and instance refers unambiguously to the user account.
 * </pre></blockquote>
 */
public class SFRBaseAccount implements Parcelable {
	/**
	 * the user's login (must not be empty)
	 */
	public final String login;

	/**
	 * the <i>account manager</i> instance which knows this user (must not be <code>null</code>)
	 */
	private final AccountManagerInstance amInstance;

	/**
	 * a parcelable creator for <code>SFRBaseAccount</code>.
	 */
	public static final Parcelable.Creator<SFRBaseAccount> CREATOR = new Parcelable.Creator<SFRBaseAccount>() {
		public SFRBaseAccount createFromParcel(Parcel source) {
			return readAccount(source);
		}

		public SFRBaseAccount[] newArray(int size) {
			return newAccountArray(size);
		}

		public SFRBaseAccount readAccount(Parcel source) {
			// Delegates to the parcel constructor, which reads the fields in the order
			// writeToParcel writes them.
			return new SFRBaseAccount(source);
		}

		public SFRBaseAccount[] newAccountArray(int size) {
			return new SFRBaseAccount[size];
		}
	};

	/**
	 * Builds a particular instance of the <code>SFRBaseAccount</code>.
	 *
	 * @param login the user's login to use (must not be empty)
	 * @param amInstance the <i>account manager</i> instance (id) which knows this user.
	 */
	public SFRBaseAccount(String login, AccountManagerInstance amInstance) {
		// Both checks run before any field is assigned. An account built here always has a
		// non-empty login and a non-null instance, which equals relies on.
		if (TextUtils.isEmpty(login)) {
			throw new IllegalArgumentException("the login must not be empty: " + login);
		}

		if (amInstance == null) {
			throw new IllegalArgumentException("the amInstance must not be null: " + amInstance);
		}

		this.login = login;
		this.amInstance = amInstance;
	}

	/**
	 * Builds a particular instance of the <code>SFRBaseAccount</code> given a source parcel.
	 *
	 * @param src the source parcel
	 */
	public SFRBaseAccount(Parcel src) {
		// The checks are not repeated here. Reads must stay in writeToParcel's order: the login
		// string first, then the nested instance. The class loader of AccountManagerInstance is
		// passed so its CREATOR can be found.
		this.login = src.readString();
		this.amInstance = src.readParcelable(AccountManagerInstance.class.getClassLoader());
	}

	/**
	 * Accessor for the current <i>account manager</i>.
	 *
	 * @return the AccountManagerInstance
	 */
	public AccountManagerInstance getAmInstance() {
		return amInstance;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.login);
		// Written as a nested parcelable, matching readParcelable in the parcel constructor. The
		// flags are passed on.
		dest.writeParcelable(this.amInstance, flags);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof SFRBaseAccount) {
			SFRBaseAccount baseAccount = (SFRBaseAccount) o;
			// The login and the account manager must both match. The same login under two managers
			// gives two distinct accounts.
			return (this.login.equals(baseAccount.login)) && (this.amInstance.equals(baseAccount.amInstance));
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Only the login is hashed: equal accounts always share a login.
		return (this.login == null) ? 0 : this.login.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append(SFRBaseAccount.class.getSimpleName());
		builder.append(" {login=");
		builder.append(this.login);
		builder.append(", instance=");
		builder.append(this.amInstance);
		builder.append("}");

		return builder.toString();
	}
}
