/*
 * Lays out a tablet screen with four containers addressed by id (0 shortcut, 1 right panel, 2
 * right overlay, 3 main), plus a top toolbar stub inflated on demand. Content goes in through
 * addView, which swaps views by per-container rules. Visibility is tracked in a flag array that
 * setContainerVisible compares against before touching a view. The right panel and the overlay can
 * each be closed by a rightward fling once their gesture detector is installed, or by a close
 * button that addView places above new content when the matching flag is set. release drops the
 * detectors and the click listeners.
 */
package com.welvelia.android.tv.root.view.screen;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.DisplayMetricsUtil;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.TvGestureFrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vue racine pour les écrans de type tablette.
 */
public class TabletComposeScreen implements ViewProvider {

    private static final Logger logger = LoggerFactory.getLogger(TabletComposeScreen.class);

    // Vue racine
    private final ViewGroup root;

    // Main fragment
    private final FrameLayout mainContainer;

    // Shortcut fragment
    private final FrameLayout shortcutContainer;

    // Right fragment
    private final TvGestureFrameLayout rightContainer;

    // Right overlay
    private final TvGestureFrameLayout rightOverlay;

    /**
     * These fling detectors only take effect once setOverlayGestureEnabled or
     * setRightGestureEnabled hands them to their TvGestureFrameLayout.
     */
    private final GestureDetectorCompat overlayGestureDetector;

    private final GestureDetectorCompat rightGestureDetector;

    // Vues de fermetures
    private final View overlayCloseButton;

    private final View closeButton;

    // Flags d'états
    private boolean[] visibleFlags = {false, false, false, false};

    /**
     * Decides whether addView attaches closeButton to the right panel; both setRightGestureEnabled
     * and setRightCloseEnabled set it.
     */
    private boolean rightGestureEnabled;

    /**
     * Decides whether addView attaches overlayCloseButton to the overlay.
     */
    private boolean overlayGestureEnabled;

    /**
     * Constructeur depuis un layout.
     */
    public TabletComposeScreen(LayoutInflater inflater, ViewGroup container) {
        root = (ViewGroup) inflater.inflate(R.layout.tv_tablet_compose_screen, container, false);

        mainContainer = (FrameLayout) root.findViewById(R.id.tv_tablet_compose_main);
        shortcutContainer = (FrameLayout) root.findViewById(R.id.tv_tablet_compose_shortcut);
        rightContainer = (TvGestureFrameLayout) root.findViewById(R.id.tv_tablet_compose_right);
        ViewCompat.setElevation(rightContainer, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.tv_tablet_compose_elevation));
        // Both side panels take 40% of the window width, truncated to an int; for example, a 1280
        // px wide window gives 512 px.
        final int finalWidth = (int) (DisplayMetricsUtil.getWindowMetrics(inflater.getContext()).widthPixels * 0.4);
        ViewGroup.LayoutParams containerLayoutParams = rightContainer.getLayoutParams();
        // The width is only applied when the inflated view already has layout params from its
        // parent.
        if (containerLayoutParams != null) {
            containerLayoutParams.width = finalWidth;
        }
        rightOverlay = (TvGestureFrameLayout) root.findViewById(R.id.tv_tablet_compose_right_overlay);
        ViewCompat.setElevation(rightOverlay, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.tv_tablet_compose_elevation));
        ViewGroup.LayoutParams overlayLayoutParams = rightOverlay.getLayoutParams();
        if (overlayLayoutParams != null) {
            overlayLayoutParams.width = finalWidth;
        }

        setContainerVisible(false, 2);

        // Fermeture du panneau droit par swipe
        rightGestureDetector = new GestureDetectorCompat(rightContainer.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                // A fling counts only when it moves more horizontally than vertically and to the
                // right. For example, a fling from (100, 50) to (300, 80) gives diffX 200 against
                // diffY 30, so the panel closes and the event is consumed; a leftward or mostly
                // vertical fling returns false.
                boolean result = false;
                float diffY = motionEvent2.getY() - motionEvent.getY();
                float diffX = motionEvent2.getX() - motionEvent.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (diffX > 0) {
                        setRightVisible(false);
                        result = true;
                    }
                }
                return result;
            }
        });

        // Fermeture de l'overlay par swipe
        overlayGestureDetector = new GestureDetectorCompat(rightOverlay.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                // Applies the same rule as the right panel's detector, but closes the overlay
                // instead.
                boolean result = false;
                float diffY = motionEvent2.getY() - motionEvent.getY();
                float diffX = motionEvent2.getX() - motionEvent.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (diffX > 0) {
                        setOverlayVisible(false);
                        result = true;
                    }
                }
                return result;
            }
        });

        // Inflated against its container for layout params only; addView attaches it later.
        overlayCloseButton = inflater.inflate(R.layout.tv_close_button, rightOverlay,false);
        overlayCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOverlayVisible(false);
            }
        });

        closeButton = inflater.inflate(R.layout.tv_close_button, rightContainer,false);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRightVisible(false);
            }
        });
    }

    /**
     * Gonfle la barre d'outils en haut de l'écran.
     */
    public Toolbar inflateTopToolbar(int toolbarLayoutRes) {
        // The layout is applied only while the view found under tv_tablet_compose_top is still a
        // ViewStub; otherwise the found view is returned as is, cast to Toolbar.
        View toolbar = root.findViewById(R.id.tv_tablet_compose_top);
        if (toolbar instanceof ViewStub) {
            ((ViewStub) toolbar).setLayoutResource(toolbarLayoutRes);
            toolbar = ((ViewStub) toolbar).inflate();
        }
        return (Toolbar) toolbar;
    }

    /**
     * Retourne le conteneur spécifique correspondant à un identidfiant.
     */
    public ViewGroup getContainer(int containerId) {
        // Any id outside 0 to 3 yields null.
        FrameLayout container = null;
        switch (containerId) {
            case 0:
                container = shortcutContainer;
                break;
            case 1:
                container = rightContainer;
                break;
            case 2:
                container = rightOverlay;
                break;
            case 3:
                container = mainContainer;
                break;
        }
        return container;
    }

    /**
     * Change le contenu du panneau principal.
     */
    public void addToMain(View v) {
        addView(3, v);
    }

    /**
     * Change le contenu du panneau droit.
     */
    public void addToRight(View v) {
        addView(1, v);
    }

    /**
     * Change le contenu du container identifié.
     *
     * @return <code>false</code> si la vue était déjà dans ce conteneur et a simplement été affichée, <code>true</code> sinon
     */
    public boolean addView(int containerId, View v) {
        ViewGroup container = getContainer(containerId);
        boolean added = true;
        if (container != null) {
            int existingCount = container.getChildCount();
            // A view already in this container is simply shown again and marked visible, and the
            // call returns false.
            if (v.getParent() == container) {
                container.setVisibility(View.VISIBLE);
                visibleFlags[containerId] = true;
                added = false;
            } else if (v.getParent() == null) {
                // A detached view is added after the existing children; existingCount, taken
                // before the add, tells how many old children come before it. A view that has
                // another parent is left where it is, and the method still returns true.
                container.clearDisappearingChildren();
                container.addView(v);
                // The main container keeps only the new view: its old children, at indices 0 to
                // existingCount - 1, are removed.
                if (containerId == 3) {
                    container.removeViews(0, existingCount);
                }

                // With overlay gestures on, the close button is kept above the content. If it is
                // already a child, bringToFront moves it to the end, so removing the first
                // existingCount - 1 views drops only the old content; for example, old [A, button]
                // plus new B becomes [A, B, button] and then [B, button]. Otherwise the button is
                // added and all old children are removed.
                if (overlayGestureEnabled && containerId == 2) {
                    if (overlayCloseButton.getParent() != null) {
                        overlayCloseButton.bringToFront();
                        container.removeViews(0, existingCount - 1);
                    } else {
                        container.addView(overlayCloseButton);
                        container.removeViews(0, existingCount);
                    }
                }
                // The right panel gets the same handling with its closeButton. Without these
                // flags, containers 0 and 1 keep their old children under the new view.
                if (rightGestureEnabled && containerId == 1) {
                    if (closeButton.getParent() != null) {
                        closeButton.bringToFront();
                        container.removeViews(0, existingCount - 1);
                    } else {
                        container.addView(closeButton);
                        container.removeViews(0, existingCount);
                    }
                }

                // Setting the flag here keeps visibleFlags in step for later setContainerVisible
                // calls.
                container.setVisibility(View.VISIBLE);
                visibleFlags[containerId] = true;
            }
        }
        return added;
    }

    /**
     * Active la visibilité du panneau droit.
     */
    public void setRightVisible(boolean visible) {
        setContainerVisible(visible, 1);
    }

    /**
     * Active le swipe vers la droite pour fermer le panneau droit.
     */
    public void setRightGestureEnabled(boolean enabled) {
        // Installing the detector turns on fling-to-close and also makes addView place closeButton
        // on the right panel.
        if (enabled) {
            rightContainer.setGestureDetector(rightGestureDetector);
            rightGestureEnabled = true;
        } else {
            rightContainer.setGestureDetector(null);
            rightGestureEnabled = false;
        }
    }

    /**
     * Active la fermeture du panneau droit.
     */
    public void setRightCloseEnabled(boolean enabled) {
        // Changes only the flag that addView reads when placing closeButton; the fling detector is
        // left as it is.
        if (enabled) {
            rightGestureEnabled = true;
        } else {
            rightGestureEnabled = false;
        }
    }

    /**
     * Active la visibilité de l'overlay.
     */
    public void setOverlayVisible(boolean visible) {
        setContainerVisible(visible, 2);
    }

    /**
     * Active le swipe vers la droite pour fermer l'overlay.
     */
    public void setOverlayGestureEnabled(boolean enabled) {
        // Works as for the right panel, but with the overlay and overlayCloseButton.
        if (enabled) {
            rightOverlay.setGestureDetector(overlayGestureDetector);
            overlayGestureEnabled = true;
        } else {
            rightOverlay.setGestureDetector(null);
            overlayGestureEnabled = false;
        }
    }

    private void setContainerVisible(boolean visible, int containerId) {
        ViewGroup container = getContainer(containerId);
        // Acts only when the request differs from the recorded flag, so visibility changed on the
        // view by other code is not seen here; all flags start false.
        if (visible != visibleFlags[containerId]) {
            if (visible) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
            visibleFlags[containerId] = visible;
        }
    }

    /**
     * Libère tous les listener.
     */
    public void release() {
        // Clears both gesture detectors and both close button listeners, the two ways this screen
        // closes its own panels.
        rightContainer.setGestureDetector(null);
        rightOverlay.setGestureDetector(null);
        closeButton.setOnClickListener(null);
        overlayCloseButton.setOnClickListener(null);
    }

    @Override
    public View getView() {
        return root;
    }
}
