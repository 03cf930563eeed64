// Stand-in for the MoPub ad SDK (com.mopub), which no package registry serves: a plain stand-in
// that shows no ad and uses no network. It keeps the configuration it was started with.
package com.mopub.common;

import android.content.Context;

import com.mopub.common.logging.MoPubLog;

public class MoPub {

    private static SdkConfiguration sSdkConfiguration;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
            SdkInitializationListener sdkInitializationListener) {
        sSdkConfiguration = sdkConfiguration;
        MoPubLog.setLogLevel(sdkConfiguration.getLogLevel());
        MoPubLog.log("SDK initialized for ad unit " + sdkConfiguration.getAdUnitId()
                + ", legitimate interest allowed: " + sdkConfiguration.isLegitimateInterestAllowed());
        if (sdkInitializationListener != null) {
            sdkInitializationListener.onInitializationFinished();
        }
    }

    public static boolean isSdkInitialized() {
        return sSdkConfiguration != null;
    }
}
