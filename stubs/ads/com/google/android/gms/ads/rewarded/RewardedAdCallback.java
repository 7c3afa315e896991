// Stand-in for the Google Mobile Ads SDK (an ad service, not served in a version with this API):
// no ad ever fills here, loads report nothing and nothing is ever loaded.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

public abstract class RewardedAdCallback {
    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdClosed() {
    }

    public void onRewardedAdFailedToShow(AdError error) {
    }
}
