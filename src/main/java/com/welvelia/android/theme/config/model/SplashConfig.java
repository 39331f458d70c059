package com.welvelia.android.theme.config.model;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen criteria; the lists start empty, while version has no default.
 */
public class SplashConfig {

	/** Splash screen version */
	@a_2
	@c_2(a = "splash_version")
	private Integer version;

	/** Splash screen countries */
	@a_2
	@c_2(a = "country")
	private List<String> countries = new ArrayList<>();

	/** Splash screen densities */
	@a_2
	@c_2(a = "density")
	private List<String> densities = new ArrayList<>();

	/** Splash screen orientations */
	@a_2
	@c_2(a = "orientation")
	private List<String> orientations = new ArrayList<>();

	/** Splash screen images */
	@a_2
	@c_2(a = "image")
	private List<String> images = new ArrayList<>();

	/**
	 * A missing version reads as 0 here, yet isValid still reports the config as invalid.
	 */
	public int getVersion() {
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

	/**
	 * Any field explicitly set to null, including a missing version, makes the config invalid.
	 */
	public boolean isValid() {
		return version != null && countries != null && densities != null && orientations != null && images != null;
	}

	@Override
	public String toString() {
		return "";
	}
}
