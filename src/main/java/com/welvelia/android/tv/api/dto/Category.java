/*
 * Category node read by Gson, holding its media items and, under the JSON key "categories", child
 * categories of the same type, so a whole tree comes out of one parse. id and order stay -1 when
 * their keys are missing.
 */
package com.welvelia.android.tv.api.dto;

import java.util.List;

public class Category {

	@com.google.gson.annotations.SerializedName("id")
	protected int id = -1;

	@com.google.gson.annotations.SerializedName("title")
	private String title;

	@com.google.gson.annotations.SerializedName("items")
	private List<Media> items;

	@com.google.gson.annotations.SerializedName("categories")
	private List<Category> subCategories;

	@com.google.gson.annotations.SerializedName("order")
	protected int order = -1;

	@Override
	public String toString() {
		return "";
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public List<Media> getItems() {
		return items;
	}

	public List<Category> getSubCategories() {
		return subCategories;
	}

	public List<Image> getImages() {
		return null;
	}

	public int getOrder() {
		return order;
	}

}
