/*
 * Shows downloadable content as a grid of cells, inflating a landscape or portrait cell layout
 * according to the orientation given at construction. Download progress flows through one
 * ObservableValue of OTGContent. onOtgContentChanged publishes the latest download, and each bound
 * DownloadViewHolder shows a percentage overlay when that download's id matches its own content.
 * Holders subscribe in bindContent and unsubscribe when recycled, through both the RecyclerView
 * callback and the SelectableAdapter hook. Clicks are passed to the ItemClickListener the caller
 * sets.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.imageloader.impl.FadeInDrawable;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.R;

public class DownloadGridAdapter extends AbstractContentAdapter {
// ===========================================================
	// Constants
	// ===========================================================

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DownloadGridAdapter.class);

	// ===========================================================
	// Fields
	// ===========================================================
	private final VodTypes.Orientation layoutType;
	/**
	 * Holds only the most recent download update, starting at null; a holder bound later reads
	 * this value at once instead of waiting for the next update.
	 */
	private ObservableValue<OTGContent> otgContentObservable;
	private ItemClickListener itemClickListener;

	// ===========================================================
	// Constructors
	// ===========================================================

	public DownloadGridAdapter(VodTypes.Orientation orientation) {
		layoutType = orientation;
		otgContentObservable = new ObservableValue<OTGContent>(null);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createDownloadViewHolder(parent, viewType);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// Both recycle paths share unbindDownloadViewHolder, so the observer is removed whichever
		// path runs.
		unbindDownloadViewHolder((DownloadViewHolder) holder);
	}

	@Override
	public SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		return createDownloadViewHolder(parent, viewType);
	}

	@Override
	public void recycleViewHolder(SelectableViewHolder holder) {
		unbindDownloadViewHolder((DownloadViewHolder) holder);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void onOtgContentChanged(OTGContent otgContent) {
		// Publishes the download to the observable that every bound holder has subscribed to.
		otgContentObservable.setValue(otgContent);
	}

	public void setItemClickListener(ItemClickListener clickListener) {
		this.itemClickListener = clickListener;
	}

	public interface ItemClickListener {
		void onItemClick(SFRContent content, int position);
	}


	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public DownloadViewHolder createDownloadViewHolder(ViewGroup parent, int viewType) {
		View view;
		if (layoutType.equals(VodTypes.Orientation.LANDSCAPE)) {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.grid_node_item_landscape, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.grid_node_item, parent, false);
		}
		return new DownloadViewHolder(view);
	}

	public void unbindDownloadViewHolder(DownloadViewHolder holder) {
		// Removing the observer keeps a recycled holder from reacting to downloads of the content
		// it showed before.
		super.recycleViewHolder(holder);
		otgContentObservable.deleteObserver(holder.contentObserver);
	}

	public class DownloadViewHolder extends AbstractContentAdapter<SFRContent, DownloadViewHolder>.ContentViewHolder {

		protected final LinearLayout overlayLayout;
		protected final SFRTextView progressText;
		protected SFRContent content;
		ValueObserver<OTGContent> contentObserver = new ValueObserver<OTGContent>() {
			@Override
			public void onValueChanged(OTGContent otgContent) {
				// Updates for other content ids, or with no download state, leave the overlay as
				// it is; running, complete and paused show progress, and every other state hides
				// it.
				if(otgContent != null && otgContent.getId() != null && otgContent.getId().equals(content.getId())
						&& otgContent.getDownloadState() != null) {
					switch (otgContent.getDownloadState()) {
						case STATE_RUNNING:
						case STATE_COMPLETE:
						case STATE_PAUSED:
							showProgress(otgContent.getProgress());
							break;
						default:
							hideProgress();
							break;
					}
				}
			}
		};

		public DownloadViewHolder(View itemView) {
			super(itemView);
			overlayLayout = (LinearLayout) itemView.findViewById(R.id.item_download_overlay_layout);
			progressText = (SFRTextView) itemView.findViewById(R.id.item_download_progress);
		}

		@Override
		public void bindContent(int position, SFRContent content) {
			title.setVisibility(View.VISIBLE);
			title.setText(content.getTitle());

			// Stored before the observer runs below, because the observer compares update ids
			// against this content.
			this.content = content;

			SFRImageInfo info;
			// VOD items show their jacket image instead of the generic image info.
			if(content instanceof SFRVodItem) {
				info = ((SFRVodItem) content).getJacketImageInfo();
			} else {
				info = content.getImageInfo();
			}
			image.setImageResource(getPlaceholderId(info));
			loadImageInfo(info);

			// The overlay is hidden first so a recycled cell drops the old progress. The current
			// value is applied at once to cover a download already under way. Only then does the
			// holder subscribe for later updates.
			hideProgress();
			contentObserver.onValueChanged(otgContentObservable.getValue());
			otgContentObservable.addObserver(contentObserver);
		}

		@Override
		public void onItemClicked(int position, SFRContent data) {
			notifyItemClick(position, data);
		}

		public void notifyItemClick(int position, SFRContent content) {
			if(itemClickListener != null) {
				itemClickListener.onItemClick(content, position);
			}
		}

		@Override
		public void onPostBind(int position, SFRContent data) {
			bindContent(position, data);
		}

		protected void showProgress(int progress) {
			// Values outside 0 to 100 are ignored and the overlay keeps its previous state; 42
			// shows as "42%".
			if(progress >= 0 && progress <= 100) {
				overlayLayout.setVisibility(View.VISIBLE);
				progressText.setText(progress+"%");
			}
		}

		protected void hideProgress() {
			overlayLayout.setVisibility(View.GONE);
		}

		@Override
		public void loadImage(int width, int height) {
			// The result arrives in onBitmapLoaded because this holder is the callback; any
			// exception while starting the request is swallowed, leaving the placeholder showing.
			try {
				ImageLoader.getInstance(itemView.getContext())
						.loadInfo(info)
						.placeholder(getPlaceholderId(info))
						.resizeFit(width, height)
						.intoCallback(this);

			} catch (Exception e) {
			}
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, LoadSource source) {
			// The title is hidden once a bitmap fades in, so it shows only while there is no
			// image; bindContent makes it visible again on the next bind.
			FadeInDrawable.applyFadeTo(image, image.getContext(), bitmap, source,false);
			title.setVisibility(View.GONE);
		}
	}

}
