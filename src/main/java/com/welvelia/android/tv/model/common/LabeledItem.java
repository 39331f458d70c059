/*
 * Serializable value with an optional id and label, created through the nested Builder and read
 * through getters, with no public setters. Builder.build returns the same instance the builder
 * keeps editing, not a copy.
 */
package com.welvelia.android.tv.model.common;

import java.io.Serializable;

public class LabeledItem implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected String label;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Each non-null field is followed by a comma and a space, so the output keeps a trailing
		// separator: id "7" and label "News" give LabeledItem{id=7, label=News, }. A subclass
		// prints its own simple name.
		StringBuffer buf = new StringBuffer();
		buf.append(this.getClass().getSimpleName()).append("{");
		if (id != null)
			buf.append("id=").append(id).append(", ");

		if (label != null)
			buf.append("label=").append(label).append(", ");

		buf.append("}");
		return buf.toString();
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Creates builder to build {@link LabeledItem}.
	 * 
	 * @return created builder
	 */
	public static Builder builder() {
		// Each call starts from a new item whose id and label are both null.
		return new Builder();
	}

	/**
	 * Builder to build {@link LabeledItem}.
	 */
	public static class Builder {
		private LabeledItem item;

		protected Builder() {
			item = new LabeledItem();
		}

		public LabeledItem build() {
			// Setters called after build still change the item already returned.
			return item;
		}

		public Builder setId(String id) {
			this.item.id = id;
			return this;
		}

		public Builder setLabel(String label) {
			this.item.label = label;
			return this;
		}

	}

}
