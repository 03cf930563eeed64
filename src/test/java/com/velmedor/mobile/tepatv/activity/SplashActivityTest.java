/*
 * Launches the app, waits for LoginActivity and checks that the screen shown just before it was
 * the splash with an image and the splash title, and that login then shows its button.
 */
package com.velmedor.mobile.tepatv.activity;

import static org.junit.Assert.assertTrue;

import com.velmedor.mobile.tepatv.Host;
import com.velmedor.mobile.tepatv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {
    @Test
    public void splashShowsLogoAndTitleThenOpensLogin() throws Exception {
        Host host = Host.launch();
        String title = host.current().getString(R.string.splash_ott);
        host.waitFor(LoginActivity.class, 10000);
        // host.shown holds one entry per screen shown, so the entry before last is the splash.
        String splash = host.shown.get(host.shown.size() - 2);
        assertTrue(splash, splash.startsWith("SplashActivity") && splash.contains("image") && splash.contains(title));
        host.pump(500);
        assertTrue(host.show("login").contains("btnLoginLogin"));
    }
}
