/*
 * Callback contract that names the init protocol version it uses and receives messages as JSON
 * text.
 */
package com.welvelia.android.sea.common;

public interface InitCallback {

    SeaEnums.InitAppVersion getVersion();

    void onMessage(String json);
}
