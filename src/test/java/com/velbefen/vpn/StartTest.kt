/*
 * Starts the app from its launcher screen: SplashActivity checks for a subscription and, finding
 * none, opens ConnectionActivity, which shows an AlertDialog on its first launch and not again on
 * the next one.
 */
package com.velbefen.vpn

import android.app.AlertDialog
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.ui.activities.ConnectionActivity
import com.velbefen.vpn.ui.activities.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() = Host.reset()

    @Test
    fun launcherChecksSubscriptionThenMainScreenShowsOneTimeDialog() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash finishes once it has chosen the next screen.
        Host.idleUntil { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ConnectionActivity::class.java.name, next.component!!.className)
        // The billing store holds no purchase, so no subscription is recorded.
        assertNull(DataManager.subscription)

        Host.launch(ConnectionActivity::class.java, next)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        Host.launch(ConnectionActivity::class.java, next)
        // A second launch must not show a new dialog; the dismissed first one is excluded.
        assertTrue(ShadowDialog.getShownDialogs().none { it is AlertDialog && it != dialog && it.isShowing })
    }
}
