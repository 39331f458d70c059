/*
 * Builds the JSON body of an authentication request. A Builder owns one AuthRequest, and its
 * setters write the token, API version and device fields into it. build() then copies those fields
 * into the request object as ProfileToken and apiVersion, plus a nested param object keyed by the
 * DeviceInfoKey strings. The two enums hold every JSON key name, so key spelling is kept only
 * there.
 */
package com.welvelia.android.auth.labox;

import org.json.JSONObject;

/**
 * Wrapper of authentication requests.
 */
public class AuthRequest {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AuthRequest.class);

	/**
	 * Plain holder for the device fields; it has no JSON logic of its own and is read only by
	 * Builder.build().
	 */
	private static class DeviceInfo {

		public enum DeviceInfoKey {
			MOBILE_VERSION("MobileVersion"),
			DEVICE_MODEL("DeviceModel"),
			DEVICE_OS("DeviceOs"),
			DEVICE_MAC_ADDRESS("DeviceMacAddress"),
			DEVICE_ID("DeviceId");
			
			private final String value;
			
			DeviceInfoKey(final String value) {
				this.value = value;
			}
			
			String getValue() {
				return this.value;
			}
		}

		private String mobileVersion;
		private String deviceModel;
		private String deviceOs;
		private String deviceMacAddress;
		private String deviceId;

		public DeviceInfo() {
		}
	}

	public enum RequestKey {
		PROFILE_TOKEN("ProfileToken"),
		API_VERSION("apiVersion"),
		PARAM("param");
		
		private final String value;
		
		RequestKey(final String value) {
			this.value = value;
		}
		
		String getValue() {
			return this.value;
		}
	}

	/**
	 * Created eagerly so that the Builder's device setters can assign fields without a null check.
	 */
	private DeviceInfo deviceInfo = new DeviceInfo();
	private String profileToken;
	private String apiVersion;
	/**
	 * Stays empty until build() fills it; getRequest() hands back this same object.
	 */
	private JSONObject request = new JSONObject();

	private AuthRequest() {
	}

	public JSONObject getRequest() {
		return this.request;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		/**
		 * There is one instance per Builder and build() returns it, so setters called after
		 * build() still change the returned object, and a second build() rewrites the same keys.
		 */
		private AuthRequest request;

		protected Builder() {
			this.request = new AuthRequest();
		}

		public AuthRequest build() {

			try {
				// shared parameters that are not the token yet
				JSONObject param = new JSONObject();

				// With org.json, putting a null value removes the key, so a device field that was
				// never set is left out of param rather than written as null.
				param.put(DeviceInfo.DeviceInfoKey.MOBILE_VERSION.getValue(), request.deviceInfo.mobileVersion);
				param.put(DeviceInfo.DeviceInfoKey.DEVICE_MODEL.getValue(), request.deviceInfo.deviceModel);
				param.put(DeviceInfo.DeviceInfoKey.DEVICE_OS.getValue(), request.deviceInfo.deviceOs);
				param.put(DeviceInfo.DeviceInfoKey.DEVICE_MAC_ADDRESS.getValue(), request.deviceInfo.deviceMacAddress);
				param.put(DeviceInfo.DeviceInfoKey.DEVICE_ID.getValue(), request.deviceInfo.deviceId);

				// fill request
				request.request.put(RequestKey.PROFILE_TOKEN.getValue(), request.profileToken);
				request.request.put(RequestKey.API_VERSION.getValue(), request.apiVersion);
				// param is attached last, after all device fields are collected; the same null
				// rule drops ProfileToken or apiVersion when they are unset.
				request.request.put(RequestKey.PARAM.getValue(), param);

			} catch (Exception e) {
			}

			return request;
		}

		public Builder setProfileToken(final String profileToken) {
			this.request.profileToken = profileToken;
			return this;
		}

		public Builder setApiVersion(final String apiVersion) {
			this.request.apiVersion = apiVersion;
			return this;
		}

		public Builder setDeviceModel(final String deviceModel) {
			this.request.deviceInfo.deviceModel = deviceModel;
			return this;
		}

		public Builder setDeviceOs(final String deviceOs) {
			this.request.deviceInfo.deviceOs = deviceOs;
			return this;
		}

		public Builder setDeviceId(final String deviceId) {
			this.request.deviceInfo.deviceId = deviceId;
			return this;
		}
	}
}
