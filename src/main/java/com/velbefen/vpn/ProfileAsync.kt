package com.velbefen.vpn

import android.content.Context
import android.os.AsyncTask
import android.os.Build

import com.velbefen.vpn.data.database.DataManager

import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ProfileManager

import java.io.StringReader

/**
 * Off the main thread, turns the stored config's OpenVPN text into a profile named Build.MODEL
 * (the name startVPN looks up) and keeps it in ProfileManager; reports on the main thread.
 */
@Suppress("DEPRECATION")
class ProfileAsync(context: Context, private val listener: OnProfileLoadListener) :
    AsyncTask<Void, Void, String?>() {

    interface OnProfileLoadListener {
        fun onProfileLoadSuccess()
        fun onProfileLoadFailed(msg: String)
    }

    /**
     * The application context is kept so that a running task does not hold on to an activity.
     */
    private val context = context.applicationContext

    /** Returns null on success, else the reason the profile could not be made. */
    override fun doInBackground(vararg params: Void?): String? =
        try {
            val parser = ConfigParser()
            // A missing config is parsed as empty text, not skipped, so it fails the same way as a
            // bad config.
            parser.parseConfig(StringReader(DataManager.config?.config.orEmpty()))
            val profile = parser.convertProfile()
            // The name must equal Build.MODEL, because the profile is looked up under that name.
            profile.mName = Build.MODEL
            ProfileManager.getInstance(context).addProfile(profile)
            null
        } catch (e: Exception) {
            // An exception without a message is reported by its class and text, so the failure
            // text is never null.
            e.message ?: e.toString()
        }

    /**
     * This runs on the main thread, so listeners may touch views.
     */
    override fun onPostExecute(error: String?) {
        if (error == null) listener.onProfileLoadSuccess() else listener.onProfileLoadFailed(error)
    }
}
