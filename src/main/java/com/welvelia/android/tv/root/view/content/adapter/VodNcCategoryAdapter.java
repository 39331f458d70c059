/*
 * Base adapter for VOD category grids, holding the context, the category list and an optional
 * click listener that subclasses use when binding rows and handling clicks.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvelia.android.tv.model.vodnc.VodNCCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public abstract class VodNcCategoryAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {

	private static final Logger logger = LoggerFactory.getLogger(VodNcCategoryAdapter.class);

	protected Context context;

	protected List<VodNCCategory> categories;

	protected VodNcCategoryAdapter.ItemClickListener itemClickListener;

	public VodNcCategoryAdapter(Context context) {
		this.context = context;
	}

	public interface ItemClickListener {
		void onItemClick(View v, int position, VodNCCategory category);
	}

	public void setItemClickListener(VodNcCategoryAdapter.ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Stores the list reference as given, without notifying the RecyclerView of the change.
	 */
	public void setCategories(List<VodNCCategory> categories) {
		this.categories = categories;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so no rows are bound until categories are set.
		return this.categories != null ? this.categories.size() : 0;
	}
}
