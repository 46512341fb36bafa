// Stand-in for the MoPub ads SDK, which no registry serves: no ad is ever requested, and the
// callers set no parameter.
package com.mopub.nativeads;

public class RequestParameters {

    public static class Builder {
        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
