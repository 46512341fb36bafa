// Stand-in for the BravoTra ads SDK, which no registry serves: a plain holder so that the
// MoPub custom event (customevents.MoPubmNative) compiles; no ad is ever shown from it.
package com.bravotra.sdk.nativeads;

public class TextItem {

    private final String name;
    private final String value;

    public TextItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
