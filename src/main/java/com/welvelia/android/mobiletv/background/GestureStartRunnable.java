/*
 * Runs after the touch listener's 200 ms delay. It starts a drag or resize by entering move mode
 * and recording the starting rectangle, the pointer count and the PIP view's current margins and
 * size.
 */
package com.welvelia.android.mobiletv.background;

import android.graphics.RectF;

/**
 * Passe en mode déplacement et mémorise l'état de départ du geste.
 */
final class GestureStartRunnable implements Runnable {
    
    final PipTouchListener outer;
    
    final RectF rect;
    
    final int pointers;
    
    GestureStartRunnable(PipTouchListener outer, RectF rect, int pointers) {
        this.outer = outer; this.rect = rect; this.pointers = pointers;
    }



    @Override
    public void run() {
        // Move mode is entered first because that step copies the window position into the layout
        // margins. The snapshot below reads those margins.
        outer.service.setPipMode(true);
        outer.startRect = rect;
        // Setting this count enables moveBy for ACTION_MOVE events with the same number of
        // pointers.
        outer.pointerCount = pointers;
        outer.startLeft = outer.service.pipLayoutParams.leftMargin;
        outer.startTop = outer.service.pipLayoutParams.topMargin;
        outer.startWidth = outer.service.pipLayoutParams.width;
        outer.startHeight = outer.service.pipLayoutParams.height;
    }
}
