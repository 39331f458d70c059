/*
 * Wraps an ExoPlayer behind the PlaybackControl interface. The constructor creates the player on
 * the handler's thread, first stopping and releasing any earlier current instance, and stores
 * default track choices. prepare starts a background thread that waits for that earlier release,
 * has BasePlayer build the track groups, and then posts onRenderersBuilt. onRenderersBuilt
 * installs the renderers, replays the stored video, audio and text selections and prepares the
 * player. buildingState gates every push to the player, so a surface or selection made before
 * BUILT is only stored until then. Player, renderer and source callbacks become listener calls,
 * mostly posted to the handler, and static fields track the current instance, its release latch
 * and a preserve-bandwidth flag.
 */
package com.welvelia.android.player;

import android.media.MediaCodec;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;

import com.welvelia.android.config.Config;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.exo.download.DownloadTask;
import com.welvelia.android.exo.download.ExoDownloadManagerFactory;
import com.welvelia.android.f.util.DebugFlags;
import com.welvelia.android.f.util.ExoUtils;
import com.welvelia.android.util.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Media player implementing {@link PlaybackControl} on top of ExoPlayer.
 */
public class BaseMediaPlayer implements
      ExoPlayer.Listener,
      MediaCodecAudioTrackRenderer.EventListener,
      MediaCodecVideoTrackRenderer.EventListener,
      ChunkSampleSource
      .EventListener,
      DashChunkSource
      .EventListener,
      StreamingDrmSessionManager.EventListener,
      HlsSampleSource
      .EventListener,
      TextRenderer,
      BandwidthMeter.EventListener, PlaybackControl {

   /**
    * Supplies the track groups that onRenderersBuilt reads, and does the renderer building in
    * builder.prepare, which runs on RendererBuilderThread.
    */
   private final BasePlayer builder;
   /**
    * Source of the default track lists in initTrackSelection, of the isAdaptive and isLive checks,
    * and of the config object that maybeUpdateDownloadPosition compares with the download task.
    */
   private final BaseContent content;
   /**
    * Handler from ExoUtils.getMainHandler. initPlayer runs initPlayerSync on its thread, and the
    * notify methods post listener calls to it, so those calls run in posting order.
    */
   private final Handler handler;
   /**
    * Created in initPlayerSync, which has run by the time the constructor returns, so the other
    * methods can use it without a null check.
    */
   private ExoPlayer player;
   private PlayerControl playerControl;
   /**
    * Null until onRenderersBuilt, which sets it to an array of POPULATION_COUNT renderers with no
    * null slot.
    */
   private TrackRenderer[] renderers;
   /**
    * Group objects taken from the builder in onRenderersBuilt. Any of them is null when the
    * builder provides no group of that type.
    */
   private BasePlayer.TrackGroup<BaseContent.VideoTrack, Content.VideoQuality> videoSource;
   private BasePlayer.TrackGroup<BaseContent.AudioTrack2, Content.AudioQuality> audioSource;
   private BasePlayer.TrackGroup<BaseContent.TextTrack, Content.QualityLevelInfo> textSource;

   /**
    * Gates pushes to the player: pushSurface, selectTrack and pushTrackSelection do nothing unless
    * it is BUILT.
    */
   private RendererBuildingState buildingState;
   /**
    * The last state that updatePlaybackState reported. The transition from it to the new state
    * decides which notifications fire.
    */
   private PlaybackControl.PlayerState playbackState;
   /**
    * Track index per renderer slot, indexed by the POPULATION_INDEX_* constants, with
    * DISABLED_TRACK meaning off. It holds the wanted index even before BUILT, so the index can be
    * pushed later.
    */
   private int[] selectedTrackIndices;
   private MetadataListener metadataListener;
   private Surface surface;
   /**
    * Volume sent to the audio renderer, 1 at start. onRenderersBuilt re-sends it to each new audio
    * renderer.
    */
   private float volume;
   /**
    * Mirrors the last resume or pause call. stop and release call player.stop only when it is
    * true.
    */
   private boolean playWhenReady = false;
   private long lastPosition = 0;
   /**
    * Last video format from onDownstreamFormatChanged, and null until the first one arrives.
    * getFormat returns it.
    */
   private Format currentFormat;

   /**
    * Rebuilt in onRenderersBuilt from whichever groups exist, in video, audio, text order.
    */
   private final List<Content.TrackInfo> allTracks = new ArrayList<>();
   private final List<BaseContent.VideoTrack> videoTracks = new ArrayList<>();
   private final List<BaseContent.AudioTrack2> audioTracks = new ArrayList<>();
   private final List<BaseContent.TextTrack> textTracks = new ArrayList<>();
   /**
    * The three selected* fields hold the caller's choices. onRenderersBuilt replays them,
    * selecting each renderer's track or disabling that renderer when the field is null.
    */
   private Content.VideoTrackInfo selectedVideoTrack = null;
   private Content.AudioTrackInfo selectedAudioTrack = null;
   private Content.TextTrackInfo selectedTextTrack = null;
   /**
    * Last size and ratio seen. onVideoSizeChanged compares against them so it only forwards real
    * changes.
    */
   private int videoWidth = 0;
   private int videoHeight = 0;
   private float pixelAspectRatio = 1.0f;
   /**
    * Static and shared by all instances. It is set when a new instance replaces the current one
    * and cleared in notifyReleased.
    */
   private static CountDownLatch releaseLatch;

   private Runnable pendingRunnable = null;

   /**
    * The instance that last ran initPlayerSync. release sets it back to null.
    */
   private static BaseMediaPlayer currentInstance;

   /**
    * Can be called from any thread, because initPlayer waits until initPlayerSync has run on the
    * handler's thread. The player therefore exists on return, but no renderers are built until
    * prepare is called.
    */
   public BaseMediaPlayer(BasePlayer builder) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "@@ new instanceof " + BaseMediaPlayer.class.getSimpleName());
      }

      this.builder = builder;
      this.content = builder.getBaseContent();
      this.handler = ExoUtils.getMainHandler();

      buildingState = RendererBuildingState.IDLE;
      playbackState = PlaybackControl.PlayerState.IDLE;
      // All five slots start at 0, so video and audio default to track index 0 until a selection
      // overwrites them. Only text starts disabled.
      selectedTrackIndices = new int[POPULATION_COUNT];
      selectedTrackIndices[POPULATION_INDEX_TEXT] = DISABLED_TRACK;
      volume = 1f;

      // Track selection runs before the player exists and while buildingState is IDLE, so it only
      // records the first video and first audio track and disables text. All three are pushed in
      // onRenderersBuilt.
      initTrackSelection();
      // If another instance is current, it is stopped and released here, after this instance's
      // track choices are stored.
      initPlayer();
   }

   /**
    * Returns the PlayerControl that initPlayerSync wrapped around the player.
    */
   @Override
   public MediaController.MediaPlayerControl getMediaControl() {
      return playerControl;
   }

   // ---------------------------------------------------------------------------------------------
   // Player initialization
   //

   private void initPlayer() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "initExoPlayer()");
      }
      if (ExoUtils.isMainThread()) {
         if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug(TAG, "initExoPlayer() - Already on the main thread");
         }
         initPlayerSync();
      } else {
         if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug(TAG, "initExoPlayer() - Not on the main thread, need to post and wait...");
         }
         // The caller posts initPlayerSync to the handler and blocks until it is done. Opening the
         // condition in finally wakes the caller even if initPlayerSync throws, but the exception
         // is then raised on the handler thread and not seen by the caller.
         final ConditionVariable releaseCondition = new ConditionVariable(false);
         handler.post(new Runnable() {
            @Override
            public void run() {
               try {
                  initPlayerSync();
               } finally {
                  releaseCondition.open();
               }
            }
         });
         releaseCondition.block();
         if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug(TAG, "initExoPlayer() - Done");
         }
      }
   }

   private void initPlayerSync() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "initExoPlayerSync()");
      }
      synchronized (BaseMediaPlayer.this) {
         if (currentInstance != null) {
            if (DebugFlags.isDebugEnabled()) {
               AppLogger.debug(TAG, "initExoPlayerSync() - Release previous instance");
            }
            // The latch is created before the old instance is released. Its release posts
            // notifyReleased, which counts the latch down on the handler thread, and this
            // instance's RendererBuilderThread waits on it. Because initPlayerSync runs on that
            // same thread, the countdown can only happen after this method returns.
            releaseLatch = new CountDownLatch(1);
            // stop is called first and clears the old instance's playWhenReady after stopping, so
            // release does not call player.stop a second time.
            currentInstance.stop();
            currentInstance.release();
         }
         currentInstance = this;
      }

      // RENDERER_COUNT and the connect and read timeouts from Config are passed to the factory.
      player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, Config.connectTimeout, Config.readTimeout);
      // Registers this instance for onPlayerStateChanged and onPlayerError.
      player.addListener(this);
      playerControl = new PlayerControl(player);

   }

   /**
    * Uses the public setters, which only store choices while the state is not BUILT. The audio
    * choice is stored through setSelectedTextTrack, which in this class handles audio tracks. When
    * a list is empty, that choice stays null and onRenderersBuilt later disables the renderer.
    */
   private void initTrackSelection() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "initTrackSelection()");
      }
      List<? extends BaseContent.VideoTrack> videoTracksList = content.getVideoTracks();
      if (!videoTracksList.isEmpty()) {
         setSelectedTrack(videoTracksList.get(0));
      }
      List<? extends BaseContent.AudioTrack2> audioTracksList = content.getAudioTracks();
      if (!audioTracksList.isEmpty()) {
         setSelectedTextTrack(audioTracksList.get(0));
      }
      refreshTracks();
   }

   // ---------------------------------------------------------------------------------------------
   // PlaybackControl methods
   //

   @Override
   public void prepare() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "prepare()");
      }
      // A second prepare during a build is ignored. From IDLE or BUILT a new thread builds again,
      // and onRenderersBuilt stops a running player before preparing it with the new renderers.
      if (buildingState == RendererBuildingState.BUILDING) {
         if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug(TAG, "prepare() - already building");
         }
         return;
      }
      buildingState = RendererBuildingState.BUILDING;
      rendererBuilderThread = new RendererBuilderThread();
      rendererBuilderThread.start();
   }

   private RendererBuilderThread rendererBuilderThread;

   /**
    * Builds renderers off the handler thread. release sets cancelled, after which the thread posts
    * no result and reports no error.
    */
   private class RendererBuilderThread extends Thread {
      private boolean cancelled = false;

      public void cancel() {
         cancelled = true;
      }

      @Override
      public void run() {
         synchronized (RendererBuilderThread.this) {
            // Wait for a previous instance to finish its release
            final CountDownLatch latch = releaseLatch;
            if (latch != null) {
               try {
                  if (DebugFlags.isDebugEnabled()) {
                     AppLogger.debug(TAG, "RendererBuilderThread.run() - await for release completed");
                  }
                  // Waits at most 10 seconds. The boolean returned by await is ignored, so after a
                  // timeout the build goes on, just as it does after an interruption.
                  latch.await(10, TimeUnit.SECONDS);
                  if (DebugFlags.isDebugEnabled()) {
                     AppLogger.debug(TAG, "RendererBuilderThread.run() - release completed");
                  }
               } catch (InterruptedException e) {
                  if (DebugFlags.isDebugEnabled()) {
                     AppLogger.debug(TAG, "RendererBuilderThread.run() - await release completed timeout");
                  }
               } catch (NullPointerException e) {
                  // releaseLatch is static and is set to null on the main thread in
                  // notifyReleased, so it is read once into latch before the check. A
                  // NullPointerException here ends the build and reports an error unless the
                  // thread was cancelled.
                  rendererBuilderThread = null;
                  if (!cancelled) {
                     notifyError(new PlaybackException("RendererBuilderThread.run() - Error", e));
                  }
                  return;
               }
            }
         }
         try {
            // onRenderersBuilt, posted next, reads videoGroup, audioGroup and textGroup from the
            // builder; any of them may be null. builder.prepare throws PlaybackException when
            // building fails.
            builder.prepare(BaseMediaPlayer.this);
            // A cancelled thread still runs builder.prepare, but it does not post
            // onRenderersBuilt.
            if (!cancelled) {
               // Posting makes onRenderersBuilt, and with it player.prepare and the selection
               // pushes, run on the handler thread.
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     onRenderersBuilt();
                  }
               });
            }
         } catch (PlaybackException ex) {
            // Going back to IDLE lets prepare be called again. The failure is wrapped once more
            // before it reaches notifyError.
            buildingState = RendererBuildingState.IDLE;
            rendererBuilderThread = null;
            if (DebugFlags.isDebugEnabled()) {
               AppLogger.debug(TAG, "RendererBuilderThread.run() - cannot build renderers", ex);
            }
            if (!cancelled) {
               notifyError(new PlaybackException("Could not prepare player", ex));
            }
         }
      }
   }

   /*
      Pushes the surface to the video renderer, then the video track selection
    */
   private void pushSurface(boolean blockingSurfacePush, boolean enableRenderers) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "pushSurfaceAndVideoTrack()");
      }
      if (buildingState != RendererBuildingState.BUILT) {
         return;
      }

      // blockingSendMessage waits until the video renderer has received the surface; sendMessage
      // only queues it.
      if (blockingSurfacePush) {
         player.blockingSendMessage(renderers[POPULATION_INDEX_VIDEO], POPULATION_MESSAGE_SURFACE, surface);
      } else {
         player.sendMessage(renderers[POPULATION_INDEX_VIDEO], POPULATION_MESSAGE_SURFACE, surface);
      }
      // The last two arguments are passed on only for logging in pushTrackSelection.
      pushTrackSelection(POPULATION_INDEX_VIDEO, selectedTrackIndices[POPULATION_INDEX_VIDEO],
            (surface != null && surface.isValid()), enableRenderers);
   }

   /*
     Stores the track index of the renderer and pushes the selection
    */
   private void applyTrackSelection(int rendererIndex, int trackIndex) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "selectTrackInternal(type=" + rendererIndex + ", index=" + trackIndex + ")");
      }
      // The index is stored even before the renderers are built, so onRenderersBuilt and
      // pushSurface can apply it later.
      selectedTrackIndices[rendererIndex] = trackIndex;
      // Video goes through pushSurface, so every change to the video selection first resends the
      // current surface.
      if (rendererIndex == POPULATION_INDEX_VIDEO) {
         pushSurface(false, true);
      } else {
         pushTrackSelection(rendererIndex, selectedTrackIndices[rendererIndex], true, true);
         // Disabling text sends an empty cue at once, on the caller's thread, so the listener can
         // clear shown text. Cues from notifyCues are posted instead.
         if (rendererIndex == POPULATION_INDEX_TEXT && trackIndex == DISABLED_TRACK) {
            if (textListener != null) {
               textListener.onCue(this, new Cue2(null));
            }
         }
      }
   }

   /*
      Select the appropriate track in the list of fully built renderers
    */
   private void selectTrack(Content.TrackInfo trackInfo) {
      // Returning when not BUILT lets the setters store a choice before the renderers exist.
      if (trackInfo == null || buildingState != RendererBuildingState.BUILT) {
         return;
      }
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "selectTrackInternal(track=" + trackInfo + ")");
      }
      int rendererIndex;
      int trackIndex;

      switch (trackInfo.getType()) {
         case VIDEO:
            rendererIndex = POPULATION_INDEX_VIDEO;
            // indexOf matches by equals in the list filled by onRenderersBuilt, and that entry's
            // getIndex is the player's track index. Example: with videoTracks [A, B] and
            // B.getIndex() equal to 3, selecting B gives applyTrackSelection(0, 3). A track
            // missing from the list gives indexOf -1, and get(-1) throws
            // IndexOutOfBoundsException.
            trackIndex = videoTracks.get(videoTracks.indexOf(trackInfo)).getIndex();
            break;
         case AUDIO:
            rendererIndex = POPULATION_INDEX_AUDIO;
            trackIndex = audioTracks.get(audioTracks.indexOf(trackInfo)).getIndex();
            break;
         case TEXT:
            rendererIndex = POPULATION_INDEX_TEXT;
            trackIndex = textTracks.get(textTracks.indexOf(trackInfo)).getIndex();
            break;
         // A type outside the three cases changes nothing.
         default:
            return;
      }
      applyTrackSelection(rendererIndex, trackIndex);
   }

   @Override
   public void setSurface(Surface surface) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "setSurface()");
      }
      // The surface is stored even when not BUILT. onRenderersBuilt reaches pushSurface through
      // the video selection or deselection, so the surface is sent once the renderers exist.
      this.surface = surface;
      // The false enableRenderers argument only shows in pushTrackSelection's log.
      pushSurface(false, false);
   }

   @Override
   public Format getFormat() {
      return currentFormat;
   }

   public void setAudioVolume(float audioVolume) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "setAudioVolume(" + audioVolume + ")");
      }
      // This must not be called before onRenderersBuilt, because renderers is null until then.
      // Once built, every slot is non-null, so the volume is always stored and sent, to a
      // DummyTrackRenderer when there is no audio group.
      if (renderers[POPULATION_INDEX_AUDIO] != null) {
         this.volume = audioVolume;
         player.sendMessage(renderers[POPULATION_INDEX_AUDIO],
               POPULATION_MESSAGE_VOLUME, volume);
      }
   }

   /*
      Called once the renderers are built: sets the renderers to the player
      and pushes the selected tracks
    */
   public synchronized void onRenderersBuilt() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "onRenderersBuilt()");
      }

      // A fresh array is made on each build. Slots 3 and 4 never receive a group's renderer, so
      // they always end up holding a DummyTrackRenderer.
      renderers = new TrackRenderer[POPULATION_COUNT];
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "onRenderersBuilt() - renderers number : " + POPULATION_COUNT);
      }
      videoSource = builder.videoGroup;
      audioSource = builder.audioGroup;
      textSource = builder.textGroup;

      allTracks.clear();

      // ---- VIDEO ----
      if (videoSource != null) {
         renderers[POPULATION_INDEX_VIDEO] = videoSource.renderer;
         // Each list is cleared and refilled only when its group exists. With no group, that list
         // keeps its earlier contents.
         videoTracks.clear();
         videoTracks.addAll(videoSource.tracks);
         allTracks.addAll(videoTracks);
         if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug(TAG, "onRenderersBuilt() - all tracks added : " + allTracks.size());
         }
      }
      // ---- AUDIO ----
      if (audioSource != null) {
         renderers[POPULATION_INDEX_AUDIO] = audioSource.renderer;
         audioTracks.clear();
         audioTracks.addAll(audioSource.tracks);
         allTracks.addAll(audioTracks);
      }
      // ---- TEXT ----
      if (textSource != null) {
         renderers[POPULATION_INDEX_TEXT] = textSource.renderer;
         textTracks.clear();
         textTracks.addAll(textSource.tracks);
         allTracks.addAll(textTracks);
      }

      // Filling the gaps means player.prepare receives no null renderer, and setAudioVolume always
      // finds an audio slot.
      for (int i = 0; i < POPULATION_COUNT; i++) {
         if (renderers[i] == null) {
            renderers[i] = new DummyTrackRenderer();
         }
      }

      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "onRenderersBuilt() - RendererBuildingState.BUILT : ");
      }
      // BUILT must be set before the stored selections are reapplied below, because selectTrack
      // and pushTrackSelection return early in any other state.
      buildingState = RendererBuildingState.BUILT;
      rendererBuilderThread = null;

      // selectTrack expects the stored video track to be in videoTracks. Both branches end in
      // pushSurface, which sends the surface stored by setSurface.
      if (selectedVideoTrack != null) {
         selectTrack((Content.TrackInfo) selectedVideoTrack);
         if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug(TAG,
                  "onRenderersBuilt() - push track selection with selectVideoQualityLevels");
         }
      } else {
         deselectVideoTrack();
      }
      if (selectedAudioTrack != null) {
         selectTrack((Content.TrackInfo) selectedAudioTrack);
      } else {
         // reset disables audio and refreshTracks disables text, also sending an empty cue to the
         // text listener.
         reset();
      }
      if (selectedTextTrack != null) {
         selectTrack((Content.TrackInfo) selectedTextTrack);
      } else {
         refreshTracks();
      }

      // A player that has already left STATE_IDLE, as on a rebuild, is stopped first so that
      // prepare starts from idle.
      if (player.getPlaybackState() != ExoPlayer.STATE_IDLE) {
         player.stop();
      }

      player.prepare(renderers);

      // Sends the stored volume, 1 by default, to the new audio renderer. renderers is set by now,
      // so the renderers array is not null here.
      setAudioVolume(volume);
   }

   /**
    * Passes straight to the player without touching the playWhenReady field. resume and pause
    * update that field themselves.
    */
   public void setPlayWhenReady(boolean playWhenReady) {
      player.setPlayWhenReady(playWhenReady);
   }

   @Override
   public void seekTo(long positionMs) {
      player.seekTo(positionMs);
   }

   /**
    * Example: while prepare's thread runs, this reports PREPARING without asking the player. Once
    * BUILT, STATE_BUFFERING maps to BUFFERING, and any player state not listed maps to IDLE.
    */
   @Override
   public PlaybackControl.PlayerState getState() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "getPlaybackState() - rendererBuildingState " + buildingState);
      }
      final PlaybackControl.PlayerState state;
      if (buildingState == RendererBuildingState.BUILDING) {
         state = PlaybackControl.PlayerState.PREPARING;
      } else if (buildingState == RendererBuildingState.IDLE) {
         state = PlaybackControl.PlayerState.IDLE;
      } else {
         int exoPlayerState = player.getPlaybackState();
         if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug(TAG, "getPlaybackState() - player.getPlaybackState() " + player
                  .getPlaybackState());
         }
         switch (exoPlayerState) {
            case ExoPlayer.STATE_IDLE:
               state = PlaybackControl.PlayerState.IDLE;
               break;
            case ExoPlayer.STATE_ENDED:
               state = PlaybackControl.PlayerState.ENDED;
               break;
            case ExoPlayer.STATE_READY:
               state = PlaybackControl.PlayerState.READY;
               break;
            case ExoPlayer.STATE_BUFFERING:
               state = PlaybackControl.PlayerState.BUFFERING;
               break;
            case ExoPlayer.STATE_PREPARING:
               state = PlaybackControl.PlayerState.PREPARING;
               break;
            default:
               state = PlaybackControl.PlayerState.IDLE;
               break;
         }
      }
      return state;
   }

   /**
    * Receives metadata from the renderer made by createMetadataRenderer, when the metadataListener
    * field is set.
    */
   public interface MetadataListener {

      public void onMetadata(Map<String, Object> metadata);
   }

   @Override
   public long getCurrentPosition() {
      return player.getCurrentPosition();
   }

   @Override
   public long getBufferedPosition() {
      return player.getDuration();
   }

   public boolean getPlayWhenReady() {
      return this.player.getPlayWhenReady();
   }

   public Looper getPlaybackLooper() {
      return player.getPlaybackLooper();
   }

   public Handler getHandler() {
      return handler;
   }

   /**
    * The arguments are ignored. updatePlaybackState reads the state through getState, which also
    * takes buildingState into account.
    */
   @Override
   public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      updatePlaybackState();
   }

   @Override
   public void onPlayerError(ExoPlaybackException error) {
      // IDLE makes getState report IDLE and lets a later prepare build again.
      buildingState = RendererBuildingState.IDLE;
      notifyError(new PlaybackException("Playback error", error));
   }

   // Falls back to the prepare listener when the error listener does not handle the error
   private void notifyError(final PlaybackException error) {
      // The listener fields are read when the post runs on the handler thread. If notifyReleased's
      // post ran first, both fields are null and nothing is called.
      handler.post(new Runnable() {
         @Override
         public void run() {
            final boolean handled;
            if (loadErrorListener != null) {
               handled = loadErrorListener.onRecoverableError(BaseMediaPlayer.this, error);
            } else {
               handled = false;
            }
            if (!handled) {
               if (completionListener != null) {
                  completionListener.onPrepareFailed(BaseMediaPlayer.this);
               }
            }
         }
      });
   }

   @Override
   public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
      // Example: two calls with 1280, 720 and 1.0 forward only the first. A change in rotation
      // alone is not forwarded, because rotation is not stored.
      if (videoWidth != width || videoHeight != height || pixelAspectRatio != pixelWidthHeightRatio) {
         videoWidth = width;
         videoHeight = height;
         pixelAspectRatio = pixelWidthHeightRatio;
         if (videoSizeListener != null) {
            videoSizeListener.onVideoSizeChanged(this, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
         }
      }
   }

   @Override
   public void onDroppedFrames(int count, long elapsed) {
      if (trackEventListener != null) {
         trackEventListener.onDroppedFrames(count, elapsed);
      }
   }

   @Override
   public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
      if (trackEventListener != null) {
         trackEventListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
      }
   }

   @Override
   public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
   }

   @Override
   public void onDrmKeysLoaded() {
   }

   /**
    * The renderer, DRM and audio errors below go only to errorListener, called directly. They do
    * not pass through notifyError, so they change no building state and do not reach the prepare
    * listener.
    */
   @Override
   public void onDrmSessionManagerError(Exception e) {
      if (errorListener != null) {
         errorListener.onDrmSessionManagerError(e);
      }
   }

   @Override
   public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
      if (errorListener != null) {
         errorListener.onDecoderInitializationError(e);
      }
   }

   @Override
   public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
      if (errorListener != null) {
         errorListener.onAudioTrackInitializationError(e);
      }
   }

   @Override
   public void onAudioTrackWriteError(AudioTrack.WriteException e) {
      if (errorListener != null) {
         errorListener.onAudioTrackWriteError(e);
      }
   }

   @Override
   public void onCryptoError(MediaCodec.CryptoException e) {
      if (errorListener != null) {
         errorListener.onCryptoError(e);
      }
   }

   @Override
   public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
   }

   /**
    * Called by the text renderer. notifyCues moves the listener calls to the handler thread.
    */
   @Override
   public void onCues(List<Cue> cues) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "onCues(" + cues + ")");
      }
      notifyCues(cues);
   }

   public MetadataTrackRenderer.MetadataRenderer<Map<String, Object>> createMetadataRenderer() {
      // The raw MetadataRenderer is cast to the Map-typed one, and onMetadata casts each object to
      // Map. Metadata of any other type therefore throws ClassCastException there.
      return (MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>) new MetadataTrackRenderer.MetadataRenderer() {
         @Override
         public void onMetadata(Object metadata) {
            notifyMetadata((Map<String, Object>) metadata);
         }

         @SuppressWarnings("unchecked")
         public void notifyMetadata(Map<String, Object> metadata) {
            if (metadataListener != null) {
               metadataListener.onMetadata(metadata);
            }
         }
      };
   }

   // ---------------------------------------------------------------------------------------------
   // ChunkSampleSource.EventListener methods
   //

   @Override
   public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
         long mediaEndTimeMs) {
      if (trackEventListener != null) {
         trackEventListener.onLoadStarted(sourceId, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
      }
   }

   @Override
   public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
         long mediaStartTimeMs,
         long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
      // Only sourceId and bytesLoaded are forwarded; the format and timing arguments are dropped.
      if (trackEventListener != null) {
         trackEventListener.onLoadCompleted(sourceId, bytesLoaded);
      }
   }

   @Override
   public void onLoadCanceled(int sourceId, long bytesLoaded) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "onLoadCanceled(" + bytesLoaded + ")");
      }
      if (trackEventListener != null) {
         trackEventListener.onLoadCanceled(sourceId, bytesLoaded);
      }
   }

   @Override
   public void onLoadError(int sourceId, IOException e) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "onLoadError(" + e.getMessage() + ")");
      }
      // A load error reaches both listeners. Unlike onPlayerError, it does not change
      // buildingState and is not posted to the handler.
      if (trackEventListener != null) {
         trackEventListener.onLoadError(sourceId, e);
      }
      if (loadErrorListener != null) {
         loadErrorListener.onLoadError(sourceId, e);
      }
   }

   @Override
   public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "onUpstreamDiscarded()");
      }
      if (errorListener != null) {
         errorListener.onUpstreamDiscarded(sourceId, mediaStartTimeMs, mediaEndTimeMs);
      }
   }

   @Override
   public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "onDownstreamFormatChanged(" + format + ")");
      }
      // sourceId is compared with RENDERER_VIDEO and RENDERER_AUDIO, which are 0 and 1; any other
      // source is only logged. The video format is kept so that getFormat can return it.
      if (sourceId == RENDERER_VIDEO) {
         currentFormat = format;
         if (trackEventListener != null) {
            trackEventListener.onVideoFormatChanged(format.id, trigger, mediaTimeMs);
         }
      } else if (sourceId == RENDERER_AUDIO) {
         if (trackEventListener != null) {
            trackEventListener.onAudioFormatChanged(format.id, trigger, mediaTimeMs);
         }
      }
   }

   @Override
   public void onPlayWhenReadyCommitted() {
   }

   @Override
   public void onDrawnToSurface(Surface surface) {
   }

   // ---------------------------------------------------------------------------------------------
   // Playback state notifications
   //

   private synchronized void updatePlaybackState() {
      final PlaybackControl.PlayerState state = getState();
      if (playbackState != state) {
         if (stateListener != null) {
            stateListener.onStateChanged(this, state);
         }
         // Example: PREPARING to BUFFERING to READY posts prepared, starts the 500 ms progress
         // loop, then posts 100 percent and rendering started. PREPARING straight to READY posts
         // neither prepared nor rendering started.
         switch (state) {
            case ENDED:
               notifyCompletion();
               break;
            case BUFFERING:
               if (playbackState == PlaybackControl.PlayerState.PREPARING) {
                  notifyPrepared();
               }
               startBufferingUpdates();
               break;
            case READY:
               if (playbackState == PlaybackControl.PlayerState.BUFFERING) {
                  stopBufferingUpdates(true);
                  notifyRenderingStarted();
               }
               break;
         }
         // Stored after the switch, because the switch compares against the previous state.
         playbackState = state;
         // Runs once per state change, not on each position update.
         maybeUpdateDownloadPosition();
      }
   }

   private synchronized void maybeUpdateDownloadPosition() {
      if (buildingState != RendererBuildingState.BUILT
            || !content.isAdaptive()
            || content.isLive()) {
         return;
      }
      final DownloadManager2 mgr = ExoDownloadManagerFactory.getInstance();
      if (mgr != null) {
         final DownloadTask task = mgr.getTask();
         // Matches by reference: the task's item must be the very object that content returns from
         // getContentConfig.
         if (task != null && task.getItem() == content.getContentConfig()) {
            final long position = player.getCurrentPosition();
            if (DebugFlags.isDebugEnabled()) {
               AppLogger.debug(TAG, "maybeUpdateDownloadPosition() - updating download position: " + position
                     + " ms");
            }
            // The value passed to setDownloadedBytes is the playback position in milliseconds.
            task.setDownloadedBytes(position);
         }
      }
   }

   private void notifyPrepared() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "notifyPrepared()");
      }
      handler.post(new Runnable() {
         @Override
         public void run() {
            synchronized (BaseMediaPlayer.this) {
               if (preparedListener != null) {
                  preparedListener.onCompleted(BaseMediaPlayer.this);
               }
            }
         }
      });
   }

   private void notifyCompletion() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "notifyCompletion()");
      }
      handler.post(new Runnable() {
         @Override
         public void run() {
            synchronized (BaseMediaPlayer.this) {
               if (DebugFlags.isDebugEnabled()) {
                  AppLogger.debug(TAG, "notifyCompletion() - " + (completionListener != null ? "1" : "0"));
               }

               // Calls onPrepareFailed on the listener from setPrepareListener. It is posted from
               // updatePlaybackState on ENDED, and from release when the state is not ENDED.
               if (completionListener != null) {
                  completionListener.onPrepareFailed(BaseMediaPlayer.this);
               }
            }
         }
      });
   }

   private void startBufferingUpdates() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "startBufferingUpdates()");
      }
      // Removing first keeps a single updater chain; otherwise each entry into BUFFERING would add
      // another 500 ms loop.
      handler.removeCallbacks(bufferingUpdater);
      handler.post(bufferingUpdater);
   }

   private void stopBufferingUpdates(boolean notifyComplete) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "stopBufferingUpdates(" + notifyComplete + ")");
      }
      handler.removeCallbacks(bufferingUpdater);
      // The READY transition passes true to post a final 100 percent; stop passes false and posts
      // nothing.
      if (notifyComplete) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               synchronized (BaseMediaPlayer.this) {
                  if (bufferingListener != null) {
                     bufferingListener.onProgress(BaseMediaPlayer.this, 100);
                  }
               }
            }
         });
      }
   }

   // Reports the buffered percentage every 500 ms while buffering
   private final Runnable bufferingUpdater = new Runnable() {
      @Override
      public void run() {
         // Once the player leaves STATE_BUFFERING, the runnable does not repost itself, so the
         // loop ends on its own.
         if (player.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
            synchronized (BaseMediaPlayer.this) {
               if (bufferingListener != null) {
                  bufferingListener.onProgress(BaseMediaPlayer.this, player.getBufferedPercentage());
               }
            }
            handler.postDelayed(bufferingUpdater, 500);
         }
      }
   };

   private void notifyRenderingStarted() {
      handler.post(new Runnable() {
         @Override
         public void run() {
            synchronized (BaseMediaPlayer.this) {
               if (renderingStartedListener != null) {
                  renderingStartedListener.onSourceReady(BaseMediaPlayer.this);
               }
            }
         }
      });
   }

   private void pushTrackSelection(int rendererIndex, int trackIndex, boolean enableRenderers,
         boolean force) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "pushTrackSelection(type=" + rendererIndex + ", allowRendererEnable=" +
               enableRenderers +
               ")");
      }
      // enableRenderers and force only appear in the log. The call depends only on buildingState
      // and trackIndex.
      if (buildingState != RendererBuildingState.BUILT) {
         return;
      }
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "pushTrackSelection(type=" + rendererIndex + ", allowRendererEnable=" +
               enableRenderers + ") - index: " + trackIndex);
      }
      // A DISABLED_TRACK index (-1) is logged and passed to setSelectedTrack as TRACK_DISABLED.
      if (trackIndex == DISABLED_TRACK) {
         if (DebugFlags.isDebugEnabled()) {
            AppLogger.warn(TAG, "pushTrackSelection() - trackIndex == DISABLED_TRACK");
         }
         player.setSelectedTrack(rendererIndex, ExoPlayer.TRACK_DISABLED);
      } else {
         player.setSelectedTrack(rendererIndex, trackIndex);
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Text track rendered methods

   private void notifyCues(final List<Cue> cues) {
      handler.post(new Runnable() {
         @Override
         public void run() {

            // Display nothing if the text track is disabled or there is no listener
            if (selectedTrackIndices[POPULATION_INDEX_TEXT] == DISABLED_TRACK || textListener == null || cues == null
                  || cues.size() <= 0) {
               return;
            }

            for (Cue aCue : cues) {
               // Each cue becomes a Cue2. A null alignment is sent as the string "null", not as
               // null.
               textListener.onCue(BaseMediaPlayer.this, new Cue2(aCue.text, aCue.line, aCue.position,
                     aCue.textAlignment != null ?
                           aCue.textAlignment.name() : "null",
                     aCue.size));
            }
         }
      });
   }

   @Override
   public void resume() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "start()");
      }
      // The bandwidth flag is set before playback starts, and only for non-adaptive content. The
      // field is updated after the player call.
      setPreserveBandwidth(content, true);
      setPlayWhenReady(true);
      playWhenReady = true;
   }

   @Override
   public void pause() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "pause()");
      }
      setPreserveBandwidth(content, false);
      setPlayWhenReady(false);
      playWhenReady = false;
   }

   @Override
   public void stop() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "stop()");
      }

      setPreserveBandwidth(content, false);
      setPlayWhenReady(false);
      // player.stop runs only if the last call was resume. After pause, stop just clears
      // play-when-ready and the buffering loop, with no final 100 percent.
      if (playWhenReady) {
         playWhenReady = false;
         player.stop();
      }
      stopBufferingUpdates(false);
   }

   @Override
   public void release() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "release()");
      }
      setPreserveBandwidth(content, false);

      synchronized (BaseMediaPlayer.this) {
         // Cleared so that the next initPlayerSync does not stop and release this instance again.
         currentInstance = null;
      }
      // IDLE turns the later pushes into no-ops and makes getState report IDLE.
      buildingState = RendererBuildingState.IDLE;
      // Cancelling keeps the builder thread from posting onRenderersBuilt or reporting an error,
      // but builder.prepare may still be running.
      if (rendererBuilderThread != null) {
         rendererBuilderThread.cancel();
         rendererBuilderThread = null;
      }

      surface = null;
      // playWhenReady is not reset here, so it keeps the value from the last resume, pause or
      // stop.
      if (playWhenReady) {
         player.stop();
      }

      player.release();

      // notifyCompletion is posted before notifyReleased, and the handler runs them in order, so
      // completion fires before the listeners are cleared.
      if (playbackState != PlaybackControl.PlayerState.ENDED && completionListener != null) {
         notifyCompletion();
      }
      // Passes this instance to the release listener through notifyReleased.
      notifyReleased(this);
   }

   private void notifyReleased(final PlaybackControl player) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "notifyReleased()");
      }
      handler.post(new Runnable() {
         @Override
         public void run() {
            if (DebugFlags.isDebugEnabled()) {
               AppLogger.debug(TAG, "notifyReleased() - " + (releaseListener != null ? "1" : "0"));
            }

            // releaseListener is the listener set by setPreparedListener. It is called before the
            // clearing, after which all ten listener fields are null, so later posts find none.
            if (releaseListener != null) {
               releaseListener.onPrepared(player);
            }
            if (DebugFlags.isDebugEnabled()) {
               AppLogger.debug(TAG, "notifyReleased() - cleanup listeners");
            }
            bufferingListener = null;
            completionListener = null;
            loadErrorListener = null;
            preparedListener = null;
            renderingStartedListener = null;
            textListener = null;
            stateListener = null;
            videoSizeListener = null;
            unusedListener = null;
            releaseListener = null;

            // Lets a pending renderer builder thread go on
            synchronized (this) {
               // The countdown lets the replacing instance's waiting RendererBuilderThread go on.
               // Setting the latch to null keeps later builder threads from waiting.
               if (releaseLatch != null) {
                  releaseLatch.countDown();
                  releaseLatch = null;
               }
            }
         }
      });
   }

   @Override
   public boolean isPlaying() {
      // True only when BUILT, the player is in STATE_READY and its play-when-ready is set.
      return (this.getState() == PlaybackControl.PlayerState.READY) && (BaseMediaPlayer.this.getPlayWhenReady());
   }

   /*
      Video tracks
    */

   @Override
   public synchronized Content.VideoTrackInfo getSelectedTrack() {
      return selectedVideoTrack;
   }

   @Override
   public synchronized void setSelectedTrack(Content.VideoTrackInfo selectTrack) {
      // Passing the object already selected returns at once. onRenderersBuilt replays the stored
      // object anyway.
      if (selectTrack == selectedVideoTrack) {
         return;
      }
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "selectVideoTrack(track=" + selectTrack + ")");
      }

      if (selectTrack == null) {
         deselectVideoTrack();
      } else {
         // When not BUILT, selectTrack returns at once and the track is only stored, to be applied
         // in onRenderersBuilt.
         selectTrack((Content.TrackInfo) selectTrack);
         // Stored after selectTrack, so if selectTrack throws for a track missing from
         // videoTracks, the previous choice remains.
         selectedVideoTrack = selectTrack;
      }
   }

   public synchronized void deselectVideoTrack() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "deselectVideoTrack()");
      }
      // Cleared first. applyTrackSelection then disables video through pushSurface, which still
      // sends the current surface.
      selectedVideoTrack = null;
      applyTrackSelection(POPULATION_INDEX_VIDEO, DISABLED_TRACK);
   }

   @Override
   public synchronized List<? extends Content.VideoTrackInfo> getVideoTracks() {
      // Returns content's list only while a video track is selected. With none selected, the
      // caller gets null rather than an empty list.
      if (selectedVideoTrack != null && content != null) {
         return content.getVideoTracks();
      } else {
         return null;
      }
   }

   /*
      Text tracks
    */

   @Override
   public synchronized List<? extends Content.TextTrackInfo> getQualityLevels() {
      // Returns the live list, which onRenderersBuilt clears and refills.
      return textTracks;
   }

   @Override
   public synchronized Content.TextTrackInfo getSelectedQualityLevel() {
      return selectedTextTrack;
   }

   @Override
   public synchronized void setSelectedQualityLevel(Content.TextTrackInfo selectTrack) {
      if (selectTrack == selectedTextTrack) {
         return;
      }
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "selectTextTrack(track=" + selectTrack + ")");
      }
      if (selectTrack == null) {
         // Null disables text through refreshTracks, which also clears the stored text choice.
         refreshTracks();
      } else {
         selectTrack((Content.TrackInfo) selectTrack);
         selectedTextTrack = selectTrack;
      }
   }

   @Override
   public synchronized void refreshTracks() {
      // Also called from initTrackSelection and onRenderersBuilt. It disables text and, through
      // applyTrackSelection, sends the empty cue.
      selectedTextTrack = null;
      applyTrackSelection(POPULATION_INDEX_TEXT, DISABLED_TRACK);
   }

   /*
      Audio tracks
    */

   @Override
   public synchronized List<? extends Content.AudioTrackInfo> getTextTracks() {
      // Returns the audio track list, which onRenderersBuilt clears and refills.
      return audioTracks;
   }

   @Override
   public synchronized Content.AudioTrackInfo getSelectedTextTrack() {
      return selectedAudioTrack;
   }

   @Override
   public synchronized void setSelectedTextTrack(Content.AudioTrackInfo selectTrack) {
      if (selectTrack == selectedAudioTrack) {
         return;
      }
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "selectAudioTrack(" + selectTrack + ")");
      }
      if (selectTrack == null) {
         // Null disables audio through reset, which also clears the stored audio choice.
         reset();
      } else {
         selectTrack((Content.TrackInfo) selectTrack);
         selectedAudioTrack = selectTrack;
      }
   }

   @Override
   public synchronized void reset() {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "deselectAudioTrack()");
      }
      selectedAudioTrack = null;
      // Disables the audio slot and clears the stored audio choice; no other state changes.
      applyTrackSelection(POPULATION_INDEX_AUDIO, DISABLED_TRACK);
   }

   // ---------------------------------------------------------------------------------------------
   // Listeners methods
   //

   @Override
   public synchronized void setProgressListener(PlaybackControl.ProgressListener listener) {
      if (DebugFlags.isDebugEnabled()) {
         AppLogger.debug(TAG, "setOnBufferingUpdateListener(...)");
      }
      // bufferingListener gets onProgress from bufferingUpdater every 500 ms while buffering, and
      // a final 100 from stopBufferingUpdates.
      bufferingListener = listener;
   }

   @Override
   public synchronized void setPrepareListener(PlaybackControl.PrepareListener listener) {
      // Stored as completionListener, which receives onPrepareFailed from notifyError and
      // notifyCompletion.
      completionListener = listener;
   }

   @Override
   public synchronized void setErrorListener(PlaybackControl.ErrorListener listener) {
      // Stored as loadErrorListener, which is asked first by notifyError and also gets onLoadError
      // from onLoadError.
      loadErrorListener = listener;
   }

   @Override
   public synchronized void setCompletionListener(PlaybackControl.CompletionListener listener) {
      // Stored as preparedListener, which is called by notifyPrepared.
      preparedListener = listener;
   }

   @Override
   public synchronized void setSourceListener(PlaybackControl.SourceListener listener) {
      // onSourceReady is posted when the state goes from BUFFERING to READY.
      renderingStartedListener = listener;
   }

   @Override
   public synchronized void setCueListener(PlaybackControl.CueListener listener) {
      // textListener gets cues from notifyCues and an empty cue whenever text is disabled.
      textListener = listener;
   }

   @Override
   public synchronized void setVideoSizeListener(PlaybackControl.VideoSizeListener listener) {
      // Called only when width, height or pixel ratio changes.
      videoSizeListener = listener;
   }

   @Override
   public synchronized void setPreparedListener(PlaybackControl.PreparedListener listener) {
      // Stored as releaseListener, whose onPrepared is called by notifyReleased.
      releaseListener = listener;
   }

   // ---------------------------------------------------------------------------------------------
   // Download
   //

   private static boolean preserveBandwidth = false;

   /**
    * The flag is static, so the last instance to call this wins. Only resume on non-adaptive
    * content sets it true; resume on adaptive content, pause, stop and release all set it
    * false.
    */
   private static void setPreserveBandwidth(Content content, boolean enable) {
      if (enable) {
         if (!content.isAdaptive()) {
            preserveBandwidth = true;
         } else {
            preserveBandwidth = false;
         }
      } else {
         preserveBandwidth = false;
      }
      if (DebugFlags.isDebugEnabled(TAG)) {
         AppLogger.verbose(TAG, "setPreserveBandwidth() to " + preserveBandwidth);
      }
   }

   /**
    * Reads the static flag set by setPreserveBandwidth, which is shared by all instances.
    */
   public static boolean shouldPreserveBandwidth() {
      if (DebugFlags.isDebugEnabled(TAG)) {
         AppLogger.verbose(TAG, "downloadManagerShouldPreserveBandwidth() = " + preserveBandwidth);
      }
      return preserveBandwidth;
   }

   @Override
   public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
      // Only logged; the range is not stored.
      if (DebugFlags.isDebugEnabled(TAG)) {
         AppLogger.verbose(TAG,
               "onAvailableRangeChanged(sourceId: " + sourceId + " availableRange: " + availableRange + ")");
      }
   }

   private static final String TAG = "BaseMediaPlayer";

   /**
    * pushTrackSelection maps this value to ExoPlayer.TRACK_DISABLED.
    */
   private static final int DISABLED_TRACK = -1;

   /**
    * Slots in renderers and selectedTrackIndices.
    */
   private static final int POPULATION_INDEX_VIDEO = 0;
   private static final int POPULATION_INDEX_AUDIO = 1;
   private static final int POPULATION_INDEX_TEXT = 2;
   /**
    * Sizes renderers and selectedTrackIndices. Slots 3 and 4 never receive a group, so they hold a
    * DummyTrackRenderer and track index 0.
    */
   private static final int POPULATION_COUNT = 5;
   /**
    * Passed to the ExoPlayer factory in initPlayerSync. It equals POPULATION_COUNT, the length of
    * the array given to player.prepare.
    */
   private static final int RENDERER_COUNT = 5;
   /**
    * Compared with sourceId in onDownstreamFormatChanged.
    */
   private static final int RENDERER_VIDEO = 0;
   private static final int RENDERER_AUDIO = 1;

   /**
    * Both message codes are 1. They are told apart only by the target: the video slot receives the
    * surface and the audio slot receives the volume.
    */
   private static final int POPULATION_MESSAGE_SURFACE = 1;
   private static final int POPULATION_MESSAGE_VOLUME = 1;

   /**
    * Receives the decoder, audio track, crypto, DRM and upstream-discard callbacks above, called
    * directly on the reporting thread and only when errorListener is set.
    */
   public interface ErrorListener {

      void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

      void onCryptoError(MediaCodec.CryptoException e);

      void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

      void onDrmSessionManagerError(Exception e);

      void onAudioTrackInitializationError(AudioTrack.InitializationException e);

      void onAudioTrackWriteError(AudioTrack.WriteException e);

   }

   private ErrorListener errorListener;

   /**
    * Listener notified of loading, format and bandwidth events.
    */
   public interface TrackEventListener {

      void onLoadStarted(int sourceId, long length, int type, int trigger, Format downstreamFormat,
            long mediaStartTimeMs, long mediaEndTimeMs);

      void onLoadCompleted(int sourceId, long bytesLoaded);

      void onLoadCanceled(int sourceId, long bytesLoaded);

      void onLoadError(int sourceId, IOException e);

      void onVideoFormatChanged(String format, int trigger, long mediaTimeMs);

      void onAudioFormatChanged(String format, int trigger, long mediaTimeMs);

      void onDroppedFrames(int count, long elapsed);

      void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

   }

   /**
    * Unlike the listener fields below, this field and errorListener are not cleared by
    * notifyReleased.
    */
   private TrackEventListener trackEventListener;

   /**
    * All ten are set to null in notifyReleased. Several are named after a different callback than
    * their setter; each setter notes where its listener is used.
    */
   private PlaybackControl.ProgressListener bufferingListener = null;
   private PlaybackControl.PrepareListener completionListener = null;
   private PlaybackControl.ErrorListener loadErrorListener = null;
   private PlaybackControl.CompletionListener preparedListener = null;
   private PlaybackControl.SourceListener renderingStartedListener = null;
   private PlaybackControl.CueListener textListener = null;
   private PlaybackControl.StateListener stateListener = null;
   private PlaybackControl.VideoSizeListener videoSizeListener = null;
   private PlaybackControl.Track unusedListener = null;
   private PlaybackControl.PreparedListener releaseListener = null;

   /**
    * prepare moves IDLE to BUILDING and onRenderersBuilt moves BUILDING to BUILT. A build failure,
    * onPlayerError or release sets it back to IDLE.
    */
   private enum RendererBuildingState {
      /**
       * The renderers are not built.
       */
      IDLE,

      /**
       * The renderers are being built in the background.
       */
      BUILDING,

      /**
       * The renderers are built.
       */
      BUILT
   }

}
