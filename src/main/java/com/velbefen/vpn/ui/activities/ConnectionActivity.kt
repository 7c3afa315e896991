/*
 * Drives the main VPN screen: it gets an access token, loads the country list and banner, fetches
 * a server config for the chosen country, builds an OpenVPN profile from it, and starts or stops
 * the tunnel through LaunchVPN and the bound OpenVPNService. Shared state lives in DataManager
 * (oauth, country, config, subscription) and in App.isStart, which the connect and disconnect
 * paths read and write. The usual order is getToken, getCountries, a country pick returning
 * through onActivityResult, getConfig, prepareVPNProfile and finally connectBtn. VpnStatus
 * callbacks, registered in onResume and removed in onStop, update the status text and connect
 * button and trigger interstitial ads. Users with a subscription get no banner ad, no interstitial
 * and no delayed advert alert.
 */
package com.velbefen.vpn.ui.activities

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
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.iid.FirebaseInstanceId
import com.velbefen.vpn.DataCleanManager
import com.velbefen.vpn.ProfileAsync
import com.velbefen.vpn.R
import com.velbefen.vpn.ReminderNotification
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.ui.RateData
import com.velbefen.vpn.ui.showRateDialog
import com.velbefen.vpn.data.model.ApiError
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.data.repository.BannerRepositoryProvider
import com.velbefen.vpn.data.repository.ConfigRepositoryProvider
import com.velbefen.vpn.data.repository.CountriesRepositoryProvider
import com.velbefen.vpn.data.repository.OauthRepositoryProvider
import com.velbefen.vpn.eventConnection
import com.velbefen.vpn.eventCountrySelect
import com.velbefen.vpn.loadImageCorners
import com.velbefen.vpn.showAdvertAlert
import com.velbefen.vpn.showErrorAlert
import com.velbefen.vpn.showToast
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
import java.util.Locale
import java.util.Random
import kotlinx.android.synthetic.main.activity_connection.*
import mrt.Moorche.dlg

/**
 * Values for state; STATE_UPDATE_UI means no action is pending when updateSubscriptions runs.
 */
const val STATE_UPDATE_UI = 1

const val STATE_REFRESH = 2

const val STATE_CONNECT = 3

/**
 * Registered as both a VpnStatus byte-count and state listener; both callbacks do their view work
 * inside runOnUiThread.
 */
class ConnectionActivity : BaseActivity(), VpnStatus.ByteCountListener, VpnStatus.StateListener {

    /**
     * Shared by getToken, getCountries and getConfig; each new request overwrites it, so onDestroy
     * disposes only the most recent one.
     */
    private var disposable: Disposable? = null
    private var bannerDisposable: Disposable? = null
    private var profileAsync: ProfileAsync? = null
    /**
     * Set by the connect button and by reconnect, then cleared by changeStateButton(true), so the
     * interstitial on connect appears at most once per such request.
     */
    private var btnClicked = false
    /**
     * Set when a country is picked, so the next connectBtn connects once without the pro check;
     * connectBtn clears it again.
     */
    private var skipCheck = false
    /**
     * Binder to OpenVPNService, present only while bound (onResume to onPause); when null,
     * stopVPNConnection skips the service stop call.
     */
    private var mService: IOpenVPNServiceInternal? = null

    private lateinit var interstitialAd: InterstitialAd

    private lateinit var reviewManager: ReviewManager
    private var reviewInfo: ReviewInfo? = null

    /**
     * Holds every delayed task here (advert alert, delayed connect, profile rebuild, config
     * refetch); onDestroy removes them all.
     */
    private val handler = Handler()
    /**
     * Records a failed interstitial load so showAd starts a fresh load instead of doing nothing.
     */
    private var isFailed = false
    /**
     * Posted ten seconds after getBanner, only for users without a subscription.
     */
    private val callback = Runnable {
        showAdvertAlert(this@ConnectionActivity)
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, ConnectionActivity::class.java)
        }
    }

    /**
     * Pending handler tasks are removed first so no delayed config fetch or alert runs against a
     * destroyed activity.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        disposable?.dispose()
        bannerDisposable?.dispose()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        dlg.showOnce(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection)

        // The interstitial is requested at once; on close the listener requests the next one so an
        // ad is ready, and a failed load sets isFailed for showAd.
        MobileAds.initialize(this)
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.app_fullscreen_id)

        val adRequest = AdRequest.Builder().build()
        interstitialAd.loadAd(adRequest)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                isFailed = true
            }

            override fun onAdClosed() {
                super.onAdClosed()
                interstitialAd.loadAd(AdRequest.Builder().build())
            }
        }

        findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())

        // state is still STATE_UPDATE_UI here, so this call only sets the banner visibility.
        updateSubscriptions()

        findViewById<ImageView>(R.id.icon).setOnClickListener {
            openCountries()
        }
        findViewById<TextView>(R.id.subscriptions).setOnClickListener {
            // Resetting state means a later updateSubscriptions triggers no connect or reconnect.
            state = STATE_UPDATE_UI
            startActivityForResult(
                SubscriptionsActivity.newIntent(this@ConnectionActivity), CODE_SUBSCRIPTION
            )
        }
        findViewById<TextView>(R.id.servers).setOnClickListener {
            openCountries()
        }
        findViewById<TextView>(R.id.connect).setOnClickListener {
            btnClicked = true
            connectBtn()
        }

        // Without a token, getToken chains the countries and banner requests, and the picker opens
        // without a back control if no country is stored; with a token, the stored country and
        // config are reused and the profile is rebuilt without connecting.
        if (DataManager.oauth == null) {
            getToken()
            if (DataManager.country == null) {
                openCountries(false)
            }
        }else{
            updateCountryView()

            prepareVPNProfile(false)

            getCountries()
            getBanner()
        }

        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
        })

    }

    /**
     * Pending action for updateSubscriptions; connectBtn sets STATE_CONNECT just before showing
     * the pro alert.
     */
    private var state = STATE_UPDATE_UI

    override fun updateSubscriptions() {
        // state records why the subscription screen was opened: STATE_REFRESH reconnects with the
        // new server, STATE_CONNECT connects after a three second delay, and it is always reset to
        // STATE_UPDATE_UI afterwards so the action runs once.
        when (state) {
            STATE_REFRESH->{
                reconnect()
                showToast(this, getString(R.string.change_server))

            }
            STATE_CONNECT->{
                // The delayed connect runs through the handler, so onDestroy cancels it if the
                // screen closes first.
                handler.postDelayed({
                    connect()
                }, 3000)
            }
        }
        // The banner shows only when DataManager.subscription is null.
        findViewById<AdView>(R.id.adView).visibility =  if (DataManager.subscription == null) View.VISIBLE else View.GONE
        state = STATE_UPDATE_UI
    }

    /**
     * Keeps mService in step with the binding made in onResume.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mService = null
        }
    }

    /**
     * Progress stays visible after a token arrives and is hidden by getCountries; on error the
     * listener passed to showErrorAlert retries only for no-internet errors and is null otherwise,
     * since takeIf yields null.
     */
    fun getToken(){
        progress.visibility = View.VISIBLE
        // subscribeOn runs the request on the io scheduler wherever it sits in the chain, while
        // results are delivered on the main thread.
        disposable = OauthRepositoryProvider.provideRepository().createToken()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    DataManager.oauth = it
                    getCountries()
                    getBanner()
                },
                {
                    progress.visibility = View.GONE
                    val error = ApiError(it)
                    showErrorAlert(this, error.getMessage(this), error.title,
                        DialogInterface.OnClickListener { _, _->
                            getToken()
                        }.takeIf { error.isNoInternet }
                    )
                    findViewById<TextView>(R.id.connect).isEnabled = true
                }
            )
    }

    /**
     * The banner message is stored in DataManager and request errors are ignored; the advert alert
     * is scheduled ten seconds later whether or not the banner request has finished.
     */
    private fun getBanner(){
        if (DataManager.subscription == null) {
            bannerDisposable = BannerRepositoryProvider.provideRepository().getBanner()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        DataManager.banner = it.message
                    },
                    {

                    }
                )

            handler.postDelayed(callback, 10000)
        }
    }

    /**
     * Progress is hidden on both success and failure, ending the spinner that getToken showed.
     */
    fun getCountries(){
        disposable = CountriesRepositoryProvider.provideRepository().getCountries()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    DataManager.countries = it
                    progress.visibility = View.GONE
                },
                {
                    progress.visibility = View.GONE
                    val error = ApiError(it)
                    showErrorAlert(this, error.getMessage(this), error.title,
                        DialogInterface.OnClickListener { _, _->
                            getCountries()
                        }.takeIf { error.isNoInternet }
                    )
                    findViewById<TextView>(R.id.connect).isEnabled = true
                }
            )
    }

    /**
     * The country is stored in DataManager only after its config arrives, so a failed fetch keeps
     * the previous selection; progress visibility acts as a flag, so a reconnect, which shows
     * progress first, connects automatically once the profile is ready.
     */
    private fun getConfig(country: Country){
        disposable = ConfigRepositoryProvider.provideRepository().getConfig(country.idCountry)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    DataManager.country = country
                    eventCountrySelect(this, country)
                    DataManager.config = it
                    updateCountryView()
                    prepareVPNProfile(progress.visibility == View.VISIBLE)
                    progress.visibility = View.GONE

                    findViewById<TextView>(R.id.ip).text = it.ip
                },
                {
                    progress.visibility = View.GONE
                    val error = ApiError(it)
                    showErrorAlert(this, error.getMessage(this), error.title)
                    findViewById<TextView>(R.id.connect).isEnabled = true
                }
            )
    }

    /**
     * App.isStart is cleared at once rather than waiting for a NOPROCESS state from VpnStatus.
     */
    private fun disConnect(){
        eventConnection(this)
        stopVPN()
        App.isStart = false
    }

    /**
     * Toggles the tunnel. Example: a pro country, no subscription and skipCheck false leads to the
     * alert with state set to STATE_CONNECT, so updateSubscriptions connects three seconds later;
     * a non-pro country connects straight away.
     */
    private fun connectBtn() {
        Runnable {
            if (DataManager.country == null) {
                openCountries()
            }else if (App.isStart) {
                disConnect()
            }else{
                if (skipCheck || DataManager.country?.isPro == false || DataManager.subscription != null) {
                    skipCheck = false
                    connect()
                }else{
                    state = STATE_CONNECT
                    showAlert(DataManager.country?.name)
                }
            }
        }.run()
    }

    /**
     * App.isStart is set before startVPN, which resets it if starting throws.
     */
    private fun connect() {
        eventConnection(this, true)
        App.isStart = true
        startVPN()
    }
    /**
     * connected asks for connectBtn to run once the profile has loaded; a running tunnel is
     * stopped first and the build is retried.
     */
    private fun prepareVPNProfile(connected: Boolean){
        if (App.isStart){
            disConnect()
            // The new profile is built two seconds later, once the disconnect has settled, without
            // blocking the main thread.
            handler.postDelayed({ prepareVPNProfile(connected) }, 2000)
            return
        }
        if (!App.isStart && DataManager.config != null) {
            DataCleanManager.cleanCache(this)
            // The connect button stays disabled until ProfileAsync reports; a failure re-enables it
            // and shows the reason.
            findViewById<TextView>(R.id.connect).isEnabled = false
            profileAsync = ProfileAsync(this@ConnectionActivity, object :
                ProfileAsync.OnProfileLoadListener {
                override fun onProfileLoadSuccess() {
                    findViewById<TextView>(R.id.connect).isEnabled = true
                    if (connected){
                        connectBtn()
                    }
                }
                override fun onProfileLoadFailed(msg: String) {
                    findViewById<TextView>(R.id.connect).isEnabled = true
                    showErrorAlert(this@ConnectionActivity, msg, R.string.error_title)
                }
            })
            // The result arrives through the listener above, which re-enables the connect button
            // in both cases.
            profileAsync?.execute()

        }
    }


    /**
     * Only CODE_COUNTRY is handled, and initRewards runs on every return from the picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            CODE_COUNTRY->{
                initRewards()
                if (resultCode == RESULT_OK) {
                    // skipCheck lets the chosen country connect without the pro alert.
                    skipCheck = true
                    reconnect()
                }else if(DataManager.country == null){
                    // When the country picker is cancelled with no country chosen, a random
                    // non-pro country is selected, if there is one.
                    DataManager.countries?.filter { !it.isPro }?.takeIf { it.isNotEmpty() }?.run {
                        // Random().nextInt(size) picks an index from 0 to size - 1 of the filtered
                        // non-pro list.
                        getConfig(get(Random().nextInt(size)))
                    }
                }
            }
        }
    }

    /**
     * Example: with a running tunnel, connectBtn disconnects it; three seconds later getConfig
     * runs while progress is visible, so prepareVPNProfile(true) builds the profile and calls
     * connectBtn, which connects because App.isStart is now false. STATE_REFRESH in
     * updateSubscriptions also arrives here.
     */
    private fun reconnect(){
        btnClicked = true
        if (App.isStart){
            connectBtn()
        }
        progress.visibility = View.VISIBLE
        handler.postDelayed({
            DataManager.country?.let {
                getConfig(it)
            }
        },3000)

    }

    /**
     * Clearing state stops a pending connect from firing when the picker returns.
     */
    private fun openCountries(showBack: Boolean = true){
        state = STATE_UPDATE_UI
        startActivityForResult(CountriesActivity.newIntent(this, showBack), CODE_COUNTRY)
    }

    /**
     * If the ad is still loading nothing happens; after a failure a new load starts but nothing is
     * shown this time.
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
     * Only the flag image is refreshed; with no stored country the view is left as it is.
     */
    private fun updateCountryView(){
        DataManager.country?.let {
            loadImageCorners(it.logo, findViewById(R.id.icon))
        }
    }

    /**
     * Mirrors the registrations made in onResume.
     */
    override fun onStop() {
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
        super.onStop()
    }

    /**
     * The service is bound here and unbound in onPause, so every onPause has a binding from the
     * preceding onResume.
     */
    override fun onResume() {
        super.onResume()
        ReminderNotification(this)
        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener(this)
        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = OpenVPNService.START_SERVICE
        bindService(intent, mConnection, BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        unbindService(mConnection)
    }

    /**
     * Cancels a profile build that is still running so its listener does not touch the closing
     * screen.
     */
    override fun finish() {
        super.finish()
        profileAsync?.run {
            if (!isCancelled) {
                cancel(true)
            }
        }
    }

    /**
     * When RateData.showRate() allows it, the Play in-app review flow is requested; if the request
     * fails showRateDialog is used, and confirmRate is recorded only when the launched flow
     * completes successfully.
     */
    private fun startVPN() {
        try {
            if (RateData.showRate()){
                reviewManager = ReviewManagerFactory.create(this)
                val request = reviewManager.requestReviewFlow()
                request.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // We got the ReviewInfo object
                        reviewInfo = task.result
                        val flow = reviewInfo?.let { reviewManager.launchReviewFlow(this, it) }
                        flow?.addOnCompleteListener {
                            if (it.isSuccessful){
                                RateData.confirmRate()
                            }
                        }
                    } else {
                        showRateDialog()
                    }
                }
            }
            // Counted on every start attempt, whether or not a review was requested.
            RateData.addRunCount()

            findViewById<TextView>(R.id.status).setText(R.string.connecting)
            // The profile is looked up by the device model name, so it must have been saved under
            // Build.MODEL. An exception in this block resets App.isStart and the status and shows
            // an error, so the UI is not left showing a started state.
            val selectedProfile: VpnProfile = ProfileManager.getInstance(this).getProfileByName(
                Build.MODEL)

            // The status stays at connecting until VpnStatus reports CONNECTED through
            // updateState.
            startVPNConnection(selectedProfile)
        } catch (e: Exception) {
            App.isStart = false
            findViewById<TextView>(R.id.status).setText(R.string.stopped)
            showErrorAlert(this, getString(R.string.error_unknown_message), R.string.error_title)
        }
    }

    private fun stopVPN() {
        findViewById<TextView>(R.id.status).setText(R.string.stopping)
        stopVPNConnection()
    }

    /**
     * The profile uuid is handed to the LaunchVPN activity as a string extra; the server name of
     * the first connection entry is stored and shown as the IP right away, before the tunnel is
     * up.
     */
    private fun startVPNConnection(vp: VpnProfile) {
        val intent = Intent(applicationContext, LaunchVPN::class.java)
        intent.putExtra(LaunchVPN.EXTRA_KEY, vp.uuid.toString())
        intent.action = Intent.ACTION_MAIN
        startActivity(intent)

        DataManager.ip = vp.mConnections[0].mServerName
        findViewById<TextView>(R.id.ip).text = vp.mConnections[0].mServerName
    }

    /**
     * The profile is marked disconnected, the service is asked to stop only if bound, and the
     * button switches to off at once.
     */
    private fun stopVPNConnection() {
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        mService?.run {
            stopVPN(false)
        }
        changeStateButton(false)
    }

    /**
     * Example for a non-subscriber: tapping connect and then reaching CONNECTED shows an
     * interstitial, and each later disconnect, whether from stopVPNConnection or a NOPROCESS
     * state, calls showAd again.
     */
    private fun changeStateButton(connected: Boolean){
        findViewById<TextView>(R.id.status).apply {
            setText(if (connected) R.string.connected else R.string.stopped)
            setTextColor(ContextCompat.getColor(this@ConnectionActivity, if (connected) R.color.colorConnected else R.color.colorDisconnected))
        }
        findViewById<TextView>(R.id.connect).apply {
            setBackgroundResource(if (connected) R.drawable.background_circle_green else R.drawable.background_circle_red)
            setText(if (connected) R.string.on else R.string.off)
        }

        if (connected){
            if (btnClicked) {
                btnClicked = false
                // The elvis-let runs showAd only when there is no subscription; btnClicked is
                // cleared either way.
                DataManager.subscription ?:let {
                showAd()
                }
            }
        } else if (DataManager.subscription == null){
            showAd()
        }
    }

    /**
     * CONNECTED marks the tunnel running; AUTH_FAILED resets the button but leaves App.isStart
     * unchanged, while NOPROCESS also clears it; any other state is ignored.
     */
    override fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus) {
        runOnUiThread(Runnable {
            if (state == "CONNECTED") {
                App.isStart = true
                changeStateButton(true)
            }
            if (state == "AUTH_FAILED" || state == "NOPROCESS") {
                if (state == "NOPROCESS") {
                    App.isStart = false
                }
                changeStateButton(false)
            }
        })
    }

    /**
     * Shows running totals (inValue, outValue), not the per-update differences.
     */
    override fun updateByteCount(inValue: Long, outValue: Long, diffIn: Long, diffOut: Long) {
        runOnUiThread {
            download?.let {
                it.text = getFinalByteCount(inValue)
            }
            upload?.let {
                it.text = getFinalByteCount(outValue)
            }
        }
    }

    override fun setConnectedVPN(uuid: String) {

    }

    /**
     * Example: 5,000,000 bytes gives 4882.8 KB, which is over 1000, so it is divided again to 4.77
     * and shown as 4.8 MB; 512 bytes stays as 0.5 KB, and GB is the largest unit.
     */
    private fun getFinalByteCount(value: Long): Spanned {

        var x = value / 1024f
        var suffix = "KB"

        // The cut-off is 1000 while the divisor is 1024, so 1010 KB is shown as 1.0 MB.
        if (x > 1000f) {
            x /= 1024f
            suffix = "MB"
        }

        if (x > 1000f) {
            x /= 1024f
            suffix = "GB"
        }

        // Locale.US keeps a dot as the decimal separator on every device locale.
        val valueFloat = String.format(Locale.US, "%.1f", x)
        // The unit is rendered in a smaller grey font by the three nested small tags.
        val str: String = "$valueFloat <small><small><small><font color =\"#5b626a\">$suffix</font></small></small></small>"

        return HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_COMPACT)

    }
}
