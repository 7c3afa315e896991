package com.velbefen.vpn.data.model

import android.content.Context

import androidx.annotation.StringRes

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.velbefen.vpn.R

import retrofit2.HttpException

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * A failed call to the app's server, as the screens show it.
 */
class ApiError(private val throwable: Throwable) {

    /** True when the server cannot be reached: no connection, unknown host or a time-out. */
    val isNoInternet: Boolean =
        throwable is ConnectException || throwable is UnknownHostException || throwable is SocketTimeoutException

    @StringRes
    val title: Int = if (isNoInternet) R.string.error_no_internet_title else R.string.error_title

    /** The server's own message for an error answer, else a text for the kind of failure. */
    fun getMessage(context: Context): String {
        // This check comes first, so a no-connection failure never reads a body.
        if (isNoInternet) return context.getString(R.string.error_no_internet_message)
        // Only an HTTP error answer can carry a server message.
        val serverMessage = (throwable as? HttpException)?.response()?.errorBody()?.string()?.let {
            try {
                // The body must be a JSON object with a string "message". Anything else, such as
                // an HTML page, throws and falls through to the general text.
                Gson().fromJson(it, JsonObject::class.java)?.get("message")?.asString
            } catch (e: Exception) {
                null
            }
        }
        return serverMessage ?: context.getString(R.string.error_unknown_message)
    }
}
