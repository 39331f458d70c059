/*
 * Abstract base for players that group media tracks by kind, each group holding its tracks
 * together with the sample source, HLS chunk source and renderer that serve them. Subclasses
 * expose their content and implement prepare, which may fail with a PlaybackException.
 */
package com.welvelia.android.player;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.Content;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePlayer {
	/**
	 * Each group stays null until a subclass assigns it, so readers must check before use.
	 */
	public TrackGroup<BaseContent.VideoTrack, Content.VideoQuality> videoGroup = null;
	public TrackGroup<BaseContent.AudioTrack2, Content.AudioQuality> audioGroup = null;
	public TrackGroup<BaseContent.TextTrack, Content.QualityLevelInfo> textGroup = null;
	public TrackGroup<Object, Content.QualityLevelInfo> genericGroup = null;

	public static class TrackGroup<TrackType, QualityLevelType extends Content.QualityLevelInfo> {
		public final Content.TrackType owner;
		/**
		 * Final and created empty; addTrack appends in call order and keeps duplicates, while the
		 * source, chunk source and renderer stay null until their setters run.
		 */
		public final List<TrackType> tracks = new ArrayList<TrackType> ();
		public SampleSource sampleSource = null;
		public HlsChunkSource chunkSource = null;
		public TrackRenderer renderer = null;
		public TrackGroup ( Content.TrackType owner ) {
			this.owner = owner;
		}
		public void addTrack ( TrackType track ) {
			tracks.add( track );
		}
		public void setChunkSource ( HlsChunkSource chunkSource ) {
			this.chunkSource = chunkSource;
		}
		public void setRenderer ( TrackRenderer renderer ) {
			this.renderer = renderer;
		}
		public void setSampleSource ( SampleSource sampleSource ) {
			this.sampleSource = sampleSource;
		}
	}

	public abstract BaseContent getBaseContent ();
	
	public abstract void prepare ( BaseMediaPlayer player ) throws PlaybackControl.PlaybackException;
}
