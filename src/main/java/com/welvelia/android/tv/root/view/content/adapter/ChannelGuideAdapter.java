/*
 * Supplies single-column rows of channel cells to a 2D list. Each cell shows the channel logo, or
 * the channel name when there is no logo, plus a banner for channels whose availability is
 * IN_OPTION. Rows are resolved through an optional index list that points into the full channel
 * list, so a filtered view can be shown without copying channels. Callers set the channels,
 * indexes, channel service and scroll offset before the list asks for views. getView inflates and
 * sizes a cell once and keeps a ChannelHolder in its tag; bindChannel fills that holder, which
 * also serves as the image loader callback that switches between logo and name.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.imageloader.impl.FadeInDrawable;
import com.welvelia.android.list2d.adapter.BaseAdapter2D;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

public class ChannelGuideAdapter extends BaseAdapter2D {

	/** Logger */
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ChannelGuideAdapter.class);
	/** Context */
	private final Context context;
	/** Channel service */
	private ChannelService2 deviceProfile;
	
	/** Layout inflater */
	private final LayoutInflater inflater;
	/** Displayed channels list */
	private List<SFRChannel> channels = null;
	/** Filtered indexes list */
	private List<Integer> channelIndexes = null;
	
	/** Scroll offset */
	private int scrollOffset = 0;

	/**
	 * Constructor.
	 * 
	 * @param ctx
	 *            task context
	 */
	public ChannelGuideAdapter(final Context ctx) {
		super();
		// Context
		context = ctx;
		// Layout inflater
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public Object getItem(int row, int col) {
		// Delegates to getChannel, so the item is null while no channel list is set.
		return getChannel(row, col);
	}

	public void setDeviceProfile(final ChannelService2 deviceProfile) {
		this.deviceProfile = deviceProfile;
	}
	
	public void setChannels(final List<SFRChannel> channels) {
		this.channels = channels;
	}
	
	public void setChannelIndexes(final List<Integer> filteredIndex) {
		channelIndexes = filteredIndex;
	}
	
	public void setScrollOffset(final int offset) {
		scrollOffset = offset;
	}
	
	@Override
	public boolean hasMoreRows() {
		return false;
	}

	@Override
	public boolean isEnabled(int row, int col) {
		// No cell is ever enabled, whatever the row or column.
		return false;
	}
	
	@Override
	public int getRowCount() {
		// The index list takes precedence: with 3 indexes over 10 channels there are 3 rows. The
		// count comes from the indexes even when the channel list has been cleared.
		return (channelIndexes != null) ? channelIndexes.size() : ((channels != null) ? channels.size() : 0);
	}

	@Override
	public int getColumnCount(int row) {
		return 1;
	}

	@Override
	public int getHeaderRowCount() {
		// The scroll offset is reported to the base adapter as the number of header rows.
		return scrollOffset;
	}

	/**
	 * The column is ignored. With indexes [4, 7], row 1 resolves to channels.get(7); with no
	 * indexes, row 1 is channels.get(1). A row outside either list throws from List.get.
	 */
	public SFRChannel getChannel(int row, int col) {
		final SFRChannel result;
		if (channels == null) {
			result = null;
		} else if (channelIndexes == null){
			result = channels.get(row);
		} else {
			result = channels.get(channelIndexes.get(row));
		}
		return result;
	}

	@Override
	public long getItemId(int row, int col) {
		// The id is the row position, not a channel identity, so after the indexes change the same
		// id can stand for a different channel.
		return row;
	}

	@Override
	public View getView(final int row, final int col, final View convertView, final ViewGroup parent) {
		View view = convertView;
		// Only freshly inflated cells get a holder and a size; recycled views already carry both
		// in their tag and params.
		if (view == null) {
			view = inflater.inflate(R.layout.tv_guide_channel, parent, false);
			
			// Create holder
			final ChannelHolder holder = new ChannelHolder();
			holder.logoView = (ImageView) view.findViewById(R.id.channel_image);
			holder.bannerView = (ImageView) view.findViewById(R.id.channel_banner);
			holder.nameView = (TextView) view.findViewById(R.id.channel_name);
			view.setTag(holder);
			
			// Set default size
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			// Inflating without attaching can leave the view with no layout params, so some are
			// created here so that the width and height below can be set.
			if (layoutParams == null) {
				layoutParams = new ViewGroup.LayoutParams(0, 0);
				view.setLayoutParams(layoutParams);
			}
			layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.tv_guide_channel_width);
			layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.tv_guide_channel_height);
		}

		// Bind data
		final SFRChannel channel = getChannel(row, col);
		// A null channel leaves a recycled view showing whatever it last held.
		if (channel != null) {
			bindChannel(view, channel);
		}

		return view;
	}

	/**
	 * Requires a view created by getView, since the holder is read from its tag.
	 */
	public void bindChannel(final View view, final SFRChannel channel) {
		final ChannelHolder holder = (ChannelHolder) view.getTag();
		if (channel != null) {
			holder.nameView.setText(channel.getTitle());
			final SFRImageInfo channelLogo = channel.getLogo();
			if (channelLogo != null && !TextUtils.isEmpty(channelLogo.getUri())) {
				final String uri = channelLogo.getUri();
				// A holder that already shows this URI is left alone, so rebinding the same
				// channel does not blank the logo. Otherwise the old bitmap is cleared before
				// loading, so a recycled cell does not show the previous channel's logo.
				if (!uri.equals(holder.loadedUrl)) {
					holder.logoView.setImageBitmap(null);
					holder.loadedUrl = uri;
					// Load image
					final ImageLoader loader = ImageLoader.getInstance(context);
					loader.intoCallback(holder);
					// After a ServiceException, loadedUrl is cleared so rebinding the same URI
					// retries, and the name is shown meanwhile.
					try {
						loader.loadInfo(channelLogo).intoCallback(holder);
					} catch (ServiceException e) {
						logger.warn("Channel logo load failed", e);
						holder.loadedUrl = null;
						holder.onLoadFailed(null);
					}
				}
			} else {
				// With no logo URI, the name is shown instead. Clearing loadedUrl ensures that a
				// later bind with a logo URI starts a load.
				holder.loadedUrl = null;
				holder.logoView.setImageBitmap(null);
				holder.logoView.setVisibility(View.INVISIBLE);
				holder.nameView.setVisibility(View.VISIBLE);
			}

			// Banner on channels in option
            ChannelService2.ChannelAvailability availability = deviceProfile.getAvailability(channel);
            switch (availability) {
				case IN_OPTION:
                    holder.bannerView.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.bannerView.setVisibility(View.GONE);
                    break;
            }
		} else {
			// Forgets the loaded URI, so the next real channel bound to this holder reloads its
			// logo.
			holder.loadedUrl = null;
		}
	}
	
	/**
	 * Clear cached channels
	 */
	public void clearChannels() {
		// Only the channel list is dropped. Any index list stays, so getRowCount still reports its
		// size while getChannel returns null.
		channels = null;
	}
	
	/**
	 * Channel holder.
	 *
	 */
	public static class ChannelHolder implements ImageLoader.ImageCallback {
		public TextView nameView;
		public ImageView bannerView;
		public ImageView logoView;
        /** Currently loaded logo URI */
        public String loadedUrl;
        /** State data */
        public Object boundData;

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, final LoadSource cacheLevel) {
            // A null bitmap falls back to showing the name, as a failed load does.
            if (bitmap != null) {
                FadeInDrawable.applyFadeTo(logoView,
                        logoView.getContext(), bitmap, cacheLevel, false);
                logoView.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.INVISIBLE);
            } else {
                logoView.setVisibility(View.INVISIBLE);
                nameView.setVisibility(View.VISIBLE);
            }
		}

        @Override
        public void onLoadFailed(final Drawable errorDrawable) {
            logoView.setVisibility(View.INVISIBLE);
            nameView.setVisibility(View.VISIBLE);
        }

		@Override
		public void onPrepareLoad(final Drawable placeHolderDrawable) {
		}

	    /**
	     * Data bound to this callback.
	     * 
	     * @param data
	     *            bound data
	     */
	    @Override
	    public void setTag(final Object data) {
	    	// Stores the loader's data for this callback; getTag returns it unchanged.
	    	boundData = data;
	    }
	    
		@Override
		public Object getTag() {
			return boundData;
		}
	}
}
