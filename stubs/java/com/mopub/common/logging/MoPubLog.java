// Stand-in for the MoPub ad SDK (com.mopub), which no package registry serves: a plain stand-in
// that shows no ad. Its log writes to the Android log at the level set when the SDK starts.
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {

    public enum LogLevel {
        DEBUG(Log.DEBUG);

        private final int mPriority;

        LogLevel(int priority) {
            mPriority = priority;
        }
    }

    private static LogLevel sLogLevel;

    public static void setLogLevel(LogLevel logLevel) {
        sLogLevel = logLevel;
    }

    // Nothing is written before a level is set, as with the SDK's default of no logging.
    public static void log(String message) {
        if (sLogLevel != null) {
            Log.println(sLogLevel.mPriority, "MoPub", message);
        }
    }
}
