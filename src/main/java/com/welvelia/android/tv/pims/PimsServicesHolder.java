package com.welvelia.android.tv.pims;

import com.welvelia.android.tv.service.AppContext;

public class PimsServicesHolder {
    public static AppContext.StreamInfo services;

    /** Read once, after services is set: the commerce server and the image roots of the three stores. */
    public static class Urls {
        public static final String baseUrl = services.commerceUrl;
        public static final String catalogUrl = services.catalogUrl;
        public static final String searchUrl = services.mainStoreImagesUrl;
        public static final String orderUrl = services.infinityStoreImagesUrl;
        public static final String streamUrl = services.neoStoreImagesUrl;
    }
}
