/*
 * Holds fixed keys and the web service endpoints the app calls. Every service URL is baseUrl plus
 * a method name. Both baseUrl and imageUrl start from the tepatv.server system property, or from a
 * built-in default, read once at class load.
 */
package com.velmedor.mobile.tepatv.doc;

public class Constants {
    public static final String TOPIC_GLOBAL = "global";
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;

    public static final String g_updateLink = "http://google.com";
    public static String loginType = "email";

    /**
     * These fields are not final, but the derived URLs below are computed once from the values
     * present at class load, so reassigning baseUrl later leaves them pointing at the old root.
     */
    public static String baseUrl = System.getProperty("tepatv.server", "https://media.example") + "/OTT/index.php/WebserviceController/";

    public static String imageUrl = System.getProperty("tepatv.server", "https://media.example") + "/OTT";

    /**
     * Built from imageUrl, so it lives under the same root as the images.
     */
    public static String updateUrl = imageUrl + "/apk/mobile.apk";
    public static String loginMobileUrl = baseUrl + "serviceLoginMobile";
    public static String homeUrl = baseUrl + "serviceHome";
    public static String channelUrl = baseUrl + "serviceLoadChannel";

    public static String allChannelUrl = baseUrl + "serviceLoadAllChannel";

    public static String channelAuthUrl = baseUrl + "authenticateChannel";
    public static String vodUrl = baseUrl + "serviceLoadVod";
    public static String showSeasonEpisodesUrl = baseUrl + "serviceLoadShowSeasonEpisodes";

    public static String vodAuthUrl = baseUrl + "authenticateVod";
    public static String episodeUrl = baseUrl + "serviceGetShowInfo";
    public static String epgUrl = baseUrl + "serviceGetEpgInfo";
    public static String dailyEpgUrl = baseUrl + "serviceGetDailyEpgInfo";
    public static String searchMovieUrl = baseUrl + "serviceMovieWithKeyword";
    public static String saveVodLocationUrl = baseUrl + "serviceSaveVodLocation";
    public static String removeSavedVodLocationUrl = baseUrl + "serviceRemoveSavedVodLocation";

    public static String mopubAdId = "AD_UNIT_ID";


    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_NOTIFICATION = "pushNotification";

    public static final String SHARED_PREF = "ah_firebase";
}
