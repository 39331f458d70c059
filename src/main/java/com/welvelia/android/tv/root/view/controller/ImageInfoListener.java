package com.welvelia.android.tv.root.view.controller;

import com.welvelia.android.tv.model.common.SFRImageInfo;

/**
 * Listener sur le chargement d'une image
 * @see com.welvelia.android.tv.model.common.SFRImageInfo
 *
 */
public interface ImageInfoListener {

    /**
     * Appelé quand des informations sur une image sont disponibles
     * @param id id de l'image demandée
     * @param imageInfo données sur l'image
     */
    void onImageInfoReceived(int id, SFRImageInfo imageInfo);

}
