/*
 * Fetches the banner as an Observable, building a fresh config factory on every call.
 */
package com.velbefen.vpn.data.repository

import com.velbefen.vpn.data.api.Factory
import com.velbefen.vpn.data.model.BannerResponse

import io.reactivex.Observable

class BannerRepository {

    fun getBanner(): Observable<BannerResponse> =
        Factory.createConfigFactory().getBanner()
}
