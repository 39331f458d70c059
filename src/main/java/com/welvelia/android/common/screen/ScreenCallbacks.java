/*
 * Base class for per-screen controllers, which ScreenFragment creates through the activity's
 * ControllerFactory and to which it forwards lifecycle, key, result, view-creation and state
 * events. Every hook does nothing by default, and the key hooks return false so the event counts
 * as unhandled.
 */
package com.welvelia.android.common.screen;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.BaseApplication;

import java.lang.ref.SoftReference;

public abstract class ScreenCallbacks<App extends BaseApplication> {

    /**
     * releaseScreen clears this reference rather than nulling the field; the field is not assigned
     * in this class, so it must be set before releaseScreen runs.
     */
    protected SoftReference<ScreenFragment<App, ?>> screenRef;

    public void onCreate(Bundle state) {
        // do nothing
    }

    public void onConfigurationChanged(Configuration newConfig, boolean refreshView) {
        // do nothing
    }

    public void releaseScreen() {
        this.screenRef.clear();
    }

    public void onStart() {
        // do nothing
    }

    public void onResume() {
        // do nothing
    }

    public void onPause() {
        // do nothing
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing
    }

    public void onCreateView(LayoutInflater inflater, ViewGroup parent, String viewId, Bundle savedInstanceState) {
        // do nothing
    }

    public void onScreenReady() {
        // do nothing
    }

    public void onRestoreState(Bundle savedInstanceState) {
        // do nothing
    }

    public void onSaveState(Bundle outState) {
        // do nothing
    }
}
