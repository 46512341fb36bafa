// Stand-in for the MoPub ads SDK, which no registry serves: no ad is ever loaded or shown,
// so the banner stays an empty view.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd() {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void destroy() {
    }
}
