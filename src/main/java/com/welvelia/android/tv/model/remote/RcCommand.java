package com.welvelia.android.tv.model.remote;

/**
 * Classe de définition des commandes de touches RC
 *
 * L'enum RcKeyCode contient toutes les touches possibles.
 */
public class RcCommand {

  /**
   * How the key is actuated. Each command carries one of these values, or null.
   */
  public enum RcPressType {
    PRESS, LONG_PRESS, RELEASE
  }

  public enum RcKeyCode {
    // Fleches
    GO_LEFT, GO_UP, GO_RIGHT, GO_DOWN,
    // Commandes
    PLAY_PAUSE, BACKWARD, FORWARD, STOP, RECORD,
    // Chiffres (menu, clavier, etc)
    KEYBOARD_1, KEYBOARD_2, KEYBOARD_3, KEYBOARD_4, KEYBOARD_5, KEYBOARD_6, KEYBOARD_7, KEYBOARD_8, KEYBOARD_9, KEYBOARD_0,
    // volume
    VOLUME_LESS, VOLUME_MORE, VOLUME_CHANGE, VOLUME_MUTE,
    // OK, BACK, POWER
    OK, BACK, POWER, HOME, SPACE, OPTION, SEARCH, DELETE,
    // color keys
    RED, GREEN, YELLOW, BLUE,
    // channel
    CHANNEL_UP, CHANNEL_DOWN,
    // go to an app
    GOTO_APP
  }

  private RcKeyCode key;
  private RcPressType pressType;

  /**
   * Both arguments are stored as given, null included. There are no setters, so a command never
   * changes after construction.
   */
  public RcCommand(RcKeyCode key, RcPressType pressType) {
    this.key = key;
    this.pressType = pressType;
  }

  public RcKeyCode getKey() {
    return key;
  }

  public RcPressType getPressType() {
    return pressType;
  }

  @Override
  public String toString() {
    return "RCCommand [mCmd=" + key + ", mType=" + pressType + "]";
  }

}
