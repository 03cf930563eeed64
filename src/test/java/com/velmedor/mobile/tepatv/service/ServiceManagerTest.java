/*
 * Robolectric tests of ServiceManager's calls against the local backend. serviceHome and
 * serviceSearchVod must fill the Globals home and player lists. serviceLogin must set the package
 * and time-zone globals, and a failed login must clear them. Calls collects the codes each call
 * reports. Its await pumps the app until the first code arrives, and text flattens model lists by
 * reading public fields through reflection.
 */
package com.velmedor.mobile.tepatv.service;

import static org.junit.Assert.assertEquals;

import com.velmedor.mobile.tepatv.Host;
import com.velmedor.mobile.tepatv.activity.LoginActivity;
import com.velmedor.mobile.tepatv.doc.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceManagerTest {
    /** An ILoadService caller that keeps the codes it is given. */
    public static class Calls implements ILoadService {
        /**
         * Codes are kept in arrival order, so a callback called more than once leaves several.
         */
        final List<Integer> codes = new ArrayList<>();
        public void showDialog() {}
        public void hideDialog() {}
        public void onSuccessLoad(int code) { codes.add(code); }

        /** Runs the app until a code has come; returns the first one. */
        public int await(Host host) throws Exception {
            // Up to 50 rounds of 100 ms. If no code came, remove(0) throws
            // IndexOutOfBoundsException and the test fails.
            for (int t = 0; t < 5000 && codes.isEmpty(); t += 100) host.pump(100);
            return codes.remove(0);
        }
    }

    /**
     * Reads each named public field with getField and joins the values with "|" per object. The
     * List toString then gives "[1|Velmedor News, 2|Arena Sports]". A missing field becomes an
     * AssertionError.
     */
    private static String text(List<?> list, String... fields) {
        return list.stream().map(o -> {
            StringBuilder s = new StringBuilder();
            for (String f : fields) {
                try { s.append(s.length() > 0 ? "|" : "").append(o.getClass().getField(f).get(o)); }
                catch (ReflectiveOperationException e) { throw new AssertionError(e); }
            }
            return s.toString();
        }).collect(Collectors.toList()).toString();
    }

    @Test
    public void homeAndSearchFillTheirListsFromTheServer() throws Exception {
        Host host = Host.login("bob@example.com", "bob123");
        Calls calls = new Calls();
        ServiceManager.serviceHome(Globals.mAccount.mID, calls);
        assertEquals(200, calls.await(host));
        String home = text(Globals.g_homeChannels, "mID", "mName") + text(Globals.g_homeMovies, "mID", "mIsMovie")
                + text(Globals.g_homeShows, "mID", "mIsMovie");
        System.out.println("home: " + home);
        // Bob's home channels are 1, 2 and 4, the same ids his login reply allows below.
        assertEquals("[1|Velmedor News, 2|Arena Sports, 4|Kids Corner][101|movie, 102|movie, 103|movie][1|show, 2|show]", home);
        // The movie link is the backend's base URL plus /OTT/vod/<id>/master.m3u8.
        assertEquals(Host.backend.baseUrl() + "/OTT/vod/101/master.m3u8", Globals.g_homeMovies.get(0).mLink);
        ServiceManager.serviceSearchVod("GARDEN", calls);
        // The search reports 201, not home's 200, so one Calls object can tell the replies apart.
        assertEquals(201, calls.await(host));
        String found = text(Globals.g_playerVods, "mID", "mName", "mPrice", "mIsMovie");
        System.out.println("search garden: " + found);
        // "GARDEN" in capitals finds the Star Garden episodes, and 208's price stays the string
        // "1.50".
        assertEquals("[205|Star Garden 1x1 Seeds|0|show, 206|Star Garden 1x2 Rain|0|show, 207|Star Garden 2x1 Bloom|0|show, "
                + "208|Star Garden 2x2 Harvest|1.50|show]", found);
    }

    /** The package part (channels, free and restricted VOD subcategories) and the time-zone part of the login reply. */
    @Test
    public void loginReplySetsPackageAndTimezoneAndAFailedLoginClearsThem() throws Exception {
        // The login screen is opened for its md5 and mSn, which serviceLogin is given below.
        Host host = Host.launch();
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        // Expected: code, all-channels flag, allowed channels, all-free flag, free and restricted
        // subcategories, time difference, server zone. GMT+02:00 gives +0200 and GMT-05:30 gives
        // -0530 against a server at +0000. The wrong password gives 400 and clears bob's values.
        String[][] cases = {
                {"alice@example.com", "alice123", "GMT+02:00", "200 true [] false [12] [] +0200 +0000"},
                {"bob@example.com", "bob123", "GMT-05:30", "200 false [1, 2, 4] false [] [13] -0530 +0000"},
                {"alice@example.com", "wrong", "UTC", "400 false [] false [] [] +0000 +0000"}};
        TimeZone zone = TimeZone.getDefault();
        try {
            for (String[] c : cases) {
                // The default zone is set before each login because the expected difference
                // follows the JVM's default zone.
                TimeZone.setDefault(TimeZone.getTimeZone(c[2]));
                Calls calls = new Calls();
                ServiceManager.serviceLogin(c[0], login.md5(c[1]), login.mSn, "", calls);
                String got = calls.await(host) + " " + Globals.g_allChannelsAllowed + " " + Globals.g_allowedChannels + " "
                        + Globals.g_allFreeVods + " " + Globals.g_freeVods + " " + Globals.g_restrictedVods + " "
                        + Globals.g_timezoneDifference + " " + Globals.g_timezoneServer;
                System.out.println(c[0] + " in " + c[2] + ": " + got);
                assertEquals(c[3], got);
            }
        } finally {
            // The JVM's zone is restored even after a failed assertion, so later tests keep it.
            TimeZone.setDefault(zone);
        }
    }
}
