package com.velmedor.mobile.tepatv.activity;

import static com.velmedor.mobile.tepatv.activity.MainLiveTVActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.mopub.mobileads.MoPubView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The DVR screen, opened from the live player's DVR button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DVRActivityTest {
    static final int[] AT = {0, 8, 12, 14, 18, 23, 24};
    static final String[] SPORTS = {"Classic Matches", "Morning Workout", "Sports Desk", "Live Football", "Evening Highlights", "Final Whistle"};

    static String sports(int hour) {
        int k = 0;
        while (AT[k + 1] <= hour) k++;
        return SPORTS[k];
    }

    @Test
    public void aliceWatchesYesterdaysRecording() throws Exception {
        clearOfTheHour();
        Globals.g_currentVod = null; // as on a fresh start, no VOD opened before
        Host host = Host.login("alice@example.com", "alice123");
        MainLiveTVActivity tv = tap(host, "2");
        ready(host);
        host.click(R.id.layoutBottomDVR);
        DVRActivity dvr = host.waitFor(DVRActivity.class, 1000);
        host.screens.get(host.screens.size() - 2).pause();
        assertEquals("DVR " + false, ((MainApplication) dvr.getApplication()).DVR_or_TV + " " + player(tv).getPlayWhenReady());
        host.pump(1000);
        String shown = host.show("DVR today");
        int h = LocalDateTime.now().getHour() - 1;
        if (h >= 0) assertTrue(shown, shown.contains(String.format("txtEpgTime: %2d:00 - %d:00\n   TextView txtEpgContent: %s", h, h + 1, sports(h))));

        host.click(R.id.dvrDayButton);
        ListView days = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < days.getCount(); i++) list.append(days.getItemAtPosition(i)).append("; ");
        System.out.println("   days: " + list);
        assertEquals(10, days.getCount());
        days.performItemClick(null, 1, 1);
        host.pump(1000);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        assertTrue(host.show("DVR yesterday").contains("Select day: Yesterday (" + yesterday.format(DateTimeFormatter.ofPattern("dd/MM")) + ")"));
        assertEquals(24, dvr.adapterEpg.getCount());
        for (int i = 0; i < 24; i++) assertEquals(sports(i), dvr.adapterEpg.getItem(23 - i).mName);

        dvr.listDVR.performItemClick(null, 3, 3);
        VodTVActivity vod = host.waitFor(VodTVActivity.class, 1000);
        String url = Host.backend.baseUrl() + "/OTT/dvr/sports/channel-2_" + yesterday + "_20-00_,low,hi,.mp4.urlset/";
        assertEquals("dvr", vod.getIntent().getStringExtra("type"));
        assertEquals(url + "master.m3u8", ready(host));
        host.show("DVR recording");
        assertTrue(Host.backend.requests().contains(url.substring(url.indexOf("/OTT")) + "low.m3u8"));
        int auth = VodTVActivityTest.calls("authenticateVod").size();
        VodTVActivityTest.seek(host, vod, vod.prgProgram.getMax() - 1500);
        for (int t = 0; t < 50 && !vod.isFinishing(); t++) host.pump(100);
        assertTrue(vod.isFinishing());
        assertEquals(auth, VodTVActivityTest.calls("authenticateVod").size());
        close(host);

        assertTrue(dvr.findViewById(R.id.adview) instanceof MoPubView);
        assertTrue(ShadowLog.getLogsForTag("MoPub").stream().anyMatch(l -> l.msg.startsWith("Ad unit AD_UNIT_ID")));
        dvr.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dvr.isFinishing());
        close(host);
        host.screens.get(host.screens.size() - 1).resume();
        assertEquals("TV " + true, ((MainApplication) tv.getApplication()).DVR_or_TV + " " + player(tv).getPlayWhenReady());
        host.show("back to TV");
    }

    @Test
    public void tenDaysBackAndEachHoursRecordingOnTheServersClock() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            Host.startBackend();
            ChannelModel c = new ChannelModel();
            c.mName = "News";
            c.mDvrDir = "http://127.0.0.1/dvr";
            c.mTranscodeLevels = "2";
            Globals.g_currentChannel = c;
            DVRActivity dvr = Robolectric.buildActivity(DVRActivity.class).setup().get();
            LocalDate today = LocalDate.now(ZoneOffset.ofHours(-5));
            for (int i = 0; i < 10; i++) {
                LocalDate d = today.minusDays(i);
                assertEquals(d.atStartOfDay().toEpochSecond(ZoneOffset.UTC), dvr.dayValues[i]);
                String name = i == 0 ? "Today" : i == 1 ? "Yesterday" : d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
                assertEquals(name + d.format(DateTimeFormatter.ofPattern(" (dd/MM)")), dvr.dayTitles[i]);
            }
            c.mID = "1";
            String[][] cases = {{"-0500", "2020-03-01_04", "2020-02-29_05"}, {"+0200", "2020-02-29_21", "2020-02-28_22"}, {"-0000", "2020-02-29_23", "2020-02-29_00"}};
            for (String[] k : cases) {
                Globals.g_timezoneDifference = k[0];
                dvr.adapterEpg.update(new ArrayList<>(), "2020-02-29");
                assertEquals("channel-1_" + k[1] + "-00", dvr.adapterEpg.getItem(0).mFilepath);
                assertEquals("channel-1_" + k[2] + "-00", dvr.adapterEpg.getItem(23).mFilepath);
            }
            // A programme from 22:00 to past midnight names the day's last two hours
            ArrayList<EpgModel> day = new ArrayList<>();
            for (String[] e : new String[][]{{"Late Film", "1583013600", "7200"}, {"Evening", "1582999200", "14400"}}) {
                EpgModel m = new EpgModel();
                m.mName = e[0];
                m.mShowTime = e[1];
                m.mDuration = e[2];
                day.add(m);
            }
            dvr.adapterEpg.update(day, "2020-02-29");
            assertEquals("Late Film Late Film Evening", dvr.adapterEpg.getItem(0).mName + " " + dvr.adapterEpg.getItem(1).mName + " " + dvr.adapterEpg.getItem(2).mName);
            dvr.listDVR.performItemClick(null, 0, 0);
            Intent play = shadowOf(dvr).getNextStartedActivity();
            assertEquals("dvr http://127.0.0.1/dvr/channel-1_2020-02-29_23-00_,low,hi,.mp4.urlset/master.m3u8",
                    play.getStringExtra("type") + " " + play.getStringExtra("url"));
            // Summer time began 4 days ago at 02:00: each entry is still one calendar day before the one above.
            Calendar change = Calendar.getInstance();
            change.add(Calendar.DAY_OF_MONTH, -4);
            TimeZone.setDefault(new SimpleTimeZone(3600000, "Summer", change.get(Calendar.MONTH), change.get(Calendar.DAY_OF_MONTH), 0,
                    7200000, (change.get(Calendar.MONTH) + 6) % 12, 1, 0, 7200000));
            dvr = Robolectric.buildActivity(DVRActivity.class).setup().get();
            for (int i = 1; i < 10; i++) assertEquals(dvr.dayTitles[i], 86400, dvr.dayValues[i - 1] - dvr.dayValues[i]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
