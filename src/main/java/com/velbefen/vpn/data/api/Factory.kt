package com.velbefen.vpn.data.api

import com.velbefen.vpn.R
import com.velbefen.vpn.ui.App

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object Factory {

    /**
     * Builds the service on the app server's base address, read from the api_base_url setting.
     */
    fun createConfigFactory(): ConfigService =
        Retrofit.Builder()
            .baseUrl(App.APP.getString(R.string.api_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ConfigService::class.java)
}
