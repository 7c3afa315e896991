/*
 * Walks through the app once under Robolectric, printing each screen it reaches and saving a
 * snapshot of it. The path runs from splash to the connection screen, the country picker, the
 * connected state, subscriptions and the disconnected state. Each screen is opened from the intent
 * the previous one started, so the steps must run in this order. The test server is started first
 * and stopped last, around every call the app makes.
 */
package com.velbefen.vpn

import android.app.Activity
import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velbefen.vpn.ui.activities.ConnectionActivity
import com.velbefen.vpn.ui.activities.CountriesActivity
import com.velbefen.vpn.ui.activities.SplashActivity
import com.velbefen.vpn.ui.activities.SubscriptionsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host (Robolectric), as a user would: the server replacement, the
 * Application of the manifest, the launcher, then each screen the app opens. Prints each screen
 * and writes a PNG of it under app/target/screens.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Lets pending work run before printing and saving. The name defaults to the activity's class
     * name; callers pass their own to tell two states of one screen apart.
     */
    private fun shown(activity: Activity, name: String = activity.javaClass.simpleName) {
        Host.idleUntil(3)
        println("screen: $name")
        Host.snapshot(activity, name)
    }

    /**
     * Only a dialog still showing counts, so one that was already dismissed is not reported again.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun start() {
        Host.startServer()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waits for the splash to finish; the intent it started then opens the connection screen.
        Host.idleUntil { splash.isFinishing }
        println("screen: SplashActivity (subscription checked)")

        val main = Host.launch(ConnectionActivity::class.java, shadowOf(splash).nextStartedActivity).get()
        // dialog() is null when nothing is showing, in which case this step does nothing.
        dialog()?.let { println("dialog: one-time dialog"); it.dismiss() }
        val pick = Host.nextStarted()!!
        val countries = Host.launch(CountriesActivity::class.java, pick).get()
        val list = countries.findViewById<RecyclerView>(R.id.countries)
        Host.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        shown(countries)
        // Tapping the first row picks that country, and its result is handed back to the
        // connection screen by hand through the shadow.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(main).receiveResult(pick, shadowOf(countries).resultCode, shadowOf(countries).resultIntent)

        // After 3000 ms are advanced, the test waits for the connection screen to start another
        // activity and passes that intent to Host.runVpnLaunch.
        Host.advance(3000)
        Host.idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        Host.runVpnLaunch(Host.nextStarted()!!)
        shown(main, "ConnectionActivity-connected")

        main.findViewById<View>(R.id.subscriptions).performClick()
        val subscriptions = Host.launch(SubscriptionsActivity::class.java, Host.nextStarted()).get()
        shown(subscriptions)

        // Tapping connect while connected gives the disconnected state captured next.
        main.findViewById<View>(R.id.connect).performClick()
        shown(main, "ConnectionActivity-disconnected")
        Host.advance(10000)
        dialog()?.let { println("dialog: banner advert") }
        Host.stopServer()
    }
}
