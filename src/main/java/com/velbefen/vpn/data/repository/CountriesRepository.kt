/*
 * Fetches the country list for the stored locale as an Observable, building a fresh config factory
 * on each call.
 */
package com.velbefen.vpn.data.repository

import com.velbefen.vpn.data.api.Factory
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.Country

import io.reactivex.Observable

class CountriesRepository {

    fun getCountries(): Observable<ArrayList<Country>> =
        Factory.createConfigFactory().getCountries(DataManager.locale)
}
