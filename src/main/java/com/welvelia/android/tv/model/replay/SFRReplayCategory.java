/*
 * Holds one replay catalogue category: its identity, its parent id and nested subcategories, its
 * items, images, skin and three raw JSON strings. Instances are put together through
 * CategoryBuilder, which writes fields directly and returns the same object from build. The JSON
 * strings stay unparsed until a getter turns them into a JSONObject, and ReplayCategoryRules reads
 * such an object to decide whether the category is enabled for a profile type. Parcelling carries
 * only the id, parent id, title, image URI, link and the three JSON strings, so a category rebuilt
 * from a Parcel has no items, subcategories, skin, logo, summary or bundle id.
 */
package com.welvelia.android.tv.model.replay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SFRReplayCategory extends SFRContent{
	protected boolean active;
	protected String bundleId;
	protected String parentId;
	protected List<SFRReplayCategory> subcategories;
	protected List<SFRReplayItem> items;
	protected String summary;
	protected SFRImageInfo image;
	/**
	 * The skin is a list of type/value pairs; toString reports only whether it is present.
	 */
	protected ReplayPersonList skin;
	protected String link;
	/**
	 * These three are kept as raw JSON text, and each matching getter parses a new JSONObject on
	 * every call, so editing a returned object never changes the stored string.
	 */
	private String diffusionRightsJson;
	private String remoteJson;
	private String actionJson;
	
	@Override
	public String toString() {
		StringBuffer output = new StringBuffer();
		output.append(this.getClass().getSimpleName()).append("={");
		output.append("id=").append(id).append(", ");
		output.append("title=").append(title).append(", ");		
		output.append("bundleId=").append(bundleId).append(", ");
		output.append("parentId=").append(parentId).append(", ");
		output.append("active=").append(active).append(", ");
		// Lists are logged as counts, with 0 for a null list, and the skin only as Yes or No.
		output.append("subcategories=").append(subcategories == null ? 0 : subcategories.size()).append(", ");
		output.append("items=").append(items == null ? 0 : items.size()).append(", ");
		output.append("skin=").append(skin == null ? "No" : "Yes").append(", ");
		
		// Optional fields are appended only when non-empty, and every field ends in ", ", so the
		// output closes as "skin=No, }" when none of them is set.
		if (!TextUtils.isEmpty(genre)) {
			output.append("genre=").append(genre).append(", ");
		}
		
		if (!TextUtils.isEmpty(diffusionRightsJson)) {
			output.append("diffusionRightsJson=").append(diffusionRightsJson).append(", ");
		}

		if (!TextUtils.isEmpty(remoteJson)) {
			output.append("remoteJson=").append(remoteJson).append(", ");
		}

		if (!TextUtils.isEmpty(actionJson)) {
			output.append("actionJson=").append(actionJson).append(", ");
		}
		
		output.append("}");		
		
		return output.toString();
	}
	
	//---------------------------------------------------------------------
	//Constructeurs
	//---------------------------------------------------------------------
	public SFRReplayCategory() {
	}

	/**
	 * @return the category itself, as the content it stands for
	 */
	public SFRContent getContent() {
		// Returns this same instance, not a copy, so changes made through the returned content
		// affect this category.
		return this;
	}

	//---------------------------------------------------------------------
	//Getters
	//---------------------------------------------------------------------
	/**
	 * @return the subcategories
	 */
	public List<SFRReplayCategory> getSubcategories() {
		return subcategories;
	}
	
	/**
	 * @return the number of contained items
	 */
	public int getItemCount() {
		// A null list and an empty list both count as 0; hasItems is false in both cases.
		return items != null ? items.size() : 0;
	}
	
	/**
	 * @return true if this category contains some items
	 */
	public boolean hasItems() {
		return items != null && !items.isEmpty();
	}

	/**
	 * @return the bundleId
	 */
	public String getBundleId() {
		return bundleId;
	}
	
	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}
	
	/**
	 * @return the diffusion rights
	 */
	public JSONObject getDiffusionRightsJson() {
        // Returns null when the string is null, empty or not a valid JSON object, because the
        // parse error is caught and dropped; for example "[1]" is not an object and gives null.
        JSONObject json = null;
        if (!TextUtils.isEmpty(diffusionRightsJson)) {
            try {
                json = new JSONObject(this.diffusionRightsJson);
            } catch (JSONException e) {
            }
        }
        
        return json;
    }
	
	/**
	 * @return the remote control json object (same contract as getDiffusionRightsJson)
	 */
	public JSONObject getRemoteJson() {
        // Uses the same steps and null rules as getDiffusionRightsJson, applied to the remote
        // string.
        JSONObject json = null;
        if (!TextUtils.isEmpty(remoteJson)) {
            try {
                json = new JSONObject(this.remoteJson);
            } catch (JSONException e) {
            }
        }

        return json;
    }

	/**
	 * @return the action json object
	 */
	public JSONObject getActionJson() {
        JSONObject json = null;
        if (!TextUtils.isEmpty(actionJson)) {
            try {
                json = new JSONObject(this.actionJson);
            } catch (JSONException e) {
            }
        }
        
        return json;
    }
	
	/**
	 * Get a category builder.
	 * @return a category builder
	 */
	public static CategoryBuilder builder() {
		return new CategoryBuilder();
	}
	
	
	/**
	 * Builder for replay category.
	 */
	public static class CategoryBuilder {
		/**
		 * The category is created up front, and every setter writes straight into it. Because
		 * build returns that same instance, setters called after build still change the built
		 * category, and one builder yields only one category.
		 */
		private SFRReplayCategory category = new SFRReplayCategory();
		
		protected CategoryBuilder() {
			
		}
		
		/**
		 * Build the category.
		 * @return a category
		 */
		public SFRReplayCategory build() {
			return category;
		}

        public boolean hasId() {
            // False for null, "" and whitespace-only ids such as "  "; true for " 42 ". Comparing
            // the trimmed id with "" ignoring case amounts to an emptiness check.
            return category.id != null && !category.id.trim().equalsIgnoreCase("");
        }
		
		/**
		 * @param id the id to add
		 */
		public CategoryBuilder setId(String id) {
			category.id = id;
			return this;
		}
		
		/**
		 * @param  title the title to add
		 */
		public CategoryBuilder setTitle(String title) {
			category.title = title;
			return this;
		}
		
		public CategoryBuilder setDescription(String description) {
			category.description = description;
			return this;
		}
		
		public CategoryBuilder setGenre(String genre) {
			category.genre = genre;
			return this;
		}
		
		public CategoryBuilder setImage(SFRImageInfo cImage) {
			// setImage fills the inherited imageInfo, which is parcelled as its URI; setLogo fills
			// this class's own image field, which is not parcelled.
			category.imageInfo = cImage;
			return this;
		}
		public CategoryBuilder setLogo(SFRImageInfo lImage) {
			category.image = lImage;
			return this;
		}
		
		public CategoryBuilder setSummary(String summary) {
			category.summary = summary;
			return this;
		}
		
		/**
		 * @param subcategories the subcategories to set
		 */
		public CategoryBuilder setSubcategories(List<SFRReplayCategory> subcategories) {
			// The list is stored as given, not copied, so later addSubcategory calls append into
			// the caller's list.
			category.subcategories = subcategories;
			return this;
		}
		
		public CategoryBuilder addSubcategory(SFRReplayCategory subcat) {
			// The list is created on the first add, so adding after setSubcategories(null) starts
			// a fresh list.
			if (category.subcategories == null) {
				category.subcategories = new ArrayList<SFRReplayCategory>();
			}
			category.subcategories.add(subcat);
			return this;
		}
		
		/**
		 * @param items the items to list
		 */
		public CategoryBuilder setItems(List<SFRReplayItem> items) {
			category.items = items;
			return this;
		}
		
		public CategoryBuilder addItem (SFRReplayItem item) {
			// Same lazy creation as for subcategories; a list passed to setItems is appended to in
			// place.
			if (category.items == null) {
				category.items = new ArrayList<SFRReplayItem>();
			}
			category.items.add(item);
			return this;
		}
		
		/**
		 * @param bundleId the bundleId to set
		 */
		public CategoryBuilder setBundleId(String bundleId) {
			category.bundleId = bundleId;
			return this;
		}
		
		public CategoryBuilder setParentId(String parentId) {
			category.parentId = parentId;
			return this;
		}
		
		public CategoryBuilder setActive(boolean active) {
			category.active = active;
			return this;
		}

		/**
		 * @param skin the skin to set
		 */
		public CategoryBuilder setSkin(ReplayPersonList skin) {
			category.skin = skin;
			return this;
		}

		/**
		 * @param link the link to set
		 */
		public CategoryBuilder setLink(String link) {
			category.link = link;
			return this;
		}

		/**
		 * Set the diffusion rights.
		 * @param diffusionRightsJson the diffusionRightsJson to set
		 */
		public CategoryBuilder setDiffusionRightsJson(String diffusionRightsJson) {
			category.diffusionRightsJson = diffusionRightsJson;
			return this;
		}
		
		/**
		 * Set the remote.
		 * @param remoteJson the remoteJson to set
		 */
		public CategoryBuilder setRemoteJson(String remoteJson) {
			category.remoteJson = remoteJson;
			return this;
		}
		
		/**
		 * Set the action json.
		 * @param whatsappJson the actionJson to set
		 */
		public CategoryBuilder setActionJson(String whatsappJson) {
			// Stored as actionJson and parsed back through getActionJson.
			category.actionJson = whatsappJson;
			return this;
		}
	}
	
	/**
	 * Stateless static checks over a remote JSON object, such as the one getRemoteJson returns.
	 */
	public static class ReplayCategoryRules {
		
		private static final Logger log = LoggerFactory.getLogger(SFRReplayCategory.class);
		
		public static boolean isEnabled(boolean isChromeCast, JSONObject remote, ServiceInfo2.Kind profileType) {
			boolean isEnabled = true;
			
			// FIXE and OTT share the "fixe" key, MOBILE reads "mobile", and any other kind stays
			// enabled. For example, with remote {"chromecast":{"mobile":false}} and isChromeCast
			// true, MOBILE gives false while OTT gives true because "fixe" is absent.
			switch (profileType) {
			case FIXE :
			case OTT :
				isEnabled = isEnabledForKey(isChromeCast, remote, "fixe");
				break;
			case MOBILE :
				isEnabled = isEnabledForKey(isChromeCast, remote, "mobile");
				break;
			default:
				break;	
			}
			
			return isEnabled;
		}

		/**
		 * Reads the flag for the given key in the "chromecast" object; enabled when missing.
		 */
		public static boolean isEnabledForKey(boolean isChromeCast, JSONObject remote, String key) {
			boolean isEnabled = true;
			
			// Outside Chromecast, or with no remote object, the result is true. A missing or
			// non-object "chromecast" value makes getJSONObject throw, and the catch also returns
			// true; a missing key falls back to true through optBoolean.
			if (isChromeCast && remote != null) {				
				try {
					JSONObject countryFlavorObject = remote;
					JSONObject chromecastObject = countryFlavorObject.getJSONObject("chromecast");
					isEnabled = chromecastObject.optBoolean(key, true);
				} catch (JSONException e) {
					return true;
				}
			}
			
			return isEnabled;
		}

		public static boolean isLaboxRestricted(JSONObject remote) {
			boolean isLaboxRestricted = false;
			if (remote != null) {
				// A null remote or a missing key gives false, so only an explicit true value
				// restricts.
				isLaboxRestricted = remote.optBoolean("labox_restricted");
			}
			
			return isLaboxRestricted;
		}
	}
	
	//---------------------------------------------------------------------
	// Parcelable
	//---------------------------------------------------------------------
	/**
	 * @param source Parcel source
	 */
	public SFRReplayCategory(Parcel source) {
		// Fields are read in exactly the order writeToParcel writes them, and reordering either
		// side shifts every value after it. The image is rebuilt from its URI alone, and a null
		// URI gives a null imageInfo.
		id = source.readString();
		parentId = source.readString();
		title = source.readString();
		String uri = source.readString();
		imageInfo = uri != null ? SFRImageInfo.builder().setUri(uri).build() : null;
		link = source.readString();
		diffusionRightsJson = source.readString();
		remoteJson = source.readString();
		actionJson = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes in the same order the Parcel constructor reads; the image is reduced to its URI.
		dest.writeString(id);
		dest.writeString(parentId);
		dest.writeString(title);
		dest.writeString(imageInfo != null ? imageInfo.getUri() : null);
		dest.writeString(link);
		dest.writeString(diffusionRightsJson != null ? diffusionRightsJson : null);
		dest.writeString(remoteJson != null ? remoteJson : null);
		dest.writeString(actionJson != null ? actionJson : null);
	}
	
	/**
	 * Android's Parcelable contract uses this CREATOR to recreate categories, single or in arrays,
	 * through the Parcel constructor.
	 */
	public static final Parcelable.Creator<SFRReplayCategory> CREATOR = new Parcelable.Creator<SFRReplayCategory>() {

		@Override
		public SFRReplayCategory createFromParcel(Parcel source) {
			return new SFRReplayCategory(source);
		}

		@Override
		public SFRReplayCategory[] newArray(int size) {
			return new SFRReplayCategory[size];
		}
	};
}
