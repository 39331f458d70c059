/*
 * Declares the application-wide context. It offers accessors for the Android Application, app and
 * device identifiers, user token, locale, country, login state, version code, debug flag, an
 * okhttp3 client, and class-keyed service lookup through getService, which may throw
 * ModelNotFoundException. It also returns a set of holder objects describing the box, provider,
 * service URLs, user, session, account profile, stream, program, channel, pairing, parental and
 * content data. The holders come in two styles. ServiceUrls, UserInfo, SessionInfo and
 * AccountProfile keep private fields that are filled through a nested builder and read through
 * getters. The others are plain public-field structures that any caller can read and overwrite.
 */
package com.welvelia.android.tv.service;

import android.app.Application;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.lookup.ModelNotFoundException;
import com.welvelia.android.tv.model.lookup.RecordKey;
import com.welvelia.android.tv.model.lookup.RecordTag;

import java.io.Serializable;
import java.util.List;

public interface AppContext extends RecordTag {

	BoxInfo getBoxInfo();

	ProviderInfo getProviderInfo();

	Application getApplication();

	<T extends RecordKey> T getService(Class<T> clazz) throws ModelNotFoundException;

	String getAppId();

	String getDeviceId();

	String getUserToken();

	String getLocale();

	String getCountry();

	/**
	 * Returns one of the three OfferType constants declared below.
	 */
	OfferType getSessionId();

	SFRCommonType.NetworkType getPlatformType();

	/**
	 * Hands out an okhttp3 OkHttpClient for callers to issue their HTTP requests with.
	 */
	okhttp3.OkHttpClient getCatalog();

	boolean isLoggedIn();

	void resetSession();

	int getVersionCode();

	boolean isDebugEnabled();

	PairInfo getPairInfo();

	StreamInfo getStreamInfo();

	AccountProfile getAccountProfile();

	AssetInfo getAssetInfo();

	ChannelMetadata getChannelMetadata();

	void setProgramDetails(ProgramDetails2 details);

	ProgramDetails2 getProgramDetails();

	void setLoggingEnabled(boolean flag);

	ProgramInfo2 getProgramInfo();

	TitleInfo getTitleInfo();

	SessionInfo getSessionInfo();

	ServiceUrls getServiceUrls();

	UserInfo getUserInfo();

	ParentalInfo getParentalInfo();

	ContentInfo getContentInfo();

	/**
	 * Plain holder with public fields; both fields stay null until assigned.
	 */
	class ProviderInfo {
		public String name;
		public String radiosConfigUrl;
	}

	/**
	 * Both ints default to 0 until assigned, so readers get 0 from a BoxInfo nobody has filled.
	 */
	class BoxInfo {
		public int version;
		public int pageSize;
	}

	/**
	 * Fields are private and written only through ServiceUrlsBuilder. Any field the builder never
	 * set stays null, or 0 for the two ints.
	 */
	class ServiceUrls {

		private String urlTemplate;
		private String baseUrl;
		private String secureBaseUrl;
		private String imageBaseUrl;
		private String epgUrl;
		private String streamUrl;
		private String vodUrl;
		/**
		 * Timeout in milliseconds; it is 0 if the builder never set it.
		 */
		private int timeoutMs;
		private String apiUrl;
		private String loginUrl;
		private String serverUrl, provisioningUrl, licenseUrl, operatorId, portalUrl, customerId, applicationId;
		private String sdkVersion, platform;
		private int opvaultResource;

		// Replaces the "{0}" placeholder of the URL template
		public String formatUrl(String stringId) {
			// String.replace swaps every occurrence, so "a/{0}/b{0}" with "42" gives "a/42/b42". A
			// template without "{0}" comes back unchanged, and a null urlTemplate or stringId
			// throws NullPointerException.
			return urlTemplate.replace("{0}", stringId);
		}

		public String getBaseUrl() {
			return baseUrl;
		}

		public String getSecureBaseUrl() {
			return secureBaseUrl;
		}

		public String getImageBaseUrl() {
			return imageBaseUrl;
		}

		public String getEpgUrl() {
			return epgUrl;
		}

		public String getStreamUrl() {
			return streamUrl;
		}

		public String getVodUrl() {
			return vodUrl;
		}

		public int getTimeoutMs() {
			return timeoutMs;
		}

		public String getApiUrl() {
			return apiUrl;
		}

		public String getLoginUrl() {
			return loginUrl;
		}

		/**
		 * Each call starts a fresh builder with its own empty ServiceUrls.
		 */
		public static ServiceUrlsBuilder builder() {
			return new ServiceUrlsBuilder();
		}

		public static class ServiceUrlsBuilder {

			/**
			 * One ServiceUrls is created with the builder and filled in place. build returns this
			 * same object every time, so setter calls after build still change an instance that
			 * may already be in use.
			 */
			private ServiceUrls serviceUrls = new ServiceUrls();

			/**
			 * Protected, so outside this package and subclasses, builder() is the way to obtain
			 * one.
			 */
			protected ServiceUrlsBuilder() {
				super();
			}

			public ServiceUrls build() {
				return serviceUrls;
			}

			/**
			 * Each setter writes one field and returns this for chaining. Calling the same setter
			 * twice keeps the last value.
			 */
			public ServiceUrlsBuilder baseUrl(String url) {
				this.serviceUrls.baseUrl = url;
				return this;
			}

			public ServiceUrlsBuilder urlTemplate(String tpl) {
				this.serviceUrls.urlTemplate = tpl;
				return this;
			}

			public ServiceUrlsBuilder secureBaseUrl(String url) {
				this.serviceUrls.secureBaseUrl = url;
				return this;
			}

			public ServiceUrlsBuilder imageBaseUrl(String url) {
				this.serviceUrls.imageBaseUrl = url;
				return this;
			}

			public ServiceUrlsBuilder epgUrl(String url) {
				this.serviceUrls.epgUrl = url;
				return this;
			}

			public ServiceUrlsBuilder streamUrl(String url) {
				this.serviceUrls.streamUrl = url;
				return this;
			}

			public ServiceUrlsBuilder vodUrl(String url) {
				this.serviceUrls.vodUrl = url;
				return this;
			}

			public ServiceUrlsBuilder timeoutMs(int timeoutMs) {
				this.serviceUrls.timeoutMs = timeoutMs;
				return this;
			}

			public ServiceUrlsBuilder apiUrl(String apiUrl) {
				this.serviceUrls.apiUrl = apiUrl;
				return this;
			}

			public ServiceUrlsBuilder loginUrl(String url) {
				this.serviceUrls.loginUrl = url;
				return this;
			}

			public ServiceUrlsBuilder serverUrl(String url) {
				this.serviceUrls.serverUrl = url;
				return this;
			}

			public ServiceUrlsBuilder provisioningUrl(String url) {
				this.serviceUrls.provisioningUrl = url;
				return this;
			}

			public ServiceUrlsBuilder licenseUrl(String url) {
				this.serviceUrls.licenseUrl = url;
				return this;
			}

			public ServiceUrlsBuilder operatorId(String operatorId) {
				this.serviceUrls.operatorId = operatorId;
				return this;
			}

			public ServiceUrlsBuilder portalUrl(String url) {
				this.serviceUrls.portalUrl = url;
				return this;
			}

			public ServiceUrlsBuilder customerId(String customerId) {
				this.serviceUrls.customerId = customerId;
				return this;
			}

			public ServiceUrlsBuilder applicationId(String applicationId) {
				this.serviceUrls.applicationId = applicationId;
				return this;
			}

			/**
			 * Stores an int resource id, which stays 0 when never set.
			 */
			public ServiceUrlsBuilder opvaultResource(int resId) {
				this.serviceUrls.opvaultResource = resId;
				return this;
			}

			public ServiceUrlsBuilder sdkVersion(String sdkVersion) {
				this.serviceUrls.sdkVersion = sdkVersion;
				return this;
			}

			public ServiceUrlsBuilder platform(String platform) {
				this.serviceUrls.platform = platform;
				return this;
			}

		}

	}

	/**
	 * Uses the same builder pattern as ServiceUrls: private fields and one instance filled in
	 * place and returned by build.
	 */
	class UserInfo {

		private String id;

		/** Folder the downloads are stored under. */
		private String storagePath;

		public String getId() {
			return id;
		}

		public String getStoragePath() {
			return storagePath;
		}

		public static UserInfoBuilder builder() {
			return new UserInfoBuilder();
		}

		public static class UserInfoBuilder {

			private UserInfo userInfo = new UserInfo();

			protected UserInfoBuilder() {
				super();
			}

			public UserInfo build() {
				return userInfo;
			}

			public UserInfoBuilder id(String id) {
				this.userInfo.id = id;
				return this;
			}

			public UserInfoBuilder storagePath(String storagePath) {
				this.userInfo.storagePath = storagePath;
				return this;
			}

		}

	}

	/**
	 * Holds a session id and an nsei value, both null until set through SessionInfoBuilder, which
	 * shares the same build-returns-the-same-instance behaviour.
	 */
	class SessionInfo {

		private String sessionId;
		private String nsei;

		public String getSessionId() {
			return sessionId;
		}

		public String getNsei() {
			return nsei;
		}

		public static SessionInfoBuilder builder() {
			return new SessionInfoBuilder();
		}

		public static class SessionInfoBuilder {

			private SessionInfo sessionInfo = new SessionInfo();

			protected SessionInfoBuilder() {
				super();
			}

			public SessionInfo build() {
				return sessionInfo;
			}

			public SessionInfoBuilder sessionId(String sessionId) {
				this.sessionInfo.sessionId = sessionId;
				return this;
			}

			public SessionInfoBuilder nsei(String nsei) {
				this.sessionInfo.nsei = nsei;
				return this;
			}

		}

	}

	class AccountProfile {

		private String id;
		private String name;
		private String email;
		private String login;
		private String avatarUrl;
		private String profileType;
		private String pin;
		private String mode;
		/**
		 * The builder offers no setter for this field, so every profile built through it reads
		 * true from isEnabled.
		 */
		private boolean enabled = true;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getEmail() {
			return email;
		}

		public String getAvatarUrl() {
			return avatarUrl;
		}

		public String getProfileType() {
			return profileType;
		}

		public String getPin() {
			return pin;
		}

		public String getMode() {
			return mode;
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Endpoint and key fields, each null until its builder setter is called.
		 */
		private String vodBaseUrl, catalogUrl, accountUrl, tilesUrl, searchUrl, fallbackUrl, databaseKey;
		private String authUrl, profileUrl, serviceKey, accessKey, clientId, clientSecret, realm;
		private boolean decoder;

		public String getVodBaseUrl() {
			return vodBaseUrl;
		}

		public String getCatalogUrl() {
			return catalogUrl;
		}

		public String getAccountUrl() {
			return accountUrl;
		}

		public String getTilesUrl() {
			return tilesUrl;
		}

		public String getSearchUrl() {
			return searchUrl;
		}

		public String getFallbackUrl() {
			return fallbackUrl;
		}

		public boolean hasDecoder() {
			return decoder;
		}

		public String getDatabaseKey() {
			return databaseKey;
		}

		public static AccountProfileBuilder builder() {
			return new AccountProfileBuilder();
		}

		public static class AccountProfileBuilder {

			/**
			 * A single profile instance filled in place. build returns it as-is, without checking
			 * that any field was set.
			 */
			private AccountProfile accountProfile = new AccountProfile();

			protected AccountProfileBuilder() {
				super();
			}

			public AccountProfile build() {
				return accountProfile;
			}

			public AccountProfileBuilder id(String id) {
				this.accountProfile.id = id;
				return this;
			}

			public AccountProfileBuilder name(String name) {
				this.accountProfile.name = name;
				return this;
			}

			public AccountProfileBuilder email(String email) {
				this.accountProfile.email = email;
				return this;
			}

			public AccountProfileBuilder login(String login) {
				this.accountProfile.login = login;
				return this;
			}

			public AccountProfileBuilder avatarUrl(String avatarUrl) {
				this.accountProfile.avatarUrl = avatarUrl;
				return this;
			}

			public AccountProfileBuilder profileType(String profileType) {
				this.accountProfile.profileType = profileType;
				return this;
			}

			public AccountProfileBuilder pin(String pin) {
				this.accountProfile.pin = pin;
				return this;
			}

			public AccountProfileBuilder mode(String mode) {
				this.accountProfile.mode = mode;
				return this;
			}

			public AccountProfileBuilder authUrl(String authUrl) {
				this.accountProfile.authUrl = authUrl;
				return this;
			}

			public AccountProfileBuilder profileUrl(String profileUrl) {
				this.accountProfile.profileUrl = profileUrl;
				return this;
			}

			public AccountProfileBuilder accountUrl(String accountUrl) {
				this.accountProfile.accountUrl = accountUrl;
				return this;
			}

			public AccountProfileBuilder serviceKey(String serviceKey) {
				this.accountProfile.serviceKey = serviceKey;
				return this;
			}

			public AccountProfileBuilder accessKey(String accessKey) {
				this.accountProfile.accessKey = accessKey;
				return this;
			}

			public AccountProfileBuilder clientId(String clientId) {
				this.accountProfile.clientId = clientId;
				return this;
			}

			public AccountProfileBuilder clientSecret(String clientSecret) {
				this.accountProfile.clientSecret = clientSecret;
				return this;
			}

			public AccountProfileBuilder realm(String realm) {
				this.accountProfile.realm = realm;
				return this;
			}

			public AccountProfileBuilder databaseKey(String databaseKey) {
				this.accountProfile.databaseKey = databaseKey;
				return this;
			}

			public AccountProfileBuilder catalogUrl(String catalogUrl) {
				this.accountProfile.catalogUrl = catalogUrl;
				return this;
			}

			public AccountProfileBuilder vodBaseUrl(String vodBaseUrl) {
				this.accountProfile.vodBaseUrl = vodBaseUrl;
				return this;
			}

			public AccountProfileBuilder searchUrl(String searchUrl) {
				this.accountProfile.searchUrl = searchUrl;
				return this;
			}

			public AccountProfileBuilder tilesUrl(String tilesUrl) {
				this.accountProfile.tilesUrl = tilesUrl;
				return this;
			}

		}

	}

	/**
	 * Mutable public-field record of stream settings: location and token, protocol choices, DRM
	 * and license data, language choices, and store and catalog endpoints. Nothing here validates
	 * the fields or ties them together, so callers must fill and read the ones they need.
	 */
	class StreamInfo {

		public String url;
		public String token;

		/**
		 * Protocol fields hold values of the stream model's Protocol enum and are null until
		 * assigned, as are preferredProtocol and fallbackProtocol below.
		 */
		public SFRStream.Protocol protocol;
		public SFRStream.Protocol secondaryProtocol;
		public String contentType;
		public String drmType;

		public String videoQuality;
		public String offerType;

		public String audioLanguage;
		public String subtitleLanguage;

		public String serviceId;
		public String sourceType;
		public String pixelQuality;
		public String licenseUrl;
		public String certificate;
		public String userAgent;

		public String contentId;
		public String sessionKey;
		public String expiry;
		public String extraInfo;

		public String commerceUrl, catalogUrl, mainStoreImagesUrl, infinityStoreImagesUrl, neoStoreImagesUrl, catalogKey;
		public String mainStoreId, mainCatalogId, infinityStoreId, infinityCatalogId, neoStoreId, neoCatalogId, extraStoreId, extraCatalogId;
		public String purchaseUrl, rentalUrl, playbackUrl, rightsUrl, pack3VodCategoryId, pack3VodParentId;
		public String cinemaPassLabel, kidsPassLabel, seriesPassLabel;
		public SFRStream.Protocol preferredProtocol, fallbackProtocol;
	}

	enum OfferType {
		SFR_TV,
		SFR_SPORT,
		MY_PARTNER_TV
	}

	/**
	 * Serializable, so every field value must itself be serializable when written. The List fields
	 * need serializable implementations such as ArrayList, or writing fails with
	 * NotSerializableException.
	 */
	class ProgramDetails2 implements Serializable {

		/** Set from the management SDK's configuration params. */
		public List<String> tvSsids, tvBssids, tvMacAddresses;
		public String tvMinVersion, tvMaxVersion, evorUiVersion, ngrUiVersion, meaVodUrl;
		public long cplayTs;

		public String title;
		public String year;
		public String rating;
		public List<String> genres;
		public List<String> actors;
		public List<String> directors;
		public String synopsis;
		/**
		 * Duration in milliseconds, kept as a long; it is 0 until assigned.
		 */
		public long durationMs;
		public String imageUrl;

	}

	/**
	 * Plain public-field holder whose strings all start null.
	 */
	class ChannelMetadata {

		public String pmu, pmun, pmuns, pmk, pmi;
		public String id;
		public String name;
		public String logo;
		public String banner;

		public String description;

	}

	class PairInfo {

		public String code;
		public String deviceName;
		public String ap6Key, ckp;

	}

	class ProgramInfo2 {

		public String id;
		public String channelId;
		public String startTime;
		public String endTime;
		public String title;
		public String loginUrl;
		public String profileTokenUrl;
		public String pairUrl;
		public String deviceId;
		public String versionString, channelsPageUrl, channelsUrl, logosUrl, thumbnailsUrl;

	}

	class TitleInfo {

		public String titleUrl;
		public String titleKey;

	}

	class AssetInfo {

		public String servicePath, defaultId;
		public String userName, password;
		public String id;
		public String title;
		public String imageUrl;

	}

	/**
	 * enabled is a primitive and reads false until a caller assigns it.
	 */
	class ParentalInfo {

		public String level;
		public boolean enabled;
		public String bindAction;

	}

	class ContentInfo {

		public String commerceUrl, storeId, catalogId, serviceKey;
		public String id;
		public String title;
		public String description;
		public String imageUrl;

	}

}
