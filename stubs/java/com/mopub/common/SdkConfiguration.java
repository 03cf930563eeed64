// Stand-in for the MoPub ad SDK (com.mopub), which no package registry serves: a plain stand-in
// that shows no ad. The settings LoginActivity starts the SDK with.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {

    private final String mAdUnitId;
    private final MoPubLog.LogLevel mLogLevel;
    private final boolean mLegitimateInterestAllowed;

    private SdkConfiguration(Builder builder) {
        mAdUnitId = builder.mAdUnitId;
        mLogLevel = builder.mLogLevel;
        mLegitimateInterestAllowed = builder.mLegitimateInterestAllowed;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public MoPubLog.LogLevel getLogLevel() {
        return mLogLevel;
    }

    public boolean isLegitimateInterestAllowed() {
        return mLegitimateInterestAllowed;
    }

    public static class Builder {

        private final String mAdUnitId;
        private MoPubLog.LogLevel mLogLevel;
        private boolean mLegitimateInterestAllowed;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            mLegitimateInterestAllowed = allowed;
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
