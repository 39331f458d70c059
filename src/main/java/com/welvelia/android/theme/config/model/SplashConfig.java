/*
 * Holds splash screen settings that Gson reads from JSON keys such as splash_version and country.
 * Each list starts empty, so a missing key still gives a usable list. Callers can check isValid
 * before reading the lists.
 */
package com.welvelia.android.theme.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SplashConfig {

	/** Splash screen version */
	@Expose
	@SerializedName("splash_version")
	private Integer version;

	/** Splash screen countries */
	@Expose
	@SerializedName("country")
	private List<String> countries = new ArrayList<>();

	/** Splash screen densities */
	@Expose
	@SerializedName("density")
	private List<String> densities = new ArrayList<>();

	/** Splash screen orientations */
	@Expose
	@SerializedName("orientation")
	private List<String> orientations = new ArrayList<>();

	/** Splash screen images */
	@Expose
	@SerializedName("image")
	private List<String> images = new ArrayList<>();

	public int getVersion() {
		// A missing splash_version maps to 0 instead of failing when the Integer is unboxed.
		return version != null ? version : 0;
	}

	public List<String> getCountries() {
		return countries;
	}

	public List<String> getDensities() {
		return densities;
	}

	public List<String> getOrientations() {
		return orientations;
	}

	public List<String> getImages() {
		return images;
	}

	public boolean isValid() {
		// The lists start empty, so they are null only if deserialization stored null into them,
		// such as from an explicit JSON null; version is null whenever its key is absent.
		return version != null && countries != null && densities != null && orientations != null && images != null;
	}

	@Override
	public String toString() {
		return "";
	}
}
