// Stand-in for the MoPub ads SDK, which no registry serves: no ad is ever loaded or shown.
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL
}
