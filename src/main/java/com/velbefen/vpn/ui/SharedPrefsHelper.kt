/*
 * Wraps one private SharedPreferences file, opened through App.APP when the object is first used,
 * with typed Int and Boolean put and get. Writes use apply, so a get right after a put already
 * sees the new value.
 */
package com.velbefen.vpn.ui

import android.content.Context
import android.content.SharedPreferences

object SharedPrefsHelper {
    private val mSharedPreferences: SharedPreferences =
        App.APP.getSharedPreferences("SHARED_PREF_MANAGER", Context.MODE_PRIVATE)

    fun put(key: String, value: Int) {
        mSharedPreferences.edit().putInt(key, value).apply()
    }

    fun put(key: String, value: Boolean) {
        mSharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun get(key: String, defaultValue: Int): Int {
        return mSharedPreferences.getInt(key, defaultValue)
    }

    fun get(key: String, defaultValue: Boolean): Boolean {
        return mSharedPreferences.getBoolean(key, defaultValue)
    }
}
