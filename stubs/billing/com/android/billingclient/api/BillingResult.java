// Stand-in for the Play Billing Library (a billing service, not served in a version with this API):
// the store answers unpaid. See BillingClient.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
