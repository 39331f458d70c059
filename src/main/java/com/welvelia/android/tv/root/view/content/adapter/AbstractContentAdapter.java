/*
 * Binds SFRContent items into selectable cells, one ContentViewHolder per item. Each bind shows
 * the content's title and puts a placeholder drawable, chosen from the image info, into the image
 * view. It then starts the real image load through loadImageInfo. onPostBind routes every bind to
 * bindContent, so a subclass changes how a cell looks by overriding bindContent alone.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.view.View;
import android.view.ViewTreeObserver;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;

public abstract class AbstractContentAdapter<Content extends SFRContent, VH extends AbstractContentAdapter.ContentViewHolder>
		extends SelectableAdapter<Content,VH> {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AbstractContentAdapter.class);

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================


	public class ContentViewHolder extends SelectableViewHolder
			implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener,
			ImageLoader.LoadListener, ImageLoader.ImageCallback {

		// ===========================================================
		// Constructors
		// ===========================================================

		public ContentViewHolder(View itemView) {
			super(itemView);
		}

		public void bindContent(int position, Content content) {
			// The title is made visible again on each bind because a recycled holder may have
			// hidden it once an earlier image arrived, as DownloadViewHolder does.
			title.setVisibility(View.VISIBLE);
			title.setText(content.getTitle());

			SFRImageInfo info = content.getImageInfo();
			// The placeholder goes in before the load starts so a recycled cell never shows the
			// previous item's picture while the new one loads.
			image.setImageResource(getPlaceholderId(info));
			loadImageInfo(info);
		}

		@Override
		public void onPostBind(int position, Content data) {
			bindContent(position, data);
		}
	}
}
