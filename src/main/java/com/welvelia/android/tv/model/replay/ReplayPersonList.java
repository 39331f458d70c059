/*
 * A list of type/value string pairs, used by a category as its skin. It adds nothing to ArrayList
 * except readable toString output, in which each pair prints its own type and value.
 */
package com.welvelia.android.tv.model.replay;

import java.util.ArrayList;

/**
 * List of type/value pairs.
 */
public class ReplayPersonList extends ArrayList<ReplayPersonList.TypeValue> {
	
	/**
	 * Type/value pair.
	 */
	public static class TypeValue {
		
		protected String type;
		protected String value;
		
		/**
		 * Create a new object.
		 * @param pType item type
		 * @param pValue item value
		 */
		public TypeValue(String pType, String pValue) {
			type = pType;
			value = pValue;
		}

		@Override
		public String toString() {
			StringBuffer output = new StringBuffer();
			output.append(this.getClass().getSimpleName()).append("={");
			output.append("type=").append(type).append(", ");
			output.append("value=").append(value);
			output.append("}");
			
			return output.toString();
		}
	}
	
	@Override
	public String toString() {	
		StringBuffer output = new StringBuffer();
		output.append(this.getClass().getSimpleName()).append("={");
		
		// Entries are appended with no separator between them, so two pairs give
		// ReplayPersonList={TypeValue={type=a, value=b}TypeValue={type=c, value=d}}.
		for (TypeValue tv : this) {
			output.append(tv);
		}
		
		output.append("}");		
		
		return output.toString();
	}

}
