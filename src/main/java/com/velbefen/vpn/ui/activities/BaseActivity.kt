/*
 * Shared base for screens that offer premium content. It loads a rewarded ad and shows an alert
 * that plays that ad or opens the subscription screen. Both a granted reward and a RESULT_OK from
 * the subscription screen lead to updateSubscriptions, which subclasses override. After the ad is
 * closed, fails to show or fails to load, a brand-new RewardedAd is created and loaded.
 * billingClient is declared here but must be assigned by the subclass before acknowledgePurchase
 * runs.
 */
package com.velbefen.vpn.ui.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.velbefen.vpn.R

const val CODE_COUNTRY = 1

const val CODE_SUBSCRIPTION = 2

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Replaced by a new instance on every reload; showAlert reads it, so it has to be set before
     * the dialog's first button opens.
     */
    private lateinit var rewardedAd: RewardedAd

    protected lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only ConnectionActivity and CountriesActivity load a rewarded ad; other subclasses leave
        // rewardedAd unset.
        if (this is ConnectionActivity ||
            this is CountriesActivity) {
            initRewards()
        }
    }

    protected open fun initRewards() {
        rewardedAd = RewardedAd(this, getString(R.string.app_reward_id))
        val serverSideVerificationOptions =
            ServerSideVerificationOptions.Builder()
                .build()
        rewardedAd.setServerSideVerificationOptions(serverSideVerificationOptions)
        rewardedAd.loadAd(AdRequest.Builder().build(), rewardedAdLoadCallback)
    }

    /**
     * A null token does nothing; the acknowledge result is passed to an empty callback and never
     * checked.
     */
    protected fun acknowledgePurchase(token: String?) {
        token?.let {
            val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(it)
                            .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed subscription flow returns another result code and leaves
        // subscriptions untouched.
        if (requestCode == CODE_SUBSCRIPTION && resultCode == Activity.RESULT_OK) {
            updateSubscriptions()
        }
    }

    protected open fun updateSubscriptions() {}

    private fun loadRewardedVideoAd() {
        initRewards()
    }

    private val rewardedCallback = object : RewardedAdCallback() {

        override fun onUserEarnedReward(reward: RewardItem) {
            updateSubscriptions()
        }

        // After it is closed, the shown ad is not reused: initRewards builds and loads a new one
        // so the next alert can play it.
        override fun onRewardedAdClosed() {
            super.onRewardedAdClosed()
            loadRewardedVideoAd()
        }

        override fun onRewardedAdFailedToShow(error: AdError?) {
            super.onRewardedAdFailedToShow(error)
            loadRewardedVideoAd()
        }
    }

    private val rewardedAdLoadCallback = object : RewardedAdLoadCallback() {

        override fun onRewardedAdLoaded() {
            super.onRewardedAdLoaded()
        }

        // Retries immediately by rebuilding the ad; no delay or retry limit is applied here.
        override fun onRewardedAdFailedToLoad(error: LoadAdError?) {
            super.onRewardedAdFailedToLoad(error)
            loadRewardedVideoAd()
        }
    }

    protected fun showAlert(name: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("PREMIUM $name")
        builder.setMessage(R.string.vip_alert_message)
        // If no ad has loaded yet, this button falls back to the subscription screen, the same as
        // the negative button.
        builder.setPositiveButton(R.string.watch_video) { _, _ ->
            if (rewardedAd.isLoaded)
                rewardedAd.show(this, rewardedCallback)
            else
                startActivityForResult(SubscriptionsActivity.newIntent(this), CODE_SUBSCRIPTION)
        }
        builder.setNegativeButton(R.string.select_subscription) { _, _ ->
            startActivityForResult(SubscriptionsActivity.newIntent(this), CODE_SUBSCRIPTION)
        }
        builder.setNeutralButton(R.string.cancel, null)
        val alertDialog = builder.create()
        // Buttons are styled in the show listener because getButton returns them only once the
        // dialog is shown; the font asset is loaded again on each show.
        alertDialog.setOnShowListener { dialogInterface ->
            val dialog = dialogInterface as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).apply {
                setTextColor(Color.DKGRAY)
                typeface = Typeface.createFromAsset(assets, "sf_ui_text_light.otf")
            }
        }
        alertDialog.show()
    }
}
