/*
 * Holds the distribution rights of one content item: the formats available per network bearer, the
 * DRM providers with their HD flag, per-bearer bitrate limits, and an extra JSON string. Rights
 * are stored as UTF-8 JSON bytes: RightsUtils.toBytes goes through the private toJson, which nests
 * each element's own toJson, and fromBytes parses back through the private fromJson methods.
 * RightsUtils also decides whether content may play, by combining the bearer list, the DRM
 * provider list and the user's offer profile; isEnabled delegates to that logic. A JSONException
 * while parsing stops the read and keeps whatever was filled so far.
 */
package com.welvelia.android.tv.e.options;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.esg.BaseItem;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentRights extends BaseItem {

	private static final Logger logger = LoggerFactory.getLogger(ContentRights.class);

	public static class AvailableFormat {

		private String bearer;
		private String debit;
		/**
		 * Starts as an empty list, but setProviderIds can replace it with null, which toJson
		 * tolerates.
		 */
		private List<ProviderType> providerIds = new ArrayList<ProviderType>();

		private AvailableFormat() {}
		public AvailableFormat(String bearer, String debit) {
			this.bearer = bearer;
			this.debit = debit;
		}

		public void setProviderIds(List<ProviderType> providerIds) {
			this.providerIds = providerIds;
		}

		public String getBearer() {
			return bearer;
		}

		@Override
		public String toString() {
			return "";
		}

		/**
		 * putOpt skips null fields, and provider_ids is written only when the list is non-empty,
		 * so an empty list and a null one serialise the same way.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.putOpt("bearer", bearer);
				json.putOpt("debit", debit);

				if (providerIds != null && providerIds.size() > 0) {
					JSONArray jarray = new JSONArray();
					for (ProviderType el : providerIds) {
						jarray.put(el.toJson());
					}
					json.putOpt("provider_ids", jarray);
				}

			} catch (JSONException e) {
			}
			return json;
		}

		/**
		 * bearer and debit are required: if either is missing, getString throws, the catch
		 * swallows it, and every later field stays unread. Example: {"debit":"x"} yields a format
		 * whose bearer and debit are both null.
		 */
		private static AvailableFormat fromJson(JSONObject json) {
			AvailableFormat rights = new AvailableFormat();
			try {
				rights.bearer = json.getString("bearer");
				rights.debit = json.getString("debit");
				if (!json.isNull("provider_ids")) {
					JSONArray arr = json.getJSONArray("provider_ids");
					List<ProviderType> providerTypes = new ArrayList<>();
					for (int i = 0 ; i < arr.length() ; i++) {
						// ProviderType.fromJson returns null for an entry without an integer id,
						// and that null is kept in the list.
						providerTypes.add(ProviderType.fromJson((JSONObject)arr.get(i)));
					}
					rights.setProviderIds(providerTypes);
				}
			} catch (JSONException e) {
			}

			return rights;
		}

	}

	/**
	 * Each constant overrides getId with its fixed wire id, SFR 1 and NC 2; toJson writes this id,
	 * not the name, and fromId reads it back.
	 */
	public enum ProviderType {
		SFR {
			@Override
			public int getId() {
				return 1;
			}
		},
		NC {
			@Override
			public int getId() {
				return 2;
			}
		};

		public abstract int getId();

		/**
		 * Any id that matches no constant falls back to SFR, so fromId(7) returns SFR rather than
		 * null.
		 */
		public static ProviderType fromId(int i) {
			for (ProviderType p : values()) {
				if (p.getId() == i) {
					return p;
				}
			}
			return SFR;
		}

		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.putOpt("id", getId());
			} catch (JSONException e) {
			}
			return json;
		}

		private static ProviderType fromJson(JSONObject json) {
			try {
				return fromId(json.getInt("id"));
			} catch (JSONException e) {
				return null;
			}
		}
	}

	public static class DrmProvider {
		private ProviderType provider;
		private boolean hd;

		/**
		 * The integer id goes through fromId, so an unknown id becomes SFR.
		 */
		public DrmProvider(int id, boolean hdEnabled) {
			this.provider = ProviderType.fromId(id);
			this.hd = hdEnabled;
		}

		private DrmProvider() {}

		public ProviderType getProvider() {
			return provider;
		}

		@Override
		public String toString() {
			return "";
		}

		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				// The provider is written as a nested object, e.g.
				// {"provider-id":{"id":2},"hd":true} for NC with HD.
				json.putOpt("provider-id", provider.toJson());
				json.putOpt("hd", hd);
			} catch (JSONException e) {
			}
			return json;
		}

		private static DrmProvider fromJson(JSONObject json) {
			DrmProvider rights = new DrmProvider();
			try {
				// provider becomes null when the nested object has no id. If provider-id itself is
				// missing, the exception also skips hd, which stays false.
				rights.provider = ProviderType.fromJson(json.getJSONObject("provider-id"));
				rights.hd = json.getBoolean("hd");
			} catch (JSONException e) {
			}
			return rights;
		}
	}

	public static class BearerLimit {
		private String bearer;
		private int bitrate;

		public BearerLimit(String bearer, int bitrate) {
			this.bearer = bearer;
			this.bitrate = bitrate;
		}

		private BearerLimit() {}

		@Override
		public String toString() {
			return "";
		}

		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.putOpt("bearer", bearer);
				json.putOpt("bitrate", bitrate);
			} catch (JSONException e) {
			}
			return json;
		}

		/**
		 * A missing bearer leaves both fields at their defaults, null and 0; a missing bitrate
		 * keeps the bearer already read.
		 */
		private static BearerLimit fromJson(JSONObject json) {
			BearerLimit rights = new BearerLimit();
			try {
				rights.bearer = json.getString("bearer");
				rights.bitrate = json.getInt("bitrate");
			} catch (JSONException e) {
			}
			return rights;
		}
	}

	/**
	 * These lists stay null until set, and every RightsUtils check that reads them tests for null
	 * first.
	 */
	private List<AvailableFormat> availableFormats;
	private List<DrmProvider> drmProviders;
	private List<BearerLimit> drmLimits;
	private String extraData;

	@Override
	public String toString() {
		return "";
	}

	@Override
	public boolean isEnabled() {
		// No AppSettings is passed, so when no WIFI or UMTS format exists, providerFromProfile
		// yields null and the result reduces to hasDrmRestrictions.
		return RightsUtils.isAllowedWithBearer(this, null);
	}

	public List<AvailableFormat> getAvailableFormats() {
		return availableFormats;
	}

	public List<DrmProvider> getDrmProviders() {
		return drmProviders;
	}

	public List<BearerLimit> getDrmLimits() {
		return drmLimits;
	}

	public String getExtraData() {
		return extraData;
	}

	private JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// name comes from BaseItem and is stored under diffusion-rights. Empty lists are left
			// out just like null ones, so after a round trip through fromJson an empty list comes
			// back as null. extraData is not written.
			json.putOpt("diffusion-rights", name);
			if (availableFormats != null && availableFormats.size() > 0) {
				JSONArray jarray = new JSONArray();
				for (AvailableFormat el : availableFormats) {
					jarray.put(el.toJson());
				}
				json.putOpt("available-formats", jarray);
			}
			if (drmProviders != null && drmProviders.size() > 0) {
				JSONArray jarray = new JSONArray();
				for (DrmProvider el : drmProviders) {
					jarray.put(el.toJson());
				}
				json.putOpt("drm-providers", jarray);
			}
			if (drmLimits != null && drmLimits.size() > 0) {
				JSONArray jarray = new JSONArray();
				for (BearerLimit el : drmLimits) {
					jarray.put(el.toJson());
				}
				json.putOpt("drm-limits", jarray);
			}
		} catch (JSONException e) {
		}
		return json;
	}

	private static ContentRights fromJson(JSONObject json) {
		ContentRights rights = new ContentRights();
		try {
			// Each section is read only when its key is present and not JSON null. A JSONException
			// at this level, such as available-formats not being an array, skips every later
			// section.
			if (!json.isNull("diffusion-rights")) {
				rights.setName(json.getString("diffusion-rights"));
			}
			if (!json.isNull("available-formats")) {
				JSONArray arr = json.getJSONArray("available-formats");
				List<AvailableFormat> formats = new ArrayList<>();
				for (int i = 0 ; i < arr.length() ; i++) {
					formats.add(AvailableFormat.fromJson((JSONObject)arr.get(i)));
				}
				rights.setAvailableFormats(formats);
			}

			if (!json.isNull("drm-providers")) {
				JSONArray arr = json.getJSONArray("drm-providers");
				List<DrmProvider> providers = new ArrayList<>();
				for (int i = 0 ; i < arr.length() ; i++) {
					providers.add(DrmProvider.fromJson((JSONObject)arr.get(i)));
				}
				rights.setDrmProviders(providers);
			}

			if (!json.isNull("drm-limits")) {
				JSONArray arr = json.getJSONArray("drm-limits");
				List<BearerLimit> limits = new ArrayList<>();
				for (int i = 0 ; i < arr.length() ; i++) {
					limits.add(BearerLimit.fromJson((JSONObject)arr.get(i)));
				}
				rights.setDrmLimits(limits);
			}

		} catch (JSONException e) {
		}
		return rights;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public void setAvailableFormats(List<AvailableFormat> availableFormats) {
		this.availableFormats = availableFormats;
	}

	public void setDrmProviders(List<DrmProvider> drmProviders) {
		this.drmProviders = drmProviders;
	}

	public void setDrmLimits(List<BearerLimit> drmLimits) {
		this.drmLimits = drmLimits;
	}

	public static class RightsUtils {

		private static final Logger logger = LoggerFactory.getLogger(ContentRights.class);

		public static byte[] toBytes(ContentRights rights) {
			try {
				// UTF-8 support is required on every Java platform, so the null return below
				// happens only if the encoding lookup fails.
				return rights.toJson().toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			return null;
		}

		/**
		 * IOException is declared because the UTF-8 String constructor throws
		 * UnsupportedEncodingException, one of its subclasses. Text that is not valid JSON gives
		 * an empty ContentRights instead of an exception, and bytes must not be null.
		 */
		public static ContentRights fromBytes(byte[] bytes) throws IOException {
			try {
				JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
				return ContentRights.fromJson(json);
			} catch (JSONException e) {
				return new ContentRights();
			}
		}

		/**
		 * FIXE and OTT screens are checked against the fixe key, MOBILE against the mobile key,
		 * and any other kind is allowed. kind must not be null.
		 */
		public static boolean isAllowedForScreen(boolean forRights, ContentRights rights, ServiceInfo2.Kind kind) {
			switch (kind) {
				case FIXE:
				case OTT:
					return RightsUtils.isChromecastAllowed(forRights, rights, "fixe");
				case MOBILE:
					return RightsUtils.isChromecastAllowed(forRights, rights, "mobile");
			}
			return true;
		}

		/**
		 * The result is true when controlRights is false, or when extraData is null, not valid
		 * JSON, or has no chromecast object. Otherwise the screenKind flag decides, and it
		 * defaults to true when absent: with {"chromecast":{"fixe":false}}, fixe gives false and
		 * mobile gives true.
		 */
		public static boolean isChromecastAllowed(final boolean controlRights, final ContentRights rights, final String screenKind) {
			if (controlRights) {
				String jsonStr = rights.getExtraData();
				if (jsonStr != null) {
					try {
						JSONObject json = new JSONObject(jsonStr);
						json = json.getJSONObject("chromecast");

						return json.optBoolean(screenKind, true);

					} catch (JSONException e) {}
				}
			}
			return true;
		}

		/**
		 * Reads the top-level labox_restricted flag; a missing flag, null extraData or unparsable
		 * JSON all give false.
		 */
		public static boolean isLaboxRestricted(final ContentRights rights) {
			String jsonStr = rights.getExtraData();
			if (jsonStr != null) {
				try {
					JSONObject json = new JSONObject(jsonStr);
					return json.optBoolean("labox_restricted");

				} catch (JSONException e) {}
			}
			return false;
		}

		public static boolean hasDrmRestrictions(ContentRights rights) {
			List<ContentRights.DrmProvider> providers = rights.getDrmProviders();
			List<ContentRights.BearerLimit> limits = rights.getDrmLimits();
			// && binds tighter than ||, so this is true when either list has at least one element.
			return providers != null && providers.size() > 0 || limits != null && limits.size() > 0;
		}

		/**
		 * When appSettings is given, getOfferId must be non-null, since a switch on a null String
		 * throws NullPointerException. SFR fixe and convergent offers map to SFR and the NC-family
		 * fixe offers map to NC. A null appSettings, an unknown offer or any offer in the last
		 * group gives null.
		 */
		public static ProviderType providerFromProfile(final AppSettings appSettings) {
			ProviderType ret = null;
			if (appSettings != null) {

				switch (appSettings.getOfferId()) {

					case "profil_fusion_fixe":
					case "profil_fusion_fixe_b":
					case "profil_fusion_fixe2P":
					case "profil_fusion_fixe2PS":
					case "profil_fusion_mobile":
					case "profil_fusion_fixe_red_sfr":
					case "virtual_profil_mobile_srr":
						return ProviderType.SFR;

					case "profil_fusion_fixe_r3p":
					case "profil_fusion_fixe_ncb":
					case "profil_fusion_fixe_nc":
					case "profil_fusion_fixe_nc_legacy":
					case "profil_fusion_fixe_2p_fttb":
					case "profil_fusion_fixe_ncm":
						return ProviderType.NC;

					case "profil_fusion_convergent":
					case "profil_fusion_convergent_b":
					case "profil_fusion_convergent2P":
					case "profil_fusion_convergent2PS":
					case "profil_fusion_convergent_red_sfr":
						return ProviderType.SFR;

					// these profiles get no provider
					case "profil_fusion_convergent_r3p":
					case "profil_fusion_convergent_ncb":
					case "profil_fusion_convergent_nc":
					case "profil_fusion_convergent_nc_legacy":
					case "profil_fusion_convergent_2p_fttb":
					case "profil_fusion_convergent_ncm":
					case "profil_fusion_default":
					default:
						break;
				}
			}
			return ret;
		}

		/**
		 * Verification du niveau de droit par rapport à l'appSettings de l'utilisateur
		 * @param rights droits calculés pour le contenu
		 * @param appSettings configuration de l'utilisateur
		 * @return niveau de droits permis par le profil
		 */
		public static boolean isAllowedForProfile(final ContentRights rights, final AppSettings appSettings) {
			// With no provider, the answer is whether any DRM restriction exists. Otherwise the
			// content's first DRM provider must carry the profile's id: profil_fusion_fixe_nc maps
			// to NC, id 2, so content whose first provider is SFR, id 1, is refused.
			ProviderType providerType = providerFromProfile(appSettings);
			if (providerType == null) {
				return hasDrmRestrictions(rights);
			}
			return firstProviderMatches(rights, providerType.getId());
		}

		public static boolean firstProviderMatches(final ContentRights rights, final int providerId) {
			List<ContentRights.DrmProvider> providers = rights.getDrmProviders();
			if (providers != null && providers.size() > 0) {
				// The loop returns on its first pass, so only the first provider is compared; a
				// null or empty list gives false.
				for (ContentRights.DrmProvider p : providers) {
					return p.getProvider().getId() == providerId;
				}
			}
			return false;
		}

		public static boolean isAllowedWithBearer(final ContentRights rights, final AppSettings appSettings) {
			List<ContentRights.AvailableFormat> availableFormats = rights.getAvailableFormats();
			boolean value = false;
			// Any format whose bearer is WIFI or UMTS, ignoring case, grants access at once, and
			// each format's bearer must be non-null. Without such a format, for example when the
			// only format is 4G, the decision falls to isAllowedForProfile.
			if (availableFormats != null && availableFormats.size() >= 1) {
				for (ContentRights.AvailableFormat format : availableFormats) {
					boolean wifiBearer = format.getBearer().equalsIgnoreCase("WIFI");
					boolean umtsBearer = format.getBearer().equalsIgnoreCase("UMTS");
					if (wifiBearer || umtsBearer) {
						value = true;
						break;
					}
				}
			}
			if (!value) value = RightsUtils.isAllowedForProfile(rights, appSettings);
			return value;
		}
	}

}
