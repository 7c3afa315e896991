/*
 * Robolectric tests of the connection screen against the test server started in setUp. They cover
 * first-run token and list fetching, server errors, picking and connecting, premium countries,
 * traffic counters and VPN state strings. Each test drives the screen as a user would. It then
 * checks DataManager, the OpenVPN ProfileManager, the views and App.isStart. tearDown resets Host
 * and starts the server again after every test.
 */
package com.velbefen.vpn

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.data.model.Oauth
import com.velbefen.vpn.ui.activities.CODE_SUBSCRIPTION
import com.velbefen.vpn.ui.activities.ConnectionActivity
import com.velbefen.vpn.ui.activities.CountriesActivity
import com.velbefen.vpn.ui.activities.SubscriptionsActivity
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.App
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() {
        Host.reset()
        Host.startServer()
    }

    /**
     * Reads a TextView's current text as a plain String for comparison.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun firstRunGetsTokenThenCountriesAndBannerAndOpensPickerWithoutBack() {
        val main = Host.launch(ConnectionActivity::class.java).get()
        val picker = Host.nextStarted()!!
        assertEquals(CountriesActivity::class.java.name, picker.component!!.className)
        // The extra named vpn_cat.db must be false; the default passed is true, so a missing extra
        // also fails this check.
        assertFalse(picker.getBooleanExtra("vpn_cat.db", true))
        // Token, countries and banner arrive asynchronously, so the test waits for both lists
        // before reading them.
        assertTrue(Host.idleUntil { DataManager.countries != null && DataManager.banner != null })
        assertNotNull(DataManager.oauth!!.token)
        // The test server lists these four countries in this order. Later checks rely on it: the
        // first pro country is United States, the first free one is Germany.
        assertEquals(listOf("Germany", "Netherlands", "United States", "Japan"), DataManager.countries!!.map { it.name })
        // No country is stored, so connect opens the picker again instead of starting the VPN, and
        // App.isStart stays false.
        main.findViewById<View>(R.id.connect).performClick()
        assertEquals(CountriesActivity::class.java.name, Host.nextStarted()!!.component!!.className)
        assertFalse(App.isStart)
    }

    @Test
    fun serverDownGivesErrorAlertWhoseRetryWorksOnceServerIsBack() {
        // With the server down before launch, the no-internet message is expected, which ApiError
        // gives only for connection failures, unknown hosts and time-outs.
        Host.stopServer()
        val main = Host.launch(ConnectionActivity::class.java).get()
        assertTrue(Host.idleUntil { Host.dialog()?.let { Host.message(it) } == main.getString(R.string.error_no_internet_message) })
        val alert = Host.dialog()!!
        // The positive button is labelled update; once the server is back, one click is enough to
        // fetch a token and the countries.
        assertEquals(main.getString(R.string.update), alert.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        Host.startServer()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Host.idleUntil { DataManager.countries != null })
        assertNotNull(DataManager.oauth)
    }

    @Test
    fun refusedConfigShowsTheServersMessageWithoutRetry() {
        // A stored token the server refuses makes the config call fail with an HTTP error, and the
        // alert shows the server's own message.
        DataManager.oauth = Oauth(999, "unknown")
        DataManager.country = Country(1, "Germany", null, false)
        val main = Host.launch(ConnectionActivity::class.java).get()
        main.findViewById<View>(R.id.servers).performClick()
        // The picker's result is fed back as RESULT_OK with an empty intent, so the country stored
        // above is used.
        shadowOf(main).receiveResult(Host.nextStarted()!!, Activity.RESULT_OK, Intent())
        // Time is advanced 3000 ms before waiting for the alert, as in the other connect flows.
        Host.advance(3000)
        assertTrue(Host.idleUntil { Host.dialog()?.let { Host.message(it) } == "Unknown user or token" })
        // Only an OK button is expected, with no retry, and no config is stored after the refusal.
        assertEquals(main.getString(R.string.ok), Host.dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertNull(DataManager.config)
    }

    @Test
    fun pickedCountryIsFetchedBuiltIntoProfileAndConnected() {
        // Host.connectedMain gives a connected screen. The checks cover status text and colour,
        // button text and background, the shown address and the profile's server.
        val main = Host.connectedMain()
        assertEquals(main.getString(R.string.connected), text(main, R.id.status))
        assertEquals(ContextCompat.getColor(main, R.color.colorConnected), main.findViewById<TextView>(R.id.status).currentTextColor)
        assertEquals(main.getString(R.string.on), text(main, R.id.connect))
        assertEquals(R.drawable.background_circle_green, shadowOf(main.findViewById<View>(R.id.connect).background).createdFromResId)
        assertEquals("de1.velbefen-vpn.test", text(main, R.id.ip))
        // The profile is found by Build.MODEL, the name ProfileAsync gives it.
        assertEquals("de1.velbefen-vpn.test", ProfileManager.getInstance(main).getProfileByName(Build.MODEL).mConnections[0].mServerName)
        assertTrue(App.isStart)
    }

    @Test
    fun cancelledPickerTakesRandomFreeCountryOnlyWhenNoneIsStored() {
        val main = Host.launch(ConnectionActivity::class.java).get()
        val picker = Host.nextStarted()!!
        Host.idleUntil { DataManager.countries != null }
        // Cancelling the first picker with no stored country makes the screen choose one itself;
        // the chosen country is not pro, and a config is fetched for it.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, Intent())
        assertTrue(Host.idleUntil { DataManager.config != null })
        assertFalse(DataManager.country!!.isPro)

        val chosen = DataManager.config
        // A second cancel, with a country now stored, must leave the config as it was. DataManager
        // parses a new object on each read, so equality is accepted besides identity. No new
        // picker may open either.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, Intent())
        Host.idleUntil(1)
        assertTrue(chosen === DataManager.config || chosen == DataManager.config)
        assertNull(shadowOf(main).peekNextStartedActivity())
    }

    @Test
    fun cancelledPickerWithNoFreeCountryLeavesTheCountryUnset() {
        val main = Host.launch(ConnectionActivity::class.java).get()
        val picker = Host.nextStarted()!!
        Host.idleUntil { DataManager.countries != null }
        // Only pro countries remain, so a cancel finds no free country and none is stored.
        DataManager.countries = ArrayList(DataManager.countries!!.filter { it.isPro })
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, Intent())
        Host.idleUntil(1)
        assertNull(DataManager.country)
    }

    @Test
    fun screenCreatedWhileConnectedDisconnectsWithoutFreezingThenRebuildsTheProfile() {
        Host.connectedMain()
        val profile = ProfileManager.getInstance(Host.app).getProfileByName(Build.MODEL)
        val started = System.currentTimeMillis()
        // Opening a second connection screen while connected must take under 2000 ms of wall time
        // and leave App.isStart false.
        val main = Host.launch(ConnectionActivity::class.java).get()
        assertTrue(System.currentTimeMillis() - started < 2000)
        assertFalse(App.isStart)
        Host.advance(2000)
        // After 2000 ms the profile under Build.MODEL is a different object, so it was built
        // again, and connect becomes enabled.
        assertTrue(Host.idleUntil { ProfileManager.getInstance(main).getProfileByName(Build.MODEL) !== profile })
        assertTrue(Host.idleUntil { main.findViewById<View>(R.id.connect).isEnabled })
    }

    @Test
    fun failedStartWithNoProfileUnderTheModelNameShowsAnErrorAndStaysStopped() {
        // With the model changed, no profile matches Build.MODEL, so starting fails with the
        // unknown-error message and the status stays stopped.
        ShadowBuild.setModel("model without a profile")
        val main = Host.launch(ConnectionActivity::class.java).get()
        Host.idleUntil { DataManager.countries != null }
        DataManager.country = DataManager.countries!!.first { !it.isPro }
        main.findViewById<View>(R.id.connect).performClick()
        assertFalse(App.isStart)
        assertEquals(main.getString(R.string.stopped), text(main, R.id.status))
        assertEquals(main.getString(R.string.error_unknown_message), Host.message(Host.dialog()!!))
    }

    @Test
    fun connectButtonDisconnectsAndConnectsAgain() {
        val main = Host.connectedMain()
        val connect = main.findViewById<View>(R.id.connect)
        // The first click stops the connected VPN and switches status, button text and colour to
        // the disconnected state.
        connect.performClick()
        assertFalse(App.isStart)
        assertEquals(main.getString(R.string.stopped), text(main, R.id.status))
        assertEquals(main.getString(R.string.off), text(main, R.id.connect))
        assertEquals(ContextCompat.getColor(main, R.color.colorDisconnected), main.findViewById<TextView>(R.id.status).currentTextColor)

        // The second click shows connecting and starts an activity; running that intent through
        // Host.runVpnLaunch completes the connection.
        connect.performClick()
        assertEquals(main.getString(R.string.connecting), text(main, R.id.status))
        Host.runVpnLaunch(Host.nextStarted()!!)
        assertEquals(main.getString(R.string.connected), text(main, R.id.status))
    }

    @Test
    fun proCountryWithoutSubscriptionGivesPremiumAlertThenConnectsOnceSubscribed() {
        val main = Host.connectedMain()
        main.findViewById<View>(R.id.connect).performClick()
        // After disconnecting, the first pro country, United States, is stored and connect is
        // tried without a subscription.
        DataManager.country = DataManager.countries!!.first { it.isPro }
        main.findViewById<View>(R.id.connect).performClick()
        val alert = Host.dialog()!!
        // The alert title joins PREMIUM and the country name, and nothing is started while it
        // shows.
        assertEquals("PREMIUM United States", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertNull(shadowOf(main).peekNextStartedActivity())

        // The negative button opens the subscriptions screen.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idleUntil(1)
        val subscriptions = Host.nextStarted()!!
        assertEquals(SubscriptionsActivity::class.java.name, subscriptions.component!!.className)
        BillingClient.addPurchaseForTest(main, "sub1month")
        // A test purchase is read back through the billing client into DataManager.subscription
        // before the subscriptions screen returns RESULT_OK.
        DataManager.subscription = BillingClient.newBuilder(main).build().queryPurchases(BillingClient.SkuType.SUBS).purchasesList[0]
        shadowOf(main).receiveResult(subscriptions, Activity.RESULT_OK, Intent())
        // With a subscription the ad view is GONE, and after 3000 ms the VPN launch activity
        // starts for the pro country.
        assertEquals(View.GONE, main.findViewById<View>(R.id.adView).visibility)
        Host.advance(3000)
        assertEquals(LaunchVPN::class.java.name, Host.nextStarted()!!.component!!.className)
    }

    @Test
    fun subscriptionFromTheLinkOnlyHidesTheBannerAdAndKeepsTheConnection() {
        val main = Host.connectedMain()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.adView).visibility)
        main.findViewById<View>(R.id.subscriptions).performClick()
        BillingClient.addPurchaseForTest(main, "sub7days")
        DataManager.subscription = BillingClient.newBuilder(main).build().queryPurchases(BillingClient.SkuType.SUBS).purchasesList[0]
        shadowOf(main).receiveResult(Host.nextStarted()!!, Activity.RESULT_OK, Intent())
        Host.advance(3000)
        // Subscribing while connected hides the ad but starts nothing and leaves App.isStart true.
        assertEquals(View.GONE, main.findViewById<View>(R.id.adView).visibility)
        assertTrue(App.isStart)
        assertNull(shadowOf(main).peekNextStartedActivity())
    }

    @Test
    fun trafficCountersStepFromKbToMbToGbPast1000Units() {
        val main = Host.launch(ConnectionActivity::class.java).get()
        // The first count is shown as download and the second as upload. 1000 KiB stays 1000.0 KB,
        // while 1001 KiB passes 1000 and shows as 1.0 MB, since 1001/1024 rounds to 1.0. 5 MiB
        // shows as 5.0 MB and 3 GiB as 3.0 GB.
        VpnStatus.updateByteCount(1000L * 1024, 1001L * 1024)
        assertEquals("1000.0 KB", text(main, R.id.download))
        assertEquals("1.0 MB", text(main, R.id.upload))
        VpnStatus.updateByteCount(5L * 1024 * 1024, 3L * 1024 * 1024 * 1024)
        assertEquals("5.0 MB", text(main, R.id.download))
        assertEquals("3.0 GB", text(main, R.id.upload))
    }

    @Test
    fun authFailedShowsStoppedButKeepsTheStartFlagWhileNoProcessClearsIt() {
        val main = Host.launch(ConnectionActivity::class.java).get()
        App.isStart = true
        // AUTH_FAILED shows stopped but keeps the App.isStart set by hand; only NOPROCESS clears
        // it.
        VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
        assertEquals(main.getString(R.string.stopped), text(main, R.id.status))
        assertTrue(App.isStart)
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
        assertFalse(App.isStart)
    }
}
