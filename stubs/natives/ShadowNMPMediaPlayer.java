// Stand-in for the native player library of the player SDK (libnmpsdk and its mc_* codecs, which exist for
// Android devices only): the native methods of dorsafen.nmp.sdk.NMPMediaPlayer, run by the host (Robolectric)
// in their place (see README: robolectric.properties instruments the SDK's packages and names these shadows;
// System.loadLibrary is a no-op there). A plain renderer: it takes a source, prepares, plays with the clock,
// pauses, seeks and stops, and tells each step to the Java player through postEventFromNative as the
// library does. It decodes nothing, so it knows no duration, video size or tracks.
package natives;

import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

@Implements(className = "dorsafen.nmp.sdk.NMPMediaPlayer", isInAndroidSdk = false)
public class ShadowNMPMediaPlayer extends ShadowMediaPlayer {

    // the message types of NMPMediaPlayer's event handler
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_STARTED = 6;
    private static final int MEDIA_PAUSED = 7;
    private static final int MEDIA_STOPPED = 8;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_ERROR_UNKNOWN = 1;

    @RealObject
    private Object player;
    private Object cookie;
    private String path;
    private boolean prepared;
    private boolean playing;
    private long position;
    private long positionTime;

    @Implementation
    protected void native_setup(Object mediaplayerThis, long audDefSampleRate, int audDefBufSizeInFrames) {
        cookie = mediaplayerThis;
    }

    @Implementation
    protected void _setDataSource(String path, String[] keys, String[] values) {
        this.path = path;
    }

    @Implementation
    protected void prepare() {
        if (path == null) {
            throw new IllegalStateException("prepare called before setDataSource");
        }
        prepared = true;
    }

    @Implementation
    protected void prepareAsync() {
        if (path == null) {
            post(MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        prepared = true;
        post(MEDIA_PREPARED, 0, 0);
    }

    @Implementation
    protected void _start() {
        if (prepared && !playing) {
            positionTime = SystemClock.uptimeMillis();
            playing = true;
            post(MEDIA_STARTED, 0, 0);
        }
    }

    @Implementation
    protected void _pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            post(MEDIA_PAUSED, 0, 0);
        }
    }

    @Implementation
    protected void _stop() {
        playing = false;
        prepared = false;
        position = 0;
        post(MEDIA_STOPPED, 0, 0);
    }

    @Implementation
    protected void _seekTo(int msec) {
        position = Math.max(0, msec);
        positionTime = SystemClock.uptimeMillis();
        post(MEDIA_SEEK_COMPLETE, 0, 0);
    }

    @Implementation
    protected void _reset() {
        playing = false;
        prepared = false;
        path = null;
        position = 0;
    }

    @Implementation
    protected void _release() {
        _reset();
    }

    @Implementation
    protected int getCurrentPosition() {
        long current = position;
        if (playing) {
            current += SystemClock.uptimeMillis() - positionTime;
        }
        return (int) current;
    }

    @Implementation
    protected int getDuration() {
        return 0;
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }

    /** Hands the Java player its track list, which is empty: nothing is demuxed. */
    @Implementation
    protected void _getTrackInfo() {
        try {
            Class<?> trackInfo = Class.forName("dorsafen.nmp.sdk.NMPTrackInfo", false, player.getClass().getClassLoader());
            Method copy = player.getClass().getDeclaredMethod("copyTrackInfo", Array.newInstance(trackInfo, 0).getClass());
            copy.setAccessible(true);
            copy.invoke(player, Array.newInstance(trackInfo, 0));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The seekable range is what has been played so far. */
    @Implementation
    protected void _getSeekableRangeInfo(long[] seekable) {
        seekable[0] = 0;
        seekable[1] = getCurrentPosition();
    }

    @Implementation
    protected String _getProgramDateTime() {
        return null;
    }

    @Implementation
    protected int getStatisticNumber(int statisticId) {
        return 0;
    }

    @Implementation
    protected String getStatisticString(int statisticId) {
        return "";
    }

    @Implementation
    protected int setDebugLogs(int level, int enable, int seconds) {
        return 0;
    }

    // Rendering settings: nothing is rendered.
    @Implementation
    protected void _setVideoSurface(Surface surface) {
    }

    @Implementation
    protected void _surfaceChanged(int width, int height) {
    }

    @Implementation
    protected void resetVideoSurface() {
    }

    @Implementation
    protected void _selectOrDeselectTrack(int index, boolean select) {
    }

    @Implementation
    protected void _setMaxBandwidth(int bandWidth) {
    }

    @Implementation
    protected void _setTrackDown(boolean enable) {
    }

    @Implementation
    protected void _setTrackDownThreshold(float ratio) {
    }

    @Implementation
    protected void native_finalize() {
    }

    private void post(int what, int arg1, int arg2) {
        try {
            Method postEvent = player.getClass().getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
            postEvent.setAccessible(true);
            postEvent.invoke(player, cookie, what, arg1, arg2, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
