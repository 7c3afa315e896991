/*
 * Shows the rating dialog from any nullable Context. Rate records the confirmation and opens this
 * app's store page. Cancel resets the run count, so the prompt comes back only after ten more
 * counted runs.
 */
package com.velbefen.vpn.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import com.velbefen.vpn.R

private const val SHARED_PREF_RUN_COUNT = "SHARED_PREF_RUN_COUNT"
private const val SHARED_PREF_MANAGER = "SHARED_PREF_MANAGER"
private const val SHARED_PREF_CONFIRM_RATE = "SHARED_PREF_CONFIRM_RATE"

fun Context?.showRateDialog() {
    // With a null context nothing is shown.
    this?: return

    val builder = AlertDialog.Builder(this).apply {
        setTitle(R.string.rate_app_title)
        setMessage(R.string.rate_app_message)
        setPositiveButton(R.string.rate_app) { _, _ ->
            this@showRateDialog.launchMarket()
        }
        setNeutralButton(R.string.cancel) { _, _ ->
            RateData.clearRunCount() }
    }

    builder.create().apply {
        // AlertDialog buttons exist only once the dialog is shown, so colours and the neutral
        // button's asset font are set in this listener.
        setOnShowListener {
            val dialog = it as AlertDialog
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            val neutral: Button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            neutral.setTextColor(Color.DKGRAY)
            neutral.typeface = Typeface.createFromAsset(this@showRateDialog.assets,"sf_ui_text_light.otf")
        }
        show()
    }
}

private fun Context.launchMarket() {
    // Confirmation is stored before the store opens, so showRate returns false from then on
    // whatever the launch does.
    RateData.confirmRate()
    // The market scheme targets the store page for this app's own package name.
    val uri = Uri.parse("market://details?id=$packageName")
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    try {
        startActivity(goToMarket)
    } catch (e: Exception){

    }

}
