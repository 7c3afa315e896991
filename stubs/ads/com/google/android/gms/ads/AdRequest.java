// Stand-in for the Google Mobile Ads SDK (an ad service, not served in a version with this API):
// no ad ever fills here, loads report nothing and nothing is ever loaded.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
