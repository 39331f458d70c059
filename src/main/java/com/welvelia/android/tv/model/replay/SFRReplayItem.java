/*
 * Represents one replay programme entry: its identity and parent category id, the broadcast date
 * as both a string and milliseconds, descriptions, images, episode data, people and display-only
 * details. ItemBuilder writes fields straight into a single item, either a new one or, through
 * toBuilder, an existing one that it then edits in place. Only a subset of fields travels through
 * a Parcel, and the transient Details is created empty on demand. comparatorFor supplies a
 * Comparator that orders items by broadcastDateInMs, trying the given sort keys in turn until one
 * tells two items apart.
 */
package com.welvelia.android.tv.model.replay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SFRReplayItem extends SFRContent implements Parcelable{
	protected String providerId;
	protected String bundleId;
	protected String parentId;
	protected String provider;
	/**
	 * The date is kept both as text and as milliseconds; the builder sets each one separately, and
	 * sorting reads only the millisecond value.
	 */
	protected String broadcastDate;
	protected long broadcastDateInMs;
	protected String longDescription;
	protected SFRImageInfo thumbnail;
	protected String sourceId;
	protected int seasonNumber;
	protected String cuid;
	protected String episodeLabel;
	protected int position;
	protected String endDiffusionDate;
	protected int sortIndex;
	protected int priority;
	protected SFRImageInfo providerImage;
	protected int episodeNumber;
	/**
	 * Details is transient and not written to a Parcel; it is created lazily by getDetails.
	 */
	protected transient Details details;
	
	public SFRReplayItem() {
	}
	
	@Override
	public String toString() {
		StringBuffer output = new StringBuffer();
		output.append(this.getClass().getSimpleName()).append("={");
		output.append("id=").append(id).append(", ");
		output.append("title=").append(title).append(", ");
		output.append("bundleId=").append(bundleId).append(", ");
		output.append("parentId=").append(parentId).append(", ");
		
		// Text fields appear only when non-empty and numbers only when positive, while
		// providerImage is always printed, as "null" when unset. Tags come last, without a
		// trailing separator.
		if (!TextUtils.isEmpty(provider)) {
			output.append("provider=").append(provider).append(", ");
		}
		
		output.append("providerImageInfo=").append(providerImage).append(", ");
		
		if (!TextUtils.isEmpty(genre)) {
			output.append("genre=").append(genre).append(", ");
		}
		
		if (!TextUtils.isEmpty(cuid)) {
			output.append("cuid=").append(cuid).append(", ");
		}
		
		if (!TextUtils.isEmpty(broadcastDate)) {
			output.append("broadcastDate=").append(broadcastDate).append(", ");
		}

		// A value of 0 counts as unset here and is left out.
		if (broadcastDateInMs > 0L) {
			output.append("broadcastDateInMS=").append(broadcastDateInMs).append(", ");
		}
		
		if(durationInSeconds != null && durationInSeconds > 0) {
			output.append("durationInS=").append(durationInSeconds).append(", ");
		}
		
		if (!TextUtils.isEmpty(description)) {
			output.append("description=").append(description).append(", ");
		}
		
		if (!TextUtils.isEmpty(longDescription)) {
			output.append("longDescription=").append(longDescription).append(", ");
		}
		
		if (!TextUtils.isEmpty(endDiffusionDate)) {
			output.append("endDiffusionDate=").append(endDiffusionDate).append(", ");
		}
		
		if (!TextUtils.isEmpty(episodeLabel)) {
			output.append("episodeLabel=").append(episodeLabel).append(", ");
		}
		
		if (tags != null && tags.size() > 0) {
			output.append("tags=").append(tags);
		}
		
		output.append("}");		
		
		return output.toString();
	}
	
	/**
	 * Get the long description.
	 * @return long description
	 */
	public String getLongDescription() {
		return longDescription;
	}
	
	/**
	 * Get the broadcast date.
	 * @return broadcast date string
	 */
	public String getBroadcastDate() {
		return broadcastDate;
	}
	
	/**
	 * Get the broadcast date in ms.
	 * @return broadcast date in ms
	 */
	public long getBroadcastDateInMs() {
		return broadcastDateInMs;
	}
	

	/**
	 * @return the episodeLabel
	 */
	public String getEpisodeLabel() {
		return episodeLabel;
	}
	
	/**
	 * Get the bundle id.
	 * @return BundleId
	 */
	public String getBundleId() {
		return bundleId;
	}
	
	/**
	 * @return the cuid
	 */
	public String getCuid() {
		return cuid;
	}

	/**
	 * @return the id of the category the item is listed under
	 */
	public String getCategoryId() {
		// The category id is the parentId stored by setParentId or read from a Parcel.
		return parentId;
	}

	public Details getDetails() {
		// The first call creates an empty Details and keeps it, and later calls return that same
		// object, so a category name set on it stays with this item but is lost when the item is
		// parcelled.
		if (details == null) {
			details = new Details();
		}
		return details;
	}

	/**
	 * Display details set on the item by the screens' data source (not parcelled).
	 */
	public static class Details {
		private String categoryName;

		public void setCategoryName(String categoryName) {
			this.categoryName = categoryName;
		}
	}
	
	/**
	 * Get a item builder.
	 * @return a item builder
	 */
	public static ItemBuilder builder() {
		return new ItemBuilder();
	}
	
	/**
	 * Create a Builder and initialize it with an existing
	 * item object.
	 * @return an item builder.
	 */
	public ItemBuilder toBuilder() {
		// The builder wraps this item itself, not a copy, so every setter called on it changes
		// this item at once, even before build.
		return new ItemBuilder(this);
	}
	
	/**
	 * Builder for replay item.
	 */
	public static class ItemBuilder {
		/**
		 * This is either a new item or the one passed by toBuilder; build returns it unchanged,
		 * and later setters keep writing into it.
		 */
		private SFRReplayItem item;
		
		protected ItemBuilder() {
			item = new SFRReplayItem();
		}
		/**
		 * @param pItem the item to edit
		 */
		protected ItemBuilder(SFRReplayItem pItem) {
			item = pItem;
		}

		/**
		 * Build the item.
		 * @return a item
		 */
		public SFRReplayItem build() {
			return item;
		}

        public boolean hasId() {
            // False for null, "" and whitespace-only ids; the check is the same as in the category
            // builder.
            return item.id != null && !item.id.trim().equalsIgnoreCase("");
        }

		/**
		 * @param id the id to add
		 */
		public ItemBuilder setId(String id) {
			item.id = id;
			return this;
		}
		
		public ItemBuilder setParentId(String parentId){
			item.parentId = parentId;
			return this;
		}

		/**
		 * @param  title the title to add
		 */
		public ItemBuilder setTitle(String title) {
			item.title = title;
			return this;
		}
		
		public ItemBuilder setDescription(String description) {
			item.description = description;
			return this;
		}
		
		public ItemBuilder setLongDescription(String longDescription) {
			item.longDescription = longDescription;
			return this;
		}
		
		public ItemBuilder setGenre(String genre) {
			item.genre = genre;
			return this;
		}
		
		public ItemBuilder setImage(SFRImageInfo image) {
			item.imageInfo = image;
			return this;
		}
		
		public ItemBuilder setThumbnail(SFRImageInfo thumbnail) {
			item.thumbnail = thumbnail;
			return this;
		}
		
		public ItemBuilder setProviderImage(SFRImageInfo providerImage) {
			item.providerImage = providerImage;
			return this;
		}
		
		public ItemBuilder setDurationInSeconds(Integer durationInSeconds) {
			item.durationInSeconds = durationInSeconds;
			return this;
		}
		
		public ItemBuilder setBroadcastDate(String broadcastDate) {
			item.broadcastDate = broadcastDate;
			return this;
		}
		
		public ItemBuilder setBroadcastDateInMs(long broadcastDateInMs) {
			item.broadcastDateInMs = broadcastDateInMs;
			return this;
		}
		
		public ItemBuilder setAgeRating(int ageRating) {
			item.rating = ageRating;
			return this;
		}
		
		public ItemBuilder setKind(SFRCommonType.AgeRating kind) {
			item.csa = kind;
			return this;
		}
		
		public ItemBuilder setEpisodeNumber(int episodeNumber) {
			item.episodeNumber = episodeNumber;
			return this;
		}

		public ItemBuilder setProvider(String provider) {
			item.provider = provider;
			return this;
		}
		
		public ItemBuilder setSourceId(String sourceId) {
			item.sourceId = sourceId;
			return this;
		}
		
		public ItemBuilder setSeasonNumber(int seasonNumber) {
			item.seasonNumber = seasonNumber;
			return this;
		}
		
		public ItemBuilder setPosition(int position) {
			item.position = position;
			return this;
		}

		/**
		 * @param episodeLabel the episodeLabel to set
		 */
		public ItemBuilder setEpisodeLabel(String episodeLabel) {
			item.episodeLabel = episodeLabel;
			return this;
		}
		
		public ItemBuilder setSortIndex(int sortIndex) {
			item.sortIndex = sortIndex;
			return this;
		}
		
		public ItemBuilder setPriority(int priority) {
			item.priority = priority;
			return this;
		}

		public ItemBuilder setProviderId(String presenceCode) {
			item.providerId = presenceCode;
			return this;
		}
		
		public ItemBuilder setBundleId(String bundleId) {
			item.bundleId = bundleId;
			return this;
		}
		
		public ItemBuilder setCuid(String cuid) {
			item.cuid = cuid;
			return this;
		}
		
		public ItemBuilder setEndDiffusionDate(String endDiffusionDate) {
			item.endDiffusionDate = endDiffusionDate;
			return this;
		}
		
		public ItemBuilder addPerson(ReplayPerson person){
			// The list is created on the first add. Only the person's ServiceInfo2 is stored and
			// the role is dropped; the person must not be null, because getPerson is called on it.
			if (item.people == null) {
				item.people = new ArrayList<ServiceInfo2>();
			}
			item.people.add(person.getPerson());
			return this;
		}
		
		public ItemBuilder setTags(List<LabeledItem> tags) {
			// The tag list is stored by reference, not copied.
			item.tags = tags;
			return this;
		}
	}
	//---------------------------------------------------------------------
	// Parcelable
	//---------------------------------------------------------------------
	/**
	 * @param source Parcel source
	 */
	public SFRReplayItem(Parcel source) {
		// Ten strings are read in writeToParcel's order. Fields not carried keep their defaults,
		// so broadcastDateInMs comes back as 0 and parcelled items all tie under the date
		// comparator.
		id = source.readString();
		parentId = source.readString();
		title = source.readString();
		String uri = source.readString();
		imageInfo = uri != null ? SFRImageInfo.builder().setUri(uri).build() : null;
		description = source.readString();
		longDescription = source.readString();
		String durationStr = source.readString();
		// Duration travels as text: 90 is written as "90" and read back as 90, and a null
		// duration, written as "", becomes null again.
		durationInSeconds = !TextUtils.isEmpty(durationStr) ? Integer.valueOf(Integer.parseInt(durationStr)) : null; 
		genre = source.readString();
		broadcastDate = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(parentId);
		dest.writeString(title);
		dest.writeString(imageInfo != null ? imageInfo.getUri() : null);
		dest.writeString(description);
		dest.writeString(longDescription);
		// A null Integer is written as "" rather than null, and the reader maps "" back to null.
		dest.writeString(durationInSeconds == null ? "" : durationInSeconds.toString());
		dest.writeString(genre);
		dest.writeString(broadcastDate);
	}
	
	/**
	 * Android's Parcelable contract uses this CREATOR to recreate items, single or in arrays,
	 * through the Parcel constructor.
	 */
	public static final Creator<SFRReplayItem> CREATOR = new Creator<SFRReplayItem>() {

		@Override
		public SFRReplayItem createFromParcel(Parcel source) {
			return new SFRReplayItem(source);
		}

		@Override
		public SFRReplayItem[] newArray(int size) {
			return new SFRReplayItem[size];
		}		
	};
	
	//---------------------------------------------------------------------
	// Date Sort Operations 
	//---------------------------------------------------------------------
	
	public enum DateSortOrder {
		DATE_ASCENDING,
		DATE_DESCENDING
	}
	
	/**
	 * Get a comparator for the given sort keys.
	 * @param sortKeys keys used for sorting
	 * @return a comparator
	 */
	public static Comparator<SFRReplayItem> comparatorFor(DateSortOrder... sortKeys) {
		// The keys array is stored as passed. With no keys every pair compares as 0, so a stable
		// sort such as Collections.sort keeps the input order. With DATE_DESCENDING, items at
		// 1000, 3000 and 2000 ms sort as 3000, 2000, 1000.
		return new ItemDateComparator(sortKeys);
	}
	
	/**
	 * Item comparator.
	 */
	private static class ItemDateComparator implements Comparator<SFRReplayItem> {
		
		private DateSortOrder[] sortKeys;		
	
		private ItemDateComparator(DateSortOrder[] pSortKeys) {
			sortKeys = pSortKeys;
		}

		@Override
		public int compare(SFRReplayItem object1, SFRReplayItem object2) {
			return compareItems(object1, object2);
		}

		public int compareItems(SFRReplayItem item1, SFRReplayItem item2) {
			int res = 0;
			int i = 0;
			
			// The loop stops at the first key that gives a non-zero result, so later keys only
			// break ties. Both keys read the same millisecond value, so a tie on one key is a tie
			// on every key.
			while (res == 0 && i < sortKeys.length) {
				switch (sortKeys[i]) {
				case DATE_ASCENDING:
					// Natural order, so DATE_ASCENDING puts the earlier broadcast first.
					// Items at 1000 ms and 2000 ms sort as 1000, 2000.
					Date date1B = new Date(item1.getBroadcastDateInMs());
					Date date2B = new Date(item2.getBroadcastDateInMs());
					res = date1B.compareTo(date2B);
					break;
				case DATE_DESCENDING:
					// The operands are swapped, so DATE_DESCENDING puts the later broadcast first: 2000
					// before 1000. Comparing Dates gives the same result as comparing the
					// millisecond values, and unset dates (0) sort as earliest.
					Date date1 = new Date(item2.getBroadcastDateInMs());
					Date date2 = new Date(item1.getBroadcastDateInMs());
					res = date1.compareTo(date2);
					break;
				}
				i++;
			}
			
			// Returns 0 when every key ties or when no key is given.
			return res;
		}
	}

}
