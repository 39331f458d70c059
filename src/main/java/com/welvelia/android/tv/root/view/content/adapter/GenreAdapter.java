/*
 * Fills a grid of VOD category tiles from the categories list held by VodNcCategoryAdapter, with
 * one grid_genre view per category. Each tile gets a background colour that PlaceholderImages
 * picks from the category image URI, or from null when there is no URI. The image is then loaded
 * over that colour and the title is set. A click reports the view, its layout position and the
 * category at that position to the listener set on the base class.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.PlaceholderImages;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenreAdapter extends VodNcCategoryAdapter<GenreAdapter.GenreViewHolder> {

	private static final Logger logger = LoggerFactory.getLogger(GenreAdapter.class);


	public GenreAdapter(Context context) {
		super(context);
	}

	@Override
	public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_genre, parent, false);
		return new GenreViewHolder(v);
	}

	@Override
	public void onBindViewHolder(GenreViewHolder viewHolder, int position) {
		// Binding does nothing while no category list is set.
		if (categories != null) {
			final VodNCCategory category = this.categories.get(position);

			SFRImageInfo imageInfo = category.getImageInfo();
			// An image info with a missing or empty URI is not loaded; the tile keeps only the
			// colour chosen for a null URI.
			if ((imageInfo != null) && (!TextUtils.isEmpty(imageInfo.getUri()))) {
				viewHolder.itemView.setBackgroundColor(this.context.getResources().getColor(PlaceholderImages.placeholderColor(this.context, imageInfo.getUri())));

				ImageLoader imageLoader = ImageLoader.getInstance(viewHolder.itemView.getContext());
				imageLoader.into(viewHolder.image);
				try {
					imageLoader.loadInfo(imageInfo).into(viewHolder.image);
				} catch (ServiceException e) {
					// ignored: the item keeps its background colour
				}
			} else {
				viewHolder.itemView.setBackgroundColor(this.context.getResources().getColor(PlaceholderImages.placeholderColor(this.context, null)));
			}
			viewHolder.title.setText(category.getTitle());
		}
	}

	@Override
	public void onViewRecycled(GenreViewHolder holder) {
		// Calls into on the image with no load source, as onBindViewHolder also does before each
		// load.
		ImageLoader.getInstance(holder.image.getContext()).into(holder.image);
	}


	public class GenreViewHolder extends RecyclerView.ViewHolder {
		protected final ImageView image;
		protected final SFRTextView title;

		public GenreViewHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.item_thumbnail);
			title = (SFRTextView) itemView.findViewById(R.id.item_title);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time and used directly as the index into
					// categories.
					int position = getLayoutPosition();

					if (GenreAdapter.this.itemClickListener != null) {
						GenreAdapter.this.itemClickListener.onItemClick(v, position, GenreAdapter.this.categories.get(position));
					}
				}
			});
		}
	}
}
