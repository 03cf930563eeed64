/*
 * Wraps each backend endpoint in a static method that checks for a network, posts form parameters
 * through HttpUtil and parses the JSON reply into model objects. No method returns a result. The
 * reply handlers write into shared lists and fields on Globals and then report a numeric status
 * through the caller's ILoadService.onSuccessLoad; 999 means no active network and that no request
 * was sent. Login has to run first, because it stores the account, session token, package
 * entitlements and timezone difference that later calls read from Globals. The channel and VOD
 * authentication calls replace that token with the one each reply carries. Most loaders clear
 * their target list before posting and refill it asynchronously, so the lists are meaningful only
 * once the callback fires.
 */
package com.velmedor.mobile.tepatv.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.velmedor.mobile.tepatv.doc.Constants;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.model.CategoryModel;
import com.velmedor.mobile.tepatv.model.ChannelModel;
import com.velmedor.mobile.tepatv.model.EpgModel;
import com.velmedor.mobile.tepatv.model.GroupModel;
import com.velmedor.mobile.tepatv.model.ShowModel;
import com.velmedor.mobile.tepatv.model.UserModel;
import com.velmedor.mobile.tepatv.model.VodModel;
import com.velmedor.mobile.tepatv.util.HttpUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state. Every endpoint method is static and shares data only through Globals;
 * md5 is the one instance method.
 */
public class ServiceManager {

    /**
     * Signs the user in. On a result of "200" it rebuilds the account, channel list, entitlements,
     * player timeouts and timezone strings from the reply, then reports 200. A result starting
     * with "4" is passed through as its own number. Any other result, a parse error or a transport
     * failure becomes 400, and no network gives 999. Entitlements and timezone values are reset
     * before the post, so a failed login leaves them empty or at defaults rather than at a
     * previous session's values.
     */
    public static void serviceLogin(final String user, final String pw, final String sn,
                                    final String push_token, final ILoadService caller) {

        // check connecction from this service request point
        try {
            // Any exception from the connectivity probe is handled the same as having no network:
            // both paths report 999 and return before a request is built.
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        RequestParams req = new RequestParams();
        req.put("user", user);
        req.put("pw", pw);
        req.put("sn", sn);
        req.put("push_token", push_token);
        req.put("login_type", Constants.loginType);
        // Only the email login type adds the device model name. Other login types send the same
        // fields without it.
        if(Constants.loginType.equals("email")) {
            req.put("device_name", Build.MODEL);
        }

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // The "Z" pattern renders the device's current offset from UTC as a sign and four digits,
        // e.g. "+0530" for UTC+5:30 or "-0800" for UTC-8. The server receives this as
        // user_timezone.
        DateFormat df = new SimpleDateFormat("Z");
        String actualApiTimezoneZ = df.format(cal.getTime());
        Log.d("TimezoneStringZ", "Mine is "+actualApiTimezoneZ);


        req.put("user_timezone", actualApiTimezoneZ);
        String url = Constants.loginMobileUrl;

        // Entitlements are emptied before posting, so a rejected or failed login cannot leave an
        // earlier account's channel and VOD permissions in Globals. They are rebuilt only on a 200
        // reply.
        Globals.g_allChannelsAllowed = false;
        Globals.g_allowedChannels.clear();
        Globals.g_allFreeVods = false;
        Globals.g_freeVods.clear();
        Globals.g_restrictedVods.clear();

        // These defaults hold until a successful reply overrides them: no timezone shift, 10800000
        // ms (3 hours) of player inactivity and 10000 ms (10 seconds) for player load.
        Globals.g_timezoneDifference = "+0000";
        Globals.g_playerInactiveTimeout = 10800000L;
        Globals.g_playerLoadTimeout = 10000L;

        // The post is asynchronous, so serviceLogin returns before any of the Globals below are
        // filled. Callers must wait for onSuccessLoad.
        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    Log.e("serviceLogin", "Success");
                    // The reply must be a JSON object with a result field. Any missing key or
                    // wrong type below throws into the catch, which reports 400 even if some
                    // Globals were already updated by then.
                    JSONObject json = new JSONObject(new String(response));

                    String result = json.getString("result");
                    if (result.equals("200")) {
                        // The email and serial number go into the private "ah_firebase"
                        // preferences file only after the server accepts the login.
                        SharedPreferences pref = Globals.appContext.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
                        pref.edit().putString("email", user).apply();
                        pref.edit().putString("sn", sn).apply();

                        JSONObject userJson = json.getJSONObject("userInfo");
                        UserModel uModel = new UserModel();
                        uModel.mID = userJson.getString("member_id");
                        uModel.mEmail = userJson.getString("email");
                        uModel.mPassword = pw;
                        // The new UserModel replaces any earlier account object. The token set
                        // next therefore belongs to this login, and it is what the authentication
                        // calls send later.
                        Globals.mAccount = uModel;

                        Globals.mAccount.mToken = json.getString("token");

                        // The channel list is rebuilt from scratch here. serviceLoadAllChannels
                        // and serviceLoadChannels refill the same list later.
                        Globals.g_channelChannels.clear();
                        final JSONArray channelJsonArray = json.getJSONArray("channels");
                        for (int i = 0; i < channelJsonArray.length(); i++) {
                            JSONObject channelObj = channelJsonArray.getJSONObject(i);
                            ChannelModel cModel = new ChannelModel();
                            cModel.mID = channelObj.getString("channel_id");
                            cModel.mName = channelObj.getString("name");
                            cModel.mChannelNumber = channelObj.getString("channel_number");
                            cModel.mDvrDir = channelObj.getString("dvrDir");
                            cModel.mTranscodeLevels = channelObj.getString("transcode_levels");
                            cModel.mStreamAddress = channelObj.getString("stream_address");
                            cModel.mImage = channelObj.getString("image");
                            cModel.mThumbImage = channelObj.getString("thumb_image");

                            // DVR is enabled only for the exact string "1"; any other value leaves
                            // the model's default.
                            if (channelObj.getString("dvr_enabled").equals("1"))
                                cModel.mDvrEnabled = true;

                            Globals.g_channelChannels.add(cModel);
                        }

                        // The field is first read as text, so the literal "all" grants every
                        // channel. Any other value is read again as an array of objects, and their
                        // channel_id strings form the allow list.
                        String packageChValue = json.getString("package_channels");
                        if(packageChValue.equals("all")) {
                            Globals.g_allChannelsAllowed = true;
                        } else {
                            final JSONArray channelsAllowedArray = json.getJSONArray("package_channels");
                            for (int i = 0; i < channelsAllowedArray.length(); i++) {
                                JSONObject channelObject = channelsAllowedArray.getJSONObject(i);
                                Globals.g_allowedChannels.add(channelObject.getString("channel_id"));
                            }
                        }

                        // The free VOD entitlement follows the same rule. "all" marks every VOD
                        // free; otherwise each vod_subcategory_id in the array goes into
                        // g_freeVods.
                        String packageFreeVod = json.getString("package_vodfree");
                        if(packageFreeVod.equals("all")) {
                            Globals.g_allFreeVods = true;
                        } else {
                            final JSONArray vodFreeArray = json.getJSONArray("package_vodfree");
                            for (int i = 0; i < vodFreeArray.length(); i++) {
                                JSONObject vodObject = vodFreeArray.getJSONObject(i);
                                Globals.g_freeVods.add(vodObject.getString("vod_subcategory_id"));
                            }
                        }

                        // Restricted subcategories are collected only when the field is not "none"
                        // and is a non-empty array. serviceLoadVod later hides any movie or show
                        // whose subcategory is in g_restrictedVods, so that filter depends on this
                        // login having run.
                        String packageRestricted = json.getString("package_vod_restricted");
                        if(!packageRestricted.equals("none") && json.getJSONArray("package_vod_restricted").length() > 0) {
                            final JSONArray vodRestrictedArray = json.getJSONArray("package_vod_restricted");
                            for (int i = 0; i < vodRestrictedArray.length(); i++) {
                                JSONObject vodObject = vodRestrictedArray.getJSONObject(i);
                                Globals.g_restrictedVods.add(vodObject.getString("vod_subcategory_id"));
                            }
                        }
                        Log.v("PackageInfo", "All channels: "+Globals.g_allChannelsAllowed+": "+Globals.g_allowedChannels+
                                "; All Free vod: "+Globals.g_allFreeVods+": "+Globals.g_freeVods+"; Restricted: "+Globals.g_restrictedVods);

                        //get firebase information
                        JSONArray appInfoArray = json.getJSONArray("appInfo");
                        // Only the first element of appInfo is read. An empty array throws here,
                        // and the login then reports 400 even though the channel list and
                        // entitlements above are already set.
                        JSONObject applicationInfo = appInfoArray.getJSONObject(0); //reading zero from json array.

                        Globals.g_appVersion = applicationInfo.getString("app_version");
                        Globals.g_firebaseId = applicationInfo.getString("firebase_id");
                        // Both timeouts arrive in seconds and are multiplied by 1000 into
                        // milliseconds. For example, 10800 becomes 10800000, the same as the
                        // default set before posting.
                        Globals.g_playerInactiveTimeout = applicationInfo.getLong("player_inactivity_timeout") * 1000;
                        Globals.g_playerLoadTimeout = applicationInfo.getLong("player_load_timeout") * 1000;
                        Globals.g_bottomAd = applicationInfo.getString("mobile_bottom_banner");

                        // format the offsets as +HHMM / -HHMM
                        int tzServer = Integer.parseInt(json.getString("server_timezone"));
                        // The offset arrives as a signed HHMM integer. Adding 10000 forces a
                        // leading digit, so the substring keeps four zero-padded digits: 530
                        // becomes 10530, then "0530", giving "+0530". A negative value is lowered
                        // by 10000 instead: -500 becomes -10500, and dropping "-1" leaves "0500",
                        // giving "-0500". This only works for magnitudes below 10000.
                        if(tzServer >= 0) {
                            tzServer = 10000 + tzServer;
                            Globals.g_timezoneServer = "+" +  String.valueOf(tzServer).substring(1);
                        } else {
                            tzServer = tzServer - 10000;
                            Globals.g_timezoneServer = "-" +  String.valueOf(tzServer).substring(2);
                        }

                        int tzDifference = Integer.parseInt(json.getString("timezone_difference"));
                        // The difference uses a strict test, so zero takes the negative branch. 0
                        // becomes -10000, substring(2) gives "0000", and the stored string is
                        // "-0000"; serviceLoadEpgInfo applies that as a zero shift. A value of 130
                        // yields "+0130".
                        if(tzDifference > 0) {
                            tzDifference = 10000 + tzDifference;
                            Globals.g_timezoneDifference = "+" +  String.valueOf(tzDifference).substring(1);
                        } else {
                            tzDifference = tzDifference - 10000;
                            Globals.g_timezoneDifference = "-" +  String.valueOf(tzDifference).substring(2);
                        }
                        Log.d("TimezoneStringZ", "Difference is "+Globals.g_timezoneDifference);

                        // 200 is reported only after every field above has parsed, so a caller
                        // that receives 200 can rely on all of them being set.
                        caller.onSuccessLoad(200);
                    } else if (result.startsWith("4")) {
                        caller.onSuccessLoad(Integer.parseInt(result));
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // HTTP and transport failures all collapse to 400, whatever the status code was.
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Tells the server that this member and serial number are signing out. No connectivity check
     * runs, and a successful reply is ignored, so the caller hears back only when the post fails,
     * with 400.
     */
    public static void serviceLogout(final String member_id, String sn, final ILoadService caller) {
        RequestParams req = new RequestParams();
        req.put("memberId", member_id);
        req.put("sn", sn);
        String url = Constants.baseUrl + "serviceLogout";

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Loads the home screen rows. The three home lists are cleared before the post. On "200" they
     * are filled from the vods, shows and channels arrays and 200 is reported; any other result,
     * parse error or failure reports 400. An exception partway through leaves earlier rows filled
     * and later ones empty.
     */
    public static void serviceHome(final String memberId, final ILoadService caller) {
        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_homeMovies.clear();
        Globals.g_homeChannels.clear();
        Globals.g_homeShows.clear();

        RequestParams req = new RequestParams();
        req.put("memberId", memberId);
        String url = Constants.homeUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));

                    String result = json.getString("result");


                    if (result.equals("200")) {
                        // Home movies and home shows both become VodModel entries with identical
                        // fields. mIsMovie keeps the server's is_movie string as is.
                        final JSONArray movieJsonArray = json.getJSONArray("vods");
                        for (int i = 0; i < movieJsonArray.length(); i++) {
                            JSONObject movieObject = movieJsonArray.getJSONObject(i);
                            VodModel vModel = new VodModel();
                            vModel.mID = movieObject.getString("id");
                            vModel.mLink = movieObject.getString("link");
                            vModel.mImage = movieObject.getString("image");
                            vModel.mCategory = movieObject.getString("category");
                            vModel.mSubCategory = movieObject.getString("subcategory");
                            vModel.mDescription = movieObject.getString("description");
                            vModel.mIsMovie = movieObject.getString("is_movie");

                            Globals.g_homeMovies.add(vModel);
                        }

                        final JSONArray showJsonArray = json.getJSONArray("shows");
                        for (int i = 0; i < showJsonArray.length(); i++) {
                            JSONObject showObject = showJsonArray.getJSONObject(i);
                            VodModel vModel = new VodModel();
                            vModel.mID = showObject.getString("id");
                            vModel.mLink = showObject.getString("link");
                            vModel.mImage = showObject.getString("image");
                            vModel.mCategory = showObject.getString("category");
                            vModel.mSubCategory = showObject.getString("subcategory");
                            vModel.mDescription = showObject.getString("description");
                            vModel.mIsMovie = showObject.getString("is_movie");

                            Globals.g_homeShows.add(vModel);
                        }

                        // Home channels carry a language but no channel number, DVR directory or
                        // transcode levels, unlike the channel objects built at login.
                        final JSONArray channelJsonArray = json.getJSONArray("channels");
                        for (int i = 0; i < channelJsonArray.length(); i++) {
                            JSONObject channelObject = channelJsonArray.getJSONObject(i);
                            ChannelModel cModel = new ChannelModel();
                            cModel.mID = channelObject.getString("channel_id");
                            cModel.mName = channelObject.getString("name");
                            cModel.mImage = channelObject.getString("image");
                            cModel.mLanguage = channelObject.getString("language");
                            cModel.mStreamAddress = channelObject.getString("stream_address");
                            cModel.mThumbImage = channelObject.getString("thumb_image");

                            if (channelObject.getString("dvr_enabled").equals("1"))
                                cModel.mDvrEnabled = true;

                            Globals.g_homeChannels.add(cModel);
                        }
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Reloads the full channel list with no filter. Both the channel and group lists are cleared
     * before posting. Only g_channelChannels is refilled, so g_channelGroups stays empty after
     * this call. Reports 200 on success, 400 for any other result or error, and 999 without
     * network.
     */
    public static void serviceLoadAllChannels(String memberId, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_channelChannels.clear();
        Globals.g_channelGroups.clear();

        RequestParams req = new RequestParams();
        req.put("memberId", memberId);
        Log.v("reloadAllChannels", "Inside service");
        String url = Constants.allChannelUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    Log.v("reloadAllChannels", "service try: " + result);
                    // Clearing again when the reply arrives drops anything another request added
                    // to the shared list while this one was in flight. This happens even when the
                    // result turns out not to be 200.
                    Globals.g_channelChannels.clear();
                    if (result.equals("200")) {
                        Log.v("reloadAllChannels", "service success");
                        final JSONArray channelJsonArray = json.getJSONArray("channels");
                        for (int i = 0; i < channelJsonArray.length(); i++) {
                            JSONObject channelObj = channelJsonArray.getJSONObject(i);
                            ChannelModel cModel = new ChannelModel();
                            cModel.mID = channelObj.getString("channel_id");
                            cModel.mName = channelObj.getString("name");
                            cModel.mChannelNumber = channelObj.getString("channel_number");
                            cModel.mDvrDir = channelObj.getString("dvrDir");
                            cModel.mTranscodeLevels = channelObj.getString("transcode_levels");
                            cModel.mStreamAddress = channelObj.getString("stream_address");
                            cModel.mImage = channelObj.getString("image");
                            cModel.mThumbImage = channelObj.getString("thumb_image");

                            if (channelObj.getString("dvr_enabled").equals("1"))
                                cModel.mDvrEnabled = true;

                            Globals.g_channelChannels.add(cModel);
                        }
                        caller.onSuccessLoad(200);
                        // The log runs after the callback, so it shows the list as the caller left
                        // it after onSuccessLoad.
                        Log.v("reloadAllChannels", "service done: " + Globals.g_channelChannels.toString());
                    }

                    else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Loads channels filtered by keyword and sort; isFav is sent as the string "true" or "false".
     * The reply's type picks the shape: "Channel" fills the flat g_channelChannels list, and any
     * other type fills g_channelGroups with groups of channels. Status codes match
     * serviceLoadAllChannels.
     */
    public static void serviceLoadChannels(String memberId, String mKeyword, String mSort, boolean isFav, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_channelChannels.clear();
        Globals.g_channelGroups.clear();

        RequestParams req = new RequestParams();
        req.put("memberId", memberId);
        req.put("isFav", String.valueOf(isFav));
        req.put("keyword", mKeyword);
        req.put("sort", mSort);
        String url = Constants.channelUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");

                    // Only the flat list is cleared again on reply. The group list relies on the
                    // clear made before posting.
                    Globals.g_channelChannels.clear();

                    if (result.equals("200")) {
                        // Any type other than exactly "Channel" is treated as grouped output and
                        // must carry a groups array. Otherwise the parse throws and 400 is
                        // reported.
                        if (json.getString("type").equals("Channel")) {
                            final JSONArray channelJsonArray = json.getJSONArray("channels");
                            for (int i = 0; i < channelJsonArray.length(); i++) {
                                JSONObject channelObj = channelJsonArray.getJSONObject(i);
                                ChannelModel cModel = new ChannelModel();
                                cModel.mID = channelObj.getString("channel_id");
                                cModel.mName = channelObj.getString("name");
                                cModel.mChannelNumber = channelObj.getString("channel_number");
                                cModel.mDvrDir = channelObj.getString("dvrDir");
                                cModel.mTranscodeLevels = channelObj.getString("transcode_levels");
                                cModel.mStreamAddress = channelObj.getString("stream_address");
                                cModel.mImage = channelObj.getString("image");
                                cModel.mThumbImage = channelObj.getString("thumb_image");

                                if (channelObj.getString("dvr_enabled").equals("1"))
                                    cModel.mDvrEnabled = true;

                                Globals.g_channelChannels.add(cModel);
                            }
                        } else {
                            final JSONArray groupJsonArray = json.getJSONArray("groups");
                            for (int i = 0; i < groupJsonArray.length(); i++) {
                                JSONObject groupObj = groupJsonArray.getJSONObject(i);
                                GroupModel gModel = new GroupModel();
                                gModel.mID = groupObj.getString("id");
                                gModel.mName = groupObj.getString("name");
                                gModel.mImage = groupObj.getString("image");

                                final JSONArray channelJsonArray = groupObj.getJSONArray("channels");
                                // Groups with no channels are dropped, so every entry added to
                                // g_channelGroups holds at least one channel.
                                if (channelJsonArray.length() != 0) {
                                    List<ChannelModel> chList = new ArrayList<>();
                                    for (int j = 0; j < channelJsonArray.length(); j++) {
                                        JSONObject channelObj = channelJsonArray.getJSONObject(j);
                                        ChannelModel cModel = new ChannelModel();
                                        cModel.mID = channelObj.getString("channel_id");
                                        cModel.mName = channelObj.getString("name");
                                        cModel.mChannelNumber = channelObj.getString("channel_number");
                                        cModel.mDvrDir = channelObj.getString("dvrDir");
                                        cModel.mTranscodeLevels = channelObj.getString("transcode_levels");
                                        cModel.mStreamAddress = channelObj.getString("stream_address");
                                        cModel.mImage = channelObj.getString("image");
                                        cModel.mThumbImage = channelObj.getString("thumb_image");

                                        if (channelObj.getString("dvr_enabled").equals("1"))
                                            cModel.mDvrEnabled = true;

                                        chList.add(cModel);
                                    }

                                    // Each group gets its own new list, so groups never share
                                    // channel models with each other or with g_channelChannels.
                                    gModel.mChannels = chList;

                                    Globals.g_channelGroups.add(gModel);
                                }
                            }
                        }
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Asks the server for permission to play one channel, sending the current session token. On
     * "200" it sets g_currentChannel and g_currentStreamUrl, replaces the token with the one in
     * the reply and reports 202. Result "401" reports 401, and every other result, error or
     * failure reports 402. Globals.mAccount must already be set by login, because its token is
     * read before the post.
     */
    public static void serviceAuthenticateChannel(String channelId, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Log.v("Channel Info", "Starting...");
        RequestParams req = new RequestParams();
        req.put("channelId", channelId);
        req.put("token", Globals.mAccount.mToken);
        req.put("box", "yes");
        String url = Constants.channelAuthUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        final JSONObject channelObj = json.getJSONObject("channel");
                        ChannelModel cModel = new ChannelModel();
                        cModel.mID = channelObj.getString("channel_id");
                        cModel.mName = channelObj.getString("name");
                        cModel.mChannelNumber = channelObj.getString("channel_number");
                        cModel.mDvrDir = channelObj.getString("dvrDir");
                        cModel.mTranscodeLevels = channelObj.getString("transcode_levels");
                        cModel.mStreamAddress = channelObj.getString("stream_address");
                        cModel.mImage = channelObj.getString("image");
                        cModel.mThumbImage = channelObj.getString("thumb_image");
                        if (channelObj.getString("dvr_enabled").equals("1"))
                            cModel.mDvrEnabled = true;
                        // The favourite flag, like DVR, turns on only for the string "1".
                        if (channelObj.getString("favorite").equals("1"))
                            cModel.isFav = true;

                        Globals.g_currentChannel = cModel;
                        // The playable URL is taken from stream_url and kept in Globals, separate
                        // from the channel model's stream_address.
                        Globals.g_currentStreamUrl = channelObj.getString("stream_url");
                        Log.v("Got Channel Info", "" + channelObj.toString());
                        // The reply's token replaces the stored one, so the next authentication
                        // call sends this new value. If a reply has no token, this line throws
                        // after the channel globals are already set, and 402 is reported.
                        Globals.mAccount.mToken = json.getString("token");
                        // 202 rather than 200 marks a granted playback, so one caller can tell it
                        // apart from the list loaders' success code.
                        caller.onSuccessLoad(202);
                    } else {
                        if (result.equals("401"))
                            caller.onSuccessLoad(401);
                        else
                            caller.onSuccessLoad(402);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(402);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(402);
                Log.v("Channel Info", e.getMessage());
            }

            @Override
            public void onFinish() {
                Log.v("Channel Info", "finish");
            }
        });
    }

    /**
     * The VOD counterpart of serviceAuthenticateChannel. It sends the member id, VOD id and token.
     * On "200" it sets g_currentVod and g_currentStreamUrl, swaps in the reply's token and reports
     * 202. Result "401" gives 401, everything else gives 402, and no network gives 999.
     */
    public static void serviceAuthenticateVOD(String vodId, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Log.v("VOD Info", "Starting...");
        RequestParams req = new RequestParams();
        // The member id and token both come from the account stored at login, so this call needs
        // Globals.mAccount in place.
        req.put("memberId", Globals.mAccount.mID);
        req.put("vodId", vodId);
        req.put("token", Globals.mAccount.mToken);
        req.put("box", "yes");
        String url = Constants.vodAuthUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v("VOD Info","Success");
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        final JSONObject vodObj = json.getJSONObject("vod");
                        VodModel vModel = new VodModel();
                        vModel.mID = vodObj.getString("id");
                        vModel.mName = vodObj.getString("name");
                        vModel.mImage = vodObj.getString("image");
                        vModel.mDescription = vodObj.getString("description");
                        vModel.mPrice = vodObj.getString("price");
                        vModel.mAge = vodObj.getString("age");
                        vModel.mYear = vodObj.getString("year");
                        // Here mIsMovie is filled from the type field, not from is_movie as on the
                        // home screen.
                        vModel.mIsMovie = vodObj.getString("type");
                        vModel.mLocation = vodObj.getString("location");
                        if (vodObj.getString("favorite").equals("1"))
                            vModel.isFav = true;

                        Globals.g_currentStreamUrl = vodObj.getString("stream_url");
                        Globals.g_currentVod = vModel;
                        Log.v("Got VOD Info", "" + vodObj.toString());
                        Log.v("Got VOD Link", "" + Globals.g_currentStreamUrl);
                        // As with channels, the stream URL and current VOD are already set if this
                        // token read throws, but the caller still receives 402.
                        Globals.mAccount.mToken = json.getString("token");
                        caller.onSuccessLoad(202);
                    } else {
                        if (result.equals("401"))
                            caller.onSuccessLoad(401);
                        else
                            caller.onSuccessLoad(402);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(402);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(402);
                Log.v("VOD Info", e.getMessage());
            }

            @Override
            public void onFinish() {
                Log.v("VOD Info","finish");
            }
        });
    }

    /**
     * Searches VODs by keyword into g_playerVods, which is cleared before posting. It uses its own
     * codes: 201 on success, 401 for any other result, parse error or failure, and 999 without
     * network.
     */
    public static void serviceSearchVod(String keyword, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_playerVods.clear();

        RequestParams req = new RequestParams();
        req.put("keyword", keyword);

        String url = Constants.searchMovieUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        final JSONArray vodJsonArray = json.getJSONArray("vods");
                        for (int i = 0; i < vodJsonArray.length(); i++) {
                            JSONObject categoryObj = vodJsonArray.getJSONObject(i);
                            VodModel vModel = new VodModel();
                            vModel.mID = categoryObj.getString("id");
                            vModel.mName = categoryObj.getString("name");
                            vModel.mDescription = categoryObj.getString("description");
                            vModel.mImage = categoryObj.getString("image");
                            vModel.mPrice = categoryObj.getString("price");
                            vModel.mAge = categoryObj.getString("age");
                            vModel.mYear = categoryObj.getString("year");
                            vModel.mIsMovie = categoryObj.getString("type");

                            Globals.g_playerVods.add(vModel);
                        }
                        caller.onSuccessLoad(201);
                    } else {
                        caller.onSuccessLoad(401);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(401);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(401);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Loads the programme guide for one channel around the current time. It builds timeNow, in
     * seconds, from the device clock shifted by g_timezoneDifference, posts it with the channel
     * id, and fills g_egpChannels from the epgs array. Reports 200 on success, 400 otherwise, and
     * 999 without network.
     */
    public static void serviceLoadEpgInfo(String channelId, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_egpChannels.clear();
        RequestParams req = new RequestParams();

        Calendar calendar = Calendar.getInstance();

        // The default "+0000", set by login before any reply, leaves the clock unshifted.
        if(Globals.g_timezoneDifference.equals("+0000")) {
            //do nothing
        } else {

            int hoursDifference;
            int minutesDifference;
            // The sign is inverted: a "+HHMM" difference moves the calendar back HH hours and MM
            // minutes and "-HHMM" moves it forward.
            if(Globals.g_timezoneDifference.substring(0, 1).equals("+")) {
                // For "+0130", substring(1, 3) is "01" and substring(3) is "30", so the calendar
                // moves back one hour and thirty minutes. "-0245" moves it forward two hours and
                // forty-five minutes. These substrings need exactly a sign followed by four
                // digits.
                hoursDifference = 0 - Integer.parseInt(Globals.g_timezoneDifference.substring(1, 3));
                minutesDifference = 0 - Integer.parseInt(Globals.g_timezoneDifference.substring(3));
            } else {
                hoursDifference = Integer.parseInt(Globals.g_timezoneDifference.substring(1, 3));
                minutesDifference = Integer.parseInt(Globals.g_timezoneDifference.substring(3));
            }
            calendar.add(Calendar.HOUR_OF_DAY, hoursDifference);
            calendar.add(Calendar.MINUTE, minutesDifference);
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The shifted time is formatted as wall-clock digits in the device's zone and then
        // labelled GMT, so the parse below reads local clock digits as if they were UTC. For
        // example, 14:00 on a UTC+2 device with no difference becomes "14:00:00 GMT", two hours
        // past the real instant.
        String time = df.format(calendar.getTime()) + " GMT";

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
        Date d = null;
        // This is the value kept if parsing fails: the calendar's millis plus the zone offset at
        // that instant, which gives the same local-as-UTC reading. In both paths a long is divided
        // by 1000 before widening to double, so fractional seconds are dropped.
        double timeNow = (calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis())) / 1000;
        try {
            d = f.parse(time);
            timeNow = d.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.v("CurrentTime", "time: "+time+"("+d+") and UNIX: "+(d.getTime() / 1000));
        Log.v("CurrentTime", "serviceLoadEpgInfo: "+timeNow);

        req.put("channelId", channelId);
        req.put("timeNow", ""+timeNow);

        String url = Constants.epgUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        final JSONArray vodJsonArray = json.getJSONArray("epgs");
                        for (int i = 0; i < vodJsonArray.length(); i++) {
                            JSONObject categoryObj = vodJsonArray.getJSONObject(i);
                            EpgModel eModel = new EpgModel();
                            eModel.mNo = categoryObj.getString("id");
                            eModel.mName = categoryObj.getString("program_name");
                            eModel.mDescription = categoryObj.getString("description");
                            eModel.mEventType = categoryObj.getString("event_type");
                            eModel.mLanguage = categoryObj.getString("language");
                            eModel.mShowTime = categoryObj.getString("show_time");
                            eModel.mDuration = categoryObj.getString("duration");
                            // Show time, duration and display time stay as the server's strings;
                            // no time conversion is done here.
                            eModel.mDisplayTime = categoryObj.getString("epg_display_time");

                            Globals.g_egpChannels.add(eModel);

                            Log.v("Adding EpgInfo", eModel.mName + ": " + eModel.mDisplayTime);
                        }
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Loads one day of guide entries for a channel into g_dailyEgpChannels. dayUnix is sent
     * unchanged as the date parameter, and no timezone shift is applied here. Each entry also
     * carries a file path and an integer file start time. A file_start_time that cannot be read as
     * a number makes the whole load report 400.
     */
    public static void serviceLoadEpgDailyInfo(String channelId, long dayUnix, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_dailyEgpChannels.clear();
        RequestParams req = new RequestParams();

        req.put("channelId", channelId);
        req.put("date", String.valueOf(dayUnix));
        Log.v("CurrentTime", "serviceLoadEpgDailyInfo: channelId="+channelId+"&date="+String.valueOf(dayUnix));

        String url = Constants.dailyEpgUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        final JSONArray vodJsonArray = json.getJSONArray("epgs");
                        for (int i = 0; i < vodJsonArray.length(); i++) {
                            JSONObject categoryObj = vodJsonArray.getJSONObject(i);
                            EpgModel eModel = new EpgModel();
                            eModel.mNo = categoryObj.getString("id");
                            eModel.mName = categoryObj.getString("program_name");
                            eModel.mDescription = categoryObj.getString("description");
                            eModel.mEventType = categoryObj.getString("event_type");
                            eModel.mLanguage = categoryObj.getString("language");
                            eModel.mShowTime = categoryObj.getString("show_time");
                            eModel.mDuration = categoryObj.getString("duration");
                            eModel.mDisplayTime = categoryObj.getString("epg_display_time");
                            eModel.mFilepath = categoryObj.getString("filepath");
                            // file_start_time is read as an int, while every other field of the
                            // entry stays a string.
                            eModel.mFileStartTime = categoryObj.getInt("file_start_time");

                            Globals.g_dailyEgpChannels.add(eModel);
                        }
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Loads the episodes of one season of a show into g_episodeVods and the show's season numbers
     * into g_episodeSeasons. g_currentEpisodeIndex is reset to 0 before posting. Reports 200 on
     * success, 400 otherwise, and 999 without network.
     */
    public static void serviceGetEpisode(final String showId, final String season, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_episodeVods.clear();
        Globals.g_episodeSeasons.clear();
        // Resetting the index together with the lists means it starts at the first entry of
        // whatever episode list loads next.
        Globals.g_currentEpisodeIndex = 0;

        RequestParams req = new RequestParams();
        req.put("showId", showId);
        req.put("season", season);

        String url = Constants.episodeUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        final JSONArray vodJsonArray = json.getJSONArray("vods");
                        Log.v("loadEpisodes", "Trying from response (showId: "+showId+", season: "+season+"). Got count:  "+vodJsonArray.length());
                        for (int i = 0; i < vodJsonArray.length(); i++) {
                            JSONObject vodObj = vodJsonArray.getJSONObject(i);
                            VodModel vModel = new VodModel();
                            vModel.mID = vodObj.getString("id");
                            vModel.mName = vodObj.getString("name");
                            vModel.mImage = vodObj.getString("image");
                            vModel.mDescription = vodObj.getString("description");
                            vModel.mPrice = vodObj.getString("price");
                            vModel.mAge = vodObj.getString("age");
                            vModel.mYear = vodObj.getString("year");
                            vModel.mIsMovie = vodObj.getString("type");
                            vModel.mSubCategory = vodObj.getString("subcategory");
                            vModel.mSeason = vodObj.getString("show_season");
                            vModel.mEpisode = vodObj.getString("show_episode");

                            Globals.g_episodeVods.add(vModel);
                            Log.v("loadEpisodes", "Done for iteration  "+i);
                        }

                        final JSONArray seasonJsonArray = json.getJSONArray("seasons");
                        for (int i = 0; i < seasonJsonArray.length(); i++) {
                            JSONObject seasonObj = seasonJsonArray.getJSONObject(i);
                            // Season numbers arrive as strings and are parsed to integers. A
                            // non-numeric season throws and the call reports 400, but the episodes
                            // already added stay in g_episodeVods.
                            Globals.g_episodeSeasons.add(Integer.parseInt(seasonObj.getString("season")));
                        }

                        Log.v("loadEpisodes", "for completed. Having count: "+Globals.g_episodeVods.size());
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Loads the movies of one category, filtered by keyword, into g_episodeVods. That list is
     * shared with serviceGetEpisode, so whichever reply arrives last decides its contents. Reports
     * 200, 400, or 999 without network.
     */
    public static void serviceGetMovieCategory(String categoryId, String mKeyword, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_episodeVods.clear();

        RequestParams req = new RequestParams();
        req.put("categoryId", categoryId);
        req.put("keyword", mKeyword);

        String url = Constants.baseUrl + "serviceGetMovieCategory";

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        final JSONArray vodJsonArray = json.getJSONArray("vods");
                        for (int i = 0; i < vodJsonArray.length(); i++) {
                            JSONObject vodObj = vodJsonArray.getJSONObject(i);
                            VodModel vModel = new VodModel();
                            vModel.mID = vodObj.getString("id");
                            vModel.mName = vodObj.getString("name");
                            vModel.mImage = vodObj.getString("image");
                            vModel.mDescription = vodObj.getString("description");
                            vModel.mPrice = vodObj.getString("price");
                            vModel.mAge = vodObj.getString("age");
                            vModel.mYear = vodObj.getString("year");
                            vModel.mIsMovie = vodObj.getString("type");
                            vModel.mSubCategory = vodObj.getString("subcategory");

                            Globals.g_episodeVods.add(vModel);
                        }
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Loads the shows of one category, filtered by keyword, into g_showCategoryList as ShowModel
     * entries with id, name, image and description. The list is cleared before posting. Reports
     * 200, 400, or 999 without network.
     */
    public static void serviceGetShowCategory(String categoryId, String mKeyword, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_showCategoryList.clear();

        RequestParams req = new RequestParams();
        req.put("categoryId", categoryId);
        req.put("keyword", mKeyword);

        String url = Constants.baseUrl + "serviceGetShowCategory";
        Log.v("showCategory", "Will Run with id: "+Globals.g_currentCategoryId);

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    Log.v("showCategory", "Got result with size: "+result.length());
                    if (result.equals("200")) {
                        final JSONArray vodJsonArray = json.getJSONArray("vods");
                        for (int i = 0; i < vodJsonArray.length(); i++) {
                            JSONObject vodObj = vodJsonArray.getJSONObject(i);
                            ShowModel vModel = new ShowModel();
                            vModel.mID = vodObj.getString("show_id");
                            vModel.mName = vodObj.getString("show_name");
                            vModel.mImage = vodObj.getString("image");
                            vModel.mDescription = vodObj.getString("description");

                            Globals.g_showCategoryList.add(vModel);
                        }
                        Log.v("showCategory", "onSuccess size: "+Globals.g_showCategoryList.size());
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Loads VOD categories for the member into g_vodCategorys, filtered by keyword, type and
     * category. A reply type of "Movie" fills each CategoryModel's mMovies; any other type fills
     * mShows. Items whose subcategory is in g_restrictedVods, filled at login, are left out.
     * Reports 200, 400 or 999 like the other loaders.
     */
    public static void serviceLoadVod(String memberId, String mKeyword, String mType, String category, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_vodCategorys.clear();

        RequestParams req = new RequestParams();
        req.put("memberId", memberId);
        req.put("type", mType);
        req.put("keyword", mKeyword);
        req.put("category", category);

        String url = Constants.vodUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        if (json.getString("type").equals("Movie")) {
                            final JSONArray vodJsonArray = json.getJSONArray("vods");
                            for (int i = 0; i < vodJsonArray.length(); i++) {
                                JSONObject categoryObj = vodJsonArray.getJSONObject(i);
                                CategoryModel cModel = new CategoryModel();
                                cModel.mID = categoryObj.getString("category_id");
                                cModel.mName = categoryObj.getString("category_name");

                                final JSONArray vodArray = categoryObj.getJSONArray("movies");
                                // A category is skipped only when the server sends it no movies.
                                // If every movie is restricted, the category is still added with
                                // an empty list: two movies both in a restricted subcategory give
                                // a category holding zero movies.
                                if (vodArray.length() != 0) {
                                    List<VodModel> movies = new ArrayList<>();
                                    for (int j = 0; j < vodArray.length(); j++) {
                                        JSONObject vodObj = vodArray.getJSONObject(j);

                                        // contains compares the subcategory string exactly against
                                        // the ids collected from package_vod_restricted at login.
                                        if (!Globals.g_restrictedVods.contains(vodObj.getString("subcategory"))) {
                                            VodModel vModel = new VodModel();
                                            vModel.mID = vodObj.getString("id");
                                            vModel.mName = vodObj.getString("name");
                                            vModel.mImage = vodObj.getString("image");
                                            vModel.mDescription = vodObj.getString("description");
                                            vModel.mPrice = vodObj.getString("price");
                                            vModel.mAge = vodObj.getString("age");
                                            vModel.mYear = vodObj.getString("year");
                                            vModel.mIsMovie = vodObj.getString("type");
                                            vModel.mSubCategory = vodObj.getString("subcategory");

                                            movies.add(vModel);
                                        }
                                    }

                                    cModel.mMovies = movies;

                                    Globals.g_vodCategorys.add(cModel);
                                }
                            }
                        } else {

                            final JSONArray vodJsonArray = json.getJSONArray("vods");
                            for (int i = 0; i < vodJsonArray.length(); i++) {
                                JSONObject categoryObj = vodJsonArray.getJSONObject(i);
                                CategoryModel cModel = new CategoryModel();
                                cModel.mID = categoryObj.getString("category_id");
                                cModel.mName = categoryObj.getString("category_name");

                                final JSONArray showArray = categoryObj.getJSONArray("shows");
                                if (showArray.length() != 0) {
                                    List<ShowModel> shows = new ArrayList<>();

                                    for (int j = 0; j < showArray.length(); j++) {
                                        JSONObject showObj = showArray.getJSONObject(j);
                                        // The ShowModel is created before the restriction test,
                                        // but only unrestricted shows are filled and added.
                                        ShowModel vModel = new ShowModel();
                                        if (!Globals.g_restrictedVods.contains(showObj.getString("subcategory"))) {
                                            vModel.mID = showObj.getString("show_id");
                                            vModel.mName = showObj.getString("show_name");
                                            vModel.mImage = showObj.getString("image");
                                            vModel.mDescription = showObj.getString("description");
                                            vModel.mAge = showObj.getString("age");

                                            shows.add(vModel);
                                        }
                                    }
                                    cModel.mShows = shows;

                                    Globals.g_vodCategorys.add(cModel);
                                }
                            }
                        }
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Loads a show's episodes, grouped by season, into g_vodCategorys, the same list
     * serviceLoadVod fills, so whichever reply lands last decides what it holds. Each season
     * becomes a CategoryModel whose id and name are both the season value, with its episodes in
     * mMovies. Seasons with no episodes are skipped.
     */
    public static void serviceLoadShowSeasonEpisodes(String memberId, String mShowId, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        Globals.g_vodCategorys.clear();

        RequestParams req = new RequestParams();
        req.put("memberId", memberId);
        req.put("showId", mShowId);

        String url = Constants.showSeasonEpisodesUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        final JSONArray vodJsonArray = json.getJSONArray("vods");
                        for (int i = 0; i < vodJsonArray.length(); i++) {
                            JSONObject categoryObj = vodJsonArray.getJSONObject(i);
                            CategoryModel cModel = new CategoryModel();
                            cModel.mID = categoryObj.getString("season");
                            // The season string serves as both id and name, so a season "2" shows
                            // up as a category named "2".
                            cModel.mName = categoryObj.getString("season");

                            final JSONArray vodArray = categoryObj.getJSONArray("shows");
                            if (vodArray.length() != 0) {
                                List<VodModel> movies = new ArrayList<>();
                                for (int j = 0; j < vodArray.length(); j++) {
                                    JSONObject vodObj = vodArray.getJSONObject(j);
                                    VodModel vModel = new VodModel();
                                    vModel.mID = vodObj.getString("id");
                                    vModel.mName = vodObj.getString("name");
                                    vModel.mImage = vodObj.getString("image");
                                    vModel.mDescription = vodObj.getString("description");
                                    vModel.mPrice = vodObj.getString("price");
                                    vModel.mAge = vodObj.getString("age");
                                    vModel.mYear = vodObj.getString("year");
                                    vModel.mIsMovie = vodObj.getString("type");
                                    vModel.mSubCategory = vodObj.getString("subcategory");

                                    movies.add(vModel);
                                }

                                cModel.mMovies = movies;

                                Globals.g_vodCategorys.add(cModel);
                            }
                        }
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Sends a location for one content item of a member. Only the result matters: "200" reports
     * 200; any other result, an error or a failure reports 400; no network reports 999.
     */
    public static void serviceSaveVodLocation(String member_id, String content_id, String location, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        RequestParams req = new RequestParams();
        req.put("member_id", member_id);
        req.put("content_id", content_id);
        req.put("location", location);

        String url = Constants.saveVodLocationUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Asks the server to drop the stored location for one content item of a member. Status codes
     * are the same as serviceSaveVodLocation.
     */
    public static void serviceRemoveSavedVodLocation(String member_id, String content_id, final ILoadService caller) {

        // check connecction from this service request point
        try {
            if (!isConnected()){
                caller.onSuccessLoad(999);
                return;
            }
        } catch (Exception e) {
            caller.onSuccessLoad(999);
            return;
        }

        RequestParams req = new RequestParams();
        req.put("member_id", member_id);
        req.put("content_id", content_id);

        String url = Constants.removeSavedVodLocationUrl;

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Sends a channel's favourite status for the logged-in member, whose id is read from
     * Globals.mAccount, so login must have set it. No connectivity check runs first, so this call
     * never reports 999; an unreachable server surfaces only through the post's own failure, as
     * 400.
     */
    public static void serviceToggleFavoriteChannel(String channel_id, String status, final ILoadService caller) {

        RequestParams req = new RequestParams();
        req.put("member_id", Globals.mAccount.mID);
        req.put("channel_id", channel_id);
        req.put("status", status);

        String url = Constants.baseUrl + "serviceToggleFavoriteChannel";

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * The VOD counterpart of serviceToggleFavoriteChannel, with the same codes and no connectivity
     * check.
     */
    public static void serviceToggleFavoriteVod(String content_id, String status, final ILoadService caller) {

        RequestParams req = new RequestParams();
        req.put("member_id", Globals.mAccount.mID);
        req.put("content_id", content_id);
        req.put("status", status);

        String url = Constants.baseUrl + "serviceToggleFavoriteVod";

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");
                    if (result.equals("200")) {
                        caller.onSuccessLoad(200);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Asks whether one VOD is a favourite of the logged-in member and writes the answer onto
     * Globals.g_currentVod, which must already be set, for example by serviceAuthenticateVOD. No
     * connectivity check runs first.
     */
    public static void serviceCheckSingleFavoriteVod(String content_id, final ILoadService caller) {

        RequestParams req = new RequestParams();
        req.put("memberId", Globals.mAccount.mID);
        req.put("vodId", content_id);

        String url = Constants.baseUrl + "serviceCheckSingleFavoriteVod";

        HttpUtil.post(url, req, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    String result = json.getString("result");

                    if (result.equals("200")) {
                        // Here "200" means the VOD is not a favourite and "201" means it is. Each
                        // is passed on as the same number after the flag is updated; anything else
                        // reports 400 and leaves the flag unchanged.
                        Globals.g_currentVod.isFav = false;
                        caller.onSuccessLoad(200);
                    } else if (result.equals("201")) {
                        Globals.g_currentVod.isFav = true;
                        caller.onSuccessLoad(201);
                    } else {
                        caller.onSuccessLoad(400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    caller.onSuccessLoad(400);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                caller.onSuccessLoad(400);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Returns true only when there is an active network and it is currently connected; a null
     * active network counts as offline. It reads Globals.appContext, and every caller turns an
     * exception thrown here into 999.
     */
    private static boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) Globals.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Returns the MD5 of s as 32 lowercase hex digits, or an empty string if hashing throws. A
     * null s throws at getBytes and therefore also yields an empty string.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("md5");

            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // Each of the 16 digest bytes becomes two hex digits. Formatter prints a negative
                // byte as unsigned, so -1 gives "FF" and 10 gives "0A", which the final
                // toLowerCase turns into "ff" and "0a".
                hexString.append(String.format("%02X", messageDigest[i]));
            }
            return hexString.toString().toLowerCase();

        } catch (Exception e) {
            return "";
        }
    }

}
