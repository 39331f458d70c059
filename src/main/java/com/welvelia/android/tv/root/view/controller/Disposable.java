package com.welvelia.android.tv.root.view.controller;

/**
 * Something shown for an item of type T that frees what it holds when its screen goes away.
 */
public interface Disposable<T> {

    void dispose();
}
