// Stand-in for the MoPub ads SDK, which no registry serves: no ad is ever loaded or shown.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
