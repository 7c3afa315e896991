/*
 * Requests an Oauth token as an Observable, sending only the stored locale and no user id or
 * token.
 */
package com.velbefen.vpn.data.repository

import com.velbefen.vpn.data.api.Factory
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.Oauth

import io.reactivex.Observable

class OauthRepository {

    fun createToken(): Observable<Oauth> =
        Factory.createConfigFactory().createToken(DataManager.locale)
}
