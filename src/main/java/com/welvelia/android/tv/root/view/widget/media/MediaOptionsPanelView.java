/*
 * Shows a panel listing video qualities, audio tracks or subtitle tracks, each row with a radio
 * button, over the media player. show(type) fills the shared list with a fresh OptionAdapter built
 * from the current media adapter. When a row is chosen, OptionAdapter.selectItem passes the value
 * to the matching listener, which applies it through the media adapter (and, for tracks, the
 * passport service) and then hides the panel. A finger-down on the panel itself also hides it.
 */
package com.welvelia.android.tv.root.view.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRCommonType.VIDEO_PIXEL_QUALITY;
import com.welvelia.android.tv.model.ad.AdMetadata;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;
import com.welvelia.android.tv.service.ConfigProvider;

import java.util.ArrayList;
import java.util.List;

public class MediaOptionsPanelView extends FrameLayout {

	public static enum PanelType {
		QUALITY, AUDIO_TRACKS, SUBTITLE_TRACKS
	}

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(MediaOptionsPanelView.class);

	/**
	 * The one list reused by all three panel types; each show call replaces its adapter and
	 * item-click listener.
	 */
	private ListView optionList;
	
	private MediaPlayerControllerView.MediaAdapter mediaAdapter;
	
	private ViewGroup panelContainer;
	
	/**
	 * Only ACTION_DOWN is consumed, hiding the panel; every other action returns false so it is
	 * not handled here.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				hide();
				handled = true;
			}
			return handled;
		}
	};

    /**
     * Ctor.
     *
	 * @param context application context
	 */
	public MediaOptionsPanelView(final Context context) {
		this(context, null);
	}
	
	/**
	 * Ctor.
	 * 
	 * @param context application context
	 * @param attrs XML attributes
	 */
	public MediaOptionsPanelView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Ctor.
	 * 
	 * @param context application context
	 * @param attrs XML attributes
	 * @param defStyle custom style
	 */
	public MediaOptionsPanelView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// inflate with a non-null root attaches the layout to that root and returns the root, so
		// panelContainer is this view itself and the touch listener covers the whole panel.
		panelContainer = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.tv_mediaplayer_options_panel, this);
		this.panelContainer.setOnTouchListener(this.touchListener);
		this.optionList = (ListView) findViewById(
				R.id.overlay_options_option_list);
		// The list stays hidden until show has set an adapter for the requested type.
		this.optionList.setVisibility(View.GONE);
	}

	/**
	 * Called by OptionAdapter.selectItem with the newly selected value, or with null when a
	 * multiple-mode list clears its selection.
	 */
	private interface OptionListener<OptionObject> {
		void onOptionSelected(OptionObject object);
	}

	OptionListener<SFRCommonType.VIDEO_PIXEL_QUALITY> qualityListener = new OptionListener<SFRCommonType.VIDEO_PIXEL_QUALITY>() {
		@Override
		public void onOptionSelected(VIDEO_PIXEL_QUALITY object) {
			getMediaAdapter().setQuality(object);
			hide();
		}
	};

	/**
	 * The chosen track's technical name is added to the track list's URLs and stored as the stream
	 * key for the current stream before the panel closes.
	 */
	OptionListener<AudioTrackFactory.AudioTrack2> audioListener = new OptionListener<AudioTrackFactory.AudioTrack2>() {
		@Override
		public void onOptionSelected(AudioTrackFactory.AudioTrack2 object) {
			getMediaAdapter().getTrackList().addUrl(object.getTechnicalName());
			ConfigProvider cp = (ConfigProvider) getContext().getApplicationContext();
			cp.getServiceProvider().getPassportService().setStreamKey(mediaAdapter.getStream(), object.getTechnicalName());
			hide();
		}
	};

	/**
	 * Because the subtitle list is built in multiple mode, tapping the selected subtitle again
	 * arrives here as null; that clears the mime type and passes null to removeStreamKey.
	 */
	OptionListener<AudioTrackFactory.AudioTrack2> subtitleListener = new OptionListener<AudioTrackFactory.AudioTrack2>() {
		@Override
		public void onOptionSelected(AudioTrackFactory.AudioTrack2 object) {
			if (object != null) {
				getMediaAdapter().getTrackList().setMimeType(object.getTechnicalName());
			} else {
				getMediaAdapter().getTrackList().setMimeType(null);
			}
			ConfigProvider cp = (ConfigProvider) getContext().getApplicationContext();
			cp.getServiceProvider().getPassportService().removeStreamKey(mediaAdapter.getStream(),
					object != null ? object.getTechnicalName() : null);
			hide();
		}
	};

	/**
	 * Binds the adapter to the media. 
	 */
	public void setMediaAdapter(MediaPlayerControllerView.MediaAdapter mediaAdapter) {
		this.mediaAdapter = mediaAdapter;
	}
	
	/**
	 * @return the current media adapter.
	 */
	public MediaPlayerControllerView.MediaAdapter getMediaAdapter() {
		// Falls back to the EMPTY adapter so callers can use the result without a null check.
		return this.mediaAdapter != null ? this.mediaAdapter : MediaPlayerControllerView.MediaAdapter.EMPTY;
	}
	
	/**
	 * Show a specific panel type.
	 */
	public void show(PanelType type) {
		// The panel is made visible first and the list only after its adapter has been set for the
		// chosen type.
		this.setVisibility(View.VISIBLE);
		switch (type) {
			case QUALITY:
				showQualityOptions();
				break;
			case AUDIO_TRACKS:
				showAudioOptions();
				break;
			case SUBTITLE_TRACKS:
				showSubtitleOptions();
				break;
		}
		this.optionList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides this panel.
	 */
	public void hide() {
		this.optionList.setVisibility(View.GONE);
		this.setVisibility(View.GONE);
	}
	
	public void onShown() {
	}

    /**
     * Adapter displaying option lists with radio buttons.
     */
    private class OptionAdapter<OptionObject> extends ArrayAdapter<OptionObject> {
        /**
         * Compared with equals against each item, both to pick the checked radio and to detect a
         * repeated tap.
         */
        private OptionObject selected;
        private OptionListener listener;
        private final boolean multiple;
        public OptionAdapter(Context context, int textViewResourceId, List<OptionObject> objects, OptionObject selected, boolean multiple, OptionListener<OptionObject> listener) {
            super(context, textViewResourceId, objects);
            this.selected = selected;
            this.listener = listener;
            this.multiple = multiple;
        }

        /**
         * Tapping an item that equals the current selection does nothing unless the list is
         * multiple, where it clears the selection. Example with subtitles [fr, en] and en
         * selected: tapping en sets null and sends null to the listener; tapping fr then selects
         * fr and sends fr.
         */
        public void selectItem(final int position) {
            if (getItem(position).equals(selected)) {
		    	if (multiple) {
		            selected = null;
		            listener.onOptionSelected(selected);
		            notifyDataSetChanged();
		    	}
            } else {
				selected = getItem(position);
				listener.onOptionSelected(selected);
				notifyDataSetChanged();
			}
        }

        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
            View layoutView = convertView;
            OptionObject item = getItem(position);
            ViewHolder holder = null;
            // New rows get their holder and click listeners once; the listeners ask the list for
            // the row's position at click time, so a recycled row still selects the item it
            // currently shows.
            if (null == convertView) {
                holder = new ViewHolder();
                layoutView = LayoutInflater.from(getContext()).inflate(
                        R.layout.tv_mediaplayer_options_panel_item, parent,
                        false);
                holder.radio = (RadioButton) layoutView.findViewById(R.id.option_item_radio);

                holder.radio.setOnClickListener(new RadioButton.OnClickListener() {
                    public void onClick(View v) {
                        selectItem(optionList.getPositionForView(v));
                    }
                });

                holder.nameText = (TextView) layoutView.findViewById(R.id.option_item_name);

                holder.nameText.setOnClickListener(new TextView.OnClickListener() {
                    public void onClick(View v) {
                        selectItem(optionList.getPositionForView(v));
                    }
                });
                holder.hdNameText = (TextView) layoutView.findViewById(R.id.option_item_name_hd);

                holder.option = item;
                layoutView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The checked state is set on every bind because a recycled row keeps the check from
            // the item it showed before.
            if (item.equals(selected)) {
               holder.radio.setChecked(true);
            }
            else {
                holder.radio.setChecked(false);
            }
            
            // A quality whose label contains "Auto" shows, when it is selected and the adapter
            // reports a current quality, that quality's label with "+" removed in brackets, plus
            // its HD label. Example: "Auto" with current "HD+" reads "Auto (HD)".
            if(item instanceof SFRCommonType.VIDEO_PIXEL_QUALITY) {
            	if(((SFRCommonType.VIDEO_PIXEL_QUALITY)item).getLabel().contains("Auto")) {
                	if(item.equals(selected)) {
	                	if(getMediaAdapter().getQuality() != null) {
	                		holder.nameText.setText(((SFRCommonType.VIDEO_PIXEL_QUALITY) item).getLabel() + " (" + getMediaAdapter().getQuality().getLabel().replace("+", "") + ")");
	                		holder.hdNameText.setText(getMediaAdapter().getQuality().getHdLabel());
	                	}
	                	else {
		                	holder.nameText.setText(((SFRCommonType.VIDEO_PIXEL_QUALITY) item).getLabel());
		                	holder.hdNameText.setText("");
	                	}
                	} else {
	                	holder.nameText.setText(((SFRCommonType.VIDEO_PIXEL_QUALITY) item).getLabel());
	                	holder.hdNameText.setText("");
	            	}
            	}
                else {
                	holder.nameText.setText(((VIDEO_PIXEL_QUALITY) item).getLabel());
                	holder.hdNameText.setText(((VIDEO_PIXEL_QUALITY) item).getHdLabel());
                }
            }
            else if (item instanceof AudioTrackFactory.AudioTrack2) {
            	holder.nameText.setText(((AudioTrackFactory.AudioTrack2) item).getHumanReadableName());
            	holder.hdNameText.setText("");
            }
            else {
            	holder.nameText.setText(item.toString());
            	holder.hdNameText.setText("");
            }

            return layoutView;
        }
        
        private class ViewHolder {
            RadioButton radio;
            OptionObject option;
            TextView nameText;
            TextView hdNameText;
        }
    }
	/**
	 * Qualities whose label contains "+" are left out of the list. The default quality is
	 * preselected, and multiple is false, so tapping the checked row again changes nothing.
	 */
	private void showQualityOptions() {
		List<VIDEO_PIXEL_QUALITY> adapterList = getMediaAdapter().getAvailableQualities();
		List<VIDEO_PIXEL_QUALITY> qualities = new ArrayList<VIDEO_PIXEL_QUALITY>();
		for(VIDEO_PIXEL_QUALITY quality : adapterList) {
			if(!quality.getLabel().contains("+")) {
				qualities.add(quality);
			}
		}
		VIDEO_PIXEL_QUALITY selected = getMediaAdapter().getDefaultQuality();
		
		OptionAdapter adapter = new OptionAdapter(
				getContext(), R.layout.tv_mediaplayer_options_panel_item, 
				qualities, selected, false, qualityListener);
		this.optionList.setAdapter(adapter);
		// Clears the listener left by a track panel; quality rows react only through their radio
		// and name click listeners.
		this.optionList.setOnItemClickListener(null);
	}

	/**
	 * Available audio tracks come from the track list's URLs and the selected one from its mime
	 * type. If the track list is null, no new adapter is set.
	 */
	private void showAudioOptions() {
		AdMetadata metadata = getMediaAdapter().getTrackList();
		if (metadata != null) {
			final String urls[] = metadata.getUrls();
			final String selectedUrl = metadata.getMimeType();
			List<AudioTrackFactory.AudioTrack2> tracklist = AudioTrackFactory.createAudioTracks(getContext(), urls);
			AudioTrackFactory.AudioTrack2 selected = AudioTrackFactory.createAudioTrack(getContext(), selectedUrl);
			try {
				final OptionAdapter<AudioTrackFactory.AudioTrack2> adapter = new OptionAdapter<AudioTrackFactory.AudioTrack2>(
						getContext(), R.layout.tv_mediaplayer_options_panel_item, tracklist,
						selected, false, audioListener);
				this.optionList.setAdapter(adapter);
				// Clicks on the row itself also go through selectItem, so they follow the same
				// repeated-tap rules as the radio and name.
				this.optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						adapter.selectItem(position);
					}
				});
			} catch (Exception e) {
				// Any exception while building the adapter closes the panel instead of showing a
				// partly filled list.
				hide();
			}
		}
	}
	
	/**
	 * Subtitle choices come from the track list's keywords and the current one from its name.
	 * Multiple mode lets the user tap the active subtitle to turn it off.
	 */
	private void showSubtitleOptions() {
		final AdMetadata metadata = getMediaAdapter().getTrackList();
		if (metadata != null) {
			final String urls[] = metadata.getKeywords();
			final String selectedUrl = metadata.getName();
			List<AudioTrackFactory.AudioTrack2> tracklist = AudioTrackFactory.createAudioTracks(getContext(), urls);
			AudioTrackFactory.AudioTrack2 selected = AudioTrackFactory.createAudioTrack(getContext(), selectedUrl);
			try {
				final OptionAdapter<AudioTrackFactory.AudioTrack2> adapter = new OptionAdapter<AudioTrackFactory.AudioTrack2>(
						getContext(), R.layout.tv_mediaplayer_options_panel_item, tracklist,
						selected, true, subtitleListener);
				this.optionList.setAdapter(adapter);
				this.optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						adapter.selectItem(position);
					}
				});
			} catch (Exception e) {
				hide();
			}
		}
	}
}
