// Stand-in for the MoPub ad SDK (com.mopub), which no package registry serves: a plain stand-in
// that shows no ad. The banner place (DVRActivity's layout): it keeps its ad unit and stays empty.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mopub.common.MoPub;
import com.mopub.common.logging.MoPubLog;

public class MoPubView extends FrameLayout {

    private String mAdUnitId;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd() {
        if (!MoPub.isSdkInitialized()) {
            MoPubLog.log("Ad unit " + mAdUnitId + " not loaded: the SDK is not initialized");
            return;
        }
        MoPubLog.log("Ad unit " + mAdUnitId + " loaded no ad: this stand-in serves none");
    }
}
