/*
 * Connects to the billing service at launch, stores the first subscription purchase in
 * DataManager, acknowledging it if needed, and then opens ConnectionActivity. A failed setup
 * stores null, and an exception skips the store step but still moves on.
 */
package com.velbefen.vpn.ui.activities

import android.os.Bundle

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.velbefen.vpn.data.database.DataManager

class SplashActivity : BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The purchase listener ignores updates, because purchases are read once by a query after
        // setup.
        billingClient = BillingClient.newBuilder(this)
                .setListener { _, _ -> }
                .enablePendingPurchases()
                .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                try {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK){
                        val list = billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList
                        // Only the first subscription in the list is kept; an empty or null list
                        // stores null.
                        updateSubscription(if(list.isNullOrEmpty()) null else list[0])
                    }else{
                        updateSubscription()
                    }
                }catch (e: Exception){
                    goNext()
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun updateSubscription(purchase: Purchase? = null){
        purchase?.let {
            if(!it.isAcknowledged){
                acknowledgePurchase(it.purchaseToken)
            }
        }
        // A null value clears any earlier subscription, so CountriesActivity treats pro countries
        // as locked.
        DataManager.subscription = purchase
        goNext()
    }

    private fun goNext(){
        startActivity(ConnectionActivity.newIntent(this))
        finish()
    }
}
