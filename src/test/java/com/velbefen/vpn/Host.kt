package com.velbefen.vpn

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velbefen.vpn.ui.SharedPrefsHelper
import com.velbefen.vpn.ui.activities.ConnectionActivity
import org.robolectric.shadows.ShadowDialog
import com.velbefen.vpn.data.database.DataManager
import java.io.File
import java.io.FileOutputStream
import appserver.StubServer
import org.robolectric.RuntimeEnvironment
import de.blinkt.openvpn.core.App
import de.blinkt.openvpn.core.OpenVPNService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.nio.file.Paths
import java.time.Duration

/**
 * The host's part, as Android would do it: the server replacement, launching what the app starts,
 * binding OpenVPNService where the app binds it, and running the main looper between steps.
 */
object Host {
    /**
     * Lives in an object, so one server outlasts a test; startServer starts it only when none is
     * running.
     */
    private var server: StubServer? = null

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun startServer() {
        if (server == null) {
            // The port follows the base URL's last colon: "…:8080/" gives "8080/", trimmed to
            // 8080. A URL without a port fails with NumberFormatException.
            val port = app.getString(R.string.api_base_url).substringAfterLast(':').trimEnd('/').toInt()
            // The default path is relative to the working directory; the stubs.dir property
            // overrides it.
            server = StubServer.start(port, Paths.get(System.getProperty("stubs.dir", "../stubs/server")))
        }
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    /** Runs the main looper (and lets background work finish) until [done] or a time-out. */
    fun idleUntil(seconds: Long = 10, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Runs due main-looper work, then checks; the short sleep gives background threads
            // time to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        // A time-out is not an error here; callers assert the result where it matters.
        return false
    }

    /**
     * Moves the looper's clock on, so work posted with a delay of up to millis runs.
     */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Registers OpenVPNService's binder for the app's bindService calls. */
    fun bindVpnService() {
        val intent = Intent(app, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE)
        val service = Robolectric.buildService(OpenVPNService::class.java, intent).create().get()
        // bindService calls matching this intent are answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, OpenVPNService::class.java), service.onBind(intent)
        )
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> {
        // Bound afresh on each launch, because each test gets a new Application.
        bindVpnService()
        // This host has no Play Store: its in-app review service cannot be bound.
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Launches LaunchVPN as started by the app, then the service it starts. */
    fun runVpnLaunch(launch: Intent) {
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        // Robolectric also records the app's bindService calls; only a started one runs onStartCommand.
        val start = generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.action == null } ?: return
        Robolectric.buildService(OpenVPNService::class.java, start).create().startCommand(0, 1)
    }

    /** Writes a PNG of the activity's window under target/screens. */
    fun snapshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // At least 1 by 1, since createBitmap throws on a zero width or height, as on a window not
        // yet laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File(System.getProperty("target.dir", "target"), "screens").apply { mkdirs() }
        FileOutputStream(File(dir, "$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The dialog shown last, if it is still showing. */
    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? AlertDialog

    fun message(dialog: AlertDialog): String = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The main screen's first run up to a connected VPN: token, countries, the picker returning
     * the first country, the config, the profile, LaunchVPN and the service.
     */
    fun connectedMain(): ConnectionActivity {
        val main = launch(ConnectionActivity::class.java).get()
        // Taken before idling, since the picker is the first activity the launch starts.
        val picker = nextStarted()!!
        idleUntil { DataManager.countries != null }
        // Chooses the first country, as the picker would, before its result comes back.
        DataManager.country = DataManager.countries!![0]
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent())
        // Lets delayed work of up to three seconds run before waiting for LaunchVPN.
        advance(3000)
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        runVpnLaunch(nextStarted()!!)
        return main
    }

    /** Clears what lives in statics between tests (each test gets a new Application). */
    fun reset() {
        // Zeroes the rate counters that later tests count from.
        SharedPrefsHelper.put("SHARED_PREF_RUN_COUNT", 0)
        SharedPrefsHelper.put("SHARED_PREF_CONFIRM_RATE", false)
        App.isStart = false
        DataManager.countries = null
        DataManager.banner = null
        DataManager.subscription = null
    }
}
