/*
 * Shows a grid of contents and overlays a download percentage on the tile of the content being
 * downloaded. updateContent stores the latest OTGContent in one ObservableValue shared by every
 * holder. Each holder registers as its observer when bound and is removed when recycled. Both
 * bindContent and update compare the stored content's id with the holder's content id, and show
 * the overlay only for running or complete downloads. Images load with the holder as callback, and
 * onBitmapLoaded fades the bitmap in and hides the loading view.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.imageloader.impl.FadeInDrawable;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.vod.VodTypes.Orientation;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Observable;
import java.util.Observer;

public class OtgContentAdapter extends AbstractContentAdapter<SFRContent, OtgContentAdapter.DownloadViewHolder> {

	private static final Logger logger = LoggerFactory.getLogger(OtgContentAdapter.class);

	// - Interface

	/**
	 * Listener dedicated to click on Grid content
	 */
	public interface ContentClickListener {
		void onContentClick(SFRContent item, int position);
	}

	/**
	 * LANDSCAPE selects the landscape layout and any other value the default grid layout; it must
	 * not be null, since equals is called on it.
	 */
	private final Orientation displayType;

	private ContentClickListener listener;


	/**
	 * Starts out holding null, so no tile shows progress until updateContent is called.
	 */
	private ObservableValue<OTGContent> observable;

	public OtgContentAdapter(Orientation displayType) {
		super();
		this.displayType = displayType;
		this.observable = new ObservableValue<>(null);
	}

	public void updateContent(OTGContent content) {
		observable.setValue(content);
	}

	public void setListener(ContentClickListener listener) {
		this.listener = listener;
	}

	@Override
	public DownloadViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View v;

		if (displayType.equals(Orientation.LANDSCAPE)) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_node_item_landscape, parent, false);
		} else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_node_item, parent, false);
		}
		return new DownloadViewHolder(v);
	}

	@Override
	public void recycleViewHolder(DownloadViewHolder viewHolder) {
		super.recycleViewHolder(viewHolder);
		// Removes the holder from the shared observable so that only bound holders stay
		// registered.
		observable.deleteObserver(viewHolder);
	}


	public class DownloadViewHolder extends AbstractContentAdapter<SFRContent, DownloadViewHolder>.ContentViewHolder implements Observer {

		protected final LinearLayout downloadOverlayLayout;
		protected final SFRTextView downloadProgress;
		/** Shown until the item's image is loaded. */
		protected final View loadingView;
		protected SFRContent content;

		public DownloadViewHolder(View itemView) {
			super(itemView);

			downloadOverlayLayout = (LinearLayout) itemView.findViewById(R.id.item_download_overlay_layout);
			downloadProgress = (SFRTextView) itemView.findViewById(R.id.item_download_progress);
			loadingView = itemView.findViewById(R.id.item_loading);
		}

		@Override
		public void onItemClicked(int position, SFRContent item) {
			if (listener != null) {
				listener.onContentClick(item, position);
			}
		}

		@Override
		public void bindContent(int position, SFRContent content) {
			super.bindContent(position, content);
			this.content = content;

			// Hidden first so a recycled holder never keeps the overlay of the content it showed
			// before; the overlay only comes back when the stored download matches this content.
			hideProgress();
			if ((observable.getValue() != null)
					&& (observable.getValue().getId() != null)
					&& (observable.getValue().getId().equals(content.getId()))
					&& (observable.getValue().getDownloadState() != null)) {
				switch (observable.getValue().getDownloadState()) {
					case STATE_RUNNING:
					case STATE_COMPLETE:
						showProgress(observable.getValue().getProgress());
						break;
					default:
						hideProgress();
						break;
				}
			}
			// Observable.addObserver ignores an observer that is already registered, so rebinding
			// the same holder does not add it twice.
			observable.addObserver(this);
		}

		@Override
		public void loadImage(int viewWidth, int viewHeight) {
			// Any exception while starting the load is swallowed, so the loading view is not
			// hidden on this path.
			try {
				ImageLoader.getInstance(itemView.getContext())
						.loadInfo(info)
						.placeholder(getPlaceholderId(info))
						.resizeFit(viewWidth, viewHeight)
						.intoCallback(this);
			} catch (Exception e) {
				// loading failures are ignored
			}
		}


		@Override
		public void onBitmapLoaded(Bitmap result, LoadSource cacheLevel) {
			FadeInDrawable.applyFadeTo(image, image.getContext(), result, cacheLevel, false);
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void update(Observable observable, Object data) {
			if (observable instanceof ObservableValue) {
				ObservableValue<OTGContent> observableValue = (ObservableValue<OTGContent>) observable;
				OTGContent content = observableValue.getValue();
				// The instanceof test also rejects a null value, so a stored null changes nothing.
				if (content instanceof OTGContent) {
					// Each holder receives every update and acts only when the id matches its own
					// content. A download state other than running or complete hides the overlay,
					// and a null state leaves it unchanged.
					if ((content.getId() != null) && (this.content != null) && (content.getId().equals(this.content.getId()))) {
						if (content.getDownloadState() != null) {
							switch (content.getDownloadState()) {
								case STATE_RUNNING:
								case STATE_COMPLETE:
									showProgress(content.getProgress());
									break;
								default:
									hideProgress();
									break;
							}
						}
					}
				}
			}
		}

		protected void showProgress(int progress) {
			// Values outside 0..100 are ignored and leave the overlay as it was; 42 shows "42%".
			if ((progress >= 0) && (progress <= 100)) {
				downloadOverlayLayout.setVisibility(View.VISIBLE);
				downloadProgress.setText(progress + "%");
			}
		}

		protected void hideProgress() {
			downloadOverlayLayout.setVisibility(View.GONE);
		}
	}
}
