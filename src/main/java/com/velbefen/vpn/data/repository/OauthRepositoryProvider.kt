/*
 * Hands out a new OauthRepository on every call; nothing is cached.
 */
package com.velbefen.vpn.data.repository

object OauthRepositoryProvider {

    fun provideRepository(): OauthRepository {
        return OauthRepository()
    }
}
