/*
 * Drives the VOD player from Home's tiles and category grids against the test backend, checking
 * stream requests, pause and seek, the saved place sent on leaving, previous and next episodes,
 * audio tracks, the load timeout and a token lost to a second login. play taps Play and opens the
 * started activity; ready, time, seek and episode pump the host until the bar reflects playback;
 * and leave drives the top screen down. calls and last filter the backend's request log to tell
 * which service the app called.
 */
package com.velmedor.mobile.tepatv.activity;

import static com.velmedor.mobile.tepatv.fragment.HomeBrowseTest.tap;
import static com.velmedor.mobile.tepatv.fragment.HomeBrowseTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velmedor.mobile.tepatv.Host;
import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.fragment.HomeBrowseTest;
import com.velmedor.mobile.tepatv.model.VodModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The VOD player, from a tile on Home; and the saved-place rule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodTVActivityTest {
    @Test
    public void vodPlayerPlaysPausesAndResumes() throws Exception {
        Host h = Host.login("alice@example.com", "alice123");
        HomeBrowseTest.vod(h, true);
        tap(h, R.id.relMovieMain, 2);
        h.pump(1000);
        VodTVActivity p = play(h, true);
        assertTrue(Host.backend.requests().contains("/OTT/vod/104/master.m3u8"));
        // The movie is 59 s long, which sets the 30 s end rule below.
        assertTrue(time(h, p, "Midnight Signal plays").endsWith(" / 00:00:59"));
        h.click(R.id.layoutBottomPause);
        h.pump(1500);
        // While paused, the progress stays put across two seconds.
        int at = p.prgProgram.getProgress();
        h.pump(2000);
        assertEquals("Resume " + at, p.txtVodPause.getText() + " " + p.prgProgram.getProgress());
        time(h, p, "paused");
        h.click(R.id.layoutBottomPause);
        h.pump(2500);
        assertTrue(p.txtVodPause.getText() + " " + time(h, p, "resumed"), p.prgProgram.getProgress() > at + 1000);
        // A seek made while paused resumes playback: the label reads Pause again.
        h.click(R.id.layoutBottomPause);
        seek(h, p, 20000);
        assertTrue(p.txtVodPause.getText() + " " + p.prgProgram.getProgress(), "Pause".contentEquals(p.txtVodPause.getText()) && p.prgProgram.getProgress() > 20500);
        // Pausing and resuming the activity itself carries on playback.
        ActivityController<?> shown = h.screens.get(h.screens.size() - 1);
        shown.pause();
        h.pump(1000);
        at = p.prgProgram.getProgress();
        shown.resume();
        h.pump(3000);
        assertTrue(time(h, p, "back from Home") + " " + at, p.prgProgram.getProgress() > at + 1000);
        h.click(R.id.layoutBottomHome);
        int saved = p.prgProgram.getProgress();
        leave(h, false);
        // Leaving at 20 s or more, well before the end, saves the place.
        assertTrue(last("Location").endsWith("serviceSaveVodLocation") && saved >= 20000);

        p = play(h, true);
        System.out.println("   saved place " + saved + ", resumes at " + Globals.g_currentVod.mLocation);
        assertEquals(String.valueOf(saved), Globals.g_currentVod.mLocation);
        assertTrue(time(h, p, "resumed at saved place"), p.prgProgram.getProgress() >= saved);
        // At 50 s of 59, under 30 s remain, so leaving removes the saved place.
        seek(h, p, 50000);
        h.click(R.id.layoutBottomHome);
        leave(h, false);
        assertTrue(last("Location").endsWith("serviceRemoveSavedVodLocation"));

        // Without waiting for the player, the clock passes the load timeout: the screen shows the
        // toast, finishes and keeps mLocation at "0".
        p = play(h, false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(Globals.g_playerLoadTimeout + 1000));
        h.pump(100);
        h.show("load timeout");
        assertEquals("0 The stream could not be loaded. true", Globals.g_currentVod.mLocation + " " + ShadowToast.getTextOfLatestToast() + " " + p.isFinishing());
        leave(h, false);
        // Paused before the timeout, the screen stays open.
        p = play(h, false);
        h.click(R.id.layoutBottomPause);
        ShadowSystemClock.advanceBy(Duration.ofMillis(Globals.g_playerLoadTimeout + 1000));
        h.pump(100);
        assertEquals("Resume false", p.txtVodPause.getText() + " " + p.isFinishing());
        h.click(R.id.layoutBottomHome);
        leave(h, false);

        h.current().onBackPressed();
        h.pump(1500);
        tap(h, R.id.relMovieMain, 0);
        h.pump(1000);
        p = play(h, true);
        // No track is checked at first; after the second is chosen, reopening the dialog shows it
        // checked.
        assertEquals(-1, audio(p).getListView().getCheckedItemPosition());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        h.pump(2000);
        AlertDialog tracks = audio(p);
        assertEquals(1, tracks.getListView().getCheckedItemPosition());
        tracks.dismiss();
        h.click(R.id.layoutBottomHome);
        leave(h, false);

        // Counts requests for episode 202's master playlist so that later loads are measured from
        // here.
        long before = calls("/OTT/vod/202/master.m3u8").size();
        HomeBrowseTest.vod(h, false);
        tap(h, R.id.relMovieMain, 0);
        h.pump(1500);
        tap(h, R.id.txtCategoryName, 0);
        h.pump(1500);
        tap(h, R.id.imgVodItem, 0);
        h.pump(1000);
        p = play(h, true);
        // At the first episode, Previous shows the first_episode toast and stays; at the last,
        // Next shows last_episode.
        assertEquals(p.getString(R.string.first_episode) + " Coastline 1x1 Arrival", episode(h, p, R.id.layoutBottomPrev));
        assertEquals("Coastline 1x2 Low Tide", episode(h, p, R.id.layoutBottomNext));
        assertEquals(p.getString(R.string.last_episode) + " Coastline 1x2 Low Tide", episode(h, p, R.id.layoutBottomNext));
        assertEquals("Coastline 1x1 Arrival", episode(h, p, R.id.layoutBottomPrev));
        // Seeking near the end of 1x1 lets it finish, after which 1x2 plays by itself.
        seek(h, p, 19000);
        ready(h, p);
        assertEquals("Coastline 1x2 Low Tide", texts(h, R.id.txtBottomEpgHead));
        List<String> r = Host.backend.requests();
        System.out.println("   after 201 ended: " + r.subList(r.size() - 40, r.size()).stream().filter(s -> !s.endsWith(".aac")).toList());
        assertEquals(before + 2, calls("/OTT/vod/202/master.m3u8").size());

        // With the token dead, the next service call sends the user back to login.
        loginElsewhere(h);
        h.click(R.id.layoutBottomPrev);
        h.waitFor(LoginActivity.class, 3000);
        h.pump(500);
        assertTrue(h.show("401 back to login").contains("btnLoginLogin"));
    }

    /** Previous and next walk the row that the played tile was in, even after a category grid filled their list. */
    @Test
    public void previousAndNextWalkTheTilesRow() throws Exception {
        Host h = Host.login("alice@example.com", "alice123");
        HomeBrowseTest.vod(h, true);
        tap(h, R.id.txtCategoryName, 0);
        h.pump(1500);
        h.current().onBackPressed();
        h.pump(1500);
        HomeBrowseTest.vod(h, false);
        tap(h, R.id.txtCategoryName, 0);
        h.pump(1500);
        tap(h, R.id.imgVodItem, 0);
        h.pump(1500);
        tap(h, R.id.relMovieMain, 1);
        h.pump(1000);
        VodTVActivity p = play(h, true);
        assertEquals("Coastline 1x1 Arrival", episode(h, p, R.id.layoutBottomPrev));
        assertEquals("Coastline 1x2 Low Tide", episode(h, p, R.id.layoutBottomNext));
        // Pause, a drag and Previous again while 1x1 authenticates wait for its player; the one before is released
        long players = MainLiveTVActivityTest.players();
        h.click(R.id.layoutBottomPrev);
        h.click(R.id.layoutBottomPause);
        // A drag with no move in between, made while the next episode is still loading.
        SeekBar.OnSeekBarChangeListener l = shadowOf(p.prgProgram).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(p.prgProgram);
        l.onStopTrackingTouch(p.prgProgram);
        h.click(R.id.layoutBottomPrev);
        ready(h, p);
        // In the end 1x1 plays, and the thread count matches the count from before the burst.
        assertEquals("Pause Coastline 1x1 Arrival " + players, p.txtVodPause.getText() + " " + texts(h, R.id.txtBottomEpgHead) + " " + MainLiveTVActivityTest.players());
    }

    /** onPause saves the place when it is at least 5 ms in and more than 30 s before the end, else removes it. */
    @Test
    public void savedPlaceRule() throws Exception {
        Host.startBackend();
        Globals.appContext = RuntimeEnvironment.getApplication();
        Globals.mAccount.mID = "1";
        Globals.mAccount.mToken = "";
        Globals.g_currentVod = new VodModel();
        Globals.g_currentVod.mID = "104";
        Globals.g_currentVod.mName = "Midnight Signal";
        Globals.g_currentVod.mIsMovie = "movie";
        ActivityController<VodTVActivity> c = Robolectric.buildActivity(VodTVActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VodTVActivity.class).putExtra("type", "vod")).setup();
        // Each case is {max, progress, expected}, with 1 for save and 0 for remove: with 60000, a
        // progress of 29999 leaves 30001 and saves, 30000 leaves exactly 30000 and removes, and 4
        // is under 5 and removes.
        int[][] cases = {{60000, 5, 1}, {60000, 29999, 1}, {60000, 30000, 0}, {60000, 4, 0}};
        for (int[] k : cases) {
            c.get().prgProgram.setMax(k[0]);
            c.get().prgProgram.setProgress(k[1]);
            int n = calls("Location").size();
            c.pause();
            // Waits up to 50 rounds for a new Location request before reading it.
            for (int t = 0; t < 50 && calls("Location").size() == n; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            System.out.println("   place " + k[1] + " of " + k[0] + ": " + last("Location"));
            assertEquals(k[2] == 1 ? "/OTT/index.php/WebserviceController/serviceSaveVodLocation"
                    : "/OTT/index.php/WebserviceController/serviceRemoveSavedVodLocation", last("Location"));
            // Resuming readies the screen for the next case's pause.
            c.resume();
        }
        c.pause().stop().destroy();
    }

    /** Taps Play on the VOD info and waits for the player; with ready, until it plays, else just until it is prepared. */
    static VodTVActivity play(Host h, boolean ready) throws Exception {
        h.click(R.id.layoutVodInfoPlay);
        // Play only starts an activity; Host.open has to build it and put it on top.
        h.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        VodTVActivity p = (VodTVActivity) h.current();
        // Waits in 1 ms steps, up to 5000, for the activity's isPlaying flag.
        for (int t = 0; t < 5000 && !p.isPlaying; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(1);
        }
        if (ready) ready(h, p);
        return p;
    }

    static void ready(Host h, VodTVActivity p) throws Exception {
        h.pump(200);
        // Up to 100 pumps of 100 until ExoPlayer reports playing, then a settle pump.
        for (int t = 0; t < 100 && !p.exoPlayerPlaying; t++) h.pump(100);
        h.pump(1500);
    }

    /** The bar's progress and time as shown (a tap on the screen brings the bar back when it has hidden). */
    static String time(Host h, VodTVActivity p, String screen) throws Exception {
        // The bar hides on its own, so a tap shows it again before it is read.
        if (p.layoutBottomBar.getVisibility() != View.VISIBLE) p.relMain.performClick();
        h.pump(300);
        h.show(screen);
        return p.prgProgram.getProgress() + " " + p.txtTimeRemain.getText();
    }

    /** Drags the progress bar's thumb to ms. */
    static void seek(Host h, VodTVActivity p, int ms) throws Exception {
        // Start, move and stop the way a finger drag would, so the listener seeks to ms.
        SeekBar.OnSeekBarChangeListener l = shadowOf(p.prgProgram).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(p.prgProgram);
        p.prgProgram.setProgress(ms);
        l.onStopTrackingTouch(p.prgProgram);
        h.pump(2000);
        System.out.println("   seek to " + ms + ": " + time(h, p, "seek"));
    }

    /** Taps previous or next; returns the message, if any, and the episode now playing. */
    static String episode(Host h, VodTVActivity p, int button) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        h.click(button);
        ready(h, p);
        h.show("episode");
        // The toast text is included only when a new toast appeared after the tap.
        return (ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() + " " : "") + texts(h, R.id.txtBottomEpgHead);
    }

    /** Taps Audio and returns the track dialog it opens (printing its choices). */
    static AlertDialog audio(VodTVActivity p) throws Exception {
        // Clears earlier dialogs so that the latest one is the dialog opened here.
        ShadowAlertDialog.reset();
        // Finds the view showing the audio label and clicks its parent, the button.
        for (View v : HomeBrowseTest.views(p.getWindow().getDecorView(), View.NO_ID, new ArrayList<>()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(p.getString(R.string.main_bottom_audio)))
                ((View) v.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; d != null && i < d.getListView().getCount(); i++) System.out.println("   audio track: " + d.getListView().getItemAtPosition(i));
        return d;
    }

    /** Leaves the top screen (Back first when back is set): the finishing activity pauses, stops and is destroyed. */
    public static void leave(Host h, boolean back) throws Exception {
        // The controller is taken off the list first, so Back acts on the screen being removed.
        ActivityController<?> c = h.screens.remove(h.screens.size() - 1);
        if (back) c.get().onBackPressed();
        c.pause().stop().destroy();
        h.pump(1000);
    }

    /** The same account logs in again from the same device: the app's token dies. */
    static void loginElsewhere(Host h) throws Exception {
        // The second screen in host.screens is the login screen, whose hashing and serial number
        // are reused.
        LoginActivity l = (LoginActivity) h.screens.get(1).get();
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend.baseUrl() + "/OTT/index.php/WebserviceController/serviceLoginMobile").openConnection();
        c.setDoOutput(true);
        // Sends the same login form as the app: the e-mail, md5 of the password and the device
        // serial mSn.
        c.getOutputStream().write(("user=alice%40example.com&pw=" + l.md5("alice123") + "&sn=" + URLEncoder.encode(l.mSn, "UTF-8")).getBytes());
        System.out.println("   alice logs in again: " + new String(c.getInputStream().readAllBytes()).substring(0, 16));
    }

    /**
     * Requests to the backend whose path contains part, in the order they were made.
     */
    public static List<String> calls(String part) {
        List<String> out = new ArrayList<>();
        for (String s : Host.backend.requests()) if (s.contains(part)) out.add(s);
        return out;
    }

    static String last(String part) {
        // Fails with an index error when no request matches.
        List<String> c = calls(part);
        return c.get(c.size() - 1);
    }
}
