/*
 * Each play target holds a service id and a URL format for each of two DSL decoder kinds.
 * getServiceId and buildUrl pick the pair by decoder, and return null for every other kind.
 */
package com.welvelia.android.tv.model.remote;

public enum PlayTarget {

  PLAY_TV("SFR_LIVE", "serviceId=%s", "SFR_LIVE", "serviceId=%s"),
  PLAY_VOD("NEUF_NEUFVOD", "productId=%s", "NEUF_NEUFVOD", "displayProductWcs=%s"),
  PLAY_PVR("SFR_RECORDING", "title=%s", "SFR_RECORDING", "title=%s"),
  PLAY_CATCHUP("NEUF_CATCHUPTV", "displayProduct=%s", "NEUF_CATCHUPTV", "displayProduct=%s"),
  PLAY_CATCHUP_MYTF1("NEUF_MYTF1", "store=NEUF_TF1", "NEUF_MYTF1", "store=NEUF_TF1"),
  PLAY_CATCHUP_M6_REPLAY("NEUF_M6REPLAY", "store=m6replay", "NEUF_M6REPLAY", "store=m6replay"),
  PLAY_CATCHUP_W9_REPLAY("NEUF_M6REPLAY", "store=w9replay", "NEUF_M6REPLAY", "store=w9replay"),
  PLAY_CATCHUP_TEVA_REPLAY("NEUF_M6REPLAY", "store=tevareplay", "NEUF_M6REPLAY", "store=tevareplay"),
  PLAY_CATCHUP_PARIS_PREMIERE_REPLAY("NEUF_M6REPLAY", "store=parispremierereplay", "NEUF_M6REPLAY", "store=parispremierereplay");

  private final String serviceId;

  private final String evolutionFormat;
  private final String netgemServiceId;
  private final String netgemFormat;

  private PlayTarget(String serviceId, String evolutionFormat, String netgemServiceId, String netgemFormat) {
    this.serviceId = serviceId;
    this.evolutionFormat = evolutionFormat;
    this.netgemServiceId = netgemServiceId;
    this.netgemFormat = netgemFormat;
  }

  public String getServiceId(DecoderType decoderType) {
    // Switching on a null decoderType throws NullPointerException.
    switch (decoderType) {
      case DECODEUR_DSL_EVOLUTION:
        return serviceId;
      case DECODEUR_DSL_NETGEM:
        return netgemServiceId;
      default:
        return null;
    }
  }

  public String buildUrl(DecoderType decoderType, String id) {
    switch (decoderType) {
      case DECODEUR_DSL_EVOLUTION:
        // A non-empty id fills the %s, so PLAY_TV with id "42" gives "serviceId=42". A null or
        // empty id returns the format unchanged, still containing %s. Formats without %s ignore
        // the id, because String.format drops extra arguments.
        return (id != null && !id.equals("")) ? String.format(evolutionFormat, id) : evolutionFormat;
      case DECODEUR_DSL_NETGEM:
        return (id != null && !id.equals("")) ? String.format(netgemFormat, id) : netgemFormat;
      default:
        return null;
    }
  }

  /**
   * The target argument is not consulted; the answer depends only on the decoder kind.
   */
  public static boolean supportsDecoder(PlayTarget target, DecoderType decoderType) {
    if (decoderType == null) {
      return false;
    }

    switch (decoderType) {
      case DECODEUR_DSL_EVOLUTION:
      case DECODEUR_DSL_NETGEM:
      case DECODEUR_FIBRE_ONE_BOX:
      case DECODEUR_DSL_STB7:
        return true;
      case DECODEUR_OTT_GTV:
      case DECODEUR_DSL_EVOLUTION_V3:
        return false;
    }

    // Reached for DECODEUR_FIBRE_MINI and NONE, which the switch has no case for.
    return false;
  }
}
