// Stand-in for the Google Mobile Ads SDK (an ad service, not served in a version with this API):
// no ad ever fills here, loads report nothing and nothing is ever loaded.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    public RewardedAd(Context context, String adUnitId) {
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
    }

    /**
     * Always false; the library's is true once loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
    }
}
