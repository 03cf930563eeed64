package com.velmedor.mobile.tepatv;

import com.velmedor.mobile.tepatv.activity.HomeActivity;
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
        Host host = Host.launch();
        host.pump(3500);
        host.show("SplashActivity");
        host.waitFor(LoginActivity.class, 10000);
        host.pump(1000);
        host.show("LoginActivity");
        String user = System.getProperty("user"), password = System.getProperty("password", "");
        if (user == null || !(host.current() instanceof LoginActivity)) return;
        host.type(R.id.edit_login_user, user);
        host.type(R.id.edit_login_password, password);
        host.click(R.id.btnLoginLogin);
        host.pump(3000);
        if (host.current() instanceof HomeActivity) {
            host.pump(3000);
            host.show("HomeActivity");
        } else {
            host.show("LoginActivity");
        }
    }
}
