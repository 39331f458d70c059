package com.welvelia.android.tv.model.replay;

import com.welvelia.android.tv.model.common.ServiceInfo2;

/**
 * Pairs a person's ServiceInfo2 with a role. SFRReplayItem.addPerson keeps only the ServiceInfo2.
 */
public class ReplayPerson {
	
	/**
	 * Role for a person.
	 */
	public enum PersonRole {
		UNKNOWN,
		CAST,
		CREW
	}
	
	/**
	 * Stays UNKNOWN until setRole is called, and setRole(null) replaces it with null.
	 */
	protected PersonRole role = PersonRole.UNKNOWN;
	protected ServiceInfo2 person;
	
	//---------------------------------------------------------------------
	// Getters
	//---------------------------------------------------------------------
	/**
	 * @return the person
	 */
	public ServiceInfo2 getPerson() {
		return person;
	}
	
	//---------------------------------------------------------------------
	// Builder
	//---------------------------------------------------------------------
	/**
	 * Get a person builder.
	 * @return a person builder
	 */
	public static PersonBuilder builder() {
		return new PersonBuilder();
	}
	
	/**
	 * Builder for replay person.
	 */
	public static class PersonBuilder {
		private ReplayPerson person;
		/**
		 * Create a builder
		 */
		protected PersonBuilder() {
			person = new ReplayPerson();
		}
		/**
		 * Build the person.
		 * @return a person
		 */
		public ReplayPerson build() {
			// Returns the instance being filled, so later setter calls still change it.
			return person;
		}

		/**
		 * @param pPerson the person to set
		 */
		public PersonBuilder setPerson(ServiceInfo2 pPerson) {
			person.person = pPerson;
			return this;
		}

		/**
		 * @param pRole the role to set
		 */
		public PersonBuilder setRole(PersonRole pRole) {
			person.role = pRole;
			return this;
		}
	}


}
