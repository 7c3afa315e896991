// Stand-in for the Google Mobile Ads SDK (an ad service, not served in a version with this API):
// no ad ever fills here, loads report nothing and nothing is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requests nothing, unlike the library.
     */
    public void loadAd(AdRequest request) {
    }
}
