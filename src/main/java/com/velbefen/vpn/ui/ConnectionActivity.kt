/*
 * Drives the main VPN screen. On first launch it gets an OAuth token and then fetches the country
 * list; if no country is stored, it picks one at random and downloads its config. Later launches
 * reuse the token and country stored in DataManager. ProfileAsync turns each config into a VPN
 * profile, and the connect button toggles App.isStart, either starting LaunchVPN with the profile
 * found under Build.MODEL or asking the bound OpenVPNService to stop. Status and traffic arrive
 * through VpnStatus listeners and are applied on the UI thread, while one disposable field holds
 * whichever token, country or config request ran last.
 */
package com.velbefen.vpn.ui

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Spanned
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.iid.FirebaseInstanceId
import com.velbefen.vpn.DataCleanManager
import com.velbefen.vpn.ProfileAsync
import com.velbefen.vpn.R
import com.velbefen.vpn.ReminderNotification
import com.velbefen.vpn.eventConnection
import com.velbefen.vpn.eventCountrySelect
import com.velbefen.vpn.loadImageCorners
import com.velbefen.vpn.showAdvertAlert
import com.velbefen.vpn.showErrorAlert
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.ApiError
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.data.repository.BannerRepositoryProvider
import com.velbefen.vpn.data.repository.ConfigRepositoryProvider
import com.velbefen.vpn.data.repository.CountriesRepositoryProvider
import com.velbefen.vpn.data.repository.OauthRepositoryProvider

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.App
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_connection.*

import java.util.Random

/**
 * Request code for the country picker; onActivityResult matches it to reload the config of the
 * chosen country.
 */
const val CODE_COUNTRY = 1

/**
 * Implements both VpnStatus listener interfaces so the shared status feed can update the button,
 * status text and traffic counters.
 */
class ConnectionActivity : AppCompatActivity(), VpnStatus.ByteCountListener, VpnStatus.StateListener {
    private var profileAsync: ProfileAsync? = null
    private var disposable: Disposable? = null
    private var bannerDisposable: Disposable? = null
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Set when the user presses connect or picks a country. The next changeStateButton clears it
     * and tries an interstitial, so state changes that arrive without a user action show no ad.
     */
    private var btnClicked = false
    /**
     * Records a failed interstitial load, so showAd requests a new ad instead of waiting. showAd
     * clears it before reloading.
     */
    private var isFailed = false
    private val handler = Handler()
    /**
     * Kept as one Runnable so removeCallbacksAndMessages in onDestroy also cancels the advert
     * alert that getBanner schedules.
     */
    private val callback = Runnable {
        showAdvertAlert(this)
    }

    override fun onDestroy() {
        // Pending callbacks are dropped first, so the advert alert, a delayed profile rebuild or a
        // delayed config fetch never runs after destruction.
        handler.removeCallbacksAndMessages(null)
        disposable?.dispose()
        bannerDisposable?.dispose()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection)

        MobileAds.initialize(this, getString(R.string.app_id))
        // A closed ad triggers an immediate reload to keep one ready for the next showAd. A failed
        // load instead waits for showAd to retry.
        interstitialAd = InterstitialAd(this).apply {
            adUnitId = getString(R.string.app_fullscreen_id)
            loadAd(AdRequest.Builder().build())
            adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    isFailed = true
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    loadAd(AdRequest.Builder().build())
                }
            }
        }

        val adView: AdView = findViewById(R.id.adView)
        adView.loadAd(AdRequest.Builder().build())

        icon.setOnClickListener { openCountries() }
        connect.setOnClickListener {
            btnClicked = true
            connectBtn()
        }
        servers.setOnClickListener { openCountries() }
        // With no stored token, getToken chains into getCountries and getBanner, and the picker
        // opens without a cancel option if no country is saved. With a token, the saved country is
        // shown and its profile is rebuilt without auto-connecting while the lists refresh.
        if (DataManager.oauth == null) {
            getToken()
            if (DataManager.country == null)
                openCountries(false)
        } else {
            updateCountryView()
            prepareVPNProfile(false)
            getCountries()
            getBanner()
        }
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@addOnCompleteListener
                    }
                }
    }

    /**
     * Requests a token on the io scheduler and handles it on the main thread. Success stores it
     * and starts the country and banner requests. Failure hides the spinner and shows an error;
     * only no-internet errors get a retry button, which calls getToken again.
     */
    fun getToken() {
        progress.visibility = View.VISIBLE
        disposable = OauthRepositoryProvider.provideRepository()
                .createToken()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    DataManager.oauth = it
                    getCountries()
                    getBanner()
                }, {
                    progress.visibility = View.GONE
                    val error = ApiError(it)
                    showErrorAlert(this, error.getMessage(this),
                            error.title,
                            if (error.isNoInternet) DialogInterface.OnClickListener { _, _ -> getToken() } else null)
                    connect.isEnabled = true
                })
    }

    /**
     * Stores the banner message on success and ignores errors. The advert alert is posted 10
     * seconds after the request starts, whatever its outcome.
     */
    private fun getBanner() {
        bannerDisposable = BannerRepositoryProvider.provideRepository()
                .getBanner()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    DataManager.banner = it.message
                }, { })
        handler.postDelayed(callback, 10000)
    }

    /**
     * Hides the spinner on either outcome. If no country is stored and the list is non-empty, one
     * entry is drawn uniformly, for example index 2 of a 5-entry list, and its config is fetched.
     * An empty list leaves the country unset.
     */
    fun getCountries() {
        disposable = CountriesRepositoryProvider.provideRepository()
                .getCountries()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    DataManager.countries = it
                    progress.visibility = View.GONE
                    if (DataManager.country == null && it.isNotEmpty())
                        getConfig(it[Random().nextInt(it.size)])
                }, {
                    progress.visibility = View.GONE
                    val error = ApiError(it)
                    showErrorAlert(this, error.getMessage(this),
                            error.title,
                            if (error.isNoInternet) DialogInterface.OnClickListener { _, _ -> getCountries() } else null)

                    connect.isEnabled = true
                })
    }

    /**
     * The country is committed to DataManager only after its config downloads, so a failed
     * download keeps the previous country and config.
     */
    private fun getConfig(country: Country) {
        disposable = ConfigRepositoryProvider.provideRepository()
                .getConfig(country.idCountry)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    DataManager.country = country
                    eventCountrySelect(this, country)
                    DataManager.config = it
                    updateCountryView()
                    // Auto-connect is requested only while the spinner still shows, as after
                    // onActivityResult. getCountries hides the spinner before its random pick, so
                    // that first profile does not connect. The spinner is hidden only after this
                    // check.
                    prepareVPNProfile(progress.visibility == View.VISIBLE)
                    progress.visibility = View.GONE
                }, {
                    progress.visibility = View.GONE
                    val error = ApiError(it)
                    showErrorAlert(this, error.getMessage(this),
                            error.title)
                    connect.isEnabled = true
                })
    }

    /**
     * Clears App.isStart right away instead of waiting for the service to report NOPROCESS.
     */
    private fun disConnect() {
        eventConnection(this)
        stopVPN()
        App.isStart = false
    }

    /**
     * With no country it opens the picker; otherwise it disconnects a running tunnel or starts a
     * new one, depending on App.isStart. The Runnable runs at once on the calling thread.
     */
    private fun connectBtn() {
        Runnable {
            if (DataManager.country == null) {
                openCountries()
            } else {
                if (App.isStart) {
                    disConnect()
                } else {
                    eventConnection(this, true)
                    // The flag is set before the launch request, so a failed start can clear it,
                    // and before the service reports CONNECTED.
                    App.isStart = true
                    startVPN()
                }
            }
        }.run()
    }

    /**
     * Rebuilds the VPN profile from DataManager.config, and does nothing when there is no config.
     * The connected flag asks for a connection attempt as soon as the profile loads.
     */
    private fun prepareVPNProfile(connected: Boolean) {
        if (App.isStart) {
            disConnect()
            // The new profile is built two seconds after stopping the current connection, without
            // blocking the main thread.
            handler.postDelayed({ prepareVPNProfile(connected) }, 2000)
            return
        }
        if (!App.isStart && DataManager.config != null) {
            DataCleanManager.cleanCache(this)
            // Connecting stays disabled until ProfileAsync reports. A failure re-enables it and
            // shows the reason.
            connect.isEnabled = false
            profileAsync = ProfileAsync(this@ConnectionActivity, object : ProfileAsync.OnProfileLoadListener {
                override fun onProfileLoadSuccess() {
                    connect.isEnabled = true
                    if (connected)
                        // App.isStart was false when the build started, so unless it changed
                        // meanwhile, this call starts the new connection.
                        connectBtn()
                }

                override fun onProfileLoadFailed(msg: String) {
                    connect.isEnabled = true
                    showErrorAlert(this@ConnectionActivity, msg, R.string.error_title)
                }
            })
            // The task is kept in profileAsync so finish can cancel a build that is still running.
            profileAsync?.execute()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CODE_COUNTRY is the country picker started in openCountries. An active connection is
        // torn down first, since connectBtn toggles it off while App.isStart is true.
        if (requestCode == CODE_COUNTRY && resultCode == RESULT_OK) {
            btnClicked = true
            if (App.isStart)
                connectBtn()
            // The spinner shown here later makes getConfig auto-connect. The config fetch waits
            // three seconds, giving the old tunnel time after it was asked to stop.
            progress.visibility = View.VISIBLE
            handler.postDelayed({
                DataManager.country?.let { getConfig(it) }
            }, 3000)
        }
    }

    /**
     * isCancel is forwarded to CountriesActivity; only the first-run call in onCreate passes
     * false.
     */
    private fun openCountries(isCancel: Boolean = true) {
        startActivityForResult(CountriesActivity.newIntent(this, isCancel), CODE_COUNTRY)
    }

    /**
     * Shows a loaded interstitial. If the last load failed it requests a new one instead, and
     * while a load is still pending it does nothing.
     */
    private fun showAd() {
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        } else if (isFailed) {
            isFailed = false
            interstitialAd.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Refreshes only the flag image; with no stored country the icon is left unchanged.
     */
    private fun updateCountryView() {
        DataManager.country?.let {
            loadImageCorners(it.logo, icon)
        }
    }

    override fun onStop() {
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        ReminderNotification(this)
        // While registered, VpnStatus pushes state and traffic into updateState and
        // updateByteCount.
        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener(this)
        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = OpenVPNService.START_SERVICE
        // mService is set only once onServiceConnected runs; until then the null-safe call in
        // stopVPNConnection skips the stop request.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        unbindService(mConnection)
    }

    private var mService: IOpenVPNServiceInternal? = null

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mService = null
        }
    }

    /**
     * Cancels a profile build that is still running, with interruption, when the activity
     * finishes.
     */
    override fun finish() {
        super.finish()
        profileAsync?.let {
            if (!it.isCancelled)
                it.cancel(true)
        }
    }

    /**
     * Before connecting it may show the rate dialog, and it increments the run count, both through
     * RateData.
     */
    private fun startVPN() {
        try {
            if (RateData.showRate())
                showRateDialog()
            RateData.addRunCount()
            status.setText(R.string.connecting)
            val manager = ProfileManager.getInstance(this)
            // The profile is looked up by the device model name. Any exception, including a
            // missing profile, resets App.isStart and the status, shows an error and abandons the
            // start.
            val vp = manager.getProfileByName(Build.MODEL)
            startVPNConnection(vp)
        } catch (e: Exception) {
            App.isStart = false
            status.setText(R.string.stopped)
            showErrorAlert(this, getString(R.string.error_unknown_message), R.string.error_title)
        }
    }

    private fun stopVPN() {
        status.setText(R.string.stopping)
        stopVPNConnection()
    }

    /**
     * Passes the profile UUID to the LaunchVPN activity and shows the first connection entry's
     * server name as the address. An empty connection list throws here, which lands in the catch
     * in startVPN.
     */
    private fun startVPNConnection(vp: VpnProfile) {
        val intent = Intent(applicationContext, LaunchVPN::class.java)
        intent.putExtra(LaunchVPN.EXTRA_KEY, vp.uuid.toString())
        intent.action = Intent.ACTION_MAIN
        startActivity(intent)
        ip.text = vp.mConnections[0].mServerName
    }

    /**
     * Marks the stored profile disconnected, asks the bound service to stop and shows the stopped
     * look without waiting for the service.
     */
    private fun stopVPNConnection() {
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        mService?.stopVPN(false)
        changeStateButton(false)
    }

    /**
     * Required by StateListener; the connected UUID is not used on this screen.
     */
    override fun setConnectedVPN(uuid: String) {}

    /**
     * Derives the status text, colour, button background and label from the single isConnected
     * flag.
     */
    private fun changeStateButton(isConnected: Boolean) {
        status.setText(if (isConnected) R.string.connected else R.string.stopped)
        status.setTextColor(ContextCompat.getColor(this, if (isConnected) R.color.colorConnected else R.color.colorDisconnected))
        connect.setBackgroundResource(if (isConnected) R.drawable.background_circle_green else R.drawable.background_circle_red)
        connect.setText(if (isConnected) R.string.on else R.string.off)
        if (btnClicked) {
            btnClicked = false
            showAd()
        }
    }

    /**
     * Callbacks may arrive off the main thread, hence runOnUiThread. CONNECTED sets App.isStart.
     * AUTH_FAILED shows the stopped look but leaves App.isStart set, while NOPROCESS also clears
     * it. Any other state leaves the screen unchanged.
     */
    override fun updateState(
            state: String,
            logmessage: String,
            localizedResId: Int,
            level: ConnectionStatus) {

        runOnUiThread {
            when (state) {
                "CONNECTED" -> {
                    App.isStart = true
                    changeStateButton(true)
                }
                "AUTH_FAILED", "NOPROCESS" -> {
                    if (state == "NOPROCESS") App.isStart = false
                    changeStateButton(false)
                }
            }
        }
    }

    /**
     * Shows cumulative totals from ins and outs; the per-interval diffs are ignored.
     */
    override fun updateByteCount(ins: Long, outs: Long, diffIns: Long, diffOuts: Long) {
        runOnUiThread {
            download?.text = ins.getFinalByteCount()
            upload?.text = outs.getFinalByteCount()
        }
    }

    /**
     * Divides by 1024 up to twice, moving to the next unit only when the value exceeds 1000. For
     * example, 2,048,000 bytes gives 2000 KB, which is over 1000, so it becomes 1.95 MB and prints
     * as 2.0 MB. The unit is rendered smaller and grey, and the decimal separator follows the
     * default locale.
     */
    private fun Long.getFinalByteCount(): Spanned {
        var byteValue = this / 1024f
        var s = "KB"
        if (byteValue > 1000) {
            byteValue /= 1024f
            s = "MB"
        }
        if (byteValue > 1000) {
            byteValue /= 1024f
            s = "GB"
        }
        val value = String.format("%.1f", byteValue)
        return HtmlCompat.fromHtml("$value <small><small><small><font color =\"#5b626a\">$s</font></small></small></small>", HtmlCompat.FROM_HTML_MODE_COMPACT)
    }
}
