package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.home.Edito;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;

import java.util.List;

/**
 * Program list service with additional methods for current programs, replay categories and vod items.
 */
public interface TvService extends ProgramListService {


    /*
     * Infos
     */

    /**
     * Force the program refresh.
     */
    @Override
    void refreshPrograms() throws ServiceException;

    /**
     * Get the current program.
     */
    SFREpgProgram getCurrentProgram() throws ServiceException;

    /**
     * Get the next program.
     */
    SFREpgProgram getNextProgram() throws ServiceException;

    /**
     * Get the content for an offer type.
     */
    SFRContent getContent(ServiceProvider.OfferType offerType) throws ServiceException;

    /*
     * Methods
     */

    /**
     * Get the editos of a page.
     *
     * @param pPage the page
     * @return the editos
     */
    List<Edito> getChannelsByPage(int pPage);

    /**
     * Get the replay categories of a page.
     *
     * @param pPage the page
     * @return the replay categories
     */
    List<SFRReplayCategory> getReplayCategories(int pPage)  throws ServiceException;

    /**
     * Get Vod nc item from its identifiers.
     *
     * @param pUniverseId the universe id
     * @param pMediaId    the media id
     * @return {@link VodNCItem}
     * @throws ServiceException if an error occurs
     */
    VodNCItem getVodNcItem(String pUniverseId, String pMediaId) throws ServiceException;

    /**
     * Get Vod nc item from its category.
     *
     * @param pCategory the category to get
     * @return {@link VodNCItem}
     * @throws ServiceException if an error occurs
     */
    VodNCItem getVodNcItemByCategory(final VodNCCategory pCategory)  throws ServiceException;

    /**
     * Get items for a category.
     *
     * @param pCategory the category
     * @param pPage the page to fetch
     * @return the items of the category
     * @throws ServiceException if an error occurs
     */
    List<SFRVodItem> getVodItems(final VodCategory pCategory, final int pPage)  throws ServiceException;

    /**
     * Let go of what the service holds, when the app's services are released.
     */
    void release();
}
