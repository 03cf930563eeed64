// Stand-in for the MoPub ad SDK (com.mopub), which no package registry serves: a plain stand-in
// that shows no ad. The type of MoPub.initializeSdk's third argument (LoginActivity passes null).
package com.mopub.common;

public interface SdkInitializationListener {
}
