/*
 * Robolectric tests that drive the login screen through Host against the backend that Host.backend
 * logs requests for. The first test tries the form with each rejected answer in turn, then a
 * session held by another phone, then no network, and finally a good login that must open home.
 * The second test logs in once, then checks that a fresh launch reaches home from the saved
 * account without the form, using exactly one login call. The third test checks that logout sends
 * one request, clears the stored credentials and returns to login. Request counts are compared
 * before and after each action, so traffic from earlier tests does not affect them.
 */
package com.velmedor.mobile.tepatv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velmedor.mobile.tepatv.Host;
import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.service.ServiceManager;
import com.velmedor.mobile.tepatv.service.ServiceManagerTest.Calls;
import com.velmedor.mobile.tepatv.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {
    private static final String ALICE = "alice@example.com";

    /** Types into the form, taps Log in and returns the last toast once the answer is in. */
    private static String tryLogin(Host host, String user, String password) throws Exception {
        // The toast count is taken before typing, so the loop below can tell a new toast from one
        // left by an earlier attempt.
        int toasts = ShadowToast.shownToastCount();
        host.type(R.id.edit_login_user, user);
        host.type(R.id.edit_login_password, password);
        host.click(R.id.btnLoginLogin);
        // Waits in 100 ms steps for up to 5 seconds for a new toast. If none comes, the loop ends
        // and the method returns the previous toast, which makes the assertion fail with the stale
        // text.
        for (int t = 0; t < 5000 && ShadowToast.shownToastCount() == toasts; t += 100) host.pump(100);
        // The extra pump lets the rest of the answer's handling run, such as starting the next
        // activity, before the caller acts again.
        host.pump(1000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static long served(String call) {
        // Counts the logged requests whose text ends with the call name.
        return Host.backend.requests().stream().filter(r -> r.endsWith(call)).count();
    }

    @Test
    public void loginAnswersShowTheirMessagesAndAGoodOneOpensHome() throws Exception {
        Host host = Host.launch();
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        host.pump(500);
        assertEquals(login.getString(R.string.login_missing_credentials), tryLogin(host, "", "alice123"));
        assertEquals(login.getString(R.string.login_input_password), tryLogin(host, ALICE, ""));
        assertEquals(login.getString(R.string.login_failed_user_not_found), tryLogin(host, "nobody@example.com", "x"));
        assertEquals(login.getString(R.string.login_failed), tryLogin(host, ALICE, "wrong"));
        assertEquals(login.getString(R.string.login_failed_max_devices_reached), tryLogin(host, "carol@example.com", "carol123"));
        // Alice's account in use on another phone (this phone's session, if an earlier test left one, ended first).
        Calls calls = new Calls();
        ServiceManager.serviceLogout("1", login.mSn, calls);
        host.pump(500);
        // Logs Alice in directly with another serial, so the server holds her session for a
        // different device. The await must give 200, or the concurrent-login case below would not
        // be set up.
        ServiceManager.serviceLogin(ALICE, login.md5("alice123"), "OTHER-PHONE", "", calls);
        assertEquals(200, calls.await(host));
        assertEquals(login.getString(R.string.login_failed_cocnurrent), tryLogin(host, ALICE, "alice123"));
        // Ends the other phone's session so that the final login is not refused as concurrent.
        ServiceManager.serviceLogout("1", "OTHER-PHONE", calls);
        host.pump(500);
        // No network.
        ConnectivityManager network = login.getSystemService(ConnectivityManager.class);
        NetworkInfo active = network.getActiveNetworkInfo();
        // With no active network the login is expected to stop at the no-internet message. The
        // saved NetworkInfo is put back on the next lines so the later login can go out.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(login.getString(R.string.login_no_internet), tryLogin(host, ALICE, "alice123"));
        shadowOf(network).setActiveNetworkInfo(active);
        // The returned toast is ignored here, because success is checked by HomeActivity
        // appearing.
        tryLogin(host, ALICE, "alice123");
        assertTrue(host.waitFor(HomeActivity.class, 5000) != null);
        String home = host.show("home after login");
        assertTrue(home, home.contains("Velmedor News") && home.contains("Kids Corner"));
    }

    @Test
    public void savedAccountLogsInAtTheNextStartWithoutTheForm() throws Exception {
        Host.login(ALICE, "alice123");
        long before = served("serviceLoginMobile");
        Host again = Host.launch();
        assertTrue(again.waitFor(HomeActivity.class, 15000) != null);
        // Joins every earlier screen dump with the current one, so a login form shown at any point
        // during start-up would contain btnLoginLogin.
        String all = String.join("", again.shown) + again.show("home on second start");
        assertTrue(all, all.contains("Velmedor News") && !all.contains("btnLoginLogin"));
        // Exactly one more login call, the one made for the saved account at start-up.
        assertEquals(before + 1, served("serviceLoginMobile"));
    }

    @Test
    public void logoutTellsTheServerForgetsTheAccountAndShowsLogin() throws Exception {
        Host host = Host.login(ALICE, "alice123");
        long before = served("serviceLogout");
        host.click(R.id.btnHomeLogout);
        assertTrue(host.waitFor(LoginActivity.class, 5000) != null);
        host.pump(1000);
        assertEquals(before + 1, served("serviceLogout"));
        // Reloads the preferences into Globals, so the check reads what was stored rather than
        // what is still in memory.
        Utils.loadPreference(host.current());
        // The joined string is empty only when both the ID and the password are empty.
        assertEquals("", Globals.mAccount.mID + Globals.mAccount.mPassword);
        assertTrue(host.show("login after logout").contains("btnLoginLogin"));
    }
}
