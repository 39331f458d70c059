/*
 * Tracks which panel of a screen is in front (HUB, INNER or INNER_RIGHT) and tells registered
 * listeners when that changes. Two PanelToggle objects receive bezel start and end callbacks,
 * record their open flag and call setPosition. setPosition passes the request through
 * resolvePosition, which corrects it against the open flags and the innerOnly mode, and notifies
 * only when the resolved value differs from the last one.
 */
package com.welvelia.android.theme.helper;

import android.view.View;

import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.theme.slidingmenu.SlidingMenu.BezelListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PanelStateManager {

    private static final Logger logger = LoggerFactory.getLogger(PanelStateManager.class);

    public interface PanelListener {
        void onPositionChanged(PanelPosition position);
    }

    public class PanelToggle implements BezelListener {
        /**
         * Set on bezel start and cleared on bezel end, and read by resolvePosition; setOpenStates
         * can also overwrite it directly.
         */
        public final AtomicBoolean isOpen = new AtomicBoolean(false);
        public final PanelPosition position;
        public PanelToggle(PanelPosition position) {
            this.position = position;
        }
        @Override
        public void onBezelStart() {
            isOpen.set(true);
            // Any RuntimeException from setPosition, including one thrown by a listener, is
            // swallowed, so the bezel callback never fails.
            try {
                setPosition(position);
            } catch (RuntimeException ex) {
            }
        }

        @Override
        public void onBezelEnd() {
            isOpen.set(false);
            try {
                setPosition(PanelPosition.INNER);
            } catch (RuntimeException ex) {
            }
        }

        @Override
        public void onBezelSlide(View panel, float slideOffset) {

        }
    }

    protected ArrayList<PanelListener> listeners = new ArrayList<>();

    public PanelToggle getHubPanel() {
        return hubPanel;
    }

    public PanelToggle getInnerPanel() {
        return innerPanel;
    }

    protected PanelToggle hubPanel = new PanelToggle(PanelPosition.HUB);

    protected PanelToggle innerPanel = new PanelToggle(PanelPosition.INNER_RIGHT);
    protected boolean innerOnly = false;

    public void setOpenStates(boolean isHubOpen, boolean isInnerOpen, boolean innerOnly) {
        this.hubPanel.isOpen.set(isHubOpen);
        this.innerPanel.isOpen.set(isInnerOpen);
        this.innerOnly = innerOnly;
    }

    public void addListener(PanelListener listener) {
        // Duplicates are detected with equals, so a listener added twice is still notified only
        // once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PanelListener listener) {
        listeners.remove(listener);
    }

    protected PanelPosition currentPosition = null;
    public void setPosition(PanelPosition position) {
        PanelPosition finalPosition = resolvePosition(position);
        // Because currentPosition starts as null, the first call always notifies, whatever
        // position it resolves to.
        if (this.currentPosition == null || finalPosition != this.currentPosition) {
            this.currentPosition = finalPosition;
            for (PanelListener listener : listeners) {
                listener.onPositionChanged(finalPosition);
            }
        }
    }
    /**
     * The checks run in order. Example with innerOnly false, hub closed and inner open: an INNER
     * request becomes INNER_RIGHT at the second check, and a HUB request falls back to INNER. With
     * both panels open, INNER becomes HUB at the first check and stays HUB.
     */
    private PanelPosition resolvePosition(PanelPosition position) {
        if (innerOnly) {
            // In innerOnly mode HUB is turned into INNER, so the hub is never the result; every
            // other value passes through unchanged.
            if (position == PanelPosition.HUB) {
                position = PanelPosition.INNER;
            }
        } else {
            if (position == PanelPosition.INNER && hubPanel.isOpen.get()) {
                position = PanelPosition.HUB;
            }
            if (position == PanelPosition.INNER && innerPanel.isOpen.get()) {
                position = PanelPosition.INNER_RIGHT;
            }
            if (position == PanelPosition.HUB && !hubPanel.isOpen.get()) {
                position = PanelPosition.INNER;
            }
            if (position == PanelPosition.INNER_RIGHT && !innerPanel.isOpen.get()) {
                position = PanelPosition.INNER;
            }
        }
        return position;
    }
}
