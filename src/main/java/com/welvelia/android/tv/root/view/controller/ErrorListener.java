package com.welvelia.android.tv.root.view.controller;

/**
 * A page told that its pager put its view back on screen.
 */
public interface ErrorListener {

    void onBack();
}
