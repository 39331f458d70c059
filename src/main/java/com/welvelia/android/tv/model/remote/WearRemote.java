package com.welvelia.android.tv.model.remote;

/**
 * Classe de définition de la télécommande wear
 */
public class WearRemote {
  /**
   * Enum de touches de la télécommande
   */
  public enum WearKey {

    /**
     * A distinct type from RcCommand.RcKeyCode, with its own names such as VOLUME_UP and
     * PLAY_CHANNEL.
     */
    KEYBOARD_1, KEYBOARD_2, KEYBOARD_3, KEYBOARD_4, KEYBOARD_5, KEYBOARD_6, KEYBOARD_7, KEYBOARD_8, KEYBOARD_9, KEYBOARD_0,

    UP, DOWN, LEFT, RIGHT,

    OK, BACK, POWER, HOME,

    VOLUME, VOLUME_DOWN, VOLUME_UP, VOLUME_MUTE,

    CHANNEL_UP, CHANNEL_DOWN,

    PLAY_CHANNEL, PLAY_PAUSE, STOP,

    GOTO_APP;

  }

  /**
   * Types d'evenements
   */
  public enum WearRemoteEvent {
    WEAR_REMOTE_STARTED, WEAR_REMOTE_STOPPED, WEAR_REMOTE_OK_GOOGLE;
  }
}
