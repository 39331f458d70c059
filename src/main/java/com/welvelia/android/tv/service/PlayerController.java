/*
 * Declares a player's readiness, playing state with a payload, window flags, stop and release, and
 * whether it is DEFAULT or NATIVE.
 */
package com.welvelia.android.tv.service;

public interface PlayerController {

    boolean isReady();

    void setStateWithPayload(boolean pPlaying, Object pItem);

    Object getPayload();

    Object getCurrentItem();

    boolean isPlaying();

    void setFlags(boolean toPip, boolean onTop);

    void stop();

    void release();

    PlayerType getPlayerType();

    enum PlayerType {
        DEFAULT, NATIVE
    }
}
