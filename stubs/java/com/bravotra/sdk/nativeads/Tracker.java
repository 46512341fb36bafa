// Stand-in for the BravoTra ads SDK, which no registry serves: a plain holder so that the
// MoPub custom event (customevents.MoPubmNative) compiles; no ad is ever shown from it.
package com.bravotra.sdk.nativeads;

public class Tracker {

    private final String type;
    private final String url;

    public Tracker(String type, String url) {
        this.type = type;
        this.url = url;
    }
}
