/*
 * Tests SubscriptionsActivity against the billing stub, whose catalogue comes from catalogue.tsv
 * and whose store holds purchases only after addPurchaseForTest. open launches the screen in list
 * mode, or in pager mode when start is true, and waits until the first row is laid out. purchase
 * adds a purchase and reads it back as the client returns it. NATIVE graphics mode lets
 * Host.snapshot draw real pixels.
 */
package com.velbefen.vpn

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.ui.activities.SubscriptionsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubscriptionsTest {
    @After
    fun tearDown() = Host.reset()

    private fun open(start: Boolean, listId: Int): Pair<SubscriptionsActivity, RecyclerView> {
        val activity = Host.launch(SubscriptionsActivity::class.java, SubscriptionsActivity.newIntent(Host.app, start)).get()
        val list = activity.findViewById<RecyclerView>(listId)
        // Catalogue results arrive through a posted callback, so rows exist only after the looper
        // runs, and row 0 must also be bound before tests read it.
        Host.idleUntil { (list.adapter?.itemCount ?: 0) > 0 && list.findViewHolderForAdapterPosition(0) != null }
        return activity to list
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * let discards what addPurchaseForTest returns and yields the stored purchase instead; first
     * throws if the sku is not in the store.
     */
    private fun purchase(sku: String) = BillingClient.addPurchaseForTest(Host.app, sku).let {
        BillingClient.newBuilder(Host.app).build().queryPurchases(BillingClient.SkuType.SUBS).purchasesList.first { it.sku == sku }
    }

    @Test
    fun tariffsCheapestFirstWithPricePerDayAndTheCurrentOneHighlighted() {
        // Making the month plan current is what makes the middle row the highlighted one below.
        DataManager.subscription = purchase("sub1month")
        val (activity, list) = open(false, R.id.recyclerView)
        Host.snapshot(activity, "SubscriptionsActivity-main")
        val rows = (0 until 3).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("1 Week", "1 Month", "1 Year"), rows.map { text(it, R.id.name) })
        // Rows run from the shortest term to the longest, and the price per day falls along them.
        assertEquals(listOf("0.28USD per day", "0.17USD per day", "0.08USD per day"), rows.map { text(it, R.id.perDay) })
        assertEquals(
            listOf(R.drawable.background_subscription_base, R.drawable.background_subscription, R.drawable.background_subscription_base),
            rows.map { shadowOf(it.background).createdFromResId }
        )
        // The skip button shows only in start mode.
        assertFalse(activity.findViewById<View>(R.id.skip).isShown)
    }

    @Test
    fun startModeShowsPagerWhoseDotsFollowTheSnappedPageAndSkip() {
        val (activity, pager) = open(true, R.id.pager)
        Host.snapshot(activity, "SubscriptionsActivity-start")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainSubscriptions).visibility)
        val dots = activity.findViewById<RecyclerView>(R.id.dots)
        assertEquals(3, dots.adapter!!.itemCount)
        // Two page widths land on the third page; the short advance lets the snap and the dots'
        // update run.
        pager.scrollBy(pager.width * 2, 0)
        Host.advance(100)
        val visible = (0 until 3).map { dots.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.dotChecked).visibility }
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), visible)
        activity.findViewById<View>(R.id.skip).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tappingTariffStartsBillingFlowWhichEndsUnpaid() {
        val (activity, list) = open(false, R.id.recyclerView)
        // Row 0 is the week plan. With nothing in the store, the flow ends USER_CANCELED with no
        // purchases, so the screen stays open.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.idleUntil(1)
        assertFalse(activity.isFinishing)
        assertEquals(null, DataManager.subscription)
    }

    @Test
    fun boughtTariffIsAcknowledgedStoredAndReturnsOk() {
        // Stored first, so the billing flow for that sku returns it with OK.
        BillingClient.addPurchaseForTest(Host.app, "sub1year")
        val (activity, list) = open(false, R.id.recyclerView)
        // Row 2 is the year plan, per the order checked above.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(Host.idleUntil { activity.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("sub1year", DataManager.subscription!!.sku)
        // single also proves that no second purchase was added; isAcknowledged is true once
        // acknowledgePurchase has rewritten the stored flag.
        assertTrue(BillingClient.newBuilder(Host.app).build().queryPurchases(BillingClient.SkuType.SUBS).purchasesList.single().isAcknowledged)
    }

    @Test
    fun restoreReportsWhatTheStoreHoldsAndCancelLinkOpensBrowser() {
        val (activity, _) = open(false, R.id.recyclerView)
        activity.findViewById<View>(R.id.restore).performClick()
        assertEquals(activity.getString(R.string.no_subscriptions), ShadowToast.getTextOfLatestToast())
        // Added while the screen is open: each restore click queries the store again, so the
        // second click finds it.
        purchase("sub7days")
        activity.findViewById<View>(R.id.restore).performClick()
        assertEquals(activity.getString(R.string.subscriptions_restored), ShadowToast.getTextOfLatestToast())
        assertEquals("sub7days", DataManager.subscription!!.sku)

        activity.findViewById<View>(R.id.cancelSubscription).performClick()
        val browser = Host.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://support.google.com/googleplay/answer/7018481", browser.dataString)
        activity.findViewById<View>(R.id.back).performClick()
        assertTrue(activity.isFinishing)
    }
}
