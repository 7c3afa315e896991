/*
 * The Retrofit interface for the app server, where each call returns an RxJava Observable.
 * getConfig sends the user id and token with an id and the locale. idUser and token are nullable,
 * so they can be left out of the query.
 */
package com.velbefen.vpn.data.api

import com.velbefen.vpn.data.model.BannerResponse
import com.velbefen.vpn.data.model.Config
import com.velbefen.vpn.data.model.Country
import com.velbefen.vpn.data.model.Oauth

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app server's calls, as the repositories make them.
 */
interface ConfigService {

    @GET("banner")
    fun getBanner(): Observable<BannerResponse>

    @GET("config")
    fun getConfig(
        @Query("idUser") idUser: Long?,
        @Query("token") token: String?,
        @Query("id") id: Long,
        @Query("locale") locale: String
    ): Observable<Config>

    @GET("countries")
    fun getCountries(@Query("locale") locale: String): Observable<ArrayList<Country>>

    @POST("oauth")
    fun createToken(@Query("locale") locale: String): Observable<Oauth>
}
