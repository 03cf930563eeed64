// Stand-in for the MoPub ad SDK (com.mopub), which no package registry serves: a plain stand-in
// that shows no ad and uses no network. Starting it does nothing.
package com.mopub.common;

import android.content.Context;

public class MoPub {

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
            SdkInitializationListener sdkInitializationListener) {
    }
}
