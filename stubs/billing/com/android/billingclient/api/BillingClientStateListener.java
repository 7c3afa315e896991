// Stand-in for the Play Billing Library (a billing service, not served in a version with this API):
// the store answers unpaid. See BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
