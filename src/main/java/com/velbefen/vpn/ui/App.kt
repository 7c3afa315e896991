/*
 * Keeps a static handle to the Application, set in onCreate before Firebase starts; reading APP
 * earlier throws.
 */
package com.velbefen.vpn.ui

import android.app.Application

import com.google.firebase.FirebaseApp

class App : Application() {
    companion object {
        lateinit var APP: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        APP = this
        FirebaseApp.initializeApp(this)
    }

    /**
     * Plain in-memory flag, so it resets to false whenever the process restarts.
     */
    var subscriptionShown = false
}
