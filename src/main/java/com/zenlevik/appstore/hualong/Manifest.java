package com.zenlevik.appstore.hualong;

/**
 * Wrapper class for Manifest.permission that declares new permissions to access download manager.
 */
public final class Manifest {

    /**
     * The lowercase nested class lets callers write Manifest.permission.X, the same way as for the
     * platform permissions. Each value must equal a permission name declared in an Android
     * manifest, or checks against it never succeed. RECV_SSO uses its own namespace, unlike the
     * downloader permissions.
     */
    public static final class permission {

        /**
         * Allows an application to access the download manager and makes the downloads it owns
         * available to other applications.
         */
        public static final String ACCESS_DOWNLOAD_MANAGER =
                "com.zenlevik.appstore.downloader.permission.ACCESS_DOWNLOAD_MANAGER";

        /**
         * Allows to access all the downloads and related headers in the download manager database.
         * @hide
         */
        public static final String ACCESS_ALL_DOWNLOADS =
                "com.zenlevik.appstore.downloader.permission.ACCESS_ALL_DOWNLOADS";

        /**
         * Allows an application to interfere with download manager operations.
         * @hide
         */
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED =
                "com.zenlevik.appstore.downloader.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";

        /**
         * Allows an application to download files to the download cache, which has its contents
         * cleared more aggressively.
         * @hide
         */
        public static final String DOWNLOAD_CACHE_NON_PURGEABLE =
                "com.zenlevik.appstore.downloader.permission.DOWNLOAD_CACHE_NON_PURGEABLE";

        /**
         * Allows an app to send download completed intents.
         * @hide
         */
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS =
                "com.zenlevik.appstore.downloader.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";

        /**
         * Allows access to Zenlevik specific SSO service.
         * 
         * @hide
         */
        public static final String RECV_SSO = "net.zenlevik.permission.RECV_SSO";

        /**
         * Allows an app to download files without showing connection/download notifications.
         * 
         * @hide
         */
        public static final String DOWNLOAD_WITHOUT_NOTIFICATION =
                "com.zenlevik.appstore.downloader.permission.DOWNLOAD_WITHOUT_NOTIFICATION";
    }
}
