package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.home.Edito;

import java.util.List;

/**
 * Program list service.
 *
 */
public interface ProgramListService {

    /**
     * Get edito programs
     * @param start start index
     * @return list of edito programs
     * @throws ServiceException
     */
    public List<Edito> getPrograms(int start) throws ServiceException;

    /**
     * refresh Edito program list
     * @throws ServiceException
     */
    public void refreshPrograms() throws ServiceException;
}
