/*
 * Shows the available subscription plans, lets the user buy one through the Play Billing client
 * and restores an existing subscription. On creation it builds the billing client with a purchase
 * listener and connects; once setup succeeds it queries the three plan IDs and hands the
 * price-sorted results to one of two lists, depending on the start-mode flag from the intent.
 * Picking a plan in an adapter calls back into onTariffSelected, which records the plan ID and
 * opens the billing flow. The listener then accepts only a purchase whose ID matches that recorded
 * plan, stores it in DataManager, returns RESULT_OK and finishes.
 */
package com.velbefen.vpn.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.SnapHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.velbefen.vpn.EVENT_BUY_SUBSCRIPTION
import com.velbefen.vpn.EVENT_BUY_SUBSCRIPTION_START
import com.velbefen.vpn.EVENT_OPEN_SUBSCRIPTIONS
import com.velbefen.vpn.OnSnapPositionChangeListener
import com.velbefen.vpn.R
import com.velbefen.vpn.SnapOnScrollListener
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.openBrowser
import com.velbefen.vpn.sendEvent
import com.velbefen.vpn.showToast
import com.velbefen.vpn.ui.adapters.DotAdapter
import com.velbefen.vpn.ui.adapters.TariffAdapter
import com.velbefen.vpn.ui.adapters.TariffSelected
import com.velbefen.vpn.ui.adapters.TariffStartAdapter
import kotlinx.android.synthetic.main.activity_subscriptions.*

class SubscriptionsActivity : BaseActivity(), TariffSelected, OnSnapPositionChangeListener {

    // Created only in start mode, so it stays null on the regular screen.
    private var dotAdapter: DotAdapter? = null
    // Plan ID of the flow last launched; empty until the user picks a plan, so no purchase can
    // match before then.
    private var selectedTariff = ""
    private var isStart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscriptions)
        // The flag is read under the same key that newIntent writes; a missing extra or null
        // intent means the regular screen.
        isStart = intent?.getBooleanExtra("vpn_cat.db", false) ?: false
        mainSubscriptions.isVisible = !isStart
        startSubscriptions.isVisible = isStart
        if (!isStart) {
            sendEvent(this, EVENT_OPEN_SUBSCRIPTIONS)
        }
        // Skip is offered only in start mode; both it and back just leave the screen.
        skip.isVisible = isStart
        skip.setOnClickListener {
            onBackPressed()
        }
        back.setOnClickListener {
            onBackPressed()
        }
        cancelSubscription.setOnClickListener {
            openBrowser(this, "https://support.google.com/googleplay/answer/7018481")
        }
        restore.setOnClickListener {
            try {
                // Reads the purchases the client already knows about rather than asking the store
                // again.
                val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                val subscription = result.purchasesList?.firstOrNull {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                // Overwritten even when nothing is found, so a failed restore sets the stored
                // subscription to null.
                DataManager.subscription = subscription
                subscription?.run {
                    if (!isAcknowledged) {
                        acknowledgePurchase(purchaseToken)
                    }
                }
                showToast(this,
                    getString(if (subscription == null) R.string.no_subscriptions else R.string.subscriptions_restored)
                )
            } catch (ignored: Exception) {

            }
        }
        // The spinner stays up until setup finishes or the service disconnects.
        progress.isVisible = true
        billingClient = BillingClient.newBuilder(this)
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        // Purchases for any other plan are ignored, so only the plan from the
                        // latest launchBilling call closes the screen.
                        if (purchase.sku == selectedTariff &&
                            purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        ) {
                            sendEvent(this, if (isStart) EVENT_BUY_SUBSCRIPTION_START else EVENT_BUY_SUBSCRIPTION)
                            acknowledgePurchase(purchase.purchaseToken)
                            DataManager.subscription = purchase
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                            // Stops after the first matching purchase, since the activity is
                            // already finishing.
                            break
                        }
                    }
                }
            }
            .enablePendingPurchases()
            .build()
        // Connection is asynchronous; plan details are requested only after setup reports OK.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                try {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        querySkuDetails()
                    }
                } catch (ignored: Exception) {

                }
                // Safe call because the view may be gone if the callback arrives late.
                progress?.isVisible = false
            }

            override fun onBillingServiceDisconnected() {
                progress?.isVisible = false
            }
        })
    }

    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
        val skuList = ArrayList<String>()
        // Only these three plan IDs are shown; an ID the store doesn't know is simply missing from
        // the result.
        skuList.add("sub7days")
        skuList.add("sub1month")
        skuList.add("sub1year")
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                try {
                    // Cheapest first: a plan at 990000 micros (0.99) comes before one at 9990000
                    // micros (9.99).
                    skuDetailsList?.sortBy {
                        it.priceAmountMicros
                    }
                    // Leaves both lists empty when the store returns no details.
                    skuDetailsList ?: return@querySkuDetailsAsync
                    if (isStart) {
                        val snapHelper: SnapHelper = PagerSnapHelper()
                        snapHelper.attachToRecyclerView(pager)
                        // Reports each snap to a new page back to this activity, which moves the
                        // dot indicator.
                        val onScrollListener = SnapOnScrollListener(
                            snapHelper,
                            SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL,
                            this
                        )
                        pager.addOnScrollListener(onScrollListener)
                        pager.adapter = TariffStartAdapter(skuDetailsList, this)
                        // One dot per plan, so the dots line up with the pager pages.
                        dotAdapter = DotAdapter(skuDetailsList.size)
                        dots.adapter = dotAdapter
                    } else {
                        recyclerView.adapter = TariffAdapter(skuDetailsList, this)
                    }
                } catch (ignored: Exception) {

                }
            }
        }
    }

    override fun onSnapPositionChange(position: Int) {
        // Does nothing on the regular screen, where no dot adapter exists.
        dotAdapter?.updateSelected(position)
    }

    // Called by either adapter when the user picks a plan.
    override fun onTariffSelected(item: SkuDetails) {
        launchBilling(item)
    }

    private fun launchBilling(item: SkuDetails) {
        // Must be set before the flow opens so the purchase listener can recognise the result.
        selectedTariff = item.sku
        val flowParams = BillingFlowParams
            .newBuilder()
            .setSkuDetails(item)
            .build()
        billingClient.launchBillingFlow(this, flowParams)
    }

    companion object {

        /**
         * Without the flag the regular screen is shown; true selects the pager layout with the
         * skip button.
         */
        fun newIntent(context: Context, isStart: Boolean = false): Intent {
            return Intent(context, SubscriptionsActivity::class.java)
                .putExtra("vpn_cat.db", isStart)
        }
    }
}
