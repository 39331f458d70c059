/*
 * Decoder kinds that HomeSection and PlayTarget switch on to choose behaviour.
 */
package com.welvelia.android.tv.model.remote;

public enum DecoderType {
  DECODEUR_DSL_EVOLUTION,
  DECODEUR_DSL_NETGEM,
  DECODEUR_OTT_GTV,
  DECODEUR_FIBRE_ONE_BOX,
  DECODEUR_DSL_EVOLUTION_V3,
  DECODEUR_DSL_STB7,
  DECODEUR_FIBRE_MINI,
  NONE;
}
