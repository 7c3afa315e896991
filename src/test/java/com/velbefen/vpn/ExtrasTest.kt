/*
 * Robolectric tests of what ConnectionActivity and a few helpers do besides connecting: the
 * delayed banner advert, the rate prompt, the reminder alarm and its notification, push
 * notifications, and the share and browser helpers. setUp starts the local server whose answers
 * fill DataManager, and tearDown runs Host.reset, which clears those statics, the saved run count
 * and the rate flag, so no test inherits another's state. Delayed main-looper work runs only as
 * far as Host.advance or Host.idleUntil drive the looper.
 */
package com.velbefen.vpn

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.fcm.FcmListenerService
import com.velbefen.vpn.ui.RateData
import com.velbefen.vpn.ui.activities.ConnectionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtrasTest {
    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() = Host.reset()

    /**
     * Read through a getter so each use takes the NotificationManager of the current test's
     * Application rather than one kept from an earlier test.
     */
    private val notifications get() = shadowOf(Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * The !! fails the test with an exception if the dialog has no AppCompat title view.
     */
    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun bannerAdvertShowsTenSecondsAfterItArrivesAndYesOpensItsUrl() {
        Host.launch(ConnectionActivity::class.java)
        // The banner reaches DataManager asynchronously, so the ten seconds are counted only after
        // it is there.
        assertTrue(Host.idleUntil { DataManager.banner != null })
        Host.advance(9000)
        // This holds both with no dialog and with some other dialog showing; it only rules out the
        // banner at 9000 ms.
        assertFalse(Host.dialog()?.let { title(it) } == "Go premium")
        // 9000 + 1000 = 10000 ms, the first moment the banner is expected.
        Host.advance(1000)
        val banner = Host.dialog()!!
        assertEquals("Go premium", title(banner))
        assertEquals("All locations and no adverts, from \$1.99 a week.", Host.message(banner))
        assertNotNull(banner.findViewById<ImageView>(R.id.image))
        assertEquals("Later", banner.getButton(AlertDialog.BUTTON_NEUTRAL).text.toString())
        banner.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With no condition, idleUntil runs the looper for the whole second, so the click's work
        // can start the browser.
        Host.idleUntil(1)
        assertEquals("https://velbefen-vpn.test/premium", Host.nextStarted()!!.dataString)
    }

    @Test
    fun noBannerNoAdvertDialog() {
        Host.stopServer()
        Host.launch(ConnectionActivity::class.java)
        Host.idleUntil(2)
        // Closes whatever dialog the start left showing, so the null check below can only concern
        // a dialog shown later.
        Host.dialog()?.dismiss()
        Host.advance(10000)
        assertNull(Host.dialog())
        Host.startServer()
    }

    @Test
    fun ratePromptFromTheTenthConnectUntilRated() {
        val main = Host.connectedMain()
        // The test expects no prompt after the first two clicks and the prompt after the next two,
        // with these eight runs added first.
        repeat(8) { RateData.addRunCount() }
        val connect = main.findViewById<android.view.View>(R.id.connect)
        connect.performClick()
        connect.performClick()
        Host.idleUntil(2)
        assertFalse(Host.dialog()?.let { title(it) } == main.getString(R.string.rate_app_title))
        connect.performClick()
        connect.performClick()
        assertTrue(Host.idleUntil(5) { Host.dialog()?.let { title(it) } == main.getString(R.string.rate_app_title) })
        // The neutral choice hides the prompt only for now: showRate is false right after it and
        // true again once ten more runs are added.
        Host.dialog()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Host.idleUntil(1)
        assertFalse(RateData.showRate())

        repeat(10) { RateData.addRunCount() }
        assertTrue(RateData.showRate())
        connect.performClick()
        connect.performClick()
        assertTrue(Host.idleUntil(5) { Host.dialog()?.let { title(it) } == main.getString(R.string.rate_app_title) })
        Host.dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idleUntil(1)
        assertEquals("market://details?id=com.velbefen.vpn", Host.nextStarted()!!.dataString)
        assertFalse(RateData.showRate())
    }

    @Test
    fun resumeSchedulesOneReminderThreeToFourDaysAheadThatPostsWhenItFires() {
        // Taken before the launch, so the three-day lower bound cannot fail because setup took
        // time; the upper bound reads the clock again afterwards.
        val now = System.currentTimeMillis()
        val main = Host.launch(ConnectionActivity::class.java)
        // setup already resumed once; a second resume must still leave one alarm, so the later
        // schedule replaces the earlier one.
        main.pause().resume()
        val alarms = shadowOf(Host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(1, alarms.scheduledAlarms.size)
        val alarm = alarms.nextScheduledAlarm!!
        // INTERVAL_DAY is 86,400,000 ms, so the trigger must fall about 259,200,000 to 345,600,000
        // ms after launch.
        assertTrue(alarm.triggerAtTime >= now + 3 * AlarmManager.INTERVAL_DAY)
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 4 * AlarmManager.INTERVAL_DAY)

        // The alarm's PendingIntent keeps its broadcast intent, which the test hands to
        // NotificationPublisher as the alarm would.
        val fired = shadowOf(alarm.operation).savedIntent
        NotificationPublisher().onReceive(Host.app, fired)
        val posted = notifications.getNotification(2)
        assertNotNull((Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(posted.channelId))
        val titles = Host.app.resources.getStringArray(R.array.notification_title)
        val texts = Host.app.resources.getStringArray(R.array.notification_text)
        // Title and text share a position in two parallel arrays; a title missing from the array
        // gives index -1, and the lookup then throws.
        val index = titles.indexOf(posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(texts[index], posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(ConnectionActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun pushShowsTitleAndBodyThatOpenTheMainScreenAndDataOnlyShowsNothing() {
        val service = Robolectric.buildService(FcmListenerService::class.java).create().get()
        // Only data keys, no notification part, so nothing is posted.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("data", "x") }))
        assertEquals(0, notifications.size())
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            // RemoteMessage reads its notification part from these gcm.n keys.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Hello")
            putString("gcm.n.body", "New servers")
        }))
        val posted = notifications.getNotification(1)
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New servers", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(ConnectionActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun shareAndBrowserHandTheirLinkToTheSystemAndSwallowAnUnhandledOne() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        shareApp(activity)
        val share = Host.nextStarted()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.velbefen.vpn", share.getStringExtra(Intent.EXTRA_TEXT))
        openBrowser(activity, "https://velbefen-vpn.test/")
        assertEquals("https://velbefen-vpn.test/", Host.nextStarted()!!.dataString)
        // From here, an intent that no activity resolves makes startActivity throw
        // ActivityNotFoundException, which openBrowser must swallow.
        shadowOf(Host.app).checkActivities(true)
        openBrowser(activity, "unhandled:link")
        openBrowser(null, "https://velbefen-vpn.test/")
        // Neither the unhandled link nor the null activity started anything.
        assertNull(Host.nextStarted())
    }
}
