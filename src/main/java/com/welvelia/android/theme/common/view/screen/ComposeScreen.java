/*
 * Builds a screen from four stacked containers: shortcuts, a right panel, a right overlay and a
 * main animator, chosen by index through getLayer. The right panel and overlay are raised with an
 * elevation and sized to 40% of the window width, and the overlay starts hidden. showLayer puts a
 * content view into a layer and makes it visible. showRight and showOverlay only toggle
 * visibility. Both use the layerShown flags as the record of each layer's state. A rightward
 * horizontal fling or a close button hides the right panel or the overlay, and release detaches
 * those handlers.
 */
package com.welvelia.android.theme.common.view.screen;

import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.animation.AnimatorHelper;
import com.welvelia.android.theme.helper.DisplayMetricsUtil;
import com.welvelia.android.theme.widget.SFRViewAnimator;
import com.welvelia.android.theme.widget.ThemeGestureFrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposeScreen implements ViewProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ComposeScreen.class);

    private final ViewGroup root;
    private final SFRViewAnimator mainAnimator;
    private final FrameLayout shortcutLayout;
    private final ThemeGestureFrameLayout rightLayout;
    private final ThemeGestureFrameLayout rightOverlay;

    /**
     * Indexed by layer number 0 to 3. Holds the visibility this class last set, not the view's
     * actual visibility, so changes made to the containers from outside are not seen by
     * setLayerVisible.
     */
    private final boolean[] layerShown = { false, false, false, false };

    private final GestureDetectorCompat rightGestures;
    private final GestureDetectorCompat overlayGestures;
    private final View overlayCloseButton;
    private final View rightCloseButton;
    /**
     * Besides attaching the overlay gesture detector, this flag makes showLayer add the overlay
     * close button to layer 2.
     */
    private boolean gesturesEnabled;
    /**
     * Makes showLayer add the right close button to layer 1. Both the right and overlay close
     * buttons are only ever added there.
     */
    private boolean leftCloseEnabled;

    public ComposeScreen(LayoutInflater inflater, ViewGroup parent) {
        root = (ViewGroup) inflater.inflate(R.layout.theme_compose_screen, parent, false);
        mainAnimator = (SFRViewAnimator) root.findViewById(R.id.theme_compose_main);
        shortcutLayout = (FrameLayout) root.findViewById(R.id.theme_compose_shortcut);
        rightLayout = (ThemeGestureFrameLayout) root.findViewById(R.id.theme_compose_right);
        ViewCompat.setElevation(rightLayout, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.theme_compose_elevation));
        // Truncated to an int, so a window 1080 px wide gives 0.4 * 1080 = 432 px for both side
        // containers.
        final int rightWidth = (int) (0.4 * DisplayMetricsUtil.getWindowMetrics(inflater.getContext()).widthPixels);
        final ViewGroup.LayoutParams rightParams = rightLayout.getLayoutParams();
        // The width is only applied when the inflated layout supplied layout params.
        if (rightParams != null) {
            rightParams.width = rightWidth;
        }
        rightOverlay = (ThemeGestureFrameLayout) root.findViewById(R.id.theme_compose_right_overlay);
        ViewCompat.setElevation(rightOverlay, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.theme_compose_elevation));
        final ViewGroup.LayoutParams overlayParams = rightOverlay.getLayoutParams();
        if (overlayParams != null) {
            overlayParams.width = rightWidth;
        }
        // Hidden here so the overlay matches its initial layerShown value of false.
        rightOverlay.setVisibility(View.GONE);

        rightGestures = new GestureDetectorCompat(rightLayout.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only a mostly horizontal swipe toward the right counts. For example, from (100,
                // 200) to (300, 250) gives diffX 200 against diffY 50, so the right panel is
                // hidden. Returning true marks the fling as consumed.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (diffX > 0) {
                        showRight(false);
                        result = true;
                    }
                }
                return result;
            }
        });

        overlayGestures = new GestureDetectorCompat(rightOverlay.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Same test as for the right panel. From (300, 100) to (120, 110), diffX is -180,
                // so nothing closes and false is returned.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (diffX > 0) {
                        showOverlay(false);
                        result = true;
                    }
                }
                return result;
            }
        });

        // Inflated against rightOverlay only to get its layout params, without attaching it.
        // showLayer attaches it the first time a view is shown in the overlay while gestures are
        // enabled.
        overlayCloseButton = inflater.inflate(R.layout.theme_close_button, rightOverlay, false);
        overlayCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverlay(false);
            }
        });

        rightCloseButton = inflater.inflate(R.layout.theme_close_button, rightLayout, false);
        rightCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRight(false);
            }
        });
    }

    // Couches : 0 raccourcis, 1 menu droit, 2 surcouche droite, 3 principale
    public ViewGroup getLayer(int layer) {
        // Indices outside 0 to 3 give null, which callers must handle.
        switch (layer) {
            case 0:
                return shortcutLayout;
            case 1:
                return rightLayout;
            case 2:
                return rightOverlay;
            case 3:
                return mainAnimator;
            default:
                return null;
        }
    }

    /**
     * Returns false only when the view is already a child of this layer; the layer is just made
     * visible again. Returns true for an unknown layer, a newly added view, or a view that belongs
     * to another parent, which is left untouched.
     */
    public boolean showLayer(int layer, View view, Bundle options) {
        boolean result;
        final ViewGroup parent = getLayer(layer);
        if (parent == null) {
            result = true;
        } else {
            final int childCount = parent.getChildCount();
            if (view.getParent() == parent) {
                parent.setVisibility(View.VISIBLE);
                layerShown[layer] = true;
                result = false;
            } else if (view.getParent() == null) {
                // Only the main layer is an SFRViewAnimator. The options bundle sets its animation
                // state before the child is added.
                if (parent instanceof SFRViewAnimator) {
                    AnimatorHelper.applyAnimationState((SFRViewAnimator) parent, options, false, null);
                }
                // Drops views still animating out from an earlier removal before the new view goes
                // in.
                parent.clearDisappearingChildren();
                parent.addView(view);
                if (layer == 3) {
                    // childCount was read before addView, so this removes exactly the older
                    // children. With one old child: [old, new] becomes [new]. Layers 0 and 1
                    // without a close button keep their old children and append the new one.
                    parent.removeViews(0, childCount);
                }
                if (gesturesEnabled && layer == 2) {
                    // With the button already attached: [old, button, new] is first turned by
                    // bringToFront into [old, new, button]. Then childCount - 1 = 1 removal leaves
                    // [new, button].
                    if (overlayCloseButton.getParent() != null) {
                        overlayCloseButton.bringToFront();
                        parent.removeViews(0, childCount - 1);
                    } else {
                        // Appending the button after the new view keeps it on top. Removing the
                        // childCount old views from the start then leaves [new, button].
                        parent.addView(overlayCloseButton);
                        parent.removeViews(0, childCount);
                    }
                }
                if (leftCloseEnabled && layer == 1) {
                    if (rightCloseButton.getParent() != null) {
                        rightCloseButton.bringToFront();
                        parent.removeViews(0, childCount - 1);
                    } else {
                        parent.addView(rightCloseButton);
                        parent.removeViews(0, childCount);
                    }
                }
                parent.setVisibility(View.VISIBLE);
                layerShown[layer] = true;
                result = true;
            } else {
                // A view still attached elsewhere is not moved. It must be removed from its parent
                // first.
                result = true;
            }
        }
        return result;
    }

    public void showRight(boolean show) {
        setLayerVisible(show, 1);
    }

    public void showOverlay(boolean show) {
        setLayerVisible(show, 2);
    }

    public void setOverlayGesturesEnabled(boolean enabled) {
        if (enabled) {
            rightOverlay.setGestureDetector(overlayGestures);
            gesturesEnabled = true;
        } else {
            rightOverlay.setGestureDetector(null);
            gesturesEnabled = false;
        }
    }

    /**
     * Expects a layer from 0 to 3. Returns without touching the view when the requested state
     * already matches layerShown, so repeated calls cost nothing.
     */
    private void setLayerVisible(boolean visible, int layer) {
        final ViewGroup parent = getLayer(layer);
        if (visible != layerShown[layer]) {
            if (visible) {
                parent.setVisibility(View.VISIBLE);
            } else {
                parent.setVisibility(View.GONE);
            }
            layerShown[layer] = visible;
        }
    }

    /**
     * Clears the detectors and click listeners. After this, flings and close buttons no longer
     * hide anything.
     */
    public void release() {
        rightLayout.setGestureDetector(null);
        rightOverlay.setGestureDetector(null);
        rightCloseButton.setOnClickListener(null);
        overlayCloseButton.setOnClickListener(null);
    }

    @Override
    public View getView() {
        return root;
    }
}
