/*
 * Shows sections of TV contents in one RecyclerView list, with each section header followed by its
 * contents. The constructor flattens a SectionList, built through the nested builders, into
 * ListItem wrappers. getItemViewType tells headers from contents by the wrapped value's class, and
 * onCreateViewHolder and onBindViewHolder pick the layout and holder from that. Labels come from
 * the ContentCallback and images from ImageLoader, with a genre colour as fallback. A click on a
 * content row records the selection, marks the old and new rows as changed and passes the content
 * to the callback.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GenreColors;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContentListAdapter extends RecyclerView.Adapter<ContentListAdapter.BaseViewHolder> {

	private static final Logger logger = LoggerFactory.getLogger(ContentListAdapter.class);

	// - Interface

	/**
	 * Callback filling the labels of a content item and notified of the selected content.
	 * The type parameter shadows the model class of the same name.
	 */
	public interface ContentCallback<SFRContent> {
		void loadLabel(SFRContent content, TextView target);

		void loadImage(SFRContent content, TextView target);

		void onContentSelected(SFRContent content);
	}

	/**
	 * Named group of contents; the builder fills it and the adapter's constructor reads name and
	 * contents directly.
	 */
	public static class Section {
		String name;
		final List<SFRContent> contents = new ArrayList<>();

		public static SectionBuilder builder() {
			return new SectionBuilder();
		}

		public static class SectionBuilder {
			/**
			 * The builder changes this one instance, so build returns the same object each time,
			 * and later setName or addContent calls still change a section already built.
			 */
			private final Section section = new Section();

			protected SectionBuilder() {
			}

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

	public static class SectionList {
		private final List<Section> sections = new ArrayList<>();

		public List<Section> getSections() {
			return sections;
		}

		public static SectionListBuilder builder() {
			return new SectionListBuilder();
		}

		public static class SectionListBuilder {
			/**
			 * As with SectionBuilder, build hands out this single instance and addSection keeps
			 * appending to it after build.
			 */
			private final SectionList sectionList = new SectionList();

			protected SectionListBuilder() {
			}

			public SectionList build() {
				return sectionList;
			}

			public SectionListBuilder addSection(Section section) {
				sectionList.sections.add(section);
				return this;
			}
		}
	}

	/**
	 * Wraps either a Section or an SFRContent so both can share the items list; getItemViewType,
	 * the bind code and the click code cast the value back by its runtime class.
	 */
	public static class ListItem<T> {
		private final T value;

		public ListItem(T value) {
			this.value = value;
		}

		T getValue() {
			return value;
		}
	}

	private enum ItemType {SECTION, SFR_CONTENT}

	private SFRContent selectedContent;
	/**
	 * -1 means no row has been clicked yet; onClick replaces it with the clicked adapter position.
	 */
	private int selectedPosition = -1;
	private final ContentCallback<SFRContent> listener;
	/**
	 * Flat row list: for section A with contents a1, a2 and section B with b1, it holds [A, a1,
	 * a2, B, b1].
	 */
	private final List<ListItem> items = new ArrayList<>();

	private final HashMap<SFRContent, ListItem> positionByContent = new HashMap<>();

	private final Context context;

	private final GenreColors imageHelper;

	public ContentListAdapter(Context context, SectionList sectionList, ContentCallback<SFRContent> callback) {
		this.context = context;
		listener = callback;
		imageHelper = new GenreColors(context);

		for (Section section : sectionList.getSections()) {
			this.items.add(new ListItem<>(section));

			for (SFRContent content : section.contents) {
				ListItem<SFRContent> sfrContentListItem = new ListItem<>(content);
				this.items.add(sfrContentListItem);
				// A content added twice keeps only its last ListItem here, since put replaces the
				// earlier entry.
				positionByContent.put(content, sfrContentListItem);
			}
		}
	}

	/**
	 * Only valid for content rows; a section position makes the cast throw ClassCastException.
	 */
	public SFRContent getContent(int position) {
		return (SFRContent) this.items.get(position).getValue();
	}

	@Override
	public int getItemViewType(int position) {
		ListItem item = items.get(position);
		int result;

		// Returns the enum ordinal, which onCreateViewHolder turns back with ItemType.values(); in
		// the list [A, a1, a2, B, b1], positions 0 and 3 give SECTION (0) and the rest give
		// SFR_CONTENT (1).
		if (item.getValue() instanceof Section) {
			result = ItemType.SECTION.ordinal();
		} else if (item.getValue() instanceof SFRContent) {
			result = ItemType.SFR_CONTENT.ordinal();
		} else {
			throw new Error("getItemViewType(position:" + position + ") failed -> unknown item instance");
		}

		return result;
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		BaseViewHolder viewHolder;
		switch (ItemType.values()[viewType]) {
			case SFR_CONTENT:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_bucket_with_section_item, parent, false);
				viewHolder = new ContentViewHolder(v);
				break;
			case SECTION:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_pvr_section_item, parent, false);
				viewHolder = new SectionViewHolder(v);
				break;
			default:
				throw new Error("onCreateViewHolder(parent:" + parent + " viewType:" + ItemType.values()[viewType] + ") failed -> unknown item instance");
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
		if (viewHolder instanceof ContentViewHolder) {
			ContentViewHolder holder = (ContentViewHolder) viewHolder;
			if (null != holder) {
				SFRContent content = (SFRContent) this.items.get(position).getValue();

				// The callback fills the title view through loadLabel and the subtitle view
				// through loadImage.
				listener.loadLabel(content, ((ContentViewHolder) viewHolder).title);
				listener.loadImage(content, ((ContentViewHolder) viewHolder).subtitle);

				// The genre label over the image is hidden by default and shown only when starting
				// the image load throws; in that case the genre colour resource and the genre name
				// stand in for the picture.
				holder.imageLabel.setVisibility(View.GONE);
				try {
					ImageLoader.getInstance(context).loadInfo(content.getImageInfo())
							.placeholder(imageHelper.getColor(content.getGenre())).into(holder.image);
				} catch (Exception e) {
					holder.image.setImageResource(imageHelper.getColor(content.getGenre()));
					holder.imageLabel.setText(content.getGenre());
					holder.imageLabel.setVisibility(View.VISIBLE);
				}
				// Only EPG programs and replay items get a schedule and a logo set here; for other
				// content types those views are not touched.
				if (content instanceof SFREpgProgram) {
					SFREpgProgram epgProgram = (SFREpgProgram) content;

					// The schedule is the start and end times formatted by DateUtils and placed
					// into the tv_detailed_content_time string.
					holder.schedule.setText(context.getString(R.string.tv_detailed_content_time,
							DateUtils.formatTime(epgProgram.getStartDateMs()), DateUtils.formatTime(epgProgram.getEndDateMs())
					));

					ImageLoader imageLoader = ImageLoader.getInstance(context);
					imageLoader.into(holder.logo);
					// A ServiceException from loadInfo hides the logo instead of failing the bind.
					try {
						imageLoader.loadInfo(content.getThumbnailInfo()).into(holder.logo);
						holder.logo.setVisibility(View.VISIBLE);
					} catch (ServiceException e) {
						holder.logo.setVisibility(View.GONE);
					}

				} else if (content instanceof SFRReplayItem) {
					// Replay items show a single broadcast time instead of a start and end range.
					holder.schedule.setText(DateUtils.formatTime(((SFRReplayItem) content).getBroadcastDateInMs()));
					ImageLoader imageLoader = ImageLoader.getInstance(context);
					imageLoader.into(holder.logo);
					try {
						imageLoader.loadInfo(content.getThumbnailInfo()).into(holder.logo);
						holder.logo.setVisibility(View.VISIBLE);
					} catch (ServiceException e) {
						holder.logo.setVisibility(View.GONE);
					}
				}
			}
		} else if (viewHolder instanceof SectionViewHolder) {
			SectionViewHolder holder = (SectionViewHolder) viewHolder;
			if (null != holder) {
				// Section rows only show the section name.
				Section section = (Section) this.items.get(position).getValue();
				holder.sectionTitle.setText(section.name);

			}
		} else {
			throw new Error("onBindViewHolder(viewHolder:" + viewHolder + " position:" + position + ") failed -> unknown instance type");
		}
	}

	@Override
	public void onViewRecycled(BaseViewHolder holder) {
		if (holder instanceof ContentViewHolder) {
			// Only the main image is passed to into here; the logo view gets no such call when the
			// row is recycled.
			ImageLoader.getInstance(context).into(((ContentViewHolder) holder).image);
		}
	}

	public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
		public BaseViewHolder(View itemView) {
			super(itemView);
		}
	}

	public class SectionViewHolder extends BaseViewHolder {
		protected final SFRTextView sectionTitle;


		public SectionViewHolder(View itemView) {
			super(itemView);

			sectionTitle = (SFRTextView) itemView.findViewById(R.id.tv_pvr_section_item_title);

		}

	}

	/**
	 * Content row holder; it registers itself as the row's click listener, so selection is handled
	 * inside the adapter.
	 */
	public class ContentViewHolder extends BaseViewHolder implements View.OnClickListener {
		protected final ImageView image;
		protected final SFRTextView imageLabel;
		protected final SFRTextView title;
		protected final SFRTextView subtitle;
		protected final SFRTextView schedule;
		protected final ImageView logo;


		public ContentViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);

			image = (ImageView) itemView.findViewById(R.id.tv_epg_image);
			imageLabel = (SFRTextView) itemView.findViewById(R.id.tv_epg_image_label);
			title = (SFRTextView) itemView.findViewById(R.id.tv_epg_title);
			subtitle = (SFRTextView) itemView.findViewById(R.id.tv_epg_subtitle);
			schedule = (SFRTextView) itemView.findViewById(R.id.tv_epg_schedule);
			logo = (ImageView) itemView.findViewById(R.id.logo);

		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row is no longer
			// bound, so such clicks are dropped.
			final int position = getAdapterPosition();

			if (position != -1) {
				// Only content holders have this listener, so the value at this position is an
				// SFRContent.
				SFRContent content = (SFRContent) items.get(position).getValue();
				if (content != null) {
					selectedContent = content;
					// Marks the previously selected row as changed first, then stores and marks
					// the new one, so both rows get redrawn before the callback hears of the
					// selection.
					notifyItemChanged(selectedPosition);
					selectedPosition = getAdapterPosition();
					notifyItemChanged(selectedPosition);

					listener.onContentSelected(selectedContent);
				}
			}
		}

		@Override
		public String toString() {
			return "SFRContentViewHolder->toString:" + getContent(getAdapterPosition());
		}

	}

	@Override
	public int getItemCount() {
		// Counts section headers and contents together.
		return items.size();
	}

}
