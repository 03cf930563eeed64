/*
 * Drives the live TV player under Robolectric against the test backend. In the logged-in test, a
 * user taps channels on Home's grid, and the checks cover the package notice, the stream addresses
 * handed to the player, the guide on the bottom bar, recordings, favourites, the DVR screen and
 * the hide and inactivity timers. Helpers find views, wait for the player to reach READY, move the
 * main looper's clock and count live playback threads to see that players are released. The other
 * tests skip login: bare fills Globals for a channel outside every package and builds the activity
 * directly, and guide fills Globals.g_egpChannels with hour-long programmes for the bar to show.
 */
package com.velmedor.mobile.tepatv.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velmedor.mobile.tepatv.Host;
import com.velmedor.mobile.tepatv.MainApplication;
import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.model.ChannelModel;
import com.velmedor.mobile.tepatv.model.EpgModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/** The live TV player, opened from Home's channel grid after logging in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainLiveTVActivityTest {
    /**
     * AT holds the schedule's boundary hours and NEWS[k] the programme from AT[k] up to AT[k+1],
     * with values past 23 wrapped by % 24. For example, at 10:xx the search stops at k = 2, giving
     * "World Desk", and the next programme, "Noon News", runs 12:00 to 13:00; at 23:xx the next
     * one runs 24 % 24 = 00 to 30 % 24 = 06.
     */
    static final int[] AT = {0, 6, 9, 12, 13, 18, 20, 23, 24, 30};
    static final String[] NEWS = {"Overnight Headlines", "Morning Briefing", "World Desk", "Noon News", "Business Live",
            "Evening News", "Debate Night", "Late Edition", "Overnight Headlines"};

    /** Taps the channel with this id on Home's grid and returns the screen it opens. */
    static MainLiveTVActivity tap(Host host, String id) throws Exception {
        GridView grid = host.current().findViewById(R.id.grdChannels);
        // The index in Globals.g_channelChannels is used as the grid position, so the grid must
        // list the channels in that order; an id that is not there runs off the list's end.
        int pos = 0;
        while (!Globals.g_channelChannels.get(pos).mID.equals(id)) pos++;
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        return host.waitFor(MainLiveTVActivity.class, 3000);
    }

    /** Ends the top screen, as Android does once it has finished. */
    static void close(Host host) {
        // The last controller in host.screens is the top screen; it is taken off the list before
        // the lifecycle is driven down, in the order pause, stop, destroy.
        host.screens.remove(host.screens.size() - 1).pause().stop().destroy();
    }

    static Player player(Activity a) {
        // Reads the player from the screen's PlayerView, so it sees whichever player the activity
        // attached last.
        return ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    /** The players not released: each keeps its playback thread until then. */
    static long players() throws InterruptedException {
        // The pause gives a just-released player's thread time to end before the count.
        Thread.sleep(300);
        // Comparing this count before and after a stream switch shows whether the old player was
        // released or left running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("ExoPlayer:Playback")).count();
    }

    /** Waits for the player to be READY; returns the address it was handed. */
    static String ready(Host host) throws Exception {
        Player p = player(host.current());
        // Polls in 200-step pumps, up to 40 of them, and fails the test if the player is still not
        // READY.
        for (int t = 0; t < 8000 && p.getPlaybackState() != Player.STATE_READY; t += 200) host.pump(200);
        assertEquals(Player.STATE_READY, p.getPlaybackState());
        return p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Moves the app's clock on at once (its threads get no real time), then shows toasts. */
    static void jump(Host host, long ms) throws Exception {
        // idleFor runs every delayed main-looper message that falls due within ms, such as load,
        // hide and inactivity timers, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump(20);
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static String hour(int back) {
        // The UTC hour back hours ago, as recordings are named; for example, at 14:37 UTC, hour(1)
        // ends in "_13-00".
        return LocalDateTime.now(ZoneOffset.UTC).minusHours(back).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH")) + "-00";
    }

    /** Waits out the last minute and a half of an hour, so that one run reads one hour of the guide and recordings. */
    static void clearOfTheHour() throws InterruptedException {
        // Milliseconds to the next full hour; for example, at hh:59:00 this is 60000, under 90000,
        // so the test sleeps 61 s into the new hour.
        long left = 3600_000 - System.currentTimeMillis() % 3600_000;
        if (left < 90_000) Thread.sleep(left + 1000);
    }

    @Test
    public void bobWatchesLiveTv() throws Exception {
        // hour() and the app's clock must stay within one hour for the whole test.
        clearOfTheHour();
        Host host = Host.login("bob@example.com", "bob123");
        String s = Host.backend.baseUrl() + "/OTT/";
        // Channel 3 is outside bob's package: the screen shows the notice, and its negative button
        // finishes the screen.
        MainLiveTVActivity tv = tap(host, "3");
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("   dialog: " + shadowOf(notice).getTitle() + ": " + shadowOf(notice).getMessage());
        assertEquals("This channel is not in your package.", shadowOf(notice).getMessage());
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump(100);
        assertTrue(tv.isFinishing());
        // Robolectric does not remove a finished screen itself, so close drives it down before the
        // next tap.
        close(host);

        tv = tap(host, "4");
        assertEquals(s + "live/4/master.m3u8", ready(host));
        // Channel 4 has no recordings: DVR only shows a toast, and Previous hands the player an
        // address with no server part, so it never loads.
        host.click(R.id.layoutBottomDVR);
        host.pump(100);
        assertEquals("DVR is not available for this channel.", ShadowToast.getTextOfLatestToast());
        host.click(R.id.layoutBottomPrev);
        assertEquals("/channel-4_" + hour(1) + "_hi.mp4/master.m3u8", player(tv).getCurrentMediaItem().localConfiguration.uri.toString());
        // While paused, the load timeout passing does not end the screen.
        host.click(R.id.layoutBottomPause);
        jump(host, Globals.g_playerLoadTimeout + 1000);
        assertFalse(tv.isFinishing());
        // Once resumed, the screen finishes within 30 virtual seconds, with the load-failure
        // toast.
        host.click(R.id.layoutBottomPause);
        for (int i = 0; i < 30 && !tv.isFinishing(); i++) jump(host, 1000);
        assertEquals("The stream could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(tv.isFinishing());
        close(host);

        tv = tap(host, "1");
        assertEquals(s + "live/1/master.m3u8", ready(host));
        host.pump(1000);
        String bar = host.show("channel 1 now");
        // k is found as for AT above; h and m are the local hour and minute.
        int h = LocalDateTime.now().getHour(), k = 0, m = LocalDateTime.now().getMinute();
        while (AT[k + 1] <= h) k++;
        assertNotNull(tv.imgBottomLogo.getDrawable());
        assertTrue(bar, bar.contains("txtBottomEpgHead: " + NEWS[k]) && bar.matches("(?s).*txtPlayerTime: \\d+:\\d\\d.*"));
        String times = text(tv, R.id.txtBottomTimeStart) + " " + text(tv, R.id.txtBottomTimeEnd) + " " + text(tv, R.id.txtBottomRemainTime);
        // For example, at 10:20 the expected text is "10:00 11:00 40 min remaining" or "41 min
        // remaining".
        String hours = String.format("%02d:00 %02d:00 ", h, (h + 1) % 24);
        // the bar's minutes are those of its last refresh (every 5 s)
        assertTrue(times, times.equals(hours + (60 - m) + " min remaining") || times.equals(hours + (61 - m) + " min remaining"));
        // Next shows the following programme as "Coming up" with its AT hours; Previous returns to
        // the one on air.
        host.click(R.id.bottomEpgNext);
        bar = host.show("channel 1 next");
        assertTrue(bar, bar.contains(NEWS[k + 1]) && bar.contains("Coming up")
                && bar.contains(String.format("txtBottomTimeStart: %02d:00\n   TextView txtBottomTimeEnd: %02d:00", AT[k + 1] % 24, AT[k + 2] % 24)));
        host.click(R.id.bottomEpgPrevious);
        assertEquals(NEWS[k], text(tv, R.id.txtBottomEpgHead));

        // Pause toggles both the label and the player's playWhenReady.
        host.click(R.id.layoutBottomPause);
        assertEquals("Resume " + false, text(tv, R.id.txtPlayLabel) + " " + player(tv).getPlayWhenReady());
        host.click(R.id.layoutBottomPause);
        assertEquals("Pause " + true, text(tv, R.id.txtPlayLabel) + " " + player(tv).getPlayWhenReady());

        // The audio button has no id used here; it is the last child of the row that holds the DVR
        // button.
        ViewGroup row = (ViewGroup) tv.findViewById(R.id.layoutBottomDVR).getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        host.pump(200);
        ListView tracks = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        System.out.println("   audio tracks: " + tracks.getItemAtPosition(0) + ", " + tracks.getItemAtPosition(1));
        // Choosing the second track makes the player fetch the channel's French audio playlist.
        tracks.performItemClick(null, 1, 1);
        host.pump(2000);
        assertTrue(Host.backend.requests().contains("/OTT/live/1/audio-fr.m3u8"));

        // Start over leaves the live edge (liveDelay > 0) and puts the bar near its beginning.
        host.click(R.id.layoutBottomStartOver);
        host.pump(2000);
        System.out.println("   start over: position " + player(tv).getCurrentPosition() + " of " + player(tv).getDuration());
        assertTrue(tv.liveDelay > 0 && tv.prgProgram.getProgress() < 5);

        // Recording addresses are the DVR path, the channel and hour, and the levels urlset
        // suffix.
        String news = "dvr/news/channel-1_", levels = "_,low,med,hi,.mp4.urlset/";
        long players = players();
        // Each Previous steps one more hour back, and the Start over button then reads "Live".
        host.click(R.id.layoutBottomPrev);
        assertEquals(s + news + hour(1) + levels + "master.m3u8", ready(host));
        assertEquals("Live", text(tv, R.id.layoutBottomStartOverTextLabel));
        host.click(R.id.layoutBottomPrev);
        assertEquals(s + news + hour(2) + levels + "master.m3u8", ready(host));
        host.show("two hours back");
        // From two hours back, each Start over press steps one hour forward, and from one hour
        // back it returns to the live stream.
        host.click(R.id.layoutBottomStartOver);
        host.pump(200);
        assertEquals(s + news + hour(1) + levels + "master.m3u8", ready(host));
        host.click(R.id.layoutBottomStartOver);
        host.pump(200);
        assertEquals(s + "live/1/master.m3u8", ready(host));
        assertEquals("Start over", text(tv, R.id.layoutBottomStartOverTextLabel));
        // The same thread count after four stream switches shows that each old player was
        // released.
        assertEquals(players, players());
        host.pump(5500);
        // On live, the bar's progress is the seconds into the hour; for example, at :20:30 it
        // should be about 1230, within 7.
        int live = LocalDateTime.now().getMinute() * 60 + LocalDateTime.now().getSecond();
        assertTrue(tv.prgProgram.getProgress() + " at " + live, Math.abs(tv.prgProgram.getProgress() - live) <= 7);
        // The player fetched the low variant playlist of both recorded hours.
        assertTrue(Host.backend.requests().containsAll(java.util.List.of("/OTT/" + news + hour(1) + levels + "low.m3u8",
                "/OTT/" + news + hour(2) + levels + "low.m3u8")));

        // The favourite set here is still shown after the screen closes and the channel is
        // reopened; a second tap clears it.
        host.click(R.id.layoutBottomFav);
        host.click(R.id.layoutBottomHome);
        assertTrue(tv.isFinishing());
        close(host);
        tv = tap(host, "1");
        ready(host);
        assertEquals(R.drawable.ic_star_full, shadowOf(tv.imgStar.getDrawable()).getCreatedFromResId());
        host.click(R.id.layoutBottomFav);
        assertEquals(R.drawable.ic_fav, shadowOf(tv.imgStar.getDrawable()).getCreatedFromResId());

        MainApplication app = (MainApplication) tv.getApplication();
        // DVR opens DVRActivity and sets app.DVR_or_TV to "DVR"; Back sets it to "TV" again.
        host.click(R.id.layoutBottomDVR);
        DVRActivity dvr = host.waitFor(DVRActivity.class, 1000);
        assertEquals("DVR", app.DVR_or_TV);
        dvr.onBackPressed();
        assertEquals("TV", app.DVR_or_TV);
        close(host);

        // Paused, with the bar hidden after 11 s and shown again by a tap, the screen finishes
        // only once g_playerInactiveTimeout has passed since that tap: 11000 + (T − 12000) = T −
        // 1000 is not yet enough, and 2000 more is, with no toast shown.
        host.click(R.id.layoutBottomPause);
        int toasts = ShadowToast.shownToastCount();
        jump(host, 11000);
        host.show("bar hidden");
        assertEquals(View.GONE, tv.layoutBottomBar.getVisibility());
        host.click(R.id.relPlayerMain);
        assertEquals(View.VISIBLE, tv.layoutBottomBar.getVisibility());
        jump(host, 11000);
        assertEquals(View.GONE, tv.layoutBottomBar.getVisibility());
        jump(host, Globals.g_playerInactiveTimeout - 11000 - 1000);
        assertFalse(tv.isFinishing());
        jump(host, 2000);
        assertTrue(tv.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        for (String r : Host.backend.requests()) if (r.contains("master") || r.contains("audio-")) System.out.println("   served " + r);
    }

    /** The player screen for a channel outside every package: it stops at the notice, views made, no call sent. */
    static MainLiveTVActivity bare(String levels) {
        // The channel is built by hand, and g_allChannelsAllowed is false, so setup runs create,
        // start and resume up to the notice without a login.
        Host.startBackend();
        ChannelModel c = new ChannelModel();
        c.mID = "9";
        c.mImage = "/images/channel-1.png";
        c.mThumbImage = "";
        c.mDvrDir = Host.backend.baseUrl() + "/OTT/dvr/none";
        c.mTranscodeLevels = levels;
        Globals.g_currentChannel = c;
        Globals.g_allChannelsAllowed = false;
        Globals.appContext = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainLiveTVActivity.class).setup().get();
    }

    @Test
    public void recordingAddressIsTheServersHourWithTheLevelsSuffix() {
        TimeZone zone = TimeZone.getDefault();
        // Each case gives the levels value, the device zone, g_timezoneDifference and the expected
        // address suffix.
        String[][] cases = {{"3", "GMT+02:00", "+0200", "_,low,med,hi,.mp4.urlset"}, {"2", "GMT-05:00", "-0500", "_,low,hi,.mp4.urlset"},
                {"1", "GMT", "+0000", "_hi.mp4"}};
        try {
            for (String[] c : cases) {
                TimeZone.setDefault(TimeZone.getTimeZone(c[1]));
                MainLiveTVActivity tv = bare(c[0]);
                Globals.g_timezoneDifference = c[2];
                // dvrPreviousCount 2 asks for the recording two hours back; in every case the
                // expected hour is hour(2) in UTC, whatever the device zone.
                tv.dvrPreviousCount = 2;
                tv.playDvrRecording(false);
                Player p = player(tv);
                assertEquals(Host.backend.baseUrl() + "/OTT/dvr/none/channel-9_" + hour(2) + c[3] + "/master.m3u8",
                        p.getCurrentMediaItem().localConfiguration.uri.toString());
                p.release();
            }
            // A half-hour difference shifts by its minutes too: the server's clock reads about :45,
            // so a recording 30 minutes off would name the next hour, and so would the guide's now.
            int x = Math.floorMod(45 - LocalDateTime.now(ZoneOffset.UTC).getMinute(), 60);
            // The zone is 5:30 plus x minutes; for example, at 14:10 UTC, x = 35 and the zone is
            // GMT+06:05, so the device clock reads 19:45.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", (330 + x) / 60, (330 + x) % 60)));
            MainLiveTVActivity tv = bare("1");
            tv.findViewById(R.id.layoutBottomPrev).performClick(); // no player yet: Previous waits for one
            // The Previous press left the count at zero.
            assertEquals(0, tv.dvrPreviousCount);
            Globals.g_timezoneDifference = "+0530";
            tv.dvrPreviousCount = 2;
            tv.playDvrRecording(false);
            // The expected hour is UTC moved on by x minutes; in the example, 14:45 minus two
            // hours gives hour 12.
            String server = LocalDateTime.now(ZoneOffset.ofTotalSeconds(x * 60)).minusHours(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH"));
            assertEquals(Host.backend.baseUrl() + "/OTT/dvr/none/channel-9_" + server + "-00_hi.mp4/master.m3u8",
                    player(tv).getCurrentMediaItem().localConfiguration.uri.toString());
            tv.loadEpgInfo();
            // The last logged guide request time; substring(20) drops the 20-character prefix
            // "serviceLoadEpgInfo: ".
            String sent = ShadowLog.getLogsForTag("CurrentTime").stream().map(l -> l.msg).filter(m -> m.startsWith("serviceLoadEpgInfo: ")).reduce((a, b) -> b).get();
            // The time sent must equal UTC plus x minutes, within 5 s.
            double off = Double.parseDouble(sent.substring(20)) - Instant.now().getEpochSecond() - x * 60;
            assertTrue(sent, Math.abs(off) < 5);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** When the running programme ends, the bar names the one on air and the guide reloads once; one 5 s loop runs. */
    @Test
    public void guideMovesOnWhenTheProgrammeEnds() throws Exception {
        MainLiveTVActivity tv = bare("0");
        // now is local wall-clock time in epoch seconds: the zone's offset is added before the
        // division by 1000.
        long ms = Instant.now().toEpochMilli(), now = (ms + TimeZone.getDefault().getOffset(ms)) / 1000;
        // The first programme starts 90 minutes ago, so P0 ended 30 minutes ago and P1 is on air.
        guide(now - 5400, 3);
        int reloads = VodTVActivityTest.calls("serviceGetEpgInfo").size();
        tv.updateShowInfo(Globals.g_egpChannels);
        assertEquals("P1", text(tv, R.id.txtBottomEpgHead));
        // Within 3 s the ended programme triggers exactly one guide reload.
        new Host().pump(3000);
        assertEquals(reloads + 1, VodTVActivityTest.calls("serviceGetEpgInfo").size());
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Twenty virtual seconds give four "Inside" logs, so only one 5 s progress loop runs.
        assertEquals(4, ShadowLog.getLogsForTag("Progress Handler").stream().filter(l -> l.msg.equals("Inside")).count());
    }

    /** The guide as the app holds it: n programmes of an hour each, the first starting at start (seconds). */
    static void guide(long start, int n) {
        Globals.g_egpChannels.clear();
        for (int i = 0; i < n; i++) {
            EpgModel e = new EpgModel();
            e.mName = "P" + i;
            // Start times and durations are kept as strings of seconds.
            e.mShowTime = "" + (start + 3600 * i);
            e.mDuration = "3600";
            Globals.g_egpChannels.add(e);
        }
    }

    @Test
    public void guidePagingStopsAtBothEnds() {
        MainLiveTVActivity tv = bare("0");
        // Starting at 7200 s, the assertion below expects P2 at 04:00 to 05:00.
        guide(7200, 3);
        // Previous at the first programme keeps the index at 0.
        tv.previousEpg.performClick();
        assertEquals(0, tv.epgIndex);
        // Three Next presses stop at the last index, 2, and dim Next to alpha 0.4.
        for (int i = 0; i < 3; i++) tv.nextEpg.performClick();
        assertEquals("2 P2 04:00 05:00 Coming up 0.4", tv.epgIndex + " " + text(tv, R.id.txtBottomEpgHead) + " " + text(tv, R.id.txtBottomTimeStart)
                + " " + text(tv, R.id.txtBottomTimeEnd) + " " + text(tv, R.id.txtBottomRemainTime) + " " + tv.nextEpg.getAlpha());
        for (int i = 0; i < 3; i++) tv.previousEpg.performClick();
        assertEquals("0 P0 0.4", tv.epgIndex + " " + text(tv, R.id.txtBottomEpgHead) + " " + tv.previousEpg.getAlpha());
        assertTrue(text(tv, R.id.txtBottomRemainTime).endsWith("min remaining"));
        // With one programme left, Next keeps the index at 0.
        Globals.g_egpChannels.subList(1, 3).clear();
        tv.nextEpg.performClick();
        assertEquals(0, tv.epgIndex);
    }
}
