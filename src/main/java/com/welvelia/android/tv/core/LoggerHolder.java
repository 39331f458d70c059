/*
 * Keeps process-wide static copies of a provider descriptor and the guide web service bases read
 * from it; every field stays null until EpgEndpoints.set runs, which ManagerHub calls in its
 * constructor.
 */
package com.welvelia.android.tv.core;

public class LoggerHolder {
    public static ProviderDescriptor logger = null;

    /**
     * The web service bases of the guide, copied from the provider descriptor that a ManagerHub
     * sets.
     */
    public static class EpgEndpoints {
        public static String APP_ID;
        public static String imagesUrl;
        public static String epgServiceUrl;
        public static String progDetailsUrl;
        public static String searchUrl;
        public static String servicesUrl;

        /**
         * Overwrites the outer logger field and all six bases; a null descriptor sets logger to
         * null and then throws NullPointerException before any base changes.
         */
        public static void set(final ProviderDescriptor descriptor) {
            logger = descriptor;
            APP_ID = descriptor.ap3Key;
            epgServiceUrl = descriptor.weuKey;
            progDetailsUrl = descriptor.wedKey;
            imagesUrl = descriptor.wiuKey;
            searchUrl = descriptor.wesuKey;
            servicesUrl = descriptor.wsuKey;
        }
    }
}
