package com.welvelia.android.tv.model.vod;

/**
 * This class defines VOD asset selection
 */
public class VodSelection {

    /**
     * Selected asset
     */
    private VodAsset asset;

    /**
     * Playable status
     */
    private boolean playable;

    /**
     * Both values are stored as given, and asset is not checked for null.
     */
    public VodSelection(final VodAsset asset, final boolean playable) {
        this.asset = asset;
        this.playable = playable;
    }

    /**
     * @return Selected Asset
     */
    public VodAsset getAsset() {
        return asset;
    }

    /**
     * @return Playable status
     */
    public boolean isPlayable() {
        return playable;
    }

    @Override
    public String toString() {
        // Always empty, so logging a selection shows neither the asset nor the playable flag.
        return "";
    }
}
