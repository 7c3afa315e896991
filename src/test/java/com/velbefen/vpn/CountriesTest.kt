/*
 * Robolectric tests of the country picker against the test server. They cover the list and its VIP
 * marks, the back-button extra, a cached list with pull to refresh, and picking free and pro
 * countries. open launches the picker through newIntent and waits until the list has rows, so
 * every test starts with rows laid out. row then reads a laid-out row by adapter position.
 */
package com.velbefen.vpn

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.ui.activities.CountriesActivity
import com.velbefen.vpn.ui.activities.SubscriptionsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountriesTest {
    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() = Host.reset()

    private fun open(showBack: Boolean = true): Pair<CountriesActivity, RecyclerView> {
        val activity = Host.launch(CountriesActivity::class.java, CountriesActivity.newIntent(Host.app, showBack)).get()
        val list = activity.findViewById<RecyclerView>(R.id.countries)
        Host.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        return activity to list
    }

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun listFromServerWithNamesAndVipMarksAndBackButtonFromExtra() {
        val (activity, list) = open(showBack = false)
        // A false showBack hides back as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.back).visibility)
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals("United States", row(list, 2).findViewById<TextView>(R.id.name).text.toString())
        // Germany, a free row, has no left drawable on its status, while United States, a pro row,
        // has one.
        assertNull(row(list, 0).findViewById<TextView>(R.id.status).compoundDrawables[0])
        assertNotNull(row(list, 2).findViewById<TextView>(R.id.status).compoundDrawables[0])
        // The fetched list is also kept in DataManager.countries.
        assertEquals(4, DataManager.countries!!.size)
        assertEquals(View.VISIBLE, open(showBack = true).first.findViewById<View>(R.id.back).visibility)
    }

    @Test
    fun cachedListIsShownAndPullToRefreshFetchesAgain() {
        // The cached one-row list is shown while the server is stopped. After the server starts,
        // onRefresh shows progress until the four server countries replace the list, then hides
        // it.
        DataManager.countries = arrayListOf(Country(7, "Cached", null, false))
        Host.stopServer()
        val (activity, list) = open()
        assertEquals(1, list.adapter!!.itemCount)
        Host.startServer()
        activity.onRefresh()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 4 })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun freeCountryIsStoredAndReturned() {
        val (activity, list) = open()
        // A free row stores its country, sets RESULT_OK and finishes the picker.
        row(list, 1).performClick()
        assertEquals("Netherlands", DataManager.country!!.name)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun proCountryGivesPremiumAlertWhoseChoicesWorkAndSubscriptionTakesIt() {
        val (activity, list) = open()
        // Japan is pro, so its row shows the premium alert and stores nothing yet.
        row(list, 3).performClick()
        val alert = Host.dialog()!!
        assertEquals("PREMIUM Japan", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertNull(DataManager.country)

        // Neutral only closes the alert and starts nothing, while positive and negative each open
        // the subscriptions screen.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Host.idleUntil(1)
        assertTrue(!alert.isShowing && shadowOf(activity).peekNextStartedActivity() == null)

        row(list, 3).performClick()
        Host.dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idleUntil(1)
        val watch = Host.nextStarted()!!
        assertEquals(SubscriptionsActivity::class.java.name, watch.component!!.className)

        row(list, 3).performClick()
        Host.dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idleUntil(1)
        val select = Host.nextStarted()!!
        assertEquals(SubscriptionsActivity::class.java.name, select.component!!.className)

        // A cancel from subscriptions stores nothing. Only RESULT_OK stores Japan and returns
        // RESULT_OK from the picker.
        shadowOf(activity).receiveResult(select, Activity.RESULT_CANCELED, Intent())
        assertNull(DataManager.country)
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, Intent())
        assertEquals("Japan", DataManager.country!!.name)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
