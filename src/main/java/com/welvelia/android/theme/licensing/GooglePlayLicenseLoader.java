package com.welvelia.android.theme.licensing;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;

import com.welvelia.android.theme.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rx.functions.Func0;

/**
 * Fetches the Google Play Services open-source licence text and reports it through exactly one of
 * the two Callback methods.
 */
public class GooglePlayLicenseLoader {

	private static final Logger log = LoggerFactory.getLogger(GooglePlayLicenseLoader.class);

	/** Callback interface */
	public static interface Callback {
		/** Licensing text is available */
		void onLicense(String license);
		/** No licensing text is available */
		void onUnavailable();
	}

	/** Android context */
	protected final Context context;

	/**
	 * Create a GooglePlayLicenseLoader
	 *
	 * @param context Android context
	 */
	public GooglePlayLicenseLoader(Context context) {
		this.context = context;
	}

	/**
	 * Generate the Google Play licencing text
	 *
	 * @return Licensing text
	 */
	protected String getLicenseText() {
		// Request licensing text
		String licenseText = GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(context);
		// The lookup may return null. The header and CRLF are prepended only to real text, so null
		// is passed through unchanged for the receiver to treat as unavailable.
		if (licenseText != null) {
			licenseText = context.getString(R.string.theme_google_play_services_license_header) + "\r\n" + licenseText;
		}
		return licenseText;
	}

	/**
	 * Load Google Play licencing text (asynchronous API)
	 *
	 * @param licensingCallback Licensing callback
	 */
	public void load(final Callback licensingCallback) {
		// Delivers the license text to the callback
		ThemeLoader.EmptySubscriber<String> licenseReceiver = new ThemeLoader.EmptySubscriber<String>() {
			// With a null callback, every outcome is silently dropped.
			@Override
			public void onNext(String license) {
				deliverLicense(license);
			}
			protected void deliverLicense(String license) {
				if (licensingCallback != null) {
					// Both null and empty text count as no licence, never as an empty onLicense.
					if (!TextUtils.isEmpty(license)) {
						licensingCallback.onLicense(license);
					} else {
						licensingCallback.onUnavailable();
					}
				}
			}
			// A failure while fetching also ends in onUnavailable, so the caller always gets an
			// answer.
			@Override
			public void onError(Throwable error) {
				if (licensingCallback != null) {
					licensingCallback.onUnavailable();
				}
			}
		};

		// getLicenseText runs only from inside call(); its result or error reaches
		// licenseReceiver.
		rx.Observable.defer(new Func0<rx.Observable<String>>() {
			@Override
			public rx.Observable<String> call() {
				return fetchLicense();
			}
			private rx.Observable<String> fetchLicense() {
				return rx.Observable.just(getLicenseText());
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(licenseReceiver);

	}

}
