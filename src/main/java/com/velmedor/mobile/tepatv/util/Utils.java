package com.velmedor.mobile.tepatv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velmedor.mobile.tepatv.doc.Globals;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final String PREF_ACCOUNT = "tepatv_account";

    /** The device serial sent at login: the colon-joined Android id, upper-cased. */
    public static String productSN(String uniqueId) {
        return uniqueId.toUpperCase(Locale.US);
    }

    /**
     * Saves the logged-in account (member id, e-mail and md5 password); autoLogin marks whether
     * loadPreference hands it back for the next start's automatic login.
     */
    public static void savePreference(Context context, boolean autoLogin) {
        context.getSharedPreferences(PREF_ACCOUNT, Context.MODE_PRIVATE).edit()
                .putBoolean("autoLogin", autoLogin)
                .putString("id", Globals.mAccount.mID)
                .putString("email", Globals.mAccount.mEmail)
                .putString("password", Globals.mAccount.mPassword)
                .apply();
    }

    /** Reads the saved account into Globals.mAccount; id and password are "" when none is saved. */
    public static void loadPreference(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_ACCOUNT, Context.MODE_PRIVATE);
        boolean autoLogin = sp.getBoolean("autoLogin", false);
        Globals.mAccount.mID = autoLogin ? sp.getString("id", "") : "";
        Globals.mAccount.mEmail = autoLogin ? sp.getString("email", "") : "";
        Globals.mAccount.mPassword = autoLogin ? sp.getString("password", "") : "";
    }

    public static void clearPreference(Context context) {
        context.getSharedPreferences(PREF_ACCOUNT, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Shows the current time in textView (the device's 12/24-hour format) and updates it at each
     * minute while the view is attached to a window.
     */
    public static void setTime(Context context, final TextView textView) {
        final DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                textView.setText(format.format(new Date(now)));
                handler.postDelayed(this, 60000 - now % 60000);
            }
        };
        textView.setText(format.format(new Date()));
        textView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                tick.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(tick);
            }
        });
    }
}
