package com.velmedor.mobile.tepatv;

import com.velmedor.mobile.tepatv.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the host launches the launcher activity and lets the app run; with
 * -Duser and -Dpassword it logs in through the login form as a user would and goes on to Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("user"), password = System.getProperty("password", "");
        if (user != null) {
            Host.login(user, password).show("after login");
            return;
        }
        Host host = Host.launch();
        host.waitFor(LoginActivity.class, 10000);
        host.pump(1000);
        host.show("LoginActivity");
    }
}
