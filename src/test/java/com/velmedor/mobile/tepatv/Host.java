package com.velmedor.mobile.tepatv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedor.mobile.tepatv.activity.HomeActivity;
import com.velmedor.mobile.tepatv.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * Does the host's part, as a phone would: starts the backend stand-in and points the app at it,
 * launches the launcher activity named in the manifest, runs the main looper in real time, starts each
 * activity the app asks for, and prints and draws (target/screens/*.png) what each screen shows.
 */
public class Host {
    public static BackendServer backend;
    private static int shots;

    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Each printout of show(), in order. */
    public final List<String> shown = new ArrayList<>();
    private int toasts;

    public static void startBackend() {
        if (backend == null) {
            backend = BackendServer.start(Integer.getInteger("backend.port", 0));
            System.setProperty("tepatv.server", backend.baseUrl());
        }
    }

    /** Launches the manifest's launcher activity. */
    public static Host launch() throws Exception {
        startBackend();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1a9c07b3d2f841");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Host host = new Host();
        host.open(main.setClassName(app, launcher.activityInfo.name));
        return host;
    }

    /** Launches the app and logs in through the login form; returns with the screen that the login led to. */
    public static Host login(String user, String password) throws Exception {
        Host host = launch();
        host.waitFor(LoginActivity.class, 10000);
        host.pump(500);
        host.type(R.id.edit_login_user, user);
        host.type(R.id.edit_login_password, password);
        host.click(R.id.btnLoginLogin);
        host.waitFor(HomeActivity.class, 5000);
        host.pump(1000);
        return host;
    }

    public void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== start " + type.getSimpleName());
        screens.add(Robolectric.buildActivity(type, intent).setup());
        show(type.getSimpleName());
    }

    public Activity current() {
        return screens.get(screens.size() - 1).get();
    }

    /** Runs the app for ms of its clock (the main looper's), in small steps that give its threads real time. */
    public void pump(long ms) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                show(current().getClass().getSimpleName());
                open(next);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(10);
        }
    }

    /** Pumps until an activity of the type is on top, at most ms; returns it, or null if it did not come. */
    public <T extends Activity> T waitFor(Class<T> type, long ms) throws Exception {
        for (long t = 0; t < ms && !type.isInstance(current()); t += 100) pump(100);
        return type.isInstance(current()) ? type.cast(current()) : null;
    }

    public void type(int id, String text) {
        ((EditText) current().findViewById(id)).setText(text);
    }

    public void click(int id) {
        current().findViewById(id).performClick();
    }

    /** Prints the visible texts and images of the top screen and writes its PNG; returns the printout. */
    public String show(String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = current().getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        describe(root, out);
        shown.add(name + "\n" + out);
        System.out.print("-- screen " + name + ":\n" + out);
        File dir = new File("target/screens");
        if (shots == 0 && dir.isDirectory()) {
            for (File old : dir.listFiles()) old.delete();
        }
        dir.mkdirs();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shots, name)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? safeName(view) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   ").append(view.getClass().getSimpleName()).append(' ').append(id).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append("   image ").append(id).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
