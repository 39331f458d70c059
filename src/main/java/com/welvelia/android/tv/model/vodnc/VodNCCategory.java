package com.welvelia.android.tv.model.vodnc;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.vod.VodTypes;

import java.util.ArrayList;
import java.util.List;

/** VOD */
public class VodNCCategory extends  SFRContent implements Parcelable{

	/**
	 * Backs getId and Builder.setId, so the category id is held here and not in any inherited id
	 * field.
	 */
	protected String						id3;
	protected String						categoryType;
	protected String						categoryId;
	protected String						parentId;

	/**
	 * imageInfo2, imageInfo and categoryOrder are not written to a Parcel, so a copy rebuilt from
	 * a Parcel does not carry them.
	 */
	protected SFRImageInfo imageInfo2 = null;
	protected VodTypes.Orientation	imageOrientation;

	protected Integer						categoryOrder;
	protected boolean isPass	= false;
	protected boolean isSubscribed	= false;

	protected List<VodNCCategory>	nodeList;

	public VodNCCategory () {
		super ();
	}

	public VodNCCategory (Parcel in) {
		// Reads must match writeToParcel field for field and in the same order. A new field has to
		// go in at the same position on both sides, or every later read shifts.
		super ();
		id3 = in.readString ();
		categoryType = in.readString ();
		categoryId = in.readString ();
		parentId = in.readString ();
		title = in.readString ();

		// writeToParcel writes null when no orientation is set, and valueOf throws on null, hence
		// the check. A name with no matching constant throws IllegalArgumentException.
		String orientation = in.readString ();

		if (orientation != null) {
			this.imageOrientation = VodTypes.Orientation.valueOf (orientation);
		}

		isSubscribed = in.readInt () != 0;

		// The list is created before reading, so nodeList is never null after unparcelling, even
		// if the source list was null.
		nodeList = new ArrayList<> ();
		// Sub-categories come back as nested VodNCCategory parcelables; the class loader lets
		// readList find this class's CREATOR.
		in.readList (nodeList, VodNCCategory.class.getClassLoader ());


		// Read last because writeToParcel writes it after the list.
		isPass = in.readInt () == 0 ? false : true;
	}

	/**
	 * @see SFRContent#getId()
	 */
	@Override
	public String getId () {
		return id3;
	}

	public String getCategoryType () {
		return categoryType;
	}

	public String getCategoryId () {
		return categoryId;
	}

	public String getParentId () {
		return parentId;
	}

	/**
	 * @see SFRContent#getTitle()
	 */
	@Override
	public String getTitle () {
		return title;
	}

	public SFRImageInfo getImageInfo2 () {
		return imageInfo2;
	}

	public VodTypes.Orientation getImageOrientation () {
		return imageOrientation;
	}

	public Integer getCategoryOrder () {
		return categoryOrder;
	}

	public boolean isSubscribed () {
		return this.isSubscribed;
	}

	public List<VodNCCategory> getNodeList () {
		return nodeList;
	}

	/**
	 * @return the isPass
	 */
	public boolean isPass () {
		return isPass;
	}

	public static Builder newBuilder () {
		return new Builder ();
	}

	public VodNCCategory.Builder toBuilder () {
		return new VodNCCategory.Builder (this);
	}

	@Override
	public String toString () {

		StringBuilder sb = new StringBuilder ();

		// The two branches differ only by the image_info2 entry, which is left out when imageInfo2
		// is null.
		if (getImageInfo2 () != null) {
			sb.append ("VodNCCategory [id=").append (this.id3);
			sb.append (" category_type=").append (this.categoryType);
			sb.append (" category_id=").append (this.categoryId);
			sb.append (" parent_id=").append (this.parentId);
			sb.append (" title= ").append (this.title);
			sb.append (" image_info=").append (this.imageInfo);
			sb.append (" image_info2=").append (this.imageInfo2);
			sb.append (" image_orientation=").append (this.imageOrientation);
			sb.append (" category_order=").append (this.categoryOrder);
			sb.append (" is_pass=").append (this.isPass);
			sb.append (" is_subscribed=").append (this.isSubscribed);
			// This recurses into each sub-category's toString, so a deep tree gives long output.
			sb.append (" node_list=").append (this.nodeList != null ? this.nodeList.toString () : null);
			sb.append ("]");
		} else {
			sb.append ("VodNCCategory [id=").append (this.id3);
			sb.append (" category_type=").append (this.categoryType);
			sb.append (" category_id=").append (this.categoryId);
			sb.append (" parent_id=").append (this.parentId);
			sb.append (" title= ").append (this.title);
			sb.append (" image_info=").append (this.imageInfo);
			sb.append (" image_orientation=").append (this.imageOrientation);
			sb.append (" category_order=").append (this.categoryOrder);
			sb.append (" is_pass=").append (this.isPass);
			sb.append (" is_subscribed=").append (this.isSubscribed);
			sb.append (" node_list=").append (this.nodeList != null ? this.nodeList.toString () : null);
			sb.append ("]");
		}

		return sb.toString ();
	}


	@Override
	public int describeContents () {
		// Nothing special such as file descriptors is written, so 0.
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {

		dest.writeString (id3);
		dest.writeString (categoryType);
		dest.writeString (categoryId);
		dest.writeString (parentId);
		dest.writeString (title);

		// The orientation travels as its constant name, with null meaning not set; the reading
		// constructor maps it back.
		dest.writeString (imageOrientation != null ? imageOrientation.name () : null);
		dest.writeInt (isSubscribed ? 1 : 0);

		// Each child is parcelled recursively through its own writeToParcel.
		dest.writeList (nodeList);
		dest.writeInt (isPass ? 1 : 0);
	}

	public static final Parcelable.Creator<VodNCCategory> CREATOR        = new Parcelable.Creator<VodNCCategory> () {

		@Override
		public VodNCCategory createFromParcel (Parcel source) {
			return new VodNCCategory (source);
		}

		@Override
		public VodNCCategory[] newArray (int size) {
			return new VodNCCategory[size];
		}
	};

	/** Internal Builder for easy instantiation */
	public static class Builder {

		/** Item */
		private VodNCCategory	category;

		/** Protected !! */
		protected Builder () {
			// The builder edits this instance in place. build returns it without copying, so
			// setters called after build still change the built object.
			category = new VodNCCategory ();
		}

		protected Builder (VodNCCategory category) {
			// This wraps the given category itself, so setters reached through toBuilder change
			// the original.
			this.category = category;
		}

		/**
		 * Build the item
		 * 
		 * @return item
		 */
		public VodNCCategory build () {
			return category;
		}

		/**
		 * Sets Id
		 * 
		 * @param id
		 *            id
		 * @return this category builder
		 */
		public VodNCCategory.Builder setId (String id) {
			category.id3 = id;
			return this;
		}

		/**
		 * Sets Type
		 * 
		 * @param type
		 *            type
		 * @return this category builder
		 */
		public VodNCCategory.Builder setCategoryType (String type) {
			category.categoryType = type;
			return this;
		}

		/**
		 * Sets category id
		 * 
		 * @param id
		 *            category id
		 * @return this category builder
		 */
		public VodNCCategory.Builder setCategoryId (String id) {
			category.categoryId = id;
			return this;
		}

		/**
		 * Sets parent id 
		 * 
		 * @param id
		 *             parentId
		 * @return this category builder
		 */
		public VodNCCategory.Builder setParentId (String id) {
			category.parentId = id;
			return this;
		}

		/**
		 * Sets item title
		 * 
		 * @param title
		 *            title
		 * @return this category builder
		 */
		public VodNCCategory.Builder setTitle (String title) {
			category.title = title;
			return this;
		}

		/**
		 * Sets image information
		 * 
		 * @param info
		 *            image information
		 * @return this category builder
		 */
		public VodNCCategory.Builder setImageInfo (SFRImageInfo info) {
			category.imageInfo = info;
			return this;
		}

		/**
		 * Sets image information2
		 * 
		 * @param info
		 *            image information2
		 * @return this category builder
		 */
		public VodNCCategory.Builder setImageInfo2 (SFRImageInfo info) {
			category.imageInfo2 = info;
			return this;
		}

		/**
		 * Sets Image orientation for this item.
		 * 
		 * @param orientation
		 *            image orientation
		 * @return this category builder
		 */
		public VodNCCategory.Builder setImageOrientation (VodTypes.Orientation orientation) {
			category.imageOrientation = orientation;
			return this;
		}

		/**
		* Sets Category Order for this item.
		* 
		* @param order
		*            order
		* @return this category builder
		*/
		public VodNCCategory.Builder setCategoryOrder (Integer order) {
			category.categoryOrder = order;
			return this;
		}

		/**
		 * Set Pass
		 * 
		 * @param isPass
		 *            is Pass
		 * @return this category builder
		 */
		public VodNCCategory.Builder setPass (boolean isPass) {
			category.isPass = isPass;
			return this;
		}

	    /**
	     * Set isSubscribed flag
	     * 
	     * @param isSubscribed
	     * @return this category builder
	     */
	    public VodNCCategory.Builder setSubscribed (boolean isSubscribed) {
	      category.isSubscribed = isSubscribed;
	      return this;
	    }

		/**
		 * Set sub category nodes
		 * 
		 * @param list
		 *            node List
		 * @return this category builder
		 */
		public VodNCCategory.Builder setNodeList (List<VodNCCategory> list) {
			category.nodeList = list;
			return this;
		}

	}

}
