// Stand-in for the BravoTra ads SDK, which no registry serves: a plain holder so that the
// MoPub custom event (customevents.MoPubmNative) compiles; no ad is ever shown from it.
package com.bravotra.sdk.nativeads;

public class ImageItem {

    private final String name;
    private final String url;
    private final int width;
    private final int height;

    public ImageItem(String name, String url, int width, int height) {
        this.name = name;
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
