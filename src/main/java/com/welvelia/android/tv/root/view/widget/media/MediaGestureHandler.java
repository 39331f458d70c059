/*
 * Turns one- and two-finger touches on a media surface into seek, volume, brightness and zoom
 * changes on a GestureTarget, and long horizontal swipes into skip requests. onTouchEvent drops
 * touches in an edge band and routes the rest. Down snapshots the start point and target values;
 * move picks a state once the finger passes 20 dp, then maps the offset from the start onto the
 * target; up applies a last move, ends seeks, fires skips and resets. All steps share the state
 * field, which changes only through setState. setState reports each change to the target and
 * filters states in SEEK_ONLY mode.
 */
package com.welvelia.android.tv.root.view.widget.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.helpers.DisplayDensity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaGestureHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MediaGestureHandler.class);

    public enum GestureState {
        NONE,
        ABSOLUTE,
        VOLUME,
        BRIGHTNESS,
        SEEK,
        ZOOM
    }


    public interface GestureTarget {

        int getDuration();

        int getPosition();

        int getVolume();

        void setVolume(int volume);

        int getMaxVolume();

        float getBrightness();

        void setBrightness(float brightness);

        float getMaxBrightness();

        int getWidth();

        int getHeight();

        void onAbsoluteStart(int currentX, int currentY);

        void onAbsoluteMove(int currentX, int previousX , int currentY, int previousY);

        void onAbsoluteEnd(int currentX, int previousX, int currentY, int previousY);

        void onSkipBackward();

        void onSkipForward();

        void onSeekEnd();

        void seekTo(int positionMsec, long deltaMsec);

        int getVideoWidth();

        void setZoom(double zoom);

        void onGestureEnd();

        void onStateChanged(GestureState old, GestureState current);
    }

    public enum GestureMode {
        DEFAULT,
        SEEK_ONLY
    }

    protected final MainView host;
    protected final GestureTarget target;
    protected final boolean brightnessEnabled;
    protected final boolean seekEnabled;
    /**
     * ABSOLUTE is never entered by this class's own touch handling; once set from outside, it
     * survives the end of a touch.
     */
    protected GestureState state = GestureState.NONE;

    /**
     * These are captured on ACTION_DOWN, and every later move is measured from them rather than
     * from the previous event, so values do not drift.
     */
    protected float startX;
    protected float startY;
    protected int startVolume;
    protected int startPosition;
    protected float startBrightness;
    protected boolean zoomEnabled = true;
    protected GestureMode mode = GestureMode.DEFAULT;

    /**
     * Taken when the second finger goes down; applyZoom scales from these.
     */
    protected float startZoom;
    protected double initialDistance;
    /**
     * Width in pixels of the ignored band, read once from a dimension resource.
     */
    protected Float edgeZone;

    public MediaGestureHandler(MainView host, GestureTarget target, boolean brightnessEnabled, boolean seekEnabled) {
        this.host = host;
        this.target = target;
        this.brightnessEnabled = brightnessEnabled;
        this.seekEnabled = seekEnabled;
        this.edgeZone = host.getActivity().getResources().getDimension(R.dimen.mediaplayer_gesture_layer_annihilation_zone);
    }

    /**
     * Switching modes also drops any current gesture back to NONE.
     */
    public void setMode(GestureMode mode) {
        this.mode = mode;
        this.setState(GestureState.NONE);
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    protected void onActionDown(MotionEvent ev) {
        startX = ev.getX();
        startY = ev.getY();
        startVolume = this.target.getVolume();
        startPosition = this.target.getPosition();
        startBrightness = this.target.getBrightness();
        // A negative brightness is treated as the midpoint 0.5, so brightness gestures start from
        // a usable value.
        if (startBrightness < 0) {
            startBrightness = 0.5f;
        }

        switch (this.state) {
            case ABSOLUTE:
                target.onAbsoluteStart(Math.round(startX), Math.round(startY));
                break;

            case NONE:
            default:
                // Clears any other leftover state, such as ZOOM from a previous pinch, before the
                // new touch.
                setState(GestureState.NONE);
                break;
        }
    }

    protected boolean onActionMove(MotionEvent ev) {
        final int w = target.getWidth();
        final int h = target.getHeight();

        final float x = ev.getX();
        final float y = ev.getY();
        final float dx = x - startX;
        final float dy = y - startY;

        final double dist = Math.sqrt(dx * dx + dy * dy);

        switch (state) {
            case NONE:
                if (dist > DisplayDensity.dpToPx(host.getActivity(), 20f)) {
                    // User just confirmed a gesture

                    if (Math.abs(dy) < Math.abs(dx)) {
                        // When seeking is off, mostly horizontal motion leaves the state at NONE,
                        // so later moves re-enter this check; they still return true.
                        if(seekEnabled) {
                            setState(GestureState.SEEK);
                        }
                    } else if (brightnessEnabled && startX <= target.getWidth() / 2) {
                        setState(GestureState.BRIGHTNESS);
                    } else {
                        setState(GestureState.VOLUME);
                    }
                } else {
                    return false;
                }
                break;

            case ZOOM:
                applyZoom(ev);
                break;

            case SEEK:
                final int duration = this.target.getDuration();
                // The offset as a share of the width scales the full duration. With w 1000,
                // duration 600000 ms and dx 250, the position becomes startPosition + 150000,
                // clamped to [0, duration]. The second argument is the change from the start.
                final int delta = Math.max(0, Math.min(duration, (int) (dx * duration / w) + startPosition));
                this.target.seekTo(delta, delta - startPosition);
                break;

            case VOLUME:
                // Upward motion has negative dy, hence the negation. With h 1000, max volume 15
                // and dy -400, vdelta is 6 steps above the start volume, clamped to [0, max].
                final int vdelta = (int) (-dy * this.target.getMaxVolume() / h);
                final int volume = Math.max(0, Math.min(this.target.getMaxVolume(), vdelta + startVolume));
                this.target.setVolume(volume);
                break;

            case BRIGHTNESS:
                // Uses the same scaling as volume but in float, clamped to [0, max brightness].
                final float bdelta = -dy * this.target.getMaxBrightness() / h;
                final float brightness = Math.max(0.f, Math.min(target.getMaxBrightness(), bdelta + startBrightness));
                this.target.setBrightness(brightness);
                break;

            case ABSOLUTE:
                target.onAbsoluteMove(Math.round(x), w, Math.round(y), h);
                // The move reaches the target before this check, so small motions are still
                // forwarded even though they report false.
                if (dist <= DisplayDensity.dpToPx(host.getActivity(), 20f)) {
                    return false;
                }
                break;
        }
        // Only motions below the threshold in NONE or ABSOLUTE state return false
        return true;
    }


    protected void onActionUp(MotionEvent ev) {
        // The release point runs as a final move so the last value is applied; its result tells
        // whether the touch counted as a gesture.
        final boolean moved = onActionMove(ev);

        final float x = ev.getX();
        final float y = ev.getY();

        switch (state) {
            case SEEK:
                if (seekEnabled) {
                    target.onSeekEnd();
                }
                break;
        }

        // Skip only if seek gesture is not globally enabled and no gesture has been fired within motion event
        // and motion size has reached the minimum
        if (!seekEnabled && this.state == GestureState.NONE) {
            final float dx = x - startX;
            final float dy = y - startY;

            final double dist = Math.sqrt(dx * dx + dy * dy);

            // Ignore event if not large enough
            if (dist > DisplayDensity.dpToPx(host.getActivity(), 100f) &&
                    Math.abs(dy) < Math.abs(dx)) {
                // User has not confirmed any gesture yet
                if (dx > 0) {
                    target.onSkipForward();
                } else {
                    target.onSkipBackward();
                }
            }

        }

        // Explicitly reset all modifiers
        switch (state) {
            case ABSOLUTE:
                target.onAbsoluteEnd(Math.round(startX), Math.round(startY), Math.round(x), Math.round(y));
                break;
            // Every state except ABSOLUTE ends with the touch.
            default:
                setState(GestureState.NONE);
                break;
        }

        // Fires only when the final move stayed within 20 dp of the start while in NONE or
        // ABSOLUTE.
        if (!moved) {
            target.onGestureEnd();
        }
    }

    protected void applyZoom(MotionEvent ev) {
        final int w = target.getWidth();
        final int h = target.getHeight();

        // Other pointer counts leave the zoom unchanged.
        if (ev.getPointerCount() == 2) {

            final double maxDist = Math.sqrt(w * w + h * h);
            final float deltaX = ev.getX(0) - ev.getX(1);
            final float deltaY = ev.getY(0) - ev.getY(1);
            final double currDist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);


            // Spread change is measured against the view diagonal. For a 600 x 800 view the
            // diagonal is 1000, so spreading the fingers 200 px further adds 0.2 to the start
            // zoom, clamped to [0.1, 1.5].
            final double delta = (currDist - initialDistance) / maxDist;
            final double zoom = Math.max(0.1f, Math.min(1.5f, startZoom + delta));
            target.setZoom(zoom);
        }
    }

    protected void startZoom(MotionEvent ev) {
        if (zoomEnabled) {
            setState(GestureState.ZOOM);
            // Video width over view width, e.g. 1920 over 1280 gives 1.5. In SEEK_ONLY mode
            // setState ignores ZOOM, so these values are recorded but never used by moves.
            startZoom = (float) target.getVideoWidth() / target.getWidth();
            final float deltaX = ev.getX(0) - ev.getX(1);
            final float deltaY = ev.getY(0) - ev.getY(1);
            initialDistance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }
    }

    /**
     * Setting the current state again does nothing and reports nothing. Otherwise the target gets
     * the old and new state before the field changes. SEEK_ONLY silently drops BRIGHTNESS, VOLUME
     * and ZOOM.
     */
    public void setState(GestureState state) {
        if (state != this.state) {

            switch (this.mode) {
                case DEFAULT:
                    this.target.onStateChanged(this.state, state);
                    this.state = state;
                    break;

                case SEEK_ONLY:
                    switch (state) {
                        case BRIGHTNESS:
                        case VOLUME:
                        case ZOOM:
                            break;

                        default:
                            this.target.onStateChanged(this.state, state);
                            this.state = state;
                            break;
                    }
                    break;

            }


        }
    }



    // Touches near the right, top or bottom screen edge are ignored
    private boolean isInEdgeZone(MotionEvent ev) {
        float rawX = ev.getRawX();
        float rawY = ev.getRawY();
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics, available from API 17, measures the whole display including system bars;
        // older versions use getMetrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((WindowManager) host.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(dm);
        } else {
            ((WindowManager) host.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getRealMetrics(dm);
        }

        // Raw coordinates are screen-relative, matching the display metrics rather than the view
        // size.
        return rawX > dm.widthPixels - edgeZone || rawY < edgeZone || rawY >dm.heightPixels - edgeZone;
    }

    @TargetApi(8)
    public void onTouchEvent(MotionEvent ev) {

        // Events inside the band are dropped whatever their action, including ACTION_UP, so a
        // touch that ends there gets no release handling.
        if (!isInEdgeZone(ev)) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    onActionDown(ev);
                    break;

                case MotionEvent.ACTION_MOVE:
                    onActionMove(ev);
                    break;

                case MotionEvent.ACTION_UP:
                    onActionUp(ev);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (state == GestureState.ZOOM) {
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // In DEFAULT mode a second finger starts a pinch when zoom is enabled,
                    // replacing any one-finger state.
                    this.startZoom(ev);
                    break;
            }
        }
    }

}
