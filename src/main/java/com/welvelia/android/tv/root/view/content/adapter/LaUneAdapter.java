/*
 * Binds each VOD category to a grid_row_la_une row that shows up to two thumbnails and a title,
 * using the categories list and click listener kept in VodNcCategoryAdapter. onBindViewHolder
 * first calls ImageLoader.into on both thumbnails, as onViewRecycled does. It then loads each
 * image whose info has a non-empty URI. The first thumbnail stays visible whether or not it has an
 * image, while the second is shown only when a second image URI exists.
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
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaUneAdapter extends VodNcCategoryAdapter<LaUneAdapter.LaUneViewHolder> {

	private static final Logger logger = LoggerFactory.getLogger(LaUneAdapter.class);

	public LaUneAdapter(Context context) {
		super(context);
	}

	@Override
	public LaUneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_row_la_une, parent, false);
		return new LaUneViewHolder(v);
	}

	@Override
	public void onBindViewHolder(LaUneViewHolder viewHolder, int position) {
		// Binding does nothing while no category list is set.
		if (categories != null) {
			final VodNCCategory category = this.categories.get(position);

			ImageLoader imageLoader = ImageLoader.getInstance(viewHolder.itemView.getContext());
			imageLoader.into(viewHolder.thumbnail1);
			imageLoader.into(viewHolder.thumbnail2);

			SFRImageInfo imageInfo = category.getImageInfo();
			if ((imageInfo != null) && (!TextUtils.isEmpty(imageInfo.getUri()))) {
				try {
					// A ServiceException only skips this image; the row is still bound.
					ImageLoader.getInstance(this.context).loadInfo(imageInfo).into(viewHolder.thumbnail1);
				} catch (ServiceException e) {
					// ignored
				}
			}
			imageInfo = category.getImageInfo2();
			// When a second image exists, it is loaded and its view shown; otherwise the view is
			// hidden, so a recycled row does not keep an earlier category's second thumbnail
			// visible.
			if ((imageInfo != null) && (!TextUtils.isEmpty(imageInfo.getUri()))) {
				try {
					ImageLoader.getInstance(this.context).loadInfo(imageInfo).into(viewHolder.thumbnail2);
				} catch (ServiceException e) {
					// ignored
				}
				// Shown even if loadInfo threw, because the URI is present.
				viewHolder.thumbnail2.setVisibility(View.VISIBLE);
			} else {
				viewHolder.thumbnail2.setVisibility(View.GONE);
			}
			viewHolder.title.setText(category.getTitle());
		}
	}

	@Override
	public void onViewRecycled(LaUneViewHolder holder) {
		ImageLoader imageLoader = ImageLoader.getInstance(holder.itemView.getContext());
		imageLoader.into(holder.thumbnail1);
		imageLoader.into(holder.thumbnail2);
	}


	public class LaUneViewHolder extends RecyclerView.ViewHolder {
		protected ImageView thumbnail1;
		protected ImageView thumbnail2;
		protected SFRTextView title;

		public LaUneViewHolder(View itemView) {
			super(itemView);

			thumbnail1 = (ImageView) itemView.findViewById(R.id.img_thumbnail1);
			thumbnail2 = (ImageView) itemView.findViewById(R.id.img_thumbnail2);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time and used directly as the index into
					// categories.
					int position = getLayoutPosition();

					if (LaUneAdapter.this.itemClickListener != null) {
						LaUneAdapter.this.itemClickListener.onItemClick(v, position, LaUneAdapter.this.categories.get(position));
					}
				}
			});
			title = (SFRTextView) itemView.findViewById(R.id.item_title);
		}
	}
}
