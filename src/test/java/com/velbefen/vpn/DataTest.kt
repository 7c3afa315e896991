/*
 * Robolectric tests of the data layer: restoring saved state after a restart, building profiles
 * with ProfileAsync, and how ApiError sorts failures. load stores a config with the given OpenVPN
 * text and runs ProfileAsync. It returns null on success or the failure message.
 */
package com.velbefen.vpn

import android.os.Build
import android.view.View
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.ApiError
import com.velbefen.vpn.data.model.Config
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.data.model.Oauth
import com.velbefen.vpn.ui.activities.ConnectionActivity
import de.blinkt.openvpn.core.ProfileManager
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Before
    fun setUp() = Host.startServer()

    @After
    fun tearDown() = Host.reset()

    private fun load(config: String): String? {
        DataManager.config = Config("ip", config)
        // Starts as pending, so the wait can tell no callback yet from a success, which sets null.
        var result: String? = "pending"
        ProfileAsync(Host.app, object : ProfileAsync.OnProfileLoadListener {
            override fun onProfileLoadSuccess() { result = null }
            override fun onProfileLoadFailed(msg: String) { result = msg }
        }).execute()
        Host.idleUntil { result != "pending" }
        return result
    }

    @Test
    fun storedTokenSkipsTheTokenCallAndRebuildsTheSavedProfileAfterARestart() {
        DataManager.oauth = Oauth(5, "saved-token")
        DataManager.country = Country(2, "Netherlands", null, false)
        DataManager.config = Config("saved.velbefen-vpn.test", "client\nremote saved.velbefen-vpn.test 443 tcp\n")
        Host.reset() // what lives in memory is gone after a restart

        val main = Host.launch(ConnectionActivity::class.java).get()
        // With token, country and config kept in preferences, the screen opens no picker and
        // becomes enabled. It keeps the saved token and country and builds the profile from the
        // saved config's server.
        assertTrue(Host.idleUntil { main.findViewById<View>(R.id.connect).isEnabled })
        assertNull(Host.nextStarted())
        assertEquals("saved-token", DataManager.oauth!!.token)
        assertEquals("Netherlands", DataManager.country!!.name)
        assertEquals("saved.velbefen-vpn.test", ProfileManager.getInstance(main).getProfileByName(Build.MODEL).mConnections[0].mServerName)
    }

    @Test
    fun brokenSavedConfigShowsTheReasonAndReenablesConnect() {
        DataManager.oauth = Oauth(5, "saved-token")
        // A saved config with no remote line fails in ProfileAsync; its message is shown and
        // connect is enabled again.
        DataManager.config = Config("ip", "client\ndev tun\n")
        val main = Host.launch(ConnectionActivity::class.java).get()
        assertTrue(Host.idleUntil { Host.dialog()?.let { Host.message(it) } == "No remote in the configuration" })
        assertTrue(main.findViewById<View>(R.id.connect).isEnabled)
    }

    @Test
    fun profileAsyncBuildsAProfileNamedForTheDeviceOrReportsWhyNot() {
        // A config with a remote line gives a profile under Build.MODEL whose first connection
        // uses that server name.
        assertNull(load("client\nproto udp\nport 1195\nremote good.velbefen-vpn.test\ncipher AES-256-GCM\n"))
        val profile = ProfileManager.getInstance(Host.app).getProfileByName(Build.MODEL)
        assertEquals("good.velbefen-vpn.test", profile.mConnections[0].mServerName)
        assertEquals("No remote in the configuration", load("client\ndev tun\n"))
    }

    @Test
    fun apiErrorTellsNoConnectionFromServerAnswersAndOtherFailures() {
        val context = Host.app
        // Each of the three connection failures gives the no-internet title and message.
        for (offline in listOf(ConnectException(), UnknownHostException(), SocketTimeoutException())) {
            val error = ApiError(offline)
            assertTrue(error.isNoInternet)
            assertEquals(R.string.error_no_internet_title, error.title)
            assertEquals(context.getString(R.string.error_no_internet_message), error.getMessage(context))
        }
        // Builds an HTTP 401 error whose body is the given text.
        fun answer(body: String) = HttpException(Response.error<Any>(401, ResponseBody.create(MediaType.get("application/json"), body)))
        val refused = ApiError(answer("{\"message\":\"Unknown user or token\"}"))
        assertFalse(refused.isNoInternet)
        assertEquals(R.string.error_title, refused.title)
        // A JSON body with a message field gives that text. A body that is not JSON and an
        // exception that is not HTTP both fall back to the unknown-error message, and neither
        // counts as no internet.
        assertEquals("Unknown user or token", refused.getMessage(context))
        assertEquals(context.getString(R.string.error_unknown_message), ApiError(answer("<html>")).getMessage(context))
        assertEquals(context.getString(R.string.error_unknown_message), ApiError(IllegalStateException("x")).getMessage(context))
        assertFalse(ApiError(IllegalStateException("x")).isNoInternet)
    }
}
