/*
 * Draws glowing finger trails on a touch surface and turns one- or two-finger swipes and taps into
 * remote-control commands. onTouchEvent records up to two pointers into a first and a second slot
 * (point lists, trail and circle paths, start points) and rebuilds the trails on moves. On each
 * lift it classifies that finger's start-to-end movement with GestureClassifier and stores the
 * result in the shared gestures array. When pointerState shows a single tracked finger lifting,
 * dispatchGesture merges the stored results and hands one SlideDirection to touchListener. The
 * default touchListener sends the matching RcCommand through the application's RemoteControl, and
 * onDraw paints the paths that onTouchEvent stored.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.service.RemoteControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

public class TrackpadView extends View {

	private static final Logger LOG = LoggerFactory.getLogger(TrackpadView.class);

	/**
	 * GestureClassifier only ever returns the four SLIDE_ONE values or ON_ONE_SINGLE_TAP.
	 * dispatchGesture produces the SLIDE_TWO values when both fingers agree, and UNKNOWN marks an
	 * empty slot or fingers that disagree.
	 */
	public enum SlideDirection {
		SLIDE_ONE_TO_THE_RIGHT,
		SLIDE_ONE_TO_THE_LEFT,
		SLIDE_ONE_TO_THE_TOP,
		SLIDE_ONE_TO_THE_BOTTOM,
		SLIDE_TWO_TO_THE_RIGHT,
		SLIDE_TWO_TO_THE_LEFT,
		SLIDE_TWO_TO_THE_TOP,
		SLIDE_TWO_TO_THE_BOTTOM,
		ON_ONE_SINGLE_TAP,
		UNKNOWN
	}

	private Paint firstTrailPaint;
	private Paint secondTrailPaint;
	private Paint circlePaint;
	private Paint bitmapPaint;

	private Bitmap offscreenBitmap;
	private Canvas offscreenCanvas;

	private Path firstTrailPath;
	private Path secondTrailPath;
	private Path firstCirclePath;
	private Path secondCirclePath;

	/**
	 * Recent positions of each finger slot, oldest first; onTouchEvent caps each list at 11
	 * entries, and the first entry is both the trail's tail and the gradient's start.
	 */
	private ArrayList<TouchPoint> firstPoints = new ArrayList<>();
	private ArrayList<TouchPoint> secondPoints = new ArrayList<>();

	/**
	 * Index 0 holds the classified gesture of the first finger slot and index 1 that of the
	 * second; UNKNOWN in index 1 tells dispatchGesture the gesture used one finger. Both go back
	 * to UNKNOWN after each dispatch or cancel.
	 */
	private SlideDirection[] gestures = {SlideDirection.UNKNOWN, SlideDirection.UNKNOWN};

	/**
	 * 0 when idle, 1 after ACTION_DOWN, 2 after a second finger lands; a lift steps it from 2 to
	 * 1, and a lift seen at 1 dispatches, which returns it to 0.
	 */
	private int pointerState = 0;
	private TouchPoint firstStartPoint;
	private TouchPoint secondStartPoint;


	private GestureDetector gestureDetector;
	private RemoteControl playerController;

	public TrackpadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initServices();
		initPaints();
	}

	private void initServices() {
		gestureDetector = new GestureDetector(getContext(), new TapListener());

		// Requires the application context to be an SFRTvApplication; otherwise the cast throws
		// ClassCastException during construction.
		playerController = ((SFRTvApplication) getContext().getApplicationContext()).getServiceProvider().getRemoteControl();
	}

	private void initPaints() {
		firstTrailPath = new Path();
		firstCirclePath = new Path();
		secondTrailPath = new Path();
		secondCirclePath = new Path();

		firstTrailPaint = new Paint();
		firstTrailPaint.setColor(0x25C5E51A);
		firstTrailPaint.setAntiAlias(true);
		firstTrailPaint.setStrokeWidth(50f);
		firstTrailPaint.setStyle(Paint.Style.STROKE);
		firstTrailPaint.setStrokeJoin(Paint.Join.ROUND);
		firstTrailPaint.setStrokeCap(Paint.Cap.ROUND);

		// Copies the first trail's settings; the two paints differ only through the shader each
		// finger gets in ACTION_MOVE.
		secondTrailPaint = new Paint(firstTrailPaint);

		circlePaint = new Paint();
		circlePaint.setColor(0x80C5E51A);
		circlePaint.setAntiAlias(true);
		circlePaint.setStrokeWidth(2f);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeJoin(Paint.Join.ROUND);
		circlePaint.setStrokeCap(Paint.Cap.ROUND);
		circlePaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.OUTER));


		bitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The bitmap is recreated at every size change so that it matches the view; onDraw draws
		// it beneath the paths.
		offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		offscreenCanvas = new Canvas(offscreenBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap is drawn first, then each slot's trail and its circle, so the finger circles
		// lie on top of the trails.
		canvas.drawBitmap(offscreenBitmap, 0, 0, bitmapPaint);

		canvas.drawPath(firstTrailPath, firstTrailPaint);
		canvas.drawPath(firstCirclePath, circlePaint);

		canvas.drawPath(secondTrailPath, secondTrailPaint);
		canvas.drawPath(secondCirclePath, circlePaint);

	}

	// returns true if event.getAction() belongs to accepted set (no matter pointer count or id)
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Keep parents from intercepting the touch stream
		getParent().requestDisallowInterceptTouchEvent(true);

		final int action = event.getAction();
		final int pointerCount = event.getPointerCount();
		// Extracts the pointer index that an ACTION_POINTER_DOWN or ACTION_POINTER_UP refers to;
		// for example, a pointer-up action of 0x0106 gives index 1. For other actions these bits
		// are 0.
		int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		event.getPointerId(index);
		float x = event.getX(index);
		float y = event.getY(index);
		// x2 and y2 start at the acting pointer's position; the loop below overwrites them with
		// pointer 1's position when a second pointer is present.
		float x2 = event.getX(index);
		float y2 = event.getY(index);

		// Only the first two pointers are tracked; any pointer beyond index 1 ends the loop.
		for (int i = 0; i < pointerCount; i++) {
			if (i == 0) {
				x = event.getX(i);
				y = event.getY(i);

				// Keeps at most 11 points: at size 11 the oldest point is dropped before the new
				// one is added, so the size stays 11. The trail is cleared because it still
				// contains the dropped point, and ACTION_MOVE rebuilds it from the list.
				if (firstPoints.size() > 10) {
					firstPoints.remove(0);
					firstTrailPath.reset();
				}

				firstPoints.add(new TouchPoint(x, y));

				firstCirclePath.reset();
				// A 30 px circle marks the finger's current position and is rebuilt at every
				// event.
				firstCirclePath.addCircle(x, y, 30f, Path.Direction.CCW);
			} else if (i == 1) {
				x2 = event.getX(i);
				y2 = event.getY(i);

				if (secondPoints.size() > 10) {
					secondPoints.remove(0);
					secondTrailPath.reset();
				}

				secondPoints.add(new TouchPoint(x2, y2));

				secondCirclePath.reset();
				secondCirclePath.addCircle(x2, y2, 30f, Path.Direction.CCW);
			} else
				break;

		}

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// The earliest stored point becomes the start of the swipe that ACTION_UP
				// measures.
				firstStartPoint = firstPoints.get(0);
				pointerState = 1;

				firstTrailPath.reset();
				firstTrailPath.moveTo(x, y);

				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// The second finger's earliest stored point is its swipe start, which is measured
				// when it lifts.
				secondStartPoint = secondPoints.get(0);
				pointerState = 2;

				secondTrailPath.reset();
				secondTrailPath.moveTo(x, y);
				break;


			// Rebuilds each tracked finger's trail as a polyline through its stored points, with a
			// gradient from the oldest point toward the current position so the alpha rises toward
			// the finger.
			case MotionEvent.ACTION_MOVE: {
				for (int i = 0; i < pointerCount; i++) {

					if (i == 0) {
						firstTrailPath.moveTo(firstPoints.get(0).x, firstPoints.get(0).y);

						for (int p = 1; p < firstPoints.size(); p++) {
							firstTrailPath.lineTo(firstPoints.get(p).x, firstPoints.get(p).y);
						}

						LinearGradient gradient = new LinearGradient(firstPoints.get(0).x, firstPoints.get(0).y, x, y,
								new int[]{(0x10C5E51A), (0x80C5E51A)}, null, Shader.TileMode.CLAMP);
						firstTrailPaint.setShader(gradient);

					} else if (i == 1) {
						secondTrailPath.moveTo(secondPoints.get(0).x, secondPoints.get(0).y);

						for (int p = 1; p < secondPoints.size(); p++) {
							secondTrailPath.lineTo(secondPoints.get(p).x, secondPoints.get(p).y);
						}

						LinearGradient gradient = new LinearGradient(secondPoints.get(0).x, secondPoints.get(0).y, x2, y2,
								new int[]{(0x10C5E51A), (0x80C5E51A)}, null, Shader.TileMode.CLAMP);
						secondTrailPaint.setShader(gradient);
					} else
						break;
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
				if (index == 0) {
					// The first finger lifted: the remaining finger takes over the first slot and the
					// lifted finger's data moves to the second slot, so it is classified and cleared below.
					ArrayList<TouchPoint> points = firstPoints;
					firstPoints = secondPoints;
					secondPoints = points;
					Path path = firstTrailPath;
					firstTrailPath = secondTrailPath;
					secondTrailPath = path;
					path = firstCirclePath;
					firstCirclePath = secondCirclePath;
					secondCirclePath = path;
					TouchPoint start = firstStartPoint;
					firstStartPoint = secondStartPoint;
					secondStartPoint = start;
					// The lifted finger is pointer 0, so its position becomes the end point
					// classified for the second slot, which now holds that finger's data.
					x2 = x;
					y2 = y;
				}

				// With pointerState 1, the second slot's result is dispatched at once, together
				// with whatever gestures[0] holds.
				if (pointerState == 1) {
					gestures[1] = GestureClassifier.classifyGesture(secondStartPoint.x, x2, secondStartPoint.y, y2);

					dispatchGesture();

				} else if (pointerState == 2) {
					// With two fingers down, the lifting finger's result waits in gestures[1]
					// until the remaining finger's ACTION_UP. For example, if both fingers swipe
					// left, this lift stores SLIDE_ONE_TO_THE_LEFT, the final lift stores the same
					// value in gestures[0], and dispatchGesture sends SLIDE_TWO_TO_THE_LEFT.
					gestures[1] = GestureClassifier.classifyGesture(secondStartPoint.x, x2, secondStartPoint.y, y2);

					pointerState = 1;
				}

				// The second slot is emptied after every pointer lift, so the next
				// ACTION_POINTER_DOWN starts a fresh trail and start point.
				secondTrailPath.reset();
				secondCirclePath.reset();
				secondPoints.clear();
				break;

			case MotionEvent.ACTION_UP:
				// Compares the first slot's start with the last pointer's final position; a lift
				// within 10 px on both axes counts as a tap.
				gestures[0] = GestureClassifier.classifyGesture(firstStartPoint.x, x, firstStartPoint.y, y);

				if (pointerState == 1) {
					dispatchGesture();

				} else if (pointerState == 2) {
					pointerState = 1;
				}

				firstTrailPath.reset();
				firstCirclePath.reset();
				firstPoints.clear();
				break;

			// Cancellation drops all tracked points, paths and gestures without sending anything.
			case MotionEvent.ACTION_CANCEL:
				firstPoints.clear();
				secondPoints.clear();
				firstTrailPath.reset();
				firstCirclePath.reset();
				secondTrailPath.reset();
				secondCirclePath.reset();
				gestures[0] = SlideDirection.UNKNOWN;
				gestures[1] = SlideDirection.UNKNOWN;
				pointerState = 0;
				break;

			// Other actions skip the redraw and report the event as not consumed.
			default:
				return false;
		}

		// Every handled action redraws the view, so the trails and circles follow the fingers.
		invalidate();

		return true;
	}

	/**
	 * Method taking care of dispatching the proper command regarding the gesture detected
	 */
	private void dispatchGesture() {

		SlideDirection direction;

		// UNKNOWN in gestures[1] means only one finger was classified, so that result is sent
		// unchanged, including ON_ONE_SINGLE_TAP.
		if (gestures[1] == SlideDirection.UNKNOWN) {
			direction = gestures[0];

			touchListener.onGesture(direction);

		} else {
			// Both fingers must agree to produce a gesture; for example, RIGHT plus TOP gives
			// UNKNOWN. Two taps stay ON_ONE_SINGLE_TAP because the switch below has no case for
			// it.
			if (gestures[0] == gestures[1])
				direction = gestures[0];
			else
				direction = SlideDirection.UNKNOWN;

			switch (direction) {
				case SLIDE_ONE_TO_THE_RIGHT:
					direction = SlideDirection.SLIDE_TWO_TO_THE_RIGHT;
					break;

				case SLIDE_ONE_TO_THE_LEFT:
					direction = SlideDirection.SLIDE_TWO_TO_THE_LEFT;
					break;

				case SLIDE_ONE_TO_THE_TOP:
					direction = SlideDirection.SLIDE_TWO_TO_THE_TOP;
					break;

				case SLIDE_ONE_TO_THE_BOTTOM:
					direction = SlideDirection.SLIDE_TWO_TO_THE_BOTTOM;
					break;
			}

			touchListener.onGesture(direction);
		}

		// These resets let the next touch sequence start with no stored results and an idle
		// pointerState.
		gestures[0] = SlideDirection.UNKNOWN;
		gestures[1] = SlideDirection.UNKNOWN;

		pointerState = 0;
	}

	/**
	 * Maps each direction to one RcCommand with press type RELEASE and sends it through
	 * playerController. SLIDE_TWO_TO_THE_RIGHT and UNKNOWN send nothing, and a
	 * RemoteControlException thrown by sendCommand ends the call with no further action.
	 */
	private TrackpadTouchListener touchListener = new TrackpadTouchListener() {
		public void onGesture(SlideDirection direction) {
			try {
				switch (direction) {
					case SLIDE_ONE_TO_THE_RIGHT:
						playerController.sendCommand(new RcCommand(RcCommand.RcKeyCode.GO_RIGHT, RcCommand.RcPressType.RELEASE));
						break;

					case SLIDE_ONE_TO_THE_LEFT:
						playerController.sendCommand(new RcCommand(RcCommand.RcKeyCode.GO_LEFT, RcCommand.RcPressType.RELEASE));
						break;

					case SLIDE_ONE_TO_THE_TOP:
						playerController.sendCommand(new RcCommand(RcCommand.RcKeyCode.GO_UP, RcCommand.RcPressType.RELEASE));
						break;

					case SLIDE_ONE_TO_THE_BOTTOM:
						playerController.sendCommand(new RcCommand(RcCommand.RcKeyCode.GO_DOWN, RcCommand.RcPressType.RELEASE));
						break;

					case SLIDE_TWO_TO_THE_LEFT:
						playerController.sendCommand(new RcCommand(RcCommand.RcKeyCode.BACK, RcCommand.RcPressType.RELEASE));
						break;

					case SLIDE_TWO_TO_THE_TOP:
						playerController.sendCommand(new RcCommand(RcCommand.RcKeyCode.CHANNEL_UP, RcCommand.RcPressType.RELEASE));
						break;

					case SLIDE_TWO_TO_THE_BOTTOM:
						playerController.sendCommand(new RcCommand(RcCommand.RcKeyCode.CHANNEL_DOWN, RcCommand.RcPressType.RELEASE));
						break;

					case ON_ONE_SINGLE_TAP:
						playerController.sendCommand(new RcCommand(RcCommand.RcKeyCode.OK, RcCommand.RcPressType.RELEASE));
						break;

					default:
						break;
				}
			} catch (RemoteControl.RemoteControlException e) {
			}
		}
	};

	public TrackpadTouchListener getTrackPadTouchListener() {
		return touchListener;
	}

	/**
	 * The given listener receives every dispatched gesture in place of the default one, so the
	 * view no longer sends commands itself.
	 */
	public void setTrackPadTouchListener(TrackpadTouchListener listener) {
		touchListener = listener;
	}

	public interface TrackpadTouchListener {
		void onGesture(SlideDirection direction);
	}

	public static class GestureClassifier {

		/**
		 * Movement of up to 10 px on both axes counts as a tap rather than a slide.
		 */
		private static final float SINGLE_PIXEL_MARGIN = 10f;

		/**
		 * The parameters are start x, end x, start y and end y, in that order.
		 */
		public static SlideDirection classifyGesture(float x1, float x2, float y1, float y2) {

			SlideDirection direction;

			float deltaY = y2 - y1;
			float deltaX = x2 - x1;

			// Example: from (100, 100) to (160, 130), deltaX is 60 and deltaY is 30; this is not a
			// tap, X dominates and is positive, so the result is SLIDE_ONE_TO_THE_RIGHT.
			if (Math.abs(deltaX) <= SINGLE_PIXEL_MARGIN && (Math.abs(deltaY) <= SINGLE_PIXEL_MARGIN)) {
				direction = SlideDirection.ON_ONE_SINGLE_TAP;
			} else if (Math.abs(deltaX) > Math.abs(deltaY))
				if (deltaX > 0)
					direction = SlideDirection.SLIDE_ONE_TO_THE_RIGHT;
				else
					direction = SlideDirection.SLIDE_ONE_TO_THE_LEFT;
			else {
				// Equal horizontal and vertical movement falls into this vertical branch. Screen y
				// grows downward, so a positive deltaY means a slide to the bottom.
				if (deltaY > 0)
					direction = SlideDirection.SLIDE_ONE_TO_THE_BOTTOM;
				else
					direction = SlideDirection.SLIDE_ONE_TO_THE_TOP;
			}

			return direction;
		}

	}

	/**
	 * Turns a single tap confirmed by gestureDetector into ON_ONE_SINGLE_TAP for whichever touch
	 * listener is currently set.
	 */
	private class TapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			touchListener.onGesture(SlideDirection.ON_ONE_SINGLE_TAP);
			return true;
		}
	}

	private class TouchPoint {
		float x;
		float y;

		public TouchPoint(float xx, float yy) {
			x = xx;
			y = yy;
		}
	}
}
