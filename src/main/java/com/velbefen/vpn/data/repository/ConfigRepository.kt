/*
 * Requests one config by id, sending the stored user id, token and locale; when DataManager.oauth
 * is null, both user id and token go out as null.
 */
package com.velbefen.vpn.data.repository

import com.velbefen.vpn.data.api.Factory
import com.velbefen.vpn.data.database.DataManager
import com.velbefen.vpn.data.model.Config

import io.reactivex.Observable

class ConfigRepository {

    fun getConfig(id: Long): Observable<Config> {
        return Factory.createConfigFactory().getConfig(
            DataManager.oauth?.idUser,
            DataManager.oauth?.token,
            id,
            DataManager.locale
        )
    }
}
