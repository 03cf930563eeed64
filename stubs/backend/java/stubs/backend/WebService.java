/*
 * Stand-in for the app's backend web service (.../OTT/index.php/WebserviceController/<call>) and its
 * billing side: answers each call ServiceManager makes from the data file backend-data.json, and keeps,
 * while it runs, sessions and tokens, devices, favourites and saved places. Billing answers unpaid.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class WebService {
    private final JSONObject data;
    /** Where the addresses handed out start: server + "/OTT". */
    private final String ott;
    private final ZoneOffset serverZone;

    /** member_id -> devices that have logged in (from the data, plus each new one that succeeded). */
    private final Map<String, Set<String>> devices = new HashMap<>();
    /** member_id -> the session of its logged-in device. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> tokens = new HashMap<>();
    /** member_id -> favourite channel ids / VOD ids; member_id -> (VOD id -> saved place in ms). */
    private final Map<String, Set<String>> favChannels = new HashMap<>();
    private final Map<String, Set<String>> favVods = new HashMap<>();
    private final Map<String, Map<String, String>> places = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Session {
        final String memberId, sn;
        String token;

        Session(String memberId, String sn) {
            this.memberId = memberId;
            this.sn = sn;
        }
    }

    WebService(JSONObject data, String ott) throws JSONException {
        this.data = data;
        this.ott = ott;
        this.serverZone = zoneOf(data.getString("server_timezone"));
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            Set<String> d = new LinkedHashSet<>();
            JSONArray known = u.getJSONArray("devices");
            for (int j = 0; j < known.length(); j++) {
                d.add(known.getString(j));
            }
            devices.put(u.getString("member_id"), d);
        }
    }

    /** Answers one call; null when there is no such call. */
    synchronized JSONObject call(String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "serviceLoginMobile": return login(p);
            case "serviceLogout": return logout(p);
            case "serviceHome": return home(p);
            case "serviceLoadAllChannel": return allChannels(p);
            case "serviceLoadChannel": return loadChannels(p);
            case "authenticateChannel": return authenticateChannel(p);
            case "authenticateVod": return authenticateVod(p);
            case "serviceLoadVod": return loadVod(p);
            case "serviceLoadShowSeasonEpisodes": return showSeasonEpisodes(p);
            case "serviceGetShowInfo": return showInfo(p);
            case "serviceGetEpgInfo": return epgNow(p);
            case "serviceGetDailyEpgInfo": return epgDaily(p);
            case "serviceMovieWithKeyword": return searchVod(p);
            case "serviceGetMovieCategory": return category(p, true);
            case "serviceGetShowCategory": return category(p, false);
            case "serviceSaveVodLocation": return saveLocation(p);
            case "serviceRemoveSavedVodLocation": return removeLocation(p);
            case "serviceToggleFavoriteChannel": return toggle(favChannels, p, "channel_id", channel(p.get("channel_id")) != null);
            case "serviceToggleFavoriteVod": return toggle(favVods, p, "content_id", vod(p.get("content_id")) != null);
            case "serviceCheckSingleFavoriteVod": return checkFavoriteVod(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts and sessions

    private JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject user = null;
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(p.getOrDefault("user", ""))) {
                user = users.getJSONObject(i);
            }
        }
        if (user == null) {
            return result("402");
        }
        if (!user.getString("password_md5").equalsIgnoreCase(p.getOrDefault("pw", ""))) {
            return result("400");
        }
        String memberId = user.getString("member_id");
        String sn = p.getOrDefault("sn", "");
        Set<String> known = devices.get(memberId);
        if (!known.contains(sn) && known.size() >= user.getInt("max_devices")) {
            return result("403");
        }
        Session current = sessions.get(memberId);
        if (current != null && !current.sn.equals(sn)) {
            return result("401");
        }
        known.add(sn);
        if (current != null) {
            tokens.remove(current.token);
        }
        Session s = new Session(memberId, sn);
        sessions.put(memberId, s);
        renew(s);

        JSONObject pkg = packageOf(user);
        JSONObject r = result("200");
        r.put("userInfo", new JSONObject().put("member_id", memberId).put("email", user.getString("email")));
        r.put("token", s.token);
        r.put("channels", channelList(sortedChannels(false), false));
        r.put("package_channels", idList(pkg.get("channels"), "channel_id"));
        r.put("package_vodfree", idList(pkg.get("vod_free"), "vod_subcategory_id"));
        r.put("package_vod_restricted", idList(pkg.get("vod_restricted"), "vod_subcategory_id"));
        JSONObject app = data.getJSONObject("app_info");
        r.put("appInfo", new JSONArray().put(new JSONObject()
                .put("app_version", app.getString("app_version"))
                .put("firebase_id", app.getString("firebase_id"))
                .put("player_inactivity_timeout", app.getLong("player_inactivity_timeout"))
                .put("player_load_timeout", app.getLong("player_load_timeout"))
                .put("mobile_bottom_banner", app.getString("mobile_bottom_banner"))));
        r.put("server_timezone", String.valueOf(hhmm(serverZone.getTotalSeconds() / 60)));
        int userMinutes = zoneOf(p.getOrDefault("user_timezone", "+0000")).getTotalSeconds() / 60;
        r.put("timezone_difference", String.valueOf(hhmm(userMinutes - serverZone.getTotalSeconds() / 60)));
        return r;
    }

    private JSONObject logout(Map<String, String> p) throws JSONException {
        Session s = sessions.get(p.getOrDefault("memberId", ""));
        if (s == null || !s.sn.equals(p.getOrDefault("sn", ""))) {
            return result("400");
        }
        sessions.remove(s.memberId);
        tokens.remove(s.token);
        return result("200");
    }

    private void renew(Session s) {
        if (s.token != null) {
            tokens.remove(s.token);
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        s.token = sb.toString();
        tokens.put(s.token, s);
    }

    /** The session of a live token, else null. */
    private Session session(String token) {
        return tokens.get(token == null ? "" : token);
    }

    // ---------------------------------------------------------------- channels

    private JSONObject allChannels(Map<String, String> p) throws JSONException {
        if (user(p.get("memberId")) == null) {
            return result("400");
        }
        return result("200").put("channels", channelList(sortedChannels(false), false));
    }

    /** By name: the app's one sort, Enums.SortType.NAME_ASCENDING (sort "0"). */
    private JSONObject loadChannels(Map<String, String> p) throws JSONException {
        String memberId = p.get("memberId");
        if (user(memberId) == null) {
            return result("400");
        }
        boolean favOnly = "true".equals(p.get("isFav"));
        String keyword = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : sortedChannels(true)) {
            if (favOnly && !set(favChannels, memberId).contains(c.getString("channel_id"))) {
                continue;
            }
            if (!keyword.isEmpty() && !c.getString("name").toLowerCase(Locale.ROOT).contains(keyword)
                    && !c.getString("number").contains(keyword)) {
                continue;
            }
            list.add(c);
        }
        return result("200").put("type", "Channel").put("channels", channelList(list, false));
    }

    private JSONObject authenticateChannel(Map<String, String> p) throws JSONException {
        Session s = session(p.get("token"));
        if (s == null) {
            return result("401");
        }
        JSONObject c = channel(p.get("channelId"));
        if (c == null) {
            return result("404");
        }
        if (!allowed(packageOf(user(s.memberId)).get("channels"), c.getString("channel_id"))) {
            return result("403");
        }
        JSONObject ch = channelJson(c, false);
        ch.put("favorite", set(favChannels, s.memberId).contains(c.getString("channel_id")) ? "1" : "0");
        ch.put("stream_url", liveUrl(c));
        renew(s);
        return result("200").put("channel", ch).put("token", s.token);
    }

    private String liveUrl(JSONObject c) throws JSONException {
        return ott + "/live/" + c.getString("channel_id") + "/master.m3u8";
    }

    /** Channels by name or by number. */
    private List<JSONObject> sortedChannels(boolean byName) throws JSONException {
        List<JSONObject> list = objects(data.getJSONArray("channels"));
        if (byName) {
            list.sort(Comparator.comparing(c -> c.optString("name").toLowerCase(Locale.ROOT)));
        } else {
            list.sort(Comparator.comparingInt(c -> parseInt(c.optString("number"), 0)));
        }
        return list;
    }

    private JSONArray channelList(List<JSONObject> list, boolean home) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject c : list) {
            a.put(channelJson(c, home));
        }
        return a;
    }

    /** The channel fields the app's parsers read (the home list reads a different set). */
    private JSONObject channelJson(JSONObject c, boolean home) throws JSONException {
        String thumb = c.getString("thumb");
        JSONObject o = new JSONObject()
                .put("channel_id", c.getString("channel_id"))
                .put("name", c.getString("name"))
                .put("image", c.getString("image"))
                .put("thumb_image", thumb.isEmpty() ? "" : ott + thumb)
                .put("stream_address", liveUrl(c))
                .put("dvr_enabled", c.getString("dvr_dir").isEmpty() ? "0" : "1");
        if (home) {
            o.put("language", c.getString("language"));
        } else {
            o.put("channel_number", c.getString("number"))
                    .put("dvrDir", c.getString("dvr_dir").isEmpty() ? "" : ott + c.getString("dvr_dir"))
                    .put("transcode_levels", c.getString("transcode_levels"));
        }
        return o;
    }

    // ---------------------------------------------------------------- VOD

    private JSONObject home(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("memberId"));
        if (user == null) {
            return result("400");
        }
        JSONObject pkg = packageOf(user);
        JSONArray movies = new JSONArray();
        for (JSONObject m : objects(data.getJSONArray("movies"))) {
            if (!restricted(pkg, m.getString("subcategory"))) {
                movies.put(homeItem(m.getString("id"), m, categoryOf("movie_categories", m.getString("subcategory")),
                        vodUrl(m.getString("id")), "movie"));
            }
        }
        JSONArray shows = new JSONArray();
        for (JSONObject s : objects(data.getJSONArray("shows"))) {
            if (!restricted(pkg, s.getString("subcategory"))) {
                String first = s.getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes").getJSONObject(0).getString("id");
                shows.put(homeItem(s.getString("show_id"), s, categoryOf("show_categories", s.getString("subcategory")),
                        vodUrl(first), "show"));
            }
        }
        List<JSONObject> channels = new ArrayList<>();
        for (JSONObject c : sortedChannels(false)) {
            if (allowed(pkg.get("channels"), c.getString("channel_id"))) {
                channels.add(c);
            }
        }
        return result("200").put("vods", movies).put("shows", shows).put("channels", channelList(channels, true));
    }

    private JSONObject homeItem(String id, JSONObject item, String category, String link, String kind) throws JSONException {
        return new JSONObject().put("id", id).put("link", link).put("image", item.getString("image"))
                .put("category", category).put("subcategory", item.getString("subcategory"))
                .put("description", item.getString("description")).put("is_movie", kind);
    }

    private String vodUrl(String id) {
        return ott + "/vod/" + id + "/master.m3u8";
    }

    /** type "0" movies by category, "1" shows by category; keyword and category narrow them. */
    private JSONObject loadVod(Map<String, String> p) throws JSONException {
        if (user(p.get("memberId")) == null) {
            return result("400");
        }
        boolean movies = !"1".equals(p.get("type"));
        String keyword = p.getOrDefault("keyword", "");
        String only = p.getOrDefault("category", "");
        JSONArray out = new JSONArray();
        for (JSONObject cat : objects(data.getJSONArray(movies ? "movie_categories" : "show_categories"))) {
            if (!only.isEmpty() && !only.equals(cat.getString("id"))) {
                continue;
            }
            Set<String> subs = subcategories(cat);
            JSONArray items = new JSONArray();
            if (movies) {
                for (JSONObject m : objects(data.getJSONArray("movies"))) {
                    if (subs.contains(m.getString("subcategory")) && matches(m.getString("name"), keyword)) {
                        items.put(movieItem(m));
                    }
                }
            } else {
                for (JSONObject s : objects(data.getJSONArray("shows"))) {
                    if (subs.contains(s.getString("subcategory")) && matches(s.getString("name"), keyword)) {
                        items.put(showItem(s).put("age", s.getString("age")).put("subcategory", s.getString("subcategory")));
                    }
                }
            }
            out.put(new JSONObject().put("category_id", cat.getString("id")).put("category_name", cat.getString("name"))
                    .put(movies ? "movies" : "shows", items));
        }
        return result("200").put("type", movies ? "Movie" : "Show").put("vods", out);
    }

    /** One category's movies (movies true) or shows; keyword narrows them. */
    private JSONObject category(Map<String, String> p, boolean movies) throws JSONException {
        JSONObject cat = find(data.getJSONArray(movies ? "movie_categories" : "show_categories"), "id", p.get("categoryId"));
        if (cat == null) {
            return result("400");
        }
        Set<String> subs = subcategories(cat);
        JSONArray items = new JSONArray();
        for (JSONObject m : objects(data.getJSONArray(movies ? "movies" : "shows"))) {
            if (subs.contains(m.getString("subcategory")) && matches(m.getString("name"), p.getOrDefault("keyword", ""))) {
                items.put(movies ? movieItem(m) : showItem(m));
            }
        }
        return result("200").put("vods", items);
    }

    private JSONObject showSeasonEpisodes(Map<String, String> p) throws JSONException {
        JSONObject show = find(data.getJSONArray("shows"), "show_id", p.get("showId"));
        if (show == null || user(p.get("memberId")) == null) {
            return result("400");
        }
        JSONArray out = new JSONArray();
        for (JSONObject season : objects(show.getJSONArray("seasons"))) {
            JSONArray eps = new JSONArray();
            for (JSONObject e : objects(season.getJSONArray("episodes"))) {
                eps.put(episodeItem(show, season, e));
            }
            out.put(new JSONObject().put("season", season.getString("season")).put("shows", eps));
        }
        return result("200").put("vods", out);
    }

    /** The episodes of one season ("" = the first) and the show's season numbers. */
    private JSONObject showInfo(Map<String, String> p) throws JSONException {
        JSONObject show = find(data.getJSONArray("shows"), "show_id", p.get("showId"));
        if (show == null) {
            return result("400");
        }
        List<JSONObject> seasons = objects(show.getJSONArray("seasons"));
        String wanted = p.getOrDefault("season", "");
        JSONObject season = wanted.isEmpty() ? seasons.get(0) : find(show.getJSONArray("seasons"), "season", wanted);
        if (season == null) {
            return result("400");
        }
        JSONArray eps = new JSONArray();
        for (JSONObject e : objects(season.getJSONArray("episodes"))) {
            eps.put(episodeItem(show, season, e).put("show_season", season.getString("season"))
                    .put("show_episode", e.getString("episode")));
        }
        JSONArray numbers = new JSONArray();
        for (JSONObject s : seasons) {
            numbers.put(new JSONObject().put("season", s.getString("season")));
        }
        return result("200").put("vods", eps).put("seasons", numbers);
    }

    private JSONObject searchVod(Map<String, String> p) throws JSONException {
        String keyword = p.getOrDefault("keyword", "");
        JSONArray items = new JSONArray();
        for (JSONObject m : objects(data.getJSONArray("movies"))) {
            if (matches(m.getString("name"), keyword)) {
                items.put(movieItem(m));
            }
        }
        for (JSONObject show : objects(data.getJSONArray("shows"))) {
            for (JSONObject season : objects(show.getJSONArray("seasons"))) {
                for (JSONObject e : objects(season.getJSONArray("episodes"))) {
                    if (matches(e.getString("name"), keyword)) {
                        items.put(episodeItem(show, season, e));
                    }
                }
            }
        }
        return result("200").put("vods", items);
    }

    private JSONObject movieItem(JSONObject m) throws JSONException {
        return new JSONObject().put("id", m.getString("id")).put("name", m.getString("name"))
                .put("image", m.getString("image")).put("description", m.getString("description"))
                .put("price", m.getString("price")).put("age", m.getString("age"))
                .put("year", m.getString("year")).put("type", "movie").put("subcategory", m.getString("subcategory"));
    }

    private JSONObject episodeItem(JSONObject show, JSONObject season, JSONObject e) throws JSONException {
        return new JSONObject().put("id", e.getString("id")).put("name", e.getString("name"))
                .put("image", e.getString("image")).put("description", e.getString("description"))
                .put("price", e.getString("price")).put("age", show.getString("age"))
                .put("year", season.getString("year")).put("type", "show").put("subcategory", show.getString("subcategory"));
    }

    private JSONObject showItem(JSONObject s) throws JSONException {
        return new JSONObject().put("show_id", s.getString("show_id")).put("show_name", s.getString("name"))
                .put("image", s.getString("image")).put("description", s.getString("description"));
    }

    /**
     * Plays a movie or episode: 401 for a dead token or another member's token, 404 unknown item,
     * 403 restricted by the package, 402 unpaid (priced and not free by the package), else 200.
     */
    private JSONObject authenticateVod(Map<String, String> p) throws JSONException {
        Session s = session(p.get("token"));
        if (s == null || !s.memberId.equals(p.get("memberId"))) {
            return result("401");
        }
        String id = p.getOrDefault("vodId", "");
        JSONObject v = vod(id);
        if (v == null) {
            return result("404");
        }
        JSONObject pkg = packageOf(user(s.memberId));
        String sub = v.getString("subcategory");
        if (restricted(pkg, sub)) {
            return result("403");
        }
        if (!free(pkg, sub, v.getString("price"))) {
            return result("402");
        }
        JSONObject o = new JSONObject().put("id", id).put("name", v.getString("name")).put("image", v.getString("image"))
                .put("description", v.getString("description")).put("price", v.getString("price"))
                .put("age", v.getString("age")).put("year", v.getString("year")).put("type", v.getString("type"))
                .put("location", map(places, s.memberId).getOrDefault(id, "0"))
                .put("favorite", set(favVods, s.memberId).contains(id) ? "1" : "0")
                .put("stream_url", vodUrl(id));
        renew(s);
        return result("200").put("vod", o).put("token", s.token);
    }

    /** Billing stand-in: nothing is ever paid, so only a zero price or the package makes an item playable. */
    private static boolean free(JSONObject pkg, String subcategory, String price) {
        boolean zero;
        try {
            zero = Double.parseDouble(price) <= 0;
        } catch (NumberFormatException e) {
            zero = false;
        }
        return zero || allowed(pkg.opt("vod_free"), subcategory);
    }

    private static boolean restricted(JSONObject pkg, String subcategory) {
        Object r = pkg.opt("vod_restricted");
        return r instanceof JSONArray && allowed(r, subcategory);
    }

    /** A movie or an episode, flattened: name, image, description, price, age, year, type, subcategory, seconds. */
    JSONObject vod(String id) throws JSONException {
        for (JSONObject m : objects(data.getJSONArray("movies"))) {
            if (m.getString("id").equals(id)) {
                return new JSONObject(m.toString()).put("type", "movie");
            }
        }
        for (JSONObject show : objects(data.getJSONArray("shows"))) {
            for (JSONObject season : objects(show.getJSONArray("seasons"))) {
                for (JSONObject e : objects(season.getJSONArray("episodes"))) {
                    if (e.getString("id").equals(id)) {
                        return new JSONObject(e.toString()).put("type", "show").put("age", show.getString("age"))
                                .put("year", season.getString("year")).put("subcategory", show.getString("subcategory"));
                    }
                }
            }
        }
        return null;
    }

    private JSONObject saveLocation(Map<String, String> p) throws JSONException {
        String memberId = p.getOrDefault("member_id", "");
        String id = p.getOrDefault("content_id", "");
        long place;
        try {
            place = Long.parseLong(p.getOrDefault("location", ""));
        } catch (NumberFormatException e) {
            return result("400");
        }
        if (user(memberId) == null || vod(id) == null || place < 0) {
            return result("400");
        }
        map(places, memberId).put(id, String.valueOf(place));
        return result("200");
    }

    private JSONObject removeLocation(Map<String, String> p) throws JSONException {
        String memberId = p.getOrDefault("member_id", "");
        if (user(memberId) == null || vod(p.getOrDefault("content_id", "")) == null) {
            return result("400");
        }
        map(places, memberId).remove(p.get("content_id"));
        return result("200");
    }

    private JSONObject toggle(Map<String, Set<String>> favs, Map<String, String> p, String key, boolean exists) throws JSONException {
        String memberId = p.getOrDefault("member_id", "");
        String status = p.getOrDefault("status", "");
        if (user(memberId) == null || !exists || !(status.equals("1") || status.equals("0"))) {
            return result("400");
        }
        if (status.equals("1")) {
            set(favs, memberId).add(p.get(key));
        } else {
            set(favs, memberId).remove(p.get(key));
        }
        return result("200");
    }

    /** 201 when the item is a favourite of the member, 200 when it is not. */
    private JSONObject checkFavoriteVod(Map<String, String> p) throws JSONException {
        String memberId = p.getOrDefault("memberId", "");
        if (user(memberId) == null || vod(p.getOrDefault("vodId", "")) == null) {
            return result("400");
        }
        return result(set(favVods, memberId).contains(p.get("vodId")) ? "201" : "200");
    }

    // ---------------------------------------------------------------- programme guide

    /**
     * The programme running at timeNow and the next three. timeNow is the app's "server wall clock
     * read as UTC" in seconds (it may come as "1.7E9"); show_time is on the same scale.
     */
    private JSONObject epgNow(Map<String, String> p) throws JSONException {
        JSONObject c = channel(p.get("channelId"));
        long now;
        try {
            now = (long) Double.parseDouble(p.getOrDefault("timeNow", ""));
        } catch (NumberFormatException e) {
            return result("400");
        }
        if (c == null) {
            return result("400");
        }
        long day = Math.floorDiv(now, 86400L) * 86400L;
        List<JSONObject> progs = new ArrayList<>();
        for (long d = day - 86400L; d <= day + 86400L; d += 86400L) {
            progs.addAll(programmes(c, d));
        }
        JSONArray out = new JSONArray();
        for (JSONObject e : progs) {
            long start = e.getLong("show_time"), end = start + e.getLong("duration");
            if (end > now && out.length() < 4) {
                out.put(epgJson(e, false));
            }
        }
        return result("200").put("epgs", out);
    }

    /**
     * One day's guide. date is the app's local midnight read as UTC, in seconds; entries come latest
     * first, as the app's DVR list walks them from the last hour down. filepath names the recording
     * of the programme's first hour on the server's clock.
     */
    private JSONObject epgDaily(Map<String, String> p) throws JSONException {
        JSONObject c = channel(p.get("channelId"));
        long day;
        try {
            day = Long.parseLong(p.getOrDefault("date", ""));
        } catch (NumberFormatException e) {
            return result("400");
        }
        if (c == null) {
            return result("400");
        }
        List<JSONObject> progs = programmes(c, Math.floorDiv(day, 86400L) * 86400L);
        JSONArray out = new JSONArray();
        for (int i = progs.size() - 1; i >= 0; i--) {
            out.put(epgJson(progs.get(i), true));
        }
        return result("200").put("epgs", out);
    }

    private JSONObject epgJson(JSONObject e, boolean daily) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "program_name", "description", "event_type", "language", "show_time",
                "duration", "epg_display_time"}) {
            o.put(k, e.getString(k));
        }
        if (daily) {
            o.put("filepath", e.getString("filepath")).put("file_start_time", e.getInt("file_start_time"));
        }
        return o;
    }

    /** The channel's schedule laid on the day starting at dayStart (seconds, a multiple of 86400). */
    private List<JSONObject> programmes(JSONObject c, long dayStart) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray sched = data.getJSONObject("schedules").getJSONArray(c.getString("channel_id"));
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeFormatter file = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH");
        for (JSONObject s : objects(sched)) {
            long start = dayStart + s.getInt("hour") * 3600L;
            long length = s.getInt("hours") * 3600L;
            LocalDateTime from = LocalDateTime.ofEpochSecond(start, 0, ZoneOffset.UTC);
            LocalDateTime to = LocalDateTime.ofEpochSecond(start + length, 0, ZoneOffset.UTC);
            out.add(new JSONObject()
                    .put("id", c.getString("channel_id") + "-" + from.format(DateTimeFormatter.ofPattern("yyyyMMddHH")))
                    .put("program_name", s.getString("name"))
                    .put("description", s.getString("description"))
                    .put("event_type", s.getString("type"))
                    .put("language", c.getString("language"))
                    .put("show_time", String.valueOf(start))
                    .put("duration", String.valueOf(length))
                    .put("epg_display_time", from.format(hm) + " - " + to.format(hm))
                    .put("filepath", "channel-" + c.getString("channel_id") + "_" + from.format(file) + "-00")
                    .put("file_start_time", 0));
        }
        return out;
    }

    // ---------------------------------------------------------------- recordings

    /** The channel whose DVR directory is dvrPath (e.g. "/dvr/news"), or null. */
    JSONObject channelByDvrDir(String dvrPath) throws JSONException {
        for (JSONObject c : objects(data.getJSONArray("channels"))) {
            if (!c.getString("dvr_dir").isEmpty() && c.getString("dvr_dir").equals(dvrPath)) {
                return c;
            }
        }
        return null;
    }

    /** The renditions a channel's recordings are made in, as the app names them in its file suffix. */
    static List<String> levels(String transcodeLevels) {
        if (transcodeLevels.equals("2")) {
            return List.of("low", "hi");
        } else if (transcodeLevels.equals("3")) {
            return List.of("low", "med", "hi");
        }
        return List.of("hi");
    }

    /** The audio languages of a channel or an item, the first one main ("en" when the data names none). */
    static List<String> audio(JSONObject item) throws JSONException {
        JSONArray a = item.optJSONArray("audio");
        List<String> langs = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            langs.add(a.getString(i));
        }
        return langs.isEmpty() ? List.of("en") : langs;
    }

    /** True when the hour starting at date/hour on the server's clock is recorded and kept. */
    boolean recorded(LocalDate date, int hour, int keepDays) {
        LocalDateTime now = LocalDateTime.ofInstant(Instant.now(), serverZone);
        LocalDateTime start = date.atTime(hour, 0);
        return !start.isAfter(now) && !start.isBefore(now.toLocalDate().minusDays(keepDays).atStartOfDay());
    }

    // ---------------------------------------------------------------- helpers

    JSONObject channel(String id) throws JSONException {
        return find(data.getJSONArray("channels"), "channel_id", id);
    }

    private JSONObject user(String memberId) throws JSONException {
        return find(data.getJSONArray("users"), "member_id", memberId);
    }

    private JSONObject packageOf(JSONObject user) throws JSONException {
        return find(data.getJSONArray("packages"), "id", user.getString("package"));
    }

    private String categoryOf(String key, String subcategory) throws JSONException {
        for (JSONObject cat : objects(data.getJSONArray(key))) {
            if (subcategories(cat).contains(subcategory)) {
                return cat.getString("id");
            }
        }
        return "";
    }

    private static Set<String> subcategories(JSONObject cat) throws JSONException {
        Set<String> ids = new HashSet<>();
        for (JSONObject s : objects(cat.getJSONArray("subcategories"))) {
            ids.add(s.getString("id"));
        }
        return ids;
    }

    /** A package entry is "all" (or "none") or a list of ids. */
    private static boolean allowed(Object entry, String id) {
        if (entry instanceof JSONArray) {
            JSONArray a = (JSONArray) entry;
            for (int i = 0; i < a.length(); i++) {
                if (a.optString(i).equals(id)) {
                    return true;
                }
            }
            return false;
        }
        return "all".equals(entry);
    }

    /** A package entry as the login reply carries it: "all"/"none" as they are, a list of ids as [{key: id}, ...]. */
    private static Object idList(Object entry, String key) throws JSONException {
        if (!(entry instanceof JSONArray)) {
            return entry;
        }
        JSONArray in = (JSONArray) entry, out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            out.put(new JSONObject().put(key, in.getString(i)));
        }
        return out;
    }

    private static boolean matches(String name, String keyword) {
        return keyword == null || keyword.trim().isEmpty()
                || name.toLowerCase(Locale.ROOT).contains(keyword.trim().toLowerCase(Locale.ROOT));
    }

    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString(key).equals(value)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    private static Set<String> set(Map<String, Set<String>> m, String memberId) {
        return m.computeIfAbsent(memberId, k -> new LinkedHashSet<>());
    }

    private static Map<String, String> map(Map<String, Map<String, String>> m, String memberId) {
        return m.computeIfAbsent(memberId, k -> new HashMap<>());
    }

    private static JSONObject result(String code) throws JSONException {
        return new JSONObject().put("result", code);
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** "+0530", "-0300", "0", "100" or "-500" as a UTC offset. */
    static ZoneOffset zoneOf(String tz) {
        String t = tz.trim();
        int sign = t.startsWith("-") ? -1 : 1;
        int v = Integer.parseInt(t.replaceFirst("^[+-]", ""));
        return ZoneOffset.ofTotalSeconds(sign * ((v / 100) * 3600 + (v % 100) * 60));
    }

    /** Minutes as the signed HHMM integer the app reads, e.g. 330 -> 530, -180 -> -300. */
    static int hhmm(int minutes) {
        int sign = minutes < 0 ? -1 : 1;
        int m = Math.abs(minutes);
        return sign * ((m / 60) * 100 + m % 60);
    }
}
