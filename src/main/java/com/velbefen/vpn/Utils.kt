/*
 * Shared helpers for sharing, image loading, dialogs, analytics, toasts and links. Images load
 * through the generated GlideApp API. Both dialogs restyle their buttons in a show listener,
 * because the buttons only exist once the dialog is shown. Analytics calls all funnel through
 * sendEvent into Firebase Analytics, using the event names declared here. showAdvertAlert builds
 * its dialog from DataManager.banner and opens the banner link through openBrowser.
 */
package com.velbefen.vpn

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.Country

/**
 * Sends a plain-text Play Store link, built from the running package name, to any app that accepts
 * ACTION_SEND.
 */
fun shareApp(context: Context) {
    context.startActivity(
        Intent()
            .setAction(Intent.ACTION_SEND)
            .putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=${context.packageName}"
            )
            .setType("text/plain")
    )
}

fun loadImageCorners(
    path: String?,
    imageView: ImageView,
    corner: Int = 360,
    @DrawableRes placeholder: Int = R.mipmap.ic_launcher_round
) {
    // A null path skips the request entirely, so the view keeps its current image and the
    // placeholder is not applied.
    path?.let {
        GlideApp
            .with(imageView.context)
            .load(path)
            .placeholder(placeholder)
            .apply(
                RequestOptions().transforms(
                    CenterCrop(),
                    RoundedCorners(corner)
                )
            )
            .into(imageView)
    }
}

fun loadImage(path: String?, imageView: ImageView?, @DrawableRes placeholder: Int = R.drawable.logo) {

    // Nothing happens if the view is null. A null path is replaced by an empty string, so a
    // request is still made and the placeholder is set.
    imageView?.context?.let {
        GlideApp
            .with(it)
            .load(path ?: "")
            .placeholder(placeholder)
            .into(imageView)
    }

}

fun showErrorAlert(context: Context, message: String, @StringRes title: Int, listener: DialogInterface.OnClickListener? =null) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title)
    builder.setMessage(message)
    // With a listener, the positive button reads "update" and calls the listener, and a neutral
    // "close" button is added. Without one, only an "ok" button is shown.
    builder.setPositiveButton(
        if (listener != null) R.string.update else R.string.ok,
        listener
    )
    if (listener != null) {
        builder.setNeutralButton(R.string.close, null)
    }
    val dialog = builder.create()
    dialog.setOnShowListener {
        (it as AlertDialog).apply {
            getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
            getButton(AlertDialog.BUTTON_NEUTRAL).apply {
                setTextColor(Color.DKGRAY)
                // The font is loaded from assets each time the dialog is shown.
                typeface = Typeface.createFromAsset(context.assets, "sf_ui_text_light.otf")
            }
        }
    }
    dialog.show()
}



fun showAdvertAlert(context: Context) {
    // The dialog appears only when a banner is available. Otherwise the call does nothing.
    DataManager.banner?.let {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(it.title)
        builder.setMessage(it.text)
        builder.setPositiveButton(it.btnYes){_, _ -> openBrowser(context, it.url) }
        builder.setNeutralButton(it.btnNo, null)
        // The image layout is inflated only when the banner has a non-blank image path.
        if(!it.img.isNullOrBlank()) {
            val view = LayoutInflater.from(context).inflate(R.layout.fragment_banner, null, false)
            builder.setView(view)
            loadImage(it.img, view.findViewById<ImageView>(R.id.image))
        }
        val dialog = builder.create()
        dialog.setOnShowListener {
            (it as AlertDialog).apply {
                getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
                getButton(AlertDialog.BUTTON_NEUTRAL).apply {
                    setTextColor(Color.DKGRAY)
                    typeface = Typeface.createFromAsset(context.assets, "sf_ui_text_light.otf")
                }
            }
        }
        dialog.show()
    }

}

//event
@Suppress("SpellCheckingInspection")
const val EVENT_OPEN_SUBSCRIPTIONS = "open_subscriptions"
const val EVENT_BUY_SUBSCRIPTION = "buy_subscription"
const val EVENT_BUY_SUBSCRIPTION_START = "buy_subscription_start"
const val EVENT_REWARD_ADS = "reward_ads"
const val EVENT_CONNECTED = "connected"
const val EVENT_DISCONNECTED = "disconnected"
/**
 * Logs a standard SELECT_CONTENT event, with the country id turned into a string as the item id
 * and the country name as the item name.
 */
fun eventCountrySelect(context: Context, country : Country) {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, country.idCountry.toString())
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, country.name)
    sendEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
}

/**
 * Defaults to the disconnected event when no flag is passed.
 */
fun eventConnection(context: Context, connected: Boolean = false) {
    sendEvent(context, if(connected) EVENT_CONNECTED else EVENT_DISCONNECTED)
}

/**
 * The bundle may be null for events that carry no parameters.
 */
fun sendEvent(context: Context, event: String, bundle: Bundle? = null) {
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
}

fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

fun openBrowser(context: Context?, url : String?) {
    // Any exception, such as no app being able to handle the link, is swallowed. A null context
    // opens nothing.
    try {
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))

        context?.startActivity(intent)
    }catch (e : Exception) {
    }
}
