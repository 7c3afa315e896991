/*
 * Holds the app's data as one shared object. Three properties are stored as Gson JSON under their
 * own keys in a private preferences file. They are parsed again on every get, so each read returns
 * a new object. The other properties are plain fields.
 */
package com.velbefen.vpn.data.database

import android.content.Context

import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.velbefen.vpn.data.model.Banner
import com.velbefen.vpn.data.model.Config
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.data.model.Oauth
import com.velbefen.vpn.ui.App

import java.util.Locale

/**
 * The app's data. oauth, country and config are kept across launches in shared preferences;
 * the rest lives as long as the process.
 */
object DataManager {

    private val gson = Gson()

    private val preferences
        get() = App.APP.getSharedPreferences("DATA_MANAGER", Context.MODE_PRIVATE)

    var oauth: Oauth?
        get() = read("oauth", Oauth::class.java)
        set(value) = write("oauth", value)

    var country: Country?
        get() = read("country", Country::class.java)
        set(value) = write("country", value)

    var config: Config?
        get() = read("config", Config::class.java)
        set(value) = write("config", value)

    var countries: ArrayList<Country>? = null

    var banner: Banner? = null

    var subscription: Purchase? = null

    var ip: String? = null

    /**
     * The device's language code at the moment of reading, e.g. en.
     */
    val locale: String
        get() = Locale.getDefault().language

    /**
     * A missing key gives null without calling Gson.
     */
    private fun <T> read(key: String, type: Class<T>): T? =
        preferences.getString(key, null)?.let { gson.fromJson(it, type) }

    private fun write(key: String, value: Any?) {
        // Writing null removes the key, so the getter returns null afterwards; apply saves without
        // blocking the caller.
        preferences.edit().putString(key, value?.let { gson.toJson(it) }).apply()
    }
}
