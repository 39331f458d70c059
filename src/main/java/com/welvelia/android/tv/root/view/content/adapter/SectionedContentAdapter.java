/*
 * Flattens content into one RecyclerView list in which section headers and content items sit side
 * by side, each wrapped in an ItemWrapper in itemWrappers. setContents appends bare items, and
 * setSections appends each section's header followed by its contents. Both setters also record
 * every content in contents and wrapperByContent. The wrapper's item type decides the view type,
 * the accepts answer and which holder is built and bound. Content cells load a jacket image sized
 * to the thumbnail, waiting for a pre-draw pass when the thumbnail has no size yet, and report
 * clicks with the clicked content.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.PlaceholderImages;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.root.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SectionedContentAdapter extends RecyclerView.Adapter implements PositionFilter {
// ===========================================================
	// Constants
	// ===========================================================

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SectionedContentAdapter.class);

	// ===========================================================
	// Fields
	// ===========================================================

	private ContentClickListener sectionClickListener;

	/**
	 * Held softly so the adapter does not keep the activity alive; detachViewHolder reads it and
	 * falls back to the item view when it is unset or cleared.
	 */
	private SoftReference<Activity> activityRef;

	/**
	 * Stays null until the first content is appended, so getContents returns null after
	 * setSections with only empty sections.
	 */
	private List<SFRContent> contents = null;
	private final List<ItemWrapper> itemWrappers;
	/**
	 * A content added twice maps to its later wrapper.
	 */
	private final HashMap<SFRContent, ItemWrapper> wrapperByContent;

	// ===========================================================
	// Constructors
	// ===========================================================
	public SectionedContentAdapter(ContentClickListener clickListener) {
		itemWrappers = new ArrayList<>();
		wrapperByContent = new HashMap<>();
		sectionClickListener = clickListener;
	}

	// ===========================================================
	// Setters & Getters
	// ===========================================================

	public void setActivity(Activity activity) {
		activityRef = new SoftReference<>(activity);
	}

	public void setContents(List<SFRContent> flatContents){
		// Appends to what is already there; neither setter clears earlier items or notifies the
		// RecyclerView.
		for (SFRContent content : flatContents) {
			ItemWrapper<SFRContent> wrapper = new ItemWrapper<>(content);
			itemWrappers.add(wrapper);
			wrapperByContent.put(content, wrapper);

			if (contents == null) {
				contents = new ArrayList<>();
			}
			contents.add(content);
		}
	}

	/**
	 * A section contains a list of SFRContent
	 */
	public void setSections(SectionList sectionList) {
		// Example: sections A{x, y} and B{z} give wrappers [A, x, y, B, z] and contents [x, y, z].
		for (Section section : sectionList.getSections()) {
			itemWrappers.add(new ItemWrapper<>(section));

			for (SFRContent content : section.contents) {
				ItemWrapper<SFRContent> wrapper = new ItemWrapper<>(content);
				itemWrappers.add(wrapper);
				wrapperByContent.put(content, wrapper);

				if (contents == null) {
					contents = new ArrayList<>();
				}
				contents.add(content);
			}
		}
	}

	@Override
	public boolean accepts(int position) {
		if (itemWrappers == null) throw new Error("isSection() mItemWrappers is null");

		boolean result;

		ItemWrapper wrapper = itemWrappers.get(position);
		// True for section headers, false for content; a null content wrapped by setContents
		// matches neither type and throws.
		if (wrapper.getItem() instanceof Section) result = true;
		else if (wrapper.getItem() instanceof SFRContent) result = false;
		else throw new Error("isSection(position:"+position+") failed -> unknown item instance");

		return result;
	}

	public List<SFRContent> getContents() {
		return contents;
	}

	/**
	 * The ordinals are the view-type ints that getItemViewType returns and
	 * createSectionedViewHolder maps back, SECTION 0 and SFR_CONTENT 1.
	 */
	private enum ViewType {
		SECTION,
		SFR_CONTENT
	}

	public interface ContentClickListener {
		void onContentClick(SFRContent item);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createSectionedViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((BaseViewHolder) holder, position);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		if (holder instanceof ContentItemViewHolder) {
			ContentItemViewHolder contentHolder = (ContentItemViewHolder) holder;
			// detachViewHolder removed the waiting pre-draw listener, so it is registered again on
			// the thumbnail's current observer; removing it first avoids a double registration.
			if (contentHolder.preDrawPending) {
				ViewTreeObserver obs = contentHolder.thumbnail.getViewTreeObserver();
				obs.removeOnPreDrawListener(contentHolder);
				obs.addOnPreDrawListener(contentHolder);
			}
		}
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		detachViewHolder((BaseViewHolder) holder);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		unbindViewHolder((BaseViewHolder) holder);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public BaseViewHolder createSectionedViewHolder(ViewGroup parent, int viewType) {
		BaseViewHolder viewHolder;
		ViewType v = ViewType.values()[viewType];
		switch (v) {
			case SECTION:
				viewHolder = new SectionViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.tv_pvr_section_item, parent, false));
				break;

			case SFR_CONTENT:
					viewHolder = new ContentItemViewHolder(LayoutInflater.from(parent.getContext())
							.inflate(R.layout.tv_vod_item, parent, false));
					break;

			default:
				throw new Error("onCreateViewHolder(parent:" + parent + " viewType:" + ViewType.values()[viewType] + ") failed -> unknown item instance");
		}
		return viewHolder;
	}

	public void bindViewHolder(BaseViewHolder viewHolder, int position) {
		Context context = viewHolder.itemView.getContext();
		if (viewHolder instanceof ContentItemViewHolder) {
			ContentItemViewHolder holder = (ContentItemViewHolder) viewHolder;
			SFRContent content = (SFRContent) itemWrappers.get(position).getItem();
			// Content items must be SFRVodItem, since the jacket image is read through this cast.
			SFRImageInfo imageInfo = ((SFRVodItem) content).getJacketImageInfo();
			ImageLoader.getInstance(holder.itemView.getContext()).into(holder.thumbnail);
			// The background gets a placeholder colour derived from the image URI, or from null
			// when there is no usable image, and the image is requested only in the first case.
			if (imageInfo != null && !TextUtils.isEmpty(imageInfo.getUri())) {
				holder.itemView.setBackgroundColor(context.getResources().getColor(PlaceholderImages.placeholderColor(context, imageInfo.getUri())));
				holder.bindImage(imageInfo);
			} else {
				holder.itemView.setBackgroundColor(context.getResources().getColor(PlaceholderImages.placeholderColor(context, null)));
			}
			holder.title.setText(content.getTitle());
		} else if (viewHolder instanceof SectionViewHolder) {
			SectionViewHolder holder = (SectionViewHolder) viewHolder;
			// For section rows, the header's name becomes the title.
			if (holder != null) {
				Section section = (Section) itemWrappers.get(position).getItem();
				holder.sectionTitle.setText(section.name);
			}
		} else throw new Error("onBindViewHolder(viewHolder:" + viewHolder + " position:" + position + ") failed -> unknown instance type");
	}

	public void unbindViewHolder(BaseViewHolder viewHolder) {
		if (viewHolder instanceof ContentItemViewHolder) {
			ContentItemViewHolder contentHolder = (ContentItemViewHolder) viewHolder;
			ImageLoader.getInstance(contentHolder.itemView.getContext()).into(contentHolder.thumbnail);
		}
	}

	/**
	 * Drops the content holder's waiting pre-draw listener; preDrawPending stays set, so
	 * onViewAttachedToWindow adds the listener back.
	 */
	public void detachViewHolder(BaseViewHolder viewHolder) {
		if (viewHolder instanceof ContentItemViewHolder) {
			ContentItemViewHolder contentHolder = (ContentItemViewHolder) viewHolder;

			Activity activity = null;

			if (activityRef != null) {
				activity = activityRef.get();
			}

			if (activity != null) {
				// While a view is attached, its window's views share one ViewTreeObserver, so
				// removing through the decor view reaches the listener the thumbnail registered.
				ViewTreeObserver obs = activity.getWindow().getDecorView().getViewTreeObserver();
				obs.removeOnPreDrawListener(contentHolder);
			} else {
				ViewTreeObserver obs = contentHolder.itemView.getViewTreeObserver();
				obs.removeOnPreDrawListener(contentHolder);
			}
		}
	}


	// ==========================================================
	// Inherited methods
	// ==========================================================

	@Override
	public int getItemCount() {
		// itemWrappers is final and set in the constructor, so the count is simply the number of
		// wrappers.
		return itemWrappers != null ? itemWrappers.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType;
		if (itemWrappers == null) throw new Error("getItemViewType() mItemWrappers is null");

		ItemWrapper wrapper = itemWrappers.get(position);
		// Section rows map to ordinal 0 and content rows to 1, matching the ViewType constants.
		if (wrapper.getItem() instanceof Section) viewType = ViewType.SECTION.ordinal();
		else if (wrapper.getItem() instanceof SFRContent) viewType = ViewType.SFR_CONTENT.ordinal();
		else throw new Error("getItemViewType(position:"+position+") failed -> unknown item instance");

		return viewType;
	}

	// ==========================================================
	// Inner and Anonymous Classes
	// ==========================================================

	public static class SectionList {
		private final List<Section> sections;

		public SectionList() {
			sections = new ArrayList<>();
		}

		public List<Section> getSections() {
			return sections;
		}

		public static SectionListBuilder builder() {
			return new SectionListBuilder();
		}

		public static class SectionListBuilder {
			/**
			 * The builder fills one SectionList, and build returns that same instance, so a
			 * section added after build still changes it.
			 */
			private final SectionList sectionList = new SectionList();

			protected SectionListBuilder() {}

			public SectionList build() {
				return sectionList;
			}

			public SectionListBuilder addSection(Section section) {
				sectionList.sections.add(section);
				return this;
			}
		}
	}

	public static class Section {
		String name;
		/**
		 * Filled only through SectionBuilder.addContent; setSections emits these right after the
		 * section's header.
		 */
		final List<SFRContent> contents;

		public Section() {
			contents = new ArrayList<>();
		}

		public static SectionBuilder builder() {
			return new SectionBuilder();
		}

		public static class SectionBuilder {
			/**
			 * build returns this same Section, so later builder calls keep changing a section
			 * already handed out.
			 */
			private final Section section = new Section();

			protected SectionBuilder() {}

			public Section build() {
				return section;
			}

			public SectionBuilder setName(String name) {
				section.name = name;
				return this;
			}

			public SectionBuilder addContent(SFRContent content) {
				section.contents.add(content);
				return this;
			}
		}
	}

	public static class ItemWrapper<T> {
		private final T item;
		public ItemWrapper(final T item) {
			this.item = item;
		}

		T getItem() {
			return item;
		}
	}

	public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
		public BaseViewHolder(View itemView) {
			super(itemView);
		}
	}

	public class ContentItemViewHolder extends BaseViewHolder
			implements View.OnClickListener,
			ViewTreeObserver.OnPreDrawListener {

		protected final ImageView thumbnail;
		/**
		 * True while a pre-draw listener waits for the thumbnail to get a size; it keeps bindImage
		 * from adding a second listener.
		 */
		private boolean preDrawPending;
		protected final TextView title;
		SFRImageInfo imageInfo;

		public ContentItemViewHolder(View itemView) {
			super(itemView);
			thumbnail = (ImageView) itemView.findViewById(R.id.item_thumbnail);
			title = (TextView) itemView.findViewById(R.id.item_title);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (sectionClickListener != null) {
				// Positions are NO_POSITION during some layout changes, and such clicks are
				// ignored; only content rows install this listener, so the wrapper holds an
				// SFRContent.
				int position = getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					ItemWrapper itemWrapper = itemWrappers.get(position);
					SFRContent content = (SFRContent) itemWrapper.getItem();
					if (content != null) {
						sectionClickListener.onContentClick(content);
					}
				}
			}
		}

		public void bindImage(SFRImageInfo imageinfo) {
			imageInfo = imageinfo;
			// bindViewHolder calls this only with non-null info, so the default colour path serves
			// other callers.
			if(imageInfo == null) {
				itemView.setBackgroundColor(itemView.getResources().getColor(PlaceholderImages.defaultPlaceholderColor(itemView.getContext())));
			} else {
				int width = thumbnail.getWidth();
				int height = thumbnail.getHeight();
				// A laid-out thumbnail loads at once at its real size; otherwise the load waits
				// for the first pre-draw pass that sees a size.
				if(height > 0 && width >0) {
					loadThumbnail(width, height);
				} else if(!preDrawPending) {
					// Initial setup, set pre-draw listener
					thumbnail.getViewTreeObserver().addOnPreDrawListener(this);
					preDrawPending = true;
				}
			}
		}

		public void loadThumbnail(int width, int height) {
			ImageLoader imageLoader = ImageLoader.getInstance(itemView.getContext());
			// The same bare into(thumbnail) call unbindViewHolder makes runs before each new
			// request.
			imageLoader.into(thumbnail);
			if(imageInfo != null) {
				try {
					imageLoader.loadInfo(imageInfo)
							.resizeFit(width, height)
							.centerCrop()
							.into(thumbnail);
				} catch (Exception e) {
					// If the request cannot be started, the cell keeps a placeholder colour
					// derived from the image URI instead.
					itemView.setBackgroundColor(itemView.getResources().getColor(PlaceholderImages.placeholderColor(itemView.getContext(), imageInfo.getUri())));
				}
			}
		}

		@Override
		public boolean onPreDraw() {
			int width = thumbnail.getWidth();
			int height = thumbnail.getHeight();
			// The listener stays registered until the thumbnail has a positive width and height,
			// and true is always returned so drawing is never cancelled.
			if(width > 0 && height > 0) {
				itemView.getViewTreeObserver().removeOnPreDrawListener(this);
				preDrawPending = false;
				loadThumbnail(width, height);
			}
			return true;
		}

	}

	public class SectionViewHolder extends BaseViewHolder {
		protected final SFRTextView sectionTitle;

		public SectionViewHolder(View itemView) {
			super(itemView);
			// Header rows show only the section name, set in bindViewHolder.
			sectionTitle = (SFRTextView) itemView.findViewById(R.id.tv_pvr_section_item_title);
		}
	}
}
