/*
 * Keeps process-wide mutable state in static fields so screens and adapters can pass data without
 * arguments: loaded lists, the current selection, timeouts and the current mode. The show and
 * episode adapters communicate through e_mode, g_currentShow, g_currentVod, g_currentEpisodeIndex
 * and g_currentShowImageDrawable. Each of these is written just before HomeActivity.setFragment is
 * called.
 */
package com.velmedor.mobile.tepatv.doc;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velmedor.mobile.tepatv.activity.HomeActivity;
import com.velmedor.mobile.tepatv.model.CategoryModel;
import com.velmedor.mobile.tepatv.model.ChannelModel;
import com.velmedor.mobile.tepatv.model.EpgModel;
import com.velmedor.mobile.tepatv.model.GroupModel;
import com.velmedor.mobile.tepatv.model.ShowModel;
import com.velmedor.mobile.tepatv.model.UserModel;
import com.velmedor.mobile.tepatv.model.VodModel;

import java.util.ArrayList;
import java.util.List;

public class Globals {
    public static Context appContext;
    public static UserModel mAccount = new UserModel();
    public static Enums.DeviceType e_deviceType = Enums.DeviceType.Mobile;

    /**
     * Starts in CHANNEL. On a poster tap, the show adapter sets EPISODE and the episode adapter
     * sets VODINFO.
     */
    public static Enums.MODE e_mode = Enums.MODE.CHANNEL;
    public static String g_appVersion;
    public static String g_firebaseId;

    public static List<VodModel> g_homeMovies = new ArrayList<>();
    public static List<VodModel> g_homeShows = new ArrayList<>();

    public static List<ChannelModel> g_homeChannels = new ArrayList<>();
    public static List<ChannelModel> g_channelChannels = new ArrayList<>();
    public static List<GroupModel> g_channelGroups = new ArrayList<>();
    public static List<CategoryModel> g_vodCategorys = new ArrayList<>();
    public static List<ChannelModel> g_playerChannels = new ArrayList<>();
    public static List<EpgModel> g_egpChannels = new ArrayList<>();
    public static List<EpgModel> g_dailyEgpChannels = new ArrayList<>();
    public static List<VodModel> g_playerVods = new ArrayList<>();

    public static List<EpgModel> g_futureEgpChannels = new ArrayList<>();

    public static boolean g_allChannelsAllowed = false;
    public static List<String> g_allowedChannels = new ArrayList<>();

    public static boolean g_allFreeVods = false;
    public static List<String> g_freeVods = new ArrayList<>();

    public static List<String> g_restrictedVods = new ArrayList<>();

    public static ChannelModel g_currentChannel;
    public static String g_currentStreamUrl;
    public static String g_currentCategoryId;
    public static String g_currentCategoryName;
    public static VodModel g_currentVod;
    public static ShowModel g_currentShow;
    public static int g_currentSeason;

    /**
     * Artwork of the last tapped poster. The show adapter stores the show's image, the episode
     * adapter replaces it with the episode's, and the episode list uses it as a placeholder only
     * while it is non-null in EPISODE or EPISODEDETAILS mode.
     */
    public static Drawable g_currentShowImageDrawable;
    public static List<VodModel> g_episodeVods = new ArrayList<>();
    public static List<Integer> g_episodeSeasons = new ArrayList<>();
    public static List<ShowModel> g_showCategoryList = new ArrayList<>();

    public static long g_playerInactiveTimeout = 10800000;
    public static long g_playerLoadTimeout = 10000;

    public static String g_bottomAd;
    public static String g_timezoneDifference = "0";
    public static String g_timezoneServer;

    /**
     * Position of the tapped episode within the episode adapter's list at tap time.
     */
    public static int g_currentEpisodeIndex;

    public static HomeActivity currentHomeActivity = null;
}
