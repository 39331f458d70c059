/*
 * Mutable pair of flags telling the records screen which watch actions to show.
 */
package com.welvelia.android.tv.root.view.controller;

class WatchState {
    final PvrRecordsScreen owner;

    boolean watchOnDevice;
    boolean watchOnTv;

    WatchState(PvrRecordsScreen screen) {
        owner = screen;
    }
}
