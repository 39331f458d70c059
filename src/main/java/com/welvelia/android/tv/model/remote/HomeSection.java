/*
 * Home-screen sections, each built with six strings, of which only label and boxId are read in
 * this file. fromBoxId maps an id reported by the box back to a section. That lookup happens only
 * for the fibre one-box decoder; any other decoder type, a null id or an id with no match gives
 * UNKNOWN.
 */
package com.welvelia.android.tv.model.remote;

/**
 * Types
 */
public enum HomeSection {
  REPLAY("", "", "", "", "Replay", "Replay"),
  DIAGNOSTIC("", "", "", "", "", "Diagnostique"),
  INSTALLATION("", "", "", "", "", "Installation"),
  EPG("", "", "", "", "Epg", "Guide des programmes"),
  HOME("", "", "", "", "", "Home"),
  LIVE("", "", "", "", "Live", "Live"),
  MEDIA_CENTER("", "", "", "", "MediaCenter", "Media Center"),
  RECORDS("", "", "", "", "Pvr", "Enregistrements"),
  RADIOS("", "", "", "", "Radios", "Radios"),
  SEARCH("", "", "", "", "Search", "Recherche"),
  SETTINGS("", "", "", "", "Settings", "R\u00e9glages"),
  VOD("", "", "", "", "Vod", "Vid\u00e9os \u00e0 la demande"),

  GOD("", "", "", "", "", ""), APPLICATIONS("", "", "", "", "HomeApps", "Applications"), ALERTS("", "", "", "", "", "Gestion des alertes"), NOW_ON_TV("", "", "", "",
    "Mosaic", "Maintenant \u00e0 la TV"), RESTART("", "", "", "", "", "Restart"), TUTORIALS("", "", "", "", "Tutorials", "Astuces"), BROWSER("", "", "", "", "FreeBrowser",
    "Navigation Web"), POWER_OFF("", "", "", "", "", "En Veille"),

  // Souscription
  SOUSCRIPTION("", "", "", "", "Tvi", "Enrichir mon offre"),

  // OTT Applications
  YOUTUBE("", "", "", "", "Youtube", "Youtube"), DAILYMOTION("", "", "", "", "Dailymotion", "Dailymotion"), ZIVE("", "", "", "", "Zive", "Zive"),

  UNKNOWN("", "", "", "", "Unknown", "Unknown");

  private final String id;

  private final String alias;

  private final String altAlias;

  private final String altLabel;

  private final String label;

  private final String boxId;

  private HomeSection(String id, String alias, String altAlias, String altLabel, String label, String boxId) {
    this.id = id;
    this.alias = alias;
    this.altAlias = altAlias;
    this.altLabel = altLabel;
    this.label = label;
    this.boxId = boxId;
  }

  public String getLabel() {
    return label;
  }

  public static HomeSection fromBoxId(String boxId, DecoderType decoderType) {

    if (boxId != null) {

      for (HomeSection homeSection : HomeSection.values()) {

        // Switching on a null decoderType throws NullPointerException. That only happens when
        // boxId is non-null, because a null boxId returns before reaching this switch.
        switch (decoderType) {
          case DECODEUR_FIBRE_ONE_BOX:
            // The comparison ignores case and the first match in declaration order wins; for
            // example "live" gives LIVE and "REPLAY" gives REPLAY.
            if (boxId.equalsIgnoreCase(homeSection.boxId)) {
              return homeSection;
            }
            break;
          default:
            break;
        }

      }
    }

    return UNKNOWN;
  }
}
